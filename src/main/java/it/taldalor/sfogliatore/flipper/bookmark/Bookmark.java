/*
 * Draws the bookmark ribbon on a page and stores bookmarks in the configuration SQLite database,
 * keyed by testata, edition and issue. The constructor sizes the ribbon images once from the
 * screen orientation. The static methods each open their own connection at
 * Timone.getPathDBConfigurazione and close it before returning, so callers hold no database state.
 */
package it.taldalor.sfogliatore.flipper.bookmark;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import it.taldalor.flipper.R;
import it.taldalor.sfogliatore.Timone;

public class Bookmark {

	/**
	 * Half-height copy of the ribbon, scaled in the constructor.
	 */
	private Bitmap bookmarkImage_notselected;
	private Bitmap bookmarkImage;
	
	//Mi permette di definire la dimensione del bookmark
	private int bookWidth;
	private int bookHeight;
	//Allows the bookmark's transparency
	private Paint bPaint_selected;
	private Paint bPaint;

	/**
	 * Alpha runs 0 to 255, so 230 draws the selected ribbon almost opaque and 100 draws it at
	 * about 40 percent.
	 */
	private static final int ALPHA_SELECTED = 230; 
	private static final int ALPHA = 100;
	
	public Bookmark(Activity activity) {
		bPaint_selected = new Paint();
		bPaint_selected.setAlpha(ALPHA_SELECTED);
		bPaint = new Paint();
		bPaint.setAlpha(ALPHA);

		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			bookWidth = (int) activity.getResources().getDimension(R.dimen.bookmark_sfogliatore_landscape);
	    	bookHeight = (int) activity.getResources().getDimension(R.dimen.bookmark_sfogliatore_landscape_h);
		}else{
			// Height comes from the landscape height dimension in both orientations; only the
			// width changes with orientation.
			bookHeight = (int) activity.getResources().getDimension(R.dimen.bookmark_sfogliatore_landscape_h);
			bookWidth = (int) activity.getResources().getDimension(R.dimen.bookmark_sfogliatore_port);
		}
		
		bookmarkImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.bookmark_pg);
		// The half-height copy is scaled from the decoded resource first, because the next line
		// replaces bookmarkImage with its full-size version.
		bookmarkImage_notselected = Bitmap.createScaledBitmap(bookmarkImage, bookWidth, bookHeight/2, false); 
		bookmarkImage = Bitmap.createScaledBitmap(bookmarkImage, bookWidth, bookHeight, false); 
	}
	
	/**
	 * Draws nothing unless selected is true. Even positions put the ribbon at the right edge,
	 * fine.x minus its width minus 10; with fine.x 800 and width 40 it lands at x 750. Odd
	 * positions put it 10 pixels right of inizio.x. In both cases offSetY is added to the y
	 * coordinate.
	 */
	public void disegnaBookmark(Canvas canvas, Point inizio, Point fine,boolean isSinglePage, int position, int i, boolean selected,int offSetY){
		if(selected){
			if(position%2==0){
				canvas.drawBitmap(selected ? bookmarkImage : bookmarkImage_notselected, (fine.x - bookmarkImage.getWidth() - 10), fine.y + offSetY, selected ? bPaint_selected : bPaint);
			}else{
				canvas.drawBitmap(selected ? bookmarkImage : bookmarkImage_notselected, inizio.x+10, inizio.y + offSetY, selected ? bPaint_selected : bPaint);
			}
		}
	}
	
	
	/**
	 * Returns the stored page number, or -1 when no row matches; limit 1 keeps only the first
	 * match if several exist.
	 */
	public static int caricaBookMark(String testata,String edizione,String issue,Activity activity){
		int returnValue = -1;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(activity), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		String query = "SELECT pagina FROM bookmark "
					 + "WHERE testata = ? "
					 + "AND edizione = ? "
					 + "AND issue = ? "
					 + "limit 1";
		// String.valueOf turns a null key into the text "null", so null keys match rows stored the
		// same way.
		Cursor c = db.rawQuery(query, new String[]{String.valueOf(testata), String.valueOf(edizione), String.valueOf(issue)});
		if(c!= null && c.moveToFirst()){
			returnValue = c.getInt(c.getColumnIndex("pagina"));
		}
		c.close();
		db.close();
		return returnValue;
	}
	
	
	/**
	 * Wraps inserisciBookmark and turns any exception into false.
	 */
	public static boolean salvaBookmark(Activity activity, String testata,String edizione,String issue,int nPagina){
		boolean esito = false;
		try{
			esito = inserisciBookmark(activity,testata,edizione,issue,nPagina);
		}catch (Exception e) {}
		return esito;
	}
	
	/**
	 * Se riesce a salvare ritorna vero.
	 */
	public static boolean inserisciBookmark(Activity activity, String testata,String edizione,String issue,int nPagina){
		boolean esito = false;
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(activity), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			String query= "INSERT INTO bookmark(testata,edizione,issue,pagina) " 
						+ "VALUES(?,?,?,?)";
			db.execSQL(query, new Object[]{String.valueOf(testata), String.valueOf(edizione), String.valueOf(issue), String.valueOf(nPagina)});
			db.close();
			esito = true;
		} catch (Exception e) {}
		return esito;
	}
	
	/**
	 * Counts the matching rows and returns true when the count is above zero.
	 */
	public static boolean existBookmark(Activity activity, String testata,String edizione,String issue){
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(activity), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		String query = "SELECT COUNT(*) as Conteggio FROM bookmark "
					 + "WHERE testata = ? "+
					 "AND edizione = ? "+
					 "AND issue = ?";
		
		boolean returnVal;
		Cursor c = db.rawQuery(query, new String[]{String.valueOf(testata), String.valueOf(edizione), String.valueOf(issue)});
		if(c != null){
			c.moveToFirst();
			if( c.getInt(c.getColumnIndex("Conteggio")) > 0){
				returnVal = true;
			}else{
				returnVal = false;
			}
		}else{
			returnVal =  false;
		}
		c.close();
		db.close();
		return returnVal;
	}
	
	/**
	 * Removes every row for the three keys; true means the statement ran without error, even if no
	 * row matched.
	 */
	public static boolean deleteBookmark(Activity activity, String testata,String edizione,String issue){
		boolean esito = false;
		try {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(Timone.getPathDBConfigurazione(activity), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			String query= "DELETE FROM bookmark " 
						+ "WHERE testata = ? "
						+ "AND edizione = ? "
						+ "AND issue = ?";
			db.execSQL(query, new Object[]{String.valueOf(testata), String.valueOf(edizione), String.valueOf(issue)});
			db.close();
			esito = true;
		} catch (Exception e) {}
		return esito;
	}
	
}
