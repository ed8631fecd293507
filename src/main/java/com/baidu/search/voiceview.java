/*
 * onCreate opens the JNI engine, starts Recorder on its own thread and arms an 8-second timeout.
 * Recorder reports through mHandler on the main thread. The handler updates the prompt and enables
 * or disables the end-speaking button; on VOICE_RESULT it parses the reply and returns the word
 * list to the caller. Any failure leaves the window open with a message until the user cancels.
 * onDestroy undoes onCreate in reverse order: the timeout is removed, recording is cancelled and
 * joined, and the engine is closed and exited.
 */
package com.baidu.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.zalravan.libtmfe.test.JNI;
import cn.zalravan.libtmfe.test.Recorder;

import com.baidu.search.other.Constants;
import com.baidu.search.other.Util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * The voice window. Recorder records on its own thread through the libtmfe engine and sends the
 * speech to the voice server; the candidates come back as result code 1 with VOICE_DATA.
 */
public class voiceview extends Activity implements View.OnClickListener {
	public static final String VOICE_ACTION = Constants.ACTION_VOICE;
	public static final String VOICE_DATA = "VOICE_DATA";
	/** With no speech heard in this time, Recorder ends with VOICE_SEARCH_TIMEOUT. */
	static final int VOICE_TIMEOUT = 8000;

	/**
	 * Follows a voice search.
	 */
	public interface VoiceSearchListener {
	}

	private JNI mJNI;
	private Recorder mRecorder;
	private Thread mRecordThread;
	private TextView mMessage;
	private View mProgress;
	private View mOnce;

	/**
	 * Created with the activity on the main thread, so Recorder's messages are handled there and
	 * may touch views.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// From this message on, the button that ends speaking is enabled.
			case Recorder.SPD_MSG:
				mMessage.setText(R.string.voice_end_speak);
				mOnce.setEnabled(true);
				break;
			// The button is disabled again and progress is shown while the result is awaited.
			case Recorder.EPD_MSG:
				mMessage.setText(R.string.voice_nodifying);
				mProgress.setVisibility(View.VISIBLE);
				mOnce.setEnabled(false);
				break;
			case Recorder.VOICE_SEARCH_TIMEOUT:
				showFailure(R.string.no_voice_data);
				break;
			case Recorder.SOCKET_UNCONN:
				showFailure(R.string.net_error);
				break;
			case Recorder.VOICE_RESULT:
				onVoiceResult(mRecorder.getResult());
				break;
			}
		}
	};

	private final Runnable mTimeout = new Runnable() {
		public void run() {
			mRecorder.stop();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xvoice_window);
		mMessage = (TextView) findViewById(R.id.voice_msg);
		mProgress = findViewById(R.id.progbar);
		mOnce = findViewById(R.id.Once_voice);
		mOnce.setOnClickListener(this);
		findViewById(R.id.cancel_voice).setOnClickListener(this);
		mMessage.setText(R.string.voice_start);

		mJNI = new JNI();
		// Init comes before open; onDestroy closes and exits in the opposite order.
		mJNI.mfeInit();
		mJNI.mfeOpen();
		mRecorder = new Recorder(mHandler, mJNI, this);
		// Set before the thread starts, so the flag is already in place when run begins.
		mRecorder.setRecording(true);
		mRecordThread = new Thread(mRecorder);
		mRecordThread.start();
		mHandler.postDelayed(mTimeout, VOICE_TIMEOUT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Once_voice:
			// Tells Recorder that speaking has ended; what follows arrives through mHandler.
			mRecorder.setEndSpeak(true);
			break;
		case R.id.cancel_voice:
			finish();
			break;
		}
	}

	private void showFailure(int resId) {
		// Removing the timeout keeps a later stop from running after the failure is shown.
		mHandler.removeCallbacks(mTimeout);
		mProgress.setVisibility(View.GONE);
		mOnce.setEnabled(false);
		mMessage.setText(resId);
	}

	private void onVoiceResult(byte[] result) {
		mHandler.removeCallbacks(mTimeout);
		BaiduSearch.VoiceResult vr = Util.getVoiceResultXml(new ByteArrayInputStream(result));
		// A reply with no words is treated as a failure, not as an empty result.
		if (vr.wordlist == null || vr.wordlist.length == 0) {
			showFailure(R.string.voice_search_no_result);
			return;
		}
		ArrayList<String> words = new ArrayList<String>();
		for (String w : vr.wordlist)
			words.add(w);
		Intent data = new Intent();
		data.putStringArrayListExtra(VOICE_DATA, words);
		// Result code 1 differs from RESULT_OK, which is -1, so the caller must check for 1.
		setResult(1, data);
		finish();
	}

	/**
	 * The recording thread is stopped and waited for before the engine is closed under it.
	 */
	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mTimeout);
		mRecorder.cancle();
		try {
			// join returns after at most 2000 ms, whether or not the thread has ended.
			mRecordThread.join(2000);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared.
			Thread.currentThread().interrupt();
		}
		mJNI.mfeClose();
		mJNI.mfeExit();
		super.onDestroy();
	}
}
