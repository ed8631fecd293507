package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the voice server: no speech recogniser can be had here, so its candidates are
 * computed from the audio received, not recognised from it. The pitch of the speech (from its zero
 * crossings), 8-bit signed PCM as stubs/libtmfe30.c hands it out, picks three hot words of
 * stubs/searchdata.txt; no samples give no candidate. It reads Recorder's packets: on TCP 5010 a
 * stream of 36-byte little-endian headers, each with its body length in bytes 32 to 35, ended by
 * an empty packet; on HTTP 8888 one multipart POST per chunk, the last with a negative idx.
 * Replies are gzipped &lt;bdoption&gt; lists, on the socket behind a header of the same form.
 */
public final class VoiceStandIn {
	private static List<String[]> sWords;
	/** Audio of the HTTP sessions, by rand_key, until their last chunk. */
	private static final Map<String, ByteArrayOutputStream> sSessions = new HashMap<String, ByteArrayOutputStream>();

	private static ServerSocket sSocket;
	private static final String DROPPING = "standin.voice.dropping";

	static void start(List<String[]> hotWords) throws IOException {
		sWords = hotWords;
		setListening(true);
		HttpServer http = HttpServer.create(new InetSocketAddress(8888), 0);
		http.createContext("/boxsweb.gbza", VoiceStandIn::servePost);
		http.start();
	}

	/** Opens or closes port 5010, so that a test can take the voice server down. */
	public static synchronized void setListening(boolean listening) throws IOException {
		if (sSocket != null)
			sSocket.close();
		sSocket = null;
		if (!listening)
			return;
		final ServerSocket socket = new ServerSocket(5010);
		sSocket = socket;
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = socket.accept();
					new Thread(() -> serveSocket(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** While set, a socket session is dropped once its query header has come: a lost link. */
	public static void setDropping(boolean dropping) {
		if (dropping)
			System.setProperty(DROPPING, "yes");
		else
			System.clearProperty(DROPPING);
	}

	private static void serveSocket(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			readPacket(in); // the query header
			if (System.getProperty(DROPPING) != null)
				return;
			ByteArrayOutputStream audio = new ByteArrayOutputStream();
			byte[] body;
			while ((body = readPacket(in)).length > 0)
				audio.write(body);
			byte[] reply = gzip(candidates(audio.toByteArray()));
			byte[] head = new byte[36];
			for (int i = 0; i < 4; i++)
				head[32 + i] = (byte) (reply.length >> (8 * i));
			OutputStream out = socket.getOutputStream();
			// as on a slow link, the reply's length comes in a later segment than the rest of its header
			out.write(head, 0, 32);
			out.flush();
			java.util.concurrent.locks.LockSupport.parkNanos(50000000L);
			out.write(head, 32, 4);
			out.write(reply);
			out.flush();
		} catch (IOException e) {
			// the app went away
		}
	}

	private static byte[] readPacket(DataInputStream in) throws IOException {
		byte[] head = new byte[36];
		in.readFully(head);
		int len = (head[32] & 0xff) | (head[33] & 0xff) << 8 | (head[34] & 0xff) << 16 | (head[35] & 0xff) << 24;
		byte[] body = new byte[len];
		in.readFully(body);
		return body;
	}

	private static void servePost(HttpExchange ex) throws IOException {
		Map<String, String> q = StandInServer.query(ex.getRequestURI().getRawQuery());
		byte[] all = ex.getRequestBody().readAllBytes();
		int len = Integer.parseInt(q.get("content_len"));
		int start = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1)) + 4;
		String key = q.get("rand_key");
		String answer;
		synchronized (sSessions) {
			ByteArrayOutputStream audio = sSessions.computeIfAbsent(key, k -> new ByteArrayOutputStream());
			audio.write(all, start, len);
			if (Integer.parseInt(q.get("idx")) < 0) {
				sSessions.remove(key);
				answer = candidates(audio.toByteArray());
			} else {
				answer = "<root></root>";
			}
		}
		StandInServer.replyBytes(ex, "text/xml", gzip(answer));
		ex.close();
	}

	private static int indexOf(byte[] data, byte[] part) {
		outer: for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}

	/** Three hot words picked by the pitch of the 8-bit signed samples. */
	static String candidates(byte[] pcm) {
		int samples = pcm.length;
		StringBuilder sb = new StringBuilder("<root>");
		if (samples > 0) {
			int crossings = 0;
			byte prev = 0;
			for (int i = 0; i < samples; i++) {
				byte v = pcm[i];
				if ((v >= 0) != (prev >= 0))
					crossings++;
				prev = v;
			}
			int hz = (int) ((long) crossings * 8000 / 2 / samples);
			for (int i = 0; i < 3; i++)
				sb.append("<bdoption>").append(StandInServer.xml(sWords.get((hz / 100 + i) % sWords.size())[0]))
						.append("</bdoption>");
		}
		return sb.append("</root>").toString();
	}

	private static byte[] gzip(String s) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(s.getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}
}
