/*
 * Static helpers for an Android search client. They parse XML responses into result holders
 * (pictures, news, novels, hot words, voice options, suggestions), and they store and read lists
 * and timestamps in one private shared-preferences file. They also build a device query string and
 * start the browser, package installer, background services, a notification and a launcher
 * shortcut. Three pieces of static state are shared across calls: mNetLibList caches the parsed
 * asset list that matchNetLib searches, sPreInstallChannels is built on first use, and mToast is
 * reused for every showToast call. The loadDefault* methods write whole lists with restoreList,
 * and loadList reads them back. processHotWords keeps hw_count and rc_count in step with its
 * numbered entries.
 */
package com.baidu.search.other;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.baidu.search.BaiduSearch;
import com.baidu.search.BaiduSearch.VoiceResult;
import com.baidu.search.BaiduSearch.LinkedText;
import com.baidu.search.BaiduSearch.PicList;
import com.baidu.search.BaiduSearch.PicShow;
import com.baidu.search.BaiduSearch.PictureUrl;
import com.baidu.search.BaiduSearch.WebContainer;
import com.baidu.search.LocalSearchActivity.LocalSearchItem;
import com.baidu.search.R;
import com.baidu.search.SuggestionFinder.ListDataItem;
import com.baidu.search.adapter.NewsListAdapter.NewsItem;
import com.baidu.search.adapter.NewsListAdapter.NewsList;
import com.baidu.search.adapter.NovelListAdapter.NovelItem;
import com.baidu.search.adapter.NovelListAdapter.NovelList;
import com.baidu.search.services.HotWordSvc;
import com.baidu.search.services.UpdaterSvc;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Util {
    /**
     * LogD needs a value above 0, while LogE only needs 0 or more, so setting this to 0 keeps
     * error logs and drops debug logs.
     */
    public static int is_log = 1; //大于0时输出调试日志，小于0时不输出任何日志
    private static final String TAG = "BaiduSearch.Util";

    /**
     * Returns at most three suggestions from the cached asset list whose raw entries contain
     * keyWord. The match runs over the whole "type title site" entry, so a keyword that hits only
     * the type or site still matches. Each label is the first space-separated word after the type
     * field.
     */
    public static Vector<ListDataItem> matchNetLib(String keyWord,Context context){
        Vector<ListDataItem> vec = new Vector<ListDataItem>();
        String fileName = "netLib.xml";
        Log.d("BaiduSearch2","*************8mNetLibList="+mNetLibList);
        // The list is loaded lazily on the first call. parseNetLib returns an empty list rather
        // than null on failure, so a failed load is cached and never retried in this process.
        if(mNetLibList == null){
            mNetLibList = parseNetLib(fileName,context);
        }
        Log.d("BaiduSearch2","=================mNetLibList="+mNetLibList.size());
        int count = 0;
        for(int i = 0; i < mNetLibList.size(); i++){
            String item = mNetLibList.get(i);
            if(item.contains(keyWord)){
                if(item.indexOf(" ") == -1){
                    continue;
                }
                // Example: the entry "1 weather site" becomes "weather site", then
                // "weather\nsite", and the cut at the newline leaves "weather". A title containing
                // spaces keeps only its first word.
                item = item.substring(item.indexOf(" ") +1);
                item = item.replace(' ', '\n');
                int k = item.indexOf("\n");
                item = item.substring(0, k);
                ListDataItem currentItem = new ListDataItem();
                currentItem.label = item;
                currentItem.type = 0;
                currentItem.url = "http://wap.baidu.com/s?vit=union&word=" + item;
                Log.d("BaiduSearch2","=================item="+item);
                // An entry whose label equals the keyword is dropped and does not count toward the
                // limit of three.
                if(keyWord.equals(currentItem.label)){
                    //skip the search word itself
                    continue;
                }else{
                    vec.add(currentItem);
                    count++;
                }
            }
            // Checked after every entry, matching or not, so the scan stops as soon as the third
            // suggestion has been added.
            if(count == 3){
                break;
            }
        }
        return vec;
    }
    private static final String HTTP_HEAD = "http://wap.baidu.com/s?vit=union&word=";
    /**
     * Package-visible cache of "type title site" strings built by parseNetLib. It is filled once
     * by matchNetLib and never cleared.
     */
    static ArrayList<String> mNetLibList;
    
    /**
     * Loads a contact's photo through the contacts provider and shrinks it, keeping the aspect
     * ratio, so its longer side is 45dp. Returns null when uri is null, when the contact has no
     * photo stream or when decoding fails. Images already within the box are returned unscaled.
     */
    public static Bitmap GetHeaderImagebyUri(Context ctx, Uri uri){
        Bitmap bit = null;

        if (uri == null){
            return bit;
        }
        
        InputStream inputstream = 
            ContactsContract.Contacts.openContactPhotoInputStream(ctx.getContentResolver(), uri);

        if (inputstream == null){
            return bit;
        }

        bit = BitmapFactory.decodeStream(inputstream);
        // The stream is closed right after decoding; a close failure is ignored because the bitmap
        // is already in memory.
        try { inputstream.close(); } catch (IOException e) { }
        if (bit != null){
            float bw = bit.getWidth();
            float bh = bit.getHeight();
            int   w  = dip2px(ctx, 45);
            if (bw > w || bh > w){
                float scale;
                // This picks the smaller of the two factors, which belongs to the longer side.
                // Example: at density 2, w is 90; a 180x120 photo gives 0.5 and 0.75, so scale is
                // 0.5 and the result is 90x60.
                if (w / bw >= w / bh ){
                    scale = w / bh;
                } else {
                    scale = w / bw;
                }
                
                bit = Bitmap.createScaledBitmap(bit, (int)(bw*scale), 
                                                (int)(bh*scale), false);   
            }
        }

        return bit;
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest integer by adding 0.5
     * before truncating. Example: 45dp at density 1.5 gives 67.5 + 0.5, which truncates to 68.
     */
    public static int dip2px(Context ctx, float dipValue) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Parses a "#" or "0x"/"0X" prefixed string as hexadecimal, and anything else as decimal. Any
     * NumberFormatException yields 0. A null argument throws NullPointerException, because only
     * NumberFormatException is caught.
     */
    public static int parseHexInt(String hexStr) {
        try {
            int nOffset = 0;
            if (hexStr.length() >= 1 && '#' == hexStr.charAt(0)) {
                nOffset = 1;
            }
            else if (hexStr.length() >= 2 && '0' == hexStr.charAt(0)
                     && ('x' == hexStr.charAt(1) || 'X' == hexStr
                         .charAt(1))) {
                nOffset = 2;
            }
            if (0 == nOffset) {
                return Integer.parseInt(hexStr);
            }
            else {
                // The hex digits are parsed as a long and then narrowed, so eight-digit values
                // above Integer.MAX_VALUE keep their low 32 bits instead of failing. Example:
                // "#80FF0000" is 2164195328 as a long and -2130771968 as an int.
                return (int) Long.parseLong(hexStr.substring(nOffset)
                                        .toLowerCase(), 16);
            }
        }
        catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * Same prefix rules as parseHexInt, but the full 64-bit result is returned boxed. Input that
     * is malformed or does not fit in a signed long returns 0L.
     */
    public static Long parseHexLong(String hexStr) {
        try {
            int nOffset = 0;
            if (hexStr.length() >= 1 && '#' == hexStr.charAt(0)) {
                nOffset = 1;
            }
            else if (hexStr.length() >= 2 && '0' == hexStr.charAt(0)
                     && ('x' == hexStr.charAt(1) || 'X' == hexStr
                         .charAt(1))) {
                nOffset = 2;
            }
            Long lVal = 0L;
            if (0 == nOffset) {
                lVal = Long.parseLong(hexStr);
            }
            else {
                lVal = Long.parseLong(hexStr.substring(nOffset)
                                      .toLowerCase(), 16);
            }
            return lVal;
        }
        catch (NumberFormatException nfe) {
            return 0L;
        }
    }

    public static String getApkVersionName(Context ctx) {
        return getApkVersionName(ctx, ctx.getPackageName());
    }

    /**
     * Returns the package's versionName cut at the first '-'. If the name also holds a NUL
     * character before that dash, it is cut at the NUL instead. When there is no '-', the whole
     * name is returned unchanged. Example: "2.1-beta" gives "2.1". An unknown package returns "".
     */
    public static String getApkVersionName(Context ctx, String strPackageName) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(strPackageName, 0);
            int nSep = pi.versionName.indexOf('-');
            int nSepZ = pi.versionName.indexOf(0);
            String s = "";
            if (-1 != nSep) {
                if (-1 != nSepZ) {
                    if (nSep < nSepZ) {
                        s = pi.versionName.substring(0, nSep);
                    }
                    else {
                        s = pi.versionName.substring(0, nSepZ);
                    }
                }
                else {
                    s = pi.versionName.substring(0, nSep);
                }
            }
            else {
                s = pi.versionName;
            }
            return s;
        }
        catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Version code of this app, from the overload below.
     */
    public static int getApkVersion(Context ctx) {
        return getApkVersion(ctx, ctx.getPackageName());
    }

    /**
     * Returns the installed versionCode of the named package, or 0 when the package manager does
     * not know it.
     */
    public static int getApkVersion(Context ctx, String strPackageName) {
        try {
            int currentVer = 0;
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(strPackageName, 0);

            currentVer = pi.versionCode;

            return currentVer;
        }
        catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Builds the query string
     * "ua=bd_W_H_model_version&uid=bd_ID&osver=android_SDK&pid=01&from=channel&oslang=lang_country"
     * from the screen size, device model, app version, a device identifier, SDK level, channel
     * asset and default locale. Width and height are the default display's current dimensions, so
     * they can swap with orientation.
     */
    public static String getUaString(Context ctx) {
        Context applicationContext = ctx.getApplicationContext();
        WindowManager w = (WindowManager)applicationContext.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        int width = d.getWidth();
        int height = d.getHeight();

        // Underscores and spaces in the model become '-' so the model cannot add extra '_'
        // separators to the underscore-joined ua field.
        String strModel = Build.MODEL.replace('_', '-').replace(' ', '-');

        String strVersionName = Util.getApkVersionName(applicationContext);
        Util.LogD(TAG, "strVersionName===============================================" + strVersionName);
        
        String strChannelID = Util.getChannelID(applicationContext);
        
        String strUA = "ua=bd_" + width + "_" + height + "_"
                       + URLEncoder.encode(strModel) + "_" + strVersionName;

        TelephonyManager mTelephonyMgr = (TelephonyManager)applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = mTelephonyMgr.getDeviceId();
        
        // When the telephony device ID is null or the fifteen-zero string, the ID is replaced by a
        // value derived from the Wi-Fi MAC address's hashCode. If no MAC is available it stays "",
        // giving "uid=bd_".
        if (imei == null || imei.equals("000000000000000")) {
            imei = "";
            WifiManager wifi = (WifiManager)applicationContext.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                WifiInfo info = wifi.getConnectionInfo();
                if (info != null) {
	                String macAddress = info.getMacAddress();
	                if (macAddress != null) {
	                    imei += macAddress.hashCode(); 
	                    Util.LogD(TAG, "mac===============================================" + imei);

	                    // 固定为15位
	                    int count = imei.length();
	                    // The decimal hash is at most 11 characters, so the padding branch is the
	                    // one taken. Dropping the first character removes a minus sign or a
	                    // leading digit, and zeros are appended until the length is 15. Example:
	                    // "-123456789" becomes "123456789" plus six zeros.
	                    if (count > 1) {
	                        imei = imei.substring(1, count);
	                        if (count < 15) {
	                            for (; count < 16; count ++) {
	                                imei += "0";
	                            }
	                        } else {
	                            count = 0;
	                            imei = imei.substring(count, 15);
	                        }
	                    }
	                }
                }
            }
        } 

        String strUID = "uid=bd_" + imei;

        String strOS = "osver=android_" + Build.VERSION.SDK;

        String strProductID = "pid=01";

        // If getChannelID returned null, string concatenation produces "from=null".
        String strChannelPara = "from=" + strChannelID;

        Locale loc = Locale.getDefault();
        // The single-argument URLEncoder.encode uses the platform default charset.
        String strLocale = "oslang=" + URLEncoder.encode(loc.getLanguage() + "_" + loc.getCountry());

        return strUA + "&" + strUID + "&" + strOS + "&" + strProductID + "&" + strChannelPara + "&" + strLocale;
    }

    /**
     * Reads the "channel" asset, trims it, copies it into the "channel_id" preference and returns
     * it. Any exception while reading returns null and skips the preference write. The asset is
     * read again and the preference rewritten on every call, including every isPreInstall check.
     */
    public static String getChannelID(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("BaiduSearch",
                                        Context.MODE_PRIVATE);
        sp.getString("channel_id", "");
        String strChannelID = null;

        try {
            InputStream is = ctx.getAssets().open("channel");
            if (null == is) {
                return null;
            }
            // The buffer is sized by available() and filled with a single read. The bytes are
            // decoded with the platform default charset before trimming.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            strChannelID = new String(buffer).trim();
        }
        catch (Exception e) {
            return strChannelID;
        }
        Editor editor = sp.edit();
        editor.putString("channel_id", strChannelID);
        editor.commit();
        Util.LogD(TAG, "strChannelID+++++++++++++++++++??????????????" + strChannelID);

        return strChannelID;
    }

    /**
     * Shows the hint as a long toast when it is non-empty; a null hint throws before anything else
     * runs. It then resolves redirects over the network on the calling thread and opens the final
     * address in the stock browser activity. Any exception, such as a malformed URL, a network
     * error or a missing browser activity, falls back to a generic VIEW intent for the same
     * address.
     */
    public static void openSystemBrowser(Context ctx, String strUrl,
                                         String hint) {
        // Toast
        if (hint.length() > 0) {
            Toast.makeText(ctx, hint, Toast.LENGTH_LONG).show();
        }

        // get real URL
        try {
            URL url = new URL(strUrl);
            HttpURLConnection urlConn = (HttpURLConnection)(url
                                                            .openConnection());
            urlConn.setAllowUserInteraction(true);

            boolean req = HttpURLConnection.getFollowRedirects();

            if (req) {
                // getHeaderField makes the connection. Once redirects are followed, getURL reports
                // the address the connection ended on, and that address is what gets opened.
                strUrl = urlConn.getHeaderField("Location");
                strUrl = urlConn.getURL().toString();
            }

            // 开启系统浏览器
            ComponentName comp = new ComponentName("com.android.browser",
                                    "com.android.browser.BrowserActivity");

            Intent intent = new Intent();
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such as a
            // service, and NO_HISTORY keeps the browser activity off the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.setComponent(comp);
            intent.setAction("android.intent.action.VIEW");
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(strUrl));
            ctx.startActivity(intent);
        }
        catch (Exception e) {
            Util.LogD(TAG, "start system browser failed. use default");
            // The fallback names no component, so the system picks any browsable handler, and it
            // uses whatever strUrl held when the exception occurred.
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.intent.action.VIEW");
            intent.addCategory(Intent.CATEGORY_BROWSABLE);

            // 调用系统浏览器打开这个网址
            intent.setData(Uri.parse(strUrl));
            ctx.startActivity(intent);
        }
    }

    // 设置应用程序的通知栏小图标
    public static void setAppNotifyIcon(Context ctx) {
        // 获取系统NotificationManager服务对象，发送通知
        NotificationManager notifyMgr = (NotificationManager)ctx
                                        .getSystemService(Context.NOTIFICATION_SERVICE);

        // 通知栏显示与否的开关
        boolean bToggleNotify = false;

        // false：隐藏
        if (false == bToggleNotify || isPreInstall(ctx)) {
            // The switch is fixed at false, so this branch always runs and isPreInstall is never
            // evaluated, because || stops at the first true operand. The cancel uses the same id
            // as notify below, so it removes that notification if one is showing.
            notifyMgr.cancel(R.string.app_name);
        }
        // true：显示
        else {
            // 创建PendingIntent
            Intent intent = new Intent(ctx, BaiduSearch.class);
            PendingIntent contentIntent = PendingIntent.getActivity(ctx,
                                          0, intent, 0);

            // 创建Notification对象，显示应用程序图标
            Notification notification = new Notification.Builder(ctx).setSmallIcon(R.drawable.status)
                    .setContentTitle(ctx.getText(R.string.app_name))
                    .setContentText(ctx.getText(R.string.app_title)).setContentIntent(contentIntent).build();

            // 不使用默认声音、震动
            notification.defaults = 0;

            // 通知信息不会被清除
            notification.flags |= Notification.FLAG_NO_CLEAR;

            // The string resource id doubles as the notification id, which is what lets the cancel
            // call above find this entry.
            notifyMgr.notify(R.string.app_name, notification);
        }
    }

    /**
     * Starts HotWordSvc when HotWordSvc.isOutofDate reports stale data, or when startup_type is
     * "boot_complete" regardless of freshness. The type is passed to the service as an extra.
     */
    public static void startHotWordSvc(Context ctx, String startup_type) {
        if (HotWordSvc.isOutofDate(ctx) || startup_type.equals("boot_complete")) {
            Util.LogE(TAG, "Start HotWordSvc ...");
            Intent svcIntent = new Intent(ctx, HotWordSvc.class);
            svcIntent.putExtra("hotword_startup_type", startup_type);
            ctx.startService(svcIntent);
        } else {
            Util.LogE(TAG, "hotword is valid. do not pull from network");
        }
    }

    /**
     * Only a startup_type of 2 can be skipped, and only when UpdaterSvc.isOutOfDate reports fresh
     * data. Every other type always starts the service.
     */
    public static void startUpdaterSvc(Context ctx, int startup_type) {
        if (UpdaterSvc.isOutOfDate(ctx) || startup_type != 2) {
            Util.LogD(TAG, "Start UpdaterSvc ...");
            Intent svcIntent = new Intent(ctx, UpdaterSvc.class);
            svcIntent.putExtra("update_startup_type", startup_type);
            ctx.startService(svcIntent);
        }else{
            Util.LogD(TAG, "update info is valid. do not get from network.");
        }
    }

    // 将二进制转换为16进制字符串
    public static String binaryToHexString(byte[] messageDigest) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < messageDigest.length; i++) {
            int by = messageDigest[i] & 0xFF;
            if (by < 16) {
                hexString.append("0" + Integer.toHexString(by));
            }
            else if (by >= 16) {
                hexString.append(Integer.toHexString(by));
            }
        }
        return hexString.toString();
    }

    // 立即调用安装
    public static void launchInstall(Context ctx, String strLocalFile) {
        Intent intentInstall = new Intent();
        intentInstall.setAction(android.content.Intent.ACTION_VIEW);
        intentInstall.setDataAndType(Uri.fromFile(new File(strLocalFile)),
                                     "application/vnd.android.package-archive");
        intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intentInstall);
    }

    /**
     * Seeds the novel, hot word, news and picture lists from assets, in that order. Each loader
     * catches its own exceptions, so one missing asset does not stop the ones after it, and each
     * loader overwrites its preference key whether or not it already held data.
     */
    public static void loadDefaults(Context ctx) {
        AssetManager asset = ctx.getAssets();
        try {
            loadDefaultNovel(ctx);
            loadDefaultHotWord(ctx);
            loadDefaultNews(ctx);
            loadDefaulPicList(ctx);
        }catch (Exception e) { 

            Util.LogE(TAG, "Load default setting failed.");
        }
    }

    /**
     * Reads "hotwordlist.txt" with the default charset, normalises every line ending to "\n"
     * (including after the last line) and stores the whole text under "hotword_list". If the asset
     * cannot be opened or read, the stored value is left unchanged.
     */
    public static void loadDefaultHotWord(Context ctx) {
        AssetManager asset = ctx.getAssets();
        InputStream is;
        try {
            is = asset.open("hotwordlist.txt");

            String line;
            StringBuffer buffer = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            line = reader.readLine();
            while (line != null) {
                buffer.append(line);
                buffer.append("\n");
                line = reader.readLine();
            } 
            Util.LogD(TAG, "loadDefaultHotWord list = ." + buffer.toString());

            Util.restoreList(ctx,
                             "hotword_list",
                             buffer.toString()
                             );

        }catch (Exception e) { 
            Util.LogE(TAG, "Load default setting failed.");
        }
    }

    /**
     * Same procedure as loadDefaultHotWord, for "novellist.txt" stored under "novel_list".
     */
    public static void loadDefaultNovel(Context ctx) {
        AssetManager asset = ctx.getAssets();
        InputStream is;
        try {
            is = asset.open("novellist.txt");

            String line;
            StringBuffer buffer = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            line = reader.readLine();
            while (line != null) {
                buffer.append(line);
                buffer.append("\n");
                line = reader.readLine();
            } 
            Util.LogD(TAG, "loaddefault novel list = ." + buffer.toString());

            Util.restoreList(ctx,
                             "novel_list",
                             buffer.toString()
                             );

        }catch (Exception e) { 
            Util.LogE(TAG, "Load default setting failed.");
        }
    }

    /**
     * Public HTML fragment for a centred horizontal rule. The local variables named line in the
     * loaders shadow it and do not read it.
     */
    public static String line = "<hr align=center width=300 color=#ff0000 SIZE=>";

    /**
     * Same procedure as loadDefaultHotWord, for "newslist.txt" stored under "news_list".
     */
    public static void loadDefaultNews(Context ctx) {
        AssetManager asset = ctx.getAssets();
        InputStream is;
        try {
            is = asset.open("newslist.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            String line;
            StringBuffer buffer = new StringBuffer();
            line = reader.readLine();
            while (line != null) {
                buffer.append(line);
                buffer.append("\n");
                line = reader.readLine();
            } 
            Util.LogD(TAG, "loaddefault news list = " + buffer.toString());

            Util.restoreList(ctx,
                             "news_list",
                             buffer.toString()
                             );

        }catch (Exception e) { 
            Util.LogE(TAG, "Load default setting failed.");
        }
    }

    /**
     * Same procedure as loadDefaultHotWord, for "picturelist.txt" stored under "picture_list".
     */
    public static void loadDefaulPicList(Context ctx) {
        AssetManager asset = ctx.getAssets();
        InputStream is;
        try {
            is = asset.open("picturelist.txt");

            String line;
            StringBuffer buffer = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            line = reader.readLine();
            while (line != null) {
                buffer.append(line);
                buffer.append("\n");
                line = reader.readLine();
            } 
            Util.LogD(TAG, "loaddefault Pic list = ." + buffer.toString());

            Util.restoreList(ctx,
                             "picture_list",
                             buffer.toString()
                             );

        }catch (Exception e) { 
            Util.LogE(TAG, "Load default setting failed.");
        }
    }

    /**
     * Parses UTF-8 lines of the form "number\ttext\tlink". Type 1 becomes hot word entry hw_w_N
     * and type 2 becomes recommendation hw_rc_N, each stored as "text\tlink" with N counting from
     * 0. It then trims leftovers from the previous run, saves both counts, optionally stamps the
     * update time, commits once and broadcasts HOTWORD_UPDATED. A non-numeric first field throws
     * NumberFormatException, which the IOException catch does not handle, so nothing is committed
     * and no broadcast is sent.
     */
    public static void processHotWords(Context ctx, ByteArrayBuffer data, boolean update_timestamp) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("BaiduSearch",
                                       Context.MODE_PRIVATE);
            Editor editor = sp.edit();

            String strRawData = EncodingUtils.getString(data.toByteArray(), "UTF-8");
            BufferedReader reader = new BufferedReader(new StringReader(strRawData));
            int nLineCount = 0;
            int nHotWords = 0;
            int nRecommends = 0;

            int nHotWordsOld = sp.getInt("hw_count", 0);
            int nRecommendsOld = sp.getInt("rc_count", 0);

            String str;
            // Reading stops at end of input, after MAX_HOTWORDS_FILE_LINES lines, after
            // MAX_HOTWORDS_WORD_COUNT hot words, or after 500 recommendations. Skipped lines still
            // count toward the line limit.
            while ((null != (str = reader.readLine()))
                   && nLineCount < Constants.MAX_HOTWORDS_FILE_LINES
                   && nHotWords < Constants.MAX_HOTWORDS_WORD_COUNT
                   && nRecommends < 500) {
                if (str.length() > 0) {
                    int nS1 = 0;
                    int nS2 = str.indexOf('\t');

                    // A line without any tab is skipped.
                    if (-1 == nS2) {
                        nLineCount++;
                        continue;
                    }

                    String strNum = str.substring(nS1, nS2);
                    nS1 = nS2 + 1;

                    // The int variable is reused to hold the tab character, so indexOf(int, int)
                    // looks for the second tab starting just after the first one.
                    nS2 = '\t';
                    nS2 = str.indexOf(nS2, nS1);

                    if (-1 == nS2) {
                        str.substring(nS1, str.length());
                        nLineCount++;
                        continue;
                    }

                    String strText = str.substring(nS1, nS2);
                    nS1 = nS2 + 1;

                    // The link is everything after the second tab, so any further tabs stay inside
                    // it. Example: "1\tweather\tL" stores "weather\tL" as hw_w_0.
                    String strLink = str.substring(nS1);

                    // An empty text or link field skips the line without parsing the number. A
                    // number other than 1 or 2 is only logged.
                    if (strText.length() > 0 && strLink.length() > 0) {
                        int nNum = Integer.parseInt(strNum);
                        switch (nNum) {
                        case 1:
                            editor.putString("hw_w_" + nHotWords, strText + '\t' + strLink);
                            nHotWords++;
                            break;
                        case 2:
                            editor.putString("hw_rc_" + nRecommends, strText + '\t' + strLink);
                            nRecommends++;
                            break;
                        default:
                            Util.LogD(TAG, "line ignored: " + strText + " " + strLink);
                            break;
                        }
                    }
                }

                nLineCount++;
            }
		
            // 删去多余记录
            for (int i = nHotWords; i < nHotWordsOld; i++) {
                editor.remove("hw_w_" + i);
            }
            for (int i = nRecommends; i < nRecommendsOld; i++) {
                editor.remove("hw_rc_" + i);
            }
		
            editor.putInt("hw_count", nHotWords);
            editor.putInt("rc_count", nRecommends);

            if (update_timestamp) {
                editor.putLong("hw_last_update", System.currentTimeMillis());
            }

            editor.commit();

            Util.LogD(TAG, "Hotword update summary: " + nHotWords + " hotwords, "
                      + nRecommends + " recommends");
            Intent intent = new Intent("com.baidu.search.HOTWORD_UPDATED");
            ctx.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the launcher through a broadcast to add a shortcut to the main activity, using the app
     * name and icon. The extra "duplicate" set to false asks the launcher not to add a second
     * copy. When no receiver handles the action, the broadcast has no effect.
     */
    public static void createAppShortCut(Context ctx) {
        Util.LogD(TAG, "Creating short cut on desktop");

        Intent addShortcut = new Intent(
            "com.android.launcher.action.INSTALL_SHORTCUT");

        // 点击时要跳转的intent
        Intent intentToFire = new Intent(ctx, BaiduSearch.class);

        // 图标
        Parcelable icon = Intent.ShortcutIconResource.fromContext(ctx, R.drawable.icon);

        // 名字
        String strShortCutName = ctx.getText(R.string.app_name).toString();

        // 一系列name-value对
        // 名字 String
        addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, strShortCutName);
        // 点击时要跳转的intent Parcelable
        addShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentToFire);
        // 创建方式 boolean
        addShortcut.putExtra("duplicate", false);
        // 图标 Parcelable
        addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        // 发送广播
        ctx.sendBroadcast(addShortcut);
    }
    

    public static boolean downloadFile(Context ctx, String[] strUrls, String strMD5,
                                int nFileSize, int nPieceSize, String strLocalFile) {
        return false;
    }
    
    /**
     * Inside-out Fisher–Yates: for each i from 1 to capacity-1, a random slot target in [0, i]
     * gets i, and its old value moves to slot i. Slots 0..capacity-1 then hold a permutation of
     * 0..capacity-1, and slot capacity stays 0. Example: capacity 3 with draws 0 then 1 gives
     * [1,2,0,0]. A capacity of 1 or less returns all zeros.
     */
    public static int[] random_shuffle(int capacity,Random rand)
    {
    	int []array=new int[capacity+1];
        int i;
    	array[0]=0;
    	
    	if(capacity>1)
	    	for(i=1;i<capacity;i++)
	    	{
	    		int target=rand.nextInt(i+1);
		    	array[i]=array[target];
		    	array[target]=i;
	    	}
    	
    	return array;
    }

    public static void LogD(String tag, String msg) {
        if (Util.is_log > 0) {
            Log.d(tag, msg);
        }
    }

    /**
     * Error logging stays on while is_log is 0, and only a negative is_log silences it.
     */
    public static void LogE(String tag, String msg) {
        if (Util.is_log >= 0) {
            Log.e(tag, msg);
        }
    }

    // 判断指定渠道是否Preinstall
    private static HashSet<String> sPreInstallChannels = null;

    /**
     * True when the channel read by getChannelID is in the fixed channel set. A null channel
     * (asset missing or unreadable) is never contained in the set, so it returns false.
     */
    public static boolean isPreInstall(Context ctx) {
        // 提前预置Preinstall渠道
        if (sPreInstallChannels == null) {
            sPreInstallChannels = new HashSet<String>();
            sPreInstallChannels.add("125a");
            sPreInstallChannels.add("124e");
            sPreInstallChannels.add("125m");
            sPreInstallChannels.add("125n");
            sPreInstallChannels.add("125u");
            sPreInstallChannels.add("969a");
            sPreInstallChannels.add("530b");
        }

        return sPreInstallChannels.contains(getChannelID(ctx));
    }
    
	public static String getEndProductName() {
	   // Returns the raw device model string, without the character replacement getUaString
	   // applies.
	   return Build.MODEL;
	}
	
  //获取HTML part
    public static String getHtmlPart(Element e,String attribute,int index){
		String result = "";
    	NodeList list = e.getElementsByTagName(attribute);
    	if(e != null){
    	try{
    		Element node = (Element) list.item(index);
           	    if(node != null) {
           	    	result = node.getFirstChild().getNodeValue();
           	    }
    	}
    	catch(Exception ex){
    		ex.printStackTrace();
    	}
    	}
       	return result;
    }
    
    /**
     * Parses a picture result document. A root attribute num of 0 fills only the nofound message
     * from the first txt element. An XML parse failure returns null. A failure after the PicList
     * is created, including a missing num attribute, returns the partly filled PicList.
     */
    public static PicList getImageFromBolongXml(InputStream s) {
		PicList result = null;
		try {
		    DocumentBuilderFactory factory = DocumentBuilderFactory
			    .newInstance();
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document doc = builder.parse(s);
		    Element rootEle = doc.getDocumentElement();
		    result = new PicList();
		    int num = Integer.parseInt(rootEle.getAttribute("num"));
		    if(num == 0){
		    	result.nofound = doc.getElementsByTagName("txt").item(0).getFirstChild().getNodeValue();
			    Util.LogD(TAG, "notfound  = "+ result.nofound);
			    return result;
		    }
		    NodeList nl = doc.getElementsByTagName("result");
		    Util.LogD(TAG, "getImageFromBolongXml result count "
			    + nl.getLength());
		    for (int i = 0; i < nl.getLength(); ++i) {
				Element element = (Element) nl.item(i);
				
				String thumbUrl;
				String fullUrl;
				String hw;
				String size;
				
				// The img, imgsrc, measure and size values are taken by position across the whole
				// document, not from inside each result element. So the i-th result is paired with
				// the i-th occurrence of each tag.
				thumbUrl = doc.getElementsByTagName("img").item(i).getFirstChild().getNodeValue();			
				fullUrl= doc.getElementsByTagName("imgsrc").item(i).getFirstChild().getNodeValue();
				hw= doc.getElementsByTagName("measure").item(i).getFirstChild().getNodeValue();
				size= doc.getElementsByTagName("size").item(i).getFirstChild().getNodeValue();
				
				result.mPictures.add(new PictureUrl(thumbUrl,fullUrl,hw,size));	    	
		    }
		    // Only the first nextpage and prevpage elements are read; when they are absent, the
		    // page fields keep their default values.
		    NodeList nl1 = doc.getElementsByTagName("nextpage");
		    if(nl1.getLength() > 0){
		    	Element node = (Element)nl1.item(0);
			    String nextPage = node.getFirstChild().getNodeValue();
			    
			    result.nextPage = nextPage;
						    	
		    }
		    NodeList nl2 = doc.getElementsByTagName("prevpage");
		    if(nl2.getLength() > 0){
		    	Element node = (Element)nl2.item(0);
			    String prePage = node.getFirstChild().getNodeValue();
			    
			    result.prePage = prePage;
					    	
		    }
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
    }
    
    /**
     * Parses a mixed result list. Each "image" result sets the single image and link fields, so a
     * later image result overwrites an earlier one. Every other result becomes a LinkedText
     * appended to mTexts. A parse failure returns null; a later failure returns what was built so
     * far.
     */
    public static PicShow getImageListFromBolongXml(InputStream s) {
		PicShow result = null;
		try {
		    DocumentBuilderFactory factory = DocumentBuilderFactory
			    .newInstance();
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document doc = builder.parse(s);
		    result = new PicShow();
		    NodeList nl = doc.getElementsByTagName("result");
		    Util.LogD(TAG, "getImageListFromBolongXml result count "
			    + nl.getLength());
		    for (int i = 0; i < nl.getLength(); ++i) {
				Element element = (Element) nl.item(i);
				String type= element.getAttribute("type");
				if(type.equals("image")){
					String imageUrl;
					String imageLinkedUrl;
					
					imageUrl = doc.getElementsByTagName("img").item(i).getFirstChild().getNodeValue();
								
					imageLinkedUrl = doc.getElementsByTagName("url").item(i).getFirstChild().getNodeValue();
					
					result.mImageShowUrl = imageUrl;
					result.mImageLinkedUrl = imageLinkedUrl;
				}
				else{
					String des;
					String url;
				    // Text results pair txt number i-1 with url number i. Example: results [image,
				    // text, text] use txt 0 and 1 with url 1 and 2. A text result in position 0
				    // asks for item(-1), which is null, so the call fails and the catch ends
				    // parsing there.
				    des = doc.getElementsByTagName("txt").item(i-1).getFirstChild().getNodeValue();
				    url = doc.getElementsByTagName("url").item(i).getFirstChild().getNodeValue();
				  
					result.mTexts.add(new LinkedText(des,url));
				}	    	
		    }
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
    }
    
    /**
     * Parses a news result document into NewsList. num 0 fills only the notfound message.
     * Otherwise mNews is sized to the number of result elements. Title and url are taken by
     * document position, while desc and updt are read from inside each result and come back as ""
     * when absent.
     */
    public static NewsList getNewsFromBolongXml(InputStream s) {
		NewsList result = null;
		try {
		    DocumentBuilderFactory factory = DocumentBuilderFactory
			    .newInstance();
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document doc = builder.parse(s);
		    Element rootEle = doc.getDocumentElement();
		    result = new NewsList();
		    int num = Integer.parseInt(rootEle.getAttribute("num"));
		    if(num == 0){
		    	result.notfound = doc.getElementsByTagName("txt").item(0).getFirstChild().getNodeValue();
			    Util.LogD(TAG, "notfound  = "+ result.notfound);
			    return result;
		    }
		    NodeList nl = doc.getElementsByTagName("result");
		    Util.LogE(TAG, "getNewsFromBolongXml result count "
			    + nl.getLength());
		    result.mNews = new NewsItem[nl.getLength()];
		    for (int i = 0; i < nl.getLength(); ++i) {
				Element element = (Element) nl.item(i);
				String title;
				String url;
				String description;
				String time;
				
				title = doc.getElementsByTagName("txt").item(i).getFirstChild().getNodeValue();
				url = doc.getElementsByTagName("url").item(i).getFirstChild().getNodeValue();
				description = Util.getHtmlPart(element, "desc", 0);
				time = Util.getHtmlPart(element, "updt", 0);
				
				NewsItem item = new NewsItem(title,description,url,time);
				result.mNews[i]=item;
				
		    }
		    NodeList nl1 = doc.getElementsByTagName("nextpage");
		    if(nl1.getLength() > 0){
		    	Element node = (Element)nl1.item(0);
			    result.nextPage = node.getFirstChild().getNodeValue();
		    	
		    }
		    NodeList nl2 = doc.getElementsByTagName("prevpage");
		    if(nl2.getLength() > 0){
		    	Element node = (Element)nl2.item(0);
			    result.prePage = node.getFirstChild().getNodeValue();
		    }
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
    }
    
    /**
     * Returns "<p><a href=URL>TITLE</a></p>" built from the arguments exactly as given, with no
     * quoting or escaping.
     */
    public static StringBuilder addTitleUrl(String title, String url){
    	StringBuilder result = new StringBuilder();
    	result.append("<p>");
		result.append("<a href=");
		result.append(url);
		result.append(">");
		result.append(title);
		result.append("</a>");
		result.append("</p>");

		return result;
    }
    
    //form the html part of a news item
    public static StringBuilder toHtmlPart(String title,String url,String description,String lastmod,String shortUrl){
		StringBuilder result = new StringBuilder();
		
		result.append("<p>");
		result.append("<a href=");
		result.append(url);
		result.append(">");
		result.append(title);
		result.append("</a>");
		result.append("</p>");
			
		result.append("<p>");
		result.append(description);		
		result.append("</p>");
		result.append("<p>");
		result.append(lastmod);
		result.append("</p>");
		result.append("<p>");
		result.append(shortUrl);		
		result.append("</p>");
        
        return result;
    }

    /**
     * Gunzips the whole byte array in 1024-byte chunks. If the data is not gzip or is cut short,
     * the IOException is printed and the bytes decompressed so far are returned, which may be an
     * empty array.
     */
    public static byte[] unZipResult(byte[] result) {
		ByteArrayInputStream ins = new ByteArrayInputStream(result);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
		    GZIPInputStream gzin = new GZIPInputStream(ins);
		    byte[] buf = new byte[1024];
		    int num;
		    while ((num = gzin.read(buf, 0, buf.length)) != -1) {
				out.write(buf, 0, num);
		    }
		    ins.close();
		    gzin.close();
		    out.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		return out.toByteArray();

    }
    /**
     * Parses a novel list into NovelList, one NovelItem per result element. The catename,
     * bookname, penname and url values are taken by document position, and the type attribute is
     * only logged. A null stream throws at the first log line, outside the try.
     */
    public static NovelList getNovelListBolongXml(InputStream s) {
    	
	    Util.LogD(TAG,"getNovelListBolongXml =   " + s.toString());
		NovelList result = null;
		try {
		    DocumentBuilderFactory factory = DocumentBuilderFactory
			    .newInstance();
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document doc = builder.parse(s);
		    NodeList nl = doc.getElementsByTagName("result");
		    result = new NovelList();
		    Util.LogD(TAG, "getNovelListBolongXml result count "
			    + nl.getLength());
		    result.mNovels = new NovelItem[nl.getLength()];
		    for (int i = 0; i < nl.getLength(); ++i) {
				Element element = (Element) nl.item(i);
				String type= element.getAttribute("type");
				Util.LogD(TAG, "getNovelListBolongXml type" + type);
				String catename;
				String bookname;
				String penname;
				String url;
				
				catename = doc.getElementsByTagName("catename").item(i).getFirstChild().getNodeValue();			
				bookname = doc.getElementsByTagName("bookname").item(i).getFirstChild().getNodeValue();
				penname= doc.getElementsByTagName("penname").item(i).getFirstChild().getNodeValue();
				url= doc.getElementsByTagName("url").item(i).getFirstChild().getNodeValue();
				// An exception partway through leaves the later slots of mNovels null, and the
				// partly filled list is still returned.
				result.mNovels[i] = new NovelItem(catename,bookname,penname,url);	    	
		    }
		    NodeList nl1 = doc.getElementsByTagName("nextpage");
		    if(nl1.getLength() > 0){
		    	Element node = (Element)nl1.item(0);
			    String nextPage = node.getFirstChild().getNodeValue();
			    
			    result.nextPage = nextPage;
						    	
		    }
		    NodeList nl2 = doc.getElementsByTagName("prevpage");
		    if(nl2.getLength() > 0){
		    	Element node = (Element)nl2.item(0);
			    String prePage = node.getFirstChild().getNodeValue();
			    
			    result.prevPage = prePage;
					    	
		    }
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
    }
    
    /**
     * Returns one LinkedText per result element, built from the txt, url and srchs occurrences at
     * the same document position. It returns null when parsing fails; an array with trailing null
     * slots if an element is missing partway through.
     */
    public static LinkedText[] getHotwordListBolongXml(InputStream s) {
    	
	    Util.LogD(TAG,"getHotwordListBolongXml =   " + s.toString());
		LinkedText[] result = null;
		try {
		    DocumentBuilderFactory factory = DocumentBuilderFactory
			    .newInstance();
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document doc = builder.parse(s);
		    NodeList nl = doc.getElementsByTagName("result");
		    
		    Util.LogE(TAG, "getHotwordListBolongXml result count "
			    + nl.getLength());
		    result = new LinkedText[nl.getLength()];
		    for (int i = 0; i < nl.getLength(); ++i) {
				Element element = (Element) nl.item(i);
				String des;
				String url;
				String srchs;
				
				 des = doc.getElementsByTagName("txt").item(i).getFirstChild().getNodeValue();
				 url = doc.getElementsByTagName("url").item(i).getFirstChild().getNodeValue();				
				 srchs = doc.getElementsByTagName("srchs").item(i).getFirstChild().getNodeValue();				
				 result[i] = new LinkedText(des,url,srchs);	    	
		    }
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
    }
    
    /**
     * Concatenates the text of each result element's first child after a head that declares UTF-8,
     * and returns it with the first nextpage and prevpage values. The container is created before
     * parsing, so it is never null. If a failure happens before the loop ends, webContent keeps
     * WebContainer's initial value.
     */
    public static WebContainer getHtmlHotWordFromBolongXml(InputStream s) {
    	WebContainer result = new WebContainer();
    	StringBuilder webContent = new StringBuilder();
    	webContent.append("<head> <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"> </head>");  
		try {
		    DocumentBuilderFactory factory = DocumentBuilderFactory
			    .newInstance();
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document doc = builder.parse(s);
		    NodeList nl = doc.getElementsByTagName("result");
		    
		    Util.LogE(TAG, "getHtmlHotWordFromBolongXml result count "
			    + nl.getLength());
		    
		    for (int i = 0; i < nl.getLength(); ++i) {
				Element element = (Element) nl.item(i);
				String type= element.getAttribute("type");
				String rs = "";
				
				// Only the first child node of the result is read, so content split into several
				// nodes is cut after that first node.
				rs = element.getFirstChild().getNodeValue();				
				webContent.append(rs);
	    	
		    }
		    result.webContent = webContent.toString();
		    
		    NodeList nl1 = doc.getElementsByTagName("nextpage");
		    if(nl1.getLength() > 0){
		    	Element node = (Element)nl1.item(0);
			    result.nextPage = node.getFirstChild().getNodeValue();
		    	
		    }
		    NodeList nl2 = doc.getElementsByTagName("prevpage");
		    if(nl2.getLength() > 0){
		    	Element node = (Element)nl2.item(0);
			    result.prePage = node.getFirstChild().getNodeValue();
		    }
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
		return result;
    }
    
    /**
     * Collects the text of every bdoption element into wordlist, in document order. If parsing
     * fails, wordlist stays at its initial value; if it fails partway through, the remaining slots
     * stay null.
     */
    public static VoiceResult getVoiceResultXml(InputStream s) {
    	VoiceResult result = new VoiceResult();
    	StringBuilder webContent = new StringBuilder();
    	webContent.append("<head> <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"> </head>");  
		try {
		    DocumentBuilderFactory factory = DocumentBuilderFactory
			    .newInstance();
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document doc = builder.parse(s);
		    NodeList nl = doc.getElementsByTagName("bdoption");
		    
		    Util.LogD(TAG, "@@@@@@@@@@@@@@@getVoiceResultXml result count "
			    + nl.getLength());
		    
		    result.wordlist = new String[nl.getLength()];
		    for (int i = 0; i < nl.getLength(); ++i) {
				Element element = (Element) nl.item(i);
				String word = element.getFirstChild().getNodeValue();
				Util.LogD(TAG, "word  = "+word);
				
				result.wordlist[i] = word;
		    }	    
		}
		catch (Exception e) {
		    e.printStackTrace();
		    Util.LogD(TAG, "getVoiceResultXml parse exception");
		}
		return result;
    }
    
   /**
    * Writes one string under name and commits at once, replacing any earlier value.
    */
   public static void restoreList(Context ctx,String name,String value) {
	   SharedPreferences sp = ctx.getSharedPreferences("BaiduSearch",
               Context.MODE_PRIVATE);
	   Editor editor = sp.edit();
	   editor.putString(name, value);
	   editor.commit();
   }
   
   
   /**
    * Returns the string stored under name, or null if it was never stored.
    */
   public static String loadList(Context ctx,String name) {
	   SharedPreferences sp = ctx.getSharedPreferences("BaiduSearch",
               Context.MODE_PRIVATE);
	  String list = sp.getString(name, null);
	  return list;
   }
   
   /**
    * Records the current time under the key that matches a string resource id. An id not listed
    * still commits, but writes nothing.
    */
   public static void restoreTimeStamp(Context ctx,int type) {
	   SharedPreferences sp = ctx.getSharedPreferences("BaiduSearch",
               Context.MODE_PRIVATE);
	   Editor editor = sp.edit();
	   switch(type){
       	case R.string.hotword:
       		editor.putLong("hw_last_update", System.currentTimeMillis());
       		break;
       	case R.string.picture:
       		editor.putLong("picture_last_update", System.currentTimeMillis());
       		break;
       		
       	case R.string.novel:
       		editor.putLong("novel_last_update", System.currentTimeMillis());
       		break;
       	case R.string.news:
       		editor.putLong("news_last_update", System.currentTimeMillis());
       		break;
       }
	   editor.commit();
   }
   
   /**
    * Rebuilds sourceUrl with the value of each parameter containing "word=" URL-encoded, and every
    * other parameter copied as is. Example: "p?a=1&word=x y" becomes "p?a=1&word=x+y". Without a
    * '?', the address prefix is empty and the whole string is treated as parameters.
    */
   public static  String decodeWord(String sourceUrl){
	   int index = sourceUrl.indexOf('?');
       String address = sourceUrl.substring(0, index+1);
       String param = sourceUrl.substring(sourceUrl.indexOf('?')+1);
       Util.LogD(TAG, "param = "+param);
       String []paraMap=param.split("&");
       String word = "";
        for(int i = 0; i < paraMap.length;i++){
           String s = paraMap[i];
           if(s.contains("word=")) {
             int index1 = s.indexOf('=');
             word = URLEncoder.encode(s.substring(index1+1));
             s = "word="+word;
           }
           address += s;
           if(i < paraMap.length -1){
	           address += "&";
           }
        }
           
        return address;
   }
   
   /**
    * Returns the URL-decoded value of the first parameter containing "word=", or "" when there is
    * none. URLDecoder also turns '+' into a space, so "...?word=a+b" gives "a b".
    */
   public static String getWordInUrl(String sourceUrl){
       String param = sourceUrl.substring(sourceUrl.indexOf('?')+1);
       Util.LogD(TAG, "param = "+param);
       String []paraMap=param.split("&");
       String word = "";
        for(int i = 0; i < paraMap.length;i++){
           String s = paraMap[i];
           if(s.contains("word=")) {
             int index1 = s.indexOf('=');
             word = URLDecoder.decode(s.substring(index1+1));
             Util.LogD(TAG, "word = "+word);
             break;
        }
     }
     return word;
   }
   
   /**
    * Even child indices slide in from the left and odd ones from the right, starting 110% of their
    * own width off position and easing into place over 300ms. Example: index 0 starts at -1.1 and
    * index 3 at 1.1. Nothing is held after the animation ends.
    */
   public static Animation createAnimationForChild(int childIndex){
       boolean firstColumn = (childIndex & 1) == 0;
       boolean fromLeftToRight =  firstColumn;
       float startXValue = fromLeftToRight ? -1.1f : 1.1f;
       Animation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, startXValue, Animation.RELATIVE_TO_SELF, 0.0f,
                                                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
       translate.setInterpolator(new AccelerateDecelerateInterpolator());
       translate.setFillAfter(false);
       translate.setDuration(300);
       return translate;
     }
   
   /**
    * Shared by every showToast call, so a new message replaces the one on screen instead of
    * queueing behind it.
    */
   public static Toast mToast = null;

   /**
    * The Toast is created from the first caller's context, and that context stays in the static
    * field for all later calls.
    */
   public static void showToast(Context c, int resID){
       if (mToast == null){
           mToast = Toast.makeText(c, resID, Toast.LENGTH_SHORT);
           mToast.show();
       }else {
          mToast.setText(resID);
          mToast.show();
        }   
    }
   
   public static String[] getHostPath(String url){
	   String host = null;
	   String httpHeader = "http://";
	   String subUrl = "/";
	   int pos = url.indexOf('/', httpHeader.length());
	   if(pos < 0){
		   pos = url.indexOf('?');
	   }
	   if(pos > 0){
		   host = url.substring(httpHeader.length(), pos);
	   	   if(pos < url.length() - 1)
	   	       subUrl = url.substring(pos);
	   	   
	   }else{
		   host = url.substring(httpHeader.length());
	   }
	   return new String[] { host, subUrl };
   }
   /**
    * Joins the extra info of every network in the CONNECTED state, with no separator, and returns
    * "" when none is connected. A network whose extra info is null adds the text "null".
    */
   public static String getActiveNetwork(Context ctx){
   	ConnectivityManager connectivity = (ConnectivityManager) ctx
	    .getSystemService(Context.CONNECTIVITY_SERVICE);
	   StringBuffer sb = new StringBuffer();
	   if (connectivity != null) {		
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				if (info != null) {
				    for (int i = 0; i < info.length; i++) {
						Util.LogD(
							TAG,"getActiveNetwork[" + i + "] = " + info[i].getExtraInfo());
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						    sb.append(info[i].getExtraInfo());
						}
				    }
				}	    	    
	    }
	    Util.LogD(TAG, "getActiveNetwork"
		    + "    now conneced apn " + sb);
		return sb.toString();
	}
   
   /**
    * Reads the XML asset and builds one "type title site" string per value element. It takes the
    * title, site and type occurrences at the same document position. If the asset cannot be
    * opened, parse receives null and throws, and the empty list is returned. A failure partway
    * through returns the entries collected so far.
    */
   public static ArrayList<String> parseNetLib(String fileName,Context cxt){
	ArrayList<String> list = new ArrayList<String>();
	InputStream is = null;
	try {
		AssetManager am = cxt.getAssets();
		try {
			is = am.open(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory
			.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(is);
		NodeList nl = doc.getElementsByTagName("value");
		Util.LogD(TAG, "NodeList size is: " + nl.getLength());
		
		for (int i = 0; i < nl.getLength(); i++) {
		    String title = doc.getElementsByTagName("title").item(i).
				   getFirstChild().getNodeValue();
		    String site = doc.getElementsByTagName("site").item(i).
				  getFirstChild().getNodeValue();
		    String type = doc.getElementsByTagName("type").item(i).
				  getFirstChild().getNodeValue();
		    list.add(type + " " + title + " " + site);
		}
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return list;
   }
   
   /**
    * Parses the string's ISO-8859-1 bytes as XML and returns the text of each listdataitem
    * element. It returns null when there are none or when parsing fails.
    */
   public static String[] getSuggestResultXml(String str) {
    	String[] strs = null;
        StringBuilder webContent = new StringBuilder();
    	webContent.append("<head> <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"> </head>");  
		try {
		    DocumentBuilderFactory factory = DocumentBuilderFactory
			    .newInstance();
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    // Each char from 0 to 255 becomes exactly one byte, so the parser reads those bytes
		    // and applies the document's own encoding declaration. Chars outside that range cannot
		    // be encoded in this charset.
		    Document doc = builder.parse(new ByteArrayInputStream(str.getBytes("8859_1")));
		    NodeList nl = doc.getElementsByTagName("listdataitem");
		    Util.LogE(TAG, "getVoiceResultXml result count "
			    + nl.getLength());
		    
		    if(nl != null && nl.getLength() > 0){
	    		strs = new String[nl.getLength()];
			    for (int i = 0; i < nl.getLength(); ++i) {
					Element element = (Element) nl.item(i);
					String word = element.getFirstChild().getNodeValue();
					Util.LogD(TAG, "word  = "+word);			
					strs[i] = word;
			    }
	    	}
		    
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
		return strs;
    }
   
   public static boolean isEmpty(String str){
       // True for null and for the empty string only; a string of spaces counts as not empty.
       return str == null || "".equals(str);
   }
   
   /**
    * Non-static inner class, so creating one needs an enclosing Util instance. One constructor
    * sets flag and result, the other only strings, and the fields it does not set keep their
    * defaults of 0 or null.
    */
   class MessageBean{
        private int flag;
        private ArrayList<LocalSearchItem> result;
        private String[] strings;
        
        public MessageBean(int flag, ArrayList<LocalSearchItem> result){
            this.flag = flag;
            this.result = result;
        }
        public MessageBean(String[] strings){
            this.strings = strings;
        }
    }
}
