/*
 * Serves HTTP on port 80 from one process-wide instance. start() loads the tab-separated rows of
 * stubs/searchdata.txt, whose first field is the kind, routes every path through handle, and
 * records in a system property that it has run, so later calls return at once. Replies are built
 * per request from those rows: pages are cut by pn and rn, and text is escaped by xml. The
 * switches set by setAnswering and setHoldingPackage are system properties read on each request,
 * so a test's change applies to the next request on any thread. A held package request parks in
 * ten-millisecond steps until it is released.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the search servers the app names; stubs/hosts maps their host names to this
 * machine. It answers on port 80 in the formats the app's parsers read, computed from the request
 * over stubs/searchdata.txt: a search matches the entries that contain the word (case ignored),
 * pn and rn page through the matches, and pictures are generated PNGs. VoiceStandIn serves the
 * voice ports. Started once per JVM.
 */
public final class StandInServer {
	static final String HOST = "http://r10.mo.search.example/";
	private static final String STARTED = "standin.started";
	private static final String DOWN = "standin.down";
	private static final String HELD = "standin.held";

	private final List<String[]> mData = new ArrayList<String[]>();

	private StandInServer() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs", "searchdata.txt"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && line.length() > 0)
				mData.add(line.split("\t"));
		}
	}

	public static synchronized void start() throws IOException {
		if (System.getProperty(STARTED) != null)
			return;
		StandInServer s = new StandInServer();
		HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
		http.createContext("/", s::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		VoiceStandIn.start(s.entries("hot"));
		// The names are looked up once here and kept (-Dsun.net.inetaddr.ttl=-1): the app interrupts
		// its suggestion threads, and an interrupt cuts a read of the hosts file short.
		for (String line : Files.readAllLines(Paths.get("stubs", "hosts"))) {
			if (!line.startsWith("#"))
				InetAddress.getByName(line.split(" ")[1]);
		}
		System.setProperty(STARTED, "yes");
	}

	/** The entries of one kind, without the kind field. */
	List<String[]> entries(String kind) {
		List<String[]> out = new ArrayList<String[]>();
		for (String[] e : mData) {
			if (e[0].equals(kind))
				out.add(java.util.Arrays.copyOfRange(e, 1, e.length));
		}
		return out;
	}

	private List<String[]> search(String kind, String word) {
		List<String[]> out = new ArrayList<String[]>();
		String w = word.toLowerCase(Locale.ROOT);
		for (String[] e : entries(kind)) {
			if (String.join(" ", e).toLowerCase(Locale.ROOT).contains(w))
				out.add(e);
		}
		return out;
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null)
			return q;
		for (String part : raw.split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				q.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static int intParam(Map<String, String> q, String name, int def) {
		try {
			return Integer.parseInt(q.get(name));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Takes the server down (every request answers 503) or brings it back, so that a test can see
	 * the app's failure path. Kept as a property, as the started flag is.
	 */
	public static void setAnswering(boolean answering) {
		if (answering)
			System.clearProperty(DOWN);
		else
			System.setProperty(DOWN, "yes");
	}

	/** Holds the update package back while set, so that a test can act during its download. */
	public static void setHoldingPackage(boolean holding) {
		if (holding)
			System.setProperty(HELD, "yes");
		else
			System.clearProperty(HELD);
	}

	private void handle(HttpExchange ex) throws IOException {
		if (System.getProperty(DOWN) != null) {
			ex.sendResponseHeaders(503, -1);
			ex.close();
			return;
		}
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String word = q.containsKey("word") ? q.get("word").trim() : "";
		try {
			switch (path) {
			case "/websearch.gbza":
				reply(ex, "text/xml", webResults("websearch.gbza", word, search("web", word), q));
				break;
			case "/novelsearch.gbza":
				reply(ex, "text/xml", webResults("novelsearch.gbza", word, search("novel", word), q));
				break;
			case "/novelrank.gbza":
				reply(ex, "text/xml", novelRank());
				break;
			case "/newsfocus.gbza":
			case "/newssearch.gbza":
				reply(ex, "text/xml", news(path.substring(1), word, search("news", word), q));
				break;
			case "/imgsearch.gbza":
				reply(ex, "text/xml", images(word, search("image", word), q));
				break;
			case "/imgsort.gbza":
				reply(ex, "text/xml", pictureTab());
				break;
			case "/hotword.gbza":
				reply(ex, "text/xml", hotWords());
				break;
			case "/search/suggest.gbza":
				reply(ex, "text/xml", suggest(word));
				break;
			case "/s":
				reply(ex, "text/html; charset=utf-8", wapPage(word));
				break;
			case "/bdmobile/update.do":
			case "/mobile/update.do":
				reply(ex, "text/xml", update(q.get("ua")));
				break;
			case "/bdmobile/search.apk":
				while (System.getProperty(HELD) != null)
					java.util.concurrent.locks.LockSupport.parkNanos(10000000);
				replyBytes(ex, "application/vnd.android.package-archive", updatePackage());
				break;
			default:
				if (path.startsWith("/photos/")) {
					replyBytes(ex, "image/png", photo(word, intParam(q, "n", 0), path.endsWith("thumb.png")));
				} else {
					ex.getResponseHeaders().set("Content-Type", "text/plain");
					ex.sendResponseHeaders(404, -1);
				}
			}
		} finally {
			ex.close();
		}
	}

	/** Page links carry the leading "_" the app strips; each exists only where that page does. */
	private static String pageLinks(String endpoint, String word, int pn, int rn, int total) {
		StringBuilder sb = new StringBuilder();
		String base = "_" + HOST + endpoint + "?rn=" + rn + "&word=" + enc(word) + "&pn=";
		if (pn > 0)
			sb.append("<prevpage>").append(xml(base + Math.max(0, pn - rn))).append("</prevpage>");
		if (pn + rn < total)
			sb.append("<nextpage>").append(xml(base + (pn + rn))).append("</nextpage>");
		return sb.toString();
	}

	private static <T> List<T> page(List<T> all, Map<String, String> q) {
		int pn = Math.max(0, intParam(q, "pn", 0));
		int rn = Math.max(1, intParam(q, "rn", 10));
		return all.subList(Math.min(pn, all.size()), Math.min(pn + rn, all.size()));
	}

	private static String webResults(String endpoint, String word, List<String[]> found, Map<String, String> q) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root num=\"" + found.size() + "\">");
		if (found.isEmpty())
			sb.append("<result type=\"web\"><![CDATA[<p>No results for \"" + xml(word) + "\".</p>]]></result>");
		for (String[] e : page(found, q)) {
			String html = endpoint.startsWith("novel")
					? "<p><a href=\"http://novel.example.com/" + enc(e[1]) + "\">" + xml(e[1]) + "</a></p><p>"
							+ xml(e[0]) + ", " + xml(e[2]) + "</p>"
					: "<p><a href=\"http://" + e[1] + "/\">" + xml(e[0]) + "</a></p><p>" + xml(e[2]) + "</p>";
			sb.append("<result type=\"web\"><![CDATA[").append(html).append("]]></result>");
		}
		sb.append(pageLinks(endpoint, word, intParam(q, "pn", 0), intParam(q, "rn", 10), found.size()));
		return sb.append("</root>").toString();
	}

	private String novelRank() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>");
		for (String[] e : entries("novel")) {
			sb.append("<result type=\"novel\"><catename>").append(xml(e[0])).append("</catename><bookname>")
					.append(xml(e[1])).append("</bookname><penname>").append(xml(e[2])).append("</penname><url>")
					.append(xml("_" + HOST + "novelsearch.gbza?pn=0&rn=10&word=" + enc(e[1]))).append("</url></result>");
		}
		return sb.append("</root>").toString();
	}

	private static String news(String endpoint, String word, List<String[]> found, Map<String, String> q) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root num=\"" + found.size() + "\">");
		if (found.isEmpty())
			sb.append("<txt>").append(xml("No news about \"" + word + "\".")).append("</txt>");
		for (String[] e : page(found, q)) {
			sb.append("<result><txt>").append(xml(e[0])).append("</txt><url>http://").append(xml(e[3]))
					.append("/</url><desc>").append(xml(e[2])).append("</desc><updt>").append(xml(e[1]))
					.append("</updt></result>");
		}
		sb.append(pageLinks(endpoint, word, intParam(q, "pn", 0), intParam(q, "rn", 10), found.size()));
		return sb.append("</root>").toString();
	}

	private String images(String word, List<String[]> found, Map<String, String> q) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root num=\"" + found.size() + "\">");
		if (found.isEmpty())
			sb.append("<txt>").append(xml("No pictures of \"" + word + "\".")).append("</txt>");
		List<String[]> all = entries("image");
		for (String[] e : page(found, q)) {
			int n = 0;
			while (!all.get(n)[0].equals(e[0]))
				n++;
			String tag = enc(e[0].split(" ")[0]);
			sb.append("<result><img>").append(xml(HOST + "photos/thumb.png?word=" + tag + "&n=" + n))
					.append("</img><imgsrc>").append(xml(HOST + "photos/full.png?word=" + tag + "&n=" + n))
					.append("</imgsrc><measure>").append(e[1]).append("x").append(e[2])
					.append("</measure><size>").append(Integer.parseInt(e[1]) * Integer.parseInt(e[2]) / 1024)
					.append("k</size></result>");
		}
		sb.append(pageLinks("imgsearch.gbza", word, intParam(q, "pn", 0), intParam(q, "rn", 10), found.size()));
		return sb.append("</root>").toString();
	}

	/** The picture tab: the first word's thumbnail, then every word as a text link. */
	private String pictureTab() {
		List<String[]> words = entries("pic");
		String first = enc(words.get(0)[0]);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><result type=\"image\"><img>");
		sb.append(xml(HOST + "photos/thumb.png?word=" + first + "&n=0")).append("</img><url>")
				.append(xml("_" + HOST + "imgsearch.gbza?pn=0&rn=10&word=" + first)).append("</url></result>");
		for (String[] e : words) {
			sb.append("<result type=\"text\"><txt>").append(xml(e[0])).append("</txt><url>")
					.append(xml("_" + HOST + "imgsearch.gbza?pn=0&rn=10&word=" + enc(e[0]))).append("</url></result>");
		}
		return sb.append("</root>").toString();
	}

	private String hotWords() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>");
		for (String[] e : entries("hot")) {
			sb.append("<result><txt>").append(xml(e[0])).append("</txt><url>")
					.append(xml("_" + HOST + "websearch.gbza?pn=0&rn=10&word=" + enc(e[0]))).append("</url><srchs>")
					.append(e[1]).append("</srchs></result>");
		}
		return sb.append("</root>").toString();
	}

	/** Titles, hot words and books that contain the word, at most eight. */
	private String suggest(String word) {
		LinkedHashSet<String> found = new LinkedHashSet<String>();
		for (String[] e : search("hot", word))
			found.add(e[0]);
		for (String[] e : search("web", word))
			found.add(e[0]);
		for (String[] e : search("novel", word))
			found.add(e[1]);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>");
		int count = 0;
		for (String s : found) {
			if (count++ == 8 || word.isEmpty())
				break;
			sb.append("<listdataitem>").append(xml(s)).append("</listdataitem>");
		}
		return sb.append("</root>").toString();
	}

	private String wapPage(String word) {
		StringBuilder sb = new StringBuilder("<html><head><title>" + xml(word) + "</title></head><body>");
		List<String[]> found = search("web", word);
		if (found.isEmpty())
			sb.append("<p>No results for \"").append(xml(word)).append("\".</p>");
		for (String[] e : found)
			sb.append("<p><a href=\"http://").append(e[1]).append("/\">").append(xml(e[0])).append("</a></p>");
		return sb.append("</body></html>").toString();
	}

	/** The package update.do offers: 40000 bytes of a repeated text. */
	static byte[] updatePackage() {
		byte[] text = "stand-in update package\n".getBytes(StandardCharsets.US_ASCII);
		byte[] out = new byte[40000];
		for (int i = 0; i < out.length; i++)
			out[i] = text[i % text.length];
		return out;
	}

	/**
	 * Offers the next major version after the one the ua field names ("bd_w_h_model_1.0"), with the
	 * size and MD5 of updatePackage; numbers are 0x hex, which the app reads.
	 */
	private static String update(String ua) throws IOException {
		String version = ua == null ? "0" : ua.substring(ua.lastIndexOf('_') + 1);
		int next = Integer.parseInt(version.split("\\.")[0]) + 1;
		byte[] pkg = updatePackage();
		String md5;
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("MD5").digest(pkg))
				sb.append(String.format("%02x", b & 0xff));
			md5 = sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><update platform=\"android\" update_interval=\"7\">"
				+ "<product name=\"com.baidu.search\" ver=\"0x" + Integer.toHexString(next) + "\" verName=\"" + next
				+ ".0\" url=\"http://r9.mo.search.example/bdmobile/search.apk\" md5=\"" + md5 + "\" size=\"0x"
				+ Integer.toHexString(pkg.length) + "\" time=\"0x" + Long.toHexString(System.currentTimeMillis() / 1000)
				+ "\" part=\"1\"><desc><link><![CDATA[Version " + next + ".0 is available]]></link>"
				+ "<detail><![CDATA[Version " + next + ".0\\nFaster search]]></detail></desc></product></update>";
	}

	/** A solid picture whose colour comes from the word and number, full size or 80 x 60. */
	private byte[] photo(String word, int n, boolean thumb) throws IOException {
		int w = 80, h = 60;
		List<String[]> images = entries("image");
		if (!thumb && n >= 0 && n < images.size()) {
			w = Integer.parseInt(images.get(n)[1]);
			h = Integer.parseInt(images.get(n)[2]);
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(((word.hashCode() + n * 37) & 0xff) / 255f, 0.6f, 0.85f);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void reply(HttpExchange ex, String type, String body) throws IOException {
		replyBytes(ex, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void replyBytes(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
