/*
 * Shows a short-lived message label over a frame's content pane, and also adds several components
 * to one container in a single call. The static frame list allows one toast per frame at a time:
 * toast adds the frame, and a mouse click or the end of the fade removes the label and takes the
 * frame out again. A background thread runs the fade by handing each colour change and repaint to
 * the event thread.
 */
package com.belnelio.apps.myshelf.desktop;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import com.belnelio.apps.myshelf.all.Debug;

/**
 * Used alittle utils for UI
 *
 */
public class UIUtils {

	/**
	 * Components are added in argument order.
	 */
	static final void add(JComponent main,JComponent... subs) {
		for (JComponent jc : subs) {
			main.add(jc);
		}
	}

	/**
	 * Frames that are showing a toast right now.
	 */
	static ArrayList<JFrame> arr = new ArrayList<JFrame>();

	/**
	 * Toast like on Android
	 */
	static final void toast(final String s, final JFrame theframe) {

		// A second toast for a frame that already has one is dropped, not queued.
		if (arr.contains(theframe))
			return;
		arr.add(theframe);

		final JLabel toast = new JLabel(s, JLabel.CENTER) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D gx = (Graphics2D) g;
				gx.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);

				Point2D center = new Point2D.Float(getWidth() / 2, getHeight() / 2);
				// The radius equals the width, so on a 400x50 label the corners (about 202 from
				// the centre) reach only about half of the grey.
				float radius = getWidth();
				float[] dist = { 0.0f, 1.0f };
				Color[] colors = { getBackground(), new Color(200, 200, 200, 200) };

				RadialGradientPaint p = new RadialGradientPaint(center, radius, dist,
						colors);
				gx.setPaint(p);
				gx.fillRoundRect(0, 0, getWidth(), getHeight(), 5, 5);

				super.paintComponent(g);
			}
		};

		toast.setBackground(new Color(199, 128, 41, 250));
		// The label is not opaque, so the gradient drawn above stays visible behind the text.
		toast.setOpaque(false);
		toast.setFont(Launcher.FONTS.sans);

		final Container con = theframe.getContentPane();

		toast.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent e) {
				// A click removes the toast at once, but the fade thread keeps running until its
				// own loop ends.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						theframe.getContentPane().remove(toast);
						theframe.getContentPane().repaint();
						arr.remove(theframe);
					}
				});

			}

		});

		con.add(toast);
		con.setComponentZOrder(toast, 0);
		toast.setSize(400, 50);
		// The position is fixed at call time: 400 wide and centred, 100 pixels above the bottom.
		toast.setLocation((con.getWidth() / 2) - 200, con.getHeight() - 100);

		new Thread(new Runnable() {
			int alpha = 250;

			long startTime;
			long diff = 0;

			@Override
			public void run() {

				startTime = System.currentTimeMillis();
				// Alpha holds at 250 for 3500 ms, then drops 2 per pass (about 10 ms each), so it
				// passes 175 after 38 passes unless 5500 ms comes first.
				while (alpha > 175 && diff < 5500) {
					diff = System.currentTimeMillis() - startTime;
					try {
						// invokeAndWait blocks this thread until the repaint step is done, so each
						// pass lasts the sleep plus the time on the event thread.
						SwingUtilities.invokeAndWait(new Runnable() {

							@Override
							public void run() {
								if (alpha < 250) {
									toast.setBackground(new Color(199, 128, 41, alpha));
									// The text alpha stays 50 below the background alpha, e.g. 198
									// when the background is at 248.
									toast.setForeground(new Color(0, 0, 0, alpha - 50));
								}
								theframe.getContentPane().repaint();
							}
						});
						Thread.sleep(10);
					} catch (Exception e) {
						Debug.e(e);
					}
					if (diff > 3500)
						alpha -= 2;
				}
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						theframe.getContentPane().remove(toast);
						theframe.getContentPane().repaint();

						arr.remove(theframe);
					}
				});

			}
		}).start();
	}

}
