// Stand-in for the order server ("Tronlite": product list, orders, photo upload, feedback) and the account
// server ("EcceRoma": login, register, update) that the app talks to, which can't be had here.
// Start: java stubs/server/standin/StandInServer.java [port] [dataDir]   (port 8765 and target/server-data by default;
// assets/app-config.xml points the app at http://127.0.0.1:8765).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {

	static final Path HOME = Paths.get(System.getProperty("standin.home", "stubs/server"));

	final HttpServer http;
	final Path data;
	final int port;
	/** the catalogue lines (variant names and products) as the product list sends them */
	final List<String> catalogue;
	/** product id → price in minor units, and → display name */
	final Map<Integer, Integer> prices = new LinkedHashMap<>();
	final Map<Integer, String> names = new LinkedHashMap<>();
	/** the countries (ISO alpha-3) and languages (ISO 639-2) the catalogue is for */
	final Set<String> countries, languages;
	final Map<String, List<String>> sessions = new ConcurrentHashMap<>();
	final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();
	final AtomicInteger counter = new AtomicInteger(1000);

	public static void main(String[] args) throws IOException {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
				Paths.get(args.length > 1 ? args[1] : "target/server-data"));
		System.out.println("Stand-in servers on http://127.0.0.1:" + server.port + " (/tronlite, /user, /paypal, /templates)");
	}

	public static StandInServer start(int port, Path data) throws IOException {
		return new StandInServer(port, data);
	}

	StandInServer(int port, Path data) throws IOException {
		this.data = data;
		List<String> lines = Files.readAllLines(HOME.resolve("catalogue.txt"), StandardCharsets.UTF_8);
		String[] head = lines.remove(0).split(";");
		countries = Set.of(head[0].split("=")[1].split(","));
		languages = Set.of(head[1].split("=")[1].split(","));
		catalogue = lines;
		int id = 0;
		for (String line : lines) {
			String[] kv = line.split("=", 2);
			if (kv[0].matches("p\\d+_productid")) {
				id = Integer.parseInt(kv[1]);
			} else if (kv[0].matches("p\\d+_price")) {
				prices.put(id, Integer.parseInt(kv[1]));
			} else if (kv[0].matches("p\\d+_displayname")) {
				names.put(id, kv[1]);
			}
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.port = http.getAddress().getPort();
		// index 0 of the URLs in app-config.xml is the run mode, index 1 the test mode
		for (String mode : new String[] { "", "/test" }) {
			http.createContext(mode + "/tronlite", this::tronlite);
			http.createContext(mode + "/user", this::user);
		}
		http.createContext("/paypal/", this::paypal);
		http.createContext("/templates/", this::template);
		http.createContext("/info/", this::page);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** The files stored under a session, in the order they arrived. */
	public List<String> received(String session) throws IOException {
		Path list = data.resolve(session).resolve("received.txt");
		return Files.exists(list) ? Files.readAllLines(list) : new ArrayList<>();
	}

	// ---------------------------------------------------------------- order server

	void tronlite(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			// the app's multipart client puts "; charset=..." after the boundary
			setFile(ex, type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim(), body);
			return;
		}
		Map<String, List<String>> form = parseForm(new String(body, StandardCharsets.UTF_8));
		String action = first(form, "Do");
		if ("getProductList".equals(action)) {
			if (!countries.contains(first(form, "country")) || !languages.contains(first(form, "language"))) {
				reply(ex, "errorcode=20\nerrortext=The shop is not available for this country and language\n");
				return;
			}
			reply(ex, "errorcode=0\nerrortext=OK\n" + String.join("\n", catalogue) + "\n");
		} else if ("newOrder".equals(action)) {
			newOrder(ex, form);
		} else if ("setFeedback".equals(action)) {
			Files.createDirectories(data);
			Files.writeString(data.resolve("feedback.txt"), first(form, "sessionID") + ";" + first(form, "rating") + ";"
					+ first(form, "comment") + "\n", StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE,
					java.nio.file.StandardOpenOption.APPEND);
			reply(ex, "errorcode=0\nerrortext=OK\n");
		} else {
			reply(ex, "errorcode=30\nerrortext=Unknown request\n");
		}
	}

	void newOrder(HttpExchange ex, Map<String, List<String>> form) throws IOException {
		String payment = first(form, "payment_type");
		if ("paypal".equals(payment)) {
			// the checkout page of this stand-in never pays
			reply(ex, "errorcode=40\nerrortext=The PayPal payment was not completed\n");
			return;
		}
		List<String> files = new ArrayList<>();
		StringBuilder content = new StringBuilder("<table>");
		long total = 0;
		for (int n = 1; form.containsKey("ol" + n + "_productid"); n++) {
			int id = toInt(first(form, "ol" + n + "_productid"));
			int amount = toInt(first(form, "ol" + n + "_amount"));
			if (!prices.containsKey(id)) {
				reply(ex, "errorcode=31\nerrortext=Unknown product " + id + "\n");
				return;
			}
			long line = (long) amount * prices.get(id);
			total += line;
			content.append("<tr><td>").append(amount).append(" x ").append(names.get(id)).append("</td><td>")
					.append(money(prices.get(id))).append("</td><td>").append(money(line)).append("</td></tr>");
			for (int m = 1; form.containsKey("ol" + n + "_filename" + m); m++) {
				files.add(first(form, "ol" + n + "_filename" + m));
			}
		}
		if (total == 0 && files.isEmpty()) {
			reply(ex, "errorcode=32\nerrortext=The order is empty\n");
			return;
		}
		content.append("<tr><td><b>Total</b></td><td></td><td><b>").append(money(total)).append("</b></td></tr></table>");
		String session = "S" + counter.incrementAndGet();
		String token = "-", checkout = "-";
		if ("paypal_prepare".equals(payment)) {
			token = "T" + session;
			checkout = "http://127.0.0.1:" + port + "/paypal/checkout?token=" + token;
		} else {
			sessions.put(session, files);
			// a session name of an earlier run of this server starts empty again
			Files.deleteIfExists(data.resolve(session).resolve("received.txt"));
		}
		reply(ex, "errorcode=0\nerrortext=OK\nsessionid=" + session + "\nserverip=127.0.0.1\npricetotal=" + total
				+ "\npricevat=" + total * 20 / 120 + "\nnextfile=" + (files.isEmpty() ? "" : files.get(0))
				+ "\nfilessent=0\nfilestotal=" + files.size() + "\nbytessent=0\nbytestotal=0\ntransactionid=" + token
				+ "\ntransactionurl=" + checkout + "\ncontenttype=text/html\n\n" + content);
	}

	void setFile(HttpExchange ex, String boundary, byte[] body) throws IOException {
		String session = null, name = null;
		byte[] file = null;
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, start + delimiter.length);
			if (headerEnd < 0 || next < 0) {
				break;
			}
			String header = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			if (header.contains("name=\"sessionID\"")) {
				session = new String(value, StandardCharsets.UTF_8).trim();
			} else if (header.contains("name=\"file\"")) {
				int at = header.indexOf("filename=\"") + 10;
				name = header.substring(at, header.indexOf('"', at));
				file = value;
			}
			start = next;
		}
		List<String> expected = session == null ? null : sessions.get(session);
		if (expected == null || name == null) {
			reply(ex, "errorcode=50\nerrortext=Unknown session\n" + "x=\n".repeat(8));
			return;
		}
		Path dir = data.resolve(session);
		Files.createDirectories(dir);
		Files.write(dir.resolve(name), file);
		List<String> got = received(session);
		if (!got.contains(name)) {
			Files.writeString(dir.resolve("received.txt"), name + "\n", StandardCharsets.UTF_8,
					java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
			got.add(name);
		}
		String next = "";
		for (String f : expected) {
			if (got.stream().noneMatch(f::equalsIgnoreCase)) {
				next = f;
				break;
			}
		}
		reply(ex, "errorcode=0\nerrortext=OK\nsessionid=" + session + "\nserverip=127.0.0.1\nnextfile=" + next
				+ "\nfilessent=" + got.size() + "\nfilestotal=" + expected.size() + "\nbytessent=0\nbytestotal=0\ncommand=-\n");
	}

	// ---------------------------------------------------------------- account server

	static final String[] ACCOUNT_FIELDS_PREFIXES = { "Ecom_ShipTo_", "PTSData_", "ER_Mnemonic", "ER_KeyAccountID" };

	void user(HttpExchange ex) throws IOException {
		Map<String, List<String>> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String action = first(form, "ER_Do");
		Map<String, String> account;
		if ("insertUser".equals(action)) {
			String login = first(form, "ER_Login");
			if (login.isEmpty() || accounts.containsKey(login.toLowerCase())) {
				reply(ex, "ER_Status=ERROR\nER_Errorstring=This login already exists\n");
				return;
			}
			if (!first(form, "ER_Password1").equals(first(form, "ER_Password2"))) {
				reply(ex, "ER_Status=ERROR\nER_Errorstring=The passwords differ\n");
				return;
			}
			account = new LinkedHashMap<>();
			account.put("ER_Login", login);
			account.put("ER_UserID", String.valueOf(counter.incrementAndGet()));
			account.put("password", first(form, "ER_Password1"));
			accounts.put(login.toLowerCase(), account);
		} else if ("getUserData".equals(action) || "updateUser".equals(action)) {
			account = accounts.get(first(form, "ER_AuthLogin").toLowerCase());
			if (account == null || !account.get("password").equals(first(form, "ER_AuthPassword"))) {
				reply(ex, "ER_Status=ERROR\nER_Errorstring=Login or password is wrong\n");
				return;
			}
		} else {
			reply(ex, "ER_Status=ERROR\nER_Errorstring=Unknown request\n");
			return;
		}
		if (!"getUserData".equals(action)) {
			for (Map.Entry<String, List<String>> field : form.entrySet()) {
				for (String prefix : ACCOUNT_FIELDS_PREFIXES) {
					if (field.getKey().startsWith(prefix)) {
						account.put(field.getKey(), field.getValue().get(0));
					}
				}
			}
		}
		StringBuilder answer = new StringBuilder("ER_Status=OK\nER_Errorstring=\n");
		for (Map.Entry<String, String> field : account.entrySet()) {
			if (!field.getKey().equals("password")) {
				answer.append(field.getKey()).append('=').append(field.getValue()).append('\n');
			}
		}
		reply(ex, answer.toString());
	}

	// ---------------------------------------------------------------- pages and template downloads

	/** The PayPal checkout of this stand-in: it takes no payment and sends the browser to the cancel link. */
	void paypal(HttpExchange ex) throws IOException {
		String token = ex.getRequestURI().getQuery();
		String page = ex.getRequestURI().getPath().endsWith("checkout")
				? "<html><head><meta http-equiv=\"refresh\" content=\"1;url=/paypal/cancel.html?" + token + "\"></head>"
						+ "<body><p>Payment is not available here.</p><a href=\"/paypal/cancel.html?" + token + "\">Back to the app</a></body></html>"
				: "<html><body><p>Payment cancelled.</p></body></html>";
		send(ex, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	/** /info/NAME: the shop's information pages, from pages/. */
	void page(HttpExchange ex) throws IOException {
		Path file = HOME.resolve("pages").resolve(ex.getRequestURI().getPath().substring("/info/".length()));
		if (file.toString().contains("..") || !Files.isRegularFile(file)) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		send(ex, "text/html; charset=utf-8", Files.readAllBytes(file));
	}

	/** /templates/NAME.zip: the files of the folder templates/NAME zipped at the zip's top level, where the app looks. */
	void template(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/templates/".length()).replace(".zip", "");
		Path dir = HOME.resolve("templates").resolve(name);
		if (name.contains("..") || !Files.isDirectory(dir)) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip); Stream<Path> files = Files.walk(dir)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace('\\', '/')));
				out.write(Files.readAllBytes(file));
				out.closeEntry();
			}
		}
		send(ex, "application/zip", zip.toByteArray());
	}

	// ---------------------------------------------------------------- helpers

	/** The app sends some values unencoded, so a value that doesn't decode is taken as it is. */
	static Map<String, List<String>> parseForm(String body) {
		Map<String, List<String>> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String value = pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				// raw value
			}
			form.computeIfAbsent(pair.substring(0, eq).trim(), k -> new ArrayList<>()).add(value);
		}
		return form;
	}

	static String first(Map<String, List<String>> form, String key) {
		List<String> values = form.get(key);
		return values == null ? "" : values.get(0);
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String money(long minor) {
		return String.format("%d,%02d EUR", minor / 100, minor % 100);
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static void reply(HttpExchange ex, String text) throws IOException {
		send(ex, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
