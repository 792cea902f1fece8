/*
 * Implements Jetty's Logger by passing each info, debug and warn call, with its arguments or
 * throwable, straight to Debug.p.
 */
package com.belnelio.apps.myshelf.desktop;

import org.mortbay.log.Logger;

import com.belnelio.apps.myshelf.all.Debug;

/**
 * Hands Jetty's messages to Debug, so they print only when debugging.
 */
public class JettyLog implements Logger {

	/**
	 * Always false; setDebugEnabled ignores its argument.
	 */
	public boolean isDebugEnabled() {
		return false;
	}

	public void setDebugEnabled(boolean on) {
	}

	public void info(String msg, Object a, Object b) {
		Debug.p(msg, a, b);
	}

	public void debug(String msg, Throwable th) {
		Debug.p(msg, th);
	}

	public void debug(String msg, Object a, Object b) {
		Debug.p(msg, a, b);
	}

	public void warn(String msg, Object a, Object b) {
		Debug.p(msg, a, b);
	}

	public void warn(String msg, Throwable th) {
		Debug.p(msg, th);
	}

	/**
	 * Every requested name gets this one shared instance.
	 */
	public Logger getLogger(String name) {
		return this;
	}
}
