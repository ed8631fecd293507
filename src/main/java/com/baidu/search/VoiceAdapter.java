/*
 * Every row is drawn from mSuggestions. getView puts the label at the position into the row's text
 * view and attaches the shared click and focus listeners, while getCount decides how many rows
 * exist. Which count applies depends on mShowClearHistoryItem: the constructor starts in
 * suggestion mode, and onFilterComplete switches the mode by whether mQueryString is empty.
 * setSuggestions swaps the data and redraws, so the shown rows change only after a
 * notifyDataSetChanged.
 */
package com.baidu.search;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.search.adapter.Suggestions;

import java.util.List;

/**
 * Same mode logic as SuggestionAdapter, but with no backing history list, so only suggestions
 * contribute rows: the voice candidates, each with its refine arrow.
 */
public class VoiceAdapter extends BaseAdapter implements Filter.FilterListener {
	/**
	 * maximum history items to show.
	 */
	public static final int MAX_HISTORY_ITEM = 6;
	public static final int MAX_HISTORY_ITEM_IN_SUGGESTION = 3;
	private LayoutInflater mInflater;
	private boolean mShowClearHistoryItem = true;
	private String mQueryString;
	private Suggestions mSuggestions;
	private View.OnClickListener mSuggestionClickListener;
	private View.OnClickListener mRefineClickListener;
	private View.OnClickListener mClearClickListener;
	private View.OnClickListener mCheckLocalListener;
	private boolean mFilteringHistory = false;
	private boolean mNeedRemoveDuplicated = false;
	private int mFlag = 0;

	private View.OnFocusChangeListener mOnFocusChangeListener;
	/**
	 * Layout inflated for each row, and the id of the text view inside it that shows the label.
	 */
	private final int mResource;
	private final int mTextViewResourceId;

	/**
	 * objects is unused, as there are no history rows; the list starts in suggestion mode.
	 */
	public VoiceAdapter(Context context, int resource, int textViewResourceId, List<String> objects,
			Suggestions sug) {
		mInflater = LayoutInflater.from(context);
		mResource = resource;
		mTextViewResourceId = textViewResourceId;
		mSuggestions = sug;
		mShowClearHistoryItem = false;
	}

	public int getCount() {
		int k = 0;
		// With no history, clear mode always has a single row: min(6, 0) + 1 = 1.
		if (mShowClearHistoryItem) {
			int count = 0;
			Log.d("BaiduSearch", "Math.min(MAX_HISTORY_ITEM, count) + 1=" + (Math.min(MAX_HISTORY_ITEM, count) + 1));
			return Math.min(MAX_HISTORY_ITEM, count) + 1;
		} else {
			// min(3, 0) is 0, so the count equals the suggestion count, and no check-local row is
			// added.
			k = Math.min(MAX_HISTORY_ITEM_IN_SUGGESTION, 0) + getSuggestionCount();
			Log.d("BaiduSearch", "k=" + k);
			return k;
		}

	}

	@Override
	public Object getItem(int position) {
		// Returns the label string at the position, read straight from mSuggestions.
		return mSuggestions.getSuggestionLabel(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and its text and click listeners are set again so its earlier
		// position leaves nothing behind; inflate is told not to attach, because the list adds the
		// row itself.
		View view = convertView != null ? convertView : mInflater.inflate(mResource, parent, false);
		TextView suggestion = (TextView) view.findViewById(mTextViewResourceId);
		suggestion.setText(mSuggestions.getSuggestionLabel(position));
		// All rows share one listener, which receives the clicked view rather than the position.
		suggestion.setOnClickListener(mSuggestionClickListener);
		ImageView refineButton = (ImageView) view.findViewById(R.id.refine_button);
		refineButton.setOnClickListener(mRefineClickListener);
		// When no focus listener is set, a recycled row keeps whatever focus listener it had
		// before.
		if (mOnFocusChangeListener != null) {
			suggestion.setOnFocusChangeListener(mOnFocusChangeListener);
			refineButton.setOnFocusChangeListener(mOnFocusChangeListener);
		}
		return view;
	}

	/**
	 * Takes effect as rows are bound in getView; rows already on screen keep the old listener
	 * until they are redrawn.
	 */
	public void setSuggestionClickListener(View.OnClickListener listener) {
		mSuggestionClickListener = listener;
	}

	public void setRefineClickListener(View.OnClickListener listener) {
		mRefineClickListener = listener;
	}

	public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
		mOnFocusChangeListener = listener;
	}

	@Override
	public void onFilterComplete(int count) {
		Log.d("BaiduSearch", "==================onFilterComplete");
		mFilteringHistory = false;
		// The old mode is kept so that notifyDataSetChanged runs only when the mode actually
		// changes.
		boolean showClearHistory = mShowClearHistoryItem;
		if (TextUtils.isEmpty(mQueryString)) {
			mShowClearHistoryItem = true;
			Log.d("BaiduSearch", "==================mShowClearHistoryItem=true");
			if (showClearHistory != mShowClearHistoryItem) {
				notifyDataSetChanged();
			}
		} else {
			// Switching to suggestion mode does not redraw here. The next setSuggestions call
			// does.
			mShowClearHistoryItem = false;
			Log.d("BaiduSearch", "==================mShowClearHistoryItem=false");
		}
	}

	public void setSuggestions(Suggestions sug) {
		// sug must not be null, because its count is read right away.
		Log.d("BaiduSearch", "================= setSuggestions sug" + sug.getCount());
		mSuggestions = sug;
		Log.d("BaiduSearch", "============ before");
		// Redraws, so getCount and getView read the new suggestions.
		notifyDataSetChanged();
		Log.d("BaiduSearch", "============ after");
	}

	public int getSuggestionCount() {
		// A null mSuggestions, which the constructor may store, counts as zero rows.
		int suggestionCount = 0;
		// Suggestions count no matter which query they were fetched for.
		if (mSuggestions != null) {
			suggestionCount = mSuggestions.getCount();
		}
		Log.d("BaiduSearch", "============ suggestionCount=" + suggestionCount);
		return suggestionCount;
	}
}
