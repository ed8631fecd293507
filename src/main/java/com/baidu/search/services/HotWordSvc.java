/*
 * Keeps the cached hot-word, novel, news and picture lists fresh in the background. onStart reads
 * a timestamp for each list from shared preferences and asks the search manager to fetch only the
 * lists older than six hours. Replies come back through onSearchFinished, which parses each one
 * into tab-separated rows and stores it with a new timestamp. When every requested list is fresh,
 * or any request fails, the run ends through one of two runnables, and onDestroy then sets a
 * broadcast alarm six hours ahead so the cycle repeats. A separate thread can download raw
 * hot-word bytes with backoff retries and hand them to the main thread through the handler.
 */
package com.baidu.search.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import com.baidu.search.BaiduSearch;
import com.baidu.search.R;
import com.baidu.search.adapter.NewsListAdapter;
import com.baidu.search.adapter.NovelListAdapter;
import com.baidu.search.other.BaiduSearchManager;
import com.baidu.search.other.Constants;
import com.baidu.search.other.DebugHelpper;
import com.baidu.search.other.EventRecv;
import com.baidu.search.other.SearchListener;
import com.baidu.search.other.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import org.apache.http.util.ByteArrayBuffer;

public class HotWordSvc extends Service implements SearchListener {

	public static final String TAG = "BaiduSearch.HotWordSvc";
	public static final String ACTION_HOTWORD_UPDATING ="com.baidu.search.HOTWORD_UPDATING";
	public static final String ACTION_HOTWORD_UPDATED ="com.baidu.search.HOTWORD_UPDATED";
	public static final String STARTUP_TYPE = "hotword_startup_type";
	public static final String STARTUP_TYPE_NETSTATE ="network_connected";
	public static final String STARTUP_TYPE_BOOT ="boot_complete";
	public static final String STARTUP_TYPE_USER ="user_activated";
	public static final String STARTUP_TYPE_TIMER ="timer_activated";
	
	public static final String HOTWORD_LAST_UPDATE_SUCCESS ="last_update_success";

	public final static int    MAX_RETRY_COUNT = 3;
	/**
	 * 1000 * 60 * 60 * 6 = 21,600,000 ms, six hours. It is the staleness window for every list.
	 */
	public final static int    HOTWORD_UPDATE_INTERVAL = 1000 * 60 * 60 * 6;
	public final static String 	HOTWORD_URL_FORMAT="http://r9.mo.baidu.com/bdmobile/hotword.do?";
	public static final String APK_BAIDU_BROWSER = "com.baidu.browser";
	public static final String APK_BAIDU_INPUT = "com.baidu.input";
	public static final String APK_BAIDU_MOBILE = "com.baidu.mobile";
	
	/**
	 * Static, so it is shared by every instance of the service. It is set for network and timer
	 * starts and read in onDestroy to trigger the follow-up updater; this class only ever assigns
	 * it true.
	 */
	public static boolean isStartUpdate = false;
	/**
	 * Counts failed requests or download attempts in the current run. A value of zero when the
	 * service is destroyed means the run succeeded.
	 */
	private int mFailCount;
	/**
	 * True from an accepted start until the run ends. onDestroy re-arms the alarm only when this
	 * is false.
	 */
	private boolean mIsServiceRunning = false;
	private Handler mHandler = new Handler();
	/**
	 * Written by the download thread and read on the main thread in mDownloadComplete after the
	 * handler post.
	 */
	private ByteArrayBuffer mBab = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// The listener is registered before the duplicate checks, so the removal in onDestroy
		// always has a matching registration.
		mSearcher = BaiduSearchManager.getInstance(this);
		mSearcher.addSearchListener(this);
		
		// When a start arrives while a run is active, the service stops. mIsServiceRunning stays
		// true in that case, so onDestroy does not schedule another alarm.
		if ( mIsServiceRunning || mThreadDownloadFile.isAlive() ) {
			Util.LogD(TAG, "Another hotword svc is running. terminate current fail:"+mFailCount);
			stopSelf();
			return;
		}
		DebugHelpper.updateLogLevel(this);
		mIsServiceRunning = true;
		super.onStart(intent, startId);
		
		// Each stop below ends the run, so onDestroy re-arms the alarm.
		if (null == intent) {
			mIsServiceRunning = false;
			stopSelf();
			return;
		}
		
		// A boot start only sets the notification icon. A user start leaves isStartUpdate
		// untouched. Every other type marks the run as automatic.
		String startup_type = intent.getStringExtra(STARTUP_TYPE);
		Util.LogD(TAG, "onStart service "+" type = "+ startup_type);
		if (startup_type.equals(STARTUP_TYPE_BOOT)) {
			Util.setAppNotifyIcon(this);
			mIsServiceRunning = false;
			stopSelf();
			return;
		} else if(!startup_type.equals(STARTUP_TYPE_USER)){
			//通知或定时器拉取 isStartUpdate = true
			isStartUpdate = true;
		}
		// Only the lists that are stale are refetched.
		if (isAnyListOutofDate()) {
			if (isOutofDate(this)) {
				UpdateHotWordList();
			}
			
			if (isOutofDate(this, R.string.novel)) {
				UpdateNovelList();
			}
			
			if (isOutofDate(this, R.string.news)) {
				UpdateNewsList();
			}
			
			if (isOutofDate(this, R.string.picture)) {
				UpdatePicList();
			}
		} else {
			Util.LogE(TAG, "hotword news novel picture is valid. do not pull from network");
			mFailCount = 0;
			mIsServiceRunning = false;
			stopSelf();
			return;
		}
	}
	
	/**
	 * Runs on the main thread. It is reached both through the handler post and directly from
	 * onSearchFinished, where mBab may still be null.
	 */
	private Runnable mDownloadComplete = new Runnable() {
		public void run() {
			if (mBab != null)
				Util.processHotWords(HotWordSvc.this, mBab, true);
			mIsServiceRunning = false;
			stopSelf();
		}
	};
	
	private Runnable mDownloadError = new Runnable() {
		public void run() {
			mIsServiceRunning = false;
			stopSelf();
		}
	};

	/**
	 * Makes up to MAX_RETRY_COUNT download attempts and sleeps with exponential backoff between
	 * them. The outcome is posted to the main thread, either as the complete runnable or the error
	 * runnable.
	 */
	private Thread mThreadDownloadFile = new Thread() {
		public void run() {
			try {
				mFailCount = 0;
				ByteArrayBuffer bab;
				do {
					bab = downloadHotWords();
					if (bab != null) {
						mBab = bab;
						mHandler.post(mDownloadComplete);
						return;
					}
					mFailCount++;
					if(mFailCount < MAX_RETRY_COUNT) {
						
					// After 1 failure the delay is (1 << 1) * 4000 = 8000 ms; after 2 it is 16000
					// ms. At 3 failures the loop ends without sleeping. With the limit at 3, the
					// 100 ms floor and the 120 s cap are not reached.
					int tt = (1 << mFailCount) * (1000 * 4);
					if (tt < 100)
						tt = 100;
					if (tt > (1000 * 120))
						tt = 1000 * 120;

					Util.LogE(TAG, String.format("Download hotword failed. retry update in %d ms, fail_count: %d", tt, mFailCount));
					Thread.sleep(tt);
					}
				} while (mFailCount < MAX_RETRY_COUNT);
			} catch (Exception e) {
				Util.LogE(TAG, "Download Error: " + e.getMessage());
			}
			// Reached once all retries fail, or when any exception occurs, including an
			// interrupted sleep.
			mHandler.post(mDownloadError);
		}
	};
	
private boolean isAnyListOutofDate() {
	return isOutofDate(this) || isOutofDate(this, R.string.novel) || isOutofDate(this, R.string.news) || isOutofDate(this, R.string.picture);
}

/**
 * A missing "hw_last_update" key defaults to 0, so the first run always counts as stale. The debug
 * flag forces a refetch.
 */
public static boolean isOutofDate(Context ctx)
{
	if (DebugHelpper.ignoreHotwordsTimeStamp(ctx)) {
		return true;
	}
	SharedPreferences sp = ctx.getSharedPreferences("BaiduSearch", MODE_PRIVATE);
	Long currentTime = System.currentTimeMillis();
	if(currentTime - sp.getLong("hw_last_update", 0L) > HOTWORD_UPDATE_INTERVAL)
	{
		return true;
	}
	return false;
}

/**
 * Example: if "news_last_update" is 7 hours old, 25,200,000 > 21,600,000 and this returns true.
 * Any type id other than picture, novel or news returns false.
 */
public static boolean isOutofDate(Context ctx, int type)
{
	if (DebugHelpper.ignoreHotwordsTimeStamp(ctx)) {
		return true;
	}
	SharedPreferences sp = ctx.getSharedPreferences("BaiduSearch", MODE_PRIVATE);
	Long currentTime = System.currentTimeMillis();
	switch (type) {
	case R.string.picture:
		if(currentTime - sp.getLong("picture_last_update", 0L) > HOTWORD_UPDATE_INTERVAL)
		{
			return true;
		}
		break;
	case R.string.novel:
		if(currentTime - sp.getLong("novel_last_update", 0L) > HOTWORD_UPDATE_INTERVAL)
		{
			return true;
		}
		break;
	case R.string.news:
		if(currentTime - sp.getLong("news_last_update", 0L) > HOTWORD_UPDATE_INTERVAL)
		{
			return true;
		}
		break;

	default:
		break;
	}

	return false;
}
	
	@Override
	public void onDestroy() {
		Util.LogD(TAG, "onDestroy service");

		//启动定时器连接网络检查更新
		if (!mIsServiceRunning) {
			
			Intent intent = new Intent(this, EventRecv.class);
			intent.setAction(ACTION_HOTWORD_UPDATING);
			// The same intent and request code 0 match the previous pending intent, so cancel
			// followed by set replaces any earlier alarm.
			PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
			Calendar calendar=Calendar.getInstance();  
			calendar.setTimeInMillis(System.currentTimeMillis());  
			Util.LogD(TAG, "stop hot word service with failcount="+mFailCount);
			// Six hours from now. The RTC alarm type does not wake the device; the alarm is
			// delivered the next time the device is awake.
			calendar.add(Calendar.HOUR_OF_DAY, 1 * 6);
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
			am.set(AlarmManager.RTC, calendar.getTimeInMillis(), sender);

		
			// The updater service starts only after an automatic run that finished with no failed
			// request.
			if (0 == mFailCount && isStartUpdate) {
				Util.LogD(TAG, "hotword update success. now auto update ...");
				Util.startUpdaterSvc(this, 2);
			}
		}
		if (mSearcher != null)
			mSearcher.removeSearchListener(this);
		
		super.onDestroy();
	}

	private void UpdateHotWords() {
		Util.LogD(TAG, "Hotword expired. get from network.");

		if (!mThreadDownloadFile.isAlive()) {
			mThreadDownloadFile.start();
		}
	}
	
	/**
	 * Returns the response body, or null on any failure, so the retry loop can treat null as one
	 * failed attempt.
	 */
	private ByteArrayBuffer downloadHotWords() {
		ByteArrayBuffer bab = null;
		String strURL = DebugHelpper.getHotwordURL(this);
		if (null == strURL || strURL.equals("")) {
			strURL = HOTWORD_URL_FORMAT;
		}
		if (strURL.indexOf('?') == -1) {
			strURL += "?" + Util.getUaString(this);
		} else {
			strURL += "&" + Util.getUaString(this);
		}
		Util.LogD(TAG, "Update hotword: failCount="+mFailCount+" from: " +strURL );

		try {
			boolean bUseProxy = false;
			URL url = new URL(strURL);
			URLConnection urlCon;

			if (bUseProxy) {
				urlCon = url.openConnection();
			} else {
				urlCon = url.openConnection();
			}

			HttpURLConnection httpCon = (HttpURLConnection) urlCon;
			// Any status other than 200 leaves bab null, which counts as a failure.
			if (httpCon.getResponseCode() == 200) {
				InputStream inputStream = urlCon.getInputStream();

				bab = new ByteArrayBuffer(2048);
				bab.clear();
				int nTotal = 0;
				byte[] buffer = new byte[1024];
				int nBytesRead;
				// A read of 0 bytes loops again. The size check runs after each append, so the
				// body can pass 131,072 bytes by at most 1023 bytes.
				do {
					nBytesRead = inputStream.read(buffer);
 					if (nBytesRead > 0) {
						bab.append(buffer, 0, nBytesRead);
						nTotal += nBytesRead;
					} else if (nBytesRead < 0) {
						Util.LogD(TAG, String.format("hotword update file download end. file size=%d", nTotal));
						break;
					} else {
						Util.LogD(TAG, "Network problem: no data recived, wait for network traffic..");
					}
				} while (nTotal < (128 * 1024));
			}

			// An empty body is turned into null, the same result as a network error.
			if (bab == null || bab.length() <= 0) {
				bab = null;
			}
		} catch (Exception e) {
			bab = null;
		}

		return bab;
	}
	/**
	 * Assigned on every onStart. onDestroy checks it for null before unregistering.
	 */
	BaiduSearchManager mSearcher = null;
	
	/**
	 * 更新热词列表inservice
	 */
	void UpdateHotWordList(){		
		// The UA string is appended directly to the base constant, followed by fixed paging for
		// the first page of 10 items. The other three update methods follow the same pattern.
		String strURL = Constants.HOTWORD_LIST_QUER_URL.toString();
		strURL += Util.getUaString(this);
		strURL +="&pn=0";
		strURL +="&rn=10";
		
		Util.LogD(TAG,"UpdateHotWordList url  ============ "+strURL);
		mSearcher.searchHotWord(strURL);
	}
	/**
	 * 更新网络热小说列表inservice
	 */
	void UpdateNovelList(){
		String strURL = Constants.NOVEL_LIST_URL.toString();
		strURL +=Util.getUaString(this);
		strURL +="&pn=0";
		strURL +="&rn=10";
		
		Util.LogD(TAG,"UpdateNovelList url  ============ "+ strURL);
		mSearcher.searchNovel(strURL);
	}
	
	/**
	 * 更新热词新闻列表inservice
	 */
	void UpdateNewsList(){
		String strURL = Constants.NEWS_LIST_URL.toString();
		strURL +=Util.getUaString(this);
		strURL +="&pn=0";
		strURL +="&rn=10";
		
		Util.LogD(TAG,"UpdateNewsList url  ============ "+ strURL);
		mSearcher.searchNews(strURL);
	}
	/**
	 * 更新热图列表inservice
	 */
	void UpdatePicList(){
		String strURL = Constants.IMAGE_LIST_QUERY_URL.toString();
		strURL +=Util.getUaString(this);
		strURL +="&pn=0";
		strURL +="&rn=10";
		
		Util.LogD(TAG,"UpdatePicList url  ============ "+ strURL);
		mSearcher.searchImage(strURL);
	}
	
	@Override
	public void onSearchFinished(int msg, byte[] bf) {
		// Each list code routes to its parser; 16 and 17 count a failed request. Any other code is
		// ignored.
		switch (msg) {
		case 2:
			onGetHotWordListOK(bf);
			break;
		case 6:
			onGetNovelListOK(bf);
			break;
		case 10:
			onGetNewslListOK(bf);
			break;
		case 12:
			onGetImageListOK(bf);
			break;
		case 16:
		case 17:
			mFailCount++;
			break;
		default:
			break;
		}
		// The run ends once every list it asked for is stored, or when a request has failed.
		if (mIsServiceRunning && (mFailCount > 0 || !isAnyListOutofDate())) {
			(mFailCount > 0 ? mDownloadError : mDownloadComplete).run();
		}
	}
	/**
	 * 热词列表
	 * @param bf
	 */

	private void onGetHotWordListOK(byte[] bf) {
		Util.LogD(TAG, "onGetHotWordListOK ");

		// Each entry becomes a line of description, URL and search field separated by tabs.
		BaiduSearch.LinkedText[] lt = Util.getHotwordListBolongXml(new ByteArrayInputStream(bf));
		if(lt==null || lt.length<=0)
		{
			return;
		}

		String s = "";
		for(int i=0;i<lt.length;i++)
		{
			// A null entry abandons the whole update: neither the list nor the timestamp is
			// stored, so the list stays stale and is requested again on the next run.
			if(lt[i] == null)
			{
				return;
			}
			s+=lt[i].mDescription;
			s+="\t";
			s+=lt[i].mUrl;
			s+="\t";
			s+=lt[i].mSrchs;
			s+="\n";
		}
		Util.LogE(TAG, "onGetHotWordListOK inservice ====================");

		// The list is stored before the timestamp. A fresh stamp therefore only follows saved
		// data, and isAnyListOutofDate then sees this list as current.
		Util.restoreList(this, "hotword_list", s);

		Util.restoreTimeStamp(this, R.string.hotword);
	}

	/**
	 * 更新网络就小说列表
	 * @param bf
	 */
	private void onGetNovelListOK(byte[] bf) {
		// Each novel becomes a line of category, book name, pen name and URL separated by tabs. An
		// empty or unparsable reply stores nothing.
		NovelListAdapter.NovelList n = Util.getNovelListBolongXml(new ByteArrayInputStream(bf));
		if(n==null || n.mNovels==null || n.mNovels.length<=0)
		{
			return;
		}

		String s = "";
		for(int i=0;i< n.mNovels.length ;i++)
		{
			s+= n.mNovels[i].catename;
			s+="\t";
			s+= n.mNovels[i].bookname;
			s+="\t";
			s+= n.mNovels[i].penname;
			s+="\t";
			s+= n.mNovels[i].url;
			s+="\n";
		}
		// Paging links, when present, are stored as extra rows whose first field is the literal
		// key "nextPage" or "prevPage".
		if(n.nextPage!=null)
		{
			s+="nextPage";
			s+="\t";
			s+= n.nextPage;
			s+="\n";
		}
		if(n.prevPage!=null)
		{
			s+="prevPage";
			s+="\t";
			s+= n.prevPage;
			s+="\n";
		}

		Util.LogE(TAG, "onGetNovelListOK inservice ==================");
		Util.restoreList(this, "novel_list", s);

		Util.restoreTimeStamp(this, R.string.novel);

	}
	
	/**
	 * 更新网络新闻列表
	 * @param bf
	 */
	private void onGetNewslListOK(byte[] bf) {
		// Each news item becomes a line of title, time and URL separated by tabs. An empty reply
		// leaves the old list and timestamp in place.
		NewsListAdapter.NewsList nl = Util.getNewsFromBolongXml(new ByteArrayInputStream(bf));
		if(nl==null || nl.mNews==null || nl.mNews.length<=0)
		{
			return;
		}

		String s = "";
		for(int i=0;i< nl.mNews.length ;i++)
		{
			s+= nl.mNews[i].title;
			s+="\t";
			s+= nl.mNews[i].time;
			s+="\t";
			s+= nl.mNews[i].url;
			s+="\n";
		}
		Util.LogE(TAG, "onGetNewslListOK in services ============ ");

		Util.restoreList(this, "news_list", s);
		
		Util.restoreTimeStamp(this, R.string.news);
	}
	

	/**
	 * 获取图片热点
	 * @param bf
	 */
	private void onGetImageListOK(byte[] bf) {
		// Text entries become description and URL rows. They are followed by a single row starting
		// with "image" that holds the show and link URLs.
		BaiduSearch.PicShow ps = Util.getImageListFromBolongXml(new ByteArrayInputStream(bf));
		if(ps==null || ps.mTexts==null || ps.mTexts.size()<=0)
		{
			return;
		}

		String s = "";
		for(int i=0;i< ps.mTexts.size();i++)
		{
			s+= ps.mTexts.get(i).mDescription;
			s+="\t";
			s+= ps.mTexts.get(i).mUrl;
			s+="\n";
		}
		// This last row has no trailing newline, unlike the other stored lists.
		s+="image\t";
		s+= ps.mImageShowUrl;
		s+="\t";
		s+= ps.mImageLinkedUrl;
		Util.LogE(TAG, "onGetImageListOK inservice =========");

		Util.restoreList(this, "picture_list", s);
		
		Util.restoreTimeStamp(this, R.string.picture);
	}
	
	/**
	 * Creates the file if it is missing, then overwrites its whole contents with bs. I/O errors
	 * are printed and not rethrown.
	 */
	public static void storeList(String path, byte[] bs) {
		File file = new File(path);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			FileOutputStream output = new FileOutputStream(file);
			if (output != null) {
				output.write(bs,0,bs.length);
			}
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Util.LogD(TAG, "storeList "+file.getAbsolutePath()+" ok");

	
	}

}
