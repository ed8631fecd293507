/*
 * Covers the smaller screens and library code around the search screen. On the screen side: the
 * file picker's browsing and its result, and BaiduTest's tabs. On the library side: URL signing in
 * Utility.processUrl, unpacking a multi-part GBZA stream, search-bar history kept in a file, news
 * row expansion, hot-word line parsing, and the log wrapper. The file picker tests create real
 * folders under FilePicker.SDCARD, and the @After method removes them. Global and SearchBarManager
 * hold static state, so those tests set or clear it themselves.
 */
package com.baidu.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.search.adapter.NewsListAdapter;
import com.baidu.search.controls.TabPanel;
import com.baidu.search.other.NewsItemView;
import com.baidu.search.other.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.apache.http.util.ByteArrayBuffer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PickerTabsAndLibraryTest extends AppTestCase {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The test folder under the picker's root.
	 */
	private final File made = new File(FilePicker.SDCARD, "picker-test");
	/**
	 * Evaluated when JUnit builds the instance, which it does for every test. The teardown
	 * therefore deletes the root only when this test's mkdirs created it.
	 */
	private final boolean sdcardMade = !new File(FilePicker.SDCARD).exists();

	@After
	public void removeWhatWasMade() {
		// Deletes the innermost entries first, because File.delete fails on a folder that still
		// has entries.
		new File(made, "inner/note.txt").delete();
		new File(made, "inner").delete();
		made.delete();
		if (sdcardMade)
			new File(FilePicker.SDCARD).delete();
	}

	@Test
	public void filePickerBrowsesFoldersAndReturnsThePath() throws Exception {
		new File(made, "inner").mkdirs();
		new File(made, "inner/note.txt").createNewFile();
		Intent start = new Intent(app, FilePicker.class).putExtra(FilePicker.FILE_NAME, "picture.png");
		ActivityController<FilePicker> c = Robolectric.buildActivity(FilePicker.class, start).setup();
		FilePicker p = c.get();
		ListView list = (ListView) p.findViewById(R.id.file_list);
		int pos = 0;
		// Finds the test folder's row, since its position depends on the other entries under the
		// root.
		while (!((FilePicker.FileItem) list.getAdapter().getItem(pos)).filename.equals("picker-test"))
			pos++;
		// Enters the folder, then row 0, which is its only entry, inner.
		list.performItemClick(null, pos, pos);
		list.performItemClick(null, 0, 0);
		TextView folder = (TextView) p.findViewById(R.id.selected);
		assertEquals(made.getPath() + "/inner", folder.getText().toString());
		FilePicker.FileItem note = (FilePicker.FileItem) list.getAdapter().getItem(0);
		// note.txt is marked as a file, not a folder.
		assertEquals(FilePicker.TYPE_FILE, note.filetype);
		// Back goes up one level.
		p.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(made.getPath(), folder.getText().toString());

		TextView name = (TextView) p.findViewById(R.id.filename);
		name.setText("bad name");
		// "bad name" is refused with a toast, and the picker stays open.
		p.findViewById(R.id.button_ok).performClick();
		assertEquals(app.getString(R.string.filename_wrong), ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());
		name.setText("saved.png");
		p.findViewById(R.id.button_ok).performClick();
		assertTrue(p.isFinishing());
		assertEquals(FilePicker.RESULT_OK, shadowOf(p).getResultCode());
		// The result joins the current folder and the typed name.
		assertEquals(made.getPath() + "/saved.png", shadowOf(p).getResultIntent().getStringExtra(FilePicker.FILE_NAME));
	}

	@Test
	public void filePickerCancelReturnsNoPath() {
		FilePicker p = Robolectric.buildActivity(FilePicker.class).setup().get();
		p.findViewById(R.id.button_cancel).performClick();
		assertTrue(p.isFinishing());
		// Cancel finishes with RESULT_FAILE and returns no data.
		assertEquals(FilePicker.RESULT_FAILE, shadowOf(p).getResultCode());
		assertNull(shadowOf(p).getResultIntent());
	}

	@Test
	public void baiduTestShowsFourTabsStartingOnTheCommittedOne() {
		BaiduTest t = Robolectric.buildActivity(BaiduTest.class).setup().get();
		TabPanel tabs = (TabPanel) t.findViewById(R.id.TabPanel);
		assertEquals(4, tabs.getChildCount());
		assertEquals(1, tabs.getCurrentTab());
		// The starting tab is selected, and selecting another tab clears it.
		assertTrue(tabs.getChildAt(1).isSelected());
		tabs.getChildAt(3).performClick();
		assertEquals(3, tabs.getCurrentTab());
		assertFalse(tabs.getChildAt(1).isSelected());
	}

	@Test
	public void processUrlAddsTheFieldsAndTheSignature() {
		// Sets the static globals the URL builder reads. They keep these values after the test
		// ends.
		Global.g_sImeiNumber = "12345";
		Global.g_sUA = "bd_320_480";
		Global.g_sTn = "1009a";
		// Timestamps count whole five-minute windows (seconds / 300). Reading the time before and
		// after the call lets the test pass if the window turns over during it.
		long before = System.currentTimeMillis() / 1000 / 300;
		String url = Utility.processUrl("http://r10.mo.search.example/websearch.gbza?word=x");
		long after = System.currentTimeMillis() / 1000 / 300;
		String base = "http://r10.mo.search.example/websearch.gbza?word=x&uid=bd_12345&ua=bd_320_480&from=1009a";
		assertTrue(url.startsWith(base + "&_secure_str="));
		// 12 is the length of "_secure_str=", so sig is the rest of the URL.
		String sig = url.substring(url.indexOf("_secure_str=") + 12);
		String fields = "uid=bd_12345&ua=bd_320_480&" + "key=ANTI_SPAM_KEY_PLACEHOLDER&timestamp=";
		// The signature is the MD5 of uid, ua, the key and the timestamp. from and word are not
		// part of it.
		assertTrue(sig.equals(MD5.toMD5(fields + before)) || sig.equals(MD5.toMD5(fields + after)));
	}

	/**
	 * Writes v as four bytes, low byte first. write keeps only the low eight bits of each shift,
	 * so 0x100 gives 00 01 00 00.
	 */
	private static void writeInt(ByteArrayOutputStream out, int v) {
		for (int i = 0; i < 4; i++)
			out.write(v >> (8 * i));
	}

	@Test
	public void readGbzaUnpacksGzipAndPlainParts() throws Exception {
		byte[] first = new byte[3000]; // incompressible, so the gzip part spans several pieces
		// The fixed seed makes the data the same on every run.
		new java.util.Random(1).nextBytes(first);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
			gz.write(first);
		}
		byte[] part0 = zipped.toByteArray();
		byte[] part1 = new byte[6000];
		java.util.Arrays.fill(part1, (byte) 'p');
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		// The leading int that readGBZA checks before reading anything else.
		writeInt(c, 0x316264);
		int at = 0x100; // the first offset's low byte is zero
		// The parts follow the 18-byte header directly, yet the offsets start at 0x100. Each
		// part's size is therefore the gap to the next offset, or to this total for the last part,
		// which gives part0.length and then part1.length.
		writeInt(c, at + part0.length + part1.length);
		// The part count, 2, followed by a zero byte.
		c.write(2);
		c.write(0);
		// Bit 28 flags the part as gzip and lies above the offset bits.
		writeInt(c, (1 << 28) | at); // gzip part first
		writeInt(c, at + part0.length); // plain part after it
		c.write(part0);
		c.write(part1);
		// a network stream hands out at most one segment per read
		InputStream pieces = new FilterInputStream(new ByteArrayInputStream(c.toByteArray())) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Caps each read at 1460 bytes, so readGBZA must keep reading until each part is
				// full.
				return super.read(b, off, Math.min(len, 1460));
			}
		};
		byte[][] parts = Utility.readGBZA(new DataInputStream(pieces));
		assertArrayEquals(first, parts[0]);
		assertArrayEquals(part1, parts[1]);

		byte[] wrongMagic = new byte[16];
		// Without the expected leading int, readGBZA returns null.
		assertNull(Utility.readGBZA(new DataInputStream(new ByteArrayInputStream(wrongMagic))));
	}

	@Test
	public void searchBarHistoryIsSavedToItsFileAndReadBack() {
		// History is static and shared by every search bar and every test, so it is cleared at
		// both ends of this test.
		SearchBarManager.clearSearchHistory();
		SearchBarManager.getInstance().saveQuery("first");
		SearchBarManager.getInstance().saveQuery("second");
		// Matching ignores case. "FIRST" replaces "first" and moves to the front, as history lists
		// the newest first.
		SearchBarManager.getInstance().saveQuery("FIRST");
		assertEquals("[FIRST, second]", SearchBarManager.getHistory().toString());
		SearchBarManager.getInstance().saveSearchHistoryToFile(app);
		SearchBarManager.clearSearchHistory();
		SearchBarManager.readSearchHistoryFromFile(app);
		SearchBarManager.readSearchHistoryFromFile(app); // as a second search bar does
		// The second read adds no duplicates.
		assertEquals("[FIRST, second]", SearchBarManager.getHistory().toString());
		SearchBarManager.clearSearchHistory();
	}

	@Test
	public void newsRowsToggleRightOfTheSplitAndTheOtherRowCollapses() {
		// Fixes the screen width, so the split's position in pixels is known.
		RuntimeEnvironment.setQualifiers("w360dp");
		NewsItemView toggler = new NewsItemView(app, null);
		// a touch left of the split is the row's own
		assertFalse(toggler.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0)));
		NewsListAdapter.NewsItem[] items = { new NewsListAdapter.NewsItem("a", "one", "http://a/", "1"),
				new NewsListAdapter.NewsItem("b", "two", "http://b/", "2") };
		NewsListAdapter adapter = new NewsListAdapter(app, items, NewsListAdapter.TYPE_RESULT);
		ListView list = new ListView(app);
		View first = adapter.getView(0, null, list);
		View second = adapter.getView(1, null, list);
		// Opening the second row collapses the first: its description is hidden and its item's
		// isExtra flag is cleared.
		toggler.onClick(first.findViewById(R.id.open));
		toggler.onClick(second.findViewById(R.id.open));
		assertEquals(View.GONE, first.findViewById(R.id.description).getVisibility());
		assertFalse(((NewsListAdapter.NewsItem) first.getTag()).isExtra);
	}

	@Test
	public void aHotWordLineWithOneTabIsSkipped() {
		// The first line has only one tab and is skipped, so only the weather line is counted.
		byte[] lines = "100\tab\n1\tweather\thttp://w/\n".getBytes(StandardCharsets.UTF_8);
		ByteArrayBuffer data = new ByteArrayBuffer(lines.length);
		data.append(lines, 0, lines.length);
		Util.processHotWords(app, data, false);
		assertEquals(1, app.getSharedPreferences("BaiduSearch", 0).getInt("hw_count", 0));
	}

	@Test
	public void logInfoWritesThroughItsLogger() {
		Log.logInfo("hello");
		// The message is logged under the dxcom tag at VERBOSE, with an "INFO: " prefix.
		ShadowLog.LogItem last = ShadowLog.getLogsForTag("dxcom").get(0);
		assertEquals(android.util.Log.VERBOSE, last.type);
		assertEquals("INFO: hello", last.msg);
	}
}
