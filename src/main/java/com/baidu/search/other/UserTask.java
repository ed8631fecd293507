/*
 * execute submits one job to a shared thread pool. The job runs doInBackground and posts
 * onPostExecute to a main-looper handler, and publishProgress posts the same way. Both posted
 * calls check mCancelled first, so cancel stops delivery even when the background work has already
 * finished.
 */
package com.baidu.search.other;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs doInBackground on a worker thread and hands its progress and result to the main thread.
 */
public abstract class UserTask<Params, Progress, Result> {
	/**
	 * One pool serves all tasks; it makes threads as needed and reuses idle ones.
	 */
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public boolean isRunning;
	private volatile boolean mCancelled;
	private Future<?> mFuture;

	public abstract Result doInBackground(Params... params);

	public void onProgressUpdate(Progress... values) {
	}

	public void onPostExecute(Result result) {
	}

	public final UserTask<Params, Progress, Result> execute(final Params... params) {
		mFuture = sExecutor.submit(new Runnable() {
			public void run() {
				// If doInBackground throws, the Future keeps the exception and onPostExecute is
				// never posted.
				final Result result = doInBackground(params);
				mHandler.post(new Runnable() {
					public void run() {
						if (!mCancelled)
							onPostExecute(result);
					}
				});
			}
		});
		return this;
	}

	protected final void publishProgress(final Progress... values) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mCancelled)
					onProgressUpdate(values);
			}
		});
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
		// Returns false before execute, but the flag is still set; passing true interrupts a
		// running worker.
		return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return mCancelled;
	}
}
