/*
 * Shows a list of BaiduSearch.LinkedText entries as short text labels, each cut to its first five
 * characters, with the item's URL stored as the view tag. Text size is 18, or 30 when the default
 * display's pixel area exceeds 409920. setList swaps in a new list and refreshes the view.
 */
package com.baidu.search.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.search.BaiduSearch;
import com.baidu.search.R;

import java.util.ArrayList;

public class TextAdapter extends BaseAdapter {
	/**
	 * TAG.
	 */
	String TAG = "ImageAdapter";
	/**
	 * font size.
	 */
	int TextSize = 18;
	/**
	 * mLinkedText.
	 */
	private ArrayList<BaiduSearch.LinkedText> mLinkedText = new ArrayList<BaiduSearch.LinkedText>();
	/**
	 * mContext.
	 */
	Context mContext;
	/**
	 * mWm.
	 */
	WindowManager mWm;
	/**
	 * inflater.
	 */
	private LayoutInflater nInflater;

	/**
	 * 构造.
	 * 
	 * @param c
	 *            ClientContext
	 * @param array
	 *            arraylist
	 */
	public TextAdapter(Context c, ArrayList<BaiduSearch.LinkedText> array) {
		mContext = c;
		mLinkedText = array;
		nInflater = LayoutInflater.from(mContext);
		mWm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		int height = mWm.getDefaultDisplay().getHeight();
		int width = mWm.getDefaultDisplay().getWidth();
		// Example: 800x480 = 384000 and 854x480 = 409920 keep size 18, while 960x540 = 518400
		// switches to 30.
		if (height * width > 409920) {
			TextSize = 30;

		}
	}

	@Override
	public final int getCount() {
		return mLinkedText.size();
	}

	@Override
	public final Object getItem(int position) {
		return mLinkedText.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = nInflater.inflate(R.layout.textadapter, null);
		TextView nTV;
		nTV = (TextView) convertView.findViewById(R.id.textadapter);
		String des = mLinkedText.get(position).mDescription.trim();
		if (des.length() >= 5) {
			// Descriptions of five or more characters keep the first five after trimming, and
			// shorter ones are shown whole.
			des = des.substring(0, 5);
		}
		nTV.setText(des);
		nTV.setTextSize(TextSize);
		// The URL travels in the view tag, so a click handler can read it from the view without
		// going back to the list.
		nTV.setTag(mLinkedText.get(position).mUrl);
		return convertView;

	}

	/**
	 * setList.
	 * 
	 * @param array
	 *            ArrayList
	 */
	public void setList(ArrayList<BaiduSearch.LinkedText> array) {
		// The new list replaces the old reference, and the refresh makes the view re-read counts
		// and rows.
		mLinkedText = array;
		notifyDataSetChanged();
	}

}
