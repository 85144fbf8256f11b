/*
 * Gathers fixed settings: server endpoint URLs, default testata and edizione codes, and other
 * constants read by the rest of the app. Several URLs carry @-prefixed placeholders that callers
 * replace before use. String.replaceAll matches case exactly, so a caller's token must match the
 * constant's case, as CheckSpeciali does with the lowercase @appname and @appversion of
 * GET_SPECIALI_FOR_CHECK. SPECIALI_TESTATA holds the same code that DBArchivio.getIssue and
 * DBArretrati.getIssue compare as a literal to add their description filter, so the compiler does
 * not link them.
 */
package it.solsaren;

// URL principali
//-----------------------------------------------------------------------------------------------//
public class Config {
	/**
	 * Many constants below are built from this value. Being compile-time constants, they are
	 * copied into the classes that use them, so changing it needs those classes recompiled.
	 */
	public final static String BASE_URL 				= "http://tablet.newspaper.example/";
	// Deploy del file HTML
	public final static String URL_DEPLOY				= "http://tablet.newspaper.example/_deploy/";
	// Timone
	public final static String GET_TIMONE 				= "http://tablet.newspaper.example//2014/get_timone.php";
	// SSO
	public final static String BASE_SSO 				= "http://shop.newspaper.example/";
    /**
     * Root of the five SSO_ endpoints below, so moving it moves all of them.
     */
    public final static String URL_ROOT_SSO 			= "https://shop.newspaper.example/php/SH/";
		// Applicazione
		//-------------------------------------------------------------------------------------------//
		// ANALYTICS
		public static final String ANALYTICS = "UA-00000000-0";
		// Testate ed edizioni
		public static final String CHECK_TESTATA	= "MSP";
		/**
		 * These codes match the literals DBArchivio.getIssue substitutes when its testata or
		 * edizione argument is null; changing them here does not change that fallback.
		 */
		public static final String EDIZIONE_DEFAULT	= "CIT";
		public static final String TESTATA_DEFAULT	= "ILM";
		// Url check version application
		public static final String VERSION_CHECK 	= BASE_URL+ "2014/_edicola/version_check.json";
		// Url paywall Kindle
		public final static String URL_PAYWALL_KINDLE = BASE_URL + "2014/_edicola/paywall_kindle.php";
		// Url paywall
		public static final String URL_PAYWALL 		= BASE_SSO + "home_android.php";
		// Edicola italiana
		public final static String URL_EDICOLA_ITALIANA = BASE_URL + "2014/get_edicola_italiana.php?appname=@APPNAME&appversion=@APPVERSION&deviceid=@UUID&devicetype=android";
		public final static String PDF_SECRET 			= "12345678901234567890123456789012";
		public static final String SHINY_USER 			= "newsuser";
		// URL GET NUM SFOGLI
		public static final String URL_GET_NUM_SFOGLI 	= BASE_URL+ "2014/_adv/get_double_click_interstitial_config.php";
		public static final boolean MOSTRA_PREFERITI = true;
	
	
	// SSO
	public final static String SSO_BIND = URL_ROOT_SSO + "mobileLoginUtente.php";
    public final static String SSO_CHECK_SPECIALE = URL_ROOT_SSO + "mobileCheckSpeciale.php";
	public final static String SSO_UNBIND = URL_ROOT_SSO + "mobileUnbind.php";
	public final static String SSO_REGISTRAZIONE = URL_ROOT_SSO + "mobileRegistraUtente.php";
	public final static String SSO_RECUPERA_PASSWORD = URL_ROOT_SSO + "mobileRecuperaPassword.php";
	
	
	/**
	 * These spell out the shop host in full rather than deriving from BASE_SSO, so changing
	 * BASE_SSO leaves them as they are.
	 */
	public final static String URL_TERMINI 	= "http://shop.newspaper.example/terminiecondizioni";
	public final static String URL_CONTATTI 	= "http://shop.newspaper.example/contatti";
	public final static String URL_PRIVACY 	= "http://shop.newspaper.example/privacy";
	public final static String URL_FAQ 		= "http://shop.newspaper.example/faq";
	public final static String URL_WEB 		= "http://shop.newspaper.example/";
	public final static String URL_GUIDA 		= BASE_URL+ "_edicola/guida_android.html";
	
	// Menu
	public final static String GET_MENU = BASE_URL + "/2014/_edicola/get_toolbar_buttons.php?appname=@APPNAME&appversion=@APPVERSION";
	
	
	// Testate
	public final static String GET_TESTATE = BASE_URL + "/2014/_edicola/get_testate_android.php?notte=notte";
	
	// Arretrati
	public final static String GET_AVAILABLE_ISSUES_ARRETRATI = BASE_URL + "2014/get_avail_issues_arretrati_android_fix.php";
	/**
	 * Placeholders here are lowercase, while GET_COVER below uses uppercase for the same three
	 * values, so each caller's replace calls must follow the constant it uses.
	 */
	public final static String GET_COVER_ARRETRATI = BASE_URL + "/2014/get_cover_arretrati.php?testata=@testata&issue=@issue&edizione=@edizione";
	
	//-----------------------------------------------------------------------------------------------//
	
	// Cover
	public final static String GET_COVER = BASE_URL + "get_cover.php?testata=@TESTATA&issue=@ISSUE&edizione=@EDIZIONE";
	
	// Encryption
	public static final String SECRET = "12345678901234567890123456789012";
	
	// Render coda
	public final static String CODA_RENDER_CLASS = "it.taldalor.sfogliatore.render.coda.RenderMySport";
	
	// Speciali
	public final static String SPECIALI_TESTATA	= "ILS";
	
	// Arricchimenti
	public final static String GET_ARRICCHIMENTI	= BASE_URL + "2014/get_arricchimenti.php?testata=@TESTATA&edizione=@EDIZIONE&issue=@ISSUE";
	
	// Check speciali
	public final static String GET_SPECIALI_FOR_CHECK	= BASE_URL + "2014/get_speciali_for_check.php?appname=@appname&appversion=@appversion";

	// Adv
	public final static String URL_ADV = BASE_URL + "_adv/get_adv_test.php?pos=@POS&uuid=@UUID&appname=@APPNAME&appversion=@APPVERSION";
	
	
}
