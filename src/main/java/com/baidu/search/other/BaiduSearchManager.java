/*
 * Runs four kinds of background HTTP download (hot words, novels, news, images), each keyed by a
 * string resource id, and hands the results to registered listeners on the handler's thread. Each
 * search method first cancels the earlier load of its kind through stopLoad, then starts a thread
 * that calls downResult, stores the bytes in that kind's field and posts a message code. The
 * handler picks the stored bytes by code and passes code and bytes to every listener. Failures
 * post code 16 or 17, which also show a toast. loadPhotoBitmap instead downloads and decodes on
 * the caller's thread.
 */
package com.baidu.search.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.baidu.search.BaiduSearch;
import com.baidu.search.Global;
import com.baidu.search.R;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class BaiduSearchManager {
	public static final String TAG = "BaiduSearchManager";
	private static BaiduSearchManager mSearcher = null;
	/**
	 * Each successful load overwrites its field, and the handler reads it only when the message is
	 * dispatched, so a listener gets whatever bytes are latest at that moment.
	 */
	private byte[] hotWordByte, newsWordByte, novelWordByte,imageByte;
	private Thread mHotWordThread = null, mNovelThread = null, mNewsThread = null, mImageThread = null;
	Context mContext;
	BaiduSearch mBaiduSearch;
	Toast mToast = null;
	/**
	 * Set by stopLoad and cleared when a worker thread starts; sendNetworkDisMsg checks them so
	 * that a cancelled load does not report a network error.
	 */
	private boolean stopLoadNews = false, stopLoadHotWord = false, stopLoadNovel = false, stopLoadPicture = false;
	HttpURLConnection mNewsC = null, mHotWordC = null, mNovelC = null, mImageC=null;

	/**
	 * Disconnecting first makes a blocking connect or read in the worker fail, and interrupting
	 * marks the thread. The flag then stops the resulting exception from posting code 16. An
	 * unknown type does nothing.
	 */
	public void stopLoad(int type) {
		switch (type) {
		case R.string.hotword:
			if (mHotWordC != null) {
				mHotWordC.disconnect();
				mHotWordC = null;
			}
			if (mHotWordThread != null) {
				mHotWordThread.interrupt();
				mHotWordThread = null;
			}
			stopLoadHotWord = true;
			break;
		case R.string.picture:
			if (mImageC != null) {
				mImageC.disconnect();
				mImageC = null;
			}
			if (mImageThread != null) {
				mImageThread.interrupt();
				mImageThread = null;
			}
			stopLoadPicture = true;
			break;
		case R.string.novel:
			if (mNovelC != null) {
				mNovelC.disconnect();
				mNovelC = null;
			}
			if (mNovelThread != null) {
				mNovelThread.interrupt();
				mNovelThread = null;
			}
			stopLoadNovel = true;
			break;
		case R.string.news:
			if (mNewsC != null) {
				mNewsC.disconnect();
				mNewsC = null;
			}
			if (mNewsThread != null) {
				mNewsThread.interrupt();
				mNewsThread = null;
			}
			stopLoadNews = true;
			break;
		default:
			break;
		}

	}

	public void clearListeners() {
		mListeners.clear();
	}

	ArrayList<SearchListener> mListeners = new ArrayList<SearchListener>();
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the instance, so
	 * getInstance must first run on a thread that has one. Codes 0/2, 4/6, 8/10 and 12/14 select
	 * the stored bytes of one kind. Codes 16 and 17 reuse a single toast.
	 */
	Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			int what = msg.what;
			byte[] resultByte = null;
			switch (what) {
			case 0:
			case 2:
				resultByte = hotWordByte;
				break;
			case 4:
			case 6:
				resultByte = novelWordByte;
				break;
			case 8:
			case 10:
				resultByte = newsWordByte;
				break;
			case 12:
			case 14:
				resultByte = imageByte;
				break;
			case 16:
				if (mToast == null) {
					mToast = Toast.makeText(mContext, R.string.network_issue, Toast.LENGTH_SHORT);
					mToast.show();
				} else {
					mToast.setText(R.string.network_issue);
					mToast.show();
				}
				break;
			case 17:
				if (mToast == null) {
					mToast = Toast.makeText(mContext, R.string.download_fail, Toast.LENGTH_SHORT);
					mToast.show();
				} else {
					mToast.setText(R.string.download_fail);
					mToast.show();
				}
				break;
			default:
				break;
			}
			// Every listener is called for every code, including 16, 17 and unknown codes with
			// null bytes, so listeners must filter on what.
			for (int i = 0; i < mListeners.size(); i++) {
				SearchListener l = mListeners.get(i);
				l.onSearchFinished(what, resultByte);
			}
		}
	};

	ConnectivityManager connectivity = null;

	private BaiduSearchManager(Context context) {
		mContext = context;
		connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void addSearchListener(SearchListener l) {
		// The contains check keeps a listener from being registered twice, so it is called once
		// per message.
		if (!mListeners.contains(l))
			mListeners.add(l);
	}

	public void removeSearchListener(SearchListener l) {
		mListeners.remove(l);
	}

	/**
	 * The first caller's context is kept; later calls ignore their argument and return that same
	 * instance.
	 */
	public static BaiduSearchManager getInstance(Context context) {
		if (mSearcher == null) {
			mSearcher = new BaiduSearchManager(context);
		}
		return mSearcher;
	}

	public void searchHotWord(String Url) {
		final String url = Url;
		
		Util.LogD(TAG, " searchHotWord Url  = " + Url);
		// The earlier hot-word connection and thread are cancelled before the field is replaced,
		// so only the newest one stays tracked.
		stopLoad(R.string.hotword);
		mHotWordThread = new Thread() {
			public void run() {
				stopLoadHotWord = false;
				byte b[] = downResult(url, R.string.hotword);
				if (null != b && b.length > 0) {
					Util.LogD(TAG, " b size  = " + b.length);
					hotWordByte = b;
					// The list URL is tested before the single-query URL. For example, a list URL
					// posts 2 and a query URL posts 0. If neither substring matches, the bytes are
					// stored but no message is sent.
					if (url.contains(Constants.HOTWORD_LIST_QUER_URL)) {
						Util.LogD(TAG, "query hotword list od");
						mHandler.sendEmptyMessage(2);
					} else if (url.contains(Constants.HOTWORD_QUER_URL)) {
						Util.LogD(TAG, "query hotword ok");
						mHandler.sendEmptyMessage(0);
					}
				}
			};

		};
		mHotWordThread.start();

	}

	public void searchNovel(String Url) {
		final String url = Url;
		Util.LogD(TAG, " searchNovel Url  = " + Url);
		stopLoad(R.string.novel);
		mNovelThread = new Thread() {
			public void run() {
				stopLoadNovel = false;
				byte b[] = downResult(url, R.string.novel);
				if (null != b && b.length > 0) {
					Util.LogD(TAG, " b size  = " + b.length);
					novelWordByte = b;
					if (url.contains(Constants.NOVEL_QUERY_URL)) {
						Util.LogD(TAG, "query novel word");
						mHandler.sendEmptyMessage(4);

					} else if (url.contains(Constants.NOVEL_LIST_URL)) {
						Util.LogD(TAG, "query novel list");
						mHandler.sendEmptyMessage(6);
					}
				}
			};

		};
		mNovelThread.start();
	}

	public void searchNews(String Url) {
		final String url = Url;
		Util.LogD(TAG, " searchNews Url  = " + Url);
		stopLoad(R.string.news);
		mNewsThread = new Thread() {
			public void run() {
				stopLoadNews = false;
				byte b[] = downResult(url, R.string.news);
				if (null != b && b.length > 0) {
					Util.LogD(TAG, " searchNews b size  = " + b.length);
					newsWordByte = b;
					if (url.contains(Constants.NEWS_QUERY_URL)) {
						Util.LogD(TAG, "query news word");
						// Only the news query path checks the stop flag before posting.
						if (!stopLoadNews) {
							mHandler.sendEmptyMessage(8);
						}
					} else if (url.contains(Constants.NEWS_LIST_URL)) {
						Util.LogD(TAG, "query news list");
						mHandler.sendEmptyMessage(10);
					}
				}
			};

		};
		mNewsThread.start();

	}

	public void searchImage(String Url) {
		Util.LogD(TAG, " searchImage Url  = " + Url);
		final String url = Url;
		stopLoad(R.string.picture);
		mImageThread = new Thread() {
			public void run() {
				stopLoadPicture = false;
				byte b[] = downResult(url, R.string.picture);
				if (null != b && b.length > 0) {
					Util.LogD(TAG, " searchImage b size  = " + b.length);
					imageByte = b;
					if (url.contains(Constants.IMAGE_QUERY_URL)) {
						Util.LogD(TAG, "query image ok");
						// Dropping a pending message with the same code means a burst of image
						// results is dispatched once, with the newest bytes.
						mHandler.removeMessages(14);
						mHandler.sendEmptyMessage(14);
					} else if(url.contains(Constants.IMAGE_LIST_QUERY_URL)){
						Util.LogD(TAG, "query imagelist ok");
						mHandler.removeMessages(12);
						mHandler.sendEmptyMessage(12);
					}
				}

			}
		};
		mImageThread.start();
	}

	/**
	 * Returns the response body, capped near 128 KiB and gunzipped when Content-Encoding names
	 * gzip. It returns null on a non-200 response, an empty body, an exception or exhausted
	 * retries. Each connection is published in its kind's field so that stopLoad can disconnect it
	 * mid-request.
	 */
	private byte[] downResult(String Url, int type) {
		HttpURLConnection httpCon = null;
		Util.LogD(TAG, "downResult url = " + Url);
		InputStream inputStream = null;
		URL url;
		String sUrl = Url;
		byte[] result = null;

		String proxyhot = null;
		// 如果是wap用户并且不是电信CTWAP则用X-Online-Host的方式请求；
		if (Global.g_bUseWap && !Global.is_CTWap) {
			String[] temp = Util.getHostPath(sUrl);
			sUrl = "http://10.0.0.172:80" + temp[1];
			proxyhot = temp[0];
		}
		int tryWap = 0;
		try {
			// The loop repeats only for the CMCC_WAP_PACKAGE content-type retry; every other path
			// returns or breaks.
			while (true) {
				url = new URL(sUrl);
				// 如果使用的是WAP
				if (Global.g_bUseWap && !Global.is_CTWap) {
					Util.LogD(TAG, "===============use NORAMLWAP");
					httpCon = (HttpURLConnection) url.openConnection();
					httpCon.setRequestProperty("X-Online-Host", proxyhot);
				} else if (Global.g_bUseWap) {
					Util.LogD(TAG, "===============use CTWAP");
					// In the other wap mode the URL stays unchanged and the request goes through a
					// standard HTTP proxy.
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.200", 80));
					httpCon = (HttpURLConnection) url.openConnection(proxy);
				} else {
					Util.LogD(TAG, "===============use NET");
					httpCon = (HttpURLConnection) url.openConnection();
				}
				Util.LogD(TAG, "downResult  httpCon = " + httpCon);
				Util.LogD(TAG, "downResult final url = " + sUrl);
				// The connect and read timeouts are 40 seconds each.
				httpCon.setConnectTimeout(1000 * 40);
				httpCon.setReadTimeout(1000 * 40);
				switch (type) {
				case R.string.hotword:
					mHotWordC = httpCon;
					break;
				case R.string.picture:
					mImageC = httpCon;
					break;
				case R.string.novel:
					mNovelC = httpCon;
					break;
				case R.string.news:
					mNewsC = httpCon;
					break;
				default:
					break;
				}

				if (httpCon.getResponseCode() == 200) {
					String contentType = httpCon.getHeaderField("Content-Type");
					Util.LogD(TAG, "contentType = " + contentType);
					// A response whose content type contains this marker is not used. In wap mode,
					// tryWap 1, 2 and 3 disconnect and retry, and the fourth hit returns null, so
					// there are four attempts in all. Outside wap mode it returns null at once.
					if (contentType.contains(Constants.CMCC_WAP_PACKAGE)) {
						tryWap++;
						if (Global.g_bUseWap && tryWap <= 3) {
							httpCon.disconnect();
							continue;
						} else {
							return null;
						}
					}

					String encoding = httpCon.getHeaderField("Content-Encoding");
					Util.LogD(TAG, "encoding = " + encoding);

					inputStream = httpCon.getInputStream();
					int nTotal = 0;

					ByteArrayBuffer bab = new ByteArrayBuffer(2048);
					int nBytesRead;
					bab.clear();

					byte[] tmp = new byte[1024];
					// A read of 0 only logs and loops again. The loop stops at end of stream or
					// once 128 KiB is collected. The check comes after the append, so the result
					// can overshoot: 131000 + 1024 = 132024 bytes, then break.
					while (true) {
						nBytesRead = inputStream.read(tmp);
						Util.LogE(TAG, "nBytesRead  = " + nBytesRead);
						if (nBytesRead > 0) {
							bab.append(tmp, 0, nBytesRead);
							nTotal += nBytesRead;
						} else if (nBytesRead < 0) {
							// reach end
							Util.LogE(TAG, String.format("download end. file size=%d", nTotal));
							break;
						} else {
							Util.LogE(TAG, "Network problem: no data recived, wait for network traffic..");
						}

						// 当总个数达到128k时，退出循环
						if (nTotal >= 128 * 1024) {
							break;
						}
					}

					// 如果总有效数据大于零，返回数据，否则当做请求失败处理；
					if (null != bab && bab.length() > 0) {
						// The whole buffer is gunzipped, even when it was cut off at the size cap.
						if (null != encoding && encoding.contains(Constants.TYPE_GZIP)) {
							Util.LogE(TAG, "downloadresult  is ziped");
							byte temp[] = Util.unZipResult(bab.toByteArray());
							return temp;
						} else {
							return bab.toByteArray();
						}
					} else {
						return null;
					}
				} else {
					Util.LogE(TAG, "downloadQuickSearchResult failed");
					// A non-200 status posts code 16 directly, ignoring the stop flag, and then
					// falls out to return null.
					mHandler.sendEmptyMessage(16);
					break;
				}
			}

		} catch (UnknownHostException e1) {

			// All three branches act the same way. A disconnect from stopLoad lands here, and
			// sendNetworkDisMsg's flag check keeps it silent.
			e1.printStackTrace();
			sendNetworkDisMsg(type);
		} catch (SocketException e2) {
			e2.printStackTrace();
			sendNetworkDisMsg(type);
		} catch (Exception e) {
			e.printStackTrace();
			sendNetworkDisMsg(type);
		}
		return result;

	}

	/**
	 * Posts code 16 only when the given kind has not been stopped.
	 */
	private void sendNetworkDisMsg(int type) {

		switch (type) {
		case R.string.hotword:
			if (!stopLoadHotWord) {
				mHandler.sendEmptyMessage(16);
			}
			break;
		case R.string.picture:
			if (!stopLoadPicture) {
				mHandler.sendEmptyMessage(16);
			}
			break;
		case R.string.novel:
			if (!stopLoadNovel) {
				mHandler.sendEmptyMessage(16);
			}
			break;
		case R.string.news:
			if (!stopLoadNews) {
				mHandler.sendEmptyMessage(16);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Copies in 4 KiB chunks until end of stream and leaves both streams open.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[4096];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/**
	 * Accepts null, and logs a failed close instead of throwing.
	 */
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Util.LogD(TAG, "could not close");
			}
		}
	}

	public Bitmap loadPhotoBitmap(String Url, boolean addRefer) {
		HttpURLConnection httpCon = null;
		InputStream inputStream = null;
		URL url;
		String sUrl = Url;
		if (sUrl.startsWith("_")) {
			sUrl = sUrl.substring(1);
		}
		sUrl = sUrl + "&" + Util.getUaString(mContext);
		String proxyhot = null;
		// 如果是wap用户并且不是电信CTWAP则用X-Online-Host的方式请求；
		if (Global.g_bUseWap && !Global.is_CTWap) {
			String[] temp = Util.getHostPath(sUrl);
			sUrl = "http://10.0.0.172:80" + temp[1];
			proxyhot = temp[0];
		}
		try {
			url = new URL(sUrl);

			// 如果使用的是WAP
			if (Global.g_bUseWap && !Global.is_CTWap) {
				Util.LogD(TAG, "===============use NORAMLWAP");
				httpCon = (HttpURLConnection) url.openConnection();
				httpCon.setRequestProperty("X-Online-Host", proxyhot);
			} else if (Global.g_bUseWap) {
				Util.LogD(TAG, "===============use CTWAP");
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.200", 80));
				httpCon = (HttpURLConnection) url.openConnection(proxy);
			} else {
				Util.LogD(TAG, "===============use NET");
				httpCon = (HttpURLConnection) url.openConnection();
			}
			Util.LogD(TAG, "downResult  httpCon = " + httpCon);

			Util.LogD(TAG, "downResult final url = " + sUrl);
			// When requested, the image host is sent as Referer.
			if (addRefer) {
				httpCon.setRequestProperty("Referer", "http://image.baidu.com");
			}
			int response = httpCon.getResponseCode();
			Util.LogD(TAG, "loadPhotoBitmap response = " + response);
			if (response == 200) {

				inputStream = httpCon.getInputStream();
				int nTotal = 0;

				ByteArrayBuffer bab = new ByteArrayBuffer(2048);
				int nBytesRead;
				bab.clear();

				byte[] tmp = new byte[1024];
				while (true) {
					nBytesRead = inputStream.read(tmp);
					if (nBytesRead > 0) {
						bab.append(tmp, 0, nBytesRead);
						nTotal += nBytesRead;
					} else if (nBytesRead < 0) {
						// reach end
						Util.LogD(TAG, String.format("loadPhotoBitmap end. file size=%d", nTotal));
						break;
					} else {
						Util.LogD(TAG, "Network problem: no data recived, wait for network traffic..");
					}

					// 当总个数达到128k时，退出循环
					if (nTotal >= 128 * 1024) {
						break;
					}
				}

				// 如果总有效数据大于零，返回数据，否则当做请求失败处理；
				if (null != bab && bab.length() > 0) {
					try {
						// If a full decode runs out of memory, it retries with inSampleSize 5 to
						// get a smaller, subsampled bitmap.
						Bitmap photoSrc = BitmapFactory.decodeByteArray(bab.toByteArray(), 0, bab.length());
						return photoSrc;
					} catch (OutOfMemoryError o) {
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inSampleSize = 5;
						return BitmapFactory.decodeByteArray(bab.toByteArray(), 0, bab.length(), opts);
					}
				} else {
					return null;
				}
			} else {
				Util.LogE(TAG, "loadphoto failed");
				// A non-200 status posts 17, and exceptions below post 16. All of these return
				// null.
				mHandler.sendEmptyMessage(17);
			}

		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			mHandler.sendEmptyMessage(16);

		} catch (SocketException e2) {
			e2.printStackTrace();
			mHandler.sendEmptyMessage(16);
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(16);
		}

		return null;
	}

	public void setBaiduSearch(BaiduSearch bs) {
		mBaiduSearch = bs;
	}
}
