/*
 * Drives the main search screen through Robolectric the way a user would, and checks what each
 * action leaves behind. The actions are typed suggestions, searches, menu items, the cancel
 * button, back and exit, the update panel, broadcasts, the logo popup and a launch that carries a
 * search word. Each test calls start() before using any helper. The helpers all read the activity
 * kept in the field a. Results are checked in several places: views, the private preferences file,
 * recorded activity and service starts, dialogs, and toasts.
 */
package com.baidu.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.baidu.search.controls.PopupMenu;
import com.baidu.search.controls.SearchInput;
import com.baidu.search.services.HotWordSvc;
import com.baidu.search.services.UpdaterSvc;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

public class MainScreenActionsTest extends AppTestCase {
	/**
	 * The activity under test and its controller. Both are set by start() and read by every helper
	 * below, so a helper called before start() hits a null field.
	 */
	private BaiduSearch a;
	private ActivityController<BaiduSearch> controller;

	private BaiduSearch start() {
		// setup() runs create, start and resume and makes the window visible, so the search box,
		// menu and key handlers are all live.
		controller = Robolectric.buildActivity(BaiduSearch.class).setup();
		a = controller.get();
		return a;
	}

	private SearchInput box() {
		return (SearchInput) a.findViewById(R.id.SearchTextInput);
	}

	/**
	 * Sets the text first and then fires the keyboard's search action, because that action reads
	 * whatever is in the box.
	 */
	private void search(String word) {
		box().setText(word);
		box().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private boolean shown(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Copies the adapter's rows in order. The cast assumes every row is a String, which holds for
	 * the suggestion adapter used here.
	 */
	private static List<String> items(ListAdapter adapter) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			out.add((String) adapter.getItem(i));
		return out;
	}

	/**
	 * The private preferences file where the activity keeps search history and update state. It is
	 * read fresh on each call, so commits are visible at once.
	 */
	private SharedPreferences prefs() {
		return a.getSharedPreferences("BaiduSearch", Context.MODE_PRIVATE);
	}

	/**
	 * Pops the next service start recorded by the shadow application. It returns null once all
	 * starts have been taken, and that null ends the loop in the exit test.
	 */
	private Intent nextService() {
		return shadowOf(a.getApplication()).getNextStartedService();
	}

	@Test
	public void typingSuggestsAndAChosenRowIsSearched() throws Exception {
		start();
		// The first search stores "weather report" in history, so that it can come back later as a
		// suggestion row.
		search("weather report");
		waitUntil(() -> shown(R.id.HotwordWeb));
		SearchInput box = box();
		box.requestFocus();
		box.setText("weather");
		String local = a.getString(R.string.check_local_result);
		// Suggestions arrive asynchronously and the server row comes last, so waiting for that row
		// means the list is complete.
		waitUntil(() -> items(box.getAdapter()).contains("Beijing weather today"));
		List<String> rows = items(box.getAdapter());
		// The expected order is the typed word first, then site, history and server rows, with the
		// local-search row always last.
		assertEquals("weather", rows.get(0));
		assertTrue(rows.contains("Weather\nweather.example.com"));
		assertTrue(rows.contains("weather report"));
		assertTrue(rows.contains("Beijing weather today"));
		assertEquals(local, rows.get(rows.size() - 1));
		assertTrue(box.isPopupShowing());

		// Picks the server row by its position in the popup. That should search the word and load
		// its result page.
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(rows.indexOf("Beijing weather today"));
		waitUntil(() -> ((android.webkit.WebView) a.findViewById(R.id.HotwordWeb)) != null
				&& shadowOf((android.webkit.WebView) a.findViewById(R.id.HotwordWeb)).getLastLoadData().data
						.contains("Forecast for Beijing"));

		// the local row searches this phone with the typed word
		box.setText("weath");
		waitUntil(() -> items(box.getAdapter()).contains("Beijing weather today"));
		// The last row is the local-search entry. Clicking it starts LocalSearchActivity instead
		// of running a web search.
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(box.getAdapter().getCount() - 1);
		Intent localSearch = shadowOf(a).getNextStartedActivity();
		assertEquals(LocalSearchActivity.class.getName(), localSearch.getComponent().getClassName());
		assertEquals("weath", localSearch.getStringExtra(BaiduSearch.mQuery));
	}

	@Test
	public void searchesAreSavedAndClearHistoryEmptiesThem() throws Exception {
		start();
		// 32 searches against a cap of 30. word0 and word1 fall out, so slot 0 holds word2 and
		// slot 29 holds the newest word, word31.
		for (int i = 0; i < 32; i++)
			search("word" + i);
		assertEquals(30, prefs().getInt("history_count", 0));
		assertEquals("word31", prefs().getString("history_item29", null));
		assertEquals("word2", prefs().getString("history_item0", null));
		// A repeated word moves to the newest slot rather than being stored twice, so the count
		// stays at 30.
		search("word5");
		assertEquals("word5", prefs().getString("history_item29", null));
		assertEquals(30, prefs().getInt("history_count", 0));

		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_history));
		// The default of -1 proves that clearing writes a count of 0 rather than just removing the
		// key.
		assertEquals(0, prefs().getInt("history_count", -1));
		assertNull(prefs().getString("history_item0", null));
		assertEquals(a.getString(R.string.clear_history_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuRefreshRepeatsTheSearchAndAboutShowsVersionAndChannel() throws Exception {
		start();
		search("football");
		waitUntil(() -> shown(R.id.HotwordWeb));
		// Home returns to the hot-word list, so the next results view can only come from the
		// refresh.
		a.findViewById(R.id.button_home).performClick();
		box().setText("football");
		// Refresh re-runs the search using the text now in the box.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitUntil(() -> shown(R.id.HotwordWeb));

		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		String text = shadowOf(about).getMessage().toString();
		assertTrue(text.contains("Version 1.0"));
		// The dialog text must equal the about_content string formatted with version "1.0".
		assertEquals(a.getString(R.string.about_content, "1.0"), text);
	}

	@Test
	public void theMenuButtonCancelsARunningSearch() {
		start();
		// the button's id follows its role: R.string.menu, or R.string.cancel while searching
		Button menu = (Button) a.findViewById(R.string.menu);
		search("weather");
		// While a search runs, the same button shows the cancel label.
		assertEquals(a.getString(R.string.cancel), menu.getText().toString());
		menu.performClick();
		assertEquals(a.getString(R.string.menu), menu.getText().toString());
		// Cancelling restores the menu label and hides the progress indicator.
		assertFalse(shown(R.id.progress_hotworld));
	}

	@Test
	public void backReturnsToTheListThenExitStopsAndStartsServices() throws Exception {
		start();
		search("weather");
		waitUntil(() -> shown(R.id.HotwordWeb));
		// The first back leaves the results page, shows the list again and empties the box.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(shown(R.id.HotwordListWeb));
		assertEquals("", box().getText().toString());
		// Stored in the shared search-bar history, so the save to file on exit can be checked
		// below.
		SearchBarManager.getInstance().saveQuery("kept");

		// A second back, this time on the list, asks before exiting.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.exit_msg), shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the dialog's click posted to the main looper, which includes the finish
		// and the service starts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		List<String> services = new ArrayList<String>();
		// Drains every recorded service start, because the order of the starts is not asserted.
		for (Intent i; (i = nextService()) != null;)
			services.add(i.getComponent().getClassName());
		assertTrue(services.contains(HotWordSvc.class.getName()));
		assertTrue(services.contains(UpdaterSvc.class.getName()));
		File saved = new File(a.getFilesDir(), SearchBarManager.SEARCH_HISTORY_FILE);
		assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath())).contains("kept"));
	}

	@Test
	public void updatePanelShowsStateAndItsDialogStartsTheDownload() {
		Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
		// Written before start() so that onCreate finds update_state 1 and shows the panel with
		// the display text.
		ctx.getSharedPreferences("BaiduSearch", 0).edit().putInt("current_product_version", 1)
				.putInt("update_state", 1).putString("update_desc_display", "Version 2 is out")
				.putString("update_desc_detail", "Faster search").commit();
		start();
		assertTrue(shown(R.id.update_panel));
		TextView status = (TextView) a.findViewById(R.id.main_update_status);
		assertEquals("Version 2 is out", status.getText().toString());
		status.performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Faster search", shadowOf(ask).getMessage().toString());
		// Confirming the dialog starts UpdaterSvc with startup type 3 and hides the panel.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent svc = nextService();
		assertEquals(UpdaterSvc.class.getName(), svc.getComponent().getClassName());
		assertEquals(3, svc.getIntExtra(UpdaterSvc.STARTUP_TYPE, 0));
		assertFalse(shown(R.id.update_panel));

		// the update-state broadcast refreshes the panel
		prefs().edit().putInt("update_state", 4).commit();
		// update_state 4 is stored first, so this broadcast makes the activity reread the state
		// and show the download-failed text.
		a.sendBroadcast(new Intent("{25E70921-A4CC-4822-892E-0F53999C0568}"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shown(R.id.update_panel));
		assertEquals(a.getString(R.string.update_downloadfailed), status.getText().toString());
	}

	@Test
	public void shutdownBroadcastClosesTheScreen() {
		start();
		// The activity's receiver finishes it, and idling the looper delivers the broadcast.
		a.sendBroadcast(new Intent("com.baidu.search.shutdown"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void logoPopupSwitchesModeAndOpensLocalSearchWhoseWordComesBack() throws Exception {
		start();
		Button logo = (Button) a.findViewById(R.id.LogoBtn);
		logo.performClick();
		// The popup lives in a private field named menu. It is read by reflection so the test can
		// drive its items directly.
		Field f = BaiduSearch.class.getDeclaredField("menu");
		f.setAccessible(true);
		PopupMenu popup = (PopupMenu) f.get(a);
		assertTrue(popup.isShowing());
		// Item 1 switches the search mode, closes the popup and puts an icon on the logo's left
		// side.
		popup.OnItemClicked(1);
		assertFalse(popup.isShowing());
		assertNotNull(logo.getCompoundDrawables()[0]);

		box().setText("mus");
		logo.performClick();
		// Item 4 opens local search and passes 4 as the search flag and the typed text as the
		// query.
		popup.OnItemClicked(4);
		Intent local = shadowOf(a).getNextStartedActivity();
		assertEquals(LocalSearchActivity.class.getName(), local.getComponent().getClassName());
		assertEquals(4, local.getIntExtra(BaiduSearch.mSearchFlag, 0));
		assertEquals("mus", local.getStringExtra(BaiduSearch.mQuery));

		Intent result = new Intent().putExtra("flag", "localSearch").putExtra("localWord", "music")
				.putExtra("mFlag", 0);
		// A result flagged localSearch puts its localWord into the search box.
		shadowOf(a).receiveResult(local, Activity.RESULT_OK, result);
		assertEquals("music", box().getText().toString());
	}

	@Test
	public void wordExtraOpensTheBrowserSavesHistoryAndCloses() {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("word", "weather");
		// finished in onCreate, so the platform goes on to destroy it
		ActivityController<BaiduSearch> c = Robolectric.buildActivity(BaiduSearch.class, intent).create();
		BaiduSearch b = c.get();
		assertTrue(b.isFinishing());
		Intent browser = shadowOf(b.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser gets a URL whose last parameter is the word.
		assertTrue(browser.getDataString().startsWith("http://wap.baidu.com/s?"));
		assertTrue(browser.getDataString().endsWith("&word=weather"));
		SharedPreferences sp = b.getSharedPreferences("BaiduSearch", 0);
		// Even this direct path records the word, as the first history item.
		assertEquals("weather", sp.getString("history_item0", null));
		// Destroying the controller ends the activity's lifecycle, which the create-only start
		// left open.
		c.destroy();
	}
}
