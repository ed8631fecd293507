/*
 * Connects a SearchInput widget to SearchActivity and keeps a recent-query history. initSearchBar
 * loads the history from a private file, stores the views and Activity, and installs click, touch
 * and editor-action listeners. Each of those listeners calls startSearch, which starts
 * SearchActivity for a result with the query, cursor position, voice-suggestion state and the
 * caller's flag as extras. The history is one static list shared by all instances. saveQuery
 * reorders it with the newest entry first and caps its size, and saveSearchHistoryToFile writes it
 * back one line per entry. startSearch does nothing until initSearchBar has set the context.
 */
package com.baidu.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.search.controls.SearchInput;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 初始化搜索栏
 *
 */
public class SearchBarManager implements
		voiceview.VoiceSearchListener {
	/**
	 * Extra keys for the intent built in startSearch. SEARCH_REQUEST is the request code passed to
	 * startActivityForResult, so the hosting Activity gets the result back under this code.
	 */
	public static final String SEARCH_QUERY = "search_query";
	public static final String SEARCH_TYPE = "search_type";
	public static final int SEARCH_REQUEST = 2000;
	public static final String SEARCH_QUERY_SELECTION = "search_query_selection";

	/**
	 * Every launch made in this class uses FROM_SEARCH as the intent action.
	 */
	private static final String FROM_SEARCH = "com.baidu.search.fromsearch";
	private static final String FROM_VOICE = "com.baidu.search.fromvoice";
	public static final String SEARCH_HISTORY_FILE = "searchhistory";

	/**
	 * Serves as both the list's initial capacity and its cap. saveQuery drops the last entry as
	 * soon as the size reaches this value.
	 */
	private static final int INIT_SEARCH_HISTORY_SIZE = 300;

	protected SearchInput searchInput = null;
	protected ImageView searchButton = null;
	protected ImageButton voiceButton = null;

	private Activity context = null;
	/**
	 * Sent as the SEARCH_TYPE extra. Nothing in this class assigns it, so it stays -1.
	 */
	private int searchType = -1;
	private TextView btn_voice;
	private TextView voiceSuggestion;
	/**
	 * Caller-supplied value forwarded unchanged as the "flag" extra. It is set by initSearchBar or
	 * setFlag.
	 */
	private int mFlag = 0;
	
	/**
	 * Static, so every instance shares this list for the life of the process. Index 0 is the most
	 * recent query.
	 */
	private static List<String> mSearchHistory = new ArrayList<String>(
			INIT_SEARCH_HISTORY_SIZE);
	
	/**
	 * Created lazily by getInstance. Instances built with the public constructor are separate
	 * objects but still share the static history.
	 */
	private static SearchBarManager instance;
	public void initSearchBar(SearchInput searchInput,
			TextView voiceSuggestion, int flag,
			TextView btn_voice_suggestion, Activity context) {
		Log.d("AppSearch", "in initSearchBar context="+context);
		// Runs before any field is set, so calling initSearchBar again reloads history from disk.
		// The in-memory list is replaced only when the file can be opened.
		SearchBarManager.readSearchHistoryFromFile(context);
		this.searchInput = searchInput;
		this.context = context;
		btn_voice = btn_voice_suggestion;
		this.voiceSuggestion = voiceSuggestion;
		InputListener inputListener = new InputListener();
		mFlag = flag;
		this.searchInput.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				startSearch(FROM_SEARCH, 8);
			}
		});

		this.searchInput.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts only on ACTION_DOWN. The voice button's visibility is read before it is
				// hidden, so startSearch sees VISIBLE and sends voicesuggestion=1 only when the
				// button was showing and its text was copied into the input.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int visible = btn_voice.getVisibility();
					if (visible == View.VISIBLE) {
						btn_voice.setVisibility(View.GONE);
						SearchBarManager.this.searchInput.setText(btn_voice.getText().toString());
					}
					startSearch(FROM_SEARCH, visible);
				}
				// Returning true consumes the whole gesture, so moves and ups are swallowed and
				// only the down event starts a search.
				return true;
			}
		});
		
		this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only IME_ACTION_UNSPECIFIED starts a search, with View.GONE so voicesuggestion
				// is 0. Returning false for any other action leaves it to the default handling.
				if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					startSearch(FROM_SEARCH, View.GONE);
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Returns the live static list itself, not a copy, so a caller's edits change what
	 * saveSearchHistoryToFile writes.
	 */
	public static List<String> getHistory() {
		return mSearchHistory;		
	}
	
	public void setFlag(int flag) {
		mFlag = flag;
	}
	
	public static void clearSearchHistory() {
		mSearchHistory.clear();
	}

	public SearchBarManager() {
	}

	public static SearchBarManager getInstance() {
		if (instance == null) {
			instance = new SearchBarManager();
		}
		return instance;
	}

	public void onVoiceSearchBegin() {

	}

	public void onVoiceSearchFinish(ArrayList<String> results) {}
	public void onVoiceSearchEnd() {}

	private void fillInputBox(String item) {
		searchInput.setQueryText(item);
	}

	/**
	 * Returns null while the voice suggestion view is hidden. startSearch then falls back to the
	 * input box text.
	 */
	private String getVoiceResultForEdit() {
		TextView suggest = voiceSuggestion;
		if (suggest.getVisibility() != View.VISIBLE) {
			return null;
		}
		return suggest.getText().toString();
	}

	/**
	 * The visible argument is compared with View.VISIBLE only. Callers pass 8, the value of
	 * View.GONE, so voicesuggestion is 0 unless VISIBLE is passed.
	 */
	public void startSearch(String fromFlag, int visible) {
		if (context != null) {
			Intent intentSearch = new Intent(fromFlag);
			intentSearch.setClass(context, SearchActivity.class);
			intentSearch.putExtra(SEARCH_TYPE, searchType);
			if (visible == View.VISIBLE) {
				intentSearch.putExtra("voicesuggestion", 1);
			} else {
				intentSearch.putExtra("voicesuggestion", 0);
			}
			// A visible, non-empty voice suggestion wins over the typed text. It is also written
			// into the box, so the selection end read below reflects the voice text.
			String keyword = getVoiceResultForEdit();
			if (TextUtils.isEmpty(keyword)) {
				intentSearch.putExtra(SEARCH_QUERY, searchInput.getText()
						.toString());
			} else { // try to fill the inputbox with voice
				intentSearch.putExtra(SEARCH_QUERY, keyword);
				fillInputBox(keyword);
			}
			intentSearch.putExtra(SEARCH_QUERY_SELECTION,
					searchInput.getSelectionEnd());
			
			Log.d("AppSearch1", "&&&&&&&&&&&&&&&&&&& mFlag="+mFlag);
			intentSearch.putExtra("flag", mFlag);
			context.startActivityForResult(intentSearch, SEARCH_REQUEST);
		}
	}

	// /////////////////////////////////////
	// input listeners
	// ////////////////////////////////////
	private class InputListener implements TextWatcher, OnKeyListener {
		/**
		 * Reacts only to the Enter key's ACTION_UP, so one press starts one search and not two.
		 */
		public boolean onKey(View arg0, int arg1, KeyEvent event) {
			if (arg1 == KeyEvent.KEYCODE_ENTER
					&& event.getAction() == KeyEvent.ACTION_UP) {
				startSearch(FROM_SEARCH, 8);
				return true;
			}
			return false;
		}

		/**
		 * Returns early while searchInput reports isSettingQuery(), so text set through
		 * setQueryText does not start another search.
		 */
		public void afterTextChanged(Editable arg0) {
			if (searchInput.isSettingQuery()) {
				return;
			}
			startSearch(FROM_SEARCH, 8);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Reads one history entry per line. Missing files and read errors are only logged, and a null
	 * context returns at once.
	 */
	public static void readSearchHistoryFromFile(Context context) {
		if (context == null)
			return;

		String tmp = null;

		BufferedReader in = null;
		try {
			InputStream inputStream = context
					.openFileInput(SEARCH_HISTORY_FILE);
			InputStreamReader reader = new InputStreamReader(inputStream);
			in = new BufferedReader(reader);
			// Cleared only after the file opens, so a missing file leaves the current list
			// unchanged rather than emptying it.
			mSearchHistory.clear();

			while ((tmp = in.readLine()) != null) {
				mSearchHistory.add(tmp);
			}
		} catch (Exception e) {
			Log.d("TAG", "readSearchhistoryFormFile error. may be the first to read.");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Overwrites the private file with each entry followed by a newline, matching the readLine
	 * loop in readSearchHistoryFromFile. Errors are printed and not rethrown.
	 */
	public void saveSearchHistoryToFile(Context context) {
		BufferedWriter out = null;
		try {
			OutputStream outputStream = context.openFileOutput(
					SEARCH_HISTORY_FILE, Activity.MODE_PRIVATE);
			OutputStreamWriter writer = new OutputStreamWriter(outputStream);
			out = new BufferedWriter(writer);
			for (String item : mSearchHistory) {
				out.write(item);
				out.write("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Matching ignores case and uses the trimmed text. A query of only spaces passes the empty
	 * check and is stored as an empty string.
	 */
	public void saveQuery(String query) {
		if (!TextUtils.isEmpty(query)) {
			String q = query.trim();
			String tmpKey = null;

			for (String keyRecord : mSearchHistory) {
				if (keyRecord.equalsIgnoreCase(q)) {
					tmpKey = keyRecord;
					break;
				}
			}

			if (TextUtils.isEmpty(tmpKey)) {
				mSearchHistory.add(0, q);
				// Example with 299 entries: inserting a new query makes 300, the cap is reached,
				// and the oldest (last) entry is removed, leaving 299.
				if (mSearchHistory.size() >= INIT_SEARCH_HISTORY_SIZE) {
					mSearchHistory.remove(mSearchHistory.size() - 1);
				}
			} else {
				// On a case-insensitive match, the old entry is removed and the trimmed query is
				// reinserted at index 0. "Foo" typed after "foo" thus moves to the top with the
				// new casing.
				mSearchHistory.remove(tmpKey);
				mSearchHistory.add(0, q);
			}
		}
	}
}
