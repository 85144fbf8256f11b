/*
 * Sends app usage events (action, detail, edition, page, article id, user id) to a tracking web
 * service and keeps them in a queue while the device is offline. The single instance returned by
 * getInstance is a thread that starts itself and drains the shared queue whenever the device is
 * online, handing each event to its own AsyTrackExecutor task. executeTrack sends at once when
 * online, otherwise queues the event and writes the queue to storage. startTrack reloads the saved
 * queue and stopTrack saves it or deletes the file. The coda list is read and replaced both by
 * caller threads and by run.
 */
package it.solsaren.android.track;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import it.taldalor.sfogliatore.utility.UUIDHandler;
import it.solsaren.android.utils.SDCardUtils;
import it.solsaren.android.utils.SystemUtilis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpVersion;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyTrack extends Thread{
	//constant for values field EV (events)
	public static String EDICOLA_EV = "EDICOLA";
	public static String ARTICOLO_EV = "ARTICOLO";
	public static String ARTICOLOWEB_EV = "ARTICOLOWEB";
	public static String MENU_EV = "MENU";
	public static String ARRICCHIMENTO_EV = "ARRICCHIMENTO";
	public static String SFOGLIATORE_EV = "SFOGLIO";

	//constant for values field DETAILS (eventes details)
	public static String ARCHIVIO_DET = "ARCHIVIO";
	public static String PREFERITI_DET = "PREFERITI";
	public static String PROFILO_DET = "PROFILO";
	public static String GUIDA_DET = "GUIDA";
	public static String PAGINA_DET = "PAGINA";
	public static String SPECIALE_DET = "SPECIALE";
	public static String INFO_DET = "INFO";
	public static String CERCA_DET ="CERCA";
	public static String NEWS_DET ="NEWS";
	public static String MULTIMEDIA_DET ="MULTIMEDIA";
	public static String FLASH_DET ="FLASH";
	public static String METEO_DET ="METEO";
	public static String OROSCOPO_DET ="OROSCOPO";
	public static String BORSA_DET="BORSA";
	public static String VIDEO_DET="VIDEO";
	public static String LINK_DET="LINK";
	public static String FOTO_DET="FOTO";
	
	/**
	 * Assigned by the constructor itself, so every later getInstance call returns this
	 * already-started thread.
	 */
	static AsyTrack _INSTANCE = null;
	// string of URL to server
	String url = "http://shop.newspaper.example/php/WS/tracking.php";//production server
	String url_test = "http://203.0.113.10/php/WS/tracking.php";//test server 

	//constant of webservice params
	final boolean STAGE = false;
	final String UUID_CED = "uuid"; 
	final String EDIZIONE_CED = "edizione"; 
	final String HASH_CED = "hash"; 
	final String ACTIION_CED = "azione"; 
	final String DETAILS_CED = "dettaglio";
	final String APP_CED 		= "app";
	final String USERID_CED 		= "userid";
	final String NUM_PAG_CED = "numero_pagina";
	final String ID_ART_CED = "id_articolo";
	/**
	 * Prefix of the request body, giving "param=" followed by the encoded JSON.
	 */
	final String PARAM_STRINGCED = "param=";

	//coda dei track in attesa di arrivare al server
	ArrayList<Track> coda = null;
	/**
	 * Counts executeTrack calls since the last save to file and is reset only after a successful
	 * save.
	 */
	int countTrack=0; 
	/**
	 * With 1, saving starts from the second offline call, because the check is countTrack >
	 * MIN_COUNT.
	 */
	int MIN_COUNT=1; //numero dei track in cosa da cui comincio a salvare

	//controllo ogni 10 min se è arrivata la connessione
	int processa_count=0;
	/**
	 * Once more than 50 queued tracks have been sent in a row (the 51st), run pauses for 10
	 * minutes.
	 */
	int MIN_processa_count=50;//numero di invii dopo cui faccio una pausa di 10 min



	Context c;	
	/**
	 * Starting the thread here means run begins polling coda as soon as the instance exists.
	 */
	private AsyTrack(Context c){
		this.c = c;
		coda= new ArrayList<Track>();
		countTrack=0;
		_INSTANCE=this;
		start();
	}

	/**
	 * An existing instance is returned as is, and the Context passed to later calls is ignored.
	 */
	public static AsyTrack getInstance(Context c) {
		return (_INSTANCE == null)?
				new AsyTrack(c)
				:_INSTANCE;
	}

	/*-----------------------------------------------------*/
	/*----------------Inizio delle operazioni relative al track nel DB------------------*/
	/*-----------------------------------------------------*/	

	//aggiungi track alla coda
	private void  addtoqueue(String azione,String dettaglio, String edizione,String numpagina, String artid,String userId){
		// Only appends in memory; persistence happens in executeTrack or stopTrack.
		Track t = new Track(azione, dettaglio, edizione, numpagina, artid,userId);
		coda.add(t);
	}	

	public void startTrack(){
		System.out.println("chiamato startTrack");
		try {
			// Replaces the whole queue with the file's content; when there is no file, the
			// FileNotFoundException is caught below and coda keeps its previous list.
			coda=SDCardUtils.getTrack(c);
			System.out.println("coda track e' "+coda);
		} catch (IOException e) {
			e.printStackTrace();
		}
	};

	public void stopTrack(){
		System.out.println("chiamato stopTrack");
		try {
			// An empty queue deletes the file, so a later startTrack does not reload tracks that
			// were already sent.
			if(coda!=null && !coda.isEmpty() && coda.size()>0 ){
				System.out.println("scrivo file track");
				SDCardUtils.saveTrack(c, coda);
			}else{
				SDCardUtils.deleteTrack(c);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}



	/**
	 * params must hold six Strings in this order: action, detail, edition, page, article id, user
	 * id. Fewer elements throw ArrayIndexOutOfBoundsException and other types throw
	 * ClassCastException.
	 */
	public void executeTrack(Object... params) {
		countTrack++;//track ricevuti dall'ultimo salvataggio su file

		String azione = (String) params[0];
		String dettaglio = (String) params[1];
		String edizione = (String) params[2];
		String numpagina = (String) params[3];
		String artid = (String) params[4];
		String userID = (String) params[5];

		boolean isOnline = SystemUtilis.isOnline(c);
		if(!isOnline){
			System.out.println("aggiunto track in coda");

			this.addtoqueue(azione, dettaglio, edizione, numpagina, artid,userID);
		}else{		
			// When online, the event goes straight to a new task and never enters the queue.
			AsyTrackExecutor t = new AsyTrackExecutor();
			t.execute(azione,dettaglio,edizione,numpagina,artid,userID);
		}


		// Connectivity is checked again here. Example: the first offline call leaves countTrack at
		// 1 and saves nothing; the second makes it 2 > 1, writes the whole queue and resets the
		// counter.
		if(countTrack>MIN_COUNT && !SystemUtilis.isOnline(c))
			try {	
				System.out.println("scrivo file track");
				SDCardUtils.saveTrack(c, coda);
				countTrack=0;

			} catch (IOException e) {
				e.printStackTrace();
			}

	}


	//registro su server
	public void run(){
		AsyTrackExecutor asytr=null;

		// Loops until the thread sees its interrupted flag.
		while( !interrupted() ){
			if(coda!=null && !coda.isEmpty() && coda.size()>0 && SystemUtilis.isOnline(c)){	
				processa_count++;		
				// Takes the oldest track first, so events reach the server in the order they were
				// queued.
				Track t = coda.remove(0);
				String m_azione=t.getAzione();
				String m_dettaglio=t.getDettaglio();
				String m_edizione=t.getEdizione();	
				
				asytr = new AsyTrackExecutor();					
				asytr.execute(m_azione,m_dettaglio,m_edizione,t.getNumPag(),t.getArtId(),t.getUserId());
				
				// When the last queued track has been handed off, the backup file is removed.
				if(coda!=null && coda.isEmpty() && coda.size()<1){
					SDCardUtils.deleteTrack(c);
				}
				
				// The counter is reset before the 600000 ms (10 minute) sleep; below the limit,
				// sends are spaced 500 ms apart.
				if(processa_count>MIN_processa_count){
					try {
						processa_count = 0;
						Thread.sleep(600000);//lo testo ogni 10min
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}else{
				// An empty queue or no connection makes the loop check again after 10 minutes.
				try {
					Thread.sleep(600000);//lo testo ogni 10min
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// On exit, only the last task started is cancelled.
		if(asytr!=null && !asytr.isCancelled()){
			asytr.cancel(true);
		}
	}//fine run

	// creazione del JSON da passare al server
	private JSONObject createJsontoServer(String userId,String azione,String dettaglio,String edizione,String pagina,String idart){
		// The hash and the uuid are sent as returned: the whole JSON is encoded as the form value.
		String hashtosend=UUIDHandler.getHash(c);
		// Null arguments get defaults: edition "ALL", and userid, numero_pagina and id_articolo
		// "0". The app field is the package name. The method returns null if a put throws
		// JSONException.
		String uuid = UUIDHandler.getIdentifier(c);

		JSONObject request = new JSONObject();
		try {
			request.put("uuid", uuid);
			request.put("edizione", (edizione==null)?"ALL":edizione);
			request.put("hash", hashtosend);
			request.put("azione", azione);
			request.put("userid", (userId==null)?"0":userId);
			request.put("dettaglio", dettaglio);
			request.put("app", c.getPackageName());
			request.put("numero_pagina", (pagina==null)?"0":pagina);
			request.put("id_articolo", (idart==null)?"0":idart);
			return request;
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
	}
	
	//classe interna che esegue l'asynctask che si preoccupa di scrivere al server
	class AsyTrackExecutor extends AsyncTask{

		/**
		 * Builds the JSON for the six params, writes "param=" plus its URI-encoded text as the
		 * request body, then reads the response code and, for HTTP 200, the body. Errors are
		 * printed and the result is always null.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			HttpURLConnection connection = null;
			if(!isCancelled()){
				String m_azione=(String) params[0];
				String m_dettaglio=(String) params[1];
				String m_edizione=(String) params[2];
				String m_pagina=(String) params[3];
				String m_idart=(String) params[4];
				String m_userID=(String) params[5];
				JSONObject json = createJsontoServer(m_userID,m_azione, m_dettaglio, m_edizione,m_pagina,m_idart);
				// Uri.encode percent-encodes the JSON text so that its quotes, braces and
				// ampersands fit in a form value.
				String parameters = PARAM_STRINGCED+Uri.encode(json.toString());
				try{
					URL _url = new URL(url);
					connection = (HttpURLConnection)
					_url.openConnection();
					connection.setRequestMethod("GET");

					// Waits 5 seconds to connect and 6 seconds per read before it fails with an
					// exception.
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(6000);
					connection.setRequestProperty("Cache-Control","no-cache");
					connection.setRequestProperty("Pragma", "no-cache");

					connection.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");


					connection.setRequestProperty("If-Modified-Since", "-1");
					connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    connection.setRequestProperty("http.protocol.version", "" + HttpVersion.HTTP_1_0);
					System.out.println(connection.getRequestProperties());

					OutputStreamWriter request = new OutputStreamWriter(connection.getOutputStream());
					request.write(parameters);
					request.flush();
					request.close();

				}catch (Exception e){
					e.printStackTrace();
				} 

				String line;
				StringBuffer response = new StringBuffer(); 

				try{

					// Reading the response code completes the request. Any failure, including one
					// from the connection setup above, ends in the catch below.
					int status = connection.getResponseCode();

					System.out.println(connection.getHeaderFields());

					// Only a 200 response has its body read, with its lines joined by '\r'.
					if (status == HttpURLConnection.HTTP_OK){
  						InputStream is = connection.getInputStream();
						BufferedReader rd = new BufferedReader(new InputStreamReader(is));
						while((line = rd.readLine()) != null){
							response.append(line);
							response.append('\r');
						}
						rd.close();
						is.close();
					}

				}catch (Exception e){
					e.printStackTrace();
				}
                	}
			return null;
		}

	}


}
