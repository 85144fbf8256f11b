package it.taldalor;

// Configurazione dello sfogliatore
//-----------------------------------------------------------------------------------------------//
public class Config {

	// Valori passati da LoaderSfoglio all'avvio di ogni numero
	public static String GET_TIMONE = "";
	public static String URL_GET_ARRICCHIMENTI = "";
	public static String URL_DEPLOY = "";
	public static String DEPLOY_SECRET = "";
	public static String BASE_URL = "";

	// Segreto per il percorso firmato dei PDF
	public final static String SECRET_PDF = "12345678901234567890123456789012";

	// Impostazioni per testata
	// ILS (speciali): solo verticale, senza sezioni e senza articoli
	// NAZ: pagine con le fasce sopra e sotto coperte
	public static boolean disabilita(String testata) {
		return "ILS".equals(testata);
	}

	public static boolean abilitaSezioni(String testata) {
		return !"ILS".equals(testata);
	}

	public static boolean cropPagine(String testata) {
		return "NAZ".equals(testata);
	}

	public static boolean disabilitaArticoli(String testata) {
		return "ILS".equals(testata);
	}

	// Testo HTML della mail di condivisione
	public static String getTestoMail(String testata, String descTestata, String descIssue, String testo) {
		return testo + "<br/><br/>Da <b>" + descTestata + "</b> del " + descIssue;
	}
}
