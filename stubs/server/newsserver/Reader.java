// Part of the publisher's servers stand-in (see NewsServer): the reader: timone, page PDFs, previews, geometry, enrichments, interstitial config.
package newsserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The issues the reader opens are the files data/reader/TESTATA_ISSUE.json, one per issue of the catalogue (for all
 * its editions): "abbonati" (true: reserved to subscribers) and "pagine", each with its "sezione" and "articoli" (id,
 * box x y w h as fractions of the page, titolo, testo). From them the server makes the timone, the page PDFs (the
 * text, encrypted with the password the app derives from the file name), the geometry XML and the enrichments.
 * The files of page N are TESTATA_ISSUE_EDIZIONE_N .pdf, .jpg (preview) and .xml (geometry) in the deploy folder
 * /_deploy/; the PDF of a reserved issue is served only at its device-bound path (uuid/md5(uuid/SECRET_PDF/pdf)/pdf)
 * and only to a device whose user has a subscription.
 */
final class Reader {

	/** Page size in points, the timone's vWidth and vHeight. */
	private static final int LARGHEZZA = 595, ALTEZZA = 842;
	/** The scale of a page's preview: 119 x 168 pixels. */
	private static final float ANTEPRIMA = 0.2f;

	private static final Pattern FILE = Pattern.compile("([A-Z]+)_(\\d{8})_([A-Z]+)_(\\d+)\\.(pdf|jpg|xml)");

	/** An issue and edition of the catalogue, with its reader data (null when the reader cannot open it). */
	private static final class Numero {
		String testata, issue, edizione, descTestata, descIssue, descEdizione;
		JSONObject dati;

		String nome(int pagina) {
			return testata + "_" + issue + "_" + edizione + "_" + pagina;
		}

		JSONArray pagine() throws JSONException {
			return dati.getJSONArray("pagine");
		}
	}

	static void routes(NewsServer s) {
		// the timone request does not say which device asks: the stand-in takes the last one that checked its login
		AtomicReference<String> dispositivo = new AtomicReference<String>();
		Map<String, byte[]> pdf = new ConcurrentHashMap<String, byte[]>();

		String login = "/php/SH/mobileLoginUtente.php";
		NewsServer.Route controllo = s.routes.get(login);
		s.route(null, login, r -> {
			String uuid = uuid(r);
			if (uuid != null) {
				dispositivo.set(uuid);
				percorsi(s, uuid, pdf);
			}
			controllo.handle(r);
		});
		s.route(null, "/2014/get_timone.php", r -> timone(s, r, dispositivo.get()));
		s.route(null, "/2014/get_arricchimenti.php", r -> arricchimenti(s, r));
		s.route(null, "/2014/_adv/get_double_click_interstitial_config.php",
				r -> r.text(200, "application/json", s.read("reader/interstitial.json")));
		s.route(null, "/2014/get_cover_arretrati.php", r -> cover(s, r));
		s.route(null, "/_deploy/*", r -> deploy(s, r, pdf));
	}

	/** The uuid of an SSO request, null when it has none. */
	private static String uuid(NewsServer.Req r) {
		try {
			String uuid = new JSONArray(r.params.get("param")).getJSONObject(0).optString("uuid");
			return uuid.isEmpty() ? null : uuid;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	/** The issue of the catalogue, or null; its dati are null when there is no reader file for it. */
	private static Numero numero(NewsServer s, String testata, String issue, String edizione) throws Exception {
		JSONArray testate = s.catalogo.getJSONArray("testate");
		for (int i = 0; i < testate.length(); i++) {
			JSONObject t = testate.getJSONObject(i);
			if (!t.getString("testata").equals(testata))
				continue;
			for (JSONObject n : NewsServer.numeri(t)) {
				if (!n.getString("issue").equals(issue))
					continue;
				JSONArray edizioni = n.getJSONArray("edizioni");
				for (int e = 0; e < edizioni.length(); e++)
					if (edizioni.getJSONObject(e).getString("codice").equals(edizione)) {
						Numero numero = new Numero();
						numero.testata = testata;
						numero.issue = issue;
						numero.edizione = edizione;
						numero.descTestata = t.getString("testata_descr");
						numero.descIssue = n.getString("issue_descr");
						numero.descEdizione = edizioni.getJSONObject(e).getString("descrizione");
						String file = "reader/" + testata + "_" + issue + ".json";
						if (new File(s.data, file).isFile())
							numero.dati = new JSONObject(s.read(file));
						return numero;
					}
			}
		}
		return null;
	}

	private static boolean abbonato(NewsServer s, String uuid) {
		String userid = uuid == null ? null : s.dispositivi.get(uuid);
		NewsServer.Utente u = userid == null ? null : s.utenti.get(userid);
		return u != null && u.abbonato();
	}

	private static void timone(NewsServer s, NewsServer.Req r, String uuid) throws Exception {
		Numero n = numero(s, r.params.get("testata"), r.params.get("issue"), r.params.get("edizione"));
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		if (n == null || n.dati == null) {
			r.text(200, "application/xml", xml + "<timone error=\"Numero non disponibile\"/>");
			return;
		}
		if (n.dati.optBoolean("abbonati") && !abbonato(s, uuid)) {
			r.text(200, "application/xml", xml + "<timone error=\"Numero riservato agli abbonati\"/>");
			return;
		}
		JSONArray pagine = n.pagine();
		StringBuilder sb = new StringBuilder(xml).append("<timone totpgs=\"").append(pagine.length()).append("\" issue=\"")
				.append(n.issue).append("\" edizione=\"").append(n.edizione).append("\">")
				.append("<testata>").append(NewsServer.xml(n.descTestata)).append("</testata>")
				.append("<edizione>").append(NewsServer.xml(n.descEdizione)).append("</edizione>")
				.append("<issue>").append(NewsServer.xml(n.descIssue)).append("</issue>");
		for (int p = 1; p <= pagine.length(); p++)
			sb.append("<pagina pgnum=\"").append(p).append("\" vWidth=\"").append(LARGHEZZA).append("\" vHeight=\"").append(ALTEZZA)
					.append("\"><pdf>").append(n.nome(p)).append(".pdf</pdf><thumb>").append(n.nome(p)).append(".jpg</thumb><xml>")
					.append(n.nome(p)).append(".xml</xml><sezione>").append(NewsServer.xml(pagine.getJSONObject(p - 1).getString("sezione")))
					.append("</sezione></pagina>");
		r.text(200, "application/xml", sb.append("</timone>").toString());
	}

	/** The enrichments of an issue the reader opens: data/reader/TESTATA_ISSUE_arricchimenti.xml, or none. */
	private static void arricchimenti(NewsServer s, NewsServer.Req r) throws Exception {
		Numero n = numero(s, r.params.get("testata"), r.params.get("issue"), r.params.get("edizione"));
		String file = n == null ? null : "reader/" + n.testata + "_" + n.issue + "_arricchimenti.xml";
		if (n == null || n.dati == null)
			r.text(404, "text/plain", "No issue");
		else if (new File(s.data, file).isFile())
			r.send(200, "application/xml", Files.readAllBytes(new File(s.data, file).toPath()));
		else
			r.text(200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><arricchimenti></arricchimenti>");
	}

	/** The cover of an issue and edition of the catalogue, as on the newsstand. */
	private static void cover(NewsServer s, NewsServer.Req r) throws Exception {
		Numero n = numero(s, r.params.get("testata"), r.params.get("issue"), r.params.get("edizione"));
		if (n == null)
			r.text(404, "text/plain", "No cover");
		else
			s.file(r, "cover_" + n.testata + "_" + n.edizione + ".png");
	}

	/** The deploy folder: previews, geometry XML and the PDFs of the issues not reserved to subscribers. */
	private static void deploy(NewsServer s, NewsServer.Req r, Map<String, byte[]> cache) throws Exception {
		Matcher m = FILE.matcher(r.path.substring(r.path.lastIndexOf('/') + 1));
		Numero n = m.matches() ? numero(s, m.group(1), m.group(2), m.group(3)) : null;
		int p = n == null || n.dati == null ? 0 : Integer.parseInt(m.group(4));
		if (p < 1 || p > n.pagine().length())
			r.text(404, "text/plain", "Not found: " + r.path);
		else if (m.group(5).equals("jpg")) {
			pdf(cache, n, p);
			r.send(200, "image/jpeg", cache.get(n.nome(p) + ".jpg"));
		}
		else if (m.group(5).equals("xml"))
			r.text(200, "application/xml", geometrie(n, p));
		else if (n.dati.optBoolean("abbonati"))
			r.text(403, "text/plain", "Riservato agli abbonati");
		else
			r.send(200, "application/pdf", pdf(cache, n, p));
	}

	/** Opens to the device the device-bound paths of every page the reader can open (the path is the check). */
	private static void percorsi(NewsServer s, String uuid, Map<String, byte[]> cache) throws Exception {
		JSONArray testate = s.catalogo.getJSONArray("testate");
		synchronized (s.routes) {
			for (int i = 0; i < testate.length(); i++) {
				JSONObject t = testate.getJSONObject(i);
				for (JSONObject numero : NewsServer.numeri(t)) {
					JSONArray edizioni = numero.getJSONArray("edizioni");
					for (int e = 0; e < edizioni.length(); e++) {
						Numero n = numero(s, t.getString("testata"), numero.getString("issue"), edizioni.getJSONObject(e).getString("codice"));
						for (int p = 1; n.dati != null && p <= n.pagine().length(); p++) {
							String pdf = n.nome(p) + ".pdf";
							String token = md5(uuid + "/" + it.taldalor.Config.SECRET_PDF + "/" + pdf);
							int pagina = p;
							s.route(null, "/" + uuid + "/" + URLEncoder.encode(token, "UTF-8") + "/" + pdf, r -> {
								if (n.dati.optBoolean("abbonati") && !abbonato(s, uuid))
									r.text(403, "text/plain", "Riservato agli abbonati");
								else
									r.send(200, "application/pdf", pdf(cache, n, pagina));
							});
						}
					}
				}
			}
		}
	}

	/** The geometry of page p: a box (Lista) for each article, and the articles. */
	private static String geometrie(Numero n, int p) throws JSONException {
		JSONArray articoli = n.pagine().getJSONObject(p - 1).getJSONArray("articoli");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><pagina>");
		for (int i = 0; i < articoli.length(); i++) {
			JSONObject a = articoli.getJSONObject(i);
			sb.append("<Lista art_id=\"").append(NewsServer.xml(a.getString("id"))).append("\" x=\"").append(a.getDouble("x"))
					.append("\" y=\"").append(a.getDouble("y")).append("\" w=\"").append(a.getDouble("w")).append("\" h=\"")
					.append(a.getDouble("h")).append("\"/>");
		}
		for (int i = 0; i < articoli.length(); i++) {
			JSONObject a = articoli.getJSONObject(i);
			sb.append("<Articolo id=\"").append(NewsServer.xml(a.getString("id"))).append("\"><Titolo>").append(NewsServer.xml(a.getString("titolo")))
					.append("</Titolo><Testi>").append(NewsServer.xml(a.getString("testo"))).append("</Testi></Articolo>");
		}
		return sb.append("</pagina>").toString();
	}

	/**
	 * The PDF of page p: its articles' text in their boxes, encrypted with the password the app derives. Its preview,
	 * that page rendered at preview size, is cached beside it as NAME.jpg.
	 */
	private static byte[] pdf(Map<String, byte[]> cache, Numero n, int p) throws IOException, JSONException {
		byte[] fatto = cache.get(n.nome(p));
		if (fatto != null)
			return fatto;
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(new PDRectangle(LARGHEZZA, ALTEZZA));
			doc.addPage(page);
			PDFont normale = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			PDFont grassetto = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
			JSONObject pagina = n.pagine().getJSONObject(p - 1);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				testo(cs, normale, 9, 36, ALTEZZA - 24, LARGHEZZA - 72,
						n.descTestata + " - " + n.descIssue + " - " + pagina.getString("sezione") + " - pagina " + p);
				JSONArray articoli = pagina.getJSONArray("articoli");
				for (int i = 0; i < articoli.length(); i++) {
					JSONObject a = articoli.getJSONObject(i);
					float x = (float) (a.getDouble("x") * LARGHEZZA), y = (float) ((1 - a.getDouble("y")) * ALTEZZA);
					float w = (float) (a.getDouble("w") * LARGHEZZA);
					y = testo(cs, grassetto, 20, x, y - 20, w, a.getString("titolo"));
					testo(cs, normale, 11, x, y - 6, w, a.getString("testo"));
				}
			}
			BufferedImage anteprima = new PDFRenderer(doc).renderImage(0, ANTEPRIMA);
			ByteArrayOutputStream jpg = new ByteArrayOutputStream();
			ImageIO.write(anteprima, "jpg", jpg);
			cache.put(n.nome(p) + ".jpg", jpg.toByteArray());
			StandardProtectionPolicy protezione = new StandardProtectionPolicy(UUID.randomUUID().toString(),
					md5(n.nome(p) + "_" + it.solsaren.Config.PDF_SECRET), new AccessPermission());
			protezione.setEncryptionKeyLength(128);
			doc.protect(protezione);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			cache.put(n.nome(p), out.toByteArray());
			return out.toByteArray();
		}
	}

	/** Writes the text from (x, y) down in lines no wider than w; returns the baseline below the last line. */
	private static float testo(PDPageContentStream cs, PDFont font, float size, float x, float y, float w, String testo) throws IOException {
		String riga = "";
		for (String parola : testo.split(" ")) {
			String prova = riga.isEmpty() ? parola : riga + " " + parola;
			if (!riga.isEmpty() && font.getStringWidth(prova) / 1000 * size > w) {
				riga(cs, font, size, x, y, riga);
				y -= size * 1.3f;
				riga = parola;
			} else
				riga = prova;
		}
		riga(cs, font, size, x, y, riga);
		return y - size * 1.3f;
	}

	private static void riga(PDPageContentStream cs, PDFont font, float size, float x, float y, String riga) throws IOException {
		cs.beginText();
		cs.setFont(font, size);
		cs.newLineAtOffset(x, y);
		cs.showText(riga);
		cs.endText();
	}

	/** MD5 in lower-case hex. */
	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
