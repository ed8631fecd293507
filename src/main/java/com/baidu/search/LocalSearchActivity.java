/*
 * Searches the device's own data (applications, contacts, music and SMS/MMS messages) for the text
 * typed into one box, and shows the matches in a list. At creation, LoadAppDataTask fetches
 * applications, contacts and messages from ProviderCenter off the UI thread. setAppData then
 * stores every list, builds a number-to-name contact map and picks the adapter that matches mFlag,
 * the category chosen from the popup menu. doSearch filters the current adapter's items by
 * case-insensitive substring each time the text changes, once isDataLoaded is set. Taps start the
 * matching app, contact, track or conversation. The Back key, choosing web search, or clearing the
 * box in mode 0 hands the typed word back to BaiduSearch as the activity result.
 */
package com.baidu.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.provider.MediaStore.Audio;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.baidu.search.adapter.LocalSearchAdapter;
import com.baidu.search.adapter.LocalSearchSelectorAdapter;
import com.baidu.search.controls.OnPopupMenuListener;
import com.baidu.search.controls.PopupMenu;
import com.baidu.search.other.ProviderCenter;
import com.baidu.search.other.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class LocalSearchActivity extends ListActivity implements
		OnClickListener, OnKeyListener, OnItemClickListener, OnPopupMenuListener {
	private static final String TAG = "LocalSearchActivity";
	/**
	 * Message codes for mHandler; only MESSAGE_LOADED carries data, a MessageBean in msg.obj.
	 */
	private static final int MESSAGE_REQUEST_LOADING = 0;
	private static final int MESSAGE_REQUEST_FINISHED = 1;
	private static final int MESSAGE_LOADED = 2;
	private static final int REFRESH_MUSICORAPP = 3;
	/**
	 * Upper limit on the search box, enforced by the InputFilter.LengthFilter set in initView.
	 */
	private static final int MAX_LENGTH = 38;
	/**
	 * Column order matters: importMusicsByBackThread reads index 0 as the id, 1 as the title and 2
	 * as the artist.
	 */
	static final String[] MUSIC_PROJECTION = new String[] { Audio.Media._ID, // 0
			Audio.Media.TITLE, // 1
			Audio.Media.ARTIST, // 2

	};

	/**
	 * Trimmed search text; doSearch matches nothing while it is empty.
	 */
	private String mKeyWord = "";

	/**
	 * Category shown in the list: 0 all, 1 web, 2 applications, 3 contacts, 4 music, 5 messages,
	 * as mapped by setButtonImageFromFlag and onMenuClicked.
	 */
	private int mFlag = 0;

	private boolean bNew = false;

	private static final int DIALOG_LOCAL_SEARCH = 1;

	private EditText mSearchWord;

	private Button mIcon;

	private TextView mEmptyText;

	/**
	 * Adapter whose items doSearch filters; it is replaced whenever the category changes.
	 */
	private LocalSearchAdapter mAdapter;

	/**
	 * Adapter over the combined list that setAppData builds from all categories, used in mode 0.
	 */
	private LocalSearchAdapter mAdapter_all;
	private LocalSearchAdapter mSearchAdapter;
	private LocalSearchAdapter mApplicationAdapter;
	private LocalSearchAdapter mContactAdapter;
	private LocalSearchAdapter mMusicAdapter;
	private LocalSearchAdapter mMmsAdapter;

	private ListView listView;
	/**
	 * Stays false until loaded data arrives through setAppData or MESSAGE_LOADED; until then
	 * typing does not run doSearch.
	 */
	private boolean isDataLoaded = false;
	private Thread loadDataThread;

	/**
	 * Bundle keys under which onSaveInstanceState stores mFlag and mKeyWord for onCreate to
	 * restore.
	 */
	private static final String ORIGINAL_CONTENT = "current_flag";
	private static final String KEYWORD = "current_mKeyWord";

	private int current_flag = 0;
	private String action = "";
    private boolean hasFooter = false;
	private FrameLayout refresh_layout;
	private boolean firstIn = false;
	private boolean viewMs = false;
	/**
	 * Set in onDestroy so that mHandler drops any load result that arrives after the activity is
	 * gone.
	 */
	private boolean exited = false;
	private PopupMenu menu = null;
	Toast mT = null;
	/**
	 * True for the 2000 ms after the "already loaded" toast, so repeated taps do not stack toasts.
	 */
	private boolean showToast = false;
	/**
	 * Device model string, compared with the two model names below to pick device-specific URIs
	 * and components.
	 */
	String mEndProd = Build.MODEL;
	private static char[] chars = new char[] { ',', '.', '/', '\\', '~', '!',
			'@', '#', '$', '%', '^', '&', '*', '(', ')', '_', '-', '=', '+',
			'|', '`', '?', '<', '>',
			';', ':', '\'', '\"', '[', ']', '{', '}' };
	private static String Device_HTC = "HTC Desire";
	private static String Device_HTC_TA = "HTC Tattoo";
	/**
	 * Column lists for the draft, SMS and MMS queries; the import methods read the columns by
	 * these positions.
	 */
	String[] MS_PROJECTION = new String[] { "thread_id" };
	String[] SMS_PROJECTION = new String[] { "thread_id", "address", "body",
			"person" };
	String[] MMS_PROJECTION = new String[] { "_id", "thread_id", "sub" };
	private View footerView;

	protected void hideInputMethod() {
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (mgr != null) {
			mgr.hideSoftInputFromWindow(mSearchWord.getWindowToken(), 0);
		}
	}

	/**
	 * Closes an open popup menu first, then picks an action by mFlag. In mode 0 each item carries
	 * its own category and handlerClick dispatches on it; in the other modes mFlag decides. Any
	 * exception is printed and swallowed, so a failed launch leaves the list as it is.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (menu != null) {
			if (menu.isShowing()) {
				menu.closePopupWindow();
			}
		}
		try {
			if (mFlag == 0) {
				handlerClick(position);
			} else

			if (mFlag == 2 && searchItems != null
					&& searchItems.get(position) != null
					&& searchItems.get(position).comp != null) {
				// A launcher entry that points back at BaiduSearch only shows a toast, so this
				// search screen is not started from itself.
				if (searchItems
						.get(position)
						.comp
						.getClassName()
						.equals("com.baidu.search.BaiduSearch") == true) {
					showAppLoadedTost();

				} else {

					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setComponent(searchItems.get(position).comp);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}

			// Contacts mode: opens the legacy People row whose id is the item's itemId.
			if (mFlag == 3 && searchItems != null
					&& searchItems.get(position) != null) {

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(People.CONTENT_URI + "/"
						+ searchItems.get(position).itemId));
				startActivity(intent);
			}

			// Music mode: views the external audio row for the item's itemId.
			if (mFlag == 4 && searchItems != null
					&& searchItems.get(position) != null) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);

				intent.setData(Uri
						.parse(Audio.Media.EXTERNAL_CONTENT_URI
								+ "/"
								+ searchItems.get(position).itemId));
				startActivity(intent);

			}

			// Messages mode: itemId holds the thread id, text1 the shown address and text2 the
			// body or subject.
			if (mFlag == 5 && searchItems != null
					&& searchItems.get(position) != null) {
				Intent intent = new Intent();
				ComponentName comp = new ComponentName("com.android.mms",
						"com.android.mms.ui.ComposeMessageActivity");
				// On HTC Tattoo models the messaging compose activity is named explicitly; other
				// devices resolve the intent by its type and data.
				if (this.mEndProd.contains(Device_HTC_TA)) {
					intent.setComponent(comp);
				}
				intent.setAction(Intent.ACTION_VIEW);
				long thread_id = searchItems.get(position).itemId;
				String addressDis = searchItems.get(position).text1;

				intent.setType("vnd.android-dir/mms-sms");

				// Only a nonzero thread id opens an existing conversation; HTC Tattoo models get
				// the extra "?category=0" query.
				if (Long.toString(thread_id) != null && thread_id != 0
						&& !Long.toString(thread_id).equals("")) {
					if (this.mEndProd.equals(Device_HTC_TA)) {
						intent.setData(Uri
								.parse("content://mms-sms/conversations/"
										+ searchItems.get(position).itemId
										+ "?category=0"));
					} else {
						intent.setData(Uri
								.parse("content://mms-sms/conversations/"
										+ searchItems.get(position).itemId));
					}
				} else {
					// Thread 0 opens a new composition prefilled with the item's text; the address
					// extra is added when the shown address is blank or is anything other than the
					// localized draft label.
					intent.setData(Uri.parse("content://mms-sms/conversations/0"));
					// 草稿
					intent.putExtra("sms_body",
							searchItems.get(position).text2);
					if (addressDis.trim().equalsIgnoreCase("")
							|| (!addressDis
									.equalsIgnoreCase(getString(R.string.text_draft)))) {
						String address = searchItems.get(position).getAddress();
						intent.putExtra("address", address);
					}
				}
				// Opening a draft sets viewMs so that onResume drops the cached message list once
				// the user comes back.
				if (searchItems.get(position).isDraft()) {
					viewMs = true;
				}

				startActivity(intent);
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

	}

	/**
	 * Handles a tap in the combined mode 0 list, dispatching on the item's own category code (1
	 * app, 2 contact, 3 music, 4 message). These numbers sit one below the mFlag numbering. For
	 * example, a music item with flag 3 opens its audio URI here, the same action that mFlag 4
	 * triggers in onItemClick.
	 */
	private void handlerClick(int position) {
		// This local hides the field of the same name, so the choice depends on the tapped item
		// and not on the selected category.
		int mFlag = searchItems.get(position).flag;
		try {
			if (mFlag == 1) {
				Log.d("LocalSearchActivity", "in 1");
				if (searchItems != null && searchItems.get(position) != null
						&& searchItems.get(position).comp != null) {
					if (searchItems
							.get(position)
							.comp
							.getClassName()
							.equals("com.baidu.search.BaiduSearch") == true) {
						showAppLoadedTost();

					} else {
						Log.d("LocalSearchActivity", "in here");
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.setComponent(searchItems.get(position).comp);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
			}

			if (mFlag == 2) {
				Log.d("LocalSearchActivity", "in 2");
				if (searchItems != null && searchItems.get(position) != null) {

					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(People.CONTENT_URI + "/"
							+ searchItems.get(position).itemId));

					startActivity(intent);
				}
			}
			if (mFlag == 3) {
				Log.d("LocalSearchActivity", "in 3");
				if (searchItems != null && searchItems.get(position) != null) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);

					intent.setData(Uri
							.parse(Audio.Media.EXTERNAL_CONTENT_URI
									+ "/"
									+ searchItems.get(position).itemId));
					startActivity(intent);

				}
			}
			if (mFlag == 4) {
				Log.d("LocalSearchActivity", "in 4");
				if (searchItems != null && searchItems.get(position) != null) {
					Intent intent = new Intent();
					ComponentName comp = new ComponentName("com.android.mms",
							"com.android.mms.ui.ComposeMessageActivity");
					if (this.mEndProd.contains(Device_HTC_TA)) {
						intent.setComponent(comp);
					}
					intent.setAction(Intent.ACTION_VIEW);

					long thread_id = searchItems.get(position).itemId;
					String addressDis = searchItems.get(position).text1;

					intent.setType("vnd.android-dir/mms-sms");

					if (Long.toString(thread_id) != null
							&& thread_id != 0
							&& !Long.toString(thread_id).equals("")) {
						if (this.mEndProd.equals(Device_HTC_TA)) {
							intent.setData(Uri
									.parse("content://mms-sms/conversations/"
											+ searchItems.get(position).itemId
											+ "?category=0"));
						} else {
							intent.setData(Uri
									.parse("content://mms-sms/conversations/"
											+ searchItems.get(position).itemId));
						}
					} else {
						intent.setData(Uri
								.parse("content://mms-sms/conversations/0"));
						// 草稿
						intent.putExtra("sms_body",
								searchItems.get(position).text2);
						if (addressDis.trim().equalsIgnoreCase("")
								|| (!addressDis
										.equalsIgnoreCase(getString(R.string.text_draft)))) {
							String address = searchItems.get(position).getAddress();
							intent.putExtra("address", address);
						}
					}

					startActivity(intent);
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Back first closes an open popup menu; otherwise it returns to web search through
	 * searchForWeb. Both paths consume the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Util.LogD(TAG, "onKeyDown KEYCODE_BACK");
			if (menu != null) {
				if (menu.isShowing()) {
					menu.closePopupWindow();
					result = true;
					break;
				}
			}
			searchForWeb();
			result = true;
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	/**
	 * Returns the typed word, the marker "localSearch" and the current mFlag to BaiduSearch as the
	 * activity result, then finishes this screen.
	 */
	public void searchForWeb() {
		Intent intent = new Intent(this, BaiduSearch.class);
		String word = mSearchWord.getText().toString();
		intent.putExtra("localWord", word);
		intent.putExtra("flag", "localSearch");
		Log.d("BaiduSearch1", "===========LocalSearchActivity"+mFlag);
		intent.putExtra("mFlag", mFlag);
		// -1 is the value of Activity.RESULT_OK.
		setResult(-1, intent);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (menu != null) {
			menu.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Choices 0 and 1 leave for web search. Any other choice switches category: it hides the list,
	 * updates the logo icon and rebuilds the adapter from the cached list for that category
	 * through loadData, then raises the soft keyboard again.
	 */
	@Override
	public void onMenuClicked(int flag) {

		mFlag = flag;
		// For choices 0 and 1, mFlag is already set above, so searchForWeb reports the chosen
		// value.
		if (flag == 1 || flag == 0) {
			searchForWeb();
		} else {

			if (mKeyWord != null && mKeyWord.length() > 0) {
				showEmptyText();
			}
			// The list stays hidden until the doSearch that loadData runs makes it visible again.
			listView.setVisibility(View.GONE);
			mFlag = flag;
			current_flag = mFlag;
			Log.d("LocalSearchActivity", "===============in onmenu flag="
					+ flag);
			mIcon.setCompoundDrawablesWithIntrinsicBounds(
					setButtonImageFromFlag(), 0, 0, 0);

			switch (flag) {
			case 0:
				listView.setAdapter(mAdapter_all);

				doSearch();
				break;
			case 2:
				loadData(allApplicationItems);
				break;
			case 3:
				loadData(allContactItems);
				break;
			case 4:
				loadData(allMusicItems);
				break;
			case 5:
				loadData(allMmsItems);
				break;
			}

			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mSearchWord, 0);
		}

	}

	/**
	 * Only the logo button acts; the popup menu is created on first use and reused after that.
	 */
	public void onClick(View view) {
		int id = view.getId();
		Util.LogD(TAG, "onClick===== id = " + id);
		switch (id) {
		case R.id.LogoBtn:
			if (menu == null) {
				menu = new PopupMenu(this, mIcon, this);
			}
			menu.foldPopupWindow();
			break;

		}
	}

	/**
	 * Order matters here: mFlag and mKeyWord must be final before initView, which takes the logo
	 * icon from mFlag and fills the box with mKeyWord. provider must be set before LoadAppDataTask
	 * runs, because its doInBackground reads it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Util.LogD(TAG, "onCreate called==============================");
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// The keyword arrives under the extra name held in BaiduSearch.mQuery; it is null when the
		// extra is absent.
		mKeyWord = intent.getStringExtra(BaiduSearch.mQuery);

		action = intent.getAction();
		current_flag = mFlag;

		Util.LogD(TAG, "get flag is:" + mFlag);

		if (mKeyWord != null) {
			mKeyWord = mKeyWord.trim();
		}
		searchItems = new ArrayList<LocalSearchItem>();
		// Saved state wins over the intent extras after a recreation, such as a rotation.
		if (savedInstanceState != null) {
			Log.d("fsadfas", "savedInstanceState != null");
			mFlag = savedInstanceState.getInt(ORIGINAL_CONTENT);
			mKeyWord = savedInstanceState.getString(KEYWORD);
		}

		// The intent extra, defaulting to 0, decides mFlag unless the saved state restored it.
		if (savedInstanceState == null) {
			mFlag = intent
			.getIntExtra(BaiduSearch.mSearchFlag, 0);
		}

		exited = false;
		initView();

		// An extra "singleitem" of 1 adds a footer that goes back to web search; loadData removes
		// it again when a single category is chosen.
		int singleItem = intent.getIntExtra("singleitem", 0);
		if(singleItem == 1){
			footerView = getLayoutInflater().inflate(R.layout.footer_check_network,
					null);
			TextView tv = (TextView) footerView;
			tv.setText(R.string.check_network_result);
			footerView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					searchForWeb();
				}
			});
			hasFooter = true;
			getListView().addFooterView(footerView);
		}
		
		provider = ProviderCenter.getInstance(this);

		// Loading runs asynchronously; setAppData runs on the UI thread once it ends.
		new LoadAppDataTask().execute();

		if (mKeyWord != null && mKeyWord.length() > 0) {
			showEmptyText();
		}
		getListView().setOnCreateContextMenuListener(this);
		getListView().setOnItemClickListener(this);
		// A "com.baidu.search.shutdown" broadcast finishes this activity; the receiver is
		// unregistered in onDestroy.
		mvoiceIntentFilterPictuer = new IntentFilter(
				"com.baidu.search.shutdown");
		mshutdownpicturereceiver = new shutdownpicturereceiver();
		registerReceiver(mshutdownpicturereceiver, mvoiceIntentFilterPictuer);
	}

	/**
	 * Rebuilds the number-to-name map from the provider's contacts, with text2 as the key and
	 * text1 as the value. If two contacts share a number, the later one wins.
	 */
	public ArrayList<LocalSearchItem> LoadContactData() {
		provider = ProviderCenter.getInstance(this);
		ArrayList<LocalSearchItem> allContactItems = provider.getContactsList();
		contact = new HashMap<String, String>();
		for (int i = 0; i < allContactItems.size(); ++i) {
			LocalSearchItem item = allContactItems.get(i);

			contact.put(item.text2, item.text1);
		}
		return allContactItems;
	}

	/**
	 * After a draft was opened in messages mode, the cached message list is dropped, and the
	 * visible rows are redrawn 500 ms later.
	 */
	@Override
	public void onResume() {
		Log.d("fsadfas", "onResume" + mFlag);
		if (mFlag == 5 && viewMs) {
			allMmsItems = null;
			viewMs = false;
			mIcon.postDelayed(new Runnable() {

				@Override
				public void run() {
					getListView().invalidateViews();
				}
			}, 500);

		}
		super.onResume();
	}

	private shutdownpicturereceiver mshutdownpicturereceiver;
	private IntentFilter mvoiceIntentFilterPictuer;

	/**
	 * Finishes the activity on the shutdown broadcast; any exception thrown by finish is printed
	 * and ignored.
	 */
	private class shutdownpicturereceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.baidu.search.shutdown")) {
				Util.LogD(TAG, "Constants.ACTION_SHUTDOWN");
				try {
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * exited is set before unregistering, so that late handler messages are ignored from here on.
	 */
	@Override
	public void onDestroy() {
		exited = true;
		unregisterReceiver(mshutdownpicturereceiver);
		super.onDestroy();

	}

	/**
	 * Saves the category and keyword under the keys that onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle state) {
		state.putInt(ORIGINAL_CONTENT, mFlag);
		state.putString(KEYWORD, mKeyWord);
		super.onSaveInstanceState(state);

	}

	/**
	 * Builds the search bar and list. The text is set before the TextWatcher is attached, so
	 * filling in the starting keyword does not fire afterTextChanged, which in mode 0 would return
	 * to web search at once on an empty word.
	 */
	private void initView() {
		setContentView(R.layout.xlocal_search);

		listView = getListView();
		refresh_layout = (FrameLayout) findViewById(R.id.refresh_layout);

		mSearchWord = (EditText) findViewById(R.id.SearchTextInput);
		// Typed or pasted text is cut to MAX_LENGTH (38) characters.
		mSearchWord.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				MAX_LENGTH) });
		mSearchWord.setText(mKeyWord);

		mIcon = (Button) findViewById(R.id.LogoBtn);
		mSearchWord.requestFocus();
		mIcon.setCompoundDrawablesWithIntrinsicBounds(setButtonImageFromFlag(),
				0, 0, 0);
		mIcon.setOnClickListener(this);
		mEmptyText = (TextView) findViewById(R.id.emptyText);
		mEmptyText.setVisibility(View.GONE);

		// Each edit stores the new text as the keyword and reruns the filter, so results follow
		// every keystroke once data is loaded.
		TextWatcher TW = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				mSearchWord.setTag(null);
				Util.LogD(TAG, "afterTextChanged s = " + s.toString()
						+ "  s.length = " + s.length());
				mKeyWord = s.toString();
				// Clearing the box in mode 0 leaves for web search; the check uses the text before
				// it is trimmed.
				if ("".equals(mKeyWord) && mFlag == 0) {
					searchForWeb();
				}
				if (mKeyWord != null) {
					mKeyWord = mKeyWord.trim();
					// Before loading finishes, edits only update mKeyWord; the first doSearch
					// after loading uses whatever text is present then.
					if (isDataLoaded)
						doSearch();
				} else {
					if (isDataLoaded)
						updateEmptyView(mAdapter);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				Util.LogD(TAG, "beforeTextChanged s = " + s.toString()
						+ "  s.length = " + s.length());

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mSearchWord.getText().toString();
			}
		};
		mSearchWord.addTextChangedListener(TW);
		mSearchWord.setOnClickListener(this);
		mSearchWord.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		// The IME search key reruns doSearch right away, even when isDataLoaded is still false.
		mSearchWord.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				Util.LogD(TAG, "on editaction listner!");
				boolean act = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch();
					act = true;
				}
				return act;
			}
		});

	}

	/**
	 * Maps the current search flag to its icon resource.
	 */
	private int setImageViewFromFlag() {
		// A flag outside 0 to 5 yields 0.
		int flag = 0;
		switch (mFlag) {
		case 0:
			flag = R.drawable.localsearch_web;
			break;
		case 1:
			flag = R.drawable.corpus_icon_web;
			break;
		case 2:
			flag = R.drawable.localsearch_application;
			break;
		case 3:
			flag = R.drawable.localsearch_contacts;
			break;
		case 4:
			flag = R.drawable.localsearch_music;
			break;
		case 5:
			flag = R.drawable.localsearch_smsmms;
			break;
		}
		return flag;
	}

	/**
	 * Maps the current search flag to the icon shown on the logo button.
	 */
	private int setButtonImageFromFlag() {
		// A flag outside 0 to 5 yields 0, which setCompoundDrawablesWithIntrinsicBounds takes as
		// "no drawable".
		int flag = 0;
		switch (mFlag) {
		case 0:
			flag = R.drawable.localsearch_web;
			break;
		case 1:
			flag = R.drawable.corpus_icon_web;
			break;
		case 2:
			flag = R.drawable.localsearch_application;
			break;
		case 3:
			flag = R.drawable.localsearch_contacts;
			break;
		case 4:
			flag = R.drawable.localsearch_music;
			break;
		case 5:
			flag = R.drawable.localsearch_smsmms;
			break;
		}
		return flag;
	}

	private void showSizeReachToat() {
		mT = Toast.makeText(this, R.string.reach_toast, Toast.LENGTH_SHORT);
		mT.show();
	}

	/**
	 * Shows the toast at most once per 2000 ms window: showToast is set here and cleared by a
	 * delayed Runnable posted on mIcon.
	 */
	private void showAppLoadedTost() {
		if (!showToast) {
			mT = Toast.makeText(this, R.string.app_loaded_toast,
					Toast.LENGTH_SHORT);
			mT.show();
			showToast = true;
			mT = null;
			if (mIcon != null) {
				mIcon.postDelayed(new Runnable() {

					@Override
					public void run() {
						showToast = false;
					}
				}, 2000);
			}
		}

	}

	/**
	 * Wraps one category's cached list in a new adapter, passing the current mFlag and contact
	 * map. For modes 2 to 5 it drops the web-search footer, makes this adapter both the current
	 * one and that category's one, and filters it with doSearch. Other modes change nothing.
	 */
	private void loadData(ArrayList<LocalSearchItem> allItem) {
		Util.LogD(TAG, "===================loadData");

		LocalSearchAdapter adapter = new LocalSearchAdapter(this, allItem,
				mFlag, contact);
		switch (mFlag) {
		case 2:
			if (hasFooter){
				listView.removeFooterView(footerView);
				hasFooter = false;
			}
			mAdapter = adapter;
			mApplicationAdapter = adapter;
			listView.setAdapter(mAdapter);
			doSearch();
			break;
		case 3:
			if (hasFooter){
				listView.removeFooterView(footerView);
				hasFooter = false;
			}
			mAdapter = adapter;
			mContactAdapter = adapter;
			listView.setAdapter(mAdapter);
			doSearch();
			break;
		case 4:
			if (hasFooter){
				listView.removeFooterView(footerView);
				hasFooter = false;
			}
			mAdapter = adapter;
			mMusicAdapter = adapter;
			listView.setAdapter(mAdapter);
			doSearch();
			break;
		case 5:
			if (hasFooter){
				listView.removeFooterView(footerView);
				hasFooter = false;
			}
			mAdapter = adapter;
			mMmsAdapter = adapter;
			listView.setAdapter(mAdapter);
			doSearch();
			break;
		}
	}

	/**
	 * Holds the currently matched items; doSearch clears and refills it, and the displayed adapter
	 * is built on it.
	 */
	private ArrayList<LocalSearchItem> searchItems;

	/**
	 * Shows the refresh area while it filters, then always installs a new adapter over searchItems
	 * and updates the empty text in the finally block, even if filtering throws. An empty keyword
	 * or a null mAdapter leaves searchItems empty.
	 */
	private void doSearch() {
		Util.LogD(TAG, "dosearch,keyWord is:" + mKeyWord);
		searchItems.clear();
		refresh_layout.setVisibility(View.VISIBLE);
		getListView().setVisibility(View.GONE);
		try {
			if (mKeyWord.length() > 0 && mAdapter != null) {

				for (int i = 0; i < mAdapter.getCount(); i++) {
					String text1 = ((LocalSearchItem) mAdapter.getItem(i)).text1;
					String text2 = ((LocalSearchItem) mAdapter.getItem(i)).text2;
					if (mKeyWord != null && !"".equals(mKeyWord)) {
						// Matching ignores case: with keyword "Ma", an item titled "Maps" matches
						// through text1, and a track whose artist text2 is "Madonna" matches too.
						String tempKey = mKeyWord.toLowerCase();

						if ((text1 != null && text1.toLowerCase().contains(
								tempKey))
								|| (text2 != null && text2.toLowerCase()
										.contains(tempKey))) {
							searchItems.add((LocalSearchItem) mAdapter
									.getItem(i));
						}
					}
				}
			}
		} catch (Exception e2) {
			Util.LogD(TAG, "dosearch,filteruri is: exception" + e2.getMessage());
		} finally {
			// A null mKeyWord throws inside the try; the exception is logged and the list is still
			// shown.
			getListView().setVisibility(View.VISIBLE);
			refresh_layout.setVisibility(View.GONE);
			Util.LogD(TAG, "searchItems=" + searchItems.size());

			mSearchAdapter = new LocalSearchAdapter(this, searchItems, mFlag,
					contact);
			mSearchAdapter.footer = footerView;
			setListAdapter(mSearchAdapter);
			updateEmptyView(mSearchAdapter);
		}
	}

	/**
	 * Linear scan of the contacts that setAppData keeps in allContactItems_FromApplication. Returns
	 * the first text1 whose text2 equals number exactly, or null.
	 */
	public String queryContact(String number) {
		String name = null;
		Log.d("LocalSearchActivity", "allContactItems_FromApplication="
				+ allContactItems_FromApplication.size());
		// Requires setAppData to have stored the list first, and number must be non-null because
		// equals is called on it.
		for (int i = 0; i < allContactItems_FromApplication.size(); ++i) {
			LocalSearchItem item1 = allContactItems_FromApplication.get(i);
			if (number.equals(item1.getText2())) {
				Log.d("LocalSearchActivity", "in equals");
				name = item1.getText1();
				break;
			}
			else{
				Log.d("LocalSearchActivity", "number="+number+"item="+item1.getText1()+item1.getText2());
			}
		}
		return name;
	}

	/**
	 * Only DIALOG_LOCAL_SEARCH builds a dialog; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Util.LogD(TAG, "onCreateDialog===============");

		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_LOCAL_SEARCH:

			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setIcon(R.drawable.logo);
			adb.setTitle(R.string.search_items);
			// The selector adapter is a static field of BaiduSearch, created here on first use and
			// then shared.
			if (BaiduSearch.mLocalSearchAdapter == null) {
				BaiduSearch.mLocalSearchAdapter = new LocalSearchSelectorAdapter(
						this, 0);
			}

			adb.setAdapter(BaiduSearch.mLocalSearchAdapter,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Row 0 returns the typed word to BaiduSearch like searchForWeb, but
							// without the mFlag extra; other rows do nothing.
							if (which == 0) {
								Intent intent = new Intent(
										LocalSearchActivity.this,
										BaiduSearch.class);
								String word = mSearchWord.getText().toString();
								intent.putExtra("localWord", word);
								intent.putExtra("flag", "localSearch");

								setResult(-1, intent);
								finish();

							}
						}
					});

			dialog = adb.create();
			break;
		}
		return dialog;
	}

	/**
	 * Returning false lets every key event carry on to the default handling.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		return false;
	}

	/**
	 * Changes only the category and the logo icon; it neither reloads nor filters.
	 */
	private void doLocalSearch(int position) {
		Util.LogD(TAG, "local search position:=============" + position);

		mFlag = position;
		mIcon.setCompoundDrawablesWithIntrinsicBounds(setButtonImageFromFlag(),
				0, 0, 0);

	}

	/**
	 * Hides the empty text when there are results or when the keyword is empty. Otherwise it shows
	 * the category's "no result" message; in mode 0 the text is made visible but its content is
	 * left as it was.
	 */
	private void updateEmptyView(LocalSearchAdapter adaptor) {
		// Set empty view

		if (adaptor.getCount() > 0) {

			mEmptyText.setVisibility(View.GONE);
		} else {
			mEmptyText.setVisibility(View.VISIBLE);
			if (mKeyWord != null && mKeyWord.length() > 0) {
				switch (mFlag) {
				case 2:
					mEmptyText
							.setText(getString(R.string.appticaion_no_result));
					break;
				case 3:
					mEmptyText.setText(getString(R.string.contact_no_result));
					break;
				case 4:
					mEmptyText.setText(getString(R.string.music_no_result));
					break;
				case 5:
					mEmptyText.setText(getString(R.string.mms_no_result));
					break;
				}
			} else {
				mEmptyText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Only makes the refresh area visible; doSearch hides it again when it finishes.
	 */
	private void showEmptyText() {
		refresh_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Interrupts and forgets any earlier loader, posts MESSAGE_REQUEST_LOADING, then starts a new
	 * LoadDataThread whose result always refreshes the view.
	 */
	private void startLoadedThread(int flag) {
		if (loadDataThread != null) {
			loadDataThread.interrupt();
			loadDataThread = null;
		}
		mHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		loadDataThread = new Thread(new LoadDataThread(flag, mHandler));
		loadDataThread.start();
	}

	/**
	 * Same as the overload above, but the caller decides whether setData should replace the shown
	 * adapter.
	 */
	private void startLoadedThread(int flag, boolean shouldRefreshView) {
		if (loadDataThread != null) {
			loadDataThread.interrupt();
			loadDataThread = null;
		}
		mHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		loadDataThread = new Thread(new LoadDataThread(flag, mHandler,
				shouldRefreshView));
		loadDataThread.start();
	}

	/**
	 * Runs loadDataByBackGroundThread off the UI thread and posts the result to the handler as a
	 * MESSAGE_LOADED MessageBean, so the list is changed only on the UI thread.
	 */
	class LoadDataThread implements Runnable {

		private int flag;
		private Handler handler;
		private boolean shouldRefreshView;

		LoadDataThread(int flag, Handler handler) {
			this.flag = flag;
			this.handler = handler;
			shouldRefreshView = true;
		}

		LoadDataThread(int flag, Handler handler, boolean shouldRefreshView) {
			this.flag = flag;
			this.handler = handler;
			this.shouldRefreshView = shouldRefreshView;
		}

		public void run() {

			ArrayList<LocalSearchItem> allResultItems = loadDataByBackGroundThread(flag);

			MessageBean bean = new MessageBean(flag, allResultItems,
					shouldRefreshView);

			handler.sendMessage(handler.obtainMessage(MESSAGE_LOADED, bean));
		}
	}

	/**
	 * Carries one load result to the UI thread: the loader category code, its items, and whether
	 * to refresh the list.
	 */
	class MessageBean {
		private int flag;
		private ArrayList<LocalSearchItem> result;
		private boolean shouldRefreshView;

		public MessageBean(int flag, ArrayList<LocalSearchItem> result,
				boolean shouldRefreshView) {
			this.flag = flag;
			this.result = result;
			this.shouldRefreshView = shouldRefreshView;
		}
	}

	/**
	 * Uses the item category codes 1 to 4 (applications, contacts, music, messages), not the mFlag
	 * numbering; any other code returns an empty list.
	 */
	private ArrayList<LocalSearchItem> loadDataByBackGroundThread(int flag) {
		Util.LogD(TAG, "===================loadDataByBackGroundThread");

		ArrayList<LocalSearchItem> allResultItems = new ArrayList<LocalSearchItem>();

		switch (flag) {
		case 1:// Applications
			allResultItems = importApplicationsByBackThread();
			break;
		case 2:// Contacts
			allResultItems = importPhoneContactsByBackThread();
			break;
		case 3:// Music
			allResultItems = importMusicsByBackThread();
			break;
		case 4:// Messages
			allResultItems = importMessagesByBackThread();
			break;
		}
		return allResultItems;
	}

	/**
	 * Lists every activity that answers MAIN/LAUNCHER, with its icon, label and component, as
	 * category 1 items.
	 */
	private ArrayList<LocalSearchItem> importApplicationsByBackThread() {
		ArrayList<LocalSearchItem> allApplicationItems = new ArrayList<LocalSearchItem>();
		final PackageManager manager = getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);

		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> apps = manager.queryIntentActivities(
				mainIntent, 0);

		if (apps != null) {
			final int count = apps.size();

			for (int i = 0; i < count; i++) {
				ResolveInfo info = apps.get(i);
				// This constructor stores its last argument, the launch Intent flags, in
				// item.flag; the line below overwrites it with the category code 1.
				LocalSearchItem item = new LocalSearchItem(0L, info.activityInfo
						.loadIcon(manager), info.loadLabel(manager).toString(),
						new ComponentName(
								info.activityInfo.applicationInfo.packageName,
								info.activityInfo.name), Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				item.flag = 1;
				allApplicationItems.add(item);

			}
		}
		return allApplicationItems;
	}

	/**
	 * Reads id, title and artist from external audio storage into category 3 items; a null cursor
	 * gives an empty list.
	 */
	private ArrayList<LocalSearchItem> importMusicsByBackThread() {
		ArrayList<LocalSearchItem> list = new ArrayList<LocalSearchItem>();

		Util.LogD(TAG, "-------------importMusics:");
		Uri musicUri = Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor c = this.getContentResolver().query(musicUri, MUSIC_PROJECTION,
				null, null, null);

		if (c != null) {
			final int resId = R.drawable.search_app_music;
			while (c.moveToNext()) {
				long id = c.getLong(0);
				String title = c.getString(1);
				String artist = c.getString(2);

				LocalSearchItem item = new LocalSearchItem(id, resId, title,
						artist);
				item.flag = 3;
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * Reads legacy People rows sorted by display name. For each person it queries Phones for a
	 * number and keeps only the first row; a contact with neither a name nor a number is skipped.
	 */
	public ArrayList<LocalSearchItem> importPhoneContactsByBackThread() {
		ArrayList<LocalSearchItem> allContactItems = new ArrayList<LocalSearchItem>();
		Cursor cresolver = this.getContentResolver().query(
				People.CONTENT_URI, PEOPLE_PROJECTION, null, null,
				People.DISPLAY_NAME);

		if (cresolver != null) {

			cresolver.getCount();
			final int resId = R.drawable.search_app_contacts;

			while (cresolver.moveToNext()) {
				long id = cresolver.getLong(0);
				String displayName = cresolver.getString(1);
				String name = cresolver.getString(2);
				String number = null;
				// The selection "person=<id>" limits the phone query to the current person.
				Cursor c = getContentResolver().query(Phones.CONTENT_URI,
						PHONE_PROJECTION, "person=" + id, null, null);
				if (c != null && c.moveToFirst()) {
					number = c.getString(0);
				}
				if (c != null)
					c.close();
				// A contact with neither name nor number is skipped.
				if (Util.isEmpty(displayName) && Util.isEmpty(number))
					continue;
				LocalSearchItem item = new LocalSearchItem(id, resId,
						displayName, number, name);
				// On HTC Desire models the item id is replaced by the contact_id found in the
				// newer raw_contacts table, and the item is tagged with category 2; items outside
				// this branch keep flag 0.
				if (this.mEndProd.equals(Device_HTC)) {
					Uri raw_contact = Uri
							.parse("content://com.android.contacts/raw_contacts/"
									+ id);
					Cursor c2 = getContentResolver().query(raw_contact,
							new String[] { "contact_id" }, null, null, null);
					if (c2 != null && c2.moveToFirst()) {
						long raw_id = c2.getLong(0);
						item = new LocalSearchItem(raw_id, resId, displayName,
								number, name);
						item.flag = 2;
					}
					if (c2 != null)
						c2.close();
				}

				allContactItems.add(item);
			}
			cresolver.close();
		}

		return allContactItems;
	}

	/**
	 * Collects the thread ids of SMS and MMS drafts as strings. The set merges a thread that has
	 * both kinds of draft. Any exception is printed and the ids gathered so far are returned.
	 */
	private HashSet<String> importDraftMessagesByBackThread() {
		HashSet<String> allDraftMmsItemsTemp = new HashSet<String>();
		try {
			Uri smsUri = Uri.parse("content://sms/draft");
			Uri mmsUri = Uri.parse("content://mms/drafts");

			Cursor csmsCursor = this.getContentResolver().query(smsUri,
					MS_PROJECTION, null, null, null);
			Cursor cmmsCursor = this.getContentResolver().query(mmsUri,
					MS_PROJECTION, null, null, null);

			if (csmsCursor != null) {
				while (csmsCursor.moveToNext()) {
					long id = csmsCursor.getLong(0);
					Log.d("+++++++++++++++__", String.valueOf(id));
					allDraftMmsItemsTemp.add(String.valueOf(id));
				}
				csmsCursor.close();
			}

			if (cmmsCursor != null) {
				while (cmmsCursor.moveToNext()) {
					long id = cmmsCursor.getLong(0);
					allDraftMmsItemsTemp.add(String.valueOf(id));
				}
				cmmsCursor.close();
			}
		} catch (Exception e) {
			System.out.println("" + e.getMessage());
		}

		return allDraftMmsItemsTemp;

	}
	
	/**
	 * Builds category 4 items for every SMS and MMS. Each uses the thread id as itemId and the
	 * address as text1; text2 is the SMS body or the MMS subject. Any exception is printed and the
	 * items built so far are returned.
	 */
	private ArrayList<LocalSearchItem> importMessagesByBackThread() {
		Log.d("LocalSearchActivity", "in importMessagesByBackThread");
		ArrayList<LocalSearchItem> list = new ArrayList<LocalSearchItem>();

		try {
			Uri smsUri = Uri.parse("content://sms");
			Uri mmsUri = Uri.parse("content://mms");

			Cursor cmsCursor = this.getContentResolver().query(smsUri,
					SMS_PROJECTION, null, null, null);
			Log.d("LocalSearchActivity", "@@@@@@@@@@@@@@@@cmsCursor="+cmsCursor.getCount());

			Cursor cmmsCursor = this.getContentResolver().query(mmsUri,
					MMS_PROJECTION, null, null, null);

			final int resId = R.drawable.search_app_smsmms;

			if (cmsCursor != null) {
				while (cmsCursor.moveToNext()) {
					long id = cmsCursor.getLong(0);
					Log.d("__", String.valueOf(id));
					String addressDis = null;
					String address = cmsCursor.getString(1);
					if(address != null){
						address = address.trim();
					}
					addressDis = address;
					String body = cmsCursor.getString(2);
					Log.d("LocalSearchActivity", "#####addressDis="+addressDis+"body="+body);
					// A missing or blank address becomes "", for both the shown text and the
					// stored address.
					if (address == null || address.equalsIgnoreCase("")) {
						address = "";
						addressDis = address;
					}
					LocalSearchItem item = new LocalSearchItem(id, resId,
							addressDis, body);
					item.flag = 4;
					item.setAddress(address);

					Log.d("--------------------", id + "");
					// contains uses LocalSearchItem.equals, so a second message with the same
					// thread, address and text (ignoring case) is not added again.
					if (!list.contains(item)) {
						list.add(item);
					}

				}
				cmsCursor.close();
			}
			if (cmmsCursor != null) {
				while (cmmsCursor.moveToNext()) {
					long id = cmmsCursor.getLong(0);
					long thread_id = cmmsCursor.getLong(1);
					String sub = cmmsCursor.getString(2);
					if (sub != null) {
						try {
							// Reinterprets the subject's ISO-8859-1 bytes as UTF-8, which turns
							// UTF-8 text that was read as Latin-1 characters back into the right
							// characters.
							sub = new String(sub.getBytes("8859_1"), "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					Uri MmsDpuUri = Uri.parse("content://mms/" + id + "/"
							+ "addr");

					// Reads the message's address rows; only an MMS with at least one address row
					// becomes an item, and only the first address is used.
					Cursor c = getContentResolver().query(MmsDpuUri,
							new String[] { "address" }, "msg_id = " + id, null,
							null);
					String addressDis;
					if (c != null && c.moveToFirst()) {
						String address = c.getString(0);
						addressDis = address;
						// The placeholder "insert-address-token" is treated as no address.
						if (address.equals("insert-address-token")
								|| address.equalsIgnoreCase("")) {
							address = "";
							addressDis = address;
						}
						LocalSearchItem item = new LocalSearchItem(thread_id,
								resId, addressDis, sub);
						item.flag = 4;
						item.setAddress(address);
						if (!list.contains(item)) {
							list.add(item);
						}
					}
				}
				cmmsCursor.close();

			}
		} catch (Exception e) {
			System.out.println("" + e.getMessage());
		}

		return list;

	}

	/**
	 * Built as a field initializer of the activity, so its messages are handled on the UI thread.
	 * After onDestroy every message is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!exited) {
				switch (msg.what) {
				case MESSAGE_LOADED:
					getListView().setVisibility(View.VISIBLE);
					loadDataThread = null;

					Object obj = msg.obj;
					if (obj instanceof MessageBean) {
						setData((MessageBean) obj);
						isDataLoaded = true;
					}
					break;

				case MESSAGE_REQUEST_LOADING:
					Util.LogD(TAG, "local search :MESSAGE_REQUEST_LOADING");
					break;
				case MESSAGE_REQUEST_FINISHED:
					break;
				}
			}
		}
	};

	/**
	 * Stores the loaded list and a new adapter under the category given by bean.flag, in the
	 * loader numbering 1 to 4; contacts also collect their unnamed entries. The shown adapter and
	 * searchItems are replaced only when shouldRefreshView is set, and the filter reruns only when
	 * bean.flag equals mFlag.
	 */
	private void setData(MessageBean bean) {
		ArrayList<LocalSearchItem> results = bean.result;
		LocalSearchAdapter adapter = new LocalSearchAdapter(this, results,
				bean.flag, contact);
		switch (bean.flag) {
		case 1:
			allApplicationItems = results;
			mApplicationAdapter = adapter;
			break;
		case 2:
			allContactItems = results;
			mContactAdapter = adapter;
			handleNameNull();
			break;
		case 3:
			allMusicItems = results;
			mMusicAdapter = adapter;
			break;
		case 4:
			allMmsItems = results;
			mMmsAdapter = adapter;
			break;
		}

		Log.d("***********result", "" + results.size());

		if (bean.shouldRefreshView) {
			mAdapter = adapter;
			searchItems = results;
			if (bean.flag == mFlag)
				doSearch();

		}
	}

	String[] PEOPLE_PROJECTION = new String[] { People._ID,
			People.DISPLAY_NAME, People.NAME, People.NUMBER };
	String[] PHONE_PROJECTION = new String[] { People.NUMBER };
	private ArrayList<LocalSearchItem> allApplicationItems;
	private ArrayList<LocalSearchItem> allContactItems;
	private ArrayList<LocalSearchItem> allContactItems_FromApplication;
	private ArrayList<LocalSearchItem> allMusicItems;
	private ArrayList<LocalSearchItem> allMmsItems;
	private ArrayList<LocalSearchItem> nameNullContactItems = new ArrayList<LocalSearchItem>();
	private ProviderCenter provider;
	private ArrayList<LocalSearchItem> allData;
	LocalSearchItem mItem;
	private HashMap<String, String> contact;

	/**
	 * Appends every loaded contact with an empty contactName to nameNullContactItems. The list is
	 * not cleared first, so each call appends again.
	 */
	private void handleNameNull() {
		if (allContactItems != null && allContactItems.size() > 0) {
			for (int i = 0; i < allContactItems.size(); i++) {
				String name = allContactItems.get(i).contactName;
				if (Util.isEmpty(name)) {
					nameNullContactItems.add(allContactItems.get(i));
				}
			}
		}
	}

	/**
	 * Runs on the UI thread after LoadAppDataTask. It stores the three given lists, fetches music
	 * from the provider, builds the combined list in the order applications, contacts, music,
	 * messages, and rebuilds the number-to-name map. It then shows the combined adapter for mode
	 * 0, or the category list for modes 2 to 5.
	 */
	private void setAppData(ArrayList<LocalSearchItem> ApplicationItems,
			ArrayList<LocalSearchItem> myallContactItems,
			ArrayList<LocalSearchItem> myallMmsItems) {
		allData = new ArrayList<LocalSearchItem>();
		allContactItems_FromApplication = myallContactItems;
		allApplicationItems = ApplicationItems;
		allMmsItems = myallMmsItems;
		allContactItems = myallContactItems;
		// Music is the only list fetched here on the UI thread; the other three come from the
		// background task.
		allMusicItems = provider.getMusicList();
		searchItems.addAll(allApplicationItems);
		searchItems.addAll(allContactItems);
		searchItems.addAll(allMusicItems);
		searchItems.addAll(allMmsItems);
		Log.d("LocalSearchActivity", "searchItems=" + searchItems.size());
		isDataLoaded = true;
		// Key is a contact's number (text2) and value is its name (text1); when two contacts share
		// a number, the later one overwrites the earlier.
		contact = new HashMap<String, String>();
		for (int i = 0; i < allContactItems.size(); ++i) {
			LocalSearchItem item = allContactItems.get(i);
			Log.d("LocalSearchActivity", "in loadContact item.text1"
					+ item.text1);
			contact.put(item.text2, item.text1);
		}
		LocalSearchAdapter myAdapter = new LocalSearchAdapter(this,
				searchItems, 0, contact);
		mAdapter_all = myAdapter;
		mAdapter = myAdapter;
		switch (mFlag) {
		case 0:
			listView.setAdapter(mAdapter_all);

			doSearch();
			break;
		case 2:
			loadData(allApplicationItems);
			break;
		case 3:
			loadData(allContactItems);
			break;
		case 4:
			loadData(allMusicItems);
			break;
		case 5:
			loadData(allMmsItems);
			break;
		}
	}

	/**
	 * Times and fetches applications, contacts and messages from ProviderCenter in doInBackground,
	 * then passes them to setAppData in onPostExecute on the UI thread.
	 */
	private class LoadAppDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * These fields hide the activity's fields of the same name; their values reach the
		 * activity only through the setAppData call.
		 */
		private ArrayList<LocalSearchItem> ApplicationItems_FromProvider;
		private ArrayList<LocalSearchItem> allContactItems;
		private ArrayList<LocalSearchItem> allMmsItems;

		@Override
		protected Void doInBackground(Void... params) {
			Long ll1 = System.currentTimeMillis();
			ApplicationItems_FromProvider = provider.getApplicationList();
			Long ll2 = System.currentTimeMillis();
			Long app_time = ll2 - ll1;
			Util.LogD(TAG, "=========app_time" + app_time);
			allContactItems = provider.getContactsList();
			Long ll3 = System.currentTimeMillis();
			app_time = ll3 - ll2;
			Util.LogD(TAG, "=========contact_time" + app_time);
			allMmsItems = provider.getMmsList();
			Long ll4 = System.currentTimeMillis();
			app_time = ll4 - ll3;
			Util.LogD(TAG, "=========mns_time" + app_time);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// setAppData runs when at least one of the three lists arrived.
			if (ApplicationItems_FromProvider != null
					|| allContactItems != null || allMmsItems != null) {
				setAppData(ApplicationItems_FromProvider, allContactItems,
						allMmsItems);
			}
			if (allContactItems != null) {

			}
			super.onPostExecute(result);
		}

	}

	/**
	 * One search result row. itemId is a row id (an app item uses 0, a message item its thread
	 * id). The image is either a resource id in imageId or a Drawable. flag is the item category 1
	 * to 4 that handlerClick dispatches on.
	 */
	public static class LocalSearchItem implements Comparable {
		/**
		 * Defaults to "" so that equals can compare addresses of items whose setAddress was never
		 * called.
		 */
		String address = "";
		boolean isDraft = false;
		long itemId;
		int imageId;
		String text1;
		String text2;
		String lookup;
		Drawable drawable;
		ComponentName comp;
		public int flag;
		String contactName;

		/**
		 * Two items are equal when text1, text2 and address match ignoring case and itemId is
		 * equal; list.contains in importMessagesByBackThread relies on this.
		 */
		@Override
		public boolean equals(Object obj) {
			boolean result;
			if (obj instanceof LocalSearchItem) {
				LocalSearchItem item = (LocalSearchItem) obj;
				result = item.text1.equalsIgnoreCase(text1)
						&& item.text2.equalsIgnoreCase(text2)
						&& item.itemId == itemId
						&& item.address.equalsIgnoreCase(address);
			} else {
				result = true;
			}
			return result;
		}

		/**
		 * Hashes the plain concatenation of text1, text2, address and itemId.
		 */
		@Override
		public int hashCode() {
			String temp = text1 + text2 + address + itemId;
			return temp.hashCode();
		}

		public LocalSearchItem(long id, int image, String text1, String text2) {
			itemId = id;
			imageId = image;
			this.text1 = text1;
			this.text2 = text2;
		}

		public LocalSearchItem(long id, int image, String text1, String text2,
				String lookup) {
			itemId = id;
			imageId = image;
			this.text1 = text1;
			this.text2 = text2;
			this.lookup = lookup;
		}

		/**
		 * Application item: flag stores whatever the caller passes, and the caller may replace it
		 * afterwards.
		 */
		public LocalSearchItem(long id, Drawable image, String text1,
				ComponentName comp, int flag) {
			itemId = id;
			drawable = image;
			this.text1 = text1;
			this.comp = comp;
			this.flag = flag;
		}

		public LocalSearchItem(long id, Drawable image, String text1,
				String text2) {
			itemId = id;
			drawable = image;
			this.text1 = text1;
			this.text2 = text2;
		}

		public LocalSearchItem(long id, Drawable image, String text1,
				String text2, String name) {
			itemId = id;
			drawable = image;
			this.text1 = text1;
			this.text2 = text2;
			contactName = name;
		}

		/**
		 * Copies only itemId, imageId, text1, text2 and lookup; the address, draft mark, drawable,
		 * component, flag and contact name keep their defaults.
		 */
		private LocalSearchItem(LocalSearchItem item) {
			itemId = item.itemId;
			imageId = item.imageId;
			text1 = item.text1;
			text2 = item.text2;
			lookup = item.lookup;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public boolean isDraft() {
			return isDraft;
		}

		public void setDraft(boolean isDraft) {
			this.isDraft = isDraft;
		}

		public long getItemId() {
			return itemId;
		}

		public int getImage() {
			return imageId;
		}

		public String getText1() {
			return text1;
		}

		public String getText2() {
			return text2;
		}

		public Drawable getDrawable() {
			return drawable;
		}

		public String getLookup() {
			return lookup;
		}

		/**
		 * Returns 0 under the same test as equals and -1 otherwise, never a positive value, so it
		 * signals only equal or not equal, not an order.
		 */
		@Override
		public int compareTo(Object another) {
			int result;
			if (another instanceof LocalSearchItem) {
				LocalSearchItem item = (LocalSearchItem) another;
				result = item.text1.equalsIgnoreCase(text1)
						&& item.text2.equalsIgnoreCase(text2)
						&& item.itemId == itemId
						&& item.address.equalsIgnoreCase(address) ? 0 : -1;
			} else {
				result = -1;
			}
			return result;
		}
	}

}
