// Part of the publisher's servers stand-in (see NewsServer): the specials (list and check), the Kindle paywall page
// and the Amazon receipts, which the app posts over https: this part also serves every route over TLS on port 443.
package newsserver;

import com.amazon.device.iap.PurchasingService;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

final class Speciali {

	/**
	 * The TLS key store, stubs/server/tls.p12 (password "newsserver"): one self-signed key whose certificate names
	 * every host of stubs/hosts; the test JVM trusts it through -Djavax.net.ssl.trustStore (pom.xml). Made with
	 * keytool -genkeypair -alias newsserver -keyalg RSA -keysize 2048 -dname CN=shop.newspaper.example
	 * -ext SAN=dns:shop.newspaper.example,dns:... -startdate 2020/01/01 -validity 40000 -storetype PKCS12.
	 */
	private static final char[] PASSWORD = "newsserver".toCharArray();

	private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	/** The TLS server of the latest NewsServer (stopped when a new one replaces it). */
	private static HttpsServer https;

	static void routes(NewsServer s) throws IOException {
		// the receipts the store has accepted: receipt id -> Amazon user
		Map<String, String> ricevute = new ConcurrentHashMap<String, String>();

		s.route(null, "/2014/get_speciali_for_check.php", r -> r.json(200, new JSONArray(speciali(s))));
		s.route(null, "/php/SH/mobileCheckSpeciale.php", r -> check(s, r));
		s.route(null, "/2014/_edicola/paywall_kindle.php", r -> paywallKindle(s, r));
		s.route(null, "/php/SD/mobileAcquistaAbbonamentoAmazon.php", r -> ricevuta(s, r, ricevute));
		tls(s);
	}

	/** The testate of the catalogue whose tipo is SPECIALE. */
	private static List<String> speciali(NewsServer s) throws Exception {
		List<String> out = new ArrayList<String>();
		JSONArray testate = s.catalogo.getJSONArray("testate");
		for (int i = 0; i < testate.length(); i++)
			if (testate.getJSONObject(i).getString("tipo").equals("SPECIALE"))
				out.add(testate.getJSONObject(i).getString("testata"));
		return out;
	}

	/** A special (speciale = its edition code) may be read by the device of a subscriber of ALL or of that edition. */
	private static void check(NewsServer s, NewsServer.Req r) throws Exception {
		JSONObject o = s.sso(r);
		if (o == null)
			return;
		String userid = s.dispositivi.get(o.getString("uuid"));
		NewsServer.Utente u = userid == null ? null : s.utenti.get(userid);
		String speciale = o.optString("speciale");
		boolean lista = speciali(s).contains(o.optString("testata"));
		if (lista && u != null && u.abbonato() && (u.edizione.equals("ALL") || u.edizione.equals(speciale)))
			r.json(200, new JSONObject().put("status", "OK"));
		else
			r.json(200, new JSONObject().put("status", "KO").put("msg", "Numero speciale riservato agli abbonati."));
	}

	/** The Kindle paywall: one buy link per product of the Amazon store, restore and alert links. */
	private static void paywallKindle(NewsServer s, NewsServer.Req r) throws Exception {
		StringBuilder links = new StringBuilder();
		JSONArray prodotti = new JSONObject(s.read("speciali/amazon.json")).getJSONArray("prodotti");
		for (int i = 0; i < prodotti.length(); i++) {
			JSONObject p = prodotti.getJSONObject(i);
			links.append("<li><a id=\"").append(NewsServer.xml(p.getString("id"))).append("\" href=\"dsh://edicola.buy/")
					.append(NewsServer.xml(p.getString("sku"))).append("\">").append(NewsServer.xml(p.getString("descrizione")))
					.append("</a></li>\n");
		}
		r.text(200, "text/html", s.read("speciali/paywall_kindle.html").replace("@PRODOTTI", links));
	}

	/**
	 * An Amazon receipt (receipt-data, product_id, amazonUser; sync true on restore): the product must be sold by the
	 * store, the Amazon store (its stand-in) must have issued that receipt to that user for that product, and the
	 * receipt must not be already taken by another Amazon user. A new receipt extends the subscription of the
	 * Amazon user (user "amazon-" + amazonUser, edition ALL) by the product's months; the device is bound to it.
	 */
	private static void ricevuta(NewsServer s, NewsServer.Req r, Map<String, String> ricevute) throws Exception {
		JSONObject o = s.sso(r);
		if (o == null)
			return;
		String ricevuta = o.optString("receipt-data"), amazonUser = o.optString("amazonUser");
		JSONObject prodotto = null;
		JSONArray prodotti = new JSONObject(s.read("speciali/amazon.json")).getJSONArray("prodotti");
		for (int i = 0; i < prodotti.length(); i++)
			if (prodotti.getJSONObject(i).getString("sku").equals(o.optString("product_id")))
				prodotto = prodotti.getJSONObject(i);
		if (prodotto == null || !PurchasingService.verifyReceipt(amazonUser, ricevuta, prodotto.getString("sku"))) {
			r.json(200, new JSONObject().put("status", "KO").put("msg", "Ricevuta non valida per questo negozio."));
			return;
		}
		String gia = ricevute.putIfAbsent(ricevuta, amazonUser);
		if (gia != null && !gia.equals(amazonUser)) {
			r.json(200, new JSONObject().put("status", "KO").put("msg", "Ricevuta gia' usata da un altro utente."));
			return;
		}
		NewsServer.Utente u = s.utenti.computeIfAbsent("amazon-" + amazonUser, id -> {
			NewsServer.Utente n = new NewsServer.Utente();
			n.userid = id;
			n.password = UUID.randomUUID().toString();
			n.email = "";
			n.scadenza = "";
			n.edizione = "ALL";
			return n;
		});
		if (gia == null) {
			LocalDate da = u.abbonato() ? LocalDate.parse(u.scadenza, DATA) : LocalDate.now();
			u.scadenza = da.plusMonths(prodotto.getInt("mesi")).format(DATA);
		}
		s.dispositivi.put(o.getString("uuid"), u.userid);
		r.json(200, new JSONObject().put("status", "OK").put("msg", "Abbonamento attivo fino al " + u.scadenza + "."));
	}

	/** Serves every route of s over TLS on port 443, at the address NewsServer binds. */
	private static synchronized void tls(NewsServer s) throws IOException {
		if (https != null)
			https.stop(0);
		https = null;
		try (InputStream in = new FileInputStream(new File(s.data.getParentFile(), "tls.p12"))) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, PASSWORD);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("tablet.newspaper.example"), 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
			server.createContext("/", s::dispatch);
			server.start();
			https = server;
		} catch (GeneralSecurityException e) {
			throw new IOException("bad key store", e);
		}
	}
}
