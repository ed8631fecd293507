/*
 * Lists news results whose rows expand to show a description. The adapter keeps its own array of
 * NewsItem. openClose flips one item's isExtra flag and clears the rest, and getView reads isExtra
 * to show or hide each description and its arrow icon. Tapping a title panel calls openClose,
 * while tapping a description opens the item's URL through BaiduSearch. onClick offers a second
 * path that toggles rows directly through their views and remembers the last row in oldView.
 */
package com.baidu.search.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.search.BaiduSearch;
import com.baidu.search.R;
import com.baidu.search.other.Util;

public class NewsListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Groups a page of news items with three optional strings that default to null.
     */
    public static class NewsList {
        public NewsItem[] mNews;

        public String nextPage = null;

        public String prePage = null;

        public String notfound = null;
    }

    public static class NewsItem {
        public String title = "";

        public String description = "";

        public boolean isExtra = false;

        public String url = "";

        public String time;

        public NewsItem() {
        }

        /**
         * The three-argument form takes title, time and url, while the four-argument form puts
         * description before url and time last; mixing them up swaps fields.
         */
        public NewsItem(String _t, String t, String u) {
            title = _t;
            time = t;
            url = u;

        }

        public NewsItem(String t, String d, String u, String _t) {
            title = t;
            description = d;
            url = u;
            time = _t;

        }

    }

    String TAG = "NewsListAdapter";

    public static final int TYPE_LIST = 0;

    public static final int TYPE_RESULT = 1;

    /**
     * Stays -1 unless the list constructor sets it; getView builds rows only for TYPE_RESULT.
     */
    private int mListType = -1;

    Context mContext;

    private LayoutInflater mInflater;

    View oldView = null;

    NewsItem[] mContainer;

    public static final String SPACE = "             ";

    public NewsListAdapter(Context context) {

    }

    public NewsListAdapter(Context context, NewsItem[] list, int type) {
        mContext = context;
        mInflater = LayoutInflater.from(context);

        // Copies the array so replacing slots in the caller's array does not affect the list,
        // though the NewsItem objects themselves are shared.
        mContainer = new NewsItem[list.length];
        for (int i = 0; i < list.length; i++) {
            mContainer[i] = list[i];
        }
        mListType = type;
    }

    public int getCount() {
        return mContainer.length;
    }

    public Object getItem(int position) {
        return ((position >= 0) && (position < mContainer.length)) ? mContainer[position] : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        if (mListType == TYPE_RESULT) {
            NewsItem newsHolder;
            // A new row gets a fresh NewsItem as its tag; a recycled row reuses its tag, which is
            // overwritten with trimmed copies of this position's fields.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.xlist_result_news_item, null);
                newsHolder = new NewsItem();
            } else {
                newsHolder = (NewsItem) convertView.getTag();
            }
            newsHolder.title = mContainer[position].title.trim();
            newsHolder.description = mContainer[position].description.trim();
            newsHolder.url = mContainer[position].url.trim();
            convertView.setTag(newsHolder);

            TextView title = (TextView) convertView.findViewById(R.id.title);
            String time = mContainer[position].time.trim();
            String Title = mContainer[position].title.trim();
            String tempTitle = Title + " " + time;
            title.setText(tempTitle);
            TextView des = (TextView) convertView.findViewById(R.id.description);
            des.setText(mContainer[position].description.trim());

            final int pos = position;

            View titlePanel = convertView.findViewById(R.id.title_panel);

            android.view.View.OnClickListener openUrlListener = new View.OnClickListener() {
                public void onClick(View v) {
                    if (mContext instanceof BaiduSearch) {
                        BaiduSearch b = (BaiduSearch) mContext;
                        b.openBrowser(mContext, mContainer[pos].url);
                    }
                }

            };

            final ViewGroup fParent = parent;

            android.view.View.OnClickListener openCloseListener = new View.OnClickListener() {

                public void onClick(View v) {
                    openClose(pos);
                    // Assumes the parent passed to getView is a ListView; the cast throws
                    // otherwise.
                    ListView lv = (ListView) fParent;
                    Log.d("test", lv.getTop() + " " + lv.getScrollY());
                }

            };

            titlePanel.setOnClickListener(openCloseListener);

            des.setOnClickListener(openUrlListener);

            ImageView iv = (ImageView) convertView.findViewById(R.id.open);
            iv.setTag(convertView);
            if (mContainer[position].isExtra) {
                des.setVisibility(View.VISIBLE);
                iv.setImageResource(R.drawable.des_up);
            } else {
                des.setVisibility(View.GONE);
                iv.setImageResource(R.drawable.des_down);
            }

            // 0xffffff has zero alpha, so the row background is fully transparent.
            convertView.setBackgroundColor(0xffffff);
            return convertView;
        }
        return null;
    }

    /**
     * Unlike the constructor, this keeps the caller's array itself, so later edits to it change
     * the list.
     */
    public void setNewsList(NewsItem[] list) {
        mContainer = list;
        notifyDataSetChanged();
    }

    /**
     * Works as an accordion: e.g. with item 1 expanded, openClose(1) collapses everything, and
     * openClose(2) expands item 2 and collapses item 1.
     */
    public void openClose(int position) {
        for (int i = 0; i < mContainer.length; i++) {
            if (position == i) {
                mContainer[i].isExtra = !mContainer[i].isExtra;
            } else {
                mContainer[i].isExtra = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Expects v to be the open arrow ImageView whose tag is its row, as set in getView. It first
     * collapses the previously toggled row if that row is different. It then flips this row's
     * description and arrow and stores the new state in the row's tag item.
     */
    public void onClick(View v) {
        int id = v.getId();
        Util.LogD(TAG, "onClick id = " + id);

        View tagView = (View) v.getTag();
        if (oldView != null && !oldView.equals(tagView)) {
            Util.LogD(TAG, "click diffent view");
            oldView.findViewById(R.id.description).setVisibility(View.GONE);
            ImageView iv = (ImageView) oldView.findViewById(R.id.open);
            iv.setImageResource(R.drawable.des_down);
        }

        NewsItem ni = (NewsItem) tagView.getTag();
        ImageView iv = (ImageView) v;
        View desv = tagView.findViewById(R.id.description);
        if (desv.getVisibility() == View.VISIBLE) {
            desv.setVisibility(View.GONE);
            iv.setImageResource(R.drawable.des_down);
            ni.isExtra = false;
        } else {
            desv.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.des_up);
            ni.isExtra = true;
        }
        tagView.setTag(ni);

        oldView = tagView;

    }
}
