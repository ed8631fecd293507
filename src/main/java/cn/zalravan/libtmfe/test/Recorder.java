/*
 * Records 8 kHz mono 16-bit microphone audio in run(), feeds each read to the native engine, and
 * sends the engine's output bytes to a voice-search server. run() reads about every 200 ms, asks
 * mfeDetect whether speech is in progress (1) or has ended (2), reports state changes to the
 * Handler and queues chunks in Pool. The first speech detection starts a PostDataThread, which
 * drains Pool over one TCP connection, or with one HTTP POST per chunk on a cmwap network. A
 * negative sequence marks the final chunk; the unzipped reply lands in mResult and is announced
 * with VOICE_RESULT unless cancle() set isStop.
 */
package cn.zalravan.libtmfe.test;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.baidu.search.other.Constants;
import com.baidu.search.other.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

public class Recorder implements Runnable {

	// Constants
	public static String TAG = "Recorder";

	// Used messages
	public static final int SPD_MSG = 1;
	public static final int EPD_MSG = 2;
	/**
	 * NO_VOICE_MSG is never sent to the Handler; run() uses it as the value meaning nothing to
	 * report for this read.
	 */
	public static final int NO_VOICE_MSG = 3;
	public static final int VOICE_RESULT = 4;
	/**
	 * Sent from the posting thread when connecting, writing a frame or a POST fails.
	 */
	public static final int SOCKET_UNCONN = 5;
	/**
	 * Sent when mTimeout is set and the current read produced no speech event with data.
	 */
	public static final int VOICE_SEARCH_TIMEOUT = 6;

	// 录音频率
	private int frequency;

	// Audio format
	private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	// Configuration
	private int channelConfiguration;

	// Recording control
	private volatile boolean isRecording = false;

	// 说话结束
	private volatile boolean endSpeak = false;

	// 记录开始录音的的时刻
	long startTime = 0;

	// 记录结束录音的时刻
	long endTime = 0;

	Context mContext = null;

	/**
	 * Created, started and released inside run().
	 */
	private AudioRecord recordInstance = null;

	TelephonyManager mTelephoneManager = null;

	public static class ListDataItem {
		public String label = null;
		public String url = null;
		public String content = null;

		public ListDataItem() {

		}
	};

	/**
	 * One chunk of engine output with its 1-based send order; a negative sequence marks the last
	 * chunk, e.g. -4 when the fourth chunk is the final one.
	 */
	public static class AudioData {
		byte[] data = null;
		int sequence;

		public AudioData(byte[] b, int seq) {
			data = b;
			sequence = seq;
		}
	};

	/**
	 * Hands chunks from run() to the posting thread; run() and outQueue() take its monitor, which
	 * enQueue's notifyAll requires the caller to hold.
	 */
	ArrayList<AudioData> Pool = new ArrayList<AudioData>();
	// 用于画实时波形的数据池
	ArrayList<AudioData> PoolDraw = new ArrayList<AudioData>();
	// 用来保存需要画图的数据
	private int[] mDrawdata = null;

	// 请求标识
	int rand_key = 0;
	/**
	 * Together with rand_key, sent in the socket header and in every POST URL; the constructor
	 * sets both once per Recorder.
	 */
	long c_time_stamp = System.currentTimeMillis();
	String mImei = null;
	Random mRandom = new Random();

	/**
	 * Downsamples the chunks queued since the last call into at most ncount values and empties
	 * PoolDraw; returns null when nothing is queued. Each chunk contributes about ncount /
	 * chunkCount values: with ncount 100 and 3 chunks, nget is 33; a 1600-byte chunk gives
	 * nInterval 48, so indexes 0, 48, ... 1584 yield 34 values, and the third chunk stops at 100.
	 * Values are raw signed bytes of the PCM data, not whole samples.
	 */
	public int[] getDrawData(int ncount) {
		int npoolsize = PoolDraw.size();
		if (npoolsize > 0) {
			mDrawdata = new int[ncount];
			int nget = Math.max(1, ncount / npoolsize);
			try {
				int num = 0;
				for (int i = 0; i < npoolsize; i++) {
					int nlength = PoolDraw.get(i).data.length;
					int nInterval = Math.max(1, nlength / nget);
					byte[] data = PoolDraw.get(i).data;
					for (int j = 0; j < nlength && num < ncount; j += nInterval) {
						mDrawdata[num++] = data[j];
					}
				}
				PoolDraw.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			return null;
		}
		Util.LogD(TAG, "end getDrawData ");
		return mDrawdata;
	}

	// 自己设定的检索结果
	private byte[] mResult = null;

	/**
	 * Set by the posting thread just before it sends VOICE_RESULT, so a handler of that message
	 * can read it here.
	 */
	public byte[] getResult() {
		return mResult;
	}

	/**
	 * Setting true makes the next run() pass pull the engine's remaining bytes, send EPD_MSG and
	 * end recording.
	 */
	public void setEndSpeak(boolean end) {
		endSpeak = end;
	}

	void clearQueue() {
		Pool.clear();
	}

	/**
	 * The caller must hold the Pool monitor or notifyAll throws IllegalMonitorStateException;
	 * run() calls this inside synchronized (Pool).
	 */
	void enQueue(AudioData b) {
		Pool.add(b);
		Pool.notifyAll();
	}

	/**
	 * Removes the oldest chunk, or returns null when empty; the posting loops poll this without
	 * waiting. It holds the Pool monitor, so the posting thread sees what run() queued.
	 */
	AudioData outQueue() {
		synchronized (Pool) {
			return Pool.size() > 0 ? Pool.remove(0) : null;
		}
	}

	/**
	 * Stops both posting loops and recording, and sets isStop so a reply still arriving is neither
	 * stored nor announced.
	 */
	public void cancle() {
		isPostingData = false;
		isRecording = false;
		isStop = true;
		mTimeout = false;
	}
	
	/**
	 * Marks a timeout: a later read with no speech event ends recording with VOICE_SEARCH_TIMEOUT,
	 * and every chunk queued from then on gets a negative sequence, which ends posting.
	 */
	public void stop() {
		mTimeout = true;
	}

	/**
	 * Drains Pool until the final chunk is sent; run() starts at most one per Recorder.
	 */
	public class PostDataThread extends Thread {
		public PostDataThread() {
		}

		/**
		 * Uses the HTTP path only when Util.getActiveNetwork returns "cmwap"; any other network
		 * uses the raw socket.
		 */
		public void run() {
			Util.LogD(TAG, "start the PostDataThread ======================");
			boolean isUseWap = false;
			if (Util.getActiveNetwork(mContext).equals("cmwap"))
				isUseWap = true;
			if (isUseWap)
				postRun();
			else
				socketRun();
		}

		/**
		 * Accepts null and swallows close errors, so failure paths can call it and return straight
		 * away.
		 */
		private void closeSocket(Socket socket) {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
			}
		}

		/**
		 * Sends one request over a single TCP connection: the query header frame, one frame per
		 * chunk, a zero-length frame as terminator, then reads a 36-byte reply header and its
		 * body. A connect or header-write failure sends SOCKET_UNCONN and returns before any chunk
		 * is taken.
		 */
		private void socketRun() {
			Util.LogD(TAG, "socketRun==============");

			Socket socket = null;
			DataOutputStream dos = null;
			DataInputStream ins = null;

			try {
				socket = new Socket("voice.search.example", Constants.AUDIO_DSTPORT);
				Log.d(TAG, "!!!!!!!!!!!!!!!!!!socket is:" + socket);
				
				if (socket != null) {
					// The final reply read gives up after 50 s, as the HTTP path does.
					socket.setSoTimeout(50000);
					dos = new DataOutputStream(socket
							.getOutputStream());	
					ins = new DataInputStream(socket
							.getInputStream());	
					// generate header
					byte[] header = generateHeader();
					dos.write(header, 0, header.length);
				} else {
					isPostingData = false;
					Util.LogD(TAG, "socket is null");
				}
			} catch (IOException e) {
				e.printStackTrace();
				handle.sendEmptyMessage(SOCKET_UNCONN);
				closeSocket(socket);
				return;
			}

			// Polls the queue until a negative-sequence chunk has been sent or cancle() clears
			// isPostingData. A failed write ends posting as a lost connection.
			while (isPostingData) {
				AudioData ad = outQueue();
				if (ad != null) {
					try {
						// generate data packet
						byte[] data = generateSocketData(ad);
						dos.write(data, 0, data.length);
						dos.flush();
					} catch (IOException e) {
						e.printStackTrace();
						handle.sendEmptyMessage(SOCKET_UNCONN);
						closeSocket(socket);
						return;
					}
					// a negative sequence marks the last packet
					if (ad.sequence < 0)
						isPostingData = false;
				}
			}
			try {
				// generate socket suffix
				byte[] data = generateSocketData(null);
				dos.write(data, 0, data.length);
				dos.flush();

				// The reply header has the same 36-byte layout as generateHeader's; bytes 32-35
				// hold the body length little-endian, e.g. 10 02 00 00 gives 0x0210 = 528.
				byte[] head = new byte[36];
				ins.readFully(head);
				byte[] b = new byte[4];
				b[0] = head[32];
				b[1] = head[33];
				b[2] = head[34];
				b[3] = head[35];
				int len = bytesToInt(b);
				if (len < 0) {
					throw new IOException("invalid body length: " + len);
				}
				// receive step by step, growing only as data arrives
				ByteArrayBuffer body = new ByteArrayBuffer(Math.min(len, 2048));
				byte[] chunk = new byte[1024];
				int remaining = len;
				// Each read asks for at most 1024 bytes and never more than what is left, so
				// exactly len bytes are collected; an early end of stream throws EOFException and
				// is handled like any other IO error.
				while (remaining > 0) {
					int n = ins.read(chunk, 0, Math.min(chunk.length, remaining));
					if (n < 0) {
						throw new EOFException();
					}
					body.append(chunk, 0, n);
					remaining -= n;
				}
				byte[] buffer = body.toByteArray();

				// Decompressed before delivery; the plain bytes are what getResult() returns.
				byte[] bs = Util.unZipResult(buffer);
				if (isStop) {

				} else {
					mResult = bs;
					handle.sendEmptyMessage(VOICE_RESULT);
				}
				String res = new String(bs);
				Log.v(TAG, "socket get  result =========\n" + res);
				socket.close();
				dos.close();
				ins.close();
			} catch (IOException e) {
				e.printStackTrace();
				closeSocket(socket);
			}
			Util.LogD(TAG, "exist from  the socket data thread==========");
		}

		// this running method is for use wap method for posting data
		private void postRun() {
			// Each chunk is a separate POST; on failure the queue is dropped and posting ends with
			// SOCKET_UNCONN, so later chunks are never sent.
			while (isPostingData) {
				AudioData ad = outQueue();
				if (ad != null) {
					boolean bresult = postData(ad);
					if (!bresult) {
						clearQueue();
						isPostingData = false;
						handle.sendEmptyMessage(SOCKET_UNCONN);
					}
					// a negative sequence marks the last packet
					if (ad.sequence < 0)
						isPostingData = false;
				}
			}
			Util.LogD(TAG, "exist from  the post data thread==========");
		}
	}

	public int ReceiveData(Socket socket, byte[] buf, int len)
			throws UnknownHostException, IOException {
		int readLen = 0;
		InputStream in = socket.getInputStream();
		do {
			readLen += in.read(buf, readLen, len - readLen);
		} while ((readLen != len) && (readLen >= 0));
		return readLen;
	}

	/**
	 * Builds the opening socket frame: a 36-byte header (id 2 bytes, version 2, logid 4, provider
	 * 16, magic 4, reserved 4, body length 4, integers little-endian) followed by the query string
	 * as body.
	 */
	byte[] generateHeader() {
		String url = "/boxsweb.gbza?";
		url = url + "&rand_key="+ rand_key;
		url = url + "&c_time_stamp=" + c_time_stamp;
		url = url + "&" + Util.getUaString(mContext);

		ByteArrayBuffer bab = new ByteArrayBuffer(36 + url.length());

		short id = 0;
		byte[] ids = shortToBytes(id);
		bab.append(ids, 0, ids.length);

		short version = 0;
		byte[] versions = shortToBytes(version);
		bab.append(versions, 0, versions.length);

		int logid = 0;
		byte[] logids = intToBytes(logid);
		bab.append(logids, 0, logids.length);

		// 16 bytes, zero padded
		char[] provider = { 's', 'b', 'o', 'x', '-', 'a', 'n', 'd', 'r', 'o',
				'i', 'd', '\0', '\0', '\0', '\0' };
		// ByteArrayBuffer.append(char[]) stores each char as one byte, so these 16 chars fill the
		// 16-byte provider field.
		bab.append(provider, 0, provider.length);

		int magic = 0xFB709394;
		byte[] magics = intToBytes(magic);
		bab.append(magics, 0, magics.length);

		int reserved = 0;
		byte[] reserveds = intToBytes(reserved);
		bab.append(reserveds, 0, reserveds.length);

		// The length field holds url.length(), the character count of the query appended below.
		byte[] body_lens = intToBytes(url.length());
		bab.append(body_lens, 0, body_lens.length);

		StringBuilder pre = new StringBuilder();
		pre.append(url);
		byte[] urlsb = pre.toString().getBytes();
		bab.append(urlsb, 0, urlsb.length);

		return bab.toByteArray();
	}

	/**
	 * Same 36-byte header as generateHeader with the chunk bytes as body, e.g. a 3200-byte chunk
	 * gives a 3236-byte frame. With null it yields a header-only frame whose length field is 0,
	 * which socketRun sends as terminator.
	 */
	byte[] generateSocketData(AudioData ad) {
		int totallen = 36;
		if (ad != null) {
			totallen += ad.data.length;
		}

		ByteArrayBuffer bab = new ByteArrayBuffer(totallen);

		short id = 0;
		byte[] ids = shortToBytes(id);
		bab.append(ids, 0, ids.length);

		short version = 0;
		byte[] versions = shortToBytes(version);
		bab.append(versions, 0, versions.length);

		int logid = 0;
		byte[] logids = intToBytes(logid);
		bab.append(logids, 0, logids.length);

		// 16 bytes, zero padded
		char[] provider = { 's', 'b', 'o', 'x', '-', 'a', 'n', 'd', 'r', 'o',
				'i', 'd', '\0', '\0', '\0', '\0' };
		bab.append(provider, 0, provider.length);

		int magic = 0xFB709394;
		byte[] magics = intToBytes(magic);
		bab.append(magics, 0, magics.length);

		int reserved = 0;
		byte[] reserveds = intToBytes(reserved);
		bab.append(reserveds, 0, reserveds.length);

		int body_len = 0;
		if (ad != null) {
			body_len = ad.data.length;
		}
		byte[] body_lens = intToBytes(body_len);
		bab.append(body_lens, 0, body_lens.length);

		if (ad != null) {
			bab.append(ad.data, 0, ad.data.length);
		}

		return bab.toByteArray();
	}

	/**
	 * Returns little-endian order: the shifts build big-endian bytes, then the swaps reverse them,
	 * e.g. 0x01020304 gives {04, 03, 02, 01}.
	 */
	public static byte[] intToBytes(int num) {
		byte[] b = new byte[4];
		int mask = 0xff;
		b[0] = (byte) ((num >> 24) & mask);
		b[1] = (byte) ((num >> 16) & mask);
		b[2] = (byte) ((num >> 8) & mask);
		b[3] = (byte) (num & mask);
		byte temp0 = b[0];
		byte temp1 = b[1];
		b[0] = b[3];
		b[1] = b[2];
		b[2] = temp1;
		b[3] = temp0;
		return b;
	}

	/**
	 * Inverse of intToBytes, with data[0] as the lowest byte; each byte is masked with 0xFF so a
	 * negative byte does not sign-extend into the higher bits. Needs at least 4 bytes.
	 */
	public static int bytesToInt(byte[] data) {
		int num1 = data[3] & 0xFF;
		num1 = num1 << 24;
		int num2 = (data[2] & 0xFF) << 16;
		int num3 = (data[1] & 0xFF) << 8;
		int num4 = data[0] & 0xFF;
		return num1 | num2 | num3 | num4;
	}

	/**
	 * Little-endian, low byte first: 0x0102 gives {02, 01}; the byte cast keeps only the low 8
	 * bits of each shift.
	 */
	public static byte[] shortToBytes(short num) {
		byte[] b = new byte[2];
		for (int i = 0; i < 2; i++) {
			b[i] = (byte) (num >>> 8 * i);
		}
		return b;
	}

	void socketData(AudioData ad) {

	}

	/**
	 * Wraps one chunk in a multipart/form-data body and POSTs it with its sequence as idx. Returns
	 * false on a null content stream or any IO or protocol error, which postRun treats as a lost
	 * connection. Only the reply to the final, negative-sequence chunk is stored and announced,
	 * and only if cancle() has not set isStop.
	 */
	boolean postData(AudioData ad) {
		Log.v(TAG, "postData..................");
		String url = "http://voice.search.example";
		int nport = 8888;
		url = url + ":" + nport;
		url = url + "/boxsweb.gbza?";
		int sequence = ad.sequence;

		ByteArrayBuffer bab1 = new ByteArrayBuffer(2048);
		bab1.clear();

		String boundary = "--MULTI-PARTS-FORM-DATA-BOUNDARY";
		String prefix = "--";
		String LINEND = "\r\n";

		StringBuilder pre = new StringBuilder();
		pre.append(LINEND + prefix + boundary + LINEND
				+ "Content-Disposition: form-data; name=\"content\"; "
				+ "Content-Type: audio/x-wav" + LINEND + LINEND);
		byte[] startpart = pre.toString().getBytes();
		bab1.append(startpart, 0, startpart.length);

		bab1.append(ad.data, 0, ad.data.length);

		byte[] endpart = (LINEND + prefix + boundary + prefix + LINEND)
				.getBytes();
		bab1.append(endpart, 0, endpart.length);

		ByteArrayEntity bae = new ByteArrayEntity(bab1.toByteArray());
		bae.setContentType("multipart/form-data; boundary=" + boundary);
		Util.LogD(TAG, "postData  length     " + ad.data.length);
		url = url + "&rand_key="+ rand_key;
		url = url + "&c_time_stamp=" + c_time_stamp;
		url = url + "&idx=" + sequence;
		url = url + "&content_len=" + ad.data.length;
		url = url + "&" + Util.getUaString(mContext);

		Log.v(TAG, "final post url  = " + url);

		HttpPost httppost = new HttpPost(url);
		DefaultHttpClient httpclient = createHttpClient();

		httppost.setEntity(bae);

		try {
			HttpResponse response = httpclient.execute(httppost);
			InputStream inputStream = null;
			HttpEntity entity = response.getEntity();
			// Read the content stream
			inputStream = entity.getContent();
			if (inputStream != null) {
				Log.v(TAG, "post data returned=========");
				// receive step by step
				byte[] buffer = new byte[1024];
				ByteArrayBuffer bab = new ByteArrayBuffer(2048);
				bab.clear();
				int nTotal = 0;
				int nBytesRead = 0;
				// Reads until end of stream or until 128 KiB (131072 bytes) have arrived,
				// whichever comes first; a read of 0 bytes only logs and tries again.
				while (true) {
					nBytesRead = inputStream.read(buffer);
					if (nBytesRead > 0) {
						bab.append(buffer, 0, nBytesRead);
						nTotal += nBytesRead;
					} else if (nBytesRead < 0) {
						Log.v(TAG, String.format(
								"postData  end file size=%d", nTotal));
						break;
					} else {
						Log
								.v(TAG,
										"postComments Network problem: no data recived, wait for network traffic..");
					}
					if (nTotal < 1024 * 128)
						continue;
					else
						break;
				}

				byte[] bs = Util.unZipResult(bab.toByteArray());
				Log.v(TAG,
						"post data sequence " + sequence + "stop"
								+ isStop);
				if (sequence < 0 && !isStop) {
					mResult = bs;
					Log.v(TAG, "send  VOICE_RESULT");
					handle.sendEmptyMessage(VOICE_RESULT);
				}
				String res = new String(bs);
				Log.v(TAG, "post data result =========\n" + res);

				return true;
			} else {
				Log.v(TAG, "post data return null =========");
				return false;
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sample rate run() records at; the frequency field set in the constructor is only returned by
	 * getFrequency().
	 */
	private int mSampleRateInHz = 8000;
	private final boolean DEBUG = false;
	private JNI mVREngine;
	Handler handle;
	/**
	 * Set by stop() or the endSpeak branch; while set, queued chunks get negative sequences.
	 */
	public volatile boolean mTimeout = false;
	/**
	 * Keeps the posting loops running; set true just before the thread starts and cleared by the
	 * final chunk, a failure or cancle().
	 */
	volatile boolean isPostingData = false;
	/**
	 * Created on the first speech detection and never reset, so one Recorder posts through at most
	 * one thread.
	 */
	PostDataThread mPostThread = null;
	/**
	 * Set only by cancle(); stops a reply from being stored or announced.
	 */
	volatile boolean isStop = false;

	/**
	 * A new client per POST: 30 s to connect and 50 s waiting for data, the same read limit
	 * socketRun sets.
	 */
	public DefaultHttpClient createHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 50000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		return httpclient;
	}

	/**
	 * Needs a non-null Context, since the TelephonyManager is fetched from it. rand_key and
	 * c_time_stamp are fixed here and tag every frame and POST of this recording.
	 */
	public Recorder(Handler h, JNI vrEngine, Context context) {
		setFrequency(8000);
		setChannelConfiguration(AudioFormat.CHANNEL_CONFIGURATION_MONO);
		handle = h;
		mContext = context;
		mVREngine = vrEngine;
		Calendar cal = Calendar.getInstance();
		startTime = cal.getTimeInMillis();
		endTime = cal.getTimeInMillis();

		mContext = context;
		mTelephoneManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);

		// get the random number for the data package
		rand_key = Math.abs(mRandom.nextInt());
		c_time_stamp = System.currentTimeMillis();
		mImei = mTelephoneManager.getDeviceId();
		isStop = false;
	}

	/**
	 * Runs on the calling thread until isRecording goes false or a read fails. Each pass waits so
	 * reads are at least 200 ms apart, reads samples, feeds them to mfeSendData, checks mfeDetect,
	 * pulls engine bytes, reports a message and queues the bytes. Every exit after mfeStart calls
	 * mfeStop.
	 */
	@Override
	public void run() {
		int detect_flag;
		String strTipInfo;
		detect_flag = 0;
		strTipInfo = "";
		JNI j = mVREngine;
		j.mfeStart();

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		// At least 8192: the same count sizes the short buffer in samples and the byte buffer in
		// bytes, and is the maximum passed to read and mfeGetCallbackData.
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(
				mSampleRateInHz,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT),
				8192);
		recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC,
				mSampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);

		short[] realBuffer = new short[bufferSize];
		byte[] datBuffer = new byte[bufferSize];

		// A recorder that did not initialize is released, as the end of the loop does.
		if (recordInstance.getState() != AudioRecord.STATE_INITIALIZED) {
			j.mfeStop();
			recordInstance.release();
			recordInstance = null;
			return;
		}
		recordInstance.startRecording();

		int sequence = 1;
		int bufferRead = 0;

		long lastReadtime = System.currentTimeMillis();
		recording:
		while (isRecording) {
			// Sleeps in 100 ms steps until 200 ms have passed since the previous read, so the loop
			// reads at most five times a second.
			while ((System.currentTimeMillis() - lastReadtime) < 200) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			lastReadtime = System.currentTimeMillis();
			
			bufferRead = recordInstance.read(realBuffer, 0, bufferSize);
			if (bufferRead == AudioRecord.ERROR_INVALID_OPERATION
					|| bufferRead == AudioRecord.ERROR_BAD_VALUE) {
				break recording;
			}

			// 把读取到的内容放到vad中检测是否静音
			j.mfeSendData(realBuffer, bufferRead);
			detect_flag = j.mfeDetect();

			int readlen = 0;

			int msgval = NO_VOICE_MSG;

			// 如果已经将要说话的部分说完了，需要将最后一部分取出来
			if (endSpeak == true) {
				// Checked before detect_flag, so setEndSpeak(true) wins over any engine result;
				// setting mTimeout gives this last chunk a negative sequence.
				readlen = j.mfeGetCallbackData(datBuffer, bufferSize);
				mTimeout = true;
				msgval = EPD_MSG;
				setRecording(false);
			} else if (detect_flag != 0) {
				// 1 means speech in progress and 2 means speech ended; any other nonzero value
				// queues nothing and reports nothing.
				switch (detect_flag) {
				case 1:
					// If another thread cleared isRecording since the loop check, leave without
					// pulling data or sending a message.
					if (isRecording == false) {
						break recording;
					}
					// 获取录音的二进制文件
					readlen = j.mfeGetCallbackData(datBuffer, bufferSize);
					if (readlen > 0) {
						msgval = SPD_MSG;
					}
					
					// 开启一个线程，将二进制流不断的操作
					if (null == mPostThread) {
						// isPostingData is set before start() so the new thread's loop does not
						// exit on its first check.
						mPostThread = new PostDataThread();
						isPostingData = true;
						mPostThread.start();
					}
					break;
				case 2:
					// 检测到语音结束时，停止录音
					readlen = j.mfeGetCallbackData(datBuffer, bufferSize);
					// With no bytes from the engine, recording continues and the next pass asks
					// again.
					if (readlen > 0) {
						msgval = EPD_MSG;
						setRecording(false);
					}
					break;
				}
			}
			// 超时且未检测到语音时，结束录音
			if (msgval == NO_VOICE_MSG && mTimeout){
				// Reached only when this pass produced no speech event with data, e.g. after
				// stop() during silence; a pass that sends SPD_MSG or EPD_MSG does not time out.
				msgval = VOICE_SEARCH_TIMEOUT;
				setRecording(false);
			}
			
			// Every message carries strTipInfo, an empty string, as obj.
			if (msgval != NO_VOICE_MSG) {
				Message msg = handle.obtainMessage(msgval,
						(Object) (strTipInfo));
				handle.sendMessage(msg);
			}

			// 将已经得到的语音内容推送到队列中处理
			if (readlen > 0) {
				// Copied because datBuffer is overwritten on the next pass while the posting
				// thread may still hold this chunk.
				final byte[] bits = new byte[readlen];
				System.arraycopy(datBuffer, 0, bits, 0, readlen);
				// 最后一个数据包使用负的序号
				int seq = sequence;
				// Example: the third queued chunk becomes -3 when the engine reported end (2) or
				// mTimeout is set, which tells the posting loop to stop after it.
				if (detect_flag == 2 || mTimeout) {
					seq = -sequence;
				} 
				// Both lists get their own AudioData around the same bits array; sequence only
				// advances for queued chunks, so sequences run 1, 2, 3 with no gaps.
				synchronized (Pool) {
					PoolDraw.add(new AudioData(bits, seq));
					enQueue(new AudioData(bits, seq));
					sequence++;
				}
			}
		}

		// Reached when the loop ends, breaks out or fails a read.
		j.mfeStop();
		// Release resources
		if (recordInstance != null) {
			recordInstance.release();
			recordInstance = null;
		}
	}

	/**
	 * run()'s loop runs only while this is true, so it must be set true before run(); clearing it
	 * ends recording after the current pass.
	 */
	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}

	public boolean isRecording() {
		return isRecording;
	}

	private void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setChannelConfiguration(int channelConfiguration) {
		this.channelConfiguration = channelConfiguration;
	}

	public int getChannelConfiguration() {
		return this.channelConfiguration;
	}

	public int getAudioEncoding() {
		return audioEncoding;
	}
}
