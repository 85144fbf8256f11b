// Part of the publisher's servers stand-in (see NewsServer): the newsstand extras: ad pages, paywall pages, Edicola Italiana.
package newsserver;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Extras {

	static void routes(NewsServer s) {
		// tokens issued by the Edicola Italiana login, not yet used: token -> userid
		Map<String, String> tokens = new ConcurrentHashMap<String, String>();

		s.route(null, "/_adv/get_adv_test.php", r -> adv(s, r));
		s.route(null, "/_adv/promo.html", r -> r.text(200, "text/html", s.read("extras/promo.html")));
		s.route(null, "/home_android.php", r -> paywall(s, r));
		s.route(null, "/2014/get_edicola_italiana.php", r -> {
			if (r.method.equals("POST"))
				checkToken(s, r, tokens);
			else
				loginEdicolaItaliana(s, r, tokens);
		});
	}

	/** The ad page of a position (pos), as HTML; 404 when the position has no ad. */
	private static void adv(NewsServer s, NewsServer.Req r) throws Exception {
		String pos = r.params.get("pos");
		if (pos == null || !pos.matches("\\d+") || !new File(s.data, "extras/adv_" + pos + ".html").isFile())
			r.text(404, "text/plain", "No ad for position " + pos);
		else
			r.text(200, "text/html", s.read("extras/adv_" + pos + ".html"));
	}

	/** The shop's paywall page: the offers, and the state of the subscription of the device's user. */
	private static void paywall(NewsServer s, NewsServer.Req r) throws Exception {
		String uuid = r.params.get("uuid");
		String userid = uuid == null ? null : s.dispositivi.get(uuid);
		NewsServer.Utente u = userid == null ? null : s.utenti.get(userid);
		String stato;
		if (u == null)
			stato = "Accedi o abbonati per leggere il quotidiano.";
		else if (u.abbonato())
			stato = "Ciao " + NewsServer.xml(u.userid) + ", il tuo abbonamento &#232; attivo fino al " + u.scadenza + ".";
		else
			stato = "Ciao " + NewsServer.xml(u.userid) + ", non hai un abbonamento attivo.";
		r.text(200, "text/html", s.read("extras/paywall.html").replace("@STATO", stato));
	}

	/**
	 * GET: the Edicola Italiana login form; with the credentials of one of its accounts it issues a token
	 * and sends the browser to the app's backconnect URL with it.
	 */
	private static void loginEdicolaItaliana(NewsServer s, NewsServer.Req r, Map<String, String> tokens) throws Exception {
		String username = r.params.get("username"), password = r.params.get("password");
		if (username != null) {
			JSONArray account = new JSONObject(s.read("extras/edicola_italiana.json")).getJSONArray("account");
			for (int i = 0; i < account.length(); i++) {
				JSONObject a = account.getJSONObject(i);
				if (a.getString("username").equals(username) && a.getString("password").equals(password)) {
					String token = UUID.randomUUID().toString().replace("-", "");
					tokens.put(token, a.getString("userid"));
					r.text(200, "text/html", s.read("extras/edicola_italiana_backconnect.html")
							.replace("@URL", "http://backconnect.example/EI/backconnect?STOK=" + token));
					return;
				}
			}
		}
		String form = s.read("extras/edicola_italiana_login.html")
				.replace("@ERRORE", username == null ? "" : "Nome utente o password errati.");
		for (String campo : new String[] { "appname", "appversion", "deviceid", "devicetype" })
			form = form.replace("@" + campo.toUpperCase(), NewsServer.xml(r.params.getOrDefault(campo, "")));
		r.text(200, "text/html", form);
	}

	/** POST (SSO body, token in the query): a token issued by the login binds the device to its user, once. */
	private static void checkToken(NewsServer s, NewsServer.Req r, Map<String, String> tokens) throws Exception {
		JSONObject o = s.sso(r);
		if (o == null)
			return;
		String token = NewsServer.form(r.query, "UTF-8").get("token");
		String userid = token == null ? null : tokens.remove(token);
		if (userid == null) {
			r.json(200, new JSONObject().put("status", "KO").put("msg", "Token Edicola Italiana non valido"));
			return;
		}
		s.dispositivi.put(o.getString("uuid"), userid);
		r.json(200, new JSONObject().put("status", "OK").put("msg", "Accesso con Edicola Italiana effettuato: benvenuto " + userid + "!"));
	}
}
