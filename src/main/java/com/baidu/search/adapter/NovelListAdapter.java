/*
 * Lists novel search results as one-line rows built from NovelItem objects, reusing recycled rows
 * and tagging each with its item; setList swaps the array and triggers a redraw.
 */
package com.baidu.search.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.search.R;

public class NovelListAdapter extends BaseAdapter {
    /**
     * Groups a page of novels with previous and next page strings that default to null.
     */
    public static class NovelList {
        public NovelItem[] mNovels;

        public String nextPage = null;

        public String prevPage = null;
    }

    public static class NovelItem {
        public NovelItem(String cate, String book, String pen, String _url) {
            catename = cate;
            bookname = book;
            penname = pen;
            url = _url;
        }

        public String catename = "";

        public String bookname = "";

        public String penname = "";

        public String url = "";
    }

    String TAG = "WebListAdapter";

    Context mContext;

    NovelItem[] mLinkedText;

    private LayoutInflater mInflater;

    public NovelListAdapter(Context context, NovelItem[] items) {
        mContext = context;
        mLinkedText = items;

        mInflater = LayoutInflater.from(mContext);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        String catename = mLinkedText[position].catename.trim();
        // Builds text like "[Fantasy]Title(Author)": the category is trimmed and bracketed, and
        // the pen name is appended in parentheses only when non-null and non-empty.
        String des = "[" + catename + "]" + mLinkedText[position].bookname;
        if (mLinkedText[position].penname != null && mLinkedText[position].penname.length() > 0) {
            des += "(" + mLinkedText[position].penname + ")";
        }
        title.setText(des);
        // The tag lets a click handler read the NovelItem straight from the row.
        convertView.setTag(mLinkedText[position]);
        // 0xffffff has zero alpha, so the background is transparent.
        convertView.setBackgroundColor(0xffffff);

        return convertView;
    }

    public final int getCount() {
        return mLinkedText.length;
    }

    public final Object getItem(int position) {
        return mLinkedText[position];
    }

    public final long getItemId(int position) {
        return position;
    }

    /**
     * Keeps the caller's array by reference and tells the list to redraw.
     */
    public void setList(NovelItem[] items) {
        mLinkedText = items;
        notifyDataSetChanged();
    }

}
