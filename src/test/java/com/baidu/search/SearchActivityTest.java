/*
 * Drives SearchActivity under Robolectric and checks what it hands back: history rows and server
 * suggestions in its list, the keyword and needsearch flag in its result intent, and the
 * activities it starts for a local search. Each test first seeds history through SearchBarManager,
 * then calls start. start sets the field s, which the list, row and rowText helpers read, so it
 * must come before them. History is cleared after every test because SearchBarManager keeps it
 * outside any one activity, and the row counts below depend on exactly what each test saved.
 */
package com.baidu.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SearchActivityTest extends AppTestCase {
	/**
	 * The activity under test. Each start call replaces it, so after a second start the helpers
	 * read only the newest activity.
	 */
	private SearchActivity s;

	@After
	public void clearHistory() {
		SearchBarManager.clearSearchHistory();
	}

	private SearchActivity start(Intent intent) {
		// setup() takes the activity through create, start and resume, so the first test can count
		// history rows without waiting.
		s = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		return s;
	}

	private ListView list() {
		return (ListView) s.findViewById(R.id.search_suggestion_list);
	}

	private View row(int position) {
		// Passing no recycled view makes the adapter build a fresh row on every call, so two calls
		// for the same position give different View objects; a click must go to the very row it
		// was fetched from.
		return list().getAdapter().getView(position, null, list());
	}

	private String rowText(int position) {
		View v = row(position);
		// Some rows are a TextView themselves and others hold one under R.id.suggestion; this
		// reads either kind.
		TextView t = v instanceof TextView ? (TextView) v : (TextView) v.findViewById(R.id.suggestion);
		return t.getText().toString();
	}

	private void assertSearched(String keyword, int needSearch) {
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		Intent r = shadowOf(s).getResultIntent();
		assertEquals(keyword, r.getStringExtra("keyword"));
		// The -1 default makes a missing needsearch extra fail both expected values: 1 for a
		// search and 0 for leaving with back.
		assertEquals(needSearch, r.getIntExtra("needsearch", -1));
	}

	@Test
	public void historySuggestionsAndAChosenRowSearches() throws Exception {
		// Saved in this order, the later query comes first. Two history rows plus the
		// clear-history row give the three counted below, with clear-history at index 2.
		SearchBarManager.getInstance().saveQuery("football scores");
		SearchBarManager.getInstance().saveQuery("weather report");
		start(new Intent("com.baidu.search.fromsearch"));
		ListAdapter a = list().getAdapter();
		assertEquals(3, a.getCount());
		assertEquals("weather report", rowText(0));
		assertEquals(s.getString(R.string.search_clear_history), rowText(2));

		EditText box = (EditText) s.findViewById(R.id.search_query_input);
		box.setText("weather");
		// Typing rebuilds the list from history, local matches and the server's answer, so the
		// test waits on the row count before reading any position.
		waitUntil(() -> list().getAdapter().getCount() > 2);
		// the matching history row, netLib.xml's match, the server's suggestions, the local row
		assertEquals("weather report", rowText(0));
		assertEquals("Weather", rowText(1));
		assertEquals("weather", rowText(2));
		assertEquals("Beijing weather today", rowText(3));
		// The local-search row is the last one, whatever the server returned.
		assertEquals(s.getString(R.string.check_local_result), rowText(a.getCount() - 1));
		// a suggestion in a recycled history row loses the history icon
		View recycled = list().getAdapter().getView(3, row(0), list());
		// Index 0 of getCompoundDrawables is the left drawable. Handing row 0 in as the
		// convertView for position 3 checks that reuse resets it.
		assertNull(((TextView) recycled.findViewById(R.id.suggestion)).getCompoundDrawables()[0]);

		// the refine arrow copies a row into the box
		row(3).findViewById(R.id.refine_button).performClick();
		assertEquals("Beijing weather today", box.getText().toString());
		// The refine click replaced the box text, so "weather" is typed again to bring the same
		// list back before the suggestion text itself is clicked.
		box.setText("weather");
		waitUntil(() -> list().getAdapter().getCount() > 2);
		row(3).findViewById(R.id.suggestion).performClick();
		// Clicking the suggestion's text, not its arrow, finishes with needsearch 1 and puts the
		// keyword at the head of history.
		assertSearched("Beijing weather today", 1);
		assertEquals("Beijing weather today", SearchBarManager.getHistory().get(0));

		// every item of the server's answer is listed, the last one too
		box.setText("harbour");
		waitUntil(() -> list().getAdapter().getCount() > 1);
		// Two server items match this word, so the local row sits right after them at index 2.
		assertEquals("The Night Harbour", rowText(0));
		assertEquals("Harbour Lights", rowText(1));
		assertEquals(s.getString(R.string.check_local_result), rowText(2));
	}

	@Test
	public void goAndBackReturnTheKeyword() {
		start(new Intent("com.baidu.search.fromsearch").putExtra("search_query", "music"));
		EditText box = (EditText) s.findViewById(R.id.search_query_input);
		// The search_query extra prefills the box, and the IME search action then returns that
		// text with needsearch 1.
		assertEquals("music", box.getText().toString());
		box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		assertSearched("music", 1);

		start(new Intent("com.baidu.search.fromsearch").putExtra("search_query", "movies"));
		// The back key also finishes with the box text, but with needsearch 0.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertSearched("movies", 0);
	}

	@Test
	public void clearHistoryAsksThenEmptiesAndTheLocalRowSearchesThePhone() throws Exception {
		// With one saved query, row 0 is that query and row 1 is the clear-history row that is
		// clicked here.
		SearchBarManager.getInstance().saveQuery("news");
		start(new Intent("com.baidu.search.fromsearch"));
		row(1).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(s.getString(R.string.isneed_search_clear_history), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the dialog click before history and the
		// empty view are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SearchBarManager.getHistory().isEmpty());
		assertEquals(View.VISIBLE, s.findViewById(R.id.suggestion_emptyview).getVisibility());

		EditText box = (EditText) s.findViewById(R.id.search_query_input);
		box.setText("zzzz");
		// The count is read straight after typing, with no wait, so the local row must already be
		// in the list at that moment.
		int last = list().getAdapter().getCount() - 1;
		assertEquals(s.getString(R.string.check_local_result), rowText(last));
		row(last).performClick();
		// The local row opens LocalSearchActivity with the typed text under the mQuery key and
		// singleitem set to 1.
		Intent local = shadowOf(s).getNextStartedActivity();
		assertEquals(LocalSearchActivity.class.getName(), local.getComponent().getClassName());
		assertEquals("zzzz", local.getStringExtra(BaiduSearch.mQuery));
		assertEquals(1, local.getIntExtra("singleitem", 0));
	}

	@Test
	public void logoPopupSwitchesModeOrSearchesThePhone() throws Exception {
		start(new Intent("com.baidu.search.fromsearch").putExtra("search_query", "zzzz"));
		s.findViewById(R.id.LogoBtn).performClick();
		// The popup has no accessor, so the private field menu is read by reflection; renaming
		// that field breaks this test.
		java.lang.reflect.Field f = SearchActivity.class.getDeclaredField("menu");
		f.setAccessible(true);
		com.baidu.search.controls.PopupMenu popup = (com.baidu.search.controls.PopupMenu) f.get(s);
		popup.OnItemClicked(1);
		// web mode has no local row
		assertEquals(0, list().getAdapter().getCount());
		s.findViewById(R.id.LogoBtn).performClick();
		// The popup is reopened first. Item 3 then starts a local search carrying search flag 3.
		popup.OnItemClicked(3);
		Intent local = shadowOf(s).getNextStartedActivity();
		assertEquals(3, local.getIntExtra(BaiduSearch.mSearchFlag, 0));
	}

	@Test
	public void voiceCandidatesAreListedAndOneIsChosen() {
		Intent voice = new Intent("com.baidu.search.fromvoice").putStringArrayListExtra(voiceview.VOICE_DATA,
				new ArrayList<String>(Arrays.asList("weather", "whether", "feather")));
		start(voice);
		// The first candidate goes into the box and the other two become the list rows, so row 1
		// is "feather".
		assertEquals("weather", ((EditText) s.findViewById(R.id.search_query_input)).getText().toString());
		assertEquals(2, list().getAdapter().getCount());
		assertEquals("whether", rowText(0));
		assertEquals("feather", rowText(1));
		row(1).findViewById(R.id.suggestion).performClick();
		assertSearched("feather", 1);

		// no words heard: the box still searches what is typed
		start(new Intent("com.baidu.search.fromvoice").putStringArrayListExtra(voiceview.VOICE_DATA, new ArrayList<String>()));
		EditText box = (EditText) s.findViewById(R.id.search_query_input);
		box.setText("music");
		box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		assertSearched("music", 1);
	}
}
