// Part of the publisher's servers stand-in (see NewsServer): the account services: registration, login, password recovery, unbind, settings pages.
package newsserver;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Account {

	static void routes(NewsServer s) {
		s.route(null, "/php/SH/mobileRegistraUtente.php", r -> registra(s, r));
		s.route(null, "/php/SH/mobileRecuperaPassword.php", r -> recuperaPassword(s, r));
		s.route(null, "/php/SH/mobileUnbind.php", r -> unbind(s, r));
		// the settings pages (the app appends the device parameters as a query)
		s.route("tablet.quotidiano.example", "/_edicola/guida_android.html", r -> pagina(s, r, "guida_android"));
		for (String nome : new String[] { "faq", "contatti", "terminiecondizioni", "privacy" })
			s.route("shop.quotidiano.example", "/" + nome, r -> pagina(s, r, nome));
	}

	/** A new user of the store, without subscription; the device is not bound. */
	private static void registra(NewsServer s, NewsServer.Req r) throws Exception {
		JSONObject o = s.sso(r);
		if (o == null || inChiaro(r))
			return;
		NewsServer.Utente u = new NewsServer.Utente();
		u.userid = o.getString("userid");
		u.password = o.getString("password");
		u.email = o.optString("email");
		u.scadenza = "";
		u.edizione = "";
		if (s.utenti.putIfAbsent(u.userid, u) != null)
			r.json(200, new JSONObject().put("status", "KO").put("msg", "Username gia' in uso."));
		else
			r.json(200, new JSONObject().put("status", "OK"));
	}

	/** mobileLoginUtente.php with credentials (from NewsServer.checkLogin): binds the device to the user. */
	static void login(NewsServer s, NewsServer.Req r, JSONObject o) throws Exception {
		if (inChiaro(r))
			return;
		NewsServer.Utente u = s.utenti.get(o.getString("userid"));
		if (u == null || !u.password.equals(o.optString("password"))) {
			r.json(200, new JSONObject().put("status", "KO").put("msg", "Username o password non corretti."));
			return;
		}
		s.dispositivi.put(o.getString("uuid"), u.userid);
		r.json(200, new JSONObject().put("status", "OK").put("msg", "Login effettuato con successo."));
	}

	/** The field "email" carries what the user typed: a username or an e-mail address. */
	private static void recuperaPassword(NewsServer s, NewsServer.Req r) throws Exception {
		JSONObject o = s.sso(r);
		if (o == null || inChiaro(r))
			return;
		String chi = o.optString("email");
		for (NewsServer.Utente u : s.utenti.values())
			if (u.userid.equals(chi) || !chi.isEmpty() && u.email.equalsIgnoreCase(chi)) {
				r.json(200, new JSONObject().put("status", "OK"));
				return;
			}
		r.json(200, new JSONObject().put("status", "KO").put("msg", "Utente non registrato."));
	}

	/** Credentials travel over TLS only: a request in plain http gets a KO. */
	private static boolean inChiaro(NewsServer.Req r) throws Exception {
		if (r.tls)
			return false;
		r.json(200, new JSONObject().put("status", "KO").put("msg", "Connessione non sicura."));
		return true;
	}

	private static void unbind(NewsServer s, NewsServer.Req r) throws Exception {
		JSONObject o = s.sso(r);
		if (o == null)
			return;
		if (s.dispositivi.remove(o.getString("uuid")) == null)
			r.json(200, new JSONObject().put("status", "KO").put("msg", "Dispositivo non associato ad alcun utente."));
		else
			r.json(200, new JSONObject().put("status", "OK"));
	}

	private static void pagina(NewsServer s, NewsServer.Req r, String nome) throws Exception {
		r.send(200, "text/html; charset=utf-8", s.read("account/" + nome + ".html").getBytes(StandardCharsets.UTF_8));
	}
}
