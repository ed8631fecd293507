/*
 * Checks what the main screen shows and how it responds on each of its four tabs: hot words, news,
 * pictures and novels. Helpers locate views, click tabs and rows, and read the HTML most recently
 * loaded into a WebView. The stroke helper replays a finger stroke through the activity's touch
 * dispatch, so tests can tell a fling from a tap. Network-backed content arrives asynchronously,
 * so most checks wait with waitUntil. A last test covers PictureViewer and its cache on their own.
 */
package com.baidu.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.search.controls.SearchInput;
import com.baidu.search.controls.TabPanel;
import com.baidu.search.other.GridLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestCase {
	private BaiduSearch a;

	private BaiduSearch start() {
		a = Robolectric.buildActivity(BaiduSearch.class).setup().get();
		return a;
	}

	private View view(int id) {
		return a.findViewById(id);
	}

	private boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The TabPanel's children are the tabs, in order: 0 news, 1 hot words, 2 pictures, 3 novels.
	 * Clicking one selects it.
	 */
	private void selectTab(int index) {
		((TabPanel) view(R.id.TabPanel)).getChildAt(index).performClick();
	}

	private void search(String word) {
		SearchInput box = (SearchInput) view(R.id.SearchTextInput);
		box.setText(word);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/**
	 * Returns the HTML most recently passed to loadData on that WebView. Result pages here are
	 * shown that way.
	 */
	private String page(int webId) {
		WebView web = (WebView) view(webId);
		return shadowOf(web).getLastLoadData().data;
	}

	/**
	 * Builds a real row view and passes it along with the position, so the list's click listener
	 * receives an actual row.
	 */
	private static void clickRow(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
	}

	private void click(int id) {
		view(id).performClick();
	}

	@Test
	public void startShowsSearchBoxAndFourTabsWithHotWordsFirst() {
		start();
		assertTrue(view(R.id.SearchTextInput) instanceof SearchInput);
		TabPanel tabs = (TabPanel) view(R.id.TabPanel);
		assertEquals(4, tabs.getChildCount());
		String[] labels = { a.getString(R.string.news), a.getString(R.string.hotword),
				a.getString(R.string.picture), a.getString(R.string.novel) };
		for (int i = 0; i < 4; i++)
			assertEquals(labels[i], ((TextView) tabs.getChildAt(i)).getText().toString());
		// Index 1, the hot-word tab, is selected on start.
		assertEquals(1, tabs.getCurrentTab());
		assertTrue(shown(R.id.HotwordFrame));
		// the default list from assets, under its two header rows
		ListView list = (ListView) view(R.id.HotwordListWeb);
		// 12 rows in all. Row 2 is the first word, directly after the two header rows.
		assertEquals(12, list.getAdapter().getCount());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("weather", ((TextView) row.findViewById(R.id.title)).getText().toString());
	}

	/** A finger's stroke of dx pixels across the top of a view, as the window hands it over. */
	private void stroke(int id, int dx) {
		// Idles first so that layout has run and the view's position and width are real.
		shadowOf(Looper.getMainLooper()).idle();
		int[] at = new int[2];
		view(id).getLocationInWindow(at);
		// Centres the stroke on the view. With a width of 320 and dx of -200, x runs from left+260
		// to left+60. A dx of 0 is a tap at the centre. y sits 20 px below the top edge.
		float x = at[0] + (view(id).getWidth() - dx) / 2f, y = at[1] + 20;
		long t = SystemClock.uptimeMillis();
		// Down, a move halfway along, then up, 20 ms apart. All three go through the activity's
		// dispatch, as the window would send them.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + 2, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y + 4, 0));
		// Runs whatever the gesture posted, such as a tab switch.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a fresh view for news row 0 and returns its description's visibility. Because a new
	 * view is bound from its item, this shows whether that item is expanded.
	 */
	private int descriptionOfFirstNews() {
		ListView news = (ListView) view(R.id.NewsListWeb);
		return news.getAdapter().getView(0, null, news).findViewById(R.id.description).getVisibility();
	}

	@Test
	public void flingAndTapSwitchTabs() throws Exception {
		start();
		TabPanel tabs = (TabPanel) view(R.id.TabPanel);
		selectTab(0);
		// The welcome view hides once the news rows have loaded.
		waitUntil(() -> !shown(R.id.NewsWelcome));
		// a left fling over the news rows moves to hot words and expands no row
		stroke(R.id.NewsListWeb, -200);
		assertEquals(1, tabs.getCurrentTab());
		assertTrue(shown(R.id.HotwordFrame));
		// The fling must not count as a tap on the row under it.
		assertEquals(View.GONE, descriptionOfFirstNews());
		selectTab(0);
		// A stroke of zero length is a tap, and a tap expands the first row.
		stroke(R.id.NewsListWeb, 0);
		assertEquals(View.VISIBLE, descriptionOfFirstNews());

		// over the picture tab's words and thumbnail a fling searches nothing
		selectTab(2);
		// A left fling from the picture tab moves to the novel tab.
		stroke(R.id.text_grid, -200);
		assertEquals(3, tabs.getCurrentTab());
		assertTrue(shown(R.id.NovelFrame));
		assertEquals(4, ((ListView) view(R.id.NovelListWeb)).getAdapter().getCount());
		// A right fling moves back one tab.
		stroke(R.id.NovelListWeb, 200);
		assertEquals(2, tabs.getCurrentTab());
		stroke(R.id.image_thumb, -200);
		assertEquals(3, tabs.getCurrentTab());
		// The fling over the thumbnail changes tab only: the box stays empty and no picture
		// results appear.
		assertEquals("", ((TextView) view(R.id.SearchTextInput)).getText().toString());
		assertFalse(shown(R.id.ImageResult));
	}

	@Test
	public void hotWordSearchPagesAndReturnsToList() throws Exception {
		start();
		search("weather");
		waitUntil(() -> shown(R.id.HotwordWeb));
		assertTrue(page(R.id.HotwordWeb).contains("Beijing weather today"));
		assertFalse(shown(R.id.HotwordListWeb));
		// On the first page there is no previous page to go to.
		assertFalse(view(R.id.button_prepage).isEnabled());
		click(R.id.button_nextpage);
		waitUntil(() -> page(R.id.HotwordWeb).contains("Suzhou weather today"));
		// Page 2 replaces page 1 rather than being added after it.
		assertFalse(page(R.id.HotwordWeb).contains("Beijing"));
		waitUntil(() -> view(R.id.button_prepage).isEnabled());
		click(R.id.button_prepage);
		waitUntil(() -> page(R.id.HotwordWeb).contains("Beijing weather today"));
		click(R.id.button_home);
		assertTrue(shown(R.id.HotwordListWeb));
		assertFalse(shown(R.id.HotwordWeb));

		// a hot-word row searches its word
		clickRow((ListView) view(R.id.HotwordListWeb), 3);
		waitUntil(() -> page(R.id.HotwordWeb).contains("Lions football club"));
		assertEquals("football", ((TextView) view(R.id.SearchTextInput)).getText().toString());
		// Back from the results shows the list again.
		a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(shown(R.id.HotwordListWeb));
	}

	@Test
	public void novelSearchFromBoxAndRow() throws Exception {
		start();
		selectTab(3);
		search("dragon");
		waitUntil(() -> shown(R.id.NovelWeb));
		assertTrue(page(R.id.NovelWeb).contains("The Dragon Road"));
		// Only titles that match the query appear.
		assertFalse(page(R.id.NovelWeb).contains("Spring Letters"));
		click(R.id.button_home);
		assertTrue(shown(R.id.NovelListWeb));
		clickRow((ListView) view(R.id.NovelListWeb), 1);
		waitUntil(() -> shown(R.id.NovelWeb) && page(R.id.NovelWeb).contains("Spring Letters"));
	}

	@Test
	public void newsFocusListSearchExpandPagesAndNotFound() throws Exception {
		start();
		selectTab(0);
		waitUntil(() -> !shown(R.id.NewsWelcome));
		assertTrue(((ListView) view(R.id.NewsListWeb)).getAdapter().getCount() > 0);

		search("football");
		waitUntil(() -> shown(R.id.NewsWeb));
		ListView results = (ListView) view(R.id.NewsWeb);
		// the header, then one page of ten
		assertEquals(11, results.getAdapter().getCount());
		View header = results.getAdapter().getView(0, null, results);
		// The header's first child echoes the query.
		assertTrue(((TextView) ((android.view.ViewGroup) header).getChildAt(0)).getText().toString()
				.contains("football"));
		View row = results.getAdapter().getView(1, null, results);
		assertEquals(View.GONE, row.findViewById(R.id.description).getVisibility());
		// Rows start collapsed. A click on the title panel expands the description.
		row.findViewById(R.id.title_panel).performClick();
		// A new view is built because the expanded state lives on the item, not on the old view.
		row = results.getAdapter().getView(1, null, results);
		assertEquals(View.VISIBLE, row.findViewById(R.id.description).getVisibility());
		// A click on the expanded description opens the item's URL in a browser.
		row.findViewById(R.id.description).performClick();
		Intent browser = shadowOf(a.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://news0.example.com/", browser.getDataString());

		assertTrue(view(R.id.button_nextpage).isEnabled());
		click(R.id.button_nextpage);
		// Page 2 holds the header and two rows.
		waitUntil(() -> results.getAdapter().getCount() == 3);
		waitUntil(() -> view(R.id.button_prepage).isEnabled());

		search("zzzz");
		// A query with no hits shows the not-found view, which includes the query.
		waitUntil(() -> shown(R.id.NotFoundNews));
		assertTrue(((TextView) view(R.id.NotFoundNews)).getText().toString().contains("zzzz"));
	}

	@Test
	public void pictureTabAndPictureSearch() throws Exception {
		start();
		selectTab(2);
		GridView texts = (GridView) view(R.id.text_grid);
		// The picture tab starts with six text cells and a thumbnail that loads in the background.
		assertEquals(6, texts.getAdapter().getCount());
		ImageView thumb = (ImageView) view(R.id.image_thumb);
		waitUntil(() -> thumb.getDrawable() instanceof BitmapDrawable);

		search("cats");
		GridLayout grid = (GridLayout) view(R.id.ImageGrid);
		// Page 1 fills ten thumbnails, while page 2 has only two.
		waitUntil(() -> grid.getChildCount() == 10);
		assertTrue(shown(R.id.ImageResult));
		waitUntil(() -> !shown(R.id.progress_image));
		click(R.id.button_nextpage);
		waitUntil(() -> grid.getChildCount() == 2);
		waitUntil(() -> !shown(R.id.progress_image));
		click(R.id.button_prepage);
		// Back on page 1, the grid holds ten again and the progress indicator is gone.
		waitUntil(() -> grid.getChildCount() == 10 && !shown(R.id.progress_image));

		// a thumbnail opens the viewer on its full picture
		grid.getChildAt(0).performClick();
		Intent viewer = shadowOf(a.getApplication()).getNextStartedActivity();
		assertEquals(PictureViewer.class.getName(), viewer.getComponent().getClassName());
		// The viewer receives the URL of the full picture for the query.
		assertTrue(viewer.getStringExtra("URL").contains("photos/full.png?word=cats"));

		search("zzzz");
		waitUntil(() -> shown(R.id.NotFoundImage));
		assertTrue(((TextView) view(R.id.NotFoundImage)).getText().toString().contains("zzzz"));

		// a text cell searches its word
		click(R.id.button_home);
		View cell = texts.getAdapter().getView(1, null, texts);
		// Cell 1 holds "mountains", and clicking it runs a picture search for that word.
		texts.performItemClick(cell, 1, 1);
		waitUntil(() -> grid.getChildCount() == 10);
		assertEquals("mountains", ((TextView) view(R.id.SearchTextInput)).getText().toString());
	}

	@Test
	public void pictureViewerShowsTheFullPictureAndCachesIt() throws Exception {
		Intent intent = new Intent().putExtra("URL", "http://r10.mo.search.example/photos/full.png?word=cats&n=0");
		PictureViewer v = Robolectric.buildActivity(PictureViewer.class, intent).setup().get();
		ImageView image = (ImageView) v.findViewById(R.id.image_view);
		waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
		// The decoded bitmap is 320 px wide.
		assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertNotNull(v.getCacheDir().list());
		// The download leaves exactly one file in the cache dir, and removeCache deletes it.
		assertEquals(1, v.getCacheDir().list().length);
		PictureViewer.removeCache(v);
		assertEquals(0, v.getCacheDir().list().length);
	}
}
