/*
 * Each test resets ProviderCenter's static caches, registers two launcher apps and mounts
 * DeviceDataProvider under every authority the local search reads. start then opens
 * LocalSearchActivity with a word and a filter and waits for loading to finish. Rows are read as
 * the visible first texts of the list's children, and click returns the Intent the tapped row
 * started. Filter numbers follow LocalSearchSelectorAdapter.buttonToCommand: 2 applications, 3
 * contacts, 4 music, 5 messages, with 0 mixing every category.
 */
package com.baidu.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.search.adapter.LocalSearchAdapter;
import com.baidu.search.other.ProviderCenter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LocalSearchActivityTest extends AppTestCase {
	private LocalSearchActivity l;

	/**
	 * Sets a static ProviderCenter field to null, so nothing an earlier test cached there carries
	 * over into this one.
	 */
	private static void clear(String field) throws Exception {
		Field f = ProviderCenter.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Registers a launcher entry with Robolectric's package manager; the activity name pkg +
	 * ".Main" is what the app tap checks.
	 */
	private static void addApp(String pkg, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		info.nonLocalizedLabel = label;
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
	}

	@Before
	public void deviceData() throws Exception {
		clear("uniques");
		clear("allApplicationItems");
		addApp("com.example.maps", "Maps");
		addApp("com.example.camera", "Camera");
		// Cleared so that the closed-cursor check sees only this test's cursors.
		DeviceDataProvider.handedOut.clear();
		// One provider class serves each authority; DeviceDataProvider picks its table from the
		// authority it is asked with.
		for (String authority : new String[] { "com.android.contacts", "contacts", "media", "sms", "mms" })
			Robolectric.setupContentProvider(DeviceDataProvider.class, authority);
	}

	private LocalSearchActivity start(String word, int filter) throws Exception {
		Intent i = new Intent().putExtra(BaiduSearch.mQuery, word).putExtra(BaiduSearch.mSearchFlag, filter);
		l = Robolectric.buildActivity(LocalSearchActivity.class, i).setup().get();
		// Loading is done once the adapter is set, the list is visible and the refresh layout is
		// gone.
		waitUntil(() -> l.getListView().getAdapter() != null && l.getListView().getVisibility() == View.VISIBLE
				&& l.findViewById(R.id.refresh_layout).getVisibility() == View.GONE);
		return l;
	}

	/** The rows' first texts as the screen shows them. */
	private List<String> rows() {
		// Runs pending main-thread work, so filter results are drawn before the children are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = l.getListView();
		List<String> out = new ArrayList<String>();
		// Only the laid-out children are read, not every adapter item.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text1 = (TextView) list.getChildAt(i).findViewById(R.id.search_result_text1);
			if (text1.isShown())
				out.add(text1.getText().toString());
		}
		return out;
	}

	private Intent click(int position) {
		// No row view is passed; the position doubles as the id.
		l.getListView().performItemClick(null, position, position);
		// Takes the next recorded started Intent, or null if there is none.
		return shadowOf(l).getNextStartedActivity();
	}

	/**
	 * Changes the search box text as typing would; the rows checked after each call show the list
	 * updated for the new word.
	 */
	private void type(String word) {
		((EditText) l.findViewById(R.id.SearchTextInput)).setText(word);
	}

	@Test
	public void allFilterMixesEveryCategoryThatMatches() throws Exception {
		start("an", 0);
		// apps, contacts, music, messages, case ignored
		assertEquals("[Anna Li, Bob Wang, Moon River]", rows().toString());
		// Row 2 is the song whose _id is 11, which gives the media URI checked below.
		Intent song = click(2);
		assertEquals(Intent.ACTION_VIEW, song.getAction());
		assertEquals("content://media/external/audio/media/11", song.getDataString());
		// Of all the data, only the app label Maps contains ma.
		type("ma");
		assertEquals("[Maps]", rows().toString());
		Intent app = click(0);
		assertEquals(new ComponentName("com.example.maps", "com.example.maps.Main"), app.getComponent());
		assertTrue(app.hasCategory(Intent.CATEGORY_LAUNCHER));
		// Every cursor the provider handed out must have been closed by now.
		for (android.database.Cursor c : DeviceDataProvider.handedOut)
			assertTrue(c.isClosed());

		// a web row in a recycled contact row keeps no second line
		LocalSearchActivity.LocalSearchItem contact = new LocalSearchActivity.LocalSearchItem(1L,
				R.drawable.search_app_contacts, "Anna Li", "13800000001");
		contact.flag = 2;
		LocalSearchActivity.LocalSearchItem web = new LocalSearchActivity.LocalSearchItem(0L, R.drawable.search_web, "an", "");
		LocalSearchAdapter rows = new LocalSearchAdapter(l, new ArrayList<LocalSearchActivity.LocalSearchItem>(
				Arrays.asList(contact, web)), 0, new HashMap<String, String>());
		// The contact item's row is built first and then handed back as convertView for the web
		// item.
		View row = rows.getView(1, rows.getView(0, null, null), null);
		assertEquals("", ((TextView) row.findViewById(R.id.search_result_text2)).getText().toString());
	}

	@Test
	public void noWordListsNothingAndTheOldContactsListSkipsAnEmptyPerson() throws Exception {
		start(null, 0);
		// With no word, nothing is listed.
		assertEquals(0, rows().size());
		// The first PEOPLE row has neither name nor number, since the phones query returns none,
		// so only the named person is kept.
		List<LocalSearchActivity.LocalSearchItem> people = ProviderCenter.getInstance(l).importPhoneContactsByBackThread();
		assertEquals(1, people.size());
		assertEquals("Carl Zhao", people.get(0).getText1());
	}

	@Test
	public void eachFilterShowsOnlyItsItemsAndTapsOpenThem() throws Exception {
		start("a", 2);
		// this app's own launcher entry is listed too
		assertEquals("[Maps, Camera, Search]", rows().toString());

		// 3 is contacts; the rows are awaited with waitUntil rather than read after a single idle.
		l.onMenuClicked(3);
		waitUntil(() -> rows().size() == 2);
		assertEquals("[Anna Li, Bob Wang]", rows().toString());
		// The stored number starts with +86, while the row's second text holds the bare 11 digits.
		assertEquals("13800000001", ((LocalSearchActivity.LocalSearchItem) l.getListView().getAdapter().getItem(0)).getText2());
		assertEquals("Bob Wang", l.queryContact("13900000002"));
		Intent contact = click(1);
		// The tapped row's contact_id, 2, ends the URI.
		assertEquals("content://contacts/people/2", contact.getDataString());

		l.onMenuClicked(5);
		type("o");
		// With o, both SMS bodies and both MMS subjects match; each MMS row shows 13500000003
		// because the address table has one row for every message.
		assertEquals("[10086, 95555, 13500000003, 13500000003]", rows().toString());
		Intent message = click(0);
		// The first SMS's thread_id, 21, ends the conversation URI.
		assertEquals("content://mms-sms/conversations/21", message.getDataString());

		l.onMenuClicked(4);
		// No music row matches zzz, so the empty text with the music message is shown.
		type("zzz");
		assertEquals(0, rows().size());
		TextView empty = (TextView) l.findViewById(R.id.emptyText);
		assertTrue(empty.isShown());
		assertEquals(l.getString(R.string.music_no_result), empty.getText().toString());
	}

	@Test
	public void backReturnsTheWordAndTheFilter() throws Exception {
		start("mus", 4);
		// Back with a null event still finishes the activity and sets the result read below.
		l.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(l.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
		Intent r = shadowOf(l).getResultIntent();
		assertEquals("mus", r.getStringExtra("localWord"));
		assertEquals("localSearch", r.getStringExtra("flag"));
		// The filter the search started with, 4, comes back unchanged.
		assertEquals(4, r.getIntExtra("mFlag", 0));
	}
}
