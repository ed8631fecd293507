/*
 * Downloads one URL over HTTP on a background thread and hands the bytes to a registered data
 * listener. The constructor stores the URL; start() spawns a thread that runs run(), which calls
 * DoHttpConnection, which calls downLoadServerData and then delivers the result, possibly null, to
 * the first ConnectDataListener unless close() has cleared m_bRun in the meantime.
 * Global.g_bUseWap and Global.is_CTWap choose between a direct connection and two proxy modes.
 * Every failure path ends in a null result rather than a thrown exception.
 */
package com.baidu.search;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.baidu.search.other.Util;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import org.apache.http.HttpConnection;
import org.apache.http.util.ByteArrayBuffer;

public final class Connect implements Runnable
{
	public static final String TAG = "BaiduSearchManager";
	private static final String LOG_TAG = "GoogleSearch";
	
	/**
	 * 128*1024 = 131072 bytes caps the read loop; reads arrive in chunks of up to 1024 bytes, so
	 * the kept body can pass the cap by up to 1023 bytes.
	 */
	public final static int MAX_HOTWORDS_FILE_SIZE = 128*1024;

	public final static byte GET = 1;

	

	private final Context mContext;

	private DataInputStream m_dis;
	private byte m_byConnectRetry = 0;

	private Vector m_listeners = new Vector(10);
	private Vector m_data_listeners = new Vector(10);
	private boolean m_bRun = false;
	private Thread thread = null;
	private String m_sHost;
	private String m_sPath;
	private String m_sRef;
	private String m_sUrl;
	private byte m_byType = 3;
	private byte m_byMode = Connect.GET;

	public static final String WAP_HOST = "X-Online-Host";
	public static final String WAP_PROXY = "10.0.0.172:80";
	public static final CharSequence CMCC_WAP_PACKAGE = "text/vnd.wap.wml";
	public static final CharSequence TYPE_GZIP = "gzip";
	private HttpConnection hc = null;
	private boolean bTimeout;
	private boolean m_bSyncWap;

	public Connect(String sUrl, byte byType, byte byMode, Context context)
	{
		mContext = context;
		m_byType = byType;
		m_sUrl = sUrl;
		m_byMode = byMode;
		String[] temp = Utility.getHostPath(m_sUrl);
		m_sHost = temp[0];
		m_sPath = temp[1];

	}

	
	/**
	 * Adds the listener only if contains() finds no equal entry; DoHttpConnection delivers only to
	 * element 0, so at least one must be added before start().
	 */
	public void addListener(ConnectDataListener cl)
	{
		if (!m_data_listeners.contains(cl))
			m_data_listeners.addElement(cl);
	}

	public void addListener(ConnectListener cl)
	{
		if (!m_listeners.contains(cl))
			m_listeners.addElement(cl);

	}

	public void start()
	{
		doConn();
	}

	/**
	 * Each call starts a new thread on this same object, so two calls would run two downloads that
	 * share m_bRun and the listener list.
	 */
	public void doConn()
	{
			thread = new Thread(this);
			thread.start();

	}

	/**
	 * Only clears the flag: a download in progress still runs to its end, but its result is then
	 * not passed to the listener.
	 */
	public void close()
	{
		m_bRun = false;
	}



	private void processBadpath()
	{
		try
		{
			// strip leading "../" segments from the path part of the url
			if (m_sUrl != null)
			{
				int idx = m_sUrl.indexOf("://");
				if (idx > 0)
				{
					idx = m_sUrl.indexOf('/', idx + 4);
				}
				else
				{
					idx = m_sUrl.indexOf('/');
				}
				if (idx > 0)
				{
					String s1 = m_sUrl.substring(0, idx + 1);
					String s2 = m_sUrl.substring(idx + 1);
					while (s2.startsWith("../"))
					{
						s2 = s2.substring(3);
					}
					m_sUrl = s1 + s2;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void DoHttpConnection()
	{
		byte[] data = null;
		//process http connection
		m_byConnectRetry++;

		if (!bTimeout)
		{
			// elementAt(0) throws when no data listener was added; run() catches and prints that
			// exception, so nothing is delivered.
			ConnectDataListener listener = (ConnectDataListener) m_data_listeners.elementAt(0);

			data = downLoadServerData(m_sUrl);

			if (m_bRun)
				listener.onDataReceiver(data);
		}
	}

	public void run()
	{
		try
		{
			m_bRun = true;
			bTimeout = false;
			DoHttpConnection();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{

				if ((m_dis != null) && !m_bSyncWap)
				{
					m_dis.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	}

	/**
	 * Check whether network connection is already available ...
	 */
	private boolean isNetworkConnected()
	{
		NetworkInfo ni = getActiveNetworkInfo();
		return (ni != null) && ni.isConnected();
	}

	/**
	 * Get active network info ...
	 */
	private NetworkInfo getActiveNetworkInfo()
	{
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null)
		{
			return null;
		}
		else
		{
			return cm.getActiveNetworkInfo();
		}
	}

	/**
	 * Appends getExtraInfo of every network in CONNECTED state, with no separator; returns an
	 * empty string when there is no ConnectivityManager or no network is connected, and
	 * StringBuffer appends a null extra as the text "null".
	 */
	public String getActiveNetwork()
	{
		StringBuffer sb = new StringBuffer();
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null)
			return sb.toString();

		NetworkInfo[] nis = cm.getAllNetworkInfo();

		if (nis != null)
		{
			for (int i = 0; i < nis.length; i++)
			{
				if (nis[i].getState() == NetworkInfo.State.CONNECTED)
				{
					sb.append(nis[i].getExtraInfo());
					Util.LogD(LOG_TAG, "getActiveNetwork    now conneced apn " + i + "  " + sb);
				}
			}
		}
		return sb.toString();
	}

	private byte[] downLoadServerData(String Url)
	{

		String sUrl = Url;
		String proxyhot = null;
		// In the plain WAP mode the request goes to WAP_PROXY: the second element from
		// Util.getHostPath is appended to the proxy address, and the first is later sent as the
		// X-Online-Host header.
		if (Global.g_bUseWap && (!Global.is_CTWap))
		{
			String[] temp = Util.getHostPath(sUrl);
			sUrl = "http://" + WAP_PROXY + temp[1];
			proxyhot = temp[0];
		}

		int tryWap = 0;
		byte[] data = null;
		String encodeType;
		InputStream inputStream;
		ByteArrayBuffer bab = null;

		try
		{
			// The loop repeats only when a WML response comes back; any other outcome either
			// breaks out with a stream to read or returns null.
			while (true)
			{
				URL url = new URL(sUrl);
				HttpURLConnection httpCon;
				if (Global.g_bUseWap && (!Global.is_CTWap)) // normal cmwap
				{
					Util.LogD(TAG, "===============use NORAMLWAP");

					httpCon = (HttpURLConnection) url.openConnection();

					httpCon.setRequestProperty(WAP_HOST, proxyhot);

				}
				else if (Global.g_bUseWap) // ctwap
				{
					Util.LogD(TAG, "===============use CTWAP");
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.200", 80));
					httpCon = (HttpURLConnection) url.openConnection(proxy);

				}
				else
				// direct connection
				{
					Util.LogD(TAG, "===============use NET");

					httpCon = (HttpURLConnection) url.openConnection();
				}

				Util.LogD(TAG, "downResult  httpCon = " + httpCon);

				Util.LogD(TAG, "downResult final url = " + sUrl);
				Util.LogD(LOG_TAG, "downResult final url = " + sUrl);
				// 40 * Hex_1000 = 40 * 1000 = 40000 ms, so both connecting and each read wait up
				// to 40 seconds.
				httpCon.setConnectTimeout(40 * Global.Hex_1000);
				httpCon.setReadTimeout(40 * Global.Hex_1000);
				int i = httpCon.getResponseCode();

				// Any response code other than 200 returns null at once, with nothing read.
				if (i == 200)
				{

					String contentType = httpCon.getHeaderField("Content-Type");
					Util.LogD(LOG_TAG, "contentType = " + contentType);
					// A WML reply re-requests the same sUrl: in WAP mode up to 3 repeats are made
					// and a fourth WML reply returns null; without WAP the first one returns null.
					// A missing Content-Type header makes contains() throw, which the outer catch
					// turns into null.
					if (contentType.contains(CMCC_WAP_PACKAGE))
					{
						tryWap++;
						if (tryWap <= 3 && Global.g_bUseWap)
						{
							// try to get the true url
							continue;
						}
						else
						{
							// not to redirect everymore
							return null;

						}
					}
					encodeType = httpCon.getHeaderField("Content-Encoding");
					Util.LogD(LOG_TAG, "encoding = " + encodeType);
					inputStream = httpCon.getInputStream();

					Util.LogD(LOG_TAG, "InputStream" + inputStream);
					bab = new ByteArrayBuffer(2048);

					break;
				}
				else
				{
					Util.LogE(LOG_TAG, "downloadQuickSearchResult failed");
					return null;
				}

			}
			try
			{
				bab.clear();
				byte[] buffer = new byte[1024];
				int nTotal = 0;
				// A read of 0 bytes logs and loops again; -1 ends the loop as end of stream, and
				// the size cap ends it early.
				while (true)
				{
					int nBytesRead = inputStream.read(buffer);

					Util.LogE(LOG_TAG, "nBytesRead  = " + nBytesRead);
					if (nBytesRead > 0)
					{
						bab.append(buffer, 0, nBytesRead);
						nTotal += nBytesRead;
					}
					else if (nBytesRead < 0)
					{
						Util.LogE(LOG_TAG, String.format("download end. file size=%d", nTotal));
						break;
					}
					else
					{
						Util.LogE(LOG_TAG, "Network problem: no data recived, wait for network traffic..");
					}
					if (nTotal >= MAX_HOTWORDS_FILE_SIZE)
					{
						break;
					}
				}

				// An empty body falls through to the final return null.
				if (bab != null && bab.length() > 0)
				{
					// whether need to unzip
					if (encodeType != null && encodeType.contains(TYPE_GZIP))
					{

						Util.LogE(LOG_TAG, "downloadresult  is ziped");
						byte[] ziped = bab.toByteArray();
						byte[] unziped = Util.unZipResult(ziped);
						return unziped;
					}
					data = bab.toByteArray();

					return data;
				}
			}
			catch (SocketException e1)
			{
				e1.printStackTrace();
			}

		}
		catch (UnknownHostException e1)
		{
			e1.printStackTrace();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

}
