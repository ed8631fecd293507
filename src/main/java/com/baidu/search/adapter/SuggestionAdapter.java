/*
 * Feeds a search box's drop-down list with up to six history entries plus a clear-history row when
 * the query is empty, or up to three filtered history entries followed by remote suggestions and,
 * when mFlag is 0, a check-local-result row once text is typed. setQueryString starts ArrayAdapter
 * filtering of the history. onFilterComplete then switches the mode and strips suggestions that
 * repeat history. setSuggestions installs a new Suggestions set for a query. getCount,
 * isHistroyPosition and getSuggestionIndex share one layout rule, so every position maps to a
 * history entry, a suggestion or one of the special rows.
 */
package com.baidu.search.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.search.R;

import java.util.List;

/**
 * Adapter, it will show some search history and a special item to clear history.
 * 
 *
 */
public class SuggestionAdapter extends ArrayAdapter<String> implements Filter.FilterListener {
    /**
     * maximum history items to show.
     */
    public static final int MAX_HISTORY_ITEM = 6;
    /**
     * Cap on history rows shown while suggestions are listed, used both in getCount and in the
     * de-duplication pass.
     */
    public static final int MAX_HISTORY_ITEM_IN_SUGGESTION = 3;
    private LayoutInflater mInflater;
    /**
     * True while the query is empty, so the last row is the clear-history item. It starts true so
     * the list begins in history mode.
     */
    private boolean mShowClearHistoryItem = true;
    private String mQueryString;
    private Suggestions mSuggestions;
    private View.OnClickListener mSuggestionClickListener;
    private View.OnClickListener mRefineClickListener;
    private View.OnClickListener mClearClickListener;
    private View.OnClickListener mCheckLocalListener;
    /**
     * Set by setQueryString and cleared by onFilterComplete; while true,
     * removeDuplicateSuggestionIfNeeded does nothing, because the filtered history it compares
     * against is not ready yet.
     */
    private boolean mFilteringHistory = false;
    /**
     * Lets de-duplication run once per setQueryString call and then stay off until the next query.
     */
    private boolean mNeedRemoveDuplicated = false;
    /**
     * 0 adds the check-local-result row after the suggestions; any other value leaves it out.
     */
    private int mFlag = 0;

    private View.OnFocusChangeListener mOnFocusChangeListener;

    /**
     * @param context ClientContext
     * @param resource resource
     * @param textViewResourceId textViewResourceId
     * @param objects objects
     * @param flag flag
     */
    public SuggestionAdapter(Context context, int resource, int textViewResourceId, List<String> objects, int flag) {
        super(context, resource, textViewResourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFlag = flag;
    }

    public void setFlag(int flag) {
        this.mFlag = flag;
    }

    @Override
    public int getCount() {
        // super.getCount() is the number of history entries that passed the filter, not the number
        // of rows shown.
        int count = super.getCount();
        Log.d("BaiduSearch2", "============ in super.count=" + count);
        int k;
        if (mShowClearHistoryItem) {
            Log.d("BaiduSearch", "Math.min(MAX_HISTORY_ITEM, count) + 1=" + (Math.min(MAX_HISTORY_ITEM, count) + 1));
            // Example: 9 history entries give min(6, 9) + 1 = 7 rows, the last being
            // clear-history.
            return Math.min(MAX_HISTORY_ITEM, count) + 1;
        } else {
            // Example with 5 history entries, 4 suggestions and mFlag 0: 3 + 4 + 1 = 8 rows.
            // Positions 0-2 are history, 3-6 are suggestions and 7 is check-local.
            k = Math.min(MAX_HISTORY_ITEM_IN_SUGGESTION, count) + getSuggestionCount();
		Log.d("BaiduSearch2","============ in getCount getCount="+k);
            if (mFlag == 0) {
                k += 1;
            }
            return k;
        }
    }

    /**
     * True only for the check-local-result row. Callers test the clear-history case first, so this
     * only matters while that row is hidden.
     */
    private boolean isLastItem(int position) {
        if (mFlag == 0) {
            return position == getCount() - 1;
        }
        return false;

    }

    @Override
    public String getItem(int position) {
        Log.d("BaiduSearch2", "$$$$$$$$$$$$$$$============ in getItem position=" + position
                + "isHistroyPosition()=" + isHistroyPosition(position) + "isClearHistoryPosition()="
                + isClearHistoryPosition(position));
        // The clear-history test must win over the history test, because with mFlag other than 0
        // the history range computed by isHistroyPosition also covers the clear row.
        if (isHistroyPosition(position) || isClearHistoryPosition(position)) {
            return isClearHistoryPosition(position) ? getContext().getString(R.string.search_clear_history)
                    : super.getItem(position);
        }
        if (isLastItem(position)) {
            return getContext().getString(R.string.check_local_result);
        }
        Log.d("BaiduSearch1", "============ in getItem position=" + position);
        // Any position past the history rows is read as a suggestion, offset by the history count.
        return mSuggestions.getSuggestionLabel(getSuggestionIndex(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("BaiduSearch", "================= getview" + convertView);
        View view;
        // Clear-history rows have view type 1, so any recycled convertView here came from another
        // clear row and can be cast directly.
        if (isClearHistoryPosition(position)) {
            TextView tv;
            if (convertView != null) {
                tv = (TextView) convertView;
            } else {
                tv = (TextView) mInflater.inflate(R.layout.search_clearhistory, parent, false);
                tv.setTag("search_clearhistory");
            }
            tv.setText(R.string.search_clear_history);
            tv.setOnClickListener(mClearClickListener);

            if (mOnFocusChangeListener != null) {
                tv.setOnFocusChangeListener(mOnFocusChangeListener);
            }
            view = tv;
        } else {
            Log.d("BaiduSearch2", "&&&&&&&&&&&&&&&&===isLastItem(position)" + isLastItem(position));
            // The check-local row shares view type 0 with normal rows, so a recycled view may be a
            // full suggestion row; the instanceof check inflates a fresh TextView in that case.
            if (isLastItem(position)) {
                TextView tv;
                if (convertView != null && convertView instanceof TextView) {
                    tv = (TextView) convertView;
                } else {
                    tv = (TextView) mInflater.inflate(R.layout.search_clearhistory, parent, false);
                    tv.setTag("search_clearhistory");
                }
                tv.setText(R.string.check_local_result);
                tv.setOnClickListener(mCheckLocalListener);

                if (mOnFocusChangeListener != null) {
                    tv.setOnFocusChangeListener(mOnFocusChangeListener);
                }
                view = tv;
            } else {
                Log.d("BaiduSearch1", "================= getview" + convertView + ",position="
                        + position);
                // Recycled views tagged as special rows lack the refine button and suggestion ids,
                // so they are dropped and super.getView inflates a normal row.
                if (convertView != null) {
                    String tag = (String) convertView.getTag();
                    if (tag != null && tag.equals("search_clearhistory")) {
                        convertView = null;
                    }
                }
                // ArrayAdapter.getView fills the text through the overridden getItem, so
                // suggestion rows show suggestion labels rather than history strings.
                view = super.getView(position, convertView, parent);

                ImageView refineButton = (ImageView) view.findViewById(R.id.refine_button);
                TextView suggestion = (TextView) view.findViewById(R.id.suggestion);
                if (isHistroyPosition(position)) {
                    // History rows get a leading icon. Suggestion rows clear it explicitly, since
                    // a recycled history view would otherwise keep it.
                    suggestion.setCompoundDrawablesWithIntrinsicBounds(R.drawable.history1, 0, 0, 0);
                } else {
                    suggestion.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                // The refine button is optional in the row layout.
                if ((refineButton) != null) {
                    refineButton.setOnClickListener(mRefineClickListener);
                    refineButton.setVisibility(View.VISIBLE);

                    if (mOnFocusChangeListener != null) {
                        refineButton.setOnFocusChangeListener(mOnFocusChangeListener);
                    }
                }

                suggestion.setOnClickListener(mSuggestionClickListener);
                suggestion.setVisibility(View.VISIBLE);
                if (mOnFocusChangeListener != null) {
                    suggestion.setOnFocusChangeListener(mOnFocusChangeListener);
                }
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The check-local row reports type 0 even though it uses the clear-history layout, which
        // is why getView re-checks recycled views.
        return isClearHistoryPosition(position) ? 1 : 0;
    }

    /**
     * Called when the user input some text in the edit.
     * 
     * @param queryString queryString
     */
    public void setQueryString(String queryString) {
        mQueryString = queryString;
        // Filtering finishes later through onFilterComplete, so the two flags below are set before
        // that callback reads them.
        getFilter().filter(mQueryString, this);

        mFilteringHistory = true;
        mNeedRemoveDuplicated = true;

    }

    public void onFilterComplete(int count) {
        Log.d("BaiduSearch", "==================onFilterComplete");
        mFilteringHistory = false;
        // The previous mode is kept so the list is refreshed only when the mode changes or
        // suggestions were removed.
        boolean showClearHistory = mShowClearHistoryItem;
        if (TextUtils.isEmpty(mQueryString)) {
            mShowClearHistoryItem = true;
            Log.d("BaiduSearch", "==================mShowClearHistoryItem=true");
            if (showClearHistory != mShowClearHistoryItem) {
                notifyDataSetChanged();
            }
        } else {
            mShowClearHistoryItem = false;
            Log.d("BaiduSearch", "==================mShowClearHistoryItem=false");
            // Runs the de-duplication that setSuggestions skipped while filtering was still in
            // progress.
            boolean notify = removeDuplicateSuggestionIfNeeded(mSuggestions);
            if (notify || showClearHistory != mShowClearHistoryItem) {
                notifyDataSetChanged();
            }
        }
    }

    public void setSuggestions(Suggestions sug) {
        Log.d("BaiduSearch", "================= setSuggestions sug" + sug.getCount());
        // Removes duplicates before the new set is installed. If history filtering is still
        // running, this returns early and the work is left to onFilterComplete.
        removeDuplicateSuggestionIfNeeded(sug);
        mSuggestions = sug;
        Log.d("BaiduSearch", "============ before");
        notifyDataSetChanged();
        Log.d("BaiduSearch", "============ after");
    }

    /**
     * Get suggestion count.
     * 
     * @return count
     */
    public int getSuggestionCount() {
        int suggestionCount = 0;
        // Suggestions count only when they belong to the current non-empty query, so a late result
        // for an older query adds no rows.
        if (!TextUtils.isEmpty(mQueryString) && mSuggestions != null
                && mQueryString.equals(mSuggestions.getQueryString())) {
            suggestionCount = mSuggestions.getCount();
        }
        Log.d("BaiduSearch", "============ suggestionCount=" + suggestionCount);
        return suggestionCount;
    }

    /**
     * Get history position.
     * 
     * @param position position
     * @return boolean
     */
    public boolean isHistroyPosition(int position) {
        int historyCount;
        if (mFlag == 0) {
            // History rows are what remains after removing the suggestions and, for mFlag 0, the
            // trailing special row. In clear-history mode the suggestion count is 0 because the
            // query is empty.
            historyCount = getCount() - getSuggestionCount() - 1;
        } else {
            historyCount = getCount() - getSuggestionCount();
        }
        Log.d("BaiduSearch2", "============  isHistroyPosition historyCount=" + historyCount);
        return position < historyCount;
    }

    /**
     * Get Suggestion Index.
     * 
     * @param position position
     * @return int
     */
    private int getSuggestionIndex(int position) {
        int historyCount;
        if (mFlag == 0) {
            historyCount = getCount() - getSuggestionCount() - 1;
        } else {
            historyCount = getCount() - getSuggestionCount();

        }
        // Example: 8 rows, 4 suggestions, mFlag 0 gives historyCount 3, so position 3 maps to
        // suggestion 0 and position 6 to suggestion 3.
        return position - historyCount;
    }

    /**
     * Get clear history position.
     * 
     * @param position position
     * @return boolean
     */
    private boolean isClearHistoryPosition(int position) {
        boolean flag = (position == getCount() - 1);
        Log.d("BaiduSearch2", "============  isClearHistoryPosition flag=" + flag);
        // The special row counts as clear-history only in history mode; otherwise the last row is
        // check-local or a suggestion.
        return mShowClearHistoryItem && position == getCount() - 1;
    }

    /**
     * set Suggestion ClickListener.
     * 
     * @param listener listener
     */
    public void setSuggestionClickListener(View.OnClickListener listener) {
        mSuggestionClickListener = listener;
    }

    /**
     * Set Refine Button ClickListener.
     * 
     * @param listener listener
     */
    public void setRefineClickListener(View.OnClickListener listener) {
        mRefineClickListener = listener;
    }

    /**
     * Set clear history click listener.
     * 
     * @param listener listener.
     */
    public void setClearHistoryClickListener(View.OnClickListener listener) {
        mClearClickListener = listener;
    }

    public void setCheckLocalResultListener(View.OnClickListener listener) {
        mCheckLocalListener = listener;
    }

    @Override
    public boolean isEmpty() {
        // Once a query is typed the list is never empty, so the drop-down can still show
        // suggestions when no history matches.
        return TextUtils.isEmpty(mQueryString) && super.getCount() == 0;
    }

    private boolean removeDuplicateSuggestionIfNeeded(Suggestions sug) {
        if (mFilteringHistory) {
            return false;
        }
        if (sug == null || sug.getCount() == 0) {
            return false;
        }
        // Runs only for suggestions of the current query and only once per query. The result tells
        // the caller whether rows were removed.
        if (mNeedRemoveDuplicated && sug.getQueryString().equals(mQueryString)) {
            boolean notify = false;
            // Checks only as many history entries as the suggestion mode shows. Example: 5
            // filtered entries give 3 comparisons.
            int histroyCount = Math.min(MAX_HISTORY_ITEM_IN_SUGGESTION, super.getCount());
            for (int i = 0; i < histroyCount; i++) {
                String history = getItem(i);
                boolean removed = sug.removeSuggestionWithLabel(history);
                if (removed) {
                    notify = true;
                }
            }
            mNeedRemoveDuplicated = false;
            return notify;
        }
        return false;
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        mOnFocusChangeListener = listener;
    }

}
