// Stands in for the publisher's web servers: the newsstand feeds (tablet.*), the SSO and tracking
// services (shop.*) and the ShinyStat analytics collectors (app[.debug].analytics.example). One HTTP
// server on 127.0.0.1:80 (and, through Speciali, on 443 over TLS with the key store stubs/server/tls.p12)
// answers all those host names by path, from the files in stubs/server/data.
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import it.solsaren.Config;

public class NewsServer {

	/** One request as the routes see it. */
	public static class Req {
		final HttpExchange ex;
		public final String host, method, path, query, body;
		/** Query parameters (GET) or form fields (POST), decoded as a PHP server does. */
		public final Map<String, String> params;
		/** Whether the request came over TLS (port 443). */
		public final boolean tls;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			tls = ex instanceof HttpsExchange;
			URI uri = ex.getRequestURI();
			// "//2014/x" is read by URI as authority "2014": put it back, then collapse the slashes
			String p = (uri.getRawAuthority() != null ? "//" + uri.getRawAuthority() : "") + uri.getRawPath();
			path = p.replaceAll("/+", "/");
			query = uri.getRawQuery();
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "tablet.newspaper.example" : h.replaceAll(":\\d+$", "").toLowerCase();
			method = ex.getRequestMethod();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "ISO-8859-1";
			body = new String(ex.getRequestBody().readAllBytes(), charset);
			params = method.equals("POST") ? form(body, charset) : form(query, "UTF-8");
		}

		public void send(int status, String type, byte[] data) throws IOException {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		}

		public void text(int status, String type, String text) throws IOException {
			send(status, type, text.getBytes(StandardCharsets.US_ASCII));
		}

		/** JSON with every non-ASCII character escaped, so the client's charset does not matter. */
		public void json(int status, Object json) throws IOException {
			StringBuilder sb = new StringBuilder();
			for (char c : json.toString().toCharArray())
				sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
			text(status, "application/json", sb.toString());
		}
	}

	/** A recorded tracking or analytics hit. */
	public static class Hit {
		public final String host, method, path, query, body;
		public final Map<String, String> params;

		Hit(Req r) {
			host = r.host; method = r.method; path = r.path; query = r.query; body = r.body; params = r.params;
		}

		@Override
		public String toString() {
			return method + " " + host + path + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : " " + body);
		}
	}

	/** A user of the SSO store; scadenza is the subscription expiry dd/MM/yyyy, "" when none. */
	public static class Utente {
		public String userid, password, email, scadenza, edizione;

		public boolean abbonato() {
			return !scadenza.isEmpty() && !LocalDate.parse(scadenza, DateTimeFormatter.ofPattern("dd/MM/yyyy")).isBefore(LocalDate.now());
		}
	}

	interface Route {
		void handle(Req r) throws Exception;
	}

	private static NewsServer instance;

	/** Starts the server once (idempotent) and returns it. */
	public static synchronized NewsServer start() throws IOException {
		if (instance == null) {
			NewsServer s = new NewsServer(new File(System.getProperty("newsserver.data", "stubs/server/data")));
			s.http.start();
			instance = s;
		}
		return instance;
	}

	public static synchronized void stop() {
		if (instance != null) {
			instance.http.stop(0);
			instance.pool.shutdownNow();
			instance = null;
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("NewsServer listening on 127.0.0.1:80");
	}

	public final File data;
	/** Served by version_check.json; raise it to make the app ask for an update. */
	public volatile int versionCode;
	/** The SSO store: users by userid, devices bound to a user (uuid -> userid). */
	public final Map<String, Utente> utenti = new ConcurrentHashMap<String, Utente>();
	public final Map<String, String> dispositivi = new ConcurrentHashMap<String, String>();
	/** Tracking posts and analytics hits, in arrival order. */
	public final List<Hit> hits = new CopyOnWriteArrayList<Hit>();

	final JSONObject catalogo;
	final Map<String, Route> routes = new HashMap<String, Route>();
	private final HttpServer http;
	private final ExecutorService pool;

	private NewsServer(File data) throws IOException {
		this.data = data;
		try {
			catalogo = new JSONObject(read("catalogo.json"));
			JSONObject store = new JSONObject(read("store.json"));
			versionCode = store.getInt("version_code");
			JSONArray u = store.getJSONArray("utenti");
			for (int i = 0; i < u.length(); i++) {
				JSONObject o = u.getJSONObject(i);
				Utente utente = new Utente();
				utente.userid = o.getString("userid");
				utente.password = o.getString("password");
				utente.email = o.getString("email");
				utente.scadenza = o.getString("scadenza");
				utente.edizione = o.getString("edizione");
				utenti.put(utente.userid, utente);
			}
			JSONObject d = store.getJSONObject("dispositivi");
			for (Iterator<String> it = d.keys(); it.hasNext();) {
				String uuid = it.next();
				dispositivi.put(uuid, d.getString(uuid));
			}
		} catch (JSONException e) {
			throw new IOException("bad data in " + data, e);
		}

		route(null, "/2014/_edicola/version_check.json", r -> r.json(200, new JSONObject().put("version_code", versionCode)));
		route(null, "/2014/_edicola/get_toolbar_buttons.php", this::toolbar);
		route(null, "/2014/_edicola/get_testate_android.php", this::testate);
		route(null, "/2014/get_avail_issues_arretrati_android_fix.php", this::arretrati);
		route(null, "/get_cover.php", this::cover);
		route(null, "/2014/_edicola/img/*", this::immagine);
		route(null, "/php/SH/mobileLoginUtente.php", this::checkLogin);
		route(null, "/php/WS/tracking.php", this::registra);
		route("app.analytics.example", "/cgi-bin/shinystatm.cgi", this::registra);
		route("app.debug.analytics.example", "/cgi-bin/appc.cgi", this::registra);
		Extras.routes(this);
		Account.routes(this);
		Reader.routes(this);
		Articoli.routes(this);
		Speciali.routes(this);

		pool = Executors.newCachedThreadPool(task -> {
			Thread t = new Thread(task, "NewsServer");
			t.setDaemon(true);
			return t;
		});
		// listens where stubs/hosts sends the app's host names (127.0.0.1)
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("tablet.newspaper.example"), 80), 0);
		http.setExecutor(pool);
		http.createContext("/", this::dispatch);
	}

	/** Adds a route; host null means any host, a path ending in "*" matches every file of that folder. */
	void route(String host, String path, Route route) {
		routes.put((host == null ? "" : host) + path, route);
	}

	void dispatch(HttpExchange ex) throws IOException {
		try {
			Req r = new Req(ex);
			Route route = routes.get(r.host + r.path);
			if (route == null)
				route = routes.get(r.path);
			if (route == null)
				route = routes.get(r.path.substring(0, r.path.lastIndexOf('/') + 1) + "*");
			if (route == null)
				r.text(404, "text/plain", "Not found: " + r.host + r.path);
			else
				route.handle(r);
		} catch (Exception e) {
			e.printStackTrace();
			if (ex.getResponseCode() == -1)
				ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------- newsstand feeds

	private void toolbar(Req r) throws Exception {
		JSONArray items = catalogo.getJSONArray("toolbar");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>toolbar_items</key><array>");
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			sb.append("<dict><key>title</key><string>").append(xml(o.getString("title")))
					.append("</string><key>icon</key><string>").append(xml(img(r) + o.getString("icon")))
					.append("</string><key>url</key><string>").append(xml(o.getString("url"))).append("</string></dict>");
		}
		r.text(200, "application/xml", sb.append("</array></dict></plist>").toString());
	}

	/** The newsstand: one item per testata, with its latest issue. */
	private void testate(Req r) throws Exception {
		JSONArray out = new JSONArray();
		JSONArray testate = catalogo.getJSONArray("testate");
		for (int i = 0; i < testate.length(); i++) {
			JSONObject t = testate.getJSONObject(i);
			JSONObject issue = numeri(t).get(0);
			JSONObject item = new JSONObject().put("tipo", t.getString("tipo")).put("testata", t.getString("testata"))
					.put("testata_descr", t.getString("testata_descr")).put("issue", issue.getString("issue"))
					.put("issue_descr", issue.getString("issue_descr")).put("icona", img(r) + "icona_" + t.getString("testata") + ".png")
					.put("edizioni_disponibili", issue.getJSONArray("edizioni"));
			if (t.has("active"))
				item.put("active", t.getString("active"));
			out.put(item);
		}
		r.json(200, out);
	}

	/** The back issues: every issue but the latest, one element a line. */
	private void arretrati(Req r) throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><arretrati>");
		JSONArray testate = catalogo.getJSONArray("testate");
		for (int i = 0; i < testate.length(); i++) {
			JSONObject t = testate.getJSONObject(i);
			sb.append("\n<issues testata=\"").append(xml(t.getString("testata"))).append("\" testata_descr=\"").append(xml(t.getString("testata_descr"))).append("\">");
			List<JSONObject> numeri = numeri(t);
			for (JSONObject n : numeri.subList(1, numeri.size())) {
				sb.append("\n  <issue id=\"").append(xml(n.getString("issue"))).append("\" descrizione=\"").append(xml(n.getString("issue_descr"))).append("\">");
				JSONArray edizioni = n.getJSONArray("edizioni");
				for (int e = 0; e < edizioni.length(); e++)
					sb.append("\n    <edizione codice=\"").append(xml(edizioni.getJSONObject(e).getString("codice")))
							.append("\" descrizione=\"").append(xml(edizioni.getJSONObject(e).getString("descrizione"))).append("\"/>");
				sb.append("\n  </issue>");
			}
			sb.append("\n</issues>");
		}
		r.text(200, "application/xml", sb.append("\n</arretrati>").toString());
	}

	/** The cover of an issue of the catalogue, one image per testata and edition. */
	private void cover(Req r) throws Exception {
		String testata = r.params.get("testata"), issue = r.params.get("issue"), edizione = r.params.get("edizione");
		JSONArray testate = catalogo.getJSONArray("testate");
		for (int i = 0; i < testate.length(); i++)
			if (testate.getJSONObject(i).getString("testata").equals(testata))
				for (JSONObject n : numeri(testate.getJSONObject(i)))
					if (n.getString("issue").equals(issue))
						for (int e = 0; e < n.getJSONArray("edizioni").length(); e++)
							if (n.getJSONArray("edizioni").getJSONObject(e).getString("codice").equals(edizione)) {
								file(r, "cover_" + testata + "_" + edizione + ".png");
								return;
							}
		r.text(404, "text/plain", "No cover");
	}

	private void immagine(Req r) throws IOException {
		file(r, r.path.substring(r.path.lastIndexOf('/') + 1));
	}

	void file(Req r, String name) throws IOException {
		File f = new File(data, "img/" + name);
		if (name.isEmpty() || name.contains("..") || !f.isFile())
			r.text(404, "text/plain", "Not found: " + name);
		else
			r.send(200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
	}

	/** The issues of a testata, latest first (ids are yyyymmdd). */
	static List<JSONObject> numeri(JSONObject testata) throws JSONException {
		List<JSONObject> numeri = new ArrayList<JSONObject>();
		JSONArray a = testata.getJSONArray("issues");
		for (int i = 0; i < a.length(); i++)
			numeri.add(a.getJSONObject(i));
		numeri.sort((x, y) -> y.optString("issue").compareTo(x.optString("issue")));
		return numeri;
	}

	static String img(Req r) {
		return "http://" + r.host + "/2014/_edicola/img/";
	}

	/** XML text with markup characters escaped and non-ASCII written as character references. */
	static String xml(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '"') sb.append("&quot;");
			else if (c > 127) sb.append("&#").append((int) c).append(';');
			else sb.append(c);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- SSO

	/**
	 * The request object of an SSO call (form field param = JSON array of one object), or null after
	 * answering an error when the hashcode is not Base64(MD5(SECRET + ":" + uuid)).
	 */
	JSONObject sso(Req r) throws Exception {
		JSONObject o;
		try {
			o = new JSONArray(r.params.get("param")).getJSONObject(0);
		} catch (JSONException | NullPointerException e) {
			r.json(400, new JSONObject().put("status", "KO").put("msg", "Richiesta non valida"));
			return null;
		}
		String uuid = o.optString("uuid");
		byte[] md5 = MessageDigest.getInstance("MD5").digest((Config.SECRET + ":" + uuid).getBytes(StandardCharsets.UTF_8));
		if (uuid.isEmpty() || !Base64.getEncoder().encodeToString(md5).equals(o.optString("hashcode"))) {
			r.json(403, new JSONObject().put("status", "KO").put("msg", "Dispositivo non riconosciuto"));
			return null;
		}
		return o;
	}

	/** checkLogin: the binding of the device and the subscription of its user (with credentials: Account.login). */
	private void checkLogin(Req r) throws Exception {
		JSONObject o = sso(r);
		if (o == null)
			return;
		if (o.has("userid")) {
			Account.login(this, r, o);
			return;
		}
		String userid = dispositivi.get(o.getString("uuid"));
		Utente u = userid == null ? null : utenti.get(userid);
		if (u == null) {
			r.json(200, new JSONObject().put("status", "KO").put("abbonamento", "KO"));
			return;
		}
		r.json(200, new JSONObject().put("status", "OK").put("useridfake", "0").put("userid", u.userid)
				.put("abbonamento", u.abbonato() ? "OK" : "KO").put("scadenza", u.scadenza).put("edizione", u.edizione));
	}

	// ---------------------------------------------------------------- tracking and analytics

	private void registra(Req r) throws Exception {
		hits.add(new Hit(r));
		if (r.path.endsWith(".php"))
			r.json(200, new JSONObject().put("status", "OK"));
		else
			r.text(200, "text/plain", "OK");
	}

	/** Parses a=b&c=d with lenient percent-decoding (a value that is not valid %-encoding is kept as sent). */
	static Map<String, String> form(String s, String charset) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s != null && !s.isEmpty())
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				m.put(decode(eq < 0 ? pair : pair.substring(0, eq), charset), eq < 0 ? "" : decode(pair.substring(eq + 1), charset));
			}
		return Collections.unmodifiableMap(m);
	}

	private static String decode(String s, String charset) {
		try {
			return URLDecoder.decode(s, charset);
		} catch (IllegalArgumentException | IOException e) {
			return s;
		}
	}
}
