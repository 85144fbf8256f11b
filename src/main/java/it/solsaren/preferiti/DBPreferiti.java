/*
 * Reads and deletes saved favourite articles in the preferiti table of the Configurazione.db
 * database. caricaHeaderPreferiti finds the distinct issue, edition and masthead groups, newest
 * issue first. caricaPreferiti(activity, header) fetches the rows of one group, and
 * caricaPreferiti(activity) joins everything into one flat list where each group's header object
 * is followed by its rows. Every method opens the database through getPathDB and closes it before
 * returning, so no connection is held between calls.
 */
package it.solsaren.preferiti;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.taldalor.sfogliatore.utility.FileUtility;
import it.solsaren.models.Preferito;

import java.util.LinkedList;

public class DBPreferiti {
	
    //file path DB
	public static String getPathDB(Activity activity) {
		// Every database call opens the file at the path FileUtility.salvaAsset returns for the
		// Configurazione.db asset and the application folder.
		return FileUtility.salvaAsset("Configurazione.db",FileUtility.getApplicationFolder(activity),activity);
	}
	
	public static LinkedList<Preferito> caricaPreferiti(Activity activity) {
		
		LinkedList<Preferito> preferiti = new LinkedList<Preferito>();
		//carico la lista degli headers
		LinkedList<Preferito> header_preferiti = caricaHeaderPreferiti(activity);
		
		if (header_preferiti!=null && header_preferiti.size()>0) {
			
			//ciclo gli headers e carico i preferti
			for(Preferito header_preferito : header_preferiti) {
				
				LinkedList<Preferito> row_preferiti = caricaPreferiti(activity, header_preferito);
				
				if (row_preferiti!=null && row_preferiti.size()>0)
				preferiti.addAll(row_preferiti);
			}
		}
		// Never null, and empty when nothing is saved; for example, two groups with 2 and 1 rows
		// give [header A, a1, a2, header B, b1], five items.
		return preferiti;
	}
	
	public static boolean deletePreferito(Activity activity,Preferito preferito) {
		  SQLiteDatabase dbConfigurazione = SQLiteDatabase.openDatabase(getPathDB(activity), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		  // All four keys must match, and every matching row is removed, not just one.
		  String sql = "DELETE FROM preferiti WHERE issue = ? AND testata = ? AND edizione = ? AND art_id = ?";
		  dbConfigurazione.execSQL(sql, new Object[] {preferito.getIssue(), preferito.getTestata(), 
			   preferito.getEdizione(), preferito.getArt_id()});
		  dbConfigurazione.close();
		  // True is returned whatever was deleted, even nothing; a database error comes out as an
		  // exception from execSQL instead.
		  return true;
	}
	
	public static LinkedList<Preferito> caricaHeaderPreferiti(Activity activity) {
    
		LinkedList<Preferito> preferiti = new LinkedList<Preferito>();
    
        SQLiteDatabase dbConfigurazione = SQLiteDatabase.openDatabase(getPathDB(activity), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
   
        // GROUP BY on all six columns yields one row per distinct combination, and the caller uses
        // each resulting Preferito as a group header.
        String select_query = "SELECT issue, issue_descrizione, edizione, edizione_descrizione, testata, testata_descrizione " +
        		"FROM preferiti group by issue, issue_descrizione, edizione, edizione_descrizione, " +
        		"testata, testata_descrizione " +
        		"ORDER BY issue DESC;";
        
        Cursor cursor = dbConfigurazione.rawQuery(select_query, null);
        
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Preferito preferito = Preferito.parsePreferito(cursor);
				preferiti.add(preferito);
			} while (cursor.moveToNext());
		}
        
		dbConfigurazione.close();
        cursor.close();

        return preferiti;
   }
	
   public static LinkedList<Preferito> caricaPreferiti(Activity activity,Preferito header_Preferito) {
    
	LinkedList<Preferito> preferiti = new LinkedList<Preferito>();
    
    SQLiteDatabase dbConfigurazione = SQLiteDatabase.openDatabase(getPathDB(activity), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    
    String select_query = "SELECT * FROM preferiti WHERE issue = ? AND edizione = ? AND testata = ?";
    
    Cursor cursor = dbConfigurazione.rawQuery(select_query, new String[] {
    		header_Preferito.getIssue(), header_Preferito.getEdizione(), header_Preferito.getTestata()});
    
	if (cursor != null && cursor.moveToFirst()) {
		
		// The header goes in only when the group has at least one row, so a group with no rows
		// adds nothing to the list.
		preferiti.add(header_Preferito);
		
		do {
			Preferito preferito = Preferito.parsePreferito(cursor);
			preferiti.add(preferito);
		} while (cursor.moveToNext());
	}
	
    dbConfigurazione.close();
    cursor.close();

    return preferiti;
   }
}
