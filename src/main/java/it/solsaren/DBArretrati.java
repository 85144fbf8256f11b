/*
 * Keeps a local arretrati table through SQLiteOpenHelper and fills it from an XML file.
 * parseArretrati parses the file, empties the table, then inserts one row for each edizione
 * element found under an issue inside an issues element. The read methods turn the rows back into
 * a flat header-and-edition menu and into per-issue maps. Each instance method opens the database
 * with getWritableDatabase and closes it before returning. The queries sort by the autoincrement
 * id, tying results to insertion order.
 */
package it.solsaren;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import it.solsaren.models.Edizione;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DBArretrati extends SQLiteOpenHelper{
	
	/**
	 * Raising this number makes onUpgrade drop and recreate the table, so every stored row is lost
	 * until parseArretrati runs again.
	 */
	private static final int DATABASE_VERSION	= 2;
	private static final String DATABASE_NAME	= "arretrati";
	private static final String TABELLA  		= "arretrati";
	
	private static final String TAG = "DBArretrati";
	
	public DBArretrati(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is AUTOINCREMENT, and the ORDER BY id clauses below rely on it to keep rows in the
		// order parseArretrati inserted them.
		String create_db = 
			"CREATE TABLE arretrati ("
			+" 		id                   INTEGER PRIMARY KEY AUTOINCREMENT,"
			+"		testata              TEXT,"
			+"		testata_desc         TEXT,"
			+"		issue                TEXT,"
			+"		issue_desc           TEXT,"
			+"		edizione             TEXT,"
			+"		edizione_descrizione TEXT"
			+"		);";
		// Eseguo la query
		db.execSQL(create_db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Ignores both version numbers: every upgrade discards all rows and leaves refilling to
		// the next parseArretrati.
		db.execSQL("DROP TABLE IF EXISTS arretrati");
		onCreate(db);
	}
	
	/**
	 * Removes every row. Because of AUTOINCREMENT, SQLite does not reuse earlier ids, so ids keep
	 * rising after a clear instead of restarting.
	 */
	public boolean clearArretrati(){
		// Apri il database
		SQLiteDatabase db = getWritableDatabase();
		// Query database
		String delete_query = "DELETE FROM arretrati";
		// Eseguo la query
		db.execSQL(delete_query);
		db.close();
		return true;
	}
	
	/**
	 * A null argument is stored as SQL NULL through ContentValues. parseArretrati passes attribute
	 * text, which is empty rather than null when missing.
	 */
	public boolean addArretrato(String testata, String testata_desc, String issue, 
			String issue_desc, String edizione, String edizione_descrizione){
		// Apri il database
		SQLiteDatabase db = getWritableDatabase();
		// Definisci i parametri
		ContentValues values = new ContentValues();
		values.put("testata", testata);
		values.put("testata_desc", testata_desc);
		values.put("issue", issue);
		values.put("issue_desc", issue_desc);
		values.put("edizione", edizione);
		values.put("edizione_descrizione", edizione_descrizione);
		// Inserisci
		db.insert(TABELLA, null, values);
		db.close();
		return true;
	}
	
	/**
	 * Emits each testata as a header followed by its editions, in the same flat shape as
	 * DBArchivio.getMenu. Since id is not grouped, SQLite orders each group by the id of one of
	 * its rows.
	 */
	public LinkedList<Edizione> get_menu(){
		LinkedList<Edizione> edizioni = new LinkedList<Edizione>();
		// Apri il database
		SQLiteDatabase db = getWritableDatabase();
		// Query database
		String select_query = "SELECT testata, testata_desc FROM arretrati GROUP BY testata, testata_desc ORDER BY id";
		// Eseguo la query
		Cursor cursor = db.rawQuery(select_query, null);
		// Popolo se necessario
		if (cursor != null) {
			if(cursor.moveToFirst()){
				do {
					// Recupero i dati
					Edizione edizione = new Edizione();
					edizione.setCodice(cursor.getString(cursor.getColumnIndex("testata")));
					edizione.setDescrizione(cursor.getString(cursor.getColumnIndex("testata_desc")));
					edizione.setHeader(true);
					edizioni.add(edizione);
					for(Edizione edizione_issue : getEdizioni(edizione.getCodice()))
						edizioni.add(edizione_issue);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();
		return edizioni;
	}
	
	/**
	 * String.valueOf sends a null testata to the query as the text "null", while setCodice_testata
	 * stores the argument unchanged.
	 */
	public LinkedList<Edizione> getEdizioni(String testata){

		LinkedList<Edizione> edizioni = new LinkedList<Edizione>();
		// Apri il database
		SQLiteDatabase db = getWritableDatabase();
		// Query database
		String select_query = "SELECT edizione, edizione_descrizione FROM arretrati WHERE testata = ?"
				+ " GROUP by edizione, edizione_descrizione ORDER BY id";
		// Eseguo la query
		Cursor cursor = db.rawQuery(select_query, new String[]{String.valueOf(testata)});
		// Popolo se necessario
		if (cursor != null) {
			if(cursor.moveToFirst()){
				do {
					// Recupero i dati
					Edizione edizione = new Edizione();
					edizione.setCodice(cursor.getString(cursor.getColumnIndex("edizione")));
					edizione.setDescrizione(cursor.getString(cursor.getColumnIndex("edizione_descrizione")));
					edizione.setCodice_testata(testata);
					edizioni.add(edizione);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();
		return edizioni;
	}

	/**
	 * testata must be non-null because testata.equals is called on it; unlike DBArchivio.getIssue
	 * there is no fallback code.
	 */
	public LinkedList<HashMap<String, String>> getIssue(String testata, String edizione, String descrizione){
		LinkedList<HashMap<String, String>> arretrati = new LinkedList<HashMap<String,String>>();
		// Apri il database
		SQLiteDatabase db = getWritableDatabase();
		// Query database
		String select_query = "SELECT issue, issue_desc, edizione, testata, testata_desc FROM arretrati WHERE "
		+ "testata = ?"
		+ " AND edizione = ?"
		+ " GROUP BY issue, issue_desc, edizione, testata, testata_desc ORDER BY id";
		// GROUP BY over the five selected columns merges rows that differ only in
		// edizione_descrizione, which is not selected, into one map.
		String[] select_args = new String[]{testata, String.valueOf(edizione)};
		// For ILS only, issue_desc must also equal descrizione. For example, testata ILS, edizione
		// E and descrizione d return just the issues of E described as d.
		if(testata.equals("ILS")) {
			select_query = "SELECT issue, issue_desc, edizione, testata, testata_desc FROM arretrati WHERE "
				+ "testata = ?"
				+ " AND edizione = ?"
				+ " AND issue_desc = ?"
				+ " GROUP BY issue, issue_desc, edizione, testata, testata_desc ORDER BY id";
			select_args = new String[]{testata, String.valueOf(edizione), String.valueOf(descrizione)};
		}
		// Eseguo
		Cursor cursor = db.rawQuery(select_query, select_args);
		// Popolo se necessario
		if (cursor != null) {
			if(cursor.moveToFirst()){
				do {
					// Recupero i dati
					HashMap<String, String> arretrato = new HashMap<String, String>();
					String issue = cursor.getString(cursor.getColumnIndex("issue"));
					arretrato.put("issue", issue);
					arretrato.put("issue_desc", cursor.getString(cursor.getColumnIndex("issue_desc")));
					arretrato.put("edizione", cursor.getString(cursor.getColumnIndex("edizione")));
					arretrato.put("testata", cursor.getString(cursor.getColumnIndex("testata")));
					arretrato.put("testata_desc", cursor.getString(cursor.getColumnIndex("testata_desc")));
					arretrati.add(arretrato);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		db.close();
		return arretrati;
	}

	/***************************************** PARSER ARRETRATI ********************************************/
	
	public static boolean parseArretrati(Context context, String fileArretrati){
		// Database arretrati
		DBArretrati dbArretrati = new DBArretrati(context);
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Parsing comes before clearArretrati, so a file that cannot be read or parsed throws
			// here and leaves the previous rows in place.
			Document document = db.parse(new File(fileArretrati)); 
			// Recupero le testate
			NodeList node_testate = document.getElementsByTagName("issues");
			Log.e("NodeCount: ", node_testate.getLength() + "");
			// Reinizializzo la tabella
			dbArretrati.clearArretrati();
			// Per ogni testata
			for(int i_testate = 0; i_testate < node_testate.getLength(); i_testate++){
				Log.e("NodeName: ", node_testate.item(i_testate).getNodeName());
				// Recupero la testata
				Element element_testata = (Element) node_testate.item(i_testate);
				// Recupero l'header
				String testata 		= element_testata.getAttribute("testata");
				String testa_desc	= element_testata.getAttribute("testata_descr");
				// Elenco degli issue
				NodeList node_issues = element_testata.getElementsByTagName("issue");
				// getElementsByTagName searches all descendants, so issue and edizione elements
				// are found at any depth below their parent. A missing attribute reads as an empty
				// string, and that string is what gets stored.
				for(int i_issues = 0; i_issues < node_issues.getLength(); i_issues++){
					// Recupero l'issue
					Element element_issue = (Element) node_issues.item(i_issues);
					// Prendo l'id
					String issue = element_issue.getAttribute("id");
					// Prendo il nome
					String issue_descrizione = element_issue.getAttribute("descrizione");
					// Prendo le edizioni
					NodeList node_edizioni = element_issue.getElementsByTagName("edizione");
					for(int i_edizioni = 0; i_edizioni < node_edizioni.getLength(); i_edizioni++){
						// Recupero l'edizione
						Element element_edizione = (Element) node_edizioni.item(i_edizioni);
						// Prendo il codice
						String edizione = element_edizione.getAttribute("codice");
						// Prendo la descrizione
						String edizione_descrizione = element_edizione.getAttribute("descrizione");
						// Per ILM escludo le edizioni MAC e SPE
						if(testata.equals("ILM")){
							// Example: an ILM issue listing CIT, MAC and SPE yields one row, for
							// CIT; any other testata keeps all its edizioni.
							if(!(edizione.equals("MAC") || edizione.equals("SPE")))
								dbArretrati.addArretrato(testata, testa_desc, issue, issue_descrizione, edizione, edizione_descrizione);
						}
						else dbArretrati.addArretrato(testata, testa_desc, issue, issue_descrizione, edizione, edizione_descrizione);

					}
				}
			}
			// Reached only after every element is processed; the catch blocks instead fall through
			// to closing the helper and returning false.
			return true;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		dbArretrati.close();
		return false;
	}

}
