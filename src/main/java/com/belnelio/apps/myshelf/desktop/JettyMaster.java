/*
 * Runs an embedded Jetty server for My Shelf devices on the first port from a fixed list that
 * starts, and sends every request path to one servlet. The servlet turns the path into a
 * `Services._S` constant. For device-bound services it checks the `did` parameter, then runs the
 * service. Services return tags, the sync list, one entry as JSON, or changed entry ids, or they
 * apply tag and entry patches sent in the body. The `Launcher` passed in is shared with the
 * servlet for device checks and refresh. `port` records the port in use, or -1.
 */
package com.belnelio.apps.myshelf.desktop;

import com.belnelio.apps.myshelf.all.Debug;
import com.belnelio.apps.myshelf.testing.DummyClient2;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * Receives requests from the My Shelf devices and fulfills them.
 * <p>
 * Has the list of ports used to try and assign. If a port cannot be used, the 
 * desktop app tries its next available port until it has used up its whole list.
 */
public class JettyMaster
{
	
	/**
	 * Ports tried in order until the server can be started on one of them.
	 */
	private static final int[] port_list = new int[]{3151,3153,5017,5019,5021,5056,6222,6223,6234,6955};
	
	/**
	 * The current port in use, -1 means not running.
	 */
	int port = -1;
	/**
	 * Gives the port as text, or "not running" while `port` is still -1.
	 */
	String getViewablePort(){
		if(port == -1){
			return "not running";
		}
		return port + "";
		
	}
	
	Launcher lau = null;

	
	Server server = null;
	/** 
	 * Starts the embedded server on the first port of the list that can be used.
	 */
	public JettyMaster(Launcher lau){
		this.lau = lau;
		// Set before any Server is built, so the property is in place when Jetty's logging reads
		// it.
		System.setProperty("org.mortbay.log.class", "com.belnelio.apps.myshelf.desktop.JettyLog");
		boolean searching = true;
		int i = 0;
		while(searching)
		{
			try 
			{
				// Each attempt builds a new server on `port_list[i]`. A port that cannot be bound
				// makes `start()` throw, which moves the loop on to the next port.
				server = new Server(port_list[i]);
				Context context = new Context(server, "/",Context.SESSIONS);
				context.addServlet(new ServletHolder(new HelloServlet()),"/*");
				server.start();
				// Clearing `searching` ends the loop with `i` still on the port that worked.
				searching = false;
				continue;
			} catch (Exception e)
			{
				Debug.p(e.getLocalizedMessage());
				try{
					// The failed server is stopped and destroyed before the next port is tried.
					// Errors are ignored, since it may never have started.
					server.stop();
					server.destroy();
				}catch (Exception ee) {}
				i++;
				// After the last port fails, `i` equals `port_list.length` (10) and the loop exits
				// with `searching` still true.
				if(i >= port_list.length)
				{
					break;
				}
				continue;
			}
		}
		// For example, if 3151 and 3153 fail and 5017 starts, `i` is 2 and `port` becomes 5017.
		if(!searching){
			port = port_list[i];
			return;
		}
		// All ports failed: the last server is torn down and nulled, and `port` stays -1.
		try{
			server.stop();
			server.destroy();
			server = null;
		}catch (Exception e) {}
		port = -1;
		
	}

	class HelloServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		/**
		 * Security checking: whether the requesting device may use the service.
		 */
		final boolean checker(boolean ok, Writer writer, String did) {
			// When `ok` is true, no further check is made. Otherwise an empty `did` and a `did`
			// that `lau.devok` refuses each get a distinct error text written to the response. Any
			// exception, including a failed write, also yields false.
			try {
				if (ok)
					return true;
				if (did == null || did.length() == 0) {
					// The text becomes "MYSHELFERROR:YOU_DID_NOT_PROVIDE_A_DEVICE_ID".
					writer.write("MYSHELFERROR:YOU DID NOT PROVIDE A DEVICE_ID"
							.toUpperCase().replace(' ', '_'));
					return false;
				}
				if (lau.devok(did, new Launcher.Feedbacker()))
					return true;
				writer.write("MYSHELFERROR:YOUR_DEVICE_ID_IS_NOT_ENABLED");
				return false;
			} catch (Exception ex) {
				return false;
			}
		}
		
		/**
		 * Shared by GET, POST and PUT: it resolves the service, decides whether a device check is
		 * needed, then runs the service. Exceptions after the service is resolved are logged, not
		 * sent to the client.
		 */
		private void doit(HttpServletRequest request,
				HttpServletResponse response) {
			response.setCharacterEncoding("utf-8");
			Services._S service = null;
			try {
				// For example, " /GetEntry " is lowercased, trimmed and loses its leading "/" to
				// give "getentry". A null path, a bare "/" or an unknown name throws and leaves
				// `service` null.
				service = Enum.valueOf(Services._S.class, request.getPathInfo()
						.toLowerCase().trim().substring(1));
			} catch (Exception ex) {
			}
			try {
				if (service == null) {
					response.getWriter().println("MYSHELF:UNKNOWN_SERVICE");
					response.getWriter().flush();
					return;
				}
			} catch (Exception ex) {
				Debug.e(ex);
			}
			String id = request.getParameter("id");
			String did = request.getParameter("did");
			try {
				boolean ok = false;
				// `ok` holds `DummyClient2.deviceok`'s answer for a non-empty `did`, and false
				// otherwise. `knowndevice` reports it directly.
				if (did != null && did.length() > 0)
					ok = DummyClient2.deviceok(did, DB.conn);
				boolean check1st = true;

				// Not allowed to communicate with its own device
				if (ok)
					if (Launcher.get(_C.DEVICE_ID).toLowerCase()
							.equals(did.trim().toLowerCase())) {
						// A `did` equal to this desktop's own DEVICE_ID, ignoring case and
						// surrounding spaces, leaves `doit` false, so no service runs and only
						// this message is written.
						check1st = false;
						response.getWriter().write(
								"This ID is not permitted for any sync action!");
					}

				// The services listed below run only if `checker` passes. Any other service runs
				// without a device check.
				boolean doit = false;
				if (check1st)
					switch (service) {
					case getentry:
					case getsynclist:
					case getentries:
					case getthetags:
					case putthetags:
					case refresh:
					case putentry:
						doit = checker(ok, response.getWriter(), did);
						break;
					default:
					    doit = true;
					}

				if (doit)
					switch (service) {
					case getthetags:
						Debug.p("getthetags");
						DummyClient2.getTheTags(DB.conn)
								.write(response.getWriter());
						Debug.p("tags written");
						break;
					case putthetags:
						// The body is read as a UTF-8 JSON array and applied as a tag patch.
						// Nothing is written back on success.
						String sx = new String(StringFileUtils
								.readBytes(request.getInputStream()), "utf-8");
						Debug.p("Received for tag-put:");
						Debug.p(sx);
						DummyClient2.makeTagPatch(new JSONArray(sx), Launcher.conn);
						Debug.p("Done.");
						break;
					case getsynclist:
						DummyClient2.getList(DB.conn).write(
								response.getWriter());
						break;
					case hello:
						response.getWriter().println("MYSHELFHELLO");
						break;
					case knowndevice:
						if (ok)
							response.getWriter().println("OK");
						else
							response.getWriter().println("NOK");
						break;
					case putentry:
						// The body is read as one JSON object and applied as a patch, together
						// with this desktop's DEVICE_ID.
						sx = new String(StringFileUtils
								.readBytes(request.getInputStream()), "utf-8");
						Debug.p("Received for put:");
						Debug.p(sx);
						DummyClient2.makePatch(new JSONObject(sx), Launcher.conn,
								Launcher.get(_C.DEVICE_ID));
						break;
					case getdeviceid:
						response.getWriter().println(Launcher.get(_C.DEVICE_ID));
						break;
					case getentry:
						// `id` is read again here, under the name given by `Services._P.id`.
						id = request.getParameter(Services._P.id.name());
						Debug.p("=ID=");
						Debug.p(id);
						Debug.p("=ID=");
						// `checker` stays true unless the trimmed id parses as an int above 0. For
						// example "12" proceeds, while "0", "-3", "abc" or a missing id get the
						// error text.
						boolean checker = true;
						if (id != null && id.length() > 0) {
							id = id.trim();
							try {
								int i = Integer.parseInt(id);
								if (i > 0)
									checker = false;
							} catch (Exception e) {
							}
						}
						if (checker) {
							Debug.p("ID invalid");
							response.getWriter().println("ERROR by My Shelf Desktop");
							break;
						}
						JSONObject jo = new JSONObject();
						JSONArray ja = new JSONArray();
						Statement s2 = Launcher.conn.createStatement();
						DB.rs2json(DB.ENTRIES.ALL, jo, s2
								.executeQuery("SELECT * from entries where entry_id = "
										+ id));
						s2.close();
						// An entry with an empty ARCHIVE_DATE gets its blobs in `order_id` order.
						// An archived entry is sent as deleted instead: DELETE_DATE takes the
						// archive date, ARCHIVE_DATE and SUBJECT are blanked, and the blob array
						// stays empty.
						if (jo.optString(DB.ENTRIES.ARCHIVE_DATE.name()) == null
								|| jo.optString(DB.ENTRIES.ARCHIVE_DATE.name()).length() == 0) {
							Statement s = Launcher.conn.createStatement();
							ResultSet rs = s
									.executeQuery("SELECT * from blobs where blob_id in (select blob_id from  entryblobs where entry_id = "
											+ id + ") order by order_id");
							while (rs.next()) {
								JSONObject joblob = new JSONObject();
								DB.blobs2json(joblob, rs);
								ja.put(joblob);
							}
							rs.close();
							s.close();
						} else {
							jo.put(DB.ENTRIES.DELETE_DATE.name(), jo
									.optString(DB.ENTRIES.ARCHIVE_DATE.name()));
							jo.put(DB.ENTRIES.ARCHIVE_DATE.name(), "");
							jo.put(DB.ENTRIES.SUBJECT.name(), "");
						}
						// "blobs" is always present, possibly as an empty array.
						jo.put("blobs", ja);
						Statement s = Launcher.conn.createStatement();
						// Each tag linked to the entry becomes its own object in the "tags" array.
						ResultSet rs = s
								.executeQuery("SELECT * FROM tags where tag_id in (select tag_id from entrytagging where entry_id = "
										+ id + ")");
						ja = new JSONArray();
						while (rs.next()) {
							JSONObject tags = new JSONObject();
							DB.rs2jsonX(DB.create(DB.TAGS.TAG_NAME), tags, rs);
							ja.put(tags);
						}
						jo.put("tags", ja);
						rs.close();
						s.close();
						Debug.p("---WRITING TO CLIENT---");
						jo.write(response.getWriter());
						Debug.p("---DONE WRITING---");
						break;
					case refresh:
						lau.updateAll();
						Debug.p("refreshed");
						break;
					case getentries:
						// The body should be a JSON array of objects carrying CHANGE_DEVICE_ID and
						// CHANGE_DATE. An unreadable body becomes "", and then `new JSONArray`
						// throws into the outer catch.
						InputStream is = request.getInputStream();
						String tmpbuf = null;
						try {
							tmpbuf = new String(StringFileUtils.readBytes(is),
									"utf-8");
						} catch (Exception ex2) {
						}
						if (tmpbuf == null)
							tmpbuf = "";
						Debug.p("Request received with Content Type "
								+ request.getContentType() + " and content:");
						Debug.p(tmpbuf);
						Debug.p("Now accessing JSON");
						ja = new JSONArray(tmpbuf);
						int size = ja.length();
						PreparedStatement ps = DB.conn
								.prepareStatement("SELECT * FROM ENTRIES WHERE CHANGE_DATE > ? AND CHANGE_DEVICE_ID = ? order by change_date asc");
						PrintWriter printer = response.getWriter();
						java.util.Vector<String> devids = new Vector<String>();
						// For each device in the request, the ids of entries that device changed
						// after its given date are written, one per line, oldest first.
						for (int i = 0; i < size; i++) {
							jo = ja.getJSONObject(i);
							String tmp = jo.getString(DB.ENTRIES.CHANGE_DEVICE_ID.name());
							devids.add(tmp);
							ps.setString(1, jo.getString(DB.ENTRIES.CHANGE_DATE.name()));
							ps.setString(2, tmp);
							rs = ps.executeQuery();
							while (rs.next()) {
								printer.write(rs.getString(DB.ENTRIES.ENTRY_ID.name()));
								printer.write("\n");
							}
							rs.close();
						}
						// Next come the ids of all entries changed by devices not named in the
						// request. For example, two devices give "NOT IN ( ?,?)".
						StringBuffer notin = new StringBuffer();
						notin.append("SELECT * FROM ENTRIES WHERE  CHANGE_DEVICE_ID NOT IN ");
						notin.append(" (");
						for (int i = 0; i < devids.size(); i++)
							if (i != devids.size() - 1)
								notin.append("?,");
							else
								notin.append("?");
						notin.append(") order by change_date asc");
						ps.close();
						ps = DB.conn.prepareStatement(notin.toString());
						for (int i = 1; i <= devids.size(); i++) {
							ps.setString(i, devids.get(i - 1));
						}
						rs = ps.executeQuery();
						while (rs.next()) {
							printer.write(rs.getString(DB.ENTRIES.ENTRY_ID.name()));
							printer.write("\n");
						}
						rs.close();
						printer.flush();
						break;
					default:
						Debug
								.p(service.name() + ": NOT YET IMPLEMENTED!!!");
						break;
					}
				// The final flush pushes out whatever the chosen branch wrote.
				response.getWriter().flush();
			} catch (Exception ex) {
				Debug.e(ex);
			}
		}

		/**
		 * GET, POST and PUT all take the same path through `doit`.
		 */
		protected void doPost(HttpServletRequest request,
				HttpServletResponse response) throws ServletException,
				IOException {
			doit(request, response);
		}

		protected void doGet(HttpServletRequest request,
				HttpServletResponse response) throws ServletException,
				IOException {
			doit(request, response);
		}

		protected void doPut(HttpServletRequest request,
				HttpServletResponse response) throws ServletException,
				IOException {
			doit(request, response);

		}
	}
	
}
