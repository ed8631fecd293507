/*
 * Main screen of a four-tab search client covering news, web hot words, pictures and novels. Text
 * typed into the search box feeds a suggestion drop-down. The drop-down merges the typed keyword,
 * a bundled word list, saved history and server suggestions; the server suggestions are fetched on
 * a worker thread and passed back through mHandler. Submitting a query sends a tab-specific URL to
 * the search manager, and results return through onSearchFinished as a message code plus raw
 * bytes. Each parser then flips that tab's MutexView between list, result and not-found views.
 * Per-tab isSearch* flags block a second request while one is pending, and they drive
 * refreshButton, which enables paging and turns the menu button into a cancel button.
 */
package com.baidu.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.baidu.search.adapter.HistoryAdapter;
import com.baidu.search.adapter.HotwordListAdapter;
import com.baidu.search.adapter.LocalSearchSelectorAdapter;
import com.baidu.search.adapter.NewsListAdapter;
import com.baidu.search.adapter.NewsListAdapter.NewsItem;
import com.baidu.search.adapter.NewsListAdapter.NewsList;
import com.baidu.search.adapter.NovelListAdapter;
import com.baidu.search.adapter.NovelListAdapter.NovelItem;
import com.baidu.search.adapter.NovelListAdapter.NovelList;
import com.baidu.search.adapter.TextAdapter;
import com.baidu.search.controls.OnPopupMenuListener;
import com.baidu.search.controls.PopupMenu;
import com.baidu.search.controls.SearchInput;
import com.baidu.search.controls.TabPanel;
import com.baidu.search.other.BaiduSearchManager;
import com.baidu.search.other.ButtonLayout;
import com.baidu.search.other.Constants;
import com.baidu.search.other.DebugHelpper;
import com.baidu.search.other.GridLayout;
import com.baidu.search.other.MyListView;
import com.baidu.search.other.SearchListener;
import com.baidu.search.other.UserTask;
import com.baidu.search.other.Util;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The activity registers itself as the listener for clicks, keys, touches, list items, the popup
 * menu, tab changes and search results. Each shared handler therefore dispatches on the view id or
 * message code it receives.
 */
public class BaiduSearch extends Activity implements View.OnClickListener,
		View.OnKeyListener, View.OnTouchListener, Animation.AnimationListener, AdapterView.OnItemClickListener,
		OnPopupMenuListener, TabPanel.OnTabChangedListener, SearchListener {
	private static final String TAG = "BaiduSearch.Main";
	private static final String TAG1 = "BaiduSearch.Main1";
	private static final String TAG2 = "BaiduSearch.Main2";
	public static final int VOICE_RESULT = 4; // voice reco
	/**
	 * Used as the intent extra keys in doLocalSearch. Because they are non-final statics,
	 * reassigning them changes the keys for every instance.
	 */
	public static String mQuery = "query";
	public static String mSearchFlag = "0";

	/**
	 * Set true in onStart and false in onStop or when the exit dialog is confirmed, so other code
	 * can tell whether the screen is visible.
	 */
	public static boolean isOnScreen = false;
	/**
	 * These three values are indices into MutexView.mViews. Each tab's array lists its list view
	 * first and its result view second; the news and picture tabs add a not-found text third.
	 */
	public static final int WEB_VISIBLE = 1;
	public static final int LIST_VISIBLE = 0;
	public static final int NOT_FOUNT_VISIBLE = 2;
	public static final int SOCKET_UNCONN = 5;
	/**
	 * Message codes posted by ServerSuggestionThread and handled in mHandler.
	 */
	private static final int MESSAGE_SHOWING = 6;
	private static final int HAVE_NORESULT = 7;
	private static final int MENU_ABOUT = Menu.FIRST;
	private static final int MENU_CLEAR_HISTORY = Menu.FIRST + 1;
	private static final int MENU_EXIT_APP = Menu.FIRST + 2;
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_ABOUT = 1;
	private static final int DIALOG_CREATE_SHORTCUT = 2;
	private static final int DIALOG_ASK_UPDATE = 3;
	public static final int DIALOG_EXIT_APP = 4;
	private static final int DIALOG_LOCAL_SEARCH = 5;
	private static final String COM_BAIDU_SEARCH_HOTWORD_LIST = "com.baidu.search.hotwordlist";
	private static final String COM_BAIDU_SEARCH_RECOMMEND_LIST = "com.baidu.search.recommendList";

	/**
	 * Ten serves three roles: the rn result count in getQueryUrl, the cap on history rows in the
	 * drop-down, and, divided by three (integer 3), the cap on entries each suggestion source may
	 * add.
	 */
	private static final int LIMITED_NUM = 10;
	/**
	 * Base of the server suggestion request; matchServerByThread appends the type, the encoded
	 * word and the nobiz parameters.
	 */
	public static final  String suggestionSearch="http://imo.baidu.com/search/suggest.gbza?";
	/**
	 * A fling must be at least 1.3 times as horizontal as vertical in both velocity and distance
	 * to switch tabs.
	 */
	private static final float GUESTURE_X_Y_RATIO = 1.3F;
	/**
	 * Minimum horizontal fling distance in density-independent units, converted to pixels with
	 * mScale on the first fling.
	 */
	private static final int GUESTURE_MOVEMENT_THRESHOLD = 20;

	private static final int SPD_MSG = 1;
	private static final int EPD_MSG = 2;
	private static final int NO_VOICE_MSG = 3;

	/**
	 * Type codes that getQueryUrl maps to base URLs in Constants.
	 */
	public static final int URL_TYPE_NOVEL_LIST_QUERY = 1;
	public static final int URL_TYPE_HOTWORD_QUERY = 2;
	public static final int URL_TYPE_HOTWORD_LIST_QUERY = 3;
	public static final int URL_TYPE_NEWS_LIST_QUERY = 4;
	public static final int URL_TYPE_NEWS_QUERY = 5;
	public static final int URL_TYPE_NOVEL_QUERY = 0;
	public static final int URL_TYPR_IMAGE_QUERY = 6;
	public static final int URL_TYPR_IMAGE_LIST_QUERY = 7;
	/**
	 * Charset and MIME type passed to WebView.loadData for the hot word and novel result pages.
	 */
	public static final String UTF8 = "utf-8";
	public static final String MINE = "text/html";
	public static final String SEARCH_HISTORY_FILE = "searchhistory";

	/**
	 * History is kept in preference slots history_item0 to history_item29, oldest first.
	 */
	private static final int LOCAL_HISTORY_MAX_COUNT = 30;

	/**
	 * Shared by every instance and created lazily when the local search dialog is first built.
	 */
	public static LocalSearchSelectorAdapter mLocalSearchAdapter = null;

	static {
		// A missing native library is only logged, so the class still loads and the activity runs
		// without it.
		try {
			System.loadLibrary("tmfe30");
		} catch (UnsatisfiedLinkError e) {
			Log.d(TAG, "can not found lib");
		}
	}

	/**
	 * Preferences holding first-run flags, update state, the update display counter and search
	 * history.
	 */
	private SharedPreferences mSP;
	private ImageButton mGoSearchBtn;
	private View mHotWordFrame;
	private Button mLogoBtn;
	private View mImageFrame;
	private View mNovelFrame;
	private View mNewsFrame;
	private SearchInput mSearchWord;
	private BaiduWebView mHotWordWeb;
	private BaiduWebView mNovelWeb;
	private MyListView mNewsWeb;
	private GridLayout mImageGrid;
	private View mImageResult;

	private ListView mHotWordListWeb;
	private ListView mNovelListWeb;
	private MyListView mNewsListWeb;
	private View mImageListWeb;

	private NewsListAdapter mAdapterNewsList = null;
	private NewsListAdapter mAdapterNew = null;
	private HotwordListAdapter mAdapterHotWordList = null;
	private NovelListAdapter mAdapterNovelList = null;


	private ViewAnimator mListFlipper;
	private TabPanel mTabPanel;
	private Button mButtonPrePage;
	private Button mButtonNextPage;
	private Button mButtonHome;
	private Button mButtonMenu;

	private ButtonLayout mNewsPageButton = null;
	private ButtonLayout mNovelPageButton = null;

	private Drawable mcancel;
	private Drawable mline;
	private Drawable mmenu;

	private GestureDetector mGestureDetector;
	/**
	 * Keyed by each tab's string resource id, filled in createTabPanel.
	 */
	private HashMap<Integer, MutexView> mMutexViews = new HashMap<Integer, MutexView>();
	/**
	 * String resource id of the visible tab; -1 until the first tab change.
	 */
	private int mCurrentTabKey = -1;
	private boolean mDoNotUpdateHotword = false;
	/**
	 * exit becomes true when the activity is recreated from saved state. exitInitial then makes
	 * the text watcher ignore edits for five seconds while the saved query is restored.
	 */
	private boolean exit = false;
	private boolean exitInitial=false;
	BaiduSearchManager mSearcher = null;
	/**
	 * Tab shown before the latest onTabChanged; the frame swap and lazy loading run only when the
	 * new key differs from it.
	 */
	private int mOldTabKey = -1;
	private LayoutInflater mInflater;
	/**
	 * Per-tab flags so each tab's default list is built only once; news stays false until a list
	 * reply arrives.
	 */
	private boolean isNovelListLoaded = false;
	private boolean isNewsListLoaded = false;
	private boolean isPictureListLoaded = false;
	private boolean isHotwordListLoaded = false;
	private ProgressDialog mLoadingPageDialog;
	/**
	 * Last query sent on each tab; mOldNewsWorld fills the news header text in addNewsTopName.
	 */
	String mOldNovelWorld;
	String mOldNewsWorld;
	String mOldHotWorld;
	String mOldPicWord;
	/**
	 * Text of the box before the latest edit, captured in beforeTextChanged; doLocalSearch uses it
	 * when called with k == -1.
	 */
	private String mKeyWord;
	private String cur_keyword;
	private float mScale;
	/**
	 * Raw tab-separated list text loaded or seeded by ensureList and split by the generate*
	 * methods.
	 */
	private String mNovelList = null;
	private String mNewslList = null;
	private String mHotwordList = null;
	private String mPicList = null;
	private boolean localSearchFlag2 = false;

	/**
	 * At most one suggestion thread is referenced; matchServer interrupts and replaces it, and
	 * mHandler drops the reference when the reply arrives.
	 */
	private Thread mServerSuggestionThread;
	ProgressBar mProgressNews;
	ProgressBar mProgressHotWord;
	ProgressBar mProgressNovel;
	ProgressBar mProgressImage;
	TextView mImageText;
	ImageView mImageThumb;
	private boolean getServerSuggestionFlag = false;
	private HashMap<String, String> urls = new HashMap<String, String>();

	private TextView mUpdateStatusTextView;
	private View mUpdatePanel;

	private TextView voiceSuggestion;

	private TextView mTopItem;
	private TextView mNewsTopItem;
	private TextView mNotFoundImage;
	private TextView mNotFoundNews;
	/**
	 * Last parsed result for each tab; the paging buttons read their nextPage and prePage links.
	 */
	NewsListAdapter.NewsList mNewsListContainer = null;
	WebContainer mHotWordResult = null;
	WebContainer mNovelResult = null;

	/**
	 * State of the button pair beside the search box. The text watcher, touches, voice results and
	 * the back key move it between these values, and the voicetext click handler switches on it.
	 */
	enum ENUM_BUTTON_STATUS {
		ENUM_SEARCH, ENUM_VOICE, ENUM_VOICE_TOUCH, ENUM_VOICE_SEARCH, ENUM_OPEN, ENUM_VOICE_REPEAT
	}

	ENUM_BUTTON_STATUS mebutonstatus = ENUM_BUTTON_STATUS.ENUM_VOICE_TOUCH;

	private IntentFilter mUpdateIntentFilter;
	private UpdateStatusReceiver mUpdateReceiver;

	private IntentFilter mvoiceIntentFilter;
	private shutdownreceiver mshutdownreceiver;

	private LayoutAnimationController mBackAnimation;
	private LayoutAnimationController mNextAnimation;

	/**
	 * Button beside the search box; it is disabled while the box is empty and its icon changes
	 * between search and push images.
	 */
	private ImageButton mvoicetext = null;

	private TextAdapter mAdapterText = null;
	private GridView mGridText = null;

	private RelativeLayout mlayout=null;
	/**
	 * Popup opened from the logo button, created on first use in showPopupMenu.
	 */
	private PopupMenu menu;


	ArrayList<String> mvoiceresult = new ArrayList<String>();
	ArrayAdapter<String> madapter = null;
	private HistoryAdapter mAdapterHistory;
	/**
	 * Rows of the suggestion drop-down: the trimmed keyword first, then bundled, history and
	 * server matches, plus an optional local-search row at the end.
	 */
	private ArrayList<String> matchArray;
	/**
	 * Adapter doMatch builds over matchArray; mHandler notifies it when server suggestions arrive
	 * later.
	 */
	private ArrayAdapter<String> adapter;
	private boolean misshow = false;
	/**
	 * Bundled suggestion list, parsed from netLib.xml on first use and kept for the activity's
	 * life.
	 */
	private ArrayList<String> mNetLibList;
	private boolean isVoiceRepeated = false;

	String[] bitmaps = new String[9];

	/**
	 * Writes one line per hot word with description, URL and search count separated by tabs, the
	 * three-field form generateHotWordlList reads back. Any I/O failure is only logged.
	 */
	public static void storeHotList(LinkedText[] lt) {
		try {
			String s = "";

			for (int i = 0; i < lt.length; i++) {
				s += lt[i].mDescription;
				s += "\t";

				s += lt[i].mUrl;
				s += "\t";
				s += lt[i].mSrchs;
				s += "\n";
			}
			FileWriter fw = new FileWriter("/sdcard/hotwordlist.txt");
			fw.write(s);
			fw.flush();
			fw.close();
		} catch (Exception e) {
			Util.LogE(TAG, "Load default setting failed.");
		}
	}

	/**
	 * Writes title, time and URL per news item, separated by tabs, matching the three fields
	 * generateHotNewslList splits.
	 */
	private void storeNews(NewsList nl) {
		try {
			String s = "";

			for (int i = 0; i < nl.mNews.length; i++) {
				s += nl.mNews[i].title;
				s += "\t";

				s += nl.mNews[i].time;
				s += "\t";

				s += nl.mNews[i].url;
				s += "\n";
			}
			FileWriter fw = new FileWriter("/sdcard/newslist.txt");
			fw.write(s);
			fw.flush();
			fw.close();
		} catch (Exception e) {
			Util.LogE(TAG, "Load default setting failed.");
		}
	}

	/**
	 * Writes four tab-separated fields per novel, then optional two-field nextPage and prevPage
	 * lines. generateNovelList tells the two line kinds apart by their field count.
	 */
	public static void storeNovel(NovelList n) {
		try {
			String s = "";

			for (int i = 0; i < n.mNovels.length; i++) {
				s += n.mNovels[i].catename;
				s += "\t";

				s += n.mNovels[i].bookname;
				s += "\t";

				s += n.mNovels[i].penname;
				s += "\t";
				s += n.mNovels[i].url;
				s += "\n";
			}
			if(n.nextPage != null)
			{
				s += "nextPage";
				s += "\t";
				s += n.nextPage;
				s += "\n";
			}
			if(n.prevPage != null)
			{
				s += "prevPage";
				s += "\t";
				s += n.prevPage;
				s += "\n";
			}

			FileWriter fw = new FileWriter("/sdcard/novellist.txt");
			fw.write(s);
			fw.flush();
			fw.close();
		} catch (Exception e) {
			Util.LogE(TAG, "Load default setting failed.");
		}
	}

	/**
	 * Writes a two-field line per caption, then one three-field line: a marker, the image to show
	 * and the link behind it. There is no trailing newline, and generatePicturelList recognises
	 * the last line by its three fields.
	 */
	public static void storePic(PicShow ps) {
		try {
			String s = "";

			for (int i = 0; i < ps.mTexts.size(); i++) {
				s += ps.mTexts.get(i).mDescription;
				s += "\t";

				s += ps.mTexts.get(i).mUrl;
				s += "\n";
			}
			s += "image";
			s += "\t";

			s += ps.mImageShowUrl;
			s += "\t";
			s += ps.mImageLinkedUrl;

			FileWriter fw = new FileWriter("/sdcard/picturelist.txt");
			fw.write(s);
			fw.flush();
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
			Util.LogE(TAG, "storePic failed.");
		}
	}

	/**
	 * For each of the four lists, loads the stored text. When nothing is stored, it writes the
	 * bundled defaults and loads again, so the generate* methods later receive text rather than
	 * null on the normal path.
	 */
	void ensureList() {
		mNovelList = Util.loadList(this, "novel_list");
		if (mNovelList == null) {
			Util.loadDefaultNovel(this);
			mNovelList = Util.loadList(this, "novel_list");
		}

		mNewslList = Util.loadList(this, "news_list");
		if (mNewslList == null) {
			Util.loadDefaultNews(this);
			mNewslList = Util.loadList(this, "news_list");
		}

		mHotwordList = Util.loadList(this, "hotword_list");
		if (mHotwordList == null) {
			Util.loadDefaultHotWord(this);
			mHotwordList = Util.loadList(this, "hotword_list");
		}

		mPicList = Util.loadList(this, "picture_list");
		if (mPicList == null) {
			Util.loadDefaulPicList(this);
			mPicList = Util.loadList(this, "picture_list");
		}
	}

	/**
	 * Lines with two fields become captions, and a three-field line sets the thumbnail and link
	 * URLs; lines with any other field count are skipped. For example, "m\tA\tB" gives show URL A
	 * and linked URL B.
	 */
	private PicShow generatePicturelList(String s) {
		String[] lines = s.split("\n");
		PicShow ps = new PicShow();
		Util.LogD(TAG, "generatePicturelList count ==========================================" + lines.length);
		for (int i = 0; i < lines.length; i++) {
			String[] ll = lines[i].split("\t");
			if (ll.length == 2)
				ps.mTexts.add(new LinkedText(ll[0], ll[1]));
			else if (ll.length == 3) {
				ps.mImageShowUrl = ll[1];
				ps.mImageLinkedUrl = ll[2];
			}
		}
		return ps;
	}

	/**
	 * Every line needs at least three tab-separated fields. A shorter line, including the single
	 * empty line that an empty string splits into, throws ArrayIndexOutOfBoundsException.
	 */
	private NewsItem[] generateHotNewslList(String s) {
		String[] lines = s.split("\n");
		NewsItem[] nl = new NewsItem[lines.length];
		Util.LogD(TAG, "generateHotNewslList count ==========================================" + lines.length);
		for (int i = 0; i < lines.length; i++) {
			String[] ll = lines[i].split("\t");
			nl[i] = new NewsItem(ll[0], ll[1], ll[2]);
		}
		return nl;
	}

	/**
	 * Same three-field rule as the news parser. The third field becomes the hot word's search
	 * count text.
	 */
	private LinkedText[] generateHotWordlList(String s) {
		String[] lines = s.split("\n");
		LinkedText[] nl = new LinkedText[lines.length];
		Util.LogD(TAG, "generateHotWordlList count ==========================================" + lines.length);
		for (int i = 0; i < lines.length; i++) {
			String[] ll = lines[i].split("\t");
			nl[i] = new LinkedText(ll[0], ll[1], ll[2]);
		}
		return nl;
	}

	/**
	 * Four-field lines become novel items. Two-field lines set the paging links when their first
	 * field contains the nextPage or prevPage marker. Other lines are ignored, so an empty string
	 * yields an empty array with null links.
	 */
	private NovelList generateNovelList(String s) {
		NovelList nl = new NovelList();
		String[] lines = s.split("\n");
		Util.LogD(TAG, "generateNovelList nextpage ==========================================" + lines.length);
		ArrayList<NovelItem> an = new ArrayList<NovelItem>();
		for (int i = 0; i < lines.length; i++) {
			Util.LogD(TAG, "generateNovelList i = " + i);
			String[] ll = lines[i].split("\t");
			if (ll.length == 2){
				if(ll[0].indexOf("nextPage") != -1){
					nl.nextPage = ll[1];
				}
				else if(ll[0].indexOf("prevPage") != -1){
					nl.prevPage = ll[1];
				}
			}
			else if (ll.length == 4)
				an.add(new NovelItem(ll[0], ll[1], ll[2], ll[3]));
		}
		nl.mNovels = new NovelItem[an.size()];
		for (int i = 0; i < an.size(); i++)
			nl.mNovels[i] = an.get(i);
		return nl;
	}

	public static class VoiceResult {
		public String wordlist[] = null;
	}

	/**
	 * Hides all four spinners without touching the isSearch* flags. showProgressBar or
	 * refreshButton later restores them from the flags.
	 */
	private void closeProgress() {
		if (mProgressNews != null)
			mProgressNews.setVisibility(View.GONE);
		if (mProgressHotWord != null)
			mProgressHotWord.setVisibility(View.GONE);
		if (mProgressImage != null){
			mProgressImage.setVisibility(View.GONE);
		}
		if (mProgressNovel != null)
			mProgressNovel.setVisibility(View.GONE);
	}

	/**
	 * Created on the main thread, so suggestion replies posted by the worker thread update
	 * matchArray and the adapter on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_SHOWING: {
				Util.LogD(TAG1, "##########server suggestion search :MESSAGE_SHOWING");
				  // The reply means the thread has finished; dropping the reference lets the next
				  // matchServer start fresh.
				  if (mServerSuggestionThread != null) {
					  mServerSuggestionThread.interrupt();
					  mServerSuggestionThread = null;
				  }
				Object obj = msg.obj;
				 if(obj!=null&&obj instanceof SuggestUrlBean) 
				 { 
					 SuggestUrlBean bean=(SuggestUrlBean)obj; 
					 // Replies for an older keyword are dropped. For example, typing "ab" then
					 // "abc" makes currentKeyWord "abc", so the "ab" reply is ignored.
					 if(bean.getCurrentKeyWord().equalsIgnoreCase(currentKeyWord)) 
						 {
						    setServerSuggestionData(bean.getResults());
						    Util.LogD(TAG,"server suggestion search :MESSAGE_SHOWING"+ matchArray.size());
						    Util.LogD(TAG1, "matchArray="+matchArray.size() +"mFlag="+mFlag); 
						 // In suggestion mode 0, chosen through the popup menu or a local search
						 // result, the local-result row is appended after the server entries.
						 if(mFlag == 0){ 
							 Util.LogD(TAG1,"==============addItem");
							 addItem();
						 }
						 adapter.notifyDataSetChanged();
					 } 
				 }
				 getServerSuggestionFlag = false;
		 
			}
				break;
			// With no server data, mode 0 still gets the local-result row so the drop-down always
			// offers it.
			case HAVE_NORESULT: {
				Util.LogD(TAG1, "##########server suggestion search :HAVE_NORESULT");
				if(mFlag == 0){
					addItem();
					adapter.notifyDataSetChanged();
				}
			}
				break;

			default:
				break;
			}
		}
	};

	PicList mPcList = new PicList();
	PicShow mPicShow = new PicShow();
	private boolean isSearchNews = false;
	private boolean isSearchHotword = false;
	private boolean isSearchImage = false;
	private boolean isSearchNovel = false;
	private int mFlag=0;

	/**
	 * onAnimationEnd reads 1 as next page and 0 as previous page; the resets in onButtonHome and
	 * onKeyBack set -1, which loads neither.
	 */
	private int mDirect = -1;

	// a horizontal fling switches to the previous or next tab
	private GestureDetector.OnGestureListener mGestureEvents = new GestureDetector.SimpleOnGestureListener() {
		// Computed on the first fling because mScale is only known after onCreate. At density 2.0
		// it becomes (int)(20 × 2 + 0.5) = 40 pixels.
		private int threshold = -1;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (threshold == -1) {
				threshold = (int) (GUESTURE_MOVEMENT_THRESHOLD * mScale + 0.5F);
			}
			float distanceX = e2.getX() - e1.getX();
			float distanceY = e2.getY() - e1.getY();
			// For example, dx = -120 and dy = 40 give a distance ratio of 3, which passes and
			// moves to the next tab. A zero vertical velocity or distance makes the float ratio
			// infinite, which also passes.
			if (Math.abs(distanceX) > threshold && Math.abs(velocityX / velocityY) > GUESTURE_X_Y_RATIO
					&& Math.abs(distanceX / distanceY) > GUESTURE_X_Y_RATIO) {
				if (distanceX > 0.0F) {
					mTabPanel.previous();
				} else if (distanceX < 0.0F) {
					mTabPanel.next();
				}
				// dispatchTouchEvent then cancels the touch for the views under the finger.
				return true;
			}
			return false;
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.LogD(TAG, "onCreate called===============================================");
		super.onCreate(savedInstanceState);

		// Tab index for TabPanel.commit, following the addTab order in createTabPanel: news 0, hot
		// word 1, picture 2, novel 3. A fresh start opens the hot word tab.
		int initTabKey = 1;

		mSP = getSharedPreferences("BaiduSearch", MODE_PRIVATE);
		SharedPreferences.Editor editor = mSP.edit();

		// After recreation, the saved tab's resource id is mapped back to its index; a key
		// matching no case leaves the index at 1.
		if (savedInstanceState != null) {
			exit = savedInstanceState.getBoolean("EXIT", false);
			if (exit) {
				exitInitial = true;
			}
			mCurrentTabKey = savedInstanceState.getInt("TAB", 1);
			curDisplay = savedInstanceState.getString("DISPLAY");
			if (curDisplay == null) {
				curDisplay = "";
			}
			switch (mCurrentTabKey) {
			case R.string.picture:
				initTabKey = 2;
				break;
			case R.string.news:
				initTabKey = 0;
				break;
			case R.string.hotword:
				initTabKey = 1;
				break;
			case R.string.novel:
				initTabKey = 3;
				break;
			}
			
		}
		
		DebugHelpper.updateLogLevel(this);

		mWM = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mInflater = LayoutInflater.from(this);
		mGestureDetector = new GestureDetector(this, mGestureEvents);
		mScale = getResources().getDisplayMetrics().density;

		// An intent with a non-empty "word" extra opens that query in the system browser and
		// finishes without building the UI. mAdapterHistory is created first because
		// searchAndClose saves history through it.
		String word = getIntent().getStringExtra("word");
		if (word != null && word.length() > 0) {
			mAdapterHistory = new HistoryAdapter(this);
			searchAndClose(word, word);
			finish();
		} else {
			// Counts launches without saved state. createUpdatePanel receives the value read
			// before this increment.
			int oldStateCount = mSP.getInt("update_state_display_counter", 0);

			if (savedInstanceState == null) {
				Util.setAppNotifyIcon(this);
				editor.putInt("update_state_display_counter", oldStateCount + 1);
			}

			// Both checks write into the same editor, so one commit stores everything. After a
			// version change, the counter reset to 0 is written after the increment and wins.
			checkFirstRunOnDevice(editor);
			checkFirstRunOnVersion(editor);
			ensureList();
			editor.commit();

			// The search manager is shared; registering here routes its replies to
			// onSearchFinished.
			mSearcher = BaiduSearchManager.getInstance(this);
			mSearcher.addSearchListener(this);
			mSearcher.setBaiduSearch(this);

			// Window features must be requested before setContentView, otherwise the platform
			// throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.xmain);
			isNovelListLoaded = false;
			isNewsListLoaded = false;

			// createList must run before createTabPanel, because the tab panel stores those views
			// in mMutexViews and makes the hot word frame visible.
			createProgressBar();
			createSearchBtn();
			createUpdatePanel(oldStateCount);
			createList(savedInstanceState);
			createTabPanel(initTabKey);
			createSearchWord();

			mDoNotUpdateHotword = false;
			// A "com.baidu.search.shutdown" broadcast finishes this screen; the receiver is
			// unregistered in onDestroy.
			mvoiceIntentFilter = new IntentFilter(
					"com.baidu.search.shutdown");
			mshutdownreceiver = new shutdownreceiver();
			registerReceiver(mshutdownreceiver, mvoiceIntentFilter);
		}
	}

	
	/**
	 * An absent flag defaults to true, so the first launch after install loads the defaults and
	 * clears the flag. The caller commits the change.
	 */
	private void checkFirstRunOnDevice(SharedPreferences.Editor editor) {
		boolean bInitialInstall = mSP.getBoolean(
				"initial_install_and_run", true);
		if (bInitialInstall) {

			String channel = Util.getChannelID(this);
			Util.LogD(TAG, "1st run on this device. channel=[" + channel
					+ "] UA_STR=[" + Util.getUaString(this) + "]");

			Util.loadDefaults(this);
			editor.putBoolean(
					"initial_install_and_run",
					false);
		}
	}

	/**
	 * The stored version defaults to -1, so the first launch and every version change reset the
	 * update state, record the new version, delete a leftover update file and zero the update
	 * display counter.
	 */
	private void checkFirstRunOnVersion(SharedPreferences.Editor editor) {
		int nCurVersion = Util.getApkVersion(this);
		int nProductVersion = mSP.getInt(
				"current_product_version", -1);
		if (nCurVersion != nProductVersion) {
			Util.LogD(TAG, "1st run after version=[" + nCurVersion
					+ "] installed");
			editor.putInt("current_product_version",
					nCurVersion);
			editor.putInt("update_state",
					0);
			editor.putInt("update_ver", nCurVersion);
			// remove old update file
			String strPrevLocalFile = mSP.getString(
					"update_localfilename", "");
			if (!strPrevLocalFile.equals("")) {
				Util.LogD(TAG,
						"Delete old update file on new version first start: "
								+ strPrevLocalFile);
				deleteFile(strPrevLocalFile);
			}
			editor.putInt("update_state_display_counter", 0);

		}
	}

	private void createProgressBar() {
		mProgressNews = (ProgressBar) findViewById(R.id.progress_news);
		mProgressHotWord = (ProgressBar) findViewById(R.id.progress_hotworld);
		mProgressImage = (ProgressBar) findViewById(R.id.progress_image);
		mProgressNovel = (ProgressBar) findViewById(R.id.progress_novel);
	}

	/**
	 * mvoicetext starts disabled; onTextChanged enables it once the box holds text.
	 */
	private void createSearchBtn() {
		mGoSearchBtn = (ImageButton) findViewById(R.id.GoSearchBtn);
		mGoSearchBtn.setOnClickListener(this);

		mvoicetext = (ImageButton) findViewById(R.id.voicetext);
		mvoicetext.setImageResource(R.drawable.btn_search_selector);
		mvoicetext.setEnabled(false);
		mvoicetext.setOnClickListener(this);

		mSearchWord = (SearchInput) findViewById(R.id.SearchTextInput);
		mSearchWord.setOnTouchListener(this);
		mSearchWord.setOnKeyListener(this);

		voiceSuggestion = (TextView) findViewById(R.id.btn_voice_suggestion);
		mLogoBtn = (Button) findViewById(R.id.LogoBtn);
		mLogoBtn.setOnClickListener(this);
	}


	/**
	 * Every list and result view routes clicks, item clicks and touches back to this activity,
	 * whose handlers switch on the view id.
	 */
	private void createList(Bundle savedInstanceState) {
		mHotWordFrame = findViewById(R.id.HotwordFrame);
		mNovelFrame = findViewById(R.id.NovelFrame);
		mNewsFrame = findViewById(R.id.NewsFrame);
		mImageFrame = findViewById(R.id.ImageFrame);

		mHotWordFrame.setOnClickListener(this);
		mNovelFrame.setOnClickListener(this);
		mNewsFrame.setOnClickListener(this);
		mImageFrame.setOnClickListener(this);

		mHotWordListWeb = (ListView) findViewById(R.id.HotwordListWeb);
		mNovelListWeb = (ListView) findViewById(R.id.NovelListWeb);
		mNewsListWeb = (MyListView) findViewById(R.id.NewsListWeb);
		mNewsListWeb.setItemsCanFocus(false);
		mImageListWeb = findViewById(R.id.ImageShow);

		mHotWordListWeb.setOnItemClickListener(this);
		mNovelListWeb.setOnItemClickListener(this);
		mNewsListWeb.setOnItemClickListener(this);
		mImageListWeb.setOnTouchListener(this);
		mHotWordListWeb.setOnTouchListener(this);
		mNewsListWeb.setOnTouchListener(this);
		mNovelListWeb.setOnTouchListener(this);

		mImageThumb = (ImageView) mImageListWeb.findViewById(R.id.image_thumb);
		mImageThumb.setOnClickListener(this);
		// showThumbImage reads mWM, which onCreate sets before calling this method.
		showThumbImage();

		mGridText = (GridView) findViewById(R.id.text_grid);
		mGridText.setOnItemClickListener(this);
		initGrid();

		mHotWordWeb = (BaiduWebView) findViewById(R.id.HotwordWeb);
		mNovelWeb = (BaiduWebView) findViewById(R.id.NovelWeb);
		mNewsWeb = (MyListView) findViewById(R.id.NewsWeb);
		mNewsWeb.setOnItemClickListener(this);

		mNewsWeb.setItemsCanFocus(true);
		mNewsWeb.setOnItemClickListener(this);
		mNewsWeb.setListType(1);
		mImageGrid = (GridLayout) findViewById(R.id.ImageGrid);
		mImageResult = findViewById(R.id.ImageResult);

		// Both web views share one client that sends link taps through searchByUrl and one chrome
		// client that focuses the page when loading completes.
		mHotWordWeb.setWebViewClient(wvclient);
		mNovelWeb.setWebViewClient(wvclient);

		mHotWordWeb.setWebChromeClient(mcb);
		mNovelWeb.setWebChromeClient(mcb);
		mNovelWeb.setOnTouchListener(this);
		mHotWordWeb.setOnTouchListener(this);
		mImageResult.setOnTouchListener(this);
		mImageGrid.setOnTouchListener(this);
		mNewsWeb.setOnTouchListener(this);

		mListFlipper = (ViewAnimator) findViewById(R.id.listFlipper);

		mAdapterHistory = new HistoryAdapter(this);

		matchArray = new ArrayList<String>();
		mNotFoundImage = (TextView) findViewById(R.id.NotFoundImage);
		mNotFoundNews = (TextView) findViewById(R.id.NotFoundNews);

		mListFlipper.setOnClickListener(this);

		mButtonHome = (Button) findViewById(R.id.button_home);
		mButtonPrePage = (Button) findViewById(R.id.button_prepage);
		mButtonNextPage = (Button) findViewById(R.id.button_nextpage);
		mButtonMenu = (Button) findViewById(R.id.button_menu);

		// Icons are loaded once here so refreshButton can swap the menu button between the menu
		// and cancel looks without reloading them.
		mcancel = (Drawable) getApplicationContext()
				.getResources().getDrawable(R.drawable.cancel);
		mline = (Drawable) getApplicationContext()
				.getResources().getDrawable(R.drawable.list_line);
		mmenu = (Drawable) getApplicationContext()
				.getResources().getDrawable(R.drawable.menu);

		// refreshButton switches this button's id between R.string.menu and R.string.cancel, and
		// onClick uses that id to decide whether to open the menu or cancel the search.
		mButtonMenu.setId(R.string.menu);
		mButtonMenu.setTextColor(Color.WHITE);
		mButtonHome.setOnClickListener(this);
		mButtonPrePage.setOnClickListener(this);
		mButtonNextPage.setOnClickListener(this);
		mButtonMenu.setOnClickListener(this);

	}
	WindowManager mWM = null;
	void initGrid()
	{
		// Screens with more than 854 × 480 = 409,920 pixels get wider row spacing; for example 960
		// × 540 = 518,400 qualifies.
		int w = mWM.getDefaultDisplay().getWidth();
		int h = mWM.getDefaultDisplay().getHeight();
		if( w * h > 854 * 480 )
			mGridText.setVerticalSpacing(15);
	}
	/**
	 * An empty adapter hides the list instead of showing an empty one.
	 */
	private void initList(ListView li, ListAdapter adp) {
		if (adp.getCount() > 0) {
			li.setAdapter(adp);
			li.setOnItemClickListener(this);
			li.setLongClickable(true);
			li.setVisibility(View.VISIBLE);
		} else
			li.setVisibility(View.GONE);
	}

	private void createUpdatePanel(int oldStateCount) {
		mUpdatePanel = findViewById(R.id.update_panel);
		mUpdateStatusTextView = (TextView) findViewById(R.id.main_update_status);
		mUpdateStatusTextView.setOnClickListener(this);
		// The update panel is shown while the launch counter is below the limit; after that, the
		// update notification is cancelled instead.
		if (oldStateCount < Constants.MAX_SHOW_UPDATE_COUNT) {
			refreshUpdatePanel();
		} else {
			clearUpdateNotify();
		}
	}

	Toast mT = null;

	/**
	 * One Toast is reused, so repeated overflows re-show it instead of stacking new ones.
	 */
	void showSizeReachToat() {
		if (mT == null) {
			mT = Toast.makeText(this, R.string.reach_toast,
					Toast.LENGTH_SHORT);
			mT.show();
		} else
			mT.show();
	}
	/**
	 * Trimmed keyword of the latest doMatch; mHandler compares server replies against it.
	 */
	private String currentKeyWord = "";

	private void createSearchWord() {
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// While a saved query is being restored, edits are ignored so that setText does
				// not rerun matching; the runnable posted in createSearchWord clears the flag
				// after 5000 ms.
				if(!exitInitial){
				try {
					// Any edit clears the tag attached to the box; onKey does the same for other
					// keys.
					mSearchWord.setTag(null);
					int len = s.length();
					// Input is capped at MAX_SEARCH_WORD_LENGTH characters. setText re-enters this
					// watcher, but the second pass sees exactly that many and changes nothing more.
					if(len > Constants.MAX_SEARCH_WORD_LENGTH){
						showSizeReachToat();
						mSearchWord.setText(s.subSequence(0, Constants.MAX_SEARCH_WORD_LENGTH));
						mSearchWord.setSelection(Constants.MAX_SEARCH_WORD_LENGTH);
					}
					// Empty text returns to VOICE_TOUCH unless the state is VOICE. Typing moves
					// VOICE_TOUCH to SEARCH and VOICE to VOICE_SEARCH, and VOICE_SEARCH stays as
					// it is.
					if (len == 0
							&& mebutonstatus != ENUM_BUTTON_STATUS.ENUM_VOICE)
					{
						Util.LogD(TAG,
								"afterTextChanged set ENUM_BUTTON_STATUS.ENUM_VOICE_TOUCH");
						mebutonstatus = ENUM_BUTTON_STATUS.ENUM_VOICE_TOUCH;
					} else if (len > 0
							&& mebutonstatus == ENUM_BUTTON_STATUS.ENUM_VOICE_TOUCH) {
						Util.LogD(TAG,
								"afterTextChanged set ENUM_BUTTON_STATUS.ENUM_SEARCH");
						mebutonstatus = ENUM_BUTTON_STATUS.ENUM_SEARCH;
					} else if (len > 0
							&& mebutonstatus == ENUM_BUTTON_STATUS.ENUM_VOICE) {
						Util.LogD(TAG,
								"afterTextChanged set ENUM_BUTTON_STATUS.ENUM_VOICE");
						mebutonstatus = ENUM_BUTTON_STATUS.ENUM_VOICE_SEARCH;
					} else if (len > 0
							&& mebutonstatus == ENUM_BUTTON_STATUS.ENUM_VOICE_SEARCH) {
						Util.LogD(TAG,
								"afterTextChanged set ENUM_BUTTON_STATUS.ENUM_VOICE_SEARCH");
						mebutonstatus = ENUM_BUTTON_STATUS.ENUM_VOICE_SEARCH;
					}
					// Only the SEARCH state rebuilds the suggestion drop-down from the box text.
					if(mebutonstatus == ENUM_BUTTON_STATUS.ENUM_SEARCH && len>0){
					if (s != null && s.length() > 0) {
						Util.LogD(TAG,
								"mebutonstatus == ENUM_BUTTON_STATUS.ENUM_SEARCH");
						doMatch(mSearchWord.getText().toString());
					} else {
						Util.LogD(
								TAG,
								"mebutonstatus == ENUM_BUTTON_STATUS.ENUM_SEARCH  setHistoryDropDownAdapter");
						setHistoryDropDownAdapter();
					}
						
					if(mAdapterHistory.getCount() > 0 || matchArray.size() > 0){
					Util.LogD(TAG1,"============ in aftertextchanged");
					}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Stores the text before the change, so choosing the local-result row can still
				// search for what the user had typed.
				mKeyWord = s.toString();
				Log.d(TAG1, "before s="+s.toString());
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Util.LogD(TAG1, "===================onTextChanged");
				int len = s.length();
				// The button beside the box is enabled exactly when the box holds text.
				if(len==0)
				{
					mvoicetext.setEnabled(false);
				}else
				{
					mvoicetext.setEnabled(true);
				}
				
				// In VOICE_REPEAT state each change starts a search right away; startSearch's
				// argument is only logged.
				if (mebutonstatus == ENUM_BUTTON_STATUS.ENUM_VOICE_REPEAT) {
					Util.LogD(TAG1, "===================########");
					int len2 = s.length();
					if (len2 > 0) {
						if(len2 > Constants.MAX_SEARCH_WORD_LENGTH){
							showSizeReachToat();
							mSearchWord.setText(s.subSequence(0, Constants.MAX_SEARCH_WORD_LENGTH));
							mSearchWord.setSelection(Constants.MAX_SEARCH_WORD_LENGTH);							
						}
						Util.LogD(TAG1, "############################");
						startSearch(1);
					}
				} else if (mebutonstatus == ENUM_BUTTON_STATUS.ENUM_SEARCH) {
					int len1 = s.length();
					if (len1 > 0) {
						if(len1 > Constants.MAX_SEARCH_WORD_LENGTH){
							showSizeReachToat();
							mSearchWord.setText(s.subSequence(0, Constants.MAX_SEARCH_WORD_LENGTH));
							mSearchWord.setSelection(Constants.MAX_SEARCH_WORD_LENGTH);							
						}
						Util.LogD(TAG2,
								"===================onTextChanged  doMatch");
						doMatch(mSearchWord.getText().toString());
					}
				}
			}

		};
		mSearchWord.addTextChangedListener(watcher);
		mSearchWord.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Util.LogD(TAG, "on editaction listner!");
				// Action id 3 is EditorInfo.IME_ACTION_SEARCH, the keyboard's search key.
				if (actionId == 3) {
					startSearch(0);
					return true;
				}
				return false;
			}			
		});
		// Choosing the local-result row replaces the box text with that label, so doLocalSearch is
		// called with -1 to take the pre-edit text kept in mKeyWord.
		mSearchWord.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the box already holds the chosen row's text
				if (getString(R.string.check_local_result).equals(mSearchWord.getText().toString()))
					doLocalSearch(0, -1);
				else
					startSearch(0);
			}
		});
		mSearchWord.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Losing focus also hides the soft keyboard.
				if(!hasFocus)
				{
				    InputMethodManager imm = (InputMethodManager) 
				    getSystemService(Context.INPUT_METHOD_SERVICE);  
				    imm.hideSoftInputFromWindow(mSearchWord.getWindowToken(), 0);  
				}	
			}});
		// A fresh start shows the history drop-down. After recreation, the last displayed query is
		// put back and, if non-empty, searched again.
		if (!exit) {
			setHistoryDropDownAdapter();
		} else {
			if (mSearchWord != null) {
				if (!curDisplay.equalsIgnoreCase("")) {
					mSearchWord.setText(curDisplay);
					startSearch(0);
				}	
				mSearchWord.postDelayed(new Runnable() {			
					@Override
					public void run() {
						exitInitial=false;
						
					}
				}, 5000);
				mSearchWord.setText(curDisplay);
			}
		}
	}

	/**
	 * A blank keyword changes nothing. Otherwise matchArray is rebuilt with the keyword first,
	 * then bundled, history and asynchronous server matches, and a new adapter is installed.
	 */
	private void doMatch(String keyWord) {
		if (keyWord != null && !keyWord.trim().equals("")) {
			Util.LogD(TAG1, "do match-----keyword is:" + keyWord);
			keyWord = keyWord.trim();
			currentKeyWord = keyWord;
			if (matchArray.size() > 0)
				matchArray.clear();
			matchArray.add(keyWord);
			keyWord.toCharArray();
			// The condition is constant true, so every source runs for any keyword length,
			// including one character.
			if (true || (!(true) && keyWord.length() > 1)) {
				matchNetLib(keyWord);
				matchFavorite(keyWord);
				matchHistory(keyWord);
				matchServer(keyWord);
			}
			int size = matchArray.size();
			// The drop-down gets a new adapter on each call, and the field keeps it so a later
			// server reply notifies this same adapter.
			adapter = new ArrayAdapter<String>(this,R.layout.xdropdown_item,matchArray);
			mSearchWord.setAdapter(adapter);
			Util.LogD(TAG1,"in domatch:"+adapter.getCount()+","+size);
		
		}
	}

	/**
	 * Removing before adding keeps exactly one local-result row at the end; for example [k, x,
	 * row] becomes [k, x, row] again, not [k, x, row, row].
	 */
	private void addItem() {
			String str = getString(R.string.check_local_result);
			matchArray.remove(str);
			matchArray.add(str);
	}

	/**
	 * Entries containing the keyword contribute the text after their first space, with the
	 * remaining spaces turned into line breaks. For example "ab cd ef" gives "cd\nef"; entries
	 * without a space are skipped.
	 */
	private void matchNetLib(String keyWord) {
		String fileName = "netLib.xml";
		if (mNetLibList == null)
			mNetLibList = Util.parseNetLib(fileName, this);
		int count = 0;
		for (int i = 0; i < mNetLibList.size(); i++) {
			String item = mNetLibList.get(i);
			if (item.contains(keyWord)) {
				if (item.indexOf(" ") == -1)
					continue;
				item = item.substring(item.indexOf(" ") + 1).replace(' ', '\n');
				matchArray.add(item);
				count++;
			}
			// Stops once three entries are added; LIMITED_NUM / 3 is 10 / 3 = 3 with integer
			// division.
			if (count == LIMITED_NUM / 3) {
				return;
			}
		}
	}

	private void matchFavorite(String keyWord) {
		// 待实现
	}

	/**
	 * Adds history entries that start with the keyword and are not already covered, stopping after
	 * three.
	 */
	private void matchHistory(String keyWord) {
		int count = 0;
		for (int i = 0; i < mAdapterHistory.getCount(); i++) {
			String item = mAdapterHistory.getHistoryItem(i);
			if (item.length() >= keyWord.length()) {
				if (item.substring(0, keyWord.length()).equals(keyWord)) {
					if (!isRepeated(item)) {
						matchArray.add(item);
						count++;
					}
				}
			}
			if (count == LIMITED_NUM / 3) {
				break;
			}
		}
	}

	/**
	 * Runs on the worker thread. Any request failure leaves the response empty, so the method
	 * returns null and the thread posts HAVE_NORESULT.
	 */
	private String[] matchServerByThread(String word) {
		String result = "";
		 // URLEncoder.encode(String) uses the platform default charset.
		 String suggestionUrl =suggestionSearch+"type=0" + "&word="+URLEncoder.encode(word)+"&nobiz=1";
		 Util.LogD(TAG, "suggestionUrl:"+suggestionUrl);
		 String[] strs=null;		
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(suggestionUrl);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			result = httpclient.execute(httpget, responseHandler);
			httpclient.getConnectionManager().shutdown();			
		}  catch (Exception e) {
			e.printStackTrace();
		} finally{
			// Only a non-empty response is parsed into suggestion strings.
			if(!result.equalsIgnoreCase("")){
			     strs=Util.getSuggestResultXml(result);
			}
		}
	
		return strs;
	}

	/**
	 * Adds server strings not already covered by matchArray, stopping after three; null or empty
	 * input adds nothing.
	 */
	private void setServerSuggestionData(String[] strs) {
		int count = 0;
		if (strs != null && strs.length > 0) {
			for(int i=0;i<strs.length;i++){
				String item=strs[i];
				if (!isRepeated(item)) {
					matchArray.add(item);
					count++;
				}
			if (count == (LIMITED_NUM / 3)) {
				return;
			}
			}
		}
		
	}

	/**
	 * The previous thread is interrupted and replaced. If it still posts a reply, mHandler drops
	 * it because its keyword no longer matches.
	 */
	private void matchServer(String keyWord) {
		 Util.LogD(TAG1, "mServerSuggestionThread"); 
		 if (mServerSuggestionThread != null) { 
			 mServerSuggestionThread.interrupt();
			 mServerSuggestionThread = null; } 
		mServerSuggestionThread = new Thread(new ServerSuggestionThread(keyWord, mHandler)); 
		mServerSuggestionThread.start();
		
	}

	/**
	 * Fetches suggestions for one keyword and posts the outcome. Results go out as MESSAGE_SHOWING
	 * with a bean, no results as HAVE_NORESULT, and an exception as MESSAGE_SHOWING with a null
	 * object, which the handler ignores apart from its cleanup.
	 */
	class ServerSuggestionThread implements Runnable {
		private String keyWord;
		private Handler handler;

		public ServerSuggestionThread(String str, Handler handler) {
			keyWord = str;
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				String[] results = matchServerByThread(keyWord);
				Util.LogD(TAG1,"================results="+results);
				if (results != null) {
					SuggestUrlBean bean = new SuggestUrlBean(keyWord, results);
					handler.sendMessage(handler.obtainMessage(MESSAGE_SHOWING,
							bean));
				} else {
					handler.sendMessage(handler.obtainMessage(HAVE_NORESULT,
							null));
				}
			} catch (Exception e) {
				Util.LogE(TAG, "server Error: " + e.getMessage());
				handler.sendMessage(handler.obtainMessage(MESSAGE_SHOWING, null));
			}
		}
	}

	/**
	 * Pairs the suggestions with the keyword they answer so the handler can spot stale replies.
	 */
	private class SuggestUrlBean {
		private String currentKeyWord;
		private String[] results;

		public String getCurrentKeyWord() {
			return currentKeyWord;
		}

		public String[] getResults() {
			return results;
		}

		public SuggestUrlBean(String currentKeyWord, String[] results) {
			this.currentKeyWord = currentKeyWord;
			this.results = results;
		}

	}

	/**
	 * True when the trimmed candidate equals, or is contained in, any trimmed row. With rows
	 * ["ab"], the candidate "a" is rejected because "ab" contains it, while "abc" is accepted.
	 */
	private boolean isRepeated(String keyWord) {
		boolean flag = false;
		if (matchArray.size() > 0) {
			for (Object str : matchArray) {
				if (str instanceof String) {
					str = ((String) str).trim();
					keyWord = keyWord.trim();
					if (keyWord.equals((String) str)
							|| ((String) str).contains(keyWord)) {
						flag = true;
					}
				}
			}
			return flag;
		} else
			return flag;

	}

	/**
	 * History is stored oldest first, so the array is reversed in place to show the newest first.
	 */
	private void setHistoryDropDownAdapter() {
		String[] droplist = mAdapterHistory.getRealHistoryList();
		int length = droplist.length;
		Log.d(TAG, "=================in setHistoryDropDownAdapter length="
				+ length);
		for (int i = 0; i < length / 2; i++) {
			String temp = droplist[i];
			droplist[i] = droplist[length - 1 - i];
			droplist[length - 1 - i] = temp;
		}
		ArrayAdapter<String> hisadapter;
		// More than ten entries are cut to the ten newest; for example 25 entries show entries 25
		// down to 16.
		if (length > 10) {
			String mylist[] = new String[LIMITED_NUM];
			for (int i = 0; i < LIMITED_NUM; i++) {
				mylist[i] = droplist[i];
			}
			hisadapter = new ArrayAdapter<String>(this,
					R.layout.xdropdown_item, mylist);
		} else {
			hisadapter = new ArrayAdapter<String>(this,
					R.layout.xdropdown_item, droplist);
		}
		// No search box exists when the "word" extra finishes the activity in onCreate.
		if (mSearchWord != null) // none when the "word" extra closes the activity at once
			mSearchWord.setAdapter(hisadapter);
	}

	/**
	 * The addTab order fixes the tab indices used by initTabKey. Each MutexView array is ordered
	 * list, result and not-found, to match LIST_VISIBLE, WEB_VISIBLE and NOT_FOUNT_VISIBLE.
	 */
	private void createTabPanel(int initTabKey) {
		mTabPanel = (TabPanel) findViewById(R.id.TabPanel);
		mTabPanel.setup(this);
		mTabPanel.setDelegate(this);
		mTabPanel.setFocusable(false);
		mTabPanel.addTab(R.string.news, getString(R.string.news), R.drawable.news, R.drawable.news_select, null);
		mTabPanel.addTab(R.string.hotword, getString(R.string.hotword),
				R.drawable.web, R.drawable.web_select, null);
		mHotWordFrame.setVisibility(View.VISIBLE);
		mTabPanel.addTab(R.string.picture, getString(R.string.picture),
				R.drawable.picture, R.drawable.picture_select, null);
		mTabPanel.addTab(R.string.novel, getString(R.string.novel),
				R.drawable.novel, R.drawable.novel_select, null);
		
		mMutexViews.put(new Integer(R.string.hotword), new MutexView(new View[]{mHotWordListWeb, mHotWordWeb}));
		mMutexViews.put(new Integer(R.string.novel), new MutexView(new View[]{mNovelListWeb, mNovelWeb}));
		mMutexViews.put(new Integer(R.string.news), new MutexView(new View[]{mNewsListWeb, mNewsWeb, mNotFoundNews}));
		mMutexViews.put(new Integer(R.string.picture), new MutexView(new View[]{mImageListWeb, mImageResult, mNotFoundImage}));
		
		// Selects the starting tab by index.
		mTabPanel.commit(initTabKey);
	}

	/**
	 * Update states 1, 3 and 4 show the panel with the available, downloaded or failed text; any
	 * other state hides it.
	 */
	private void refreshUpdatePanel() {
		Util.LogD(TAG, "refreshUpdatePanel");
		int update_state = mSP.getInt("update_state",
				0);
		switch (update_state) {
		case 1: {
			String updateInfo = mSP.getString("update_desc_display",
					getString(R.string.update_available));
			mUpdateStatusTextView.setText(updateInfo);
			mUpdatePanel.setVisibility(View.VISIBLE);
		}
			break;
		case 3: {
			mUpdateStatusTextView.setText(R.string.update_downloaded);
			mUpdatePanel.setVisibility(View.VISIBLE);
		}
			break;
		case 4: {
			mUpdateStatusTextView.setText(R.string.update_downloadfailed);
			mUpdatePanel.setVisibility(View.VISIBLE);
		}
			break;
		default: {
			mUpdatePanel.setVisibility(View.GONE);
		}
			break;
		}
	}

	/**
	 * A voice result delivered to the running instance is handled before the superclass call.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Util.LogD(TAG, "onNewIntent");
		HandleVoiceData(intent);

		super.onNewIntent(intent);
	}

	/**
	 * The update receiver is registered on every resume and unregistered in onPause.
	 */
	@Override
	public void onResume() {
		mUpdateIntentFilter = new IntentFilter(
				"{25E70921-A4CC-4822-892E-0F53999C0568}");
		mUpdateReceiver = new UpdateStatusReceiver();
		registerReceiver(mUpdateReceiver, mUpdateIntentFilter);

		// Re-enables the voice button that startvoice disabled.
		mGoSearchBtn.setEnabled(true);

		try {
			Util.LogD(TAG, "onResume");
			// The launch intent's voice data is handled once. setIntent(null) makes later resumes
			// get null and skip it.
			Intent i = this.getIntent();
			if (i != null)
				HandleVoiceData(i);
			this.setIntent(null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onResume();
	}

	@Override
	public void onPause() {
		unregisterReceiver(mUpdateReceiver);
		super.onPause();
	}

	@Override
	protected void onStop() {
		isOnScreen = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// not registered when the "word" extra closed the activity in onCreate
		if (mshutdownreceiver != null)
			unregisterReceiver(mshutdownreceiver);

		if (!mDoNotUpdateHotword) {
		}
		// Pending image tasks are cancelled so they do not update views after the activity is
		// destroyed.
		if (mTaskSingle != null) {
			mTaskSingle.cancel(true);
		}
		
		stopDownloadImage();

		super.onDestroy();
	}

	/**
	 * Shows the current tab's spinner exactly when that tab has a request pending.
	 */
	void showProgressBar() {
		switch (mCurrentTabKey) {
		case R.string.hotword:
			if (isSearchHotword)
				mProgressHotWord.setVisibility(View.VISIBLE);
			else
				mProgressHotWord.setVisibility(View.GONE);
			break;
		case R.string.picture:
			if (isSearchImage)
				mProgressImage.setVisibility(View.VISIBLE);
			else
				mProgressImage.setVisibility(View.GONE);
			break;
		case R.string.novel:
			if (isSearchNovel)
				mProgressNovel.setVisibility(View.VISIBLE);
			else
				mProgressNovel.setVisibility(View.GONE);
			break;
		case R.string.news:
			if (isSearchNews)
				mProgressNews.setVisibility(View.VISIBLE);
			else
				mProgressNews.setVisibility(View.GONE);
			break;
		default:
			break;
		}

	}

	/**
	 * Re-commits the current tab and re-applies the orientation-dependent layout: thumbnail
	 * visibility, the 35-pixel hot word header height and the popup menu.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int index = mTabPanel.getCurrentTab();
		Util.LogD(TAG, " index onConfigurationChanged = " + index);
		mTabPanel.commit(index);
		showProgressBar();
		showThumbImage();		
		if (mTopItem != null) mTopItem.setLayoutParams(
			new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				35));
		
		if(menu!=null){
			menu.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * The picture tab's thumbnail is hidden when the screen is wider than tall.
	 */
	void showThumbImage(){
		int w = mWM.getDefaultDisplay().getWidth();
		int h = mWM.getDefaultDisplay().getHeight();
		if (w > h) {
			mImageThumb.setVisibility(View.GONE);
		} else
			mImageThumb.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Saves EXIT as true, the tab key and the last query, which onCreate uses to restore the tab
	 * and rerun the query.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		exit = true;
		Log.d("####################################", "onSaveInstanceState"
				+ exit);
		outState.putBoolean("EXIT", true);
		outState.putInt("TAB", mCurrentTabKey);
		outState.putString("DISPLAY", curDisplay);

		super.onSaveInstanceState(outState);

		mDoNotUpdateHotword = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main_menu, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Refresh reruns the search for the box text; the exit item is consumed without any action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bResult = true;
		switch (item.getItemId()) {
		case R.id.menu_refresh: {
			startSearch(0);
		}
			break;
		case R.id.menu_clear_history: {
			clearHistory();
			Toast.makeText(this, R.string.clear_history_success,
					Toast.LENGTH_SHORT).show();
		}
			break;
		case R.id.menu_about: {
			showDialog(DIALOG_ABOUT);
		}
			break;
		case R.id.menu_exit:
			break;
		default:
			bResult = false;
		}
		return bResult;
	}

	/**
	 * The box text is trimmed and cleaned. Then, if it is non-empty, it is saved to history, the
	 * keyboard is hidden, and the request for the current tab is sent. A tab that is already
	 * searching returns at once without refreshing buttons, and the flag argument is only logged.
	 */
	private void startSearch(int flag) {
		Util.LogD(TAG1, "startSearch flag=" + flag);
		String strDisplayWord = mSearchWord.getText().toString();
		strDisplayWord = strDisplayWord.trim();
		strDisplayWord = trimString(strDisplayWord);
		if (strDisplayWord != null && strDisplayWord.length() > 0
				&& !strDisplayWord.equals("")) {
			// Kept so onSaveInstanceState can restore and rerun this query.
			curDisplay = strDisplayWord;
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchWord.getWindowToken(), 0);
			saveHistory(strDisplayWord, "");

			Util.LogD(TAG, "=================== in startSearch strDisplayWord="
					+ strDisplayWord);

			switch (mCurrentTabKey) {
			case R.string.hotword:
				if( !isSearchHotword )
				{
					mSearcher.searchHotWord(getQueryUrl(URL_TYPE_HOTWORD_QUERY, strDisplayWord));
					mOldHotWorld = strDisplayWord;
					mProgressHotWord.setVisibility(View.VISIBLE);
					isSearchHotword = true;
				}
				else
					return;
				break;
			case R.string.picture:
				if( !isSearchImage )
				{
					mOldPicWord = strDisplayWord;
					// startSearchImage also sets the picture spinner and flag.
					startSearchImage(getQueryUrl(URL_TYPR_IMAGE_QUERY, strDisplayWord));
					isSearchImage = true;
				}
				else
					return;
				break;
			case R.string.novel:
				if( !isSearchNovel )
				{
					mSearcher.searchNovel(getQueryUrl(URL_TYPE_NOVEL_QUERY, strDisplayWord));
					mOldNovelWorld = strDisplayWord;
					mProgressNovel.setVisibility(View.VISIBLE);
					isSearchNovel = true;
				}
				else
					return;
				break;
			case R.string.news:
				if( !isSearchNews )
				{
					mSearcher.searchNews(getQueryUrl(URL_TYPE_NEWS_QUERY, strDisplayWord));
					mOldNewsWorld = strDisplayWord;
					mProgressNews.setVisibility(View.VISIBLE);
					isSearchNews = true;
				}
				else
					return;
				break;
			}
			// Switches the menu button to cancel for the tab that is now searching.
			refreshButton();
		}
	}
	
	/**
	 * Stops earlier thumbnail downloads before requesting, then empties the grid and the page list
	 * so no old thumbnails or paging links remain.
	 */
	private void startSearchImage(String url) {
		stopDownloadImage();
		mSearcher.searchImage(url);
		mImageGrid.removeAllViews();
		if (mPcList != null) {
			mPcList.clear();
		}
		mProgressImage.setVisibility(View.VISIBLE);
		isSearchImage = true;
	}

	/**
	 * Touches below the tab panel and right of its left edge disable the search box, which clears
	 * its focus. Any other touch re-enables it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int nbottom = mTabPanel.getBottom();
		int nRight = mTabPanel.getLeft();
		float ny = ev.getY();
		float nx = ev.getX();
		if (ny > nbottom && nx > nRight) {
			mSearchWord.clearFocus();
			mSearchWord.setEnabled(false);
			mSearchWord.invalidate();
		} else {
			mSearchWord.setEnabled(true);
		}

		// Those same touches move every state except VOICE_SEARCH to VOICE_SEARCH, and show the
		// side button when the box holds text.
		if (mebutonstatus != ENUM_BUTTON_STATUS.ENUM_VOICE_SEARCH) {
			if (ny > nbottom && nx > nRight) {
				String s = mSearchWord.getText().toString();
				if (s != null && s.length() > 0) {
					mvoicetext
							.setVisibility(View.VISIBLE);

				}
				Util.LogD(TAG1,
						"=========dispatchTouchEvent set voice");
				mebutonstatus = ENUM_BUTTON_STATUS.ENUM_VOICE_SEARCH;
			}
		}
		// Every touch of the window goes to the fling detector; a fling that switched tabs taps
		// nothing under the finger.
		if (mGestureDetector.onTouchEvent(ev)) {
			// The event is rewritten before super dispatches it, so the views under the finger
			// receive a cancel instead of a tap.
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		// Touching the box selects its text and enters SEARCH state. On ACTION_DOWN it shows the
		// keyboard and rebuilds suggestions; an empty box shows history and returns to
		// VOICE_TOUCH.
		case R.id.SearchTextInput: {
			isVoiceRepeated = false;
			if(madapter != null){
				madapter.clear();
				madapter.notifyDataSetChanged();
				madapter.notifyDataSetInvalidated();
			}
			
			mvoicetext
			.setImageResource(R.drawable.btn_search_selector);
			String s = mSearchWord.getText().toString();
			if (s != null && s.length() > 0) {
				mSearchWord.setSelection(0, s.length());
				if (mebutonstatus != ENUM_BUTTON_STATUS.ENUM_SEARCH) {
					mGoSearchBtn.setPressed(false);
					Util.LogD(TAG,
							"onTouch set search ENUM_BUTTON_STATUS.ENUM_SEARCH");
					mebutonstatus = ENUM_BUTTON_STATUS.ENUM_SEARCH;
	
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(v, 0);
					
					s = mSearchWord.getText().toString();
					if (s != null && s.length() > 0) {
						mSearchWord.setSelection(0, s.length());
						doMatch(s);
					}else{
						setHistoryDropDownAdapter();
					}

				}
			} else {
				Util.LogD(TAG1, "==================== in ontouch else");
				setHistoryDropDownAdapter();
				Util.LogD(TAG1,
						"onTouch set voice"
								+ mvoicetext.getDrawable()
										.getIntrinsicHeight());
				mebutonstatus = ENUM_BUTTON_STATUS.ENUM_VOICE_TOUCH;
			}
		}
			break;
		case R.id.voicetext: {
			Util.LogD(TAG, "===========================");
		}
			break;
		default:
			if (mebutonstatus == ENUM_BUTTON_STATUS.ENUM_VOICE) {
				Util.LogD(TAG1,
						"=====================onTouch default voice_search_selector");
				mebutonstatus = ENUM_BUTTON_STATUS.ENUM_VOICE_SEARCH;
				madapter.clear();
				madapter.notifyDataSetChanged();
				madapter.notifyDataSetInvalidated();
			}
			break;
		}
		return false;
	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		Util.LogD(TAG, "onClick===== id = " + id);
		// Negative ids belong to grid thumbnails, which addPicture gives id -i - 1, so the first
		// picture has id -1. Their LoadedPhoto tag supplies the full URL, dimensions and size for
		// the viewer.
		if (id < 0) {
			String url = "";
			ComponentName comp = new ComponentName("com.baidu.search",
					"com.baidu.search.PictureViewer");
			LoadedPhoto photo = (LoadedPhoto) arg0.getTag();
			url = photo.mFullPath;
			Util.LogD(TAG, "onClick===== url  = " + url);
			Intent intent = new Intent();
			intent.putExtra("URL", url);
			intent.putExtra("PICTURE_HW", photo.mHw);
			intent.putExtra("PICTURE_SIZE", photo.mSize);
			intent.setComponent(comp);
			startActivity(intent);
		} else {
			switch (id) {
			// The menu button carries this id while a search is pending, so tapping it cancels the
			// current tab's load and image downloads.
			case R.string.cancel:
				mSearcher.stopLoad(mCurrentTabKey);
				stopDownloadImage();
				cancelProgress(mCurrentTabKey);
				showProgressBar();
				refreshButton();
				break;
			case R.string.menu:
				openOptionsMenu();
				break;
			case R.id.LogoBtn:
				showPopupMenu();
				break;
			// The tag is the linked URL stored in onTabChanged. The text after the first "_" is
			// kept, so a tag with no "_" stays whole because indexOf returns -1, and the UA string
			// is appended. A single-space tag is ignored.
			case R.id.image_thumb: {
				String url = (String) arg0.getTag();
				if(url != null && url.length()>0 && !url.equals(" "))
				{
					url = url.substring(url.indexOf("_") + 1);
					url = url + "&" + Util.getUaString(this);
					Util.LogD(TAG, "image_thumb url = " + url);
					startSearchImage(url);
				}
			
			}
				break;
			case R.id.voicetext:

				Util.LogD(TAG1, "in onclick voicetext mebutonstatus="
						+ mebutonstatus + ",isVoiceRepeated="
						+ isVoiceRepeated);
				// The side button runs a search in SEARCH, VOICE_TOUCH and non-repeated
				// VOICE_SEARCH states; ENUM_OPEN only marks the voice result as repeated.
				switch (mebutonstatus) {
				case ENUM_SEARCH:
					startSearch(0);

					break;
				case ENUM_VOICE_SEARCH:
					if (isVoiceRepeated) {
						if (madapter != null) {
							if (!madapter.isEmpty()) {
								Util.LogD(TAG, "set adapter");
							}
						}
					} else {
						startSearch(0);
					}
					break;
				case ENUM_VOICE_REPEAT:
					Util.LogD(TAG1, "in click ENUM_VOICE_REPEAT");

					if (madapter != null) {
						if (!madapter.isEmpty()) {
							Util.LogD(TAG, "set adapter");
						}
					}

					break;
				case ENUM_OPEN:
					isVoiceRepeated = true;

					break;
				case ENUM_VOICE_TOUCH:
					Util.LogD(TAG1, "============ENUM_VOICE_TOUCH");
					startSearch(0);
					break;
				default:
					mebutonstatus = ENUM_BUTTON_STATUS.ENUM_VOICE_SEARCH;
					if (madapter != null) {
						if (!madapter.isEmpty()) {

						}
					}
					break;
				}
				break;
			// Every button state starts voice input; the switch cases do the same thing.
			case R.id.GoSearchBtn:
				isVoiceRepeated = true;
				switch (mebutonstatus) {
				case ENUM_SEARCH:
					startvoice();
					break;
				case ENUM_VOICE:
					startvoice();
					break;
				default:
					startvoice();
					break;
				}
				break;

			case R.id.main_update_status:
				showDialog(DIALOG_ASK_UPDATE);
				break;
			case R.id.button_menu:
				openOptionsMenu();
				break;
			case R.id.button_prepage:
				onButtonPrepage();
				break;
			case R.id.button_nextpage:
				onButtonNext();
				break;
			case R.id.button_home:
				onButtonHome();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The button stays disabled until HandleVoiceData or onResume re-enables it. The result
	 * returns to onActivityResult.
	 */
	public void startvoice() {
		mGoSearchBtn.setEnabled(false);
		Intent intent = new Intent(voiceview.VOICE_ACTION);
		intent.setClass(this, voiceview.class);
		startActivityForResult(intent, 1);

	}

	/**
	 * The first recognised phrase is trimmed, put into the box and searched in ENUM_OPEN state. A
	 * missing or empty list only re-enables the button.
	 */
	private void HandleVoiceData(Intent i) {
		mGoSearchBtn.setEnabled(true);
		ArrayList<String> voiceresult = i.getStringArrayListExtra(voiceview.VOICE_DATA);
		if (voiceresult == null || voiceresult.isEmpty()) {
		} else {
			Util.LogD(TAG, "voiceresult size=" + voiceresult.size());

			mvoicetext
					.setImageResource(R.drawable.button_push);
			Util.LogD(TAG, "voice_search_selector");
			mvoicetext.setVisibility(View.VISIBLE);
			
			mebutonstatus = ENUM_BUTTON_STATUS.ENUM_OPEN;

			String text = voiceresult.get(0).trim();
			Util.LogD(TAG, "voiceresult text=" + text);
			text = text.trim();
			mSearchWord.setText(text);
			Util.LogD(TAG, "after mSearchWord.setText(text);");
			startSearch(0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		try {

			// The switch is on the result code: 1 carries voice data and RESULT_OK carries a local
			// search reply. A null data intent throws inside the try and is only logged.
			switch (resultCode) {
			case 1:
				Util.LogD(TAG, "onActivityResult");	
				HandleVoiceData(data);
				break;
			case RESULT_OK:
				String flag=data.getStringExtra("flag");
				int myFlag = data.getIntExtra("mFlag", 0);
				Util.LogD(TAG1, "in activity myFlag="+myFlag);
				// A local search reply sets the suggestion mode from its mFlag extra and puts the
				// returned word into the box.
				if (flag!=null && flag.equals("localSearch")) {					
					String localWord=data.getStringExtra("localWord");

					if (myFlag ==0) {					
						mFlag=0;	
				} else if(myFlag==1) {
					mFlag=1;				
				}
					if(localWord!=null&&localWord.length()>=0&&mSearchWord!=null){
					Util.LogD(TAG,"search word:============="+localWord);
					mSearchWord.setText(localWord);
				} 
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Disabled buttons also get grey text so their state is visible.
	 */
	void setButtonEnable(Button v, boolean b) {
		if (b) {
			v.setEnabled(true);
			v.setTextColor(Color.WHITE);
		} else {
			v.setEnabled(false);
			v.setTextColor(Color.GRAY);
		}
	}

	/**
	 * Paging buttons are enabled only when the tab shows its result view and the last result has
	 * the matching link. The menu button shows cancel while that tab searches. With no current
	 * tab, the lookup gives null and no case runs.
	 */
	private void refreshButton() {
		MutexView v = mMutexViews.get(mCurrentTabKey);
		switch (mCurrentTabKey) {
		case R.string.hotword:
			if (v.showID == LIST_VISIBLE) {
				setButtonEnable(mButtonHome, false);
				setButtonEnable(mButtonNextPage, false);
				setButtonEnable(mButtonPrePage, false);
			}
			else
			{
				setButtonEnable(mButtonHome, true);
				if (mHotWordResult.nextPage != null)
					setButtonEnable(mButtonNextPage, true);
				else
					setButtonEnable(mButtonNextPage, false);
				if (mHotWordResult.prePage != null)
					setButtonEnable(mButtonPrePage, true);
				else
					setButtonEnable(mButtonPrePage, false);
			}
			if (isSearchHotword) {
				mButtonMenu.setId(R.string.cancel);
				mButtonMenu.setText(R.string.cancel);
				mButtonMenu.setCompoundDrawablesWithIntrinsicBounds(null, mcancel, mline,
						null);
				mButtonMenu.setTextColor(Color.WHITE);
			} else {
				mButtonMenu.setId(R.string.menu);
				mButtonMenu.setText(R.string.menu);
				mButtonMenu.setCompoundDrawablesWithIntrinsicBounds(null, mmenu, mline, null);
				mButtonMenu.setTextColor(Color.WHITE);
			}
			break;
		case R.string.novel:
			if (v.showID == LIST_VISIBLE) {
				setButtonEnable(mButtonHome, false);
				setButtonEnable(mButtonNextPage, false);
				setButtonEnable(mButtonPrePage, false);				
			}
			else
			{
				setButtonEnable(mButtonHome, true);
				if (mNovelResult.nextPage != null)
					setButtonEnable(mButtonNextPage, true);
				else
					setButtonEnable(mButtonNextPage, false);
				if (mNovelResult.prePage != null)
					setButtonEnable(mButtonPrePage, true);
				else
					setButtonEnable(mButtonPrePage, false);			
			}
			if (isSearchNovel) {
				mButtonMenu.setId(R.string.cancel);
				mButtonMenu.setText(R.string.cancel);
				mButtonMenu.setCompoundDrawablesWithIntrinsicBounds(null, mcancel, mline, null);
				mButtonMenu.setTextColor(Color.WHITE);
			} else {
				mButtonMenu.setId(R.string.menu);
				mButtonMenu.setText(R.string.menu);
				mButtonMenu.setCompoundDrawablesWithIntrinsicBounds(null, mmenu, mline, null);
				mButtonMenu.setTextColor(Color.WHITE);
			}
			break;
		case R.string.picture:
			if (v.showID == LIST_VISIBLE) {
				setButtonEnable(mButtonHome, false);
				setButtonEnable(mButtonNextPage, false);
				setButtonEnable(mButtonPrePage, false);				
			}
			else
			{
				setButtonEnable(mButtonHome, true);
				if (mPcList != null && mPcList.prePage != null)
					setButtonEnable(mButtonPrePage, true);
				else
					setButtonEnable(mButtonPrePage, false);

				if (mPcList != null && mPcList.nextPage != null)
					setButtonEnable(mButtonNextPage, true);
				else
					setButtonEnable(mButtonNextPage, false);

			}
			if (isSearchImage) {
				mButtonMenu.setId(R.string.cancel);
				mButtonMenu.setText(R.string.cancel);
				mButtonMenu.setCompoundDrawablesWithIntrinsicBounds(null, mcancel,mline,null);
				mButtonMenu.setTextColor(Color.WHITE);
			} else {
				mButtonMenu.setId(R.string.menu);
				mButtonMenu.setText(R.string.menu);
				mButtonMenu.setCompoundDrawablesWithIntrinsicBounds(null, mmenu, mline, null);
				mButtonMenu.setTextColor(Color.WHITE);
			}
			break;
		case R.string.news:
			// Until a news list has loaded, the welcome view is up, so all three buttons are
			// disabled and the menu button is left as it is.
			if( findViewById(R.id.NewsWelcome).getVisibility()==View.VISIBLE )
			{
				setButtonEnable(mButtonHome, false);
				setButtonEnable(mButtonNextPage, false);
				setButtonEnable(mButtonPrePage, false);
				return;
			}
			if (v.showID == LIST_VISIBLE) {
				setButtonEnable(mButtonHome, false);
				setButtonEnable(mButtonNextPage, false);
				setButtonEnable(mButtonPrePage, false);
			}
			else if( v.showID == NOT_FOUNT_VISIBLE ){
				setButtonEnable(mButtonHome, true);
				setButtonEnable(mButtonNextPage, false);
				setButtonEnable(mButtonPrePage, false);
			}
			else if( v.showID == WEB_VISIBLE )
			{
				setButtonEnable(mButtonHome, true);
				if ( mNewsListContainer.nextPage != null)
					setButtonEnable(mButtonNextPage, true);
				else
					setButtonEnable(mButtonNextPage, false);
				Util.LogD(TAG, "news prepage = " + mNewsListContainer.prePage);
				if (mNewsListContainer.prePage != null)
					setButtonEnable(mButtonPrePage, true);
				else
					setButtonEnable(mButtonPrePage, false);
			}
			if (isSearchNews) {
				mButtonMenu.setId(R.string.cancel);
				mButtonMenu.setText(R.string.cancel);
				mButtonMenu.setCompoundDrawablesWithIntrinsicBounds(null, mcancel, mline,
						null);
				mButtonMenu.setTextColor(Color.WHITE);
			} else {
				mButtonMenu.setId(R.string.menu);
				mButtonMenu.setText(R.string.menu);
				mButtonMenu.setCompoundDrawablesWithIntrinsicBounds(null, mmenu, mline,
						null);
				mButtonMenu.setTextColor(Color.WHITE);
			}
			break;
		}
	}

	/**
	 * Tabs become spaces after trimming.
	 */
	private String trimString(String in) {
		String out =  in.trim();
		while( out.endsWith("\n") )
		{
			out = out.substring(0, out.length()-1);
		}
		out = out.replace('\t', ' ');
		return out;
	}

	/**
	 * Last searched display text, saved across recreation and replayed by createSearchWord.
	 */
	private String curDisplay;

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		switch (v.getId()) {

		case R.id.SearchTextInput: {

			// On key up in the box, Enter acts as a tap on the go button and arrow keys do
			// nothing. Returning false lets the box still process the key.
			if (event.getAction() == KeyEvent.ACTION_UP
					&& v.getId() == R.id.SearchTextInput) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_UP:
					break;
				case KeyEvent.KEYCODE_ENTER:
					onClick(mGoSearchBtn);
					break;
				default: {
					v.setTag(null);
				}
					break;
				}
			}
		}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Opens a query in the system browser and, when the display word is non-empty, saves it to
	 * history.
	 */
	private void searchAndClose(final String strDisplayWord,
			String strSearchWord) {
		Util.LogD(TAG, "searchAndClose" + strDisplayWord + " " + strSearchWord);
		String strUrl = null;

		// Web addresses open directly with the UA string appended.
		if ( strSearchWord.startsWith("http://") || strSearchWord.startsWith("https://"))
			strUrl = appendUaToUrl(strSearchWord);
		else {

			// check length limit
			if ( strSearchWord.length() > 70 ) {
				int nLen = strSearchWord.length();
				int nIdx = 0;
				int nCount = 0;
				while ( nIdx < nLen && nCount < 140 ) {
					if ( strSearchWord.charAt(nIdx) < 0x7B )
						nCount ++;
					else
						nCount += 2;
					nIdx ++;
				}
				strSearchWord = strSearchWord.substring(0, nIdx);
			}

			// URLEncoder.encode(String) uses the platform default charset.
			String strUrlEncodedWord = URLEncoder.encode(strSearchWord);
			strUrl = "http://wap.baidu.com/s" + "?" + Util.getUaString(this)
					+ "&word=" + strUrlEncodedWord;
		}
		Util.LogD(TAG, strUrl);
		Util.openSystemBrowser(this, strUrl,
				getString(R.string.display_result));
		if ( strDisplayWord.length() > 0 )
			saveHistory(strDisplayWord, strSearchWord);
	}

	/**
	 * Adds the UA string as a further parameter with '&' when the URL already has a query, or
	 * starts a query with '?' when it does not.
	 */
	private String appendUaToUrl(String strUrl) {
		if (-1 != strUrl.indexOf('?'))
			strUrl += ("&" + Util.getUaString(this));
		else
			strUrl += ("?" + Util.getUaString(this));
		return strUrl;
	}

	/**
	 * 对话框响应操作函数
	 */
	protected Dialog onCreateDialog(int id) {
		Util.LogD(TAG, "onCreateDialog===============");
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT: {
			String strVersionName = Util.getApkVersionName(this);
			String channel = Util.getChannelID(this);
			int resID = R.string.about_content;
			// Certain channel ids select alternative about texts; the version name is formatted
			// into the chosen one.
			if (channel.equals("125a"))
				resID = R.string.about_content_sony;
			else if (channel.equals("1000x"))
				resID = R.string.about_content_devel;
			String strAboutContent = String.format(getString(resID),
					strVersionName);
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setTitle(R.string.about_title);
			adb.setMessage(strAboutContent);
			adb.setPositiveButton(R.string.close, null);
			dialog = adb.create();
		}
			break;
		case DIALOG_CREATE_SHORTCUT: {
			DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Util.createAppShortCut(BaiduSearch.this);
				}
			};
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setIcon(android.R.drawable.ic_dialog_info);

			adb.setTitle(R.string.create_shortcut_title);
			adb.setMessage(R.string.create_shortcut_content);
			adb.setPositiveButton(R.string.yes, ocl);
			adb.setNegativeButton(R.string.no, null);
			dialog = adb.create();
		}
			break;
		case DIALOG_ASK_UPDATE: {
			DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Starts the updater service, hides the panel and drops the dialog so its text
					// is rebuilt next time.
					Util.startUpdaterSvc(BaiduSearch.this,
							3);
					mUpdatePanel.setVisibility(View.GONE);
					removeDialog(DIALOG_ASK_UPDATE);
				}
			};
			String strDesc = "";
			int update_state = mSP.getInt("update_state",
					0);
			// State 1 shows the stored detail text, states 3 and 4 show the downloaded or failed
			// text, and other states show an empty message.
			switch (update_state) {
			case 1: {
				strDesc = mSP.getString("update_desc_detail",
						"");
			}
				break;
			case 3: {
				strDesc = getString(R.string.update_downloaded);
			}
				break;
			case 4: {
				strDesc = getString(R.string.update_downloadfailed);
			}
				break;
			}
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setIcon(android.R.drawable.ic_dialog_info);

			adb.setTitle(R.string.update);
			adb.setMessage(strDesc);
			adb.setPositiveButton(R.string.yes, ocl);
			adb.setNegativeButton(R.string.no, null);
			dialog = adb.create();
		}
			break;
		case DIALOG_EXIT_APP: {
			// Confirming exit stops loads on all four tabs, detaches the search listeners, cancels
			// image tasks, clears the viewer cache, starts the background services, writes the
			// search bar history and finishes.
			DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mSearcher.stopLoad(R.string.news);
					mSearcher.stopLoad(R.string.hotword);
					mSearcher.stopLoad(R.string.picture);
					mSearcher.stopLoad(R.string.novel);
					mSearcher.clearListeners();
					stopDownloadImage();
					PictureViewer.removeCache(BaiduSearch.this);
					Util.startHotWordSvc(BaiduSearch.this, "user_activated");
					Util.startUpdaterSvc(BaiduSearch.this, 2);
					isOnScreen = false;
					SearchBarManager.getInstance().saveSearchHistoryToFile(BaiduSearch.this);
					finish();
				}
			};
			
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setTitle(R.string.exit_title);
			adb.setMessage(R.string.exit_msg);
			adb.setPositiveButton(R.string.yes, lis);
			adb.setNegativeButton(R.string.no, null);
			// Not cancelable, so only Yes or No closes it.
			adb.setCancelable(false);
			dialog = adb.create();			
		}
			break;
		case DIALOG_LOCAL_SEARCH: {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setIcon(R.drawable.logo);
			adb.setTitle(R.string.search_items);
			if (mLocalSearchAdapter == null) {
				mLocalSearchAdapter = new LocalSearchSelectorAdapter(this, 0);
			}
			adb.setAdapter(mLocalSearchAdapter , new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Row 0 does nothing; other rows are mapped to a command through the shared
					// adapter.
					if (which != 0) {
						doLocalSearch(BaiduSearch.mLocalSearchAdapter
								.buttonToCommand(which), 0);
					}
				}
			});
			dialog = adb.create();
		}
			break;
		}
		return dialog;
	}

	/**
	 * Shows the tapped hot word in the box and saves it to history. It then requests the item's
	 * URL with the text before the first "_" removed and the UA string appended. Exceptions are
	 * only printed.
	 */
	private void searchHotword(String strUrl, String desplay) {
		try {
			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			
			String s1 = desplay.trim();
			saveHistory(s1, "");
			mSearchWord.setText(s1);
			mSearchWord.setSelection(s1.length());
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Util.LogD(TAG2,"==================tanshangqu");
				}
			}, 500);			
			String s2 = strUrl.substring(strUrl.indexOf("_") + 1);
			Log.d("BaiduSearchManager", "strUrlqq="+s2);
			String s3 = s2 + "&" + Util.getUaString(this);
			Util.LogD("2222222222&&&&&&&&&&&&&", "onItemClick hotword list   url = " + s3+"  "+s1);
			imm.hideSoftInputFromWindow(mSearchWord.getWindowToken(), 0);
			Log.d("BaiduSearchManager", "strUrl="+s3);
			mSearcher.searchHotWord(s3);
			isSearchHotword = true;
			mProgressHotWord.setVisibility(View.VISIBLE);
			refreshButton();		
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as searchHotword for a novel item, with the book and pen names as the display
	 * text.
	 */
	private void searchNovel(String strUrl, String desplay){
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		String s1 = strUrl.substring(strUrl.indexOf("_") + 1);
		s1 = s1 + "&" + Util.getUaString(this);
		imm.hideSoftInputFromWindow(mSearchWord.getWindowToken(), 0);
		mSearcher.searchNovel(s1);
		isSearchNovel = true;
		mProgressNovel.setVisibility(View.VISIBLE);
		mSearchWord.setText(desplay);
		mSearchWord.setSelection(desplay.length());
		mHandler.postDelayed(new Runnable() {		
			@Override
			public void run() {		
			}
		}, 500);	
		
	    saveHistory(desplay, "");
	    refreshButton();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View clickView, int position,
			long arg3) {
		// Item clicks from every list arrive here and are dispatched on the parent view's id.
		int id = arg0.getId();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		switch (id) {
		case R.id.text_grid:
			// Caption taps are ignored while a picture search is pending.
			if (isSearchImage)
				return;
			else {
				// The caption cell's tag is its URL; the text before the first "_" is dropped and
				// the UA string appended.
				String strUrl = (String) clickView.getTag();
				strUrl = strUrl.substring(strUrl.indexOf("_") + 1);
				strUrl = strUrl + "&" + Util.getUaString(this);
				Util.LogD(TAG, "onItemClick: text_grid " + position
						+ "  url = " + strUrl);
				startSearchImage(strUrl);
				mProgressImage.setVisibility(View.VISIBLE);
				isSearchImage = true;

				LinkedText Lt = (LinkedText) mAdapterText.getItem(position);
				String desplay = Lt.mDescription;
				desplay = desplay.trim();
				mSearchWord.setText(desplay);
				mSearchWord.setSelection(desplay.length());
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
					}
				}, 500);
				saveHistory(desplay, "");
				refreshButton();
				return;
			}

		case R.id.HotwordListWeb: {
			if (isSearchHotword) {
				return;
			} else {
				// Header rows added by addTopName carry no tag, so tapping them does nothing.
				LinkedText lt = (LinkedText) clickView.getTag();
				if (lt != null) {
					String display = lt.mDescription.trim();
					curDisplay = display;
					searchHotword(lt.mUrl,display);
				}
				return;
			}
		}
		case R.id.NovelListWeb: {
			if (isSearchNovel) {
				return;
			} else {
				// The display text joins book name and pen name with a space and is kept for
				// restore.
				NovelItem NL = (NovelItem) clickView.getTag();
				curDisplay = NL.bookname + " " + NL.penname;
				searchNovel(NL.url,curDisplay);
				return;
			}
		}
		case R.id.NewsListWeb: {
			NewsItem it = (NewsItem) mAdapterNewsList.getItem(position);
			if (it != null) {
				Util.LogD(TAG, "onItemClick: NewsListWeb " + position
						+ "  url = " + it.url);
				imm.hideSoftInputFromWindow(mSearchWord.getWindowToken(), 0);
				// Ordinary news items expand or collapse on tap; extra items do not, and the
				// search box is cleared.
				if (!it.isExtra)
					mAdapterNewsList.openClose(position);
				mSearchWord.setText("");
			}
		}
			break;
		case R.id.NewsWeb: {
			// The result list has a header added by addNewsTopName, so list position 1 is adapter
			// item 0.
			NewsItem it = (NewsItem) mAdapterNew.getItem(position - 1);
			if (it != null && !it.isExtra)
				mAdapterNew.openClose(position - 1);
		}
			break;
		}
	}

	/**
	 * Builds the base URL for the type, then appends the UA string, page 0, LIMITED_NUM results
	 * and the encoded word. For example, type 5 with "abc" gives the news base plus UA plus
	 * "&pn=0&rn=10&word=abc"; an unknown type starts from an empty base.
	 */
	String getQueryUrl(int type, String word) {
		String strURL = "";
		switch (type) {
		case URL_TYPE_NOVEL_QUERY:
			strURL = Constants.NOVEL_QUERY_URL.toString();
			break;
		case URL_TYPE_NOVEL_LIST_QUERY:
			strURL = Constants.NOVEL_LIST_URL.toString();
			break;
		case URL_TYPE_HOTWORD_QUERY:
			strURL = Constants.HOTWORD_QUER_URL.toString();
			break;
		case URL_TYPE_HOTWORD_LIST_QUERY:
			strURL = Constants.HOTWORD_LIST_QUER_URL.toString();
			break;
		case URL_TYPE_NEWS_LIST_QUERY:
			strURL = Constants.NEWS_LIST_URL.toString();
			break;
		case URL_TYPE_NEWS_QUERY:
			strURL = Constants.NEWS_QUERY_URL.toString();
			break;
		case URL_TYPR_IMAGE_QUERY:
			strURL = Constants.IMAGE_QUERY_URL.toString();
			break;
		case URL_TYPR_IMAGE_LIST_QUERY:
			strURL = Constants.IMAGE_LIST_QUERY_URL.toString();
			break;
		}
		strURL += Util.getUaString(this);

		strURL += "&pn=0";
		strURL += "&rn=" + LIMITED_NUM;
		strURL += "&word=";
		strURL += URLEncoder.encode(word);
		Util.LogD(TAG, "getQueryUrl url  ============ " + strURL);
		return strURL;
	}

	// Save history to SharedPreference
	private void saveHistory(String strWord, String strHint) {
		if (strWord.length() != 0) {
			SharedPreferences.Editor editor = mSP.edit();
			String strToSave = strWord;
			int nCurrentID = mAdapterHistory.getHistoryCount();
			// When full, a new word shifts slots 1 to 29 down by one and takes slot 29. A repeated
			// word is removed from its slot, the rest are packed into slots 0 to 28, and the word
			// takes slot 29.
			if (nCurrentID >= LOCAL_HISTORY_MAX_COUNT) {
				boolean bDupFound = false;
				int i;
				for (i = 0; i < nCurrentID; i++)
					if (strToSave.equals(mAdapterHistory.getHistoryItem(i))) {
						bDupFound = true;
						break;
					}
				if (!bDupFound) {
					for (i = 0; i < LOCAL_HISTORY_MAX_COUNT - 1; i++)
						editor.putString("history_item" + i,
								mAdapterHistory.getHistoryItem(i + 1));
					editor.putString("history_item"
							+ (LOCAL_HISTORY_MAX_COUNT - 1), strToSave);
				} else {
					String strTmp;
					int c = 0;
					for (i = 0; i < LOCAL_HISTORY_MAX_COUNT; i++, c++) {
						strTmp = mAdapterHistory.getHistoryItem(i);
						if (strToSave.equals(strTmp)) {
							c--;
							continue;
						}
						editor.putString("history_item" + c, strTmp);
					}
					editor.putString("history_item"
							+ (LOCAL_HISTORY_MAX_COUNT - 1), strToSave);
				}
			} else {
				boolean bDupFound = false;
				String strTmp;
				for (int i = 0, c=0; i < nCurrentID; i++, c++) {
					strTmp = mAdapterHistory.getHistoryItem(i);
					if (strToSave.equals(strTmp)) {
						bDupFound = true;
						c--;
						continue;
					}
					editor.putString("history_item" + c, strTmp);
				}
				if (!bDupFound) {
					editor.putString("history_item" + nCurrentID, strToSave);
					nCurrentID++;
				} else
					editor.putString("history_item" + (nCurrentID - 1),
							strToSave);
				// Slots past the new count are removed so stale entries cannot reappear.
				for (int i = nCurrentID; i < LOCAL_HISTORY_MAX_COUNT; i++)
					editor.remove("history_item" + i);
			}	
			if (nCurrentID > LOCAL_HISTORY_MAX_COUNT)
				nCurrentID = 0;
			editor.putInt("history_count", nCurrentID);
			editor.commit();
			Util.LogD(TAG, "save history strWord = " + strWord);
			// The adapter reloads from preferences before the drop-down is rebuilt, so the new
			// word appears first.
			mAdapterHistory.loadHistory();
			setHistoryDropDownAdapter();
		}		
	}

	/**
	 * Clears the adapter and removes as many slots as the stored count says, then sets the count
	 * to 0.
	 */
	private void clearHistory() {
		HistoryAdapter adp = mAdapterHistory;
		adp.clearHistory();
		SharedPreferences.Editor editor = mSP.edit();
		int nHistoryToClear = mSP.getInt("history_count", 0);
		int i;
		for (i = 0; i < nHistoryToClear; i++) {
			editor.remove("history_item" + i);
		}
		editor.putInt("history_count", 0);
		editor.commit();
	}

	private void clearUpdateNotify() {
		NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nMgr.cancel(R.string.update);
	}

	/**
	 * Only clears the tab's pending flag; callers refresh the spinner and buttons afterwards.
	 */
	private void cancelProgress(int tabkey) {
		switch (tabkey) {
		case R.string.hotword:
			isSearchHotword = false;
			break;
		case R.string.picture:
			isSearchImage = false;
			break;
		case R.string.novel:
			isSearchNovel = false;
			break;
		case R.string.news:
			isSearchNews = false;
			break;
		}
	}

	/**
	 * Empties the voice suggestion list and restores the side button's search icon.
	 */
	private void hideVoiceIcon(){
		isVoiceRepeated = false;
		if(madapter != null){
			madapter.clear();
			madapter.notifyDataSetChanged();
			madapter.notifyDataSetInvalidated();
		}
		
		mvoicetext.setImageResource(R.drawable.btn_search_selector);
	}
	@Override
	public void onTabChanged(int tabKey) {
		Util.LogD(TAG, " tabKey = " + tabKey);		
		mCurrentTabKey = tabKey;
		closeProgress();

		if (mOldTabKey != tabKey) {
			Util.LogD(TAG1, "in onclick voicetext mebutonstatus="
					+ mebutonstatus);
			hideVoiceIcon();	
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchWord.getWindowToken(), 0);
			
			switch (mOldTabKey) {
			case R.string.hotword:
				mHotWordFrame.setVisibility(View.GONE);
				break;
			case R.string.picture:
				mImageFrame.setVisibility(View.GONE);
				break;
			case R.string.novel:
				mNovelFrame.setVisibility(View.GONE);
				break;
			case R.string.news:
				mNewsFrame.setVisibility(View.GONE);

				break;
			}

			mSearchWord.getText().toString();
			switch (tabKey) {
			case R.string.hotword:
				mHotWordFrame.setVisibility(View.VISIBLE);
				// The hot word list is built once from the stored text.
				if (!isHotwordListLoaded) {
					mAdapterHotWordList = new HotwordListAdapter(this, generateHotWordlList(mHotwordList));
					// Header views must be added before setAdapter on older ListView versions,
					// which otherwise throw.
					addTopName();
					mHotWordListWeb.setAdapter(mAdapterHotWordList);
					isHotwordListLoaded = true;
				}
	
				if (isSearchHotword)
					mProgressHotWord.setVisibility(View.VISIBLE);
				else
					mProgressHotWord.setVisibility(View.GONE);
				break;
			case R.string.picture:
				mImageFrame.setVisibility(View.VISIBLE);
				if (!isPictureListLoaded) {
					PicShow ps = generatePicturelList(mPicList);
					mAdapterText = new TextAdapter(this, ps.mTexts);
					mGridText.setAdapter(mAdapterText);
					mImageThumb.setTag(ps.mImageLinkedUrl);
					// The thumbnail loads asynchronously into mImageThumb, and mTaskSingle tracks
					// it so onDestroy can cancel it.
					if (ps.mImageShowUrl != null)
						mTaskSingle = new LoadSinglePhotoTask().execute(ps.mImageShowUrl);
					isPictureListLoaded = true;
				}
				mSearchWord.getText().toString();
				if (isSearchImage)
					mProgressImage.setVisibility(View.VISIBLE);
				else
					mProgressImage.setVisibility(View.GONE);
				break;
			case R.string.novel:
				mNovelFrame.setVisibility(View.VISIBLE);
				if (!isNovelListLoaded) {
					NovelList l = generateNovelList(mNovelList);
					setNovelListView(l);
					isNovelListLoaded = true;
				}
		
				if (isSearchNovel)
					mProgressNovel.setVisibility(View.VISIBLE);
				else
					mProgressNovel.setVisibility(View.GONE);
				break;
			case R.string.news:
				mNewsFrame.setVisibility(View.VISIBLE);
				if (!isNewsListLoaded) {
					// The news tab has no stored list. Each visit before a list reply arrives
					// sends another list request with an empty word.
					mSearcher.searchNews(getQueryUrl(URL_TYPE_NEWS_LIST_QUERY, ""));
					mProgressNews.setVisibility(View.VISIBLE);
					isSearchNews = true;
				}
				if (isSearchNews) {
					mProgressNews.setVisibility(View.VISIBLE);
				} else {
					mProgressNews.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
			// Applies the tab's current view choice before refreshButton reads it.
			showMutexViews(tabKey);
			mOldTabKey = tabKey;
			refreshButton();
		}

	}

	/**
	 * Slides the hot word frame in from 25 pixels left for a positive direction or 25 pixels right
	 * for a negative one, over 100 ms; zero does nothing.
	 */
	private void showAnimate(int nDirect) {
		if (nDirect != 0) {
			View tabFrame = mHotWordFrame;

			Animation a = new TranslateAnimation(nDirect > 0 ? -25 : 25, 0, 0, 0);
			a.setDuration(100);
			a.setStartOffset(0);
			a.setInterpolator(AnimationUtils.loadInterpolator(this,
					android.R.anim.accelerate_decelerate_interpolator));
			tabFrame.startAnimation(a);
		}
	}

	public boolean isShownLoadingDialog() {
		return mLoadingPageDialog == null ? false : mLoadingPageDialog
				.isShowing();
	}

	void closeLoadingDialog() {
		if (mLoadingPageDialog != null)
			mLoadingPageDialog.dismiss();
	}

	/**
	 * A new non-cancelable spinner dialog replaces the old reference. Its cancel button stops the
	 * first photo task and the current tab's load.
	 */
	void showLoadingDialog(String word) {
		if (mLoadingPageDialog != null) {
			mLoadingPageDialog = null;
		}
		mLoadingPageDialog = new ProgressDialog(this);
		mLoadingPageDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mLoadingPageDialog.setIcon(android.R.drawable.ic_dialog_info);
		String msg = getResources().getString(R.string.open_page);
		mLoadingPageDialog.setMessage(msg);
		mLoadingPageDialog.setCancelable(false);
		mLoadingPageDialog.setIndeterminate(true);

		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				if (mTask != null)
					mTask.cancel(true);
				mSearcher.stopLoad(mCurrentTabKey);
				refreshButton();
			}
		};
		mLoadingPageDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(R.string.cancel), l);
		mLoadingPageDialog.show();
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		// Trackball events are swallowed on the news tab while the welcome view is shown.
		if(mCurrentTabKey == R.string.news && findViewById(R.id.NewsWelcome).getVisibility()==View.VISIBLE){
			return true;
		}else
		return super.dispatchTrackballEvent(ev);
	}

	private void onGetHotWordOK(byte[] bf) {
		Util.LogE(TAG, "onGetHotWordOK  ============ ");
		// Parses the reply into page HTML plus paging links, which refreshButton and the paging
		// buttons read.
		mHotWordResult = Util.getHtmlHotWordFromBolongXml(new ByteArrayInputStream(bf));
		mHotWordWeb.clearView();
		mHotWordWeb.clearCache(false);
		mProgressHotWord.setVisibility(View.GONE);
		String htmlContent;
		try {
			// loadData needs percent-encoded text. URLEncoder turns spaces into '+' and literal
			// '+' into %2B, so turning '+' back into spaces restores only the spaces.
			htmlContent = URLEncoder.encode(mHotWordResult.webContent, UTF8).replaceAll("\\+", " ");
		} catch (Exception e) {
			e.printStackTrace();
			Util.showToast(this, R.string.wifi_fail);
			isSearchHotword = false;
			refreshButton();
			return;
		}
		mHotWordWeb.loadData(htmlContent, MINE, UTF8);
		// The result view is recorded even when another tab is current; onTabChanged shows it on
		// the next switch.
		setVisibleMutexView(R.string.hotword, WEB_VISIBLE);
		if (mCurrentTabKey == R.string.hotword) {
			showMutexViews(mCurrentTabKey);
		}
		isSearchHotword = false;
		refreshButton();
	}

	private void onGetHotWordListOK(byte[] bf) {
		Util.LogE(TAG, "onGetHotWordListOK ============ ");
		// The reply bytes are not read; the current tab is switched back to its list view.
		setVisibleMutexView(mCurrentTabKey, LIST_VISIBLE);
		isHotwordListLoaded = true;
	}

	/**
	 * Creates the news header once and adds it to the result list. Later calls only replace its
	 * text, which includes the last news query.
	 */
	private void addNewsTopName() {
		String info = getResources().getString(R.string.news_top, mOldNewsWorld);
		if (mNewsTopItem != null) mNewsTopItem.setText(info);
		else {
			mNewsTopItem = new TextView(this);
			mNewsTopItem.setBackgroundColor(Color.WHITE);
			mNewsTopItem.setTextColor(Constants.COLOR_TOP_TEXT_COLOR);
			mNewsTopItem.setText(info);
			mNewsTopItem.setTextSize(18);
			mNewsTopItem.setGravity(Gravity.CENTER_VERTICAL);
			ImageView line = new ImageView(this);
			line.setEnabled(false);
			line.setBackgroundColor(Constants.COLOR_TOP_LINE);
			line.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 1));
			LinearLayout layout = new LinearLayout(this, null);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(mNewsTopItem, 0);
			layout.addView(line, 1);
			layout.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			mNewsWeb.addHeaderView(layout);
		}
	}

	/**
	 * Adds the hot word title and divider rows once, before the adapter is set in onTabChanged.
	 */
	private void addTopName() {
		if (mTopItem == null)
		{
			mTopItem = new TextView(this);
			mTopItem.setBackgroundColor(Color.WHITE);
			mTopItem.setText(R.string.top_name);
			mTopItem.setTextColor(Constants.COLOR_TOP_TEXT_COLOR);
			mTopItem.setTextSize(18);
			mTopItem.setGravity(Gravity.CENTER);
			mTopItem.setLayoutParams(new AbsListView.LayoutParams(
																AbsListView.LayoutParams.FILL_PARENT,
																35));
			ImageView line = new ImageView(this);
			line.setEnabled(false);
			line.setBackgroundColor(Constants.COLOR_TOP_LINE);
			line.setLayoutParams(new AbsListView.LayoutParams(
																AbsListView.LayoutParams.FILL_PARENT,
																1));
			
			mHotWordListWeb.addHeaderView(mTopItem);
			mHotWordListWeb.addHeaderView(line);
		}
	}

	/**
	 * Same flow as onGetHotWordOK for the novel result web view.
	 */
	private void onGetNovelOK(byte[] bf) {
		Util.LogE(TAG, "onGetNovelOK  ");
		mNovelResult = Util.getHtmlHotWordFromBolongXml(new ByteArrayInputStream(bf));
		mNovelWeb.clearView();
		mProgressNovel.setVisibility(View.GONE);
		String htmlContent;
		try {
			htmlContent = URLEncoder.encode(mNovelResult.webContent, UTF8).replaceAll("\\+", " ");
		} catch (Exception e) {
			e.printStackTrace();
			Util.showToast(this, R.string.wifi_fail);
			isSearchNovel = false;
			refreshButton();
			return;
		}
		mNovelWeb.loadData(htmlContent, MINE, UTF8);
		setVisibleMutexView(R.string.novel, WEB_VISIBLE);
		if (mCurrentTabKey == R.string.novel) {
			showMutexViews(mCurrentTabKey);
		}
		isSearchNovel = false;
		refreshButton();
	}

	private void onGetNovelListOK(byte[] bf) {
		Util.LogE(TAG, "onGetNovelListOK ");
		// A parsed list replaces the adapter contents; the list view is marked on the current tab
		// and the novel flag cleared.
		NovelList lt = Util.getNovelListBolongXml(new ByteArrayInputStream(bf));
		setNovelListView(lt);
		
		isNovelListLoaded = true;
		setVisibleMutexView(mCurrentTabKey, LIST_VISIBLE);
		mProgressNovel.setVisibility(View.GONE);
		isSearchNovel = false;
	}

	/**
	 * The adapter is reused when it exists. A null or empty list shows the failure toast and
	 * leaves the previous list in place.
	 */
	private void setNovelListView(NovelList lt) {
		if (lt != null && lt.mNovels != null && lt.mNovels.length > 0) {
			if (mAdapterNovelList == null)
				mAdapterNovelList = new NovelListAdapter(this, lt.mNovels);
			else
				mAdapterNovelList.setList(lt.mNovels);
			mNovelListWeb.setAdapter(mAdapterNovelList);
			setVisibleMutexView(mCurrentTabKey, LIST_VISIBLE);
		} else {
			Util.showToast(this, R.string.wifi_fail);
		}
	}

	private void onGetNewsListOK(byte[] bf) {
		NewsList nl = Util.getNewsFromBolongXml(new ByteArrayInputStream(bf));
		isSearchNews = false;
		mProgressNews.setVisibility(View.GONE);
		// A failed parse shows the toast and disables paging. Because the welcome view may still
		// be visible, the three buttons are disabled here explicitly.
		if (nl == null || nl.mNews == null)  {
			Util.showToast(this, R.string.wifi_fail);
			refreshButton();
			setButtonEnable(mButtonHome, false);
			setButtonEnable(mButtonNextPage, false);
			setButtonEnable(mButtonPrePage, false);
		} else {
			setNewsListView(nl.mNews);
			setVisibleMutexView(mCurrentTabKey, LIST_VISIBLE);
			isNewsListLoaded = true;
			Util.LogE(TAG, "onGetNewsListOK ============ ");
			refreshButton();
		}
	}

	/**
	 * A non-null list fills the news list and hides the welcome view, so refreshButton stops
	 * returning early.
	 */
	private void setNewsListView(NewsItem[] nl) {
		if (nl == null) {
			Util.showToast(this, R.string.wifi_fail);
		} else {
			if (mAdapterNewsList == null)
				mAdapterNewsList = new NewsListAdapter(this, nl, 1);
			else
				mAdapterNewsList.setNewsList(nl);
			initList(mNewsListWeb, mAdapterNewsList);
			findViewById(R.id.NewsWelcome).setVisibility(View.GONE);
		}
	}

	private void onGetNewsOK(byte[] bf) {
		Util.LogE(TAG, "onGetNewsOK htmlContent ============ ");
		// A reply has three outcomes: a parse failure toast, a not-found text, or a list shown in
		// the result view with its header.
		mNewsListContainer = Util
				.getNewsFromBolongXml(new ByteArrayInputStream(bf));
		NewsItem[] newslist = null; 
		if( mNewsListContainer == null )
		{
			Util.showToast(this, R.string.wifi_fail);
			isSearchNews = false;
			mProgressNews.setVisibility(View.GONE);
			refreshButton();
			return;
		}
		if( mNewsListContainer.notfound != null )
		{
			mNotFoundNews.setText(mNewsListContainer.notfound);
			setVisibleMutexView(R.string.news, NOT_FOUNT_VISIBLE);
			if (mCurrentTabKey == R.string.news) {
				showMutexViews(mCurrentTabKey);
			}
		}else 
			{
			newslist = mNewsListContainer.mNews; 
			if(newslist == null || newslist.length <= 0)
			{
				Util.showToast(this, R.string.wifi_fail);
				isSearchNews = false;
				mProgressNews.setVisibility(View.GONE);
				refreshButton();
				return;
			}
			if (mAdapterNew == null)
			{
				mAdapterNew = new NewsListAdapter(this, newslist, 1);
			}
			else
				mAdapterNew.setNewsList(newslist);
			// The header is added before setAdapter, as older ListView versions require.
			addNewsTopName();
			mNewsWeb.setAdapter(mAdapterNew);
			
			setVisibleMutexView(R.string.news, WEB_VISIBLE);
			if (mCurrentTabKey == R.string.news) {
				showMutexViews(mCurrentTabKey);
			}
		}
		isSearchNews = false;
		mProgressNews.setVisibility(View.GONE);
		refreshButton();
	}

	/**
	 * A not-found text replaces the grid; otherwise the page's thumbnails are downloaded into the
	 * emptied grid, and the last photo task ends the progress.
	 */
	private void onGetImageOK(byte[] bf) {
		// Parses the picture page; mPcList is replaced so paging and downloads use the new links
		// and pictures.
		PicList pl = Util.getImageFromBolongXml(new ByteArrayInputStream(bf));
		if (pl == null) {
			Util.showToast(this, R.string.wifi_fail);
			isSearchImage = false;
			mProgressImage.setVisibility(View.GONE);
			refreshButton();
			return;
		}
		mPcList = pl;
		if (pl.nofound != null) {
			mNotFoundImage.setText(pl.nofound);
			setVisibleMutexView(R.string.picture, NOT_FOUNT_VISIBLE);
			isSearchImage = false;
			mProgressImage.setVisibility(View.GONE);
		} else {
			// Thumbnails are downloaded into the emptied grid; the progress stays until
			// LoadPhotosTask finishes.
			clearBitmaps();
			downloadImage();
			setVisibleMutexView(R.string.picture, WEB_VISIBLE);
		}
		if (mCurrentTabKey == R.string.picture) {
			showMutexViews(mCurrentTabKey);
		}
		refreshButton();
	}

	/**
	 * The picture spinner shows only on the picture tab while any of the three photo tasks exists.
	 */
	private void showImageProgress() {
		if( mCurrentTabKey != R.string.picture )
			mProgressImage.setVisibility(View.GONE);
		else if( mTask == null && mTask1 == null && mTask2 == null )
			mProgressImage.setVisibility(View.GONE);
		else
			mProgressImage.setVisibility(View.VISIBLE);
	}
	/**
	 * Cancels each running photo task and clears its field; a finishing task then sees a null
	 * mTask and leaves the progress alone.
	 */
	private void stopDownloadImage() {
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
		if (mTask1 != null) {
			mTask1.cancel(true);
			mTask1 = null;
		}
		if (mTask2 != null) {
			mTask2.cancel(true);
			mTask2 = null;
		}
	}
		

	private UserTask<?, ?, ?> mTask;
	private UserTask<?, ?, ?> mTask1;
	private UserTask<?, ?, ?> mTask2;

	/**
	 * Three or more pictures are split across three tasks, with the last taking the remainder. For
	 * example 10 pictures give ranges 0–3, 3–6 and 6–10, while 2 pictures use one task for 0–2.
	 */
	private void downloadImage() {
		int count = mPcList.mPictures.size();
		int tap = count / 3;
		if (tap >= 1) {
			int start = 0;
			mTask = new LoadPhotosTask(start, start + tap).execute(mPcList);
			start += tap;
			mTask1 = new LoadPhotosTask(start, start + tap).execute(mPcList);
			start += tap;
			mTask2 = new LoadPhotosTask(start, count).execute(mPcList);
		} else
			mTask = new LoadPhotosTask(0, count).execute(mPcList);
	}
	
	
	@Override
	protected void onStart() {
		isOnScreen = true;
		super.onStart();
	}

	/**
	 * Thumbnails larger than the grid's cell width w are scaled by min(w/bw, w/bh), keeping the
	 * aspect ratio. For example 200 × 100 in a 100 cell gives 100 × 50.
	 */
	private void addPicture(LoadedPhoto... value) {
		ImageView image = (ImageView) mInflater.inflate(
				R.layout.xgrid_item_photo, null, false);
		Bitmap b = value[0].mBitmap;
		float bw = b.getWidth();
		float bh = b.getHeight();
		float w = mImageGrid.getChildWidth();
		if( bw > w || bh > w )
		{
			float bs;
			if( w / bw >= w / bh )
				bs = w / bh;
			else
				bs = w / bw;
			Util.LogD(TAG, "bw = " + bw + " bh = " + bh+"  w = "+w+" scale = "+bs);
			Bitmap b2 = Bitmap.createScaledBitmap(b, (int)(bw * bs), (int)(bh * bs),false);
			image.setImageBitmap(b2);
		}
		else
			image.setImageBitmap(b);
		// The negative id and LoadedPhoto tag let onClick open the picture viewer.
		image.setId(value[0].mPhotoId);
		Util.LogD(TAG, "addPicture id  " + image.getId());
		
		image.setTag(value[0]);
		image.setFocusable(true);
		image.setOnClickListener(this);
		image.setOnFocusChangeListener(mFocusChange);
		mImageGrid.addView(image);
	}

	/**
	 * Focused thumbnails get an orange background and lose it when focus moves.
	 */
	View.OnFocusChangeListener mFocusChange = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				v.setBackgroundColor(0xFFFF9900);
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	};

	/**
	 * Ignored while a picture search is pending or when there is no next link; otherwise the link
	 * is cleaned, the UA string appended and the download restarted.
	 */
	private void onNextPage() {
		if (isSearchImage)
			return;

		String url = mPcList.nextPage;
		if (url == null || url == null)
			return;
		url = url.substring(url.indexOf("_") + 1);
		url = url + "&" + Util.getUaString(this);

		Util.LogD(TAG, "BackPage url = " + url);
		stopDownloadImage();
		mSearcher.searchImage(url);
		mProgressImage.setVisibility(View.VISIBLE);
		isSearchImage = true;
	}

	/**
	 * Mirror of onNextPage using the previous page link.
	 */
	private void onBackPage() {
		if (isSearchImage)
			return;
		String url = mPcList.prePage;
		if (url == null || url == null)
			return;
		url = url.substring(url.indexOf("_") + 1);
		url = url + "&" + Util.getUaString(this);
		Util.LogD(TAG, "prePage url = " + url);
		stopDownloadImage();
		mSearcher.searchImage(url);
		mProgressImage.setVisibility(View.VISIBLE);
		isSearchImage = true;
	}

	/**
	 * Starts a layout animation whose end, in onAnimationEnd, clears the grid and loads a page
	 * according to mDirect.
	 */
	private void animateAndLoadPhotos(LayoutAnimationController animation) {
		mImageGrid.setLayoutAnimationListener(this);
		mImageGrid.setLayoutAnimation(animation);
		mImageGrid.invalidate();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		Util.LogD(TAG, "onAnimationEnd=======");
		mImageGrid.setLayoutAnimationListener(null);
		mImageGrid.setLayoutAnimation(null);
		mImageGrid.removeAllViews();

		if (mDirect == 1) {		
			String url = mPcList.nextPage;
			if (url == null )
				return;
			if (url != null) {
				url = url.substring(url.indexOf("_") + 1);
				url  = url + "&" + Util.getUaString(this);
				Util.LogD(TAG, "BackPage url = " + url);
				mSearcher.searchImage(url);
				mProgressImage.setVisibility(View.VISIBLE);
				isSearchImage = true;
			}
		} else if (mDirect == 0) {		
			String url = mPcList.prePage;
			if (url == null )
				return;
			if (url != null) {
				url = url.substring(url.indexOf("_") + 1);
				url  = url + "&" + Util.getUaString(this);
				Util.LogD(TAG, "prePage url = " + url);
				mSearcher.searchImage(url);
				mProgressImage.setVisibility(View.VISIBLE);
				isSearchImage = true;
			}
		}
	}

	private void clearBitmaps() {
		mImageGrid.removeAllViews();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * Clears all four pending flags and spinners so every tab can search again.
	 */
	private void onNetWorkDisconnect() {
		closeProgress();
		
		stopDownloadImage();
		isSearchHotword = false;
		isSearchImage = false;
		isSearchNews = false;
		isSearchNovel = false;
		refreshButton();
	}

	@Override
	public void onSearchFinished(int msg, byte[] bf) {
		// The loading dialog is closed for every reply except picture results.
		if (msg != 14) {
			closeLoadingDialog();
		}
		// Manager codes: 0 hot word page, 2 hot word list, 4 novel page, 6 novel list, 8 news
		// page, 10 news list, 14 pictures and 16 network loss.
		switch (msg) {
		case 0: {
			onGetHotWordOK(bf);
		}
			break;
		case 2: {
			onGetHotWordListOK(bf);
		}
			break;
		case 4: {
			onGetNovelOK(bf);
		}
			break;
		case 6: {
			onGetNovelListOK(bf);
		}
			break;
		case 8: {
			onGetNewsOK(bf);
		}
			break;
		case 10: {
			onGetNewsListOK(bf);
		}
			break;
		case 14: {
			onGetImageOK(bf);
		}
			break;
		case 16:{
			onNetWorkDisconnect();			
		}
		break;
		default:
			break;
		}
	}

	/**
	 * The toast text depends on the current tab; other tabs pass an empty text.
	 */
	public void openBrowser(Context ctx, String url) {
		String toast = "";
		switch (mCurrentTabKey) {
		case R.string.hotword:
			toast = getString(R.string.display_web);
			break;
		case R.string.recommend:
			toast = getString(R.string.display_recommends);
			break;
		case R.string.novel:
			toast = getString(R.string.display_novel);
			break;
		case R.string.news:
			toast = getString(R.string.display_news);
			break;
		default:
		}
		Util.openSystemBrowser(ctx, url, toast);
	}

	public void onHtmlClick(String outText, String url) {
	}

	/**
	 * Web links open in the system browser. The back-index link acts like the back key. Other
	 * "_"-prefixed links drop the prefix, gain a '?' if they have none and get the UA string, then
	 * go to the manager for the tab whose base URL they contain. For example "_A" becomes "A?&"
	 * plus UA.
	 */
	private void searchByUrl(String url) {
		String strUrl = url + "";
		if ( strUrl.startsWith("http://") || strUrl.startsWith("https://")) {
			openBrowser(this, strUrl);
		}
		else if (strUrl.equals("_http://backindex")) {
			onKeyBack();
		} else if (strUrl.startsWith("_http://")) {
			Util.LogD(TAG, "shouldOverrideUrlLoading old url = " + strUrl);

			int index = strUrl.indexOf('_'); // remove extra '_' prefix
			strUrl = strUrl.substring(index + 1);
			index = strUrl.indexOf('?');
			if (-1 == index)
				strUrl += "?";
			String newurl = strUrl + "&" + Util.getUaString(this);
			Util.LogD(TAG, "newurl = " + newurl);
			if (newurl.contains(Constants.NOVEL_LIST_URL)
					|| newurl.contains(Constants.NOVEL_QUERY_URL)) {
				mSearcher.searchNovel(newurl);
			} else if (newurl.contains(Constants.NEWS_LIST_URL)
					|| newurl.contains(Constants.NEWS_QUERY_URL)) {
				mSearcher.searchNews(newurl);
			} else if (newurl.contains(Constants.HOTWORD_LIST_QUER_URL)
					|| newurl.contains(Constants.HOTWORD_QUER_URL)) {
				mSearcher.searchHotWord(newurl);
			}
		}
	}

	private WebViewClient wvclient = new BaiduWebViewClient(this) {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Util.LogD(TAG, "shouldOverrideUrlLoading url = " + url);
			searchByUrl(url);
			return true; // the link is handled by searchByUrl, not by the web view
		}
	};

	/**
	 * Requests focus when the page finishes loading so key navigation moves into it.
	 */
	private class ChromeClientCallback extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			Util.LogD(TAG, "ChromeClientCallback  progress = " + newProgress);
			if (newProgress >= 100) {
				view.requestFocus();
			}
		}
	}

	ChromeClientCallback mcb = new ChromeClientCallback();

	/**
	 * Back is always consumed: it closes the popup if open, otherwise onKeyBack returns to the
	 * list or asks to exit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Util.LogD(TAG, "+++++++++++++++++keyCode is:" + keyCode);
		boolean bRet;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			Util.LogD(TAG, "onKeyDown KEYCODE_BACK");
			if (null != menu && menu.isShowing()) {
				menu.closePopupWindow();
				bRet = true;
			} else {
				onKeyBack();
				bRet = true;
			}

		}
			break;		
		default:
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

	/**
	 * Only a result view with no pending request follows its next link, with a leading "_" dropped
	 * and the UA string appended; the picture tab delegates to onNextPage.
	 */
	void onButtonNext() {
		String url;
		MutexView v = mMutexViews.get(mCurrentTabKey);
		switch (mCurrentTabKey) {
		case R.string.hotword:
			if( v.showID == WEB_VISIBLE && !isSearchHotword )
			{
				url = mHotWordResult.nextPage;
				if (url == null)
					break;
				if (url.startsWith("_"))
					url = url.substring(url.indexOf("_") + 1);
				url = url + "&" + Util.getUaString(this);
				Util.LogD(TAG, "onButtonNext hotword= " + url);
				mProgressHotWord.setVisibility(View.VISIBLE);
				isSearchHotword = true;
				mSearcher.searchHotWord(url);
			}
			break;
		case R.string.picture:
			if( v.showID != LIST_VISIBLE )
				onNextPage();
			break;
		case R.string.novel:
			if( v.showID == WEB_VISIBLE && !isSearchNovel )
			{
				url = mNovelResult.nextPage;
				if (url == null)
					break;
				if (url.startsWith("_"))
					url = url.substring(url.indexOf("_") + 1);
				url = url + "&" + Util.getUaString(this);
				Util.LogD(TAG, "onButtonNext novel= " + url);
				mSearcher.searchNovel(url);
				mProgressNovel.setVisibility(View.VISIBLE);
				isSearchNovel = true;
			}
			break;
		case R.string.news:
			if( v.showID == WEB_VISIBLE && !isSearchNews)
			{
				url = mNewsListContainer.nextPage;
				if (url == null)
					break;
				if (url.startsWith("_"))
					url = url.substring(url.indexOf("_") + 1);
				url = url + "&" + Util.getUaString(this);
				Util.LogD(TAG, "onButtonNext news = "+url);
				mSearcher.searchNews(url);
				mProgressNews.setVisibility(View.VISIBLE);
				isSearchNews = true;
			}
			break;
		}
		refreshButton();
	}

	/**
	 * Mirror of onButtonNext using the previous page link.
	 */
	void onButtonPrepage() {
		String url;
		MutexView v = mMutexViews.get(mCurrentTabKey);
		switch (mCurrentTabKey) {
		case R.string.hotword:
			if(v.showID == WEB_VISIBLE && !isSearchHotword)
			{
				url = mHotWordResult.prePage;
				if (url == null)
					return;
				if (url.startsWith("_"))
					url = url.substring(url.indexOf("_") + 1);
				url = url + "&" + Util.getUaString(this);
				Util.LogD(TAG, "onButtonPrepage hotword= " + url);
				mSearcher.searchHotWord(url);
				mProgressHotWord.setVisibility(View.VISIBLE);
				isSearchHotword = true;
			}
			break;
		case R.string.picture:
			if( v.showID != LIST_VISIBLE )
				onBackPage();
			break;
		case R.string.novel:
			if( v.showID == WEB_VISIBLE && !isSearchNovel )
			{
				url = mNovelResult.prePage;
				if (url == null)
					return;
				if (url.startsWith("_"))
					url = url.substring(url.indexOf("_") + 1);
				url = url + "&" + Util.getUaString(this);
				Util.LogD(TAG, "onButtonPrepage novel= " + url);
				mSearcher.searchNovel(url);
				mProgressNovel.setVisibility(View.VISIBLE);
				isSearchNovel = true;
			}
			break;
		case R.string.news:
			if( v.showID == WEB_VISIBLE && !isSearchNews )
			{
				url = mNewsListContainer.prePage;
				if (url == null)
					return;
				if (url.startsWith("_"))
					url = url.substring(url.indexOf("_") + 1);
				url = url + "&" + Util.getUaString(this);
				Util.LogD(TAG, "onButtonPrepage news= " + url);
				mSearcher.searchNews(url);
				mProgressNews.setVisibility(View.VISIBLE);
				isSearchNews = true;
			}
			break;
		}
	}

	/**
	 * Returns the current tab to its list view and clears the box; on the picture tab it also
	 * empties the grid and cancels downloads.
	 */
	void onButtonHome() {
		Util.LogD(TAG, "onButtonHome mCurrentTabKey = " + mCurrentTabKey);
		MutexView v = mMutexViews.get(mCurrentTabKey);
		if( v.showID != LIST_VISIBLE )
		{
			if (mCurrentTabKey == R.string.picture) {
				clearBitmaps();
				mDirect = -1;
				stopDownloadImage();
				isSearchImage = false;
			}
			hideVoiceIcon();	
			mSearchWord.setText("");
			v.showID = LIST_VISIBLE;
			v.show();
		}
		mProgressImage.setVisibility(View.GONE);
		refreshButton();
	}


	/**
	 * On the list view it asks to exit; otherwise it resets the box, button state and spinners and
	 * shows the list.
	 */
	void onKeyBack() {
		Util.LogD(TAG, "onKeyBack mCurrentTabKey = " + mCurrentTabKey);
		if (mCurrentTabKey == R.string.picture) {
			clearBitmaps();
			mDirect = -1;
			stopDownloadImage();
			isSearchImage = false;
		}
		MutexView v = mMutexViews.get(mCurrentTabKey);
		if( v.showID == LIST_VISIBLE )
			showDialog(DIALOG_EXIT_APP);
		else {
			mSearchWord.setText("");
			if(madapter != null){
				madapter.clear();
				madapter.notifyDataSetChanged();
				madapter.notifyDataSetInvalidated();
			}
			
			mvoicetext.setImageResource(R.drawable.btn_search_selector);
			mebutonstatus = ENUM_BUTTON_STATUS.ENUM_VOICE_TOUCH;
			v.showID = LIST_VISIBLE;
			closeProgress();
			v.show();
			refreshButton();
		}
	}
	
	/**
	 * Applies the tab's recorded view choice.
	 */
	private void showMutexViews(int tabkey) {
		Integer key = new Integer(tabkey);
		MutexView v = mMutexViews.get(key);
		v.show();
	}

	/**
	 * Only records the choice; showMutexViews applies it.
	 */
	private void setVisibleMutexView(int tabkey, int visibleID) {
		Integer key = new Integer(tabkey);
		MutexView v = mMutexViews.get(key);
		v.showID = visibleID;
	}
	
	/**
	 * Refreshes the update panel when the update status broadcast arrives while the activity is
	 * resumed.
	 */
	private class UpdateStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			if (i.getAction().equals("{25E70921-A4CC-4822-892E-0F53999C0568}")) {
				refreshUpdatePanel();
			}
		}
	}
	
	/**
	 * The back key removes the popup view from the window manager; returning false lets the key
	 * continue.
	 */
	public void setPopViewListener(View popview) {
		popview.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Util.LogD(TAG, "onKey = " + keyCode);
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					mWM.removeView(popview);
					break;
				}
				return false;
			}
		});
	}

	/**
	 * With k == -1 it searches the text from before the last edit, otherwise the box text;
	 * position goes under the mSearchFlag key.
	 */
	private void doLocalSearch(int position,int k) {
		String keyWord = "";
		if (k==-1) {
			keyWord=mKeyWord;
		}else {
			keyWord=mSearchWord.getText().toString();
		}
		
		Intent intent = new Intent();
		ComponentName comp = new ComponentName("com.baidu.search","com.baidu.search.LocalSearchActivity");
		intent.setComponent(comp);
		intent.putExtra(mQuery, keyWord);
		intent.putExtra(mSearchFlag, position);
		startActivityForResult(intent, 0);
	}
		

	/**
	 * Menu entries 0 and 1 pick the suggestion mode and logo icon, where mode 0 appends the
	 * local-result row. Other entries start a local search.
	 */
	@Override
	public void onMenuClicked(int flag) {
		Util.LogD(TAG1,"=========In onMenuClicked"+flag);
		if (flag == 0) {
			mFlag=0;
			mLogoBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.localsearch_web, 0, 0, 0);
			return;
		}else if (flag==1) {
			mFlag=1;
			mLogoBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.corpus_icon_web_mdpi, 0, 0, 0);
			return;
		}
		else {
			doLocalSearch(flag,0);
			
		}
	}
	
	/**
	 * The popup is created on first use and reused afterwards.
	 */
	private void showPopupMenu() {
		if (menu == null) {
			menu = new PopupMenu(this, mLogoBtn,this);
		}
		menu.foldPopupWindow();
	}
    
    /**
     * Parsed result page: HTML for the web view and its paging links.
     */
    public static class WebContainer
    {
    	public String webContent = null;
    	public String prePage = null;
    	public String nextPage = null;
    }
	/**
	 * Default picture tab content: caption links plus one thumbnail and its link.
	 */
	public static class PicShow {
		public ArrayList<LinkedText> mTexts = new ArrayList<LinkedText>();
		public String mImageShowUrl;
		public String mImageLinkedUrl;

		public void clear() {
			mTexts.clear();
			mImageShowUrl = null;
			mImageLinkedUrl = null;
		}
	}

	/**
	 * The three-argument form also carries a search count, as stored hot word lists do.
	 */
	public static class LinkedText {
		public String mDescription;
		public String mUrl;
		public Bitmap mIndicater;
		public String mSrchs;

		public LinkedText(String des, String url) {
			mDescription = des;
			mUrl = url;
		}
		public LinkedText(String des, String url,String srch) {
			mDescription = des;
			mUrl = url;
			mSrchs = srch;
		}
	}

	/**
	 * One picture entry; the thumbnail is downloaded and the rest passed to the viewer.
	 */
	public static class PictureUrl {
		String mThumbUrl = "";
		String mFullPicUrl = "";
		String mHw = "";
		String mSize = "";	
		public PictureUrl() {
		}
		
		public PictureUrl(String thumb, String fullpath,String hw, String size) {
			mThumbUrl = thumb;
			mFullPicUrl = fullpath;
			mHw = hw;
			mSize = size;
		}
	}

	/**
	 * A non-null nofound means the server returned a not-found page instead of pictures.
	 */
	public static class PicList {
		public ArrayList<PictureUrl> mPictures = new ArrayList<PictureUrl>();

		public String nextPage = null;
		public String prePage = null;

		public String nofound = null;

		public void clear() {
			mPictures.clear();
			nextPage = null;
			prePage = null;
			nofound = null;
		}
	}

	/**
	 * A downloaded thumbnail with its negative view id and viewer details.
	 */
	private static class LoadedPhoto {
		Bitmap mBitmap;
		String mHw = "";
		String mSize = "";
		int mPhotoId;
		String mThumbUrl;
		String mFullPath;
		LoadedPhoto(Bitmap bitmap, int id, String thUrl,String fullUrl, String hw, String size) {
			mBitmap = bitmap;
			mPhotoId = id;
			mThumbUrl = thUrl;
			mFullPath = fullUrl;
			mHw = hw;
			mSize = size;
		}
	}

	/**
	 * show makes only the view at showID visible. Null entries are skipped, and an index outside
	 * the array hides every view.
	 */
	class MutexView {
		public int showID = LIST_VISIBLE;
		public View[] mViews;
		
		public MutexView(View[] views) {
			mViews = views;
		}
		
		public void show() {
			for (int i=0; i<mViews.length; i++) {
				if (mViews[i] != null)
					if (i == showID)
						mViews[i].setVisibility(View.VISIBLE);
					else
						mViews[i].setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Downloads thumbnails for the range mStart to mEnd, publishing each to the UI thread and
	 * stopping early when cancelled.
	 */
	private class LoadPhotosTask extends
			UserTask<PicList, LoadedPhoto, PicList> {
		private final Random mRandom = new Random();
		private int mStart;
		private int mEnd;

		private LoadPhotosTask(int start, int end) {
			mStart = start;
			mEnd = end;
		}

		@Override
		public PicList doInBackground(PicList... params) {
			isRunning = true;
			PicList list = params[0];
			list.mPictures.size();
			Util.LogD(TAG,"doInBackground ============================================ mStart = "+mStart+"  mEnd = "+mEnd);
			for (int i = mStart; i < mEnd && !isCancelled(); i++) {
				String url = list.mPictures.get(i).mThumbUrl;
				String fullUrl = list.mPictures.get(i).mFullPicUrl;
				String hw = list.mPictures.get(i).mHw;
				String size = list.mPictures.get(i).mSize;
				Bitmap bitmap = mSearcher.loadPhotoBitmap(url, true);
				Util.LogD(TAG, "doInBackground  getbitmap url = " + url);
				if (!isCancelled() && bitmap != null) {				
					// Id -i - 1 stays negative and distinct per picture; for example i = 5 gives
					// -6.
					publishProgress(new LoadedPhoto(bitmap, -i - 1, url, fullUrl, hw, size));
				}
			}
			return list;
		}

		@Override
		public void onProgressUpdate(LoadedPhoto... value) {
			addPicture(value);
		}

		@Override
		public void onPostExecute(PicList result) {
			Util.LogD(TAG, " LoadPhotosTask onPostExecute=============");
			isRunning = false;
			// Progress ends when one task is used and it has finished, or when all three tasks
			// have finished. If mTask was cleared by stopDownloadImage, nothing changes.
			if( mTask != null && 
			   (!mTask.isRunning &&
			   (mTask1 == null || mTask2 == null) ||
			    mTask1 != null && mTask2 != null &&
			    !mTask.isRunning &&
			    !mTask1.isRunning &&
			    !mTask2.isRunning))
			{
				mProgressImage.setVisibility(View.GONE);
				isSearchImage = false;
			}
			refreshButton();
		}
	}
	
	private UserTask<?, ?, ?> mTaskSingle;
	/**
	 * Downloads the picture tab's default thumbnail and clears mTaskSingle when done.
	 */
	private class LoadSinglePhotoTask extends
			UserTask<String, Bitmap, String> {
		@Override
		public String doInBackground(String... params) {
			String url = params[0];
			Bitmap bitmap = mSearcher.loadPhotoBitmap(url, true);
			Util.LogD(TAG, "LoadSinglePhotoTask  getbitmap url = " + url);
			if (!isCancelled() && bitmap != null) {				
				publishProgress(bitmap);
			}
			return url;
		}

		@Override
		public void onProgressUpdate(Bitmap... value) {
			mImageThumb.setImageBitmap(value[0]);
		}

		@Override
		public void onPostExecute(String result) {
			Util.LogD(TAG, "LoadSinglePhotoTask onPostExecute=============");
			mTaskSingle = null;
		}
	}
	
	private UserTask<?, ?, ?> mTask3;

	/**
	 * Finishes the activity when the shutdown broadcast arrives.
	 */
	private class shutdownreceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			if (i.getAction().equals("com.baidu.search.shutdown")) {
				Util.LogD(TAG, "Constants.ACTION_SHUTDOWN");
				try {
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Holds the context for the anonymous subclass in wvclient.
	 */
	public class BaiduWebViewClient extends WebViewClient {
		Context mContext;

		BaiduWebViewClient(Context main) {
			mContext = main;
		}
	}
}
