/*
 * Reads and edits the downloadedIssues table of a SQLite database whose path comes from
 * FileUtility.salvaAsset for the asset name Configurazione.db. Every other method calls getPathDB,
 * so salvaAsset runs on each call, then opens its own connection and closes it before returning.
 * getMenu builds a flat list in which each testata is a header Edizione followed by its editions
 * from getEdizioni. getIssue returns one map per issue row, and isIssueInArchivio and deleteIssue
 * test or remove one testata, edizione and issue combination.
 */
package it.solsaren;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.taldalor.sfogliatore.utility.FileUtility;
import it.solsaren.models.Edizione;

import java.util.HashMap;
import java.util.LinkedList;

public class DBArchivio {
	
	public static String getPathDB(Activity context){
		
		// Nome del database da salvare su memoria
		String database_salvato = "Configurazione.db";
		
		// Salvo il database
		return FileUtility.salvaAsset(database_salvato, FileUtility.getApplicationFolder(context), context);
		
		
	}
	
	/**
	 * For example, testata A with editions X and Y and testata B with Z gives [A header, X, Y, B
	 * header, Z]. Headers carry the testata code and description with setHeader(true), and
	 * editions carry codice_testata instead. Grouping on both code and description means one code
	 * stored with two descriptions yields two headers.
	 */
	public static LinkedList<Edizione> getMenu(Activity activity){
		
		// Apro il database
		SQLiteDatabase dbConfigurazione = SQLiteDatabase.openDatabase(getPathDB(activity), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		
		LinkedList<Edizione> edizioni = new LinkedList<Edizione>();
		// Query database
		String select_query = "SELECT testata, testata_descrizione FROM downloadedIssues GROUP BY testata, testata_descrizione";
		// Eseguo la query
		Cursor cursor = dbConfigurazione.rawQuery(select_query, null);
		if (cursor != null) {
			// Popolo il contenuto
			if(cursor.moveToFirst()){
				do {
					// Creo un'edizione
					Edizione edizione = new Edizione();
					edizione.setCodice(cursor.getString(cursor.getColumnIndex("testata")));
					edizione.setDescrizione(cursor.getString(cursor.getColumnIndex("testata_descrizione")));
					edizione.setHeader(true);
					// The header goes in before its editions. getEdizioni then opens a second
					// connection to the same file while this cursor is still open.
					edizioni.add(edizione);
					// Recupero le edizioni
					for(Edizione edizione_issue : getEdizioni(activity, edizione.getCodice()))
						edizioni.add(edizione_issue);
				} while (cursor.moveToNext());
			}
		}
		// Chiudo
		if ((cursor != null) && (!cursor.isClosed())) {
			cursor.close();
		}
		if(dbConfigurazione.isOpen())
			dbConfigurazione.close();
		return edizioni;
	}
	
	/**
	 * String.valueOf turns a null argument into the text "null", so the statement still runs and
	 * matches only rows holding that text. The result is true whether or not a row was deleted.
	 */
	public static boolean deleteIssue(Activity activity, String testata, String edizione, String issue){
		// Apro il database
		SQLiteDatabase db = SQLiteDatabase.openDatabase(getPathDB(activity), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		// Elimino
		db.execSQL("DELETE FROM downloadedIssues WHERE testata = ? AND edizione = ? AND issue = ?",
				new Object[]{String.valueOf(testata), String.valueOf(edizione), String.valueOf(issue)});
		// Chiudo
		db.close();
		return true;
	}
	
	public static boolean isIssueInArchivio(Activity activity, String testata, String edizione, String issue){
		// Apro il database
		SQLiteDatabase db = SQLiteDatabase.openDatabase(getPathDB(activity), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		// Query database
		String select_query = "SELECT * FROM downloadedIssues WHERE testata = ? AND edizione = ? AND issue = ?";
		// Eseguo la query
		Cursor cursor = db.rawQuery(select_query,
				new String[]{String.valueOf(testata), String.valueOf(edizione), String.valueOf(issue)});
		// Becomes true as soon as one matching row exists; duplicate rows do not change the
		// answer.
		boolean result = false;
		if(cursor != null && cursor.moveToFirst())
			result = true;
		cursor.close();
		db.close();
		return result;
	}
	
	
	public static LinkedList<HashMap<String, String>> getIssue(
			Activity activity,
			String testata, 
			String edizione, 
			String descrizione){
		LinkedList<HashMap<String, String>> arretrati = new LinkedList<HashMap<String,String>>();
		// Apro il database
		SQLiteDatabase db = SQLiteDatabase.openDatabase(getPathDB(activity), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		// Query database
		if(testata == null) testata = "ILM";
		if(edizione == null) edizione = "CIT";
		String select_query = "SELECT * FROM downloadedIssues WHERE testata = ? AND edizione = ? ORDER BY issue DESC";
		String[] select_args = new String[]{testata, edizione};
		// For ILS the query adds a match of edizione_descrizione against descrizione and drops
		// ORDER BY, so row order is left to SQLite. Other testate come sorted by issue in
		// descending order.
		if("ILS".equals(testata)) {
			select_query = "SELECT * FROM downloadedIssues WHERE testata = ? AND edizione = ? AND edizione_descrizione = ?";
			select_args = new String[]{testata, edizione, String.valueOf(descrizione)};
		}
		// Eseguo la query
		Cursor cursor = db.rawQuery(select_query, select_args);
		// Popolo se necessario
		if (cursor != null) {
			if(cursor.moveToFirst()){
				do {
					// Recupero i dati
					HashMap<String, String> arretrato = new HashMap<String, String>();
					arretrato.put("issue", cursor.getString(cursor.getColumnIndex("issue")));
					// Map keys differ from column names: issue_descrizione becomes issue_desc and
					// testata_descrizione becomes testata_desc, while edizione_descrizione keeps
					// its name.
					arretrato.put("issue_desc", cursor.getString(cursor.getColumnIndex("issue_descrizione")));
					arretrato.put("edizione_descrizione", cursor.getString(cursor.getColumnIndex("edizione_descrizione")));
					arretrato.put("edizione", cursor.getString(cursor.getColumnIndex("edizione")));
					arretrato.put("testata", cursor.getString(cursor.getColumnIndex("testata")));
					arretrato.put("testata_desc", cursor.getString(cursor.getColumnIndex("testata_descrizione")));
					arretrati.add(arretrato);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();
		
		return arretrati;
		
	}
	
	
	/**
	 * Each distinct pair of edizione code and description under the testata becomes one entry, so
	 * a code stored with two descriptions appears twice.
	 */
	public static LinkedList<Edizione> getEdizioni(Activity context, String testata){
		// Apro il database
		SQLiteDatabase dbConfigurazione = SQLiteDatabase.openDatabase(getPathDB(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		
		LinkedList<Edizione> edizioni = new LinkedList<Edizione>();
		// Query database
		String select_query = "SELECT edizione, edizione_descrizione FROM downloadedIssues WHERE testata = ? GROUP by edizione, edizione_descrizione";
		// Eseguo la query
		Cursor cursor = dbConfigurazione.rawQuery(select_query, new String[]{testata});
		if (cursor != null) {
			// Popolo il contenuto
			if(cursor.moveToFirst()){
				do {
					// Creo un'edizione
					Edizione edizione = new Edizione();
					edizione.setCodice(cursor.getString(cursor.getColumnIndex("edizione")));
					edizione.setDescrizione(cursor.getString(cursor.getColumnIndex("edizione_descrizione")));
					edizione.setCodice_testata(testata);
					edizioni.add(edizione);
				} while (cursor.moveToNext());
			}
		}
		// Chiudo
		if ((cursor != null) && (!cursor.isClosed())) {
			cursor.close();
		}
		dbConfigurazione.close();
		return edizioni;
	}

}
