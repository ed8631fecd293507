package com.baidu.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.baidu.search.controls.SearchInput;
import com.baidu.search.controls.TabPanel;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestCase {
	private BaiduSearch start() {
		return Robolectric.buildActivity(BaiduSearch.class).setup().get();
	}

	@Test
	public void startShowsSearchBoxAndFourTabsWithHotWordsFirst() {
		BaiduSearch a = start();
		assertTrue(a.findViewById(R.id.SearchTextInput) instanceof SearchInput);
		TabPanel tabs = (TabPanel) a.findViewById(R.id.TabPanel);
		assertEquals(4, tabs.getChildCount());
		String[] labels = { a.getString(R.string.news), a.getString(R.string.hotword),
				a.getString(R.string.picture), a.getString(R.string.novel) };
		for (int i = 0; i < 4; i++)
			assertEquals(labels[i], ((TextView) tabs.getChildAt(i)).getText().toString());
		assertEquals(1, tabs.getCurrentTab());
		assertEquals(View.VISIBLE, a.findViewById(R.id.HotwordFrame).getVisibility());
	}
}
