/*
 * This activity shows a query box with a list under it. The list holds either past queries plus
 * live suggestions or, when the activity is opened with voice recognition results, the voice
 * candidates. Typing goes through SearchTextWatcher, which swaps the back/go icon and schedules a
 * delayed SuggestionFinder request. The finder's callback is reposted to mHandler, and only the
 * newest finder's results reach mHistoryAdapter. Every exit (back key, back/go button, editor
 * action, suggestion click) puts the keyword, mFlag and the voice label's visibility in a result
 * intent, adds a needsearch marker of 0 or 1, and then finishes.
 */
package com.baidu.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.search.adapter.HistoryAdapter;
import com.baidu.search.adapter.SuggestionAdapter;
import com.baidu.search.adapter.Suggestions;
import com.baidu.search.controls.OnPopupMenuListener;
import com.baidu.search.controls.PopupMenu;
import com.baidu.search.other.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SearchActivity extends Activity implements OnPopupMenuListener

{
	public static final String SEARCH_HISTORY_FILE = "searchhistory";

	private static final int INIT_SEARCH_HISTORY_SIZE = 300;
	/**
	 * Static, so every instance of the activity shares this one list for the life of the process.
	 */
	private static List<String> mSearchHistory = new ArrayList<String>(INIT_SEARCH_HISTORY_SIZE);
	private ImageView mSearchBackButton;
	protected boolean mQueryWasEmpty = true;
	/**
	 * While false, text changes schedule no suggestion request, and pullSuggestions cancels the
	 * running finder instead of starting one.
	 */
	protected boolean mUpdateSuggestions = true;
	private int mSearchType = -1;
	private Handler mHandler = new Handler();
	/**
	 * Only the finder held here may publish results; LoadSuggestionRunnable drops results whose
	 * finder no longer matches this reference.
	 */
	private SuggestionFinder mCurrentFinder;
	private EditText mQueryInput;
	
	private TextView btn_voice_suggestion;

	private SuggestionAdapter mHistoryAdapter;
	/**
	 * Holds the voice candidates after the first one; HandleVoiceData clears and refills it on
	 * each call.
	 */
	public Vector<SuggestionFinder.ListDataItem> sug_vec = new Vector<SuggestionFinder.ListDataItem>();
	ArrayList<String> mNetLibList;
	private Button mLogoBtn;
	private PopupMenu menu;
	/**
	 * True while the list shows voice candidates; while it is set, SearchTextWatcher ignores edits
	 * to the query box.
	 */
	private boolean isVoiceSearch = false;
	private EditText focuslist;
	private ListView mSuggestionList;
	private VoiceAdapter voiceAdapter;
	private TextView no_result_notice;
	private static final String LOCALSEARCH_SEARCHACTIVITY = "com.baidu.search.searchactivity";
	public static final int LOCALSEARCH_REQUEST = 2001;
	public static final int SEARCH_REQUEST = 2000;
	private static final String HTTP_HEAD = "http://wap.baidu.com/s?vit=union&word=";
	private static final String FROM_VOICE = "com.baidu.search.fromvoice";
	private static final String FROM_SEARCH = "com.baidu.search.fromsearch";
	private static final int MAX_LENGTH = 38;
	public static String mQuery = "query";
	public static String mSearchFlag = "0";
	/**
	 * Values 0 and 1 pick the logo icon; the value is also passed to the history adapter and
	 * returned to the caller.
	 */
	private int mFlag = 0;
	private SharedPreferences mSP;
	private HistoryAdapter mAdapterHistory;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		// Only successful results are handled, and only those of the local search request started
		// by doLocalSearch.
		if (resultCode == Activity.RESULT_OK)
		{
			Log.d("BaiduSearch1", "=============== onActivityResult");
			if (LOCALSEARCH_REQUEST == requestCode)
			{
				
				String word = data.getStringExtra("localWord");

				// put the keyword from the local search back into the input and move the cursor to its end
				mQueryInput.setText(word);
				Editable spannableText = mQueryInput.getText();
				Selection.setSelection(spannableText, spannableText.length());

				// A flag of 0 or 1 also swaps the logo icon; any other value is still stored in
				// mFlag, but the icon stays as it was.
				int flag = data.getIntExtra("mFlag", 0);
				if (flag == 0)
				{
					mLogoBtn.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.localsearch_web, 0, 0, 0);
				}
				else if (flag == 1)
				{
					mLogoBtn.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.corpus_icon_web_mdpi, 0, 0, 0);
				}
				Log.d("BaiduSearch2", "============@@@@@@@@@@flag="+flag);
				mHistoryAdapter.setFlag(flag);
				mFlag = flag;
				// The adapter rows are redrawn so they reflect the new flag.
				mHistoryAdapter.notifyDataSetChanged();
			}
		}
	}

	
	
	
	/**
	 * Posted rather than called directly, so the keyboard request runs after the focus change has
	 * been handled.
	 */
	private final Runnable mShowInputMethodTask = new Runnable()
	{
		public void run()
		{
			showSoftKeyBoard(mQueryInput);
		}
	};
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {   
        // Back returns the current text with needsearch 0, so the caller gets the keyword without
        // starting a search; other keys keep their default handling.
        boolean ret=false;
        switch(keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            {
            	Intent i = new Intent();
        		i.putExtra("keyword", mQueryInput.getText().toString());
        		int visible = btn_voice_suggestion.getVisibility();
        		i.putExtra("flag", visible);
        		i.putExtra("mFlag", mFlag);
        		i.putExtra("needsearch", 0);
        		setResult(RESULT_OK, i);
        		finish();
                ret=true;
                break;
            }
        
    
        default:
            ret=super.onKeyDown(keyCode,event);
        }
        return ret;
    }
	
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            // Each time the window regains focus, the soft keyboard is requested again for the
            // query box.
            mHandler.post(mShowInputMethodTask);
        }
    }
	
	
	
	/**
	 * Loads netLib.xml through Util.parseNetLib on first use and keeps it in mNetLibList, so later
	 * calls reuse the parsed list. Returns at most three items, each built from an entry that
	 * contains the keyword.
	 */
	private Vector<SuggestionFinder.ListDataItem> matchNetLib(String keyWord)
	{
		String fileName = "netLib.xml";
		Vector<SuggestionFinder.ListDataItem> vec = new Vector<SuggestionFinder.ListDataItem>();
		if (mNetLibList == null)
		{
			mNetLibList = Util.parseNetLib(fileName,this);
		}

		Log.d("BaiduSearch2", "=================mNetLibList=" + mNetLibList.size());
		int count = 0;
		for (int i = 0; i < mNetLibList.size(); i++)
		{
			String item = mNetLibList.get(i);
			if (item.contains(keyWord))
			{

				// Entries without a space carry no label after their first field, so they are
				// skipped.
				if(item.indexOf(" ")==-1){
					continue;
				}
				// The label is the text between the first and second spaces; "k foo bar" becomes
				// "foo bar", then "foo\nbar", then "foo".
				item = item.substring(item.indexOf(" ") + 1).replace(' ', '\n');
				int end = item.indexOf("\n");
				item = item.substring(0, end);
				SuggestionFinder.ListDataItem currentItem = new SuggestionFinder.ListDataItem();
				currentItem.label = item;
				currentItem.type = 0;
				currentItem.url = HTTP_HEAD + item;
				Log.d("BaiduSearch2", "=================item=" + item);
				vec.add(currentItem);
				count++;
			}
			// The count is checked after every entry, so the scan stops as soon as three items
			// have been collected.
			if (count == 3)
				break;
		}
		return vec;
	}

	
	
	public void hideSoftKeyBoard(View view)
	{
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	
	public void showSoftKeyBoard(View view)
	{
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		Configuration configuration = this.getResources().getConfiguration();
		// Portrait uses flags of 0; any other orientation asks only for an implicit show.
		boolean show = configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? true : false;
		if (show)
		{
			imm.showSoftInput(view, 0);
		}
		else
		{
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	
	/**
	 * The text is trimmed first, so an empty or blank query does nothing. Otherwise the keyboard
	 * is hidden, the query is saved through SearchBarManager, and the activity returns it with
	 * needsearch 1.
	 */
	private void doSearch()
	{
		String query = mQueryInput.getText().toString().trim();
		if (query == null || query.length() == 0)
			return;
		hideSoftKeyBoard(mQueryInput);
		
		int visible = btn_voice_suggestion.getVisibility();
		Intent i = new Intent();
		i.putExtra("keyword", query);
		i.putExtra("mFlag", mFlag);
		i.putExtra("flag", visible);
		i.putExtra("needsearch", 1);
		setResult(RESULT_OK, i);
		SearchBarManager.getInstance().saveQuery(query);
		finish();

	}
	
	private void loadHistory()
	{
	}
	
	/**
	 * Packs the raw, untrimmed text, mSearchType and the cursor position into an intent.
	 */
	public Intent getResultIntent()
	{
		Intent intent = new Intent();
		String currentQueryString = mQueryInput.getText().toString();
		Log.d("BaiduSearch1", "getResultIntent="+currentQueryString);
		intent.putExtra("keyword", currentQueryString);
		intent.putExtra("search_type", mSearchType);
		intent.putExtra("search_query_selection", mQueryInput
				.getSelectionEnd());
		return intent;
	}
	
	
	/**
	 * The first candidate goes into the query box, fully selected. The others become list rows
	 * whose url is HTTP_HEAD plus the text. For ["a","b","c"] the box shows "a" and the list holds
	 * "b" and "c". With a single candidate the list is empty, so the no-result notice text is set
	 * for the empty view.
	 */
	private void HandleVoiceData(ArrayList<String> voiceresult){
		Log.d("BaiduSearch1", "================ HandleVoiceData" + voiceresult.size());
		// The go-to-search background is set because the box is about to hold the recognised text.
		mSearchBackButton.setBackgroundResource(R.drawable.btn_search_gotosearch);
		String text1 = "";
		if (voiceresult.size() == 0)
		{
			return;
		}
		if (voiceresult.size() == 1)
		{
			no_result_notice.setText(R.string.voice_search_no_result); 
		}
		
		if (voiceresult != null && !voiceresult.isEmpty()) {
			// get the most matched string and set into the
			// inputEditview

			text1 = voiceresult.get(0).trim();
			text1 = text1.trim();
		}
		
		mQueryInput.setText(text1);
		mQueryInput.selectAll();
		sug_vec.clear();
		
		Suggestions mysuggestions = new Suggestions("\ufffd\u0676\ufffd");
		for (int i = 1; i < voiceresult.size(); i++)
		{
			SuggestionFinder.ListDataItem currentItem = new SuggestionFinder.ListDataItem();
			String text = voiceresult.get(i);
			currentItem.label = text;
			currentItem.type = 0;
			currentItem.url = HTTP_HEAD + text;
			sug_vec.add(currentItem);
		}
		mysuggestions.loadSuggestions(sug_vec);
		// The adapter is only built here; setSearchBar attaches it to the list when isVoiceSearch
		// is set.
		voiceAdapter = new VoiceAdapter(this, R.layout.voicesuggestion, R.id.suggestion, null, mysuggestions);
		Log.d("BaiduSearch1", "================ voiceAdapter" + voiceAdapter.getCount());
		
		// clicking the refine button copies the voice candidate into the input box
		voiceAdapter.setRefineClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The refine button and the suggestion TextView share a LinearLayout parent, so
				// the label is looked up from there.
				TextView suggestion = (TextView) ((LinearLayout) v.getParent())
						.findViewById(R.id.suggestion);
				if (suggestion != null)
				{
					String text = suggestion.getText().toString().trim();
					isVoiceSearch = false;
					// Leaving voice mode swaps in the history adapter and hides the voice label,
					// so later typing drives the suggestion flow again.
					mSuggestionList.setAdapter(mHistoryAdapter);
					btn_voice_suggestion
							.setVisibility(android.view.View.GONE);
					mQueryInput.setText(text);
					Editable spannableText = mQueryInput.getText();
					mQueryInput.selectAll();
				}
				mQueryInput.requestFocus();
			}
		});
		
		// clicking a voice candidate searches for it directly
		voiceAdapter.setSuggestionClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				TextView tv = (TextView) v;
				// The chosen candidate is passed through btn_voice_suggestion and then returned
				// with flag GONE, which tells the caller the voice label is no longer shown.
				mUpdateSuggestions = false;
				btn_voice_suggestion.setText(tv.getText());
				String query = btn_voice_suggestion.getText().toString();
				
				Log.d("BaiduSearch1", "============query="+query);
				
				mUpdateSuggestions = true;
				if (query == null || query.length() == 0)
					return;
				hideSoftKeyBoard(mQueryInput);
				
				Intent intent = new Intent();
				intent.putExtra("keyword", query);
				intent.putExtra("mFlag", mFlag);
				intent.putExtra("flag", android.view.View.GONE);
				intent.putExtra("needsearch", 1);
				setResult(RESULT_OK, intent);
				SearchBarManager.getInstance().saveQuery(query);
				finish();
			}
		});
		
		
		// Focus on a candidate row hides the keyboard.
		voiceAdapter.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    hideSoftKeyBoard(mQueryInput);
                }
            }
        });
		
		Log.d("BaiduSearch", "===================voiceAdapter=" + mysuggestions.getCount());
	}

	/**
	 * Order matters here. Views are bound first, then any voice data is handled, which sets
	 * isVoiceSearch and voiceAdapter. setSearchBar runs last and picks the list adapter from those
	 * two fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bdmobile_search);
		Intent intent = getIntent();
		 mSearchBackButton = (ImageView) findViewById(R.id.search_back);
		 no_result_notice = (TextView)findViewById(R.id.suggestion_emptyview);
		 btn_voice_suggestion = (TextView)findViewById(R.id.btn_voice_suggestion);
		 mSP = getSharedPreferences("BaiduSearch", MODE_PRIVATE);
		 mAdapterHistory = new HistoryAdapter(this);
		 mQueryInput = (EditText)findViewById(R.id.search_query_input);
		  // Input is capped at MAX_LENGTH, which is 38 characters.
		  mQueryInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
		  mSuggestionList = (ListView)findViewById(R.id.search_suggestion_list);
		  focuslist = (EditText)findViewById(R.id.focuslist);
		  // The hidden focuslist field takes focus first. In voice mode the query box never
		  // requests focus, so SearchInputFocuseWatcher does not switch the list away from the
		  // voice candidates.
		  focuslist.requestFocus();
		  
		  mQueryInput.setHint("");
	
		  mLogoBtn=(Button)findViewById(R.id.LogoBtn);
		  mLogoBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showPopupMenu();
					
				}
			});
		  
		  
		String action = intent.getAction();
		Log.d("BaiduSearch", "=============action="+action);
		
		boolean isVoice = intent.getBooleanExtra("isVoice", false);
		// The incoming flag seeds mFlag; only a value of 1 changes the logo icon at creation.
		mFlag = intent.getIntExtra("flag", 0);
		Log.d("BaiduSearch1", "============== SearchActivity="+mFlag);
		if(mFlag==1){
			mLogoBtn.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.corpus_icon_web_mdpi, 0, 0, 0);
		}
			
		
		Log.d("BaiduSearch", "mFlag="+mFlag);
		
		
		
		if (FROM_VOICE.equals(action))
		{
			// Any exception raised while reading or applying the voice results is printed, and
			// creation continues.
			try
			{
				mQueryInput.selectAll();
				isVoiceSearch = true;
				Log.d("BaiduSearch1", "============== SearchActivity voice ");
				mQueryInput.setHint("");
				ArrayList<String> voiceresult = intent.getStringArrayListExtra(voiceview.VOICE_DATA);
				Log.d("BaiduSearch1", "================ HandleVoiceData" + voiceresult.size());
				if (voiceresult.size() != 0)
				{
					HandleVoiceData(voiceresult);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
		}

		setSearchBar();

	}
	
	
	/**
	 * The popup is created once, with this activity as its listener, and reused on later clicks.
	 */
	private void showPopupMenu()
	{
		if (menu == null)
		{
			menu = new PopupMenu(this, mLogoBtn, this);
		}

		menu.foldPopupWindow();
	}

	/**
	 * Leaves voice mode and shows history and suggestions again.
	 */
	private void editText(){
		isVoiceSearch = false;
		mSuggestionList.setAdapter(mHistoryAdapter);
		
	}
	/**
	 * Wires the back/go button, list scrolling, the editor action and the history adapter's
	 * callbacks, and chooses the list adapter. It then pre-fills the query box from the
	 * "search_query" extra.
	 */
	private void setSearchBar()
	{
		
		mSearchBackButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				String text = mQueryInput.getText().toString();
				
				// Empty text means go back: the keyword is "" and needsearch is 0, with no mFlag
				// extra. Blank text such as "  " is not empty and goes to doSearch, which trims it
				// and returns without doing anything.
				if(TextUtils.isEmpty(text)){
					Log.d("BaiduSearch1", "===================text" + text);
					hideSoftKeyBoard(mQueryInput);
					
					Intent intent = new Intent();
					intent.putExtra("keyword", "");
					int visible = btn_voice_suggestion.getVisibility();
					intent.putExtra("flag", visible);
					intent.putExtra("needsearch", 0);
					setResult(RESULT_OK, intent);
					finish();
				}else{
					hideSoftKeyBoard(mQueryInput);
					doSearch();
				}
				

			}
		});
				
		
		mSuggestionList.setItemsCanFocus(true);
        // Any change in scroll state hides the keyboard.
        mSuggestionList.setOnScrollListener(new AbsListView.OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                hideSoftKeyBoard(mQueryInput);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        }); 
		
		loadHistory();
		// The history adapter is built in both modes, so leaving voice mode later can switch to
		// it.
		mHistoryAdapter = new SuggestionAdapter(this, R.layout.searchsuggestion,
				R.id.suggestion, SearchBarManager.getHistory(),mFlag);
//说明是从语音进来
		if (isVoiceSearch)
		{
			Log.d("BaiduSearch", "in isVoiceSearch ============voiceAdapter="
					+ voiceAdapter);
			mQueryInput.setHint("");
		
			mSuggestionList.setAdapter(voiceAdapter);
		}
		else
		{
			no_result_notice.setText(R.string.search_no_search_history);
			
			mSuggestionList.setAdapter(mHistoryAdapter);
			mQueryInput.requestFocus();
		}
		mSuggestionList.setEmptyView(no_result_notice);
		mQueryInput.addTextChangedListener(new SearchTextWatcher());
		mQueryInput.setOnFocusChangeListener(new SearchInputFocuseWatcher());
		mQueryInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView,
					int actionId, KeyEvent keyEvent)
			{
				boolean consumed = false;
				// IME_NULL covers the Enter key, so both the keyboard's search action and Enter
				// start a search.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_NULL)
				{
					doSearch();
					consumed = true;
				}
				return consumed;
			}
		});

		// Refine copies the row into the box with the cursor at the end but does not search; the
		// text watcher then requests suggestions for the new text.
		mHistoryAdapter.setRefineClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				TextView suggestion = (TextView) ((LinearLayout) v.getParent())
						.findViewById(R.id.suggestion);
				if (suggestion != null)
				{
					String text = suggestion.getText().toString().trim();
					mQueryInput.setText(text);
					mQueryInput.setSelection(text.length());
				}
				mQueryInput.requestFocus();
			}
		});
		mHistoryAdapter.setSuggestionClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				TextView tv = (TextView) v;
				// Suggestions are suppressed while the text is replaced, so no lookup is scheduled
				// for text that is searched straight away.
				mUpdateSuggestions = false;
				mQueryInput.setText(tv.getText());
				Editable spannableText = mQueryInput.getText();
				Selection.setSelection(spannableText, spannableText.length());
				mUpdateSuggestions = true;
				doSearch();
			}
		});
		mHistoryAdapter
				.setClearHistoryClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{
								// BUTTON1 equals the positive button, so only the confirm choice
								// clears history; cancel does nothing.
								if (which == DialogInterface.BUTTON1)
								{
									SearchBarManager.clearSearchHistory();
									Toast.makeText(SearchActivity.this,
											R.string.clear_history_success,
											Toast.LENGTH_SHORT).show();
									no_result_notice
											.setText(R.string.search_no_search_history);
									// After the adapter is emptied, the current query is applied
									// again so its state matches the box.
									mHistoryAdapter.clear();
									mHistoryAdapter.setQueryString(mQueryInput
											.getText().toString());
								}
							}
						};

						new AlertDialog.Builder(SearchActivity.this)
								.setNegativeButton(R.string.cancel, listener)
								.setPositiveButton(R.string.confirm, listener)
								.setMessage(
										R.string.isneed_search_clear_history)
								.create().show();
					}
				});

		mHistoryAdapter
				.setCheckLocalResultListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// An item of -1 makes doLocalSearch add "singleitem" = 1.
						doLocalSearch(0, -1);
					}
				});
		mHistoryAdapter.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    hideSoftKeyBoard(mQueryInput);
                }
            }
        });
		Intent intent = getIntent();
		String text = intent.getStringExtra("search_query");
		// A non-empty "search_query" extra is trimmed and placed in the box with the cursor at the
		// end.
		if (!TextUtils.isEmpty(text))
		{
			Log.d("BaiduSearch2", "text="+text);
			text = text.trim();
			mQueryInput.setText(text);
			mQueryInput.setSelection(text.length());
		}
		int voicesuggestion = intent.getIntExtra("voicesuggestion", 0);
		// A "voicesuggestion" value of 1 selects the whole text, so the first keystroke replaces
		// it.
		if(voicesuggestion==1){
			mQueryInput.selectAll();
		}
	}

	/**
	 * Empty text shows the back icon; any other text shows the go-to-search icon.
	 */
	private void updateUi(boolean emptyBefore, CharSequence s)
	{

		if (emptyBefore)
		{
			mSearchBackButton.setBackgroundResource(R.drawable.btn_search_back);
		}
		else
		{
			mSearchBackButton
					.setBackgroundResource(R.drawable.btn_search_gotosearch);
		}
	}


	/**
	 * Starts the local search activity through an explicit component and waits for its result
	 * under LOCALSEARCH_REQUEST. The extra keys are the static strings in mQuery and mSearchFlag.
	 * The answer is handled in onActivityResult.
	 */
	private void doLocalSearch(int flag, int item)
	{


		String keyWord = mQueryInput.getText().toString();
		Intent intent=null;
		intent = new Intent(LOCALSEARCH_SEARCHACTIVITY);
		
		ComponentName comp = new ComponentName("com.baidu.search", "com.baidu.search.LocalSearchActivity");
		intent.setComponent(comp);
		// With an empty box, the visible voice label's text is used as the keyword if it has any.
		if("".equals(keyWord)){
			
			int visible = btn_voice_suggestion.getVisibility();
			if(visible == android.view.View.VISIBLE){	
				String speech = btn_voice_suggestion.getText().toString();
				if(speech != null && speech.length() > 0){
					keyWord = speech;
				}
			}
		}
		intent.putExtra(mQuery, keyWord);
		intent.putExtra(mSearchFlag, flag);
		
		if (item == -1)
		{
			intent.putExtra("singleitem", 1);
		}
		
		startActivityForResult(intent, LOCALSEARCH_REQUEST);

	}
	
	/**
	 * Debounces input. Each call removes the pending pull and posts a new one 100 ms later, so
	 * letters typed 50 ms apart lead to one request, made 100 ms after the last letter.
	 */
	private void updateSuggestions(String queryString)
	{
		mHistoryAdapter.setQueryString(queryString.toString());
		mHandler.removeCallbacks(mPullSuggestionTask);
		mHandler.postDelayed(mPullSuggestionTask, 100);
	}

	private Runnable mPullSuggestionTask = new Runnable()
	{
		public void run()
		{
			pullSuggestions();
		}
	};
	/**
	 * Hands a given Suggestions set to the history adapter when run.
	 */
	private class ListVoiceRunnable implements Runnable {
        private Suggestions mSuggestions;

        public ListVoiceRunnable(Suggestions suggestions) {
        	mSuggestions = suggestions;
        }

        public void run() {
        	mHistoryAdapter.setSuggestions(mSuggestions);
        }
    }

	/**
	 * Reads the box's text when it runs, not the string given to updateSuggestions. Each new
	 * finder replaces mCurrentFinder, so results from older requests are discarded when they
	 * arrive. Empty text or suppressed updates cancel the current finder instead.
	 */
	private void pullSuggestions()
	{
		CharSequence query = mQueryInput.getText();
		if (mUpdateSuggestions && query != null && query.length() != 0)
		{
			mCurrentFinder = new SuggestionFinder(mSuggestionWatcher, this);
			mCurrentFinder.pullSuggestion(query.toString(), 0);
		}
		else if (mCurrentFinder != null)
		{
			mCurrentFinder.cancel();
			mCurrentFinder = null;
		}
	}

	/**
	 * Keeps up to 30 words in preferences under history_item0 to history_item29, oldest first,
	 * with the total in history_count. A repeated word moves to the newest slot. For [a,b,c],
	 * saving "b" writes a, c, b and keeps the count at 3. With 30 words and a new one, every word
	 * shifts down one slot and the new word takes slot 29.
	 */
	private void saveHistory(String strWord)

	{
		if (strWord.length() == 0)
			return;

		SharedPreferences.Editor editor = mSP.edit();
		String strToSave = strWord;
		int nCurrentID = mAdapterHistory.getHistoryCount();
		// history is limited to 30 entries
		if (nCurrentID >= 30)
		{ 
			// At the limit, a new word drops slot 0, while a duplicate is only moved to the end.
			boolean bDupFound = false;
			for (int i = 0; i < nCurrentID; i++)
			{
				// check whether the word is already in the history
				if (strToSave.equals(mAdapterHistory.getHistoryItem(i)))
				{
					bDupFound = true;
					break;
				}
			}

			if (!bDupFound)
			{
				// drop the oldest entry and append the new one at the end
				for (int i = 0; i < 29; i++)
				{
					editor.putString("history_item" + i, mAdapterHistory.getHistoryItem(i + 1));
				}

				editor.putString("history_item29", strToSave);
			}
			else
			{
				// move the duplicate to the end
				int c = 0;
				// c moves back one step on the duplicate, so the other 29 words close the gap in
				// slots 0 to 28.
				for (int i = 0; i < 30; i++)
				{
					String strTmp = mAdapterHistory.getHistoryItem(i);
					if (!strToSave.equals(strTmp))
						editor.putString("history_item" + c, strTmp);
					else 
						c--;
					c++;
				}

				editor.putString("history_item29", strToSave);
			}
		}
		else
		{
			// write the current history, oldest first, leaving out a duplicate of the new word
			boolean bDupFound = false;
			int c = 0;
			for (int i = 0; i < nCurrentID; i++)
			{
				String strTmp = mAdapterHistory.getHistoryItem(i);
				if (!strToSave.equals(strTmp))
					editor.putString("history_item" + c, strTmp);
				else
				{
					bDupFound = true;
					c--;
				}
				c++;
			}

			// A new word takes the next slot and raises the count; a duplicate goes in the last
			// used slot and the count stays the same.
			if (!bDupFound)
				editor.putString("history_item" + nCurrentID++, strToSave);
			else
				editor.putString("history_item" + (nCurrentID - 1), strToSave);
			
			// Keys beyond the count are removed so that entries from a longer earlier history do
			// not linger.
			for (int i = nCurrentID; i < 30; i++)
			{
				editor.remove("history_item" + i);
			}

		}

		// A count above 30 is stored as 0.
		if (nCurrentID > 30)
			nCurrentID = 0;
		
		editor.putInt("history_count", nCurrentID);
		editor.commit();
		// The adapter rereads preferences so it shows what was just written.
		mAdapterHistory.loadHistory();
	}

	/**
	 * Flags 0 and 1 switch the engine icon and the adapter flag. Any other value opens local
	 * search with that flag and item 0, so no "singleitem" extra is sent.
	 */
	@Override
	public void onMenuClicked (int flag) {
		
	mFlag = flag;
		if (flag == 0)
		{ 
			mHistoryAdapter.setFlag(flag);
			mHistoryAdapter.notifyDataSetChanged();
			mFlag = 0;
			mLogoBtn.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.localsearch_web, 0, 0, 0);
		}
		else if (flag == 1)
		{
			mHistoryAdapter.setFlag(flag);
			mHistoryAdapter.notifyDataSetChanged();
			mFlag = 1;
			mLogoBtn.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.corpus_icon_web_mdpi, 0, 0, 0);
		}
		else
		{
			doLocalSearch(flag, 0);
		}
		
	}
    
	private SuggestionWatcher mSuggestionWatcher = new SuggestionWatcher();
	/**
	 * Reposts each result through mHandler. The handler was created while the activity was built,
	 * so loading runs on the main thread, where the adapter and views may be touched.
	 */
	private class SuggestionWatcher implements ISuggestionFinderListener
	{
		public void gotSuggestion(SuggestionFinder finder)
		{
			Runnable load = new LoadSuggestionRunnable(finder);
			mHandler.post(load);
		}
	}

	private class LoadSuggestionRunnable implements Runnable
	{
		private SuggestionFinder mFinderToLoad;

		public LoadSuggestionRunnable(SuggestionFinder finder)
		{
			mFinderToLoad = finder;
		}

		/**
		 * Results are used only if their finder is still the current one. The query word is
		 * URL-decoded as UTF-8, and stays "" if decoding fails. When the finder has results,
		 * net-library matches come first, then the finder's suggestions, and then the list is
		 * trimmed. Even without results, a Suggestions set for the query is passed to the adapter.
		 */
		public void run()
		{
			final SuggestionFinder finder = mFinderToLoad;
			if (mCurrentFinder == finder)
			{
				Log.d("BaiduSearch2", "&&&&&&&&&&SearchActivity="+finder.queryWord);
				
				//解url编码
				String query = "";
				try
				{
					query = URLDecoder.decode(finder.queryWord, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				
				Suggestions suggestions = new Suggestions(query);
				if (finder.suggestions.size() > 0)
				{
					Vector<SuggestionFinder.ListDataItem> vec = Util.matchNetLib(query, SearchActivity.this);
					suggestions.loadSuggestions(vec);
					suggestions.addSuggestions(query, finder.suggestions);
					suggestions.limitSuggestionNum();
					// The finder's list is released once it has been copied into the Suggestions
					// object.
					finder.suggestions = null;
				}
				mCurrentFinder = null;
				
				mHistoryAdapter.setSuggestions(suggestions);
			}
		}
	}
	/**
	 * When the query box gains focus, voice mode ends and the keyboard is shown.
	 */
	private class SearchInputFocuseWatcher implements
			View.OnFocusChangeListener
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			Log.d("BaiduSearch", "onFocusChange="+hasFocus);
			if (hasFocus)
			{
				editText();
				showSoftKeyBoard(mQueryInput);
				
			}
		}
	}
	
	private class SearchTextWatcher implements TextWatcher
	{
		public void afterTextChanged(Editable s)
		{
			Log.d("BaiduSearch2", "################isVoiceSearch="+isVoiceSearch);
			// In voice mode, edits change neither the icon nor the suggestions.
			if(!isVoiceSearch){
				
				boolean emptyAfter = (s.length() == 0);
				Log.d("BaiduSearch2", "empty"+emptyAfter+"mQueryWasEmpty="+mQueryWasEmpty);
				updateUi(emptyAfter, s);
				if (mUpdateSuggestions)
				{
					Log.d("BaiduSearch2", "&&&&&&&&&&&&&&&&mFlag="+mFlag);
					// The current flag is passed to the adapter before each suggestion update, so
					// requests follow the latest menu or local-search choice.
					mHistoryAdapter.setFlag(mFlag);
					updateSuggestions(s.toString());
				
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
		}
	}
}
