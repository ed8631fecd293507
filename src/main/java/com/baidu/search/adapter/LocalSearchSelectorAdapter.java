/*
 * ICONS and TEXTS are parallel tables indexed by row position, and getView fills a new or recycled
 * imageitem row from both.
 */
package com.baidu.search.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.search.R;

/**
 * Rows of the local-search dialog: web search, then applications, contacts, music and messages.
 * buttonToCommand turns a row into the LocalSearchActivity filter, the same numbers as
 * MenuListAdapter's positions.
 */
public class LocalSearchSelectorAdapter extends BaseAdapter {
	/**
	 * Must keep the order and length of TEXTS: getCount uses TEXTS.length, so a shorter table here
	 * fails in getView.
	 */
	private static final int[] ICONS = { R.drawable.localsearch_web, R.drawable.localsearch_application,
			R.drawable.localsearch_contacts, R.drawable.localsearch_music, R.drawable.localsearch_smsmms };
	private static final int[] TEXTS = { R.string.web_search_item, R.string.applications, R.string.contacts,
			R.string.musics, R.string.messages };

	private final LayoutInflater mInflater;

	/**
	 * @param flag the caller's search mode; every mode offers the same rows
	 */
	public LocalSearchSelectorAdapter(Context context, int flag) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Positions are shifted by one, e.g. row 0 (web) gives 1 and row 4 (messages) gives 5.
	 */
	public int buttonToCommand(int which) {
		return which + 1;
	}

	public int getCount() {
		return TEXTS.length;
	}

	public Object getItem(int position) {
		// The item is the string resource id, not the text.
		return TEXTS[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.imageitem, parent, false);
		((TextView) view.findViewById(R.id.ItemText)).setText(TEXTS[position]);
		((ImageView) view.findViewById(R.id.ItemImage)).setImageResource(ICONS[position]);
		return view;
	}
}
