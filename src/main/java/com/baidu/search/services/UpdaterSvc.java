/*
 * Runs the app's self-update cycle as an Android service: a check thread fetches an XML
 * description from the update server, stores the announced version, URL, MD5, size and texts in
 * shared preferences, and sets the update state. A download thread later fetches the package in
 * one or more parts, hashes it on the fly and checks size and MD5. It posts Runnables back through
 * mHandler, which move the state machine forward and stop the service. onStart picks the action
 * from the startup type and the stored state. updateNotify persists each state, shows or clears
 * the status-bar notification and broadcasts the state. Tapping the notification re-enters onStart
 * to download, cancel, retry or install.
 */
package com.baidu.search.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import com.baidu.search.DialogWrapper;
import com.baidu.search.R;
import com.baidu.search.other.Constants;
import com.baidu.search.other.DebugHelpper;
import com.baidu.search.other.Util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The update state persists in shared preferences under UPDATE_STATE, so it survives the service
 * stopping between starts; the two thread fields can each be started at most once per service
 * instance.
 */
public class UpdaterSvc extends Service {
	public static final String TAG = "BaiduSearch.UpdaterSvc";

	// declare update status
	// normal: no update need
	public static final int UPDATE_STATE_NORMAL = 0;

	public static final int UPDATE_STATE_FOUND = 1; // found update, waiting or
													// cancelled
	public static final int UPDATE_STATE_DOWNLOADING = 2; // download update in
															// progress
	public static final int UPDATE_STATE_DOWNLOADED = 3; // download complete,
															// waiting for
															// install
	public static final int UPDATE_STATE_DOWNLOADFAILED = 4; // failed to
																// download.
																// retry is
																// needed

	public static final String UPDATE_URL = "http://updates.example/mobile/update.do?";

	/**
	 * Values passed in the STARTUP_TYPE intent extra; onStart falls back to STARTUP_TYPE_NORMAL
	 * when the extra is absent.
	 */
	public static final int STARTUP_TYPE_BOOT = 1;
	public static final int STARTUP_TYPE_NORMAL = 2;
	public static final int STARTUP_TYPE_NOTIFICATION = 3;

	/**
	 * 86,400,000 fits in an int, but multiplying it by a day count needs a long, as isOutOfDate
	 * does.
	 */
	public static final int DAY_MILLI_SECONDS = 24 * 60 * 60 * 1000;

	/**
	 * Keys in the shared preferences file opened in onStart and isOutOfDate; the UPDATE_INFO_*
	 * entries describe the last announced package, and the download and verification steps read
	 * them back.
	 */
	public static final String STARTUP_TYPE = "update_startup_type";
	public static final String UPDATE_STATE = "update_state";
	public static final String UPDATE_INTERVAL = "update_update_interval";
	public static final String INSTALL_INTERVAL = "update_install_interval";
	public static final String UPDATE_INFO_VER = "update_ver";
	public static final String UPDATE_INFO_VER_NAME = "update_ver_name";
	public static final String UPDATE_INFO_URL = "update_url";
	public static final String UPDATE_INFO_MD5 = "update_md5";
	public static final String UPDATE_INFO_FILESIZE = "update_filesize";
	public static final String UPDATE_INFO_TIMESTAMP = "update_timestamp";
	public static final String UPDATE_LAST_TIME = "update_last_time";
	public static final String UPDATE_INFO_DESC_DISPLAY = "update_desc_display";
	public static final String UPDATE_INFO_DESC_DETAIL = "update_desc_detail";
	public static final String UPDATE_INFO_SPLIT = "update_SPLIT";
	public static final String UPDATE_INFO_LOCALFILE = "update_localfilename";

	/**
	 * Created while the service is constructed, so posted Runnables run on the service's main
	 * thread, where updateNotify and stopSelf are called.
	 */
	private Handler mHandler = new Handler();
	private SharedPreferences mSP;
	/**
	 * Written by the download thread and read by the Runnables on the main thread; holds a
	 * percentage from 0 to 100.
	 */
	private int smProgress = 0;
	private boolean mIsServiceRunning = false;
	/**
	 * Set by a notification tap during a download; the download thread polls it after each chunk
	 * and deletes the partial file when it is true.
	 */
	private boolean mTerminateDownload = false;

	// get update meta-info
	private Thread mThreadCheckUpdate = new Thread() {
		@Override
		public void run() {
			// A URL from DebugHelpper overrides the built-in one; null or empty means use
			// UPDATE_URL.
			String strURL = DebugHelpper.getUpdateURL(UpdaterSvc.this);
			if (strURL == null || strURL.equals("")) {
				strURL = UPDATE_URL;
			}

			// The user-agent query string is appended with '?' or '&', depending on whether the
			// URL already has a query.
			if (strURL.indexOf('?') == -1) {
				strURL += "?" + Util.getUaString(UpdaterSvc.this);
			} else {
				strURL += "&" + Util.getUaString(UpdaterSvc.this);
			}

			try {
				HttpURLConnection httpConn = (HttpURLConnection) new URL(strURL)
						.openConnection();
				// Any status other than 200 is turned into an exception, so control jumps to the
				// catch block, which logs and stops the service.
				int response = httpConn.getResponseCode();

				if (response != HttpURLConnection.HTTP_OK) {
					Util.LogE(TAG, "Http Error in get update info");
					throw (new Exception());
				}

				// Reading stops once at least 128 KB has arrived, so a larger reply is cut off and
				// then fails to parse; a read of 0 bytes just loops again.
				final int MAX_FILE_SIZE = 128 * 1024;
				InputStream in = httpConn.getInputStream();
				ByteArrayBuffer bab = new ByteArrayBuffer(2048);
				byte buffer[] = new byte[8192];
				int nTotal = 0, nBytesRead;

				do {
					nBytesRead = in.read(buffer);
					if (nBytesRead > 0) {
						bab.append(buffer, 0, nBytesRead);
						nTotal += nBytesRead;
					} else if (nBytesRead < 0) {
						Util.LogD(TAG, String
								.format("ThreadCheckUpdate : file download end. file size=%d",
										nTotal));
						break;
					}
				} while (nTotal < MAX_FILE_SIZE);
				in.close();
				httpConn.disconnect();

				DocumentBuilder db = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
				// Parses only the bytes gathered above; a malformed or truncated body throws and
				// ends in the catch block.
				Document doc = db.parse(new ByteArrayInputStream(bab.toByteArray()));
				Element rootEle = doc.getDocumentElement();

				// The root element must carry platform="android" (any case); otherwise nothing is
				// stored.
				String strPlatform = rootEle.getAttribute("platform");
				if (strPlatform == null
						|| !strPlatform.equalsIgnoreCase("android")) {
					Util.LogE(TAG,
							"Server Error: update platform mis-match. terminating udpate...");
					throw (new Exception());
				}

				SharedPreferences.Editor theEditor = mSP.edit();
				String strTmp = null;
				int nTmp;
				// The two interval attributes are parsed with Util.parseHexInt and stored only
				// when the result is positive, so a missing or zero value keeps the previous
				// interval.
				strTmp = rootEle.getAttribute("update_interval");
				if (strTmp != null && strTmp.length() > 0) {
					nTmp = Util.parseHexInt(strTmp);
					if (nTmp > 0) {
						theEditor.putInt(UPDATE_INTERVAL, nTmp);
					}
				}
				strTmp = rootEle.getAttribute("install_interval");
				if (strTmp != null && strTmp.length() > 0) {
					nTmp = Util.parseHexInt(strTmp);
					if (nTmp > 0) {
						theEditor.putInt(INSTALL_INTERVAL, nTmp);
					}
				}
				// Recording the check time here restarts the wait in isOutOfDate even when no
				// product entry matches.
				theEditor.putLong(UPDATE_LAST_TIME, System.currentTimeMillis());
				theEditor.commit();

				// prepare data from config info and report update or not
				NodeList nl = rootEle.getElementsByTagName("product");

				// Entries are tried in document order and the first one whose name matches this
				// package wins; the service stops whether or not one matched.
				for (int i = 0; i < nl.getLength(); i++) {
					Element entry = (Element) nl.item(i);

					if (processElement(entry)) {
						UpdaterSvc.this.stopSelf();
						return;
					}
				}

				Util.LogD(TAG, "No update info found. check server for error: "
						+ strURL);
				UpdaterSvc.this.stopSelf();
			} catch (Exception e) {
				Util.LogE(TAG,
						"load update meta info failed. check url for detail:"
								+ strURL);
				UpdaterSvc.this.stopSelf();
			}
		}

		// returns true if the entry belongs to this package and was handled
		private boolean processElement(Element entry) {
			// only the entry for this package is handled
			String packageName = entry.getAttribute("name");
			// Returns true only when the entry's name equals this package's name; every other
			// entry is ignored without side effects.
			boolean isMatch = false;

			if (packageName.equals(UpdaterSvc.this.getPackageName())) {
				SharedPreferences.Editor editor = mSP.edit();
				editor.putLong(UPDATE_LAST_TIME, System.currentTimeMillis());

				// get current version
				int currentVer = Util.getApkVersion(UpdaterSvc.this);

				// A version higher than the installed one (Util.getApkVersion) is an update; an
				// equal or lower one sends the state back to normal.
				int ver = Util.parseHexInt(entry.getAttribute("ver"));

				// see if there is new version
				if (ver > currentVer) {
					String verName = entry.getAttribute("verName");
					String strUrl = entry.getAttribute("url");
					String strMD5 = entry.getAttribute("md5");
					int nFileSize = Util.parseHexInt(entry.getAttribute("size"));
					Long lTime = Util.parseHexLong(entry.getAttribute("time"));
					int nFileSplitCount = Util.parseHexInt(entry
							.getAttribute("part"));
					// A missing or non-positive part count means one single download.
					if (nFileSplitCount < 1)
						nFileSplitCount = 1;

					// read desc field from xml:
					// <desc>
					// <link><![CDATA[ CDATA data 1 ]]></link>
					// <detail><![CDATA[ CDATA data 2 ]]></detail>
					// </desc>

					String strDescDisplay = "";
					String strDescDetail = "";
					// Only the first desc element is read; the loop stops early once both link and
					// detail have been found.
					NodeList desc = entry.getElementsByTagName("desc");
					if (desc.getLength() > 0) {
						NodeList descChild = desc.item(0).getChildNodes();
						for (int childIndex = 0; childIndex < descChild
								.getLength(); ++childIndex) {
							Node nodeEle = descChild.item(childIndex);

							if (nodeEle.getNodeType() != Node.ELEMENT_NODE)
								continue;

							Element descEle = (Element) nodeEle;
							if (descEle.getNodeName().equalsIgnoreCase("link")) {
								strDescDisplay = getChildCDATA(descEle);
								if (strDescDetail.length() > 0)
									break;
							} else if (descEle.getNodeName().equalsIgnoreCase(
									"detail")) {
								strDescDetail = getChildCDATA(descEle);
								// Turns the two-character sequence backslash-n from the server
								// text into real line breaks.
								strDescDetail = strDescDetail.replace("\\n",
										"\n");
								if (strDescDisplay.length() > 0)
									break;
							}
						}

					}

					// Names the download after package, version and MD5; for example version 7
					// with md5 "ab12" gives "<package>_7_ab12.apk", so a new version or hash
					// always gets a new file.
					String strLocalFile = packageName + "_" + ver + "_"
							+ strMD5 + ".apk";

					// report update info
					String packageInfo = packageName + " ver=" + ver
							+ " verName=" + verName + " url=[" + strUrl
							+ "] md5=[" + strMD5 + "] file_size=[" + nFileSize
							+ "] time=" + lTime + " desc=" + strDescDisplay
							+ " detail=" + strDescDetail + " local file="
							+ strLocalFile;
					Util.LogD(TAG, "Update information: " + packageInfo);

					// check version update
					int knownVer = mSP.getInt(UPDATE_INFO_VER, currentVer);
					// An announcement older than the version already recorded leaves stored info
					// and state untouched and only re-shows the current state (the else branch).
					if (knownVer <= ver) {
						if (knownVer < ver) {
							// a newer apk is found. delete the previous file
							// first.
							String strPrevLocalFile = mSP.getString(
									UPDATE_INFO_LOCALFILE, "");
							if (!strPrevLocalFile.equals("")) {
								Util.LogD(TAG,
										"Update found. delete old update file: "
												+ strPrevLocalFile);
								deleteFile(strPrevLocalFile);
							}

							// A newly seen version restarts the count of how often its
							// notification has been shown.
							editor.putInt("update_state_display_counter", 0);
						}

						editor.putInt(UPDATE_INFO_VER, ver);
						editor.putString(UPDATE_INFO_VER_NAME, verName);
						editor.putString(UPDATE_INFO_URL, strUrl);
						editor.putString(UPDATE_INFO_MD5, strMD5);
						editor.putInt(UPDATE_INFO_FILESIZE, nFileSize);
						editor.putLong(UPDATE_INFO_TIMESTAMP, lTime);
						editor.putString(UPDATE_INFO_DESC_DISPLAY,
								strDescDisplay);
						editor.putString(UPDATE_INFO_DESC_DETAIL,
								strDescDetail);
						editor.putInt(UPDATE_INFO_SPLIT, nFileSplitCount);
						editor.commit();

						// see if already downloaded
						if (knownVer == ver && isUpdateDownloaded()) {
							updateNotify(UPDATE_STATE_DOWNLOADED, 0);
						} else {
							// This name is written only by the commit at the end of the matching
							// branch, which runs after updateNotify.
							editor.putString(UPDATE_INFO_LOCALFILE,
									strLocalFile);
							updateNotify(UPDATE_STATE_FOUND, 0);
						}
					} else {
						Util.LogD(TAG,
								"update info is not renewed, do not change state");
						updateNotify(-1, 0);
					}
				} else {
					Util.LogD(TAG, "no update found. return to normal state");
					// With no newer version, the installed version becomes the known one, so a
					// later announcement compares against it.
					editor.putInt(UPDATE_INFO_VER, currentVer);
					// update normal state
					updateNotify(UPDATE_STATE_NORMAL, 0);
				}

				// Commits the entries added after the earlier commit in this branch, including
				// UPDATE_LAST_TIME.
				editor.commit();
				isMatch = true;
			}
			return isMatch;
		}

		// Returns the text of the first CDATA child only; plain text children are ignored, and an
		// element without CDATA yields an empty string.
		private String getChildCDATA(Element entry) {
			NodeList nlc = entry.getChildNodes();
			CDATASection cdata = null;
			for (int count = 0; count < nlc.getLength(); ++count) {
				Node node = nlc.item(count);
				if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
					cdata = (CDATASection) node;
					break;
				}
			}
			return (cdata != null) ? cdata.getData() : "";
		}
	};

	// download update file
	private Thread mThreadDownloadFile = new Thread() {
		@Override
		public void run() {

			InputStream is = null;
			try {
				// All download parameters come from preferences written by the check thread, so a
				// download can resume in a later service instance.
				String strUrl = mSP.getString(UPDATE_INFO_URL, "");
				String strMD5 = mSP.getString(UPDATE_INFO_MD5, "");
				int nFileSize = mSP.getInt(UPDATE_INFO_FILESIZE, 0);
				String strLocalFile = mSP.getString(UPDATE_INFO_LOCALFILE, "");
				int nFileSplit = mSP.getInt(UPDATE_INFO_SPLIT, 1);

				Util.LogD(TAG, "now downloading update from [" + strUrl
						+ "] MD5=" + strMD5 + " Size=" + nFileSize
						+ " local file=" + strLocalFile);

				// see if there is a finished file
				if (UpdaterSvc.this.isUpdateDownloaded()) {
					Util.LogD(TAG,
							"Update file already downloaded. use it now");
					mHandler.post(mDownloadComplete);
					return;
				}

				// clear files
				if (!strLocalFile.equals("")) {
					deleteFile(strLocalFile);
				}

				// compute file MD5
				MessageDigest digest = MessageDigest.getInstance("MD5");

				// download now
				FileOutputStream stream = openFileOutput(strLocalFile,
						Context.MODE_WORLD_READABLE);
				// nTotal counts bytes across all parts; it is compared with nFileSize at the end
				// and drives the progress value.
				int nTotal = 0;
				byte buffer[] = new byte[32768];
				smProgress = 0;
				int nPrevProg = 0;

				// Stops early once nTotal exceeds the announced size, even if parts remain.
				for (int urlID = 0; urlID < nFileSplit && nTotal <= nFileSize; ++urlID) {
					String url_part = strUrl;
					// With several parts, part i is fetched from the URL with ".i" inserted before
					// any query; for example "h/f.apk?x=1" with 3 parts gives
					// "h/f.apk.0?x=1&<ua>", then ".1" and ".2".
					if (nFileSplit >= 2) {
						int nSep = strUrl.indexOf('?');
						if (nSep == -1) {
							url_part = strUrl + "." + urlID + "?"
									+ Util.getUaString(UpdaterSvc.this);
						} else {
							url_part = strUrl.substring(0, nSep) + "." + urlID
									+ strUrl.substring(nSep) + "&"
									+ Util.getUaString(UpdaterSvc.this);
						}
					} else if (url_part.indexOf('?') == -1) {
						url_part += "?" + Util.getUaString(UpdaterSvc.this);
					} else {
						url_part += "&" + Util.getUaString(UpdaterSvc.this);
					}
					Util.LogD(TAG, "Download file piece " + urlID
							+ " from url: " + url_part);
					is = new URL(url_part).openConnection()
							.getInputStream();

					int nBytesRead;
					do {
						nBytesRead = is.read(buffer);
						if (nBytesRead > 0) {
							stream.write(buffer, 0, nBytesRead);
							digest.update(buffer, 0, nBytesRead);
							// Progress uses the total before this chunk is added, so it lags by
							// one chunk; for example 500,000 of 1,000,000 bytes gives 50, and a
							// size of 0 gives 0.
							smProgress = nFileSize > 0 ? (int) ((long) nTotal * 100 / nFileSize) : 0;
							// Progress is posted only after a rise of at least 5 points, which
							// limits how often the notification is rebuilt.
							if (smProgress - nPrevProg >= 5) {
								nPrevProg = smProgress;
								mHandler.post(mDownloadProgress);
							}

							// The chunk just read is already written, but the partial file is
							// deleted anyway and the state returns to found.
							if (mTerminateDownload) {
								is.close();
								stream.flush();
								stream.close();
								// clear file
								if (!strLocalFile.equals("")) {
									deleteFile(strLocalFile);
								}

								mHandler.post(mDownloadCanceled);
								return;
							}

							nTotal += nBytesRead;
						} else if (nBytesRead == -1) {
							break;
						} else {// nBytesRead == 0
							// A read of 0 bytes while data is still expected sleeps 100 ms and
							// retries; once the announced size is reached it ends this part.
							if (nTotal < nFileSize) {
								Util.LogD(TAG, "Wait for network traffic..");
								try {
									Thread.sleep(100);
								} catch (Exception e2) {
								}
							} else {
								break;
							}
						}

						// A cumulative 50 MB cap ends the current part regardless of the announced
						// size.
						if (nTotal >= 50 * 1024 * 1024) {
							break;
						}
					} while (true);
					is.close();
					Util.LogD(TAG, "File part: " + urlID
							+ " downloaded success");
				}

				stream.flush();
				stream.close();

				// check md5
				if (nTotal == nFileSize) {
					byte[] messageDigest = digest.digest();
					String hexString = Util.binaryToHexString(messageDigest);

					Util.LogD(TAG, "file size=[" + nFileSize + "] md5=["
							+ hexString + "] " + "local file=["
							+ getFilesDir().getAbsolutePath() + "/"
							+ strLocalFile + "]");
					if (strMD5.equalsIgnoreCase(hexString)) {
						mHandler.post(mDownloadComplete);
						return;
					}
					Util.LogE(TAG, "Download Error: md5 failed. expect="
							+ strMD5 + "finally=" + hexString);
				} else {
					Util.LogE(TAG,
							"Download Error: file size mismatch: expected:"
									+ nFileSize + " finally:" + nTotal);
				}

			} catch (Exception e) {
				Util.LogE(TAG, "Download file error");
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception e3) {
				}
			}

			// clear file
			try {
				// The file name is read again here because the local variable from the try block
				// is not in scope.
				String strLocalFile = mSP.getString(UPDATE_INFO_LOCALFILE, "");
				if (!strLocalFile.equals("")) {
					deleteFile(strLocalFile);
				}
			} catch (Exception e2) {
			}

			mHandler.post(mDownloadError);
		}
	};

	/**
	 * prog remembers the last percentage shown, so out-of-order or repeated posts never move the
	 * notification backwards; only values from 1 to 99 are shown.
	 */
	private Runnable mDownloadProgress = new Runnable() {
		int prog = -1;

		@Override
		public void run() {
			if (smProgress > 0 && smProgress < 100 && prog < smProgress) {
				prog = smProgress;
				Util.LogD(TAG, "download update file: " + smProgress + " %");
				updateNotify(UPDATE_STATE_DOWNLOADING, smProgress);
			}
			// Reaching 100 resets prog to -1, so a later download in the same instance shows
			// progress again.
			if (smProgress == 100) {
				prog = -1;
			}
		}
	};

	/**
	 * Runs on the main thread when the file verifies, whether freshly downloaded or found already
	 * on disk.
	 */
	private Runnable mDownloadComplete = new Runnable() {
		@Override
		public void run() {
			smProgress = 100;
			Util.LogD(TAG, "download update file complete.");
			updateNotify(UPDATE_STATE_DOWNLOADED, 0);
			UpdaterSvc.this.stopSelf();
		}
	};

	private Runnable mDownloadCanceled = new Runnable() {
		@Override
		public void run() {
			Util.LogE(TAG, "download update file cancelled.");
			// Clearing the flag lets a later download in the same instance run to the end.
			mTerminateDownload = false;
			smProgress = 0;
			updateNotify(UPDATE_STATE_FOUND, 0); // return to found state
			UpdaterSvc.this.stopSelf();
		}
	};

	/**
	 * Posted after any failed or mismatched download, once the partial file has been removed.
	 */
	private Runnable mDownloadError = new Runnable() {
		@Override
		public void run() {
			Util.LogE(TAG, "download update file error.");
			smProgress = 0;
			updateNotify(UPDATE_STATE_DOWNLOADFAILED, 0);
			UpdaterSvc.this.stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Dispatches on the startup type: BOOT re-shows the stored state, NORMAL resumes a download or
	 * runs a due check, and NOTIFICATION acts on the state the user tapped.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// A running download lets the next start through, so that a second tap can cancel it.
		if (mIsServiceRunning && !mThreadDownloadFile.isAlive()) {
			// another updater is already running
			Util.LogD(TAG, "Another update is running. terminate current");
			// A start while an earlier one is still active and no download runs is dropped; that
			// earlier run stops the service itself.
			stopSelf();
			return;
		}
		DebugHelpper.updateLogLevel(this);
		mIsServiceRunning = true;
		super.onStart(intent, startId);

		// onStart opens the preferences here, so mSP must be set before any thread or helper that
		// reads it is used.
		mSP = getSharedPreferences("BaiduSearch", MODE_PRIVATE);
		int startup_type = intent.getIntExtra(STARTUP_TYPE,
				STARTUP_TYPE_NORMAL);
		int state_from_pref = mSP.getInt(UPDATE_STATE, UPDATE_STATE_NORMAL); // current
																				// update
																				// state

		switch (startup_type) {
		// A negative state makes updateNotify keep the stored state and only redisplay it.
		case STARTUP_TYPE_BOOT:
			updateNotify(-1, 0);
			break;
		case STARTUP_TYPE_NORMAL:
			// Drops the notification once it has been shown the maximum number of times.
			clearNotifyIfNeeded();
			// A stored downloading state with no live thread means the earlier download ended
			// without finishing, so it is restarted.
			if (state_from_pref == UPDATE_STATE_DOWNLOADING) {
				if (!mThreadDownloadFile.isAlive()) {
					Util.LogD(
							TAG,
							"INFO: download file thread found terminated while state is UPDATE_STATE_DOWNLOADING - STARTUP_TYPE_NORMAL. "
									+ "restart downloading task...");
					mTerminateDownload = false;
					mThreadDownloadFile.start();
				} else {
					Util.LogD(TAG,
							"another update download is in progress. cancel current");
				}
			} else if (isOutOfDate(this)) { // time to check update
				// The early return skips the final stopSelf; the check thread stops the service
				// when it finishes.
				if (!mThreadCheckUpdate.isAlive()) {
					Util.LogD(TAG, "update info expired. get from network");
					mThreadCheckUpdate.start();
				} else {
					Util.LogD(TAG,
							"Another check update is in progress. cancel current one");
					stopSelf();
				}
				return;
			} else {
				Util.LogD(TAG, "update info is valid. do not get from network.");
			}
			break;
		case STARTUP_TYPE_NOTIFICATION:
			switch (state_from_pref) {
			// Tapping a found update starts the download and shows the downloading state at 0%.
			case UPDATE_STATE_FOUND:
				Util.LogD(TAG, "state: UPDATE_STATE_FOUND");
				if (!mThreadDownloadFile.isAlive()) {
					// update started downloading
					updateNotify(UPDATE_STATE_DOWNLOADING, 0);
					mThreadDownloadFile.start();
				}
				break;
			// A tap during a live download asks the thread to cancel; if the thread is gone, the
			// download restarts.
			case UPDATE_STATE_DOWNLOADING:
				Util.LogD(TAG, "state: UPDATE_STATE_DOWNLOADING");
				if (!mThreadDownloadFile.isAlive()) {
					Util.LogD(
							TAG,
							"INFO: download file thread found terminated while state is UPDATE_STATE_DOWNLOADING."
									+ " restart downloading...");
					mTerminateDownload = false;
					mThreadDownloadFile.start();
				} else {
					Util.LogD(TAG, "now cancelling download...");
					mTerminateDownload = true;
				}
				break;
			case UPDATE_STATE_DOWNLOADED:
				Util.LogD(TAG,
						"state: UPDATE_STATE_DOWNLOADED - now perform install");
				// Installs only when the stored file still matches the stored size and MD5.
				if (isUpdateDownloaded()) {
					// check if install unknown apk is permitted
					int result = Settings.Secure.getInt(
							getContentResolver(),
							Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
					// When the setting for apps from unknown sources is 0, a dialog activity is
					// started instead of the installer.
					if (result == 0) {
						// Not allow installation
						Util.LogD(TAG,
								"Device do not allow non-market apps. ask user to change");

						// let user to change application manager settings
						Intent intentChangeAppSettings = new Intent(this,
								DialogWrapper.class);
						intentChangeAppSettings.putExtra("dialog_id", 1);
						intentChangeAppSettings
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intentChangeAppSettings);
					} else {
						// Builds the absolute path in the app's files directory, where
						// openFileOutput wrote the package.
						String strPath = getFilesDir().getAbsolutePath();
						String strLocalFile = strPath
								+ "/"
								+ mSP.getString(UPDATE_INFO_LOCALFILE, "");
						// perform install package
						Util.LogD(TAG, "Performing install: file="
								+ strLocalFile);
						Util.launchInstall(this, strLocalFile);
					}

				} else {
					// A missing or corrupt file is deleted and all stored update info removed, so
					// the next due check starts fresh.
					Util.LogE(TAG, "Unable to install. reset update state");

					// tell the user the update file is unusable
					Intent intentUpdateFileError = new Intent(this,
							DialogWrapper.class);
					intentUpdateFileError.putExtra("dialog_id", 2);
					intentUpdateFileError.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentUpdateFileError);
					String strLocalFile = mSP.getString(UPDATE_INFO_LOCALFILE,
							"");
					if (!strLocalFile.equals("")) {
						Util.LogD(TAG,
								"Install update apk error. delete it: "
										+ strLocalFile);
						deleteFile(strLocalFile);
					}
					// remove all stored update info
					SharedPreferences.Editor editor = mSP.edit();
					// UPDATE_LAST_TIME is removed too, which makes isOutOfDate true at the next
					// normal start.
					editor.remove("update_state_display_counter");
					editor.remove(UPDATE_LAST_TIME);
					editor.remove(UPDATE_INFO_VER);
					editor.remove(UPDATE_INFO_VER_NAME);
					editor.remove(UPDATE_INFO_URL);
					editor.remove(UPDATE_INFO_MD5);
					editor.remove(UPDATE_INFO_FILESIZE);
					editor.remove(UPDATE_INFO_TIMESTAMP);
					editor.remove(UPDATE_INFO_DESC_DISPLAY);
					editor.remove(UPDATE_INFO_DESC_DETAIL);
					editor.remove(UPDATE_INFO_SPLIT);
					editor.remove(UPDATE_INFO_LOCALFILE);
					editor.commit();
					updateNotify(UPDATE_STATE_NORMAL, 0);
				}
				break;
			// Tapping a failed download retries it from the start, because the download thread
			// deletes any partial file first.
			case UPDATE_STATE_DOWNLOADFAILED:
				Util.LogD(TAG, "state: UPDATE_STATE_DOWNLOADFAILED");
				if (!mThreadDownloadFile.isAlive()) {
					updateNotify(UPDATE_STATE_DOWNLOADING, 0);
					mThreadDownloadFile.start();
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		// A started download keeps the service; its end stops it.
		if (!mThreadDownloadFile.isAlive())
			stopSelf();
	}

	/**
	 * Persists newState, shows or cancels the notification and broadcasts the state; a negative
	 * newState means keep the stored one, and progress is used only for the downloading text.
	 */
	private void updateNotify(int newState, int progress) {
		NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		SharedPreferences.Editor editor = mSP.edit();

		if (newState < 0) {
			newState = mSP.getInt(UPDATE_STATE, UPDATE_STATE_NORMAL);
		} else {
			editor.putInt(UPDATE_STATE, newState);
		}
		if (newState != UPDATE_STATE_DOWNLOADING) {
			Util.LogD(TAG, "Update state changed to: " + newState);
		}

		if (newState != UPDATE_STATE_NORMAL) {
			// set notification
			int oldState = mSP.getInt(UPDATE_STATE, -1);
			int oldStateCount = mSP.getInt("update_state_display_counter", 0);

			// reset display counter at different states
			if (oldState != newState) {
				Util.LogD(TAG, "update state changed. reset counter to 0");
				editor.putInt("update_state_display_counter", 0);
				oldStateCount = 0;
			}

			Util.LogD(TAG, "Update state: old_state=" + oldState + " new_state="
					+ newState + "display_count=" + oldStateCount);

			// Once the counter reaches Constants.MAX_SHOW_UPDATE_COUNT, the notification is no
			// longer posted.
			if (oldStateCount < Constants.MAX_SHOW_UPDATE_COUNT) {
				Notification notification = createNotify(newState, progress);
				if (notification != null) {
					notifyMgr.notify(R.string.update, notification);
				}
				if (newState != UPDATE_STATE_DOWNLOADING)
					stopForeground(false);
			}
		} else {
			// Returning to normal records the installed version as known and removes the
			// notification.
			int currentVer = Util.getApkVersion(this);
			editor.putInt(UPDATE_INFO_VER, currentVer);
			notifyMgr.cancel(R.string.update);
		}
		editor.commit();

		// broadcast the new state
		Intent intent = new Intent("{25E70921-A4CC-4822-892E-0F53999C0568}");
		intent.putExtra(UPDATE_STATE, newState);
		sendBroadcast(intent);
	}

	/**
	 * Returns null only for the normal state; every other state gets a notification whose tap
	 * restarts this service with STARTUP_TYPE_NOTIFICATION.
	 */
	private Notification createNotify(int state, int progress) {
		Notification notification = null;

		if (state != UPDATE_STATE_NORMAL) {
			notification = new Notification();

			Intent intent = new Intent(this, UpdaterSvc.class);
			intent.putExtra(STARTUP_TYPE, STARTUP_TYPE_NOTIFICATION);
			intent.putExtra(UPDATE_STATE, state);

			// Request code 0 and flags 0 with the same target, so every state maps to the same
			// PendingIntent.
			PendingIntent contentIntent = PendingIntent.getService(this, 0,
					intent, 0);
			String title = getString(R.string.update) + ": "
					+ getString(R.string.app_name);
			String desc = "";
			switch (state) {
			case UPDATE_STATE_FOUND:
				desc = getString(R.string.update_available) + ": "
						+ mSP.getString(UPDATE_INFO_DESC_DISPLAY, "");
				break;
			case UPDATE_STATE_DOWNLOADING:
				desc = getString(R.string.update_downloading) + ": " + progress
						+ " %";
				// Only the downloading notification cannot be cleared by the user.
				notification.flags |= Notification.FLAG_NO_CLEAR;
				break;
			case UPDATE_STATE_DOWNLOADED:
				desc = getString(R.string.update_downloaded);
				break;
			case UPDATE_STATE_DOWNLOADFAILED:
				desc = getString(R.string.update_downloadfailed);
				break;
			default:
				break;
			}
			// Flags set on the temporary notification are saved and then copied onto the one the
			// builder creates.
			int flags = notification.flags;
			notification = new Notification.Builder(this).setSmallIcon(R.drawable.update_status)
					.setContentTitle(title).setContentText(desc).setContentIntent(contentIntent).build();
			notification.flags |= flags;
			// No default sound, vibration or lights for any update notification.
			notification.defaults = 0;
		}
		return notification;
	}

	/**
	 * Re-reads the whole stored local file and returns true only if its length and MD5 match the
	 * stored values; any exception, such as a missing file or an empty name, returns false.
	 */
	private boolean isUpdateDownloaded() {
		try {
			FileInputStream stream;
			int nTotal, nRead;
			byte buffer[];

			String strUrl = mSP.getString(UPDATE_INFO_URL, "");
			String strMD5 = mSP.getString(UPDATE_INFO_MD5, "");
			int nFileSize = mSP.getInt(UPDATE_INFO_FILESIZE, 0);
			String strLocalFile = mSP.getString(UPDATE_INFO_LOCALFILE, "");

			// compute file MD5
			MessageDigest digest = MessageDigest.getInstance("MD5");

			// An empty or unknown file name makes openFileInput throw, which ends in the catch and
			// returns false.
			stream = openFileInput(strLocalFile);
			if (stream != null) {
				nTotal = 0;
				buffer = new byte[32768];
				do {
					nRead = stream.read(buffer);
					if (nRead > 0) {
						nTotal += nRead;
						digest.update(buffer, 0, nRead);
					}
				} while (nRead != -1);
				stream.close();

				byte[] messageDigest = digest.digest();
				String hexString = Util.binaryToHexString(messageDigest);

				if (nTotal == nFileSize && strMD5.equalsIgnoreCase(hexString)) {
					Util.LogD(TAG, "File already download: file from " + strUrl
							+ " MD5=" + strMD5 + " Size=" + nFileSize
							+ " local file=" + strLocalFile);
					return true;
				}
			}
		} catch (Exception e1) {

		}
		return false;
	}

	/**
	 * Cancels a notification left from earlier starts once its display count has reached the
	 * limit.
	 */
	private void clearNotifyIfNeeded() {
		int oldStateCount = mSP.getInt("update_state_display_counter", 0);

		if (oldStateCount >= Constants.MAX_SHOW_UPDATE_COUNT) {
			NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notifyMgr.cancel(R.string.update);
		}

	}

	/**
	 * Static so callers outside this service can test whether a check is due; the debug flag
	 * forces true.
	 */
	public static boolean isOutOfDate(Context ctx) {
		boolean outOfDate;
		if (DebugHelpper.ignoreUpdaterTimeStamp(ctx)) {
			// for debug
			outOfDate = true;
		} else {
			// get check update interval
			SharedPreferences sp = ctx.getSharedPreferences("BaiduSearch",
					MODE_PRIVATE);
			// The interval is in days; with the default 7 a check is due after more than
			// 604,800,000 ms.
			int updateInterval = sp.getInt(UPDATE_INTERVAL, 7); // default: 7
																// days
			Long lastUpdate = sp.getLong(UPDATE_LAST_TIME, 0);
			Long currentTime = System.currentTimeMillis();
			// The long cast matters: 86,400,000 times 25 days already exceeds the int range, and a
			// missing last time of 0 makes any current time count as out of date.
			outOfDate = (currentTime - lastUpdate) > (long) DAY_MILLI_SECONDS
					* updateInterval;
		}
		return outOfDate;
	}

}
