/*
 * setup must come first, since addTab builds each tab's TextView on that activity. Each view
 * carries its index as a tag, so onClick, previous and next all end in commit. commit is the one
 * place that changes mCurrent, repaints every tab and notifies mDelegate.
 */
package com.baidu.search.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row of tabs. Each tab has a key, handed to the delegate when the tab is selected, a label and
 * an icon for each state. Tabs are indexed in the order they were added.
 */
public class TabPanel extends LinearLayout implements View.OnClickListener {
	public interface OnTabChangedListener {
		void onTabChanged(int tabKey);
	}

	private static class Tab {
		int key;
		int icon;
		int selectedIcon;
		TextView view;
	}

	private final ArrayList<Tab> mTabs = new ArrayList<Tab>();
	private Activity mActivity;
	private OnTabChangedListener mDelegate;
	/**
	 * -1 until the first commit; next then selects tab 0, while previous tries -2 and is ignored.
	 */
	private int mCurrent = -1;

	public TabPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setup(Activity activity) {
		mActivity = activity;
	}

	public void setDelegate(OnTabChangedListener delegate) {
		mDelegate = delegate;
	}

	public void addTab(int key, String label, int icon, int selectedIcon, Object extra) {
		Tab tab = new Tab();
		tab.key = key;
		tab.icon = icon;
		tab.selectedIcon = selectedIcon;
		tab.view = new TextView(mActivity);
		tab.view.setText(label);
		tab.view.setGravity(Gravity.CENTER);
		tab.view.setTextColor(Color.WHITE);
		tab.view.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		// The tag is the index this tab gets in mTabs, and onClick reads it back.
		tab.view.setTag(mTabs.size());
		tab.view.setOnClickListener(this);
		mTabs.add(tab);
		// Width 0 with weight 1 gives every tab an equal share of the row.
		addView(tab.view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	/**
	 * Selects the tab at index and tells the delegate its key, even when it is already selected.
	 */
	public void commit(int index) {
		// Out-of-range indexes are ignored, so with three tabs, next on tab 2 calls commit(3) and
		// nothing changes.
		if (index < 0 || index >= mTabs.size())
			return;
		mCurrent = index;
		for (int i = 0; i < mTabs.size(); i++) {
			Tab tab = mTabs.get(i);
			boolean selected = i == index;
			tab.view.setSelected(selected);
			// The selected tab gets a solid background and its selected icon; every other tab is
			// reset to transparent and its plain icon.
			tab.view.setBackgroundColor(selected ? Color.rgb(0x25, 0x61, 0xA9) : Color.TRANSPARENT);
			tab.view.setCompoundDrawablesWithIntrinsicBounds(0, selected ? tab.selectedIcon : tab.icon, 0, 0);
		}
		if (mDelegate != null)
			mDelegate.onTabChanged(mTabs.get(index).key);
	}

	public void previous() {
		commit(mCurrent - 1);
	}

	public void next() {
		commit(mCurrent + 1);
	}

	public int getCurrentTab() {
		return mCurrent;
	}

	@Override
	public void onClick(View v) {
		commit((Integer) v.getTag());
	}
}
