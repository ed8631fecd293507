/*
 * setQueryText wraps its setText call in mSettingQuery, and performFiltering is replaced by a
 * plain showDropDown.
 */
package com.baidu.search.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The search box. Its adapters already hold just the suggestions for the text, so they are shown
 * as they are rather than filtered again. While setQueryText puts a text in, isSettingQuery is
 * true, so text watchers can tell that change from typing.
 */
public class SearchInput extends AutoCompleteTextView {
	private boolean mSettingQuery = false;

	public SearchInput(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setQueryText(String text) {
		mSettingQuery = true;
		try {
			// false asks AutoCompleteTextView not to filter for this text; the caret then moves to
			// the end.
			setText(text, false);
			setSelection(text.length());
		} finally {
			// Cleared in finally, so the flag is false again even if setting the text throws, e.g.
			// on a null text.
			mSettingQuery = false;
		}
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// Shows the list only when the text meets the threshold, the box has focus and an adapter
		// is set.
		if (enoughToFilter() && hasFocus() && getAdapter() != null)
			showDropDown();
	}

	public boolean isSettingQuery() {
		return mSettingQuery;
	}
}
