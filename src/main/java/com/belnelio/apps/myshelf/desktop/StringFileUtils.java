/*
 * Helpers that read streams and files into bytes, strings or filtered lines, join path parts, and
 * write text or serialized objects to files. Most methods catch their own exceptions. A failure to
 * open gives null or false, while an error in the middle of a read is swallowed, so the caller
 * gets whatever was read so far. Several reading methods close the stream passed to them. Services
 * relies on read() to turn HTTP responses into trimmed strings.
 */
package com.belnelio.apps.myshelf.desktop;

import com.belnelio.apps.myshelf.all.Debug;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class StringFileUtils
{
	/**
	 * Strips at most one trailing and one leading platform separator, e.g. "/a/b/" becomes "a/b"
	 * where the separator is '/'; null, empty or a lone separator give "".
	 */
	public static String normalizeFile(String file)
	{
		if(file==null || file.length()==0 || file.equals(File.separator))
		{
			return "";
		}
		if(file.charAt(file.length()-1)==File.separatorChar)
		{
			file=file.substring(0,file.length()-1);
		}
		if(file.charAt(0)==File.separatorChar)
		{
			file=file.substring(1,file.length());
		}
		
		return file;
	}
	
	public static byte[] readBytes(InputStream is)
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		try
		{
			byte[] thearray=new byte[8192];
			int count=0;
			try
			{
				// A failure mid-read is swallowed by the inner catch, so the bytes gathered before
				// it are still returned.
				while((count=is.read(thearray))>=0)
				{
					baos.write(thearray,0,count);
				}
				is.close();
			}
			catch(Exception e)
			{
				//do nothing
			}
		}
		catch(Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				is.close();
			}
			catch(Exception e)
			{
			}
		}
		
		return baos.toByteArray();
	}
	
	public static byte[] readBytes(String file)
	{
		FileInputStream fis=null;
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		try
		{
			// Only a failure to open the file reaches the outer catch and returns null; the
			// finally's close on a null stream then throws and is ignored.
			fis=new FileInputStream(new File(file));
			
			byte[] thearray=new byte[16384];
			int count=0;
			try
			{
				while((count=fis.read(thearray))>=0)
				{
					baos.write(thearray,0,count);
				}
				fis.close();
			}
			catch(Exception e)
			{
				//do nothing
			}
		}
		catch(Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				fis.close();
			}
			catch(Exception e)
			{
			}
		}
		
		return baos.toByteArray();
	}
	
	public static String createPlatformFile(String[] pathNfile)
	{
		return createFile(pathNfile, File.separator);
	}
	
	public static String createWebFile(String[] pathNfile)
	{
		return createFile(pathNfile, "/");
	}
	
	/**
	 * Joins normalized parts with sepChar and skips parts that normalize to empty, e.g. {"/a/",
	 * "", "b"} with '/' gives "a/b/", then "a/b" once the last separator is cut; at least one part
	 * must be non-empty, or substring throws on the empty result.
	 */
	private static String createFile(String[] pathNfile,String sepChar)
	{
		if(pathNfile==null || pathNfile.length==0)
		{
			throw new NullPointerException("no path given");
		}
	
		String retVal="";
		for(int i=0;i<pathNfile.length;i++)
		{
			String tmp=normalizeFile(pathNfile[i]);
			if(tmp.length()==0)
			{
				continue;
			}
			retVal+=tmp+sepChar;
		}
		return  retVal.substring(0,retVal.length()-1);//chop the last separator
	}
	
	public static String[] readLinesFromFile(String file)
	{
		Vector lines=new Vector();
		FileInputStream fis=null;
		InputStreamReader isr=null;
		BufferedReader br=null;
		try
		{
			fis=new FileInputStream(new File(file));
			isr=new InputStreamReader(fis);
			br=new BufferedReader(isr);
			
			// Lines are trimmed, then blank lines and lines starting with '#' are dropped; the
			// loop goes on while ready() reports input.
			while(br.ready())
			{
				String tmp=br.readLine().trim();
				if(tmp==null || tmp.length()==0 || tmp.startsWith("#"))
				{
					continue;
				}
				lines.add(tmp);
			}
		}
		catch(IOException e)
		{
			// A missing file surfaces here as FileNotFoundException, which is an IOException, so
			// the result is null rather than an empty array.
			return null;
		}
		finally
		{
			try
			{
				if(br!=null)
				{
					br.close();
				}
				if(isr!=null)
				{
					isr.close();
				}
				if(fis!=null)
				{
					fis.close();
				}
			}
			catch(IOException e)
			{
				Debug.e(e);
			}
		}
		
		return(String[])lines.toArray(new String[lines.size()]);
	}
	
	public static String readFile(String file)
	{
		FileInputStream fis=null;
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		try
		{
			fis=new FileInputStream(new File(file));
			
			byte[] thearray=new byte[1024];
			int count=0;
			try
			{
				while((count=fis.read(thearray))>=0)
				{
					baos.write(thearray,0,count);
				}
			
				fis.close();
			}
			catch(Exception e)
			{
				//do nothing
			}
		}
		catch(IOException e)
		{
			return null;
		}
		finally
		{
			try
			{
				if(fis!=null)
				{
					fis.close();
				}
			}
			catch(IOException e)
			{
				Debug.e(e);
			}
		}
		
		// Decodes the whole file with the platform default charset and trims it, dropping leading
		// and trailing whitespace as well as a final newline.
		return baos.toString().trim();//chop the last "\n"
	}
	
	/**
	 * Filters like readLinesFromFile, but reads until readLine returns null and closes the given
	 * stream when done.
	 */
	public static String[] readLinesFromIs(InputStream is)
	{
		Vector lines=new Vector();

		InputStreamReader isr=null;
		BufferedReader br=null;
		try
		{
			isr=new InputStreamReader(is);
			br=new BufferedReader(isr);
			
			String tmp;
			while((tmp=br.readLine())!=null)
			{
				tmp=tmp.trim();
				if(tmp==null || tmp.length()==0 || tmp.startsWith("#"))
				{
					continue;
				}
				lines.add(tmp);
			}
		}
		catch(IOException e)
		{
			return null;
		}
		finally
		{
			try
			{
				br.close();
				isr.close();
				is.close();
			}
			catch(IOException e)
			{
				Debug.e(e);
			}
		}
		
		return(String[])lines.toArray(new String[lines.size()]);
	}
	
	/**
	 * Overwrites the file with Java serialization; gives false on I/O failure, which includes an
	 * object that is not serializable, since NotSerializableException is an IOException.
	 */
	public static boolean serializeObject(String file,Object obj)
	{
		try
		{
			FileOutputStream fos=new FileOutputStream(file);
			ObjectOutputStream oos=new ObjectOutputStream(fos);

			oos.writeObject(obj);
			oos.close();
		}
		catch(IOException e)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns null on any failure, including a missing file, a class that cannot be found, or data
	 * that is not a Java serialization stream.
	 */
	public static Object deserializeObject(String file)
	{
		Object ret;
		try
		{
			FileInputStream fis=new FileInputStream(file);
			ObjectInputStream ois=new ObjectInputStream(fis);
			ret=ois.readObject();
			ois.close();
		}
		catch(Exception e)
		{
			return null;
		}
		
		return ret;
	}

	/**
	 * Decodes characters with the platform default charset; read errors are swallowed, and the
	 * text read so far is returned untrimmed.
	 */
	public static String readSB(InputStream is)
	{
		char[] thearray=new char[1024];
		StringBuffer sb=new StringBuffer();
		int count=0;
		try
		{
			InputStreamReader isr=new InputStreamReader(is);
			while((count=isr.read(thearray))>=0)
			{
				sb.append(thearray,0,count);
			}
			
			is.close();
		}
		catch(Exception e)
		{
			
		}
		
		sb.trimToSize();
		return sb.toString();
	}

	/**
	 * Reads bytes to end of stream, closes the stream and returns the text trimmed; Services uses
	 * this to turn POST replies into strings.
	 */
	public static String read(InputStream is)
	{
		byte[] thearray=new byte[8192];
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		int count=0;
		try
		{
			while((count=is.read(thearray))>=0)
			{
				baos.write(thearray,0,count);
			}
			
			is.close();
		}
		catch(Exception e)
		{
		}
		
		return baos.toString().trim();//chop the last "\n"
	}
	
	public static InputStream readFirstK(InputStream is)
	{
		byte[] thearray=new byte[1024];
		int count=0;
		ByteArrayInputStream bais=null;
		try
		{
			// Makes a single read call, so the result holds at most 1024 bytes and possibly fewer
			// even when more remain; it is null if the stream is already at its end or the read
			// fails.
			count=is.read(thearray);
			if(count>=0)
			{
				bais=new ByteArrayInputStream(thearray,0,count);
			}
			is.close();
		}
		catch(Exception e)
		{
			Debug.e(e);
		}
		
		return bais;
	}
	
	/**
	 * Buffers the entire stream in memory and closes the source, returning a stream of everything
	 * read before any error.
	 */
	public static InputStream getByteStream(InputStream is)
	{
		byte[] thearray=new byte[1024];
		int count=0;
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		try
		{
			while((count=is.read(thearray))>=0)
			{
				baos.write(thearray,0,count);
			}
			is.close();
		}
		catch(Exception e)
		{
			
		}
		return new ByteArrayInputStream(baos.toByteArray());
	}

	public static void writeFile(String content, String file)
	{
		
		try
		{
			File outFile = new File(file);
			// FileWriter replaces existing content and encodes with the platform default charset;
			// writeFileUTF8 below encodes explicitly as UTF-8.
			FileWriter out = new FileWriter(outFile);
			out.write(content);
			out.close();
		}
		catch (Exception e)
		{
			Debug.e(e);
		}
	}
	
	public static void writeFileUTF8(String content, String file)
	{
		try
		{
			FileOutputStream fos=new FileOutputStream(file);
			fos.write(content.getBytes("UTF-8"));
			fos.close();
		}
		catch (Exception e)
		{
			Debug.e(e);
		}
	}
	
	
}
