/*
 * Builds request URLs for a fixed set of server endpoints and makes the HTTP calls to them. Each
 * _S constant is an endpoint: its name becomes the last path segment, and it holds the set of _P
 * query parameters it accepts. The URL builders join the shared static base, that name and
 * name=value pairs, and they reject any parameter outside the endpoint's set. The post methods and
 * the static service helpers then send a GET or a text/plain POST and read the reply as a string.
 * Failures are logged and come back as null or false rather than as exceptions.
 */
package com.belnelio.apps.myshelf.desktop;

import com.belnelio.apps.myshelf.all.Debug;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Services
{
	/**
	 * Shared root address for all endpoints; until it is set, the builders that take no base, and
	 * every post without an explicit URL, yield null.
	 */
	public static String base=null;

	/**
	 * Query parameter names; each constant's name() is written verbatim as the key in the query
	 * string.
	 */
	public static enum _P {device_id,date,id,did};
	public static enum _S
	{
		getentry(_P.id,_P.did),
		getentryhead(_P.id),
		getsynclist(_P.date,_P.did),
		getdeviceid,
		getlastputdate,
		getsyncupdatelist(_P.date),
		getsyncdeletelist(_P.date),
		getentrydummy,
		getentries(_P.did),
		getentrygiant,
		getthetags(_P.did),
		putthetags(_P.did),
		refresh(_P.did),
		put(_P.did),
		putentry(_P.did),
		hello,
		knowndevice(_P.did);
		
		/**
		 * Parameters this endpoint accepts, filled once by the constructor; check() tests against
		 * this set, and getId() takes its first member in _P declaration order.
		 */
		EnumSet<_P> theparams=EnumSet.noneOf(_P.class);
		
		private _S()
		{
		}
		
		/**
		 * Repeated parameters collapse, since the set holds each one only once.
		 */
		private _S(_P... params)
		{
			for(_P param:params)
			{
				theparams.add(param);
			}
		}
		
		//post string directly
		public String post(String post)
		{
			try
			{
				// get() gives the bare endpoint URL with no query, so all request content goes in
				// the body; a null base makes this throw, and the catch then returns null.
				HttpURLConnection httpCon = (HttpURLConnection)get().openConnection();
				httpCon.setRequestMethod("POST");
				httpCon.setDoOutput(true);
				httpCon.setRequestProperty("Content-Type", "text/plain");
			
				// getBytes() uses the platform default charset; the reply is read fully and
				// trimmed by StringFileUtils.read.
				httpCon.getOutputStream().write((post).getBytes());
				InputStream is=httpCon.getInputStream();
				String ret=StringFileUtils.read(is);
				return ret;
			}
			catch(Exception e)
			{
				Debug.e(e);
			}
			return null;
		}
		
		//post json
		public String post(JSONObject jo)
		{
			try
			{
				HttpURLConnection httpCon = (HttpURLConnection)get().openConnection();
				httpCon.setRequestMethod("POST");
				httpCon.setDoOutput(true);
				httpCon.setRequestProperty("Content-Type", "text/plain");
			
				OutputStreamWriter os=new OutputStreamWriter(httpCon.getOutputStream());
				jo.write(os);
				// Closing the writer flushes the serialized JSON into the request body before the
				// response is requested.
				os.close();
				InputStream is=httpCon.getInputStream();
				return StringFileUtils.read(is);
			}
			catch(Exception e)
			{
				Debug.e(e);
			}
			return null;
		}
		
		//post jsonarray
		public String post(JSONArray jo)
		{
			try
			{
				HttpURLConnection httpCon = (HttpURLConnection)get().openConnection();
				httpCon.setRequestMethod("POST");
				httpCon.setDoOutput(true);
				httpCon.setRequestProperty("Content-Type", "text/plain");
			
				OutputStreamWriter os=new OutputStreamWriter(httpCon.getOutputStream());
				jo.write(os);
				os.close();
				InputStream is=httpCon.getInputStream();
				return StringFileUtils.read(is);
			}
			catch(Exception e)
			{
				Debug.e(e);
			}
			return null;
		}
		
		//post string directly
		public String post(String post,URL theUrl)
		{
			try
			{
				// Works like the base-relative variant, but the caller supplies the full target
				// URL, so base is not needed.
				HttpURLConnection httpCon = (HttpURLConnection)theUrl.openConnection();
				httpCon.setRequestMethod("POST");
				httpCon.setDoOutput(true);
				httpCon.setRequestProperty("Content-Type", "text/plain");
			
				httpCon.getOutputStream().write((post).getBytes());
				InputStream is=httpCon.getInputStream();
				String ret=StringFileUtils.read(is);
				return ret;
			}
			catch(Exception e)
			{
				Debug.e(e);
			}
			return null;
		}
		
		//post json
		public String post(JSONObject jo,URL theUrl)
		{
			try
			{
				HttpURLConnection httpCon = (HttpURLConnection)theUrl.openConnection();
				httpCon.setRequestMethod("POST");
				httpCon.setDoOutput(true);
				httpCon.setRequestProperty("Content-Type", "text/plain");
			
				OutputStreamWriter os=new OutputStreamWriter(httpCon.getOutputStream());
				jo.write(os);
				os.close();
				InputStream is=httpCon.getInputStream();
				return StringFileUtils.read(is);
			}
			catch(Exception e)
			{
				Debug.e(e);
			}
			return null;
		}
		
		//post jsonarray
		public String post(JSONArray jo,URL theUrl)
		{
			try
			{
				HttpURLConnection httpCon = (HttpURLConnection)theUrl.openConnection();
				httpCon.setRequestMethod("POST");
				httpCon.setDoOutput(true);
				httpCon.setRequestProperty("Content-Type", "text/plain");
			
				OutputStreamWriter os=new OutputStreamWriter(httpCon.getOutputStream());
				jo.write(os);
				os.close();
				InputStream is=httpCon.getInputStream();
				return StringFileUtils.read(is);
			}
			catch(Exception e)
			{
				Debug.e(e);
			}
			return null;
		}
		
		//return strings
		public String service(String val,_P param)
		{
			// Builds a one-parameter URL from the shared base and issues a GET; a disallowed
			// parameter or an unset base yields a null URL, which the static service catches and
			// reports as null.
			return Services.service(get(val,param));
		}
		
		/**
		 * Uses the endpoint's first accepted parameter as the key, so getentry.serviceId("42")
		 * requests getentry?id=42& against base.
		 */
		public String serviceId(String val)
		{
			return Services.service(getId(val));
		}
		
		//gets
		public URL get(String base)
		{
			try
			{
				return new URL(polish(base)+name());
			}
			catch(Exception e)
			{
				Debug.e(e);
			}
			return null;
		}
		
		public URL get(String base,String[] vals,_P... params)
		{
			// Values and parameters pair by index, so arrays of unequal length get null before any
			// URL is built.
			if(vals==null || params==null || vals.length!=params.length)
			{
				return null;
			}
			
			try
			{
				StringBuffer sbuf=new StringBuffer();
				sbuf.append(polish(base));
				sbuf.append(name());
				sbuf.append("?");
				
				for(int i=0;i<vals.length;i++)
				{
					// A parameter outside theparams throws here; the catch logs it and the whole
					// URL comes back null.
					check(params[i]);
					sbuf.append(params[i].name());
					sbuf.append("=");
					sbuf.append(vals[i]);
					// Every pair ends with '&', so the URL keeps a trailing separator, e.g.
					// getsynclist with date=5 and did=7 gives .../getsynclist?date=5&did=7&.
					sbuf.append("&");
				}
				
				return new URL(sbuf.toString());
			}
			catch(Exception e)
			{
				Debug.e(e);
			}
			return null;
		}
		
		public URL get(String base,String val,_P param)
		{
			if(val==null || param==null)
			{
				return null;
			}
			
			try
			{
				StringBuffer sbuf=new StringBuffer();
				sbuf.append(polish(base));
				sbuf.append(name());
				sbuf.append("?");
				
				check(param);
				// Appending the enum itself writes its name, because enum toString returns the
				// name by default.
				sbuf.append(param);
				sbuf.append("=");
				sbuf.append(val);
				sbuf.append("&");
				
				return new URL(sbuf.toString());
			}
			catch(Exception e)
			{
				Debug.e(e);
			}
			return null;
		}
		
		public URL get(String val,_P param)
		{
			if(val==null || param==null)
			{
				return null;
			}
			if(base!=null)
			{
				return get(base,val,param);
			}
			return null;
		}
		
		public URL getId(String base,String val)
		{
			if(val==null)
			{
				return null;
			}
			
			try
			{
				StringBuffer sbuf=new StringBuffer();
				sbuf.append(polish(base));
				sbuf.append(name());
				sbuf.append("?");
				// EnumSet iterates in _P declaration order, so for getentry (id, did) this picks
				// id; an endpoint with no parameters throws NoSuchElementException here and
				// returns null.
				sbuf.append(theparams.iterator().next().name());
				sbuf.append("=");
				sbuf.append(val);
				sbuf.append("&");
				return new URL(sbuf.toString());
			}
			catch(Exception e)
			{
				Debug.e(e);
			}
			return null;
		}
		
		public URL getId(String val)
		{
			return getId(base,val);
		}
		
		public URL get(String base,String query)
		{
			try
			{
				StringBuffer sbuf=new StringBuffer();
				sbuf.append(polish(base));
				sbuf.append(name());
				sbuf.append("?");
				// The query is appended as given, without any check against theparams.
				sbuf.append(query);
				return new URL(sbuf.toString());
			}
			catch(Exception e)
			{
				Debug.e(e);
			}
			return null;
		}
		
		public URL get(String base,HashMap<_P,String> vals)
		{
			if(vals==null)
			{
				return null;
			}
			
			try
			{
				StringBuffer sbuf=new StringBuffer();
				sbuf.append(polish(base));
				sbuf.append(name());
				sbuf.append("?");
				
				// HashMap key order is unspecified, so the order of parameters in the query string
				// may differ between calls.
				Iterator<_P> it=vals.keySet().iterator();
				_P p;
				while(it.hasNext())
				{
					p=it.next();
					check(p);
					sbuf.append(p.name());
					sbuf.append("=");
					sbuf.append(vals.get(p));
					sbuf.append("&");
				}
				
				return new URL(sbuf.toString());
			}
			catch(Exception e)
			{
				Debug.e(e);
			}
			return null;
		}
		
		public URL get()
		{
			if(base!=null)
			{
				return get(base);
			}
			return null;
		}
		
		public URL get(String[] vals,_P... params)
		{
			if(base!=null)
			{
				return get(base,vals,params);
			}
			return null;
		}
		
		public URL getWithQuery(String query)
		{
			if(base!=null)
			{
				return get(base,query);
			}
			return null;
		}
		
		public URL get(HashMap<_P,String> vals)
		{
			if(base!=null)
			{
				return get(base,vals);
			}
			return null;
		}
		
		//helpers
		private void check(_P p) throws Exception
		{
			if(!theparams.contains(p))
			{
				throw new Exception("no valid param!");
			}
		}
		
		private String polish(String s)
		{
			if(s.endsWith("/"))
			{
				return s;
			}
			return s+"/";
		}
		
	}
	
	
	/**
	 * Performs a GET and returns the whole response body decoded with the platform default
	 * charset; if the connection or the read fails, it logs the message and returns null.
	 */
	public static String service(URL url)
	{
		try
		{
			HttpURLConnection httpCon = (HttpURLConnection)url.openConnection();
			httpCon.setRequestMethod("GET");
			
			
			InputStream is=httpCon.getInputStream();
			byte[] buf=new byte[8192];
			int i=0;
			
			ByteArrayOutputStream sbuf=new ByteArrayOutputStream();
			// read returns -1 at end of stream, which ends the loop.
			while(i>=0)
			{
				i=is.read(buf);
				if(i<0)
				{
					break;
				}
				sbuf.write(buf,0,i);
			}
			return sbuf.toString();
		}
		catch (Exception e)
		{
			Debug.p(e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * Posts the text as text/plain and reports success only for a 200 response; the response body
	 * is never read.
	 */
	public static boolean service(URL url,String post)
	{
		try
		{
			HttpURLConnection httpCon = (HttpURLConnection)url.openConnection();
			httpCon.setRequestMethod("POST");
			httpCon.setDoOutput(true);
			httpCon.setRequestProperty("Content-Type", "text/plain");
			
			httpCon.getOutputStream().write((post).getBytes());
			
			// getResponseCode completes the request; any other status, including other 2xx codes,
			// counts as failure.
			if(httpCon.getResponseCode()!=HttpURLConnection.HTTP_OK)
			{
				return false;
			}
		}
		catch (Exception e)
		{
			Debug.e(e);
			return false;
		}
		return true;
	}
}
