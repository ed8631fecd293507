/*
 * onCreate starts a LoadPictureTask for the URL extra. On a worker thread the task decodes the
 * cached PNG if one exists; otherwise it downloads through BaiduSearchManager and writes the
 * result to the cache. onPostExecute then runs on the main thread, hides the progress bar and
 * shows the bitmap or a failure toast. onDestroy cancels the task, and UserTask drops the result
 * of a cancelled task, so no view of a destroyed activity is touched.
 */
package com.baidu.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.baidu.search.other.BaiduSearchManager;
import com.baidu.search.other.UserTask;
import com.baidu.search.other.Util;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the full picture of the "URL" extra. A loaded picture is kept in the cache folder, so
 * viewing it again needs no download; removeCache empties that.
 */
public class PictureViewer extends Activity {
	private static final String CACHE_PREFIX = "picture_";

	private ImageView mImage;
	private View mProgress;
	private UserTask<?, ?, ?> mTask;
	private BaiduSearchManager mSearcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xpicture_viewer);
		mImage = (ImageView) findViewById(R.id.image_view);
		mProgress = findViewById(R.id.progress_bar);
		// made here, as its handler needs the main thread
		mSearcher = BaiduSearchManager.getInstance(this);
		String url = getIntent().getStringExtra("URL");
		// Without a URL no task starts, and the progress bar stays shown.
		if (url != null)
			mTask = new LoadPictureTask().execute(url);
	}

	@Override
	protected void onDestroy() {
		// Cancelling sets the flag that UserTask checks before onPostExecute, so a late result is
		// discarded.
		if (mTask != null)
			mTask.cancel(true);
		super.onDestroy();
	}

	private static File cacheFile(Context ctx, String url) {
		// The name is the prefix plus the URL's hash code in hex; a negative hash gives eight
		// digits, e.g. -1 becomes picture_ffffffff.
		return new File(ctx.getCacheDir(), CACHE_PREFIX + Integer.toHexString(url.hashCode()));
	}

	public static void removeCache(Context ctx) {
		File[] files = ctx.getCacheDir().listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.getName().startsWith(CACHE_PREFIX))
				f.delete();
		}
	}

	private class LoadPictureTask extends UserTask<String, Void, Bitmap> {
		@Override
		public Bitmap doInBackground(String... params) {
			File cached = cacheFile(PictureViewer.this, params[0]);
			// A cache hit skips the network; if the file cannot be decoded, decodeFile returns
			// null and the toast is shown.
			if (cached.exists())
				return BitmapFactory.decodeFile(cached.getPath());
			Bitmap bitmap = mSearcher.loadPhotoBitmap(params[0], true);
			if (bitmap != null) {
				try {
					FileOutputStream out = new FileOutputStream(cached);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				} catch (Exception e) {
					// A failed cache write is only logged; the downloaded bitmap is still returned
					// and shown.
					Util.LogE("PictureViewer", "cache failed: " + e.getMessage());
				}
			}
			return bitmap;
		}

		@Override
		public void onPostExecute(Bitmap result) {
			mProgress.setVisibility(View.GONE);
			if (result != null)
				mImage.setImageBitmap(result);
			else
				Util.showToast(PictureViewer.this, R.string.download_fail);
		}
	}
}
