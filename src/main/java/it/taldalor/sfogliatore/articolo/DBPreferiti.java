/*
 * Static helpers over the preferiti table of the configuration database, whose path Timone
 * supplies. salvaPreferito inserts an article together with its issue, testata and edition data.
 * isPreferito checks whether a row with the same issue, testata, edizione and art_id already
 * exists. Each call opens the database, runs one statement and closes it, so no connection is kept
 * between calls. salvaPreferito does not check for duplicates, so callers can use isPreferito
 * first.
 */
package it.taldalor.sfogliatore.articolo;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.timone.articoli.Articolo;

public class DBPreferiti {

    /* Salvataggio articolo preferito */

    public static boolean salvaPreferito(Activity activity,
                                         Articolo articolo,
                                         String pagina,
                                         String issue,
                                         String issue_descrizione,
                                         String testata,
                                         String testata_descrizione,
                                         String edizione,
                                         String edizione_descrizione) {

        // Any failure, from opening the database to running the insert, is swallowed and reported
        // only as false. esito becomes true only after execSQL returns.
        boolean esito = false;
        try {
            // With only NO_LOCALIZED_COLLATORS the database opens read-write and is not created if
            // missing. The file must already exist and contain a preferiti table.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(activity), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            String querySEL3 = "INSERT INTO preferiti(issue, issue_descrizione, testata, testata_descrizione, edizione, edizione_descrizione, pagina, art_id, sezione, occhiello, titolo, sottotitolo, firma, testo) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            try {
                // The values bind to the fourteen columns in the listed order. sezione is always
                // stored as an empty string.
                db.execSQL(querySEL3, new Object[]{
                        issue,
                        issue_descrizione,
                        testata,
                        testata_descrizione,
                        edizione,
                        edizione_descrizione,
                        pagina,
                        articolo.getId(),
                        "",
                        articolo.getOcchiello(),
                        articolo.getTitolo(),
                        articolo.getSottotitolo(),
                        articolo.getFirma(),
                        articolo.getTesto()
                });
            } finally {
                db.close();
            }

            esito = true;
        } catch (Exception e) {}
        return esito;
    }

    /* Controlla se un articolo è già contenuto nei preferiti */

    public static boolean isPreferito(Activity activity, String issue, String testata, String edizione, String art_id) {
        boolean esito = false;
        // Unlike salvaPreferito, failures here are not caught: an open or query error propagates
        // to the caller. The database is opened before the try, so a failed open leaves nothing to
        // close.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(activity), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        String querySEL = "SELECT COUNT(*) as Conteggio FROM preferiti WHERE issue = ? AND testata = ? AND edizione = ? AND art_id = ?";
        try {
            Cursor c = db.rawQuery(querySEL, new String[]{issue, testata, edizione, art_id});

            if (c != null && c.moveToFirst()) {
                int conteggio = c.getInt(c.getColumnIndex("Conteggio"));
                // COUNT(*) returns exactly one row, so any match gives true. For example, two
                // saved copies of the same article give a count of 2 and still return true.
                esito = conteggio > 0;
            }
            if (c != null) c.close();

        } finally {
            db.close();
        }

        return esito;
    }

}
