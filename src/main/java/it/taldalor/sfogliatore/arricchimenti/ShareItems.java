/*
 * Shares a gallery or video enrichment by email, Facebook or Twitter. shareArricchimento picks the
 * url and title from the enrichment's tipo, then dispatches on the channel name. Facebook and
 * Twitter open a sharer url in the app's WebChild activity, while email goes through a system
 * chooser.
 */
package it.taldalor.sfogliatore.arricchimenti;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import it.taldalor.Config;
import it.taldalor.sfogliatore.WebChild;
import it.taldalor.sfogliatore.timone.arricchimenti.ArricchimentoFoto;
import it.taldalor.sfogliatore.timone.arricchimenti.ArricchimentoVideo;
import it.taldalor.sfogliatore.timone.arricchimenti.Arrichimento;

public class ShareItems {

	/**
	 * The channel must be "FACEBOOK", "TWITTER" or "EMAIL"; any other value does nothing. An
	 * enrichment whose tipo is neither "psgallery" nor "psvideo" is shared with an empty url and
	 * title.
	 */
	public static void shareArricchimento(Activity activity, Arrichimento arricchimento, String tipo, String testata, String descr_testata, String issue_desc){
		String url = "";
		String titolo = "";
		
		if(arricchimento.tipo.equals("psgallery")){
			// A gallery shares its dedicated share url, while a video shares its media source url.
			url = ((ArricchimentoFoto) arricchimento).getUrl_share();
			titolo = ((ArricchimentoFoto) arricchimento).getTitolo();
	
		}else if(arricchimento.tipo.equals("psvideo")){
			url = ((ArricchimentoVideo)arricchimento).getURLSourceMedia();
			titolo = ((ArricchimentoVideo)arricchimento).getTitolo();
		}
		
		if(tipo.equals("FACEBOOK"))
			shareFacebook(activity, url);
		else if(tipo.equals("TWITTER"))
			shareTwitter(activity, url);
		else if(tipo.equals("EMAIL"))
			shareEmail(activity, url, testata, descr_testata, issue_desc, titolo);
	}
	
	private static void shareEmail(Activity activity, String url, String testata, String descr_testata, String issue_desc, String titolo){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The body is HTML linking to the url; Config.getTestoMail wraps it with the publication
		// texts, and Html.fromHtml turns the result into styled text.
		String testo = "Guarda il contenuto su <a href=\"" + url + "\">" + url + "</a><br/> <br/>";
		String oggetto = titolo;
		String testo_email = Config.getTestoMail(testata, descr_testata, issue_desc, testo);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, oggetto);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(testo_email));
		activity.startActivity(Intent.createChooser(emailIntent, "Condividi via email:"));
	}
	
	private static void shareFacebook(Activity activity, String url){
		String url_facebook = "https://www.facebook.com/sharer/sharer.php?u=@url";
		// Uri.encode percent-encodes the shared url so it fits as the u query value; for example
		// "a b" becomes "a%20b".
		url_facebook = url_facebook.replace("@url", Uri.encode(url));
		Intent browserIntent = new Intent(activity, WebChild.class);
		browserIntent.putExtra("url", url_facebook);
		browserIntent.putExtra("addParams", false);
		activity.startActivity(browserIntent);
	}
	
	private static void shareTwitter(Activity activity, String url){
		String url_twitter = "https://twitter.com/share?url=@url&text=@text";
		url_twitter = url_twitter.replace("@url", Uri.encode(url));
		String text = "";
		// @text is replaced with an empty string, so the tweet is pre-filled only with the url.
		url_twitter = url_twitter.replaceAll("@text", text);
		Intent browserIntent = new Intent(activity, WebChild.class);
		browserIntent.putExtra("url", url_twitter);
		browserIntent.putExtra("addParams", false);
		activity.startActivity(browserIntent);
	}
}
