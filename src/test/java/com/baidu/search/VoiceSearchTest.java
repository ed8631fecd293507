/*
 * Runs voice search end to end under Robolectric. A scripted microphone feeds samples through
 * ShadowAudioRecord, the main activity's mic button starts voiceview for a result, and
 * VoiceStandIn answers or fails on the voice side. The tests check the candidates voiceview
 * returns with result code 1, the messages it shows on silence or a network failure, the done and
 * cancel buttons, and Recorder's drawing buffer. Every test must end with its voiceview destroyed
 * and the audio source cleared; the After method does this for whatever the voice field still
 * holds.
 */
package com.baidu.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import cn.zalravan.libtmfe.test.Recorder;
import standin.VoiceStandIn;

public class VoiceSearchTest extends AppTestCase {
	private BaiduSearch main;
	private ActivityController<voiceview> voice;

	@After
	public void stopRecording() {
		// candidates destroys voice and sets it to null itself, so this check skips a second
		// destroy.
		if (voice != null)
			voice.destroy();
		ShadowAudioRecord.clearSource();
	}

	/** The microphone hears these samples at 8 kHz, then silence. */
	private static void play(short[] samples) {
		// pos lives in the source, so successive reads carry on through the samples. Each read is
		// filled to the size asked and reported as full, so after the samples the microphone hears
		// zeros instead of reaching an end.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int pos = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = pos < samples.length ? samples[pos++] : 0;
				return size;
			}
		});
	}

	/** silence, then a tone of the given seconds, then silence, a second each */
	private static short[] tone(int toneSeconds) {
		// tone(1), for example, is two half seconds at 440 Hz: 24000 samples, which is 3 s at 8
		// kHz.
		return tones(toneSeconds * 2, 440, 0);
	}

	/** silence, then half seconds of a first pitch and of a second, then silence, a second each */
	private static short[] tones(int halves, int firstHz, int secondHalves) {
		// One silent second of 8000 samples at each end, plus 4000 samples per half second. For
		// example, tones(4, 350, 3) gives 44000 samples, with 350 Hz from sample 8000 to 23999 and
		// 1300 Hz from 24000 to 35999; the second pitch is always 1300 Hz.
		short[] s = new short[8000 * 2 + 4000 * (halves + secondHalves)];
		for (int i = 8000; i < s.length - 8000; i++) {
			int hz = i < 8000 + 4000 * halves ? firstHz : 1300;
			s[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000));
		}
		return s;
	}

	/** The mic button, as the user taps it: voiceview starts for a result. */
	private voiceview tapMic() {
		// A new main activity on each call. The intent it started is reused to build voiceview, so
		// voiceview sees exactly the extras the main activity put in it.
		main = Robolectric.buildActivity(BaiduSearch.class).setup().get();
		main.findViewById(R.id.GoSearchBtn).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(voiceview.class.getName(), started.getComponent().getClassName());
		voice = Robolectric.buildActivity(voiceview.class, started).setup();
		return voice.get();
	}

	private String message(voiceview v) {
		return ((TextView) v.findViewById(R.id.voice_msg)).getText().toString();
	}

	@Test
	public void spokenWordsComeBackAndTheFirstIsSearched() throws Exception {
		play(tone(1));
		voiceview v = tapMic();
		waitUntil(v::isFinishing);
		// voiceview reports success with result code 1, not RESULT_OK, whose value is -1.
		assertEquals(1, shadowOf(v).getResultCode());
		Intent data = shadowOf(v).getResultIntent();
		ArrayList<String> words = data.getStringArrayListExtra(voiceview.VOICE_DATA);
		assertEquals(3, words.size());
		// The result is fed back to the main activity with result code 1. The main activity puts
		// the first word into its box and then shows HotwordWeb.
		shadowOf(main).receiveResult(new Intent(voiceview.VOICE_ACTION).setClass(main, voiceview.class), 1, data);
		assertEquals(words.get(0), ((TextView) main.findViewById(R.id.SearchTextInput)).getText().toString());
		waitUntil(() -> main.findViewById(R.id.HotwordWeb).getVisibility() == View.VISIBLE);
	}

	/** The candidates voiceview hands back for what the microphone hears. */
	private ArrayList<String> candidates(short[] samples) throws Exception {
		play(samples);
		voiceview v = tapMic();
		waitUntil(v::isFinishing);
		// Destroyed here so that a later call can start another voiceview in the same test, and
		// set to null so the After method does not destroy it again.
		voice.destroy();
		voice = null;
		return shadowOf(v).getResultIntent().getStringArrayListExtra(voiceview.VOICE_DATA);
	}

	@Test
	public void theEndOfALongUtteranceIsHeardToo() throws Exception {
		ArrayList<String> onePitch = candidates(tones(7, 350, 0));
		// Both inputs have 3.5 s of sound and share their first 2 s at 350 Hz; the second input
		// ends with 1.5 s at 1300 Hz. Different candidates show that the last part of the sound
		// was used.
		assertTrue(!onePitch.equals(candidates(tones(4, 350, 3))));
	}

	@Test
	public void theDoneButtonEndsSpeechThatGoesOn() throws Exception {
		play(tone(30));
		voiceview v = tapMic();
		// Thirty seconds of tone keep the speech going, so the test waits for the end-speak prompt
		// and then presses Once_voice to finish.
		waitUntil(() -> message(v).equals(v.getString(R.string.voice_end_speak)));
		v.findViewById(R.id.Once_voice).performClick();
		waitUntil(v::isFinishing);
		assertEquals(1, shadowOf(v).getResultCode());
	}

	@Test
	public void silenceEndsInTheNoVoiceMessage() throws Exception {
		play(new short[0]);
		voiceview v = tapMic();
		// Advancing the main looper's clock by VOICE_TIMEOUT lets the no-voice timeout fire
		// without real waiting; the activity then stays open and shows its message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(voiceview.VOICE_TIMEOUT));
		waitUntil(() -> message(v).equals(v.getString(R.string.no_voice_data)));
		assertTrue(!v.isFinishing());
	}

	@Test
	public void theServerDownOrALinkLostWhileSpeakingEndsInTheNetworkMessage() throws Exception {
		// setListening(false) covers a voice server that does not answer, and setDropping covers a
		// link lost during the 3 s tone. Both cases end in net_error, and each finally block
		// resets its switch.
		VoiceStandIn.setListening(false);
		try {
			play(tone(1));
			voiceview v = tapMic();
			waitUntil(() -> message(v).equals(v.getString(R.string.net_error)));
		} finally {
			VoiceStandIn.setListening(true);
		}
		// The first voiceview is destroyed before the second tapMic so that its recording stops;
		// tapMic then replaces the voice field.
		voice.destroy();
		VoiceStandIn.setDropping(true);
		try {
			play(tone(3));
			voiceview v = tapMic();
			waitUntil(() -> message(v).equals(v.getString(R.string.net_error)));
		} finally {
			VoiceStandIn.setDropping(false);
		}
	}

	@Test
	public void drawDataSamplesEveryChunkAndEmptiesThePool() throws Exception {
		Recorder r = new Recorder(new Handler(Looper.getMainLooper()), null, RuntimeEnvironment.getApplication());
		// PoolDraw is private, so reflection reaches the list that getDrawData reads.
		java.lang.reflect.Field f = Recorder.class.getDeclaredField("PoolDraw");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<Recorder.AudioData> pool = (List<Recorder.AudioData>) f.get(r);
		// more chunks than values asked for
		for (int i = 0; i < 3; i++)
			pool.add(new Recorder.AudioData(new byte[] { 1, 2, 3, 4, 5 }, i + 1));
		// Three 5-byte chunks and a request for two values give an array of exactly two, and the
		// call empties the pool.
		assertEquals(2, r.getDrawData(2).length);
		assertTrue(pool.isEmpty());
		// a chunk whose length the values do not divide
		pool.add(new Recorder.AudioData(new byte[] { 1, 2, 3, 4, 5 }, 4));
		// One 5-byte chunk and a request for four give its first four byte values, and the call
		// again empties the pool.
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, r.getDrawData(4));
		assertTrue(pool.isEmpty());
	}

	@Test
	public void cancelReturnsNothing() {
		play(tone(1));
		voiceview v = tapMic();
		v.findViewById(R.id.cancel_voice).performClick();
		// Cancel finishes at once, with RESULT_CANCELED and no result intent.
		assertTrue(v.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(v).getResultCode());
		assertNull(shadowOf(v).getResultIntent());
	}
}
