/*
 * Stand-in for the journal's server, which can't be had; the tests and the start run it on this
 * machine, at the address the app's aaic.server setting names. It computes each reply from its data:
 * the app's bundled records (src/main/res/raw) plus stubs/server/data/journal.json (a newer issue
 * and every article's summary and body). Covers are plain JPEGs and PDFs are made from the data with
 * PDFBox. Membership: no member exists until a test's own call to addMember.
 */
package journalserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JournalServer {
	private static JournalServer running;

	private final JSONArray issues;
	private final JSONArray toc;
	private final JSONArray articles;
	private final JSONArray references;
	private final Map<Integer, JSONObject> texts = new HashMap<>();
	private final Map<String, String> members = new ConcurrentHashMap<>();
	private final Set<String> devices = ConcurrentHashMap.newKeySet();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private volatile List<String> dropped = List.of();

	/** Starts the server once, on the port of the aaic.server setting. */
	public static synchronized JournalServer start() throws IOException, JSONException {
		if (running == null) {
			running = new JournalServer();
			URI uri = URI.create(System.getProperty("aaic.server", "http://127.0.0.1:18642"));
			HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
			server.createContext("/", running::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "journal-server");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
		running.drop();
		return running;
	}

	private JournalServer() throws IOException, JSONException {
		JSONObject extra = new JSONObject(read("stubs/server/data/journal.json"));
		issues = join(new JSONArray(read("src/main/res/raw/issues.json")), extra.getJSONArray("issues"));
		toc = join(new JSONArray(read("src/main/res/raw/toc.json")), extra.getJSONArray("toc"));
		articles = join(new JSONArray(read("src/main/res/raw/articles.json")), extra.getJSONArray("articles"));
		references = join(new JSONArray(read("src/main/res/raw/references.json")), extra.getJSONArray("references"));
		JSONArray t = extra.getJSONArray("texts");
		for (int i = 0; i < t.length(); i++)
			texts.put(t.getJSONObject(i).getInt("_id"), t.getJSONObject(i));
	}

	/** Lets this member and password sign in. */
	public void addMember(String member, String password) {
		members.put(member, password);
	}

	/** The registration ids of the devices registered for notifications. */
	public Set<String> devices() {
		return devices;
	}

	/** Requests for a path that starts with one of these get no answer, as when the network drops; none answers all. */
	public void drop(String... pathStarts) {
		dropped = List.of(pathStarts);
	}

	/** How many requests have asked for a path that starts with this. */
	public int requests(String pathStart) {
		synchronized (requests) {
			return (int) requests.stream().filter(p -> p.startsWith(pathStart)).count();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		requests.add(path);
		if (dropped.stream().anyMatch(path::startsWith)) {
			exchange.close();
			return;
		}
		String[] parts = path.replaceAll("^/|/$", "").split("/");
		for (int i = 0; i < parts.length; i++)
			parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
		Map<String, String> form = formOf(exchange);
		int status = 200;
		String type = "text/plain";
		byte[] body;
		try {
			String call = parts.length > 1 ? parts[1] : "";
			if (parts[0].equals("mailBANKRegistration") && call.equals("push.ashx")) {
				devices.add(form.get("RegistrationId"));
				body = text("OK");
			} else if (parts[0].equals("mailBANKRegistration") && call.equals("UnregisterPush.ashx")) {
				devices.remove(form.get("RegistrationId"));
				body = text("OK");
			} else if (!parts[0].equals("AAICJournalData")) {
				throw new IllegalArgumentException(path);
			} else if (call.equals("LatestIssue")) {
				int latest = 0;
				for (int i = 0; i < issues.length(); i++)
					latest = Math.max(latest, issues.getJSONObject(i).getInt("_id"));
				body = text(Integer.toString(latest));
			} else if (call.equals("isValid")) {
				String password = members.get(String.valueOf(form.get("Member")));
				body = text(Boolean.toString(password != null && password.equals(form.get("Password"))));
			} else if (call.equals("getCover")) {
				type = "image/jpeg";
				body = cover(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
			} else if (call.equals("getPDF")) {
				type = "application/pdf";
				body = pdf(parts[2]);
			} else {
				type = "application/json";
				body = text(json(call, parts).toString());
			}
		} catch (Exception e) {
			status = 404;
			body = text("Not found: " + e.getMessage());
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Object json(String call, String[] parts) throws JSONException {
		switch (call) {
			case "getIssues":
				return issues;
			case "getTypes":
				return toc;
			case "getArticles":
				return articles;
			case "getReferences":
				return references;
			case "getArticleBody":
				return describe(article(Integer.parseInt(parts[2])), true);
			case "Find":
				return find(parts[2], parts[3], parts[4], Integer.parseInt(parts[5]), Integer.parseInt(parts[6]), Integer.parseInt(parts[7]));
			default:
				throw new IllegalArgumentException(call);
		}
	}

	/** Articles that meet every criterion: "Any" and 0 match all, text matches ignore case. */
	private JSONArray find(String keyword, String title, String authors, int volume, int issue, int page) throws JSONException {
		JSONArray found = new JSONArray();
		for (int i = 0; i < articles.length(); i++) {
			JSONObject a = describe(articles.getJSONObject(i), true);
			String all = a.getString("DocumentTitle") + " " + a.getString("Summary") + " " + a.getString("Body");
			if (contains(all, keyword) && contains(a.getString("DocumentTitle"), title)
					&& contains(a.getString("AuthorsComplete"), authors)
					&& (volume == 0 || volume == a.getInt("Volume")) && (issue == 0 || issue == a.getInt("Issue"))
					&& (page == 0 || (a.getInt("PageFirst") <= page && page <= a.getInt("PageLast"))))
				found.put(describe(articles.getJSONObject(i), false));
		}
		return found;
	}

	private static boolean contains(String text, String criterion) {
		return criterion.equals("Any") || text.toLowerCase().contains(criterion.toLowerCase());
	}

	/** An article as the app reads it from the server, with its summary and body when asked. */
	private JSONObject describe(JSONObject article, boolean withText) throws JSONException {
		JSONObject issue = find(issues, "_id", article.getInt("IssueRef"));
		JSONObject a = new JSONObject();
		a.put("_id", article.getInt("_id"));
		a.put("Volume", issue.getInt("Volume"));
		a.put("Issue", issue.getInt("Number"));
		for (String field : new String[] { "DocumentTitle", "AuthorsComplete", "PageFirst", "PageLast" })
			a.put(field, article.get(field));
		if (withText) {
			JSONObject text = texts.get(article.getInt("_id"));
			a.put("AuthorsLocation", article.getString("Location"));
			a.put("Summary", text == null ? "" : text.getString("Summary"));
			a.put("Body", text == null ? "" : text.getString("Body"));
		}
		return a;
	}

	private JSONObject article(int id) throws JSONException {
		return find(articles, "_id", id);
	}

	private static JSONObject find(JSONArray array, String key, int value) throws JSONException {
		for (int i = 0; i < array.length(); i++)
			if (array.getJSONObject(i).getInt(key) == value)
				return array.getJSONObject(i);
		throw new IllegalArgumentException(key + " " + value);
	}

	/** A plain cover of one colour, made from the volume and number. */
	private byte[] cover(int volume, int number) throws IOException, JSONException {
		boolean known = false;
		for (int i = 0; i < issues.length(); i++)
			known |= issues.getJSONObject(i).getInt("Volume") == volume && issues.getJSONObject(i).getInt("Number") == number;
		if (!known)
			throw new IllegalArgumentException("no issue " + volume + "-" + number);
		BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
		int colour = ((volume * 53) & 0xff) << 16 | ((number * 97) & 0xff) << 8 | 0x80;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				image.setRGB(x, y, colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * "volume-number" is the issue: its front pages, then each journal page at index page -
	 * PageFirst + FirstPageOffset, where an article starts with its title, authors and summary and
	 * its body follows on the next page. "id" is one article: title, authors and summary, then body.
	 */
	private byte[] pdf(String name) throws IOException, JSONException {
		List<List<String>> pages = new ArrayList<>();
		if (name.contains("-")) {
			String[] vn = name.split("-");
			JSONObject issue = null;
			for (int i = 0; i < issues.length(); i++) {
				JSONObject candidate = issues.getJSONObject(i);
				if (candidate.getInt("Volume") == Integer.parseInt(vn[0]) && candidate.getInt("Number") == Integer.parseInt(vn[1]))
					issue = candidate;
			}
			if (issue == null)
				throw new IllegalArgumentException(name);
			for (int i = 0; i < issue.getInt("FirstPageOffset"); i++)
				pages.add(new ArrayList<>(List.of("Volume " + vn[0] + " Number " + vn[1])));
			for (int p = issue.getInt("PageFirst"); p <= issue.getInt("PageLast"); p++)
				pages.add(new ArrayList<>(List.of("Page " + p)));
			for (int i = 0; i < articles.length(); i++) {
				JSONObject a = articles.getJSONObject(i);
				if (a.getInt("IssueRef") != issue.getInt("_id"))
					continue;
				int index = a.getInt("PageFirst") - issue.getInt("PageFirst") + issue.getInt("FirstPageOffset");
				List<List<String>> own = articlePages(a);
				pages.get(index).addAll(own.get(0));
				pages.get(Math.min(index + 1, pages.size() - 1)).addAll(own.get(1));
			}
		} else {
			pages.addAll(articlePages(article(Integer.parseInt(name))));
		}
		try (PDDocument doc = new PDDocument()) {
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			for (List<String> lines : pages) {
				PDPage page = new PDPage();
				doc.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
					content.beginText();
					content.setFont(font, 10);
					content.setLeading(14);
					content.newLineAtOffset(50, 740);
					for (String line : lines) {
						content.showText(line.replaceAll("[^\\x20-\\x7e]", "?"));
						content.newLine();
					}
					content.endText();
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** An article's first page (title, authors, summary) and next page (body), as lines of text. */
	private List<List<String>> articlePages(JSONObject article) throws JSONException {
		JSONObject a = describe(article, true);
		List<String> first = new ArrayList<>(List.of(a.getString("DocumentTitle"), a.getString("AuthorsComplete")));
		first.addAll(wrap(a.getString("Summary")));
		return List.of(first, wrap(a.getString("Body").replaceAll("<[^>]*>", " ").replace("&amp;", "&")));
	}

	private static List<String> wrap(String text) {
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : text.trim().split("\\s+")) {
			if (line.length() + word.length() > 80) {
				lines.add(line.toString());
				line.setLength(0);
			}
			line.append(line.length() > 0 ? " " : "").append(word);
		}
		lines.add(line.toString());
		return lines;
	}

	private static Map<String, String> formOf(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	private static JSONArray join(JSONArray first, JSONArray second) throws JSONException {
		for (int i = 0; i < second.length(); i++)
			first.put(second.get(i));
		return first;
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	private static byte[] text(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
