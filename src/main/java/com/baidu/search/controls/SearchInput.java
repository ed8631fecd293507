package com.baidu.search.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The search box. While setQueryText puts a text in, isSettingQuery is true, so text watchers can
 * tell that change from typing.
 */
public class SearchInput extends AutoCompleteTextView {
	private boolean mSettingQuery = false;

	public SearchInput(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setQueryText(String text) {
		mSettingQuery = true;
		try {
			setText(text);
			setSelection(text.length());
		} finally {
			mSettingQuery = false;
		}
	}

	public boolean isSettingQuery() {
		return mSettingQuery;
	}
}
