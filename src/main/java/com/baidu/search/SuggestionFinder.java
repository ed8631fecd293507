/*
 * Fetches search suggestions for a query over the network and passes them to a listener.
 * pullSuggestion URL-encodes the query, builds the suggest URL, and starts a Connect with this
 * object registered as its data listener. onDataReceiver parses the returned XML into label
 * strings and wraps each as a ListDataItem in the public suggestions vector. It then calls
 * gotSuggestion once while the request is still marked running. cancel clears that mark and closes
 * the connection.
 */
package com.baidu.search;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SuggestionFinder implements ConnectDataListener,  ConnectListener{
	public String queryWord;
	public static final String suggestionSearch = "http://imo.search.example/search/suggest.gbza?";
	private boolean isRunning = false;
	/**
	 * Guards isRunning and connect between pullSuggestion and cancel.
	 */
	private Object mutex = new Object();
	private Connect connect = null;
	private ListDataItem currentItem = null;
	private ISuggestionFinderListener listener;
	public Vector<ListDataItem> suggestions = new Vector<ListDataItem>();
	private static final String HTTP_HEAD = "http://wap.search.example/s?vit=union&word=";
	private Context mContext;
	
	public SuggestionFinder(ISuggestionFinderListener listener, Context context) {
		mContext = context;
		this.listener = listener;
	}

	/**
	 * Clears isRunning before closing, so data that still arrives is parsed but not reported to
	 * the listener.
	 */
	public void cancel() {
		synchronized (mutex) {
			isRunning = false;
			if (connect != null) {
				connect.close();
			}
		}
	}

	/**
	 * Replaces connect without closing any earlier one. queryWord holds the encoded form after
	 * this call, e.g. "a b" becomes "a+b".
	 */
	public void pullSuggestion(String query, int flag) {
		synchronized (mutex) {
			isRunning = true;
			queryWord = query;
			try {
				queryWord = URLEncoder.encode(queryWord, "UTF-8");
				// type=0 and nobiz=1 are fixed, and only the encoded word varies.
				String url = suggestionSearch + "type=0&" +  "word=" + queryWord+"&nobiz=1";
				Log.d("AppSearch2", "suggestionUrl="+url);
				connect = new Connect(url,
						(byte) 13, (byte) 1, mContext);
				connect.addListener((ConnectDataListener) this);
				connect.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public static class ListDataItem {
		public long type = 0;
		public String label = null;
		public String url = null;
		public String content = null;
	}
	
	public void onDataReceive(int con_type, byte[] data, InputStream in,
			ConnectDataParam params) {
	}
	
	public void onDataReceive(int con_type, byte[] data, int datatype,
			int audience, byte file_type, int state) {
	}

	
	public void onConnectProcess(int con_type, Object state) {
		
	}

	public void onConnectProcess(int con_type, Object state, byte file_type) {
		
	}

	
	public void onConnectStart(String url) {
	}

	
	public void onConnectEnd(Connect c, byte[][] recv_data) {
		
	}

	/**
	 * Collects the text of the first child of every listdataitem element, in document order.
	 * Returns null when there are none or when parsing fails.
	 */
	public static String[] getSuggestResultXml1(InputStream ins) {
		StringBuilder builder = new StringBuilder(
		"<head> <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"> </head>");
		
		String [] strs = null;
		try {
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			DocumentBuilder builder1=factory.newDocumentBuilder();
			Document doc=builder1.parse(ins);  
			NodeList list = doc.getElementsByTagName("listdataitem");
			int len = list.getLength();
			Log.d("AppSearch2", "=====len"+len);
			if(list!=null && len>0) {
				strs = new String[len];
				
				for (int i = 0; i < len; i++) {
					Element nameElement = (Element) list.item(i);
					String name = nameElement.getFirstChild().getNodeValue();
					strs[i] = name;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return strs;
		
	}
	
	 /**
	  * Does nothing for null input. Each parsed label becomes a type-0 item appended after any
	  * items already held in suggestions.
	  */
	 public void onDataReceiver(byte[] result)
	    {
	    	if (result != null)
	   		{
	   				String[] strs = getSuggestResultXml1(new ByteArrayInputStream(result));
	   				for(int i=0;strs!=null&&i<strs.length;i++){
	   					currentItem = new ListDataItem();
	   					currentItem.label = strs[i];
	   					currentItem.type = 0;
	   					// The item URL is HTTP_HEAD with the label appended as returned by the
	   					// parser.
	   					currentItem.url = HTTP_HEAD + strs[i];
	   					suggestions.add(currentItem);
	   				}
	   				if(suggestions.size()>0) {
	   					// Notifies only when at least one item is held and the request is still
	   					// running. It then clears isRunning, so a pull reports at most once.
	   					if(isRunning&&listener!=null)
	   					{
	   						listener.gotSuggestion(this);
	   						isRunning = false;
	   					}
	   				}
	   	      }
	    }

}
