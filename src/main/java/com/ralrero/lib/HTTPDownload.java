/*
 * Static helpers run HTTP GET requests and return the body as bytes, a string or an open stream,
 * and also check network connectivity. OpenHttpByteConnection opens the connection through
 * OpenHttpGetConnection, which checks the network, sets timeouts and headers, connects and keeps
 * the connection only on status 200. It then reads the body by declared length, or in chunks when
 * no length is given, and always disconnects. The GetByte and GetString wrappers turn any
 * exception into null or "". In the DEV environment a toast warns when a request runs on the main
 * thread.
 */
package com.ralrero.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.ralrero.lib.conf.Config;
import com.ralrero.lib.conf.Const;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class HTTPDownload {
	private static final String m_className = "HTTPDownload";
	
	/**
	 * Timeouts are in milliseconds: 30 seconds to connect and 30 seconds between reads.
	 */
	private static final int ConnTimeOut = 30000;
	private static final int SocketTimeOut = 30000;
	private static final String keyHttpKeepAlive = "http.keepAlive"; 
	
	/**
	 * Sets a JVM-wide system property, so it affects every later HttpURLConnection in the process.
	 */
	public static void httpKeepAlive(final boolean isKeepAlive) {
		if(isKeepAlive)
		{
			System.setProperty(keyHttpKeepAlive, "true");
		}
		else
		{
			System.setProperty(keyHttpKeepAlive, "false");
		}
	} // public static void httpKeepAlive(final boolean isKeepAlive) {
	
	
	/**
	 * Only in the DEV environment, shows a long toast when a request is made from the main thread.
	 */
	private static void checkAndShowMsgMainThread(final Context context) {
		final Config instConf = Config.getInstance();
		if (instConf.env != Const.Environment.DEV) return;
		
		final ThreadHelper inst = ThreadHelper.getInstance();
		
		if (inst.isMainThread()) {
			if (context != null) {
				Toast.makeText(context, "OpenHttpByteConnectionGetString() - is operated in Main Thread", Toast.LENGTH_LONG).show();
			}
		}
	} // private static void checkAndShowMsgMainThread(final Context context) {
	
	
	public static String OpenHttpByteConnectionGetString(final Context context, final String urlString) {
		return OpenHttpByteConnectionGetString(context, urlString, null);
	} // OpenHttpByteConnectionGetString(final Context context, final String urlString)
	
	
	public static String OpenHttpByteConnectionGetString(final Context context, final String urlString, final HashMap<String, String> hashUrlHeader) {
		String strRet = "";
		byte[] retData = null;
		
		retData = OpenHttpByteConnectionGetByte(context, urlString, hashUrlHeader);
			
		if (retData != null){
			try{ 
				// Decodes with the platform default charset.
				strRet = new String(retData);
			}catch(Exception ex){
				final Config instConf = Config.getInstance();
				if (instConf.env == Const.Environment.DEV) Log.d(m_className, "OpenHttpByteConnectionGetString() - Exception2");
			}
		}
		
		return strRet;
	} // OpenHttpByteConnectionGetString(final Context context, final String urlString, final HashMap<String, String> hashUrlHeader)
	
	
	/**
	 * Any failure gives null, including no network, a status other than 200 and read errors.
	 */
	public static byte[] OpenHttpByteConnectionGetByte(final Context context, final String urlString, final HashMap<String, String> hashUrlHeader) {
		byte[] retData = null;
		
		try {
			retData = OpenHttpByteConnection(context, urlString, hashUrlHeader);
		} catch (Exception ex) {
			final Config instConf = Config.getInstance();
			if (instConf.env == Const.Environment.DEV) Log.d(m_className, "OpenHttpByteConnectionGetString() - Exception1");
			retData = null;
		}

		return retData;
	} // OpenHttpByteConnectionGetByte(final Context context, final String urlString, final HashMap<String, String> hashUrlHeader)
	
	
	public static byte[] OpenHttpByteConnection(final Context context, final String urlString) throws IOException  {
		return OpenHttpByteConnection(context, urlString, null);
	} // OpenHttpByteConnection(final Context context, final String urlString)
	
	

	/**
	 * Returns null when there is no network or the status is not 200, and throws IOException on
	 * connection or read errors. The finally block disconnects even when reading throws.
	 */
	public static byte[] OpenHttpByteConnection(final Context context, final String urlString, final HashMap<String, String> hashUrlHeader) throws IOException  {
		checkAndShowMsgMainThread(context);
		byte[] retData = null;
		HttpURLConnection httpConn = null;

		httpConn = OpenHttpGetConnection(context, urlString, hashUrlHeader);

		if (httpConn == null){
			return null;
		}

		// read by content length first, fall back to reading the stream in chunks; a failed read
		// still releases the connection
		try {
			retData = readByteDataByContentLength(httpConn);
			
			if (retData == null)
			{
				retData = readByteData(httpConn);
			}
		} finally {
			httpConn.disconnect();
		}
		httpConn = null;
		return retData;
	} // OpenHttpByteConnection(final Context context, final String urlString, final HashMap<String, String> hashUrlHeader)


	private static byte[] readByteDataByContentLength(final HttpURLConnection httpConn) throws IOException  
	{
		byte[] retData = null;
		DataInputStream in = null;
		
		// getContentLength is -1 when the server gives no length, as with chunked bodies;
		// returning null sends the caller to the chunked reader. A declared length of 0 gives an
		// empty array, not the fallback.
		int length = httpConn.getContentLength();
		if (length == -1) {
			return null;
		}
		retData = new byte[length];
		in = new DataInputStream(httpConn.getInputStream());
		// readFully blocks until exactly length bytes arrive, and throws EOFException if the
		// stream ends sooner.
		in.readFully(retData);
		in.close();
		
		return retData;
	}
	
	
	/**
	 * Reads up to 1024 bytes at a time, copies each read into its own array, then joins them. For
	 * example, 2500 bytes arrive as 1024, 1024 and 452 and are joined into one 2500-byte array. A
	 * stream that yields no bytes, or any exception, gives null.
	 */
	private static byte[] readByteData(final InputStream is) {
		byte[] retData = null;
		
		if (is != null)
		{	
			try {
				int totalByteRead = 0;
				byte[] buffer = new byte[1024];
				ArrayList<byte[]> dataArray = new ArrayList<byte[]>();
				byte[] dataPtr = null;
				int byteRead = is.read(buffer);
				
				if (byteRead > 0) {
					dataPtr = new byte[byteRead];
					System.arraycopy(buffer, 0, dataPtr, 0, byteRead);
					dataArray.add(dataPtr);
					dataPtr = null;
					totalByteRead += byteRead;
				}
				
				while (byteRead != -1) {
					byteRead = is.read(buffer);
					if (byteRead > 0) {
						dataPtr = new byte[byteRead];
						System.arraycopy(buffer, 0, dataPtr, 0, byteRead);
						dataArray.add(dataPtr);
						dataPtr = null;
						totalByteRead += byteRead;
					}
				}
				
				if (totalByteRead > 0) {
					int offset = 0;
					retData = new byte[totalByteRead];
					for (byte[] x: dataArray) {
						System.arraycopy(x, 0, retData, offset, x.length);
						offset += x.length;
					}
					dataArray.clear();
					dataArray = null;
					buffer = null;
					// This checks that the joined chunks exactly fill the result array.
					if (offset != totalByteRead) {
						retData = null;
					}
				}
			} catch (Exception ex) {
				retData = null;
			}
		} // if (is != null)
		
		return retData;
	} // private static byte[] readByteData(final InputStream is)
	
	
	
	/**
	 * Closes the stream on success and on error; any failure gives null.
	 */
	public static byte[] readByteData(final HttpURLConnection httpConn) {
		byte[] retData = null;
		InputStream is = null;
		
		if (httpConn != null)
		{	
			try {
				is = httpConn.getInputStream();
				retData = readByteData(is);
				is.close();
			} catch (Exception ex) {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ex1) {
					}
				}
				
				Log.d(m_className, "readByteData() - ERROR: InputStream exception");
				retData = null;
			}
		} // if (httpConn != null)
		
		return retData;
	} // public static byte[] readByteData(final HttpURLConnection httpConn)
	
	
	/**
	 * Returns null on no network or a status other than 200. The connection is not disconnected
	 * here, so the caller owns the returned stream and must close it.
	 */
	public static InputStream OpenHttpIsConnection(final Context context, final String urlString) throws IOException {
		InputStream is = null;
		HttpURLConnection httpConn = null;
		
		httpConn = OpenHttpGetConnection(context, urlString);
		if (httpConn == null){
			return null;
		}
		is = httpConn.getInputStream();
		httpConn = null;
		
		return is;
	} // public static InputStream OpenHttpIsConnection(final Context context, final String urlString) throws IOException
	

	private static HttpURLConnection OpenHttpGetConnection(final Context context, final String urlString) throws IOException  {
		return OpenHttpGetConnection(context, urlString, null);
	} // OpenHttpGetConnection(final Context context, final String urlString)
	

	/**
	 * Returns a connected HttpURLConnection only on status 200, and disconnects and returns null
	 * for other codes. Every exception inside the try is rethrown as IOException("Error
	 * connecting"). That includes a bad URI, a non-HTTP scheme and connection failures, and it
	 * replaces the "Not an HTTP connection" message too.
	 */
	private static HttpURLConnection OpenHttpGetConnection(final Context context, final String urlString, final HashMap<String, String> hashUrlHeader) throws IOException {
		if (!HTTPDownload.isNetworkAvailable(context)){
			return null;
		}
		
		int response = -1;
		URL url = null;
		URLConnection conn = null;
		
		try
		{	
			// URI parsing rejects strings with illegal characters such as unescaped spaces before
			// any connection is made.
			URI uri = new URI(urlString); 
			url = uri.toURL();
			conn = url.openConnection();

			if (!(conn instanceof HttpURLConnection)){
				throw new IOException("Not an HTTP connection");
			}

			HttpURLConnection httpConn = (HttpURLConnection) conn;

			httpConn.setConnectTimeout(ConnTimeOut);
			httpConn.setReadTimeout(SocketTimeOut);

			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			
			// disable gzip compression
			httpConn.setRequestProperty("Accept-Encoding", "identity");

			// Caller headers are set after the defaults, and setRequestProperty replaces the same
			// key, so a caller can override Accept-Encoding.
			if (hashUrlHeader != null && hashUrlHeader.size() > 0) {
				Iterator<String> iterator = hashUrlHeader.keySet().iterator();

				while (iterator.hasNext()) {
					final String key = iterator.next();
					final String val = hashUrlHeader.get(key);

					httpConn.setRequestProperty(key, val);
				}
			}
			
			httpConn.connect();

			response = httpConn.getResponseCode();  
			// Only 200 counts as success. For example, 204 or 206 is disconnected and treated as
			// no data.
			if (response == HttpURLConnection.HTTP_OK) {
				return httpConn; 
			}
			httpConn.disconnect();
		}
		catch (Exception ex){
			throw new IOException("Error connecting");            
		}
		finally
		{
			url = null;
			if (conn != null){
				conn = null;
			}
		}
		
		return null;
	} // private static HttpURLConnection OpenHttpGetConnection(final Context context, final String urlString, final HashMap<String, String> hashUrlHeader)
	
	
	/**
	 * Always checks at least once, and sleeps one second after every check, including a successful
	 * one. With nRetry 3 and no network it checks three times over about three seconds.
	 */
	public static boolean isNetworkAvailableWithRetry(final Context context, final int nRetry) {
		int count = 0;
    	boolean bRet = false;
    	
    	do {
   		
	    	bRet = isNetworkAvailable(context);
	        count++;
	        try
	        {
	            Thread.sleep(1000);
	        }
	        catch (Exception ex)
	        {}
    	} while (!bRet && count < nRetry);
        
        return bRet;
	}
	
	
	/**
	 * True as soon as any network reports CONNECTED. A null context or a missing connectivity
	 * service gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}
		
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		
		if (connectivity == null) {
			return false; 
		}

		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		if (info != null) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED)
				{
					info = null;
					return true;
				}
			}
		}

		info = null;
		context = null;
		connectivity = null;

		return false;
	} // public static boolean isNetworkAvailable(Context context) 
	
	
	/**
	 * Unlike the other requests, this does no network check and sets no timeouts or headers. It
	 * assumes an HTTP(S) URL, since the cast throws ClassCastException otherwise.
	 */
	public static int getResponseCode(final String urlString) throws MalformedURLException, IOException {
	    final URL u = new URL(urlString);
	    final HttpURLConnection huc = (HttpURLConnection) u.openConnection();
	    huc.setRequestMethod("GET");
	    huc.connect();
	    final int responseCode = huc.getResponseCode();
	    huc.disconnect();
	    return responseCode;
	}
	
}
