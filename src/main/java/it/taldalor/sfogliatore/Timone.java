/*
 * Loads one issue for the flipper. It fetches the issue's XML index, caches it under a folder
 * built from testata, issue and edizione, parses it, and turns each pagina node into a Pagina
 * while queueing the first ones for rendering. Issue identity, descriptions and folders live in
 * static fields, so other classes share them and each new Timone overwrites them; getFolder and
 * scaricaArrichimenti read them, so the constructor must set them first. Along the way it
 * downloads enrichments and the cover, records the issue in the local configuration database and
 * advances a five-step progress bar on the UI thread.
 */
package it.taldalor.sfogliatore;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.taldalor.Config;
import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.arricchimenti.ArricchimentoADV;
import it.taldalor.sfogliatore.flipper.bookmark.Bookmark;
import it.taldalor.sfogliatore.render.coda.CodaRender;
import it.taldalor.sfogliatore.timone.GetResponse;
import it.taldalor.sfogliatore.timone.arricchimenti.Arrichimento;
import it.taldalor.sfogliatore.timone.pagine.Pagina;
import it.taldalor.sfogliatore.utility.FileUtility;
import it.taldalor.sfogliatore.utility.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Timone implements Serializable
{
	private final static String TAG = "Timone";
	
	/**
	 * True only when the constructor gets through the page loop; it stays false on an error
	 * attribute, zero pages or a caught exception.
	 */
	public boolean isLoaded;
	public int nPagine = 0;
	/**
	 * Checked after each page is built; when it is set, the loop stops and errore is raised.
	 */
	public boolean interrupted;
	/**
	 * Pages in document order, filled by the constructor.
	 */
	public Vector <Pagina> pagine;
	
	/**
	 * Empty until the asset database has been copied once; afterwards it holds the cached path.
	 */
	private static String pathDBConfigurazione = "";
	public static String pathDB = "";
	public static String urlCover;
	public static String srcDir;
	public static String issue = "";
	public static String descrIssue = "";
	public static String edizione = "";
	public static String descrEdizione = "";
	public static String testata = "";
	public static String descTestata = "";
	public static String versione = "";
	public static String userID;
	public static int numSfogli = 0;
	public static int currentNumSfogli = 0;
	
	/**
	 * Enrichments keyed by integer, as returned by Arrichimento.caricaArrichimenti after the
	 * download.
	 */
	public Hashtable<Integer, ArrayList<Arrichimento>> arrichimenti;
	public Hashtable<Integer, LinkedList<ArricchimentoADV>> arricchimentiADV;

	public static String pathArrichimenti = "";
	
	/**
	 * Maps the page number of each page that starts a section to its section name; insertion order
	 * follows page order.
	 */
	private LinkedHashMap<Integer, String> lista_sezioni = new LinkedHashMap<Integer, String>();
	
	/**
	 * Guards Looper.prepare in getXMl so it runs at most once per process.
	 */
	static boolean prepared = false;
	
	public static boolean errore = false;
	/**
	 * Counts the updateProgressbar calls; the bar's max is 5.
	 */
	int progress = 0;
	
	
	public Timone(String testata, String data, String edizione, int sfoglio, final String artID, final LoaderSfoglio activity)
	{
		pagine = new Vector<Pagina>();
		interrupted = false;
		String timoneUrl = Config.GET_TIMONE;
		// Fetched remotely; 0 when the request or the JSON read fails.
		numSfogli = getNumSfogli();
		
		final ProgressBar progress = (ProgressBar) activity.findViewById(R.id.starter_progress);
		progress.setProgress(this.progress);
		progress.setMax(5);
				
		// Values go into the query unencoded: testata ABC, data 123 and edizione N give
		// ?testata=ABC&issue=123&edizione=N.
		timoneUrl += "?testata=" + testata + "&issue=" + data + "&edizione=" + edizione;

		//*********************caricamento timone********************
		File f = null;
		srcDir = FlipConfig.getSrcRoot(activity);
		// These statics must be set before getFolder and getFolderTimone, which build the path
		// from them.
		Timone.testata = testata;
		Timone.issue = data;
		Timone.edizione = edizione;
		Timone.versione = versione;
		
		if(!new File(getFolder()).exists())
			new File(getFolder()).mkdirs();
		
		try {
			f = new File(getFolderTimone() + "Timone.xml");
			
			// Empty on any failure; the write is then skipped, and an earlier Timone.xml, if
			// present, is parsed instead.
			String xml = getXMl(timoneUrl);
			if(!"".equals(xml))
			{
				if(!f.exists())
					f.createNewFile();
				
				// FileWriter truncates the file, so a fresh index fully replaces the cached one.
				BufferedWriter bos  = new BufferedWriter(new FileWriter(f));
				try {
					bos.write(xml);
				} finally {
					bos.close();
				}
			}
			
			if (f.exists() )
			{
				updateProgressbar(progress, activity);
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(f);
			    Element timone = (Element)doc.getElementsByTagName("timone").item(0);
			    // An error attribute on the root marks the issue as not loaded, and no pages are
			    // read.
			    if(timone.hasAttribute("error"))
			    {
			    	isLoaded = false;
			    }
			    else
			    {
			    	if(timone.getElementsByTagName("thumb").item(0) != null)
						urlCover = ((Element)doc.getElementsByTagName("timone").item(0)).getElementsByTagName("thumb").item(0).getTextContent();
			    	
			    	nPagine = Integer.parseInt(timone.getAttribute("totpgs"));
					
					if(nPagine != 0) {
						issue = timone.getAttribute("issue");
						// This assigns the edizione parameter, which shadows the static field. The
						// new value feeds the bookmark lookup and the cover filename, while
						// Timone.edizione keeps the requested value.
						edizione = timone.getAttribute("edizione");
						// data takes the server's issue value, which the bookmark and cover names
						// below then use.
						data = timone.getAttribute("issue");
						
						descTestata = timone.getElementsByTagName("testata").item(0).getTextContent();
						descrEdizione = timone.getElementsByTagName("edizione").item(0).getTextContent();
						descrIssue = timone.getElementsByTagName("issue").item(0).getTextContent();
						
						Sfogliatore.BOOKMARK_PAGE = Bookmark.caricaBookMark(testata, edizione, data, activity);;
					
						
						
						//*****************scarica arrichimenti***********************
						scaricaArrichimenti(activity);
						
						// Runs after scaricaArrichimenti has replaced the file at
						// pathArrichimenti.
						arrichimenti = Arrichimento.caricaArrichimenti();

						
						NodeList pages = doc.getElementsByTagName("pagina");
						
						/*****************cover************/
						String filename = FileUtility.getFolderCover(activity) + testata + "_" + edizione + "_" + data + "_low.jpg";
						// Placeholders are filled with the local values; the cover is downloaded
						// only when no cached file exists.
						String url = "http://tablet.publisher.example/2014/get_cover_arretrati.php?testata=@testata&issue=@issue&edizione=@edizione"
								.replaceAll("@testata", testata)
								.replaceAll("@issue", data)
								.replace("@edizione", edizione);

						if (!new File(filename).exists())
							Utility.download(url, filename, activity, activity.getPackageName());
						// decodeFile returns null when the file is missing or unreadable, which
						// leaves the ImageView empty.
						Bitmap b = BitmapFactory.decodeFile(filename);
						
						// Views may only be touched on the UI thread, so the bitmap is posted
						// there.
						activity.runOnUiThread(new Runnable() {
				          public void run() {
								ImageView cover = (ImageView) activity.findViewById(R.id.starter_cover);
								cover.setImageBitmap(b);
				           }
				        });
						updateProgressbar(progress, activity);

						//*********************Inserisco l'edicola nell'archivio******
						inserisciArchivio(activity);

						{
							//carico prima la pagina scelta dall'utente
							if(sfoglio > 0)
							{
								// sfoglio is 1-based. With sfoglio 3 and at least 3 pagina nodes,
								// node index 2 is rendered first, so the user's page is queued
								// before the preload.
								if(pages.getLength() >= sfoglio)
								{
									Pagina Pag = new Pagina(pages.item(sfoglio - 1));

									// The chosen page is saved with the flag set to true, like the
									// preloaded ones, and its geometry is loaded before it is
									// queued.
									Pag.SalvaPDF(activity, true);
									
									Pag.nomeFile_low = CodaRender.creaNomeFile(Pag);
									Pag.getXMLGeometrie(true);
									CodaRender.aggiungiPagina(Pag, activity);
									
								}
							}
							Pagina current_pagina;
							Pagina prev_pagina = null;
							for(int i = 0; i < pages.getLength(); i++)
							{
								Pagina Pag = new Pagina(pages.item(i));
								// Only the first NPAGINEPRELOAD pages pass true, matching the
								// preload block below.
								Pag.SalvaPDF(activity, i<FlipConfig.NPAGINEPRELOAD);
									
								Pag.nomeFile_low = CodaRender.creaNomeFile(Pag);
								current_pagina = Pag;
								
								// Salvataggio stringa sezione
								if(prev_pagina == null || prev_pagina.getSezione() == null)
								{
									// For sections A, A, B: page 1 is marked because there is no
									// previous page, page 2 matches A and is skipped, and page 3
									// differs and is marked. lista_sezioni therefore gets pages 1
									// and 3.
									Pag.setPrima_sezione(true);
									lista_sezioni.put(Pag.getnPagina(), Pag.getSezione());
								}
								
								else if(prev_pagina!= null && !prev_pagina.getSezione().equals(current_pagina.getSezione()))
								{
									Pag.setPrima_sezione(true);
									lista_sezioni.put(Pag.getnPagina(), Pag.getSezione());
								}
								
								prev_pagina = current_pagina;
								
								// Each preloaded page also advances the progress bar by one step.
								if(i<FlipConfig.NPAGINEPRELOAD)
								{
									Pag.getXMLGeometrie(true);
									CodaRender.aggiungiPagina(Pag, activity);
									updateProgressbar(progress, activity);
								}
								
								pagine.add(Pag);
								
								// Geometry is read at once for the page whose own number equals
								// sfoglio.
								if(Pag.getnPagina() == sfoglio)
								{
									Pag.LeggiGeometrie();
								}
								
								// The current page has already been added to pagine when the loop
								// stops.
								if(interrupted)
								{
									errore = true;
									break;
								}
								
							}
						}
						// Also reached after an interruption, so only errore tells a stopped load
						// apart from a complete one.
						isLoaded = true;
					}
					else
					{
						activity.runOnUiThread(new Runnable() {
							public void run() 
							{
								Toast.makeText(activity, "Errore durante l'apertura del numero.", Toast.LENGTH_SHORT).show();
							}
						});
						isLoaded = false;
					}
				}
			}
			else
			{	
				isLoaded = false;
			}
		}
		catch(javax.xml.parsers.ParserConfigurationException ex) {ex.printStackTrace();}
		catch(SAXException ex) {ex.printStackTrace();}
		catch(IOException ex){ex.printStackTrace();}
	}
	
	/**
	 * Increments the counter on the calling thread and posts the new value; ProgressBar clamps
	 * anything above max.
	 */
	public void updateProgressbar(final ProgressBar progress, final Activity activity)
	{
		this.progress += 1;
		activity.runOnUiThread(new Runnable() {
	          public void run() {
	        	  progress.setProgress(Timone.this.progress);  
	          }
	        });
	}
	
	/**
	 * Copies Configurazione.db from the assets into the application folder on first use, then
	 * returns the cached path.
	 */
	public static String getPathDBConfigurazione(Activity context){
		if(pathDBConfigurazione.equals(""))
		{
			pathDBConfigurazione = FileUtility.salvaAsset("Configurazione.db", FileUtility.getApplicationFolder(context), context);
		}
		return pathDBConfigurazione;
	}
	
	public void inserisciArchivio(Activity context) {
		SQLiteDatabase dbConfig = SQLiteDatabase.openDatabase(getPathDBConfigurazione(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		
		// Deleting first keeps a single row per testata, edizione and issue when the same issue is
		// loaded again.
		String queryDEL = "DELETE FROM downloadedIssues WHERE testata = ? AND edizione = ? AND issue = ?";
		dbConfig.execSQL(queryDEL, new String[] {testata, edizione, issue});
		
		// A null versione becomes empty, so every bound argument is a string.
		if (versione == null) versione = "";
		
		String queryINS = "INSERT INTO downloadedIssues(testata, testata_descrizione, issue, issue_descrizione, edizione, edizione_descrizione, versione, relayout) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
		// relayout is stored as 0 for each inserted issue.
		dbConfig.execSQL(queryINS, new String[] {testata, descTestata, issue, descrIssue, edizione, descrEdizione, versione, String.valueOf(0)});

		dbConfig.close();
	}
	
	// Scaricamento arrichimenti
	public static boolean scaricaArrichimenti(Activity context){
		boolean done = false;
		pathArrichimenti = getFolder() + "arrichimenti.xml";
		File arrichimenti = new File(pathArrichimenti);
		if (arrichimenti.exists()) {
			// The old file is renamed to a timestamped temp name and then deleted, which frees
			// pathArrichimenti before the new download.
			File temp = new File(getFolder() + System.currentTimeMillis() + ".temp");
			arrichimenti.renameTo(temp);
			temp.delete();
		}

		if(!Config.URL_GET_ARRICCHIMENTI.equals(""))
		{
			// Uses the static issue, testata and edizione, so it reflects the last values assigned
			// to them.
			String urlArrichimenti = Config.URL_GET_ARRICCHIMENTI.replaceAll("@ISSUE",  Timone.issue).replaceAll("@TESTATA", Timone.testata).replaceAll("@EDIZIONE", Timone.edizione);

			if(!new File(getFolder()).exists())
				new File(getFolder()).mkdirs();
				
				done =Utility.download(urlArrichimenti, pathArrichimenti, context, context.getPackageName());
		
		}
		else
			done = true;
		
		return done;

	}
	
	/**
	 * get() blocks until GetResponse finishes; any exception, including interruption, yields an
	 * empty string.
	 */
	public static String getXMl(String url)
	{
		try{
			if(!prepared){
				// Looper.prepare throws if the thread already has a Looper, hence the static flag.
				Looper.prepare();
				prepared = true;
			}
			
			GetResponse res = new GetResponse();
			
			return res.execute(new String[] {url}).get();
		} catch(Exception ex) {ex.printStackTrace(); return "";}
	}
	
	public static String getFolder()
	{
		// With srcDir /data, testata ABC, issue 123 and edizione N, this gives /data/ABC/123/N/;
		// the trailing slash lets callers append file names.
		return srcDir+"/"+testata+"/"+Timone.issue+"/"+edizione+"/";
	}
	
	public static String getFolderTimone()
	{
		// Same path as getFolder, so Timone.xml sits beside arrichimenti.xml.
		return srcDir+"/"+testata+"/"+Timone.issue+"/"+edizione+"/";
	}
	
	/**
	 * Returns the live map, so callers see and can change the constructor's data.
	 */
	public HashMap<Integer, String> getLista_sezioni()
	{
		return lista_sezioni;
	}
	
	private static int getNumSfogli(){
		int numSfogli = 0;
		JSONObject jsonObj = Utility.getJSONObjectFromUrl("http://tablet.publisher.example/2014/_adv/get_double_click_interstitial_config.php");
		if(jsonObj != null)
		{
			try {
				// Reads numSfogli.Android as a string and parses it; a missing key prints the
				// JSONException and leaves 0.
				numSfogli = Integer.valueOf(jsonObj.getJSONObject("numSfogli").getString("Android"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return numSfogli;
	}
}
