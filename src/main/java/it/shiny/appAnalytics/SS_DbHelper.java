/*
 * Wraps one SQLite database holding a web, a log and a system table. Its public methods open a
 * connection for each call and close it before returning, except the three Cursor getters, which
 * leave it open on success so the cursor stays readable. Tables are not built in onCreate; each is
 * created by its init method, and each insert method first checks through existTable that its
 * table exists. The public insert and remove methods open the writable database and pass it to the
 * protected db* methods, which wrap their statements in their own transaction. The system table
 * works as a key–value store, read back by getSystemData and getSystemValue.
 */
package it.shiny.appAnalytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SS_DbHelper extends SQLiteOpenHelper {

	/**
	 * Used only to read the list of database files in listDB and the existDB methods.
	 */
	private Context context;
	/**
	 * Holds the same name given to SQLiteOpenHelper; getDatabaseName returns it and existDB()
	 * looks it up among the context's database files.
	 */
	private String databaseName;

	/**
	 * onUpgrade is empty, so raising this number runs no migration and changes no table.
	 */
	private static final int SCHEMA_VERSION = 1;

	/**
	 * The first constructor appends this to the app name with a dot: appName "demo" gives
	 * "demo.shinyStatAppAnalytics.3.1.0.db".
	 */
	private static final String DATABASE_SUFFIX = "shinyStatAppAnalytics.3.1.0.db";

	/**
	 * DB HELPER CONSTRUCTORS
	 */
	public SS_DbHelper(Context context, String appName) {
		// the database file name is the application name followed by the suffix
		super(context, appName + "." + DATABASE_SUFFIX, null,
				SCHEMA_VERSION);
		this.context = context;
		this.databaseName = appName + "." + DATABASE_SUFFIX;
	}

	/**
	 * Takes the exact file name with no prefix added, so it can open a file under a bare name such
	 * as one returned by existOldDB; the parameter order is what tells it apart from the (Context,
	 * String) constructor.
	 */
	public SS_DbHelper(String DbName, Context context) {
		super(context, DbName, null, SCHEMA_VERSION);
		this.context = context;
		this.databaseName = DbName;
	}

	/**
	 * DATABASE CONSTRUCTOR HELPERS
	 */
	@Override
	protected void finalize() throws Throwable {
		close();
	}

	// Drops the web, log and system tables.
	public void dropTables() {
		// Unlike the init methods, this has no try/catch, so an SQL failure reaches the caller.
		SQLiteDatabase db = this.getWritableDatabase();
		String sql = "DROP TABLE IF EXISTS {0}";
		db.beginTransaction();
		db.execSQL(MessageFormat.format(sql, SS_TbWeb.TABLE_NAME));
		db.execSQL(MessageFormat.format(sql, SS_TbLogs.TABLE_NAME));
		db.execSQL(MessageFormat.format(sql, SS_TbSystem.TABLE_NAME));
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	// Drops and recreates the log table.
	public void initLogTable() {
		SQLiteDatabase db = null;

		String TAG = "initLogTable";
		try {
			db = this.getWritableDatabase();

			// Dropping first discards every stored log row; CREATE IF NOT EXISTS then always
			// builds the fresh schema in the same transaction.
			db.beginTransaction();

			String sql = "DROP TABLE IF EXISTS {0}";
			db.execSQL(MessageFormat.format(sql, SS_TbLogs.TABLE_NAME));

			// Both data columns are NOT NULL, so inserting a null event or timestamp fails.
			sql = "CREATE TABLE IF NOT EXISTS {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL,{3} TEXT NOT NULL);";
			db.execSQL(MessageFormat.format(sql,
					SS_TbLogs.TABLE_NAME, SS_TbLogs._ID, SS_TbLogs.TIMESTAMP,
					SS_TbLogs.EVENT));

			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();

		} catch (Exception e) {
			// The error is logged and swallowed; the caller gets no sign that the table was not
			// rebuilt.
			Log.e(TAG, "Database ERROR");
			if (db != null) {
				db.close();
			}
		}
	}

	// Drops and recreates the web table.
	public void initWebTable() {
		SQLiteDatabase db = null;

		try {
			db = this.getWritableDatabase();

			// Same drop-and-create sequence as initLogTable; here the EVENT column is named URL.
			String sql = "DROP TABLE IF EXISTS {0}";
			db.beginTransaction();
			db.execSQL(MessageFormat.format(sql, SS_TbWeb.TABLE_NAME));

			sql = "CREATE TABLE IF NOT EXISTS {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL,{3} TEXT NOT NULL);";
			db.execSQL(MessageFormat.format(sql,
					SS_TbWeb.TABLE_NAME, SS_TbWeb._ID, SS_TbWeb.TIMESTAMP,
					SS_TbWeb.EVENT));

			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();

		} catch (Exception e) {
			Log.e("initWebTable", "Database ERROR");
			if (db != null) {
				db.close();
			}
		}
	}

	// Drops and recreates the system table.
	public void initSystemTable() {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();

			String sql = "DROP TABLE IF EXISTS {0}";

			db.beginTransaction();
			db.execSQL(MessageFormat.format(sql, SS_TbSystem.TABLE_NAME));

			// No unique constraint on KEY, so one row per key is kept only by dbInsertSystemRow
			// deleting before it inserts.
			sql = "CREATE TABLE IF NOT EXISTS {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} TEXT NOT NULL,{3} TEXT NOT NULL);";
			db.execSQL(MessageFormat.format(sql,
					SS_TbSystem.TABLE_NAME, SS_TbSystem._ID, SS_TbSystem.KEY,
					SS_TbSystem.VALUE));

			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();

		} catch (Exception e) {
			Log.e("initSystemTable", "Database ERROR");
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * TABLE BASE MODIFY METHODS
	 */
	public boolean insertWebRow(String event) {

		// existTable opens and closes its own connection before this one is opened. A missing
		// table returns false without logging.
		if (existWebTable()) {

			SQLiteDatabase db = null;

			try {
				db = this.getWritableDatabase();

				// The inner result is passed through, whereas insertSystemRow returns true
				// whenever no exception is thrown.
				boolean done = dbInsertWebRow(db, event);

				db.close();
				return done;

			} catch (Exception e) {

				Log.e("insertWebRow", "Database ERROR");
				if (db != null) {
					db.close();
				}
			}
		}
		return false;
	}

	public boolean removeWebRow(String idEvent) {
		SQLiteDatabase db = null;

		try {
			db = this.getWritableDatabase();

			// The number of deleted rows is ignored, so true is returned even when no row has this
			// id.
			dbRemoveWebRow(db, idEvent);

			db.close();
			return true;

		} catch (Exception e) {

			Log.e("removeWebRow", "Database ERROR");
			if (db != null) {
				db.close();
			}
			return false;
		}
	}

	public boolean insertSystemRow(String Key, String Value) {
		String TAG = "insertSystemRow";

		if (existTable(SS_TbSystem.TABLE_NAME)) {
			SQLiteDatabase db = null;

			try {
				db = this.getWritableDatabase();

				dbInsertSystemRow(db, Key, Value);

				db.close();
				return true;

			} catch (Exception e) {

				Log.e(TAG, "Database ERROR - suspected race condition");
				if (db != null) {
					db.close();
				}
				return false;
			}
		}
		Log.e(TAG, "Database ERROR - table does not exists");
		return false;
	}

	public boolean removeSystemRow(String KEY) {
		String TAG = "removeSystemRow";
		SQLiteDatabase db = null;

		try {
			db = this.getWritableDatabase();

			dbRemoveSystemRow(db, KEY);
			db.close();
			return true;

		} catch (Exception e) {
			Log.e(TAG, "Database ERROR");
			if (db != null) {
				db.close();
			}
			return false;
		}
	}

	/**
	 * Declared outside the try so the shared cleanup after the if/else can close it on both
	 * failure paths.
	 */
	public boolean insertLogRow(String event) {
		SQLiteDatabase db = null;
		String TAG = "insertLogRow";

		if (existLogTable()) {
			try {
				db = this.getWritableDatabase();
				dbInsertLogRow(db, event);

				db.close();
				return true;

			} catch (Exception e) {
				Log.e(TAG, "Database ERROR - suspected race condition");
			}
		} else {
			Log.e(TAG, "Database ERROR - table does not exists");
		}

		// safe cleaning of db resources
		if (db != null) {
			db.close();
		}
		return false;
	}

	/**
	 * TABLE ROW MODIFY PRIVATE/PROTECTED METHODS
	 */
	protected boolean dbInsertWebRow(SQLiteDatabase db, String event) {
		String TAG = "dbInsertWebRow";

		// _id is generated by the database
		ContentValues v = new ContentValues();

		// The epoch milliseconds go into a TEXT column, so the readers' ORDER BY on this column
		// compares the stored text.
		long timestamp = System.currentTimeMillis();
		v.put(SS_TbWeb.TIMESTAMP, timestamp);
		v.put(SS_TbWeb.EVENT, event);

		try {
			db.beginTransaction();
			// insert reports failure by returning -1 rather than throwing; that result is not
			// checked, so true means only that no exception occurred.
			db.insert(SS_TbWeb.TABLE_NAME, null, v);
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		} catch (Exception e) {
			Log.d(TAG, "some trouble in inserting row");
			Log.d(TAG, e.toString());
			return false;
		}
	}

	protected boolean dbRemoveWebRow(SQLiteDatabase db, String idEvent) {
		String TAG = "dbRemoveWebRow";

		try {
			db.beginTransaction();
			// idEvent is matched as a bound parameter; getWebData supplies these ids as its map
			// keys.
			db.delete(SS_TbWeb.TABLE_NAME, SS_TbWeb._ID + "=?",
					new String[] { idEvent });
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		} catch (Exception e) {
			Log.d(TAG, "some trouble in deleting row");
			Log.d(TAG, e.toString());
			return false;
		}
	}

	protected boolean dbInsertSystemRow(SQLiteDatabase db, String key,
			String value) {
		String TAG = "dbInsertSystemRow";

		// _id is generated by the database
		ContentValues v = new ContentValues();

		v.put(SS_TbSystem.KEY, key);
		v.put(SS_TbSystem.VALUE, value);

		try {
			db.beginTransaction();

			// any previous value stored under the same key is replaced
			db.delete(SS_TbSystem.TABLE_NAME, SS_TbSystem.KEY + " = ?",
					new String[] { key });

			// The old rows are gone and _id is left to the database, so nothing conflicts and
			// replace acts as a plain insert; the delete and the insert share one transaction.
			db.replace(SS_TbSystem.TABLE_NAME, null, v);

			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		} catch (Exception e) {
			Log.d(TAG, "some trouble in inserting row");
			Log.d(TAG, e.toString());
			return false;
		}
	}

	protected boolean dbRemoveSystemRow(SQLiteDatabase db, String KEY) {
		String TAG = "dbRemoveSystemRow";

		try {
			db.beginTransaction();
			// Removes every row with this key; none matching still returns true.
			db.delete(SS_TbSystem.TABLE_NAME, SS_TbSystem.KEY + "=?",
					new String[] { KEY });
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		} catch (Exception e) {
			Log.d(TAG, "some trouble in deleting row");
			Log.d(TAG, e.toString());
			return false;
		}
	}

	protected boolean dbInsertLogRow(SQLiteDatabase db, String event) {
		String TAG = "dbInsertLogRow";

		// _id is generated by the database
		ContentValues v = new ContentValues();

		long timestamp = System.currentTimeMillis();
		v.put(SS_TbLogs.TIMESTAMP, timestamp);
		v.put(SS_TbLogs.EVENT, event);

		try {
			db.beginTransaction();
			db.insert(SS_TbLogs.TABLE_NAME, null, v);
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		} catch (Exception e) {
			Log.d(TAG, "some trouble in inserting row");
			Log.d(TAG, e.toString());
			return false;
		}
	}

	/**
	 * TABLE MAINTENANCE METHODS
	 */
	public Cursor _getWebData() {

		// Returns all web rows ordered by timestamp, or null on error. On success the database
		// stays open for the cursor, and the caller must close it.
		SQLiteDatabase db = null;
		Cursor cur = null;

		try {

			db = this.getReadableDatabase();

			db.beginTransaction();
			cur = db.query(SS_TbWeb.TABLE_NAME, SS_TbWeb.COLUMNS, null, null,
					null, null, SS_TbWeb.TIMESTAMP);
			db.setTransactionSuccessful();
			db.endTransaction();

		} catch (Exception e) {
			Log.e("getWebData: ", e.toString());

			if (cur != null) {
				cur.close();
			}
			if (db != null) {
				db.close();
			}
			cur = null;
		}
		return cur;
	}

	/**
	 * Like _getWebData, this leaves the database open on success, so the returned cursor stays
	 * usable; the caller must close it.
	 */
	public Cursor getLogData() {

		SQLiteDatabase db = null;
		Cursor cur = null;

		try {
			// get read-only access
			db = this.getReadableDatabase();

			db.beginTransaction();
			cur = db.query(SS_TbLogs.TABLE_NAME, SS_TbLogs.COLUMNS, null, null,
					null, null, SS_TbLogs.TIMESTAMP);
			db.setTransactionSuccessful();
			db.endTransaction();

		} catch (Exception e) {
			Log.e("getLogData: ", e.toString());

			if (cur != null) {
				cur.close();
			}
			if (db != null) {
				db.close();
			}
			cur = null;
		}

		return cur;
	}

	/**
	 * Rows are ordered by VALUE, not by key; on error null is returned and the connection is
	 * closed.
	 */
	public Cursor _getSystemData() {
		SQLiteDatabase db = null;
		Cursor cur = null;

		try {

			db = this.getReadableDatabase();

			db.beginTransaction();
			cur = db.query(SS_TbSystem.TABLE_NAME, SS_TbSystem.COLUMNS, null,
					null, null, null, SS_TbSystem.VALUE);
			db.setTransactionSuccessful();
			db.endTransaction();

		} catch (Exception e) {
			Log.e("getSystemData: ", e.toString());

			if (cur != null) {
				cur.close();
			}
			if (db != null) {
				db.close();
			}
			cur = null;
		}
		return cur;
	}

	/**
	 * Builds a key-to-value map from cursor columns 1 and 2, which are KEY and VALUE in COLUMNS
	 * order. If a key appears twice, the row later in VALUE order wins. On any error the entries
	 * read so far are returned, possibly none.
	 */
	public HashMap<String, String> getSystemData() {
		HashMap<String, String> hMap = new HashMap<String, String>();

		SQLiteDatabase db = null;
		Cursor cur = null;
		String TAG = "getSystemData";

		try {

			db = this.getReadableDatabase();

			db.beginTransaction();
			cur = db.query(SS_TbSystem.TABLE_NAME, SS_TbSystem.COLUMNS, null,
					null, null, null, SS_TbSystem.VALUE);
			db.setTransactionSuccessful();
			db.endTransaction();

			// On an empty table moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty map is returned.
			cur.moveToFirst();
			while (!cur.isAfterLast()) {

				Log.d(TAG, " | " + cur.getString(0) + " | " + cur.getString(1)
						+ " | " + cur.getString(2) + " | ");

				String mapKey = cur.getString(1);
				String mapValue = cur.getString(2);
				hMap.put(mapKey, mapValue);

				cur.moveToNext();
			}
			// The finally block closes the cursor as well, which covers the exception path.
			cur.close();

		} catch (Exception e) {
			Log.e("getSystemData: ", e.toString());
		} finally {

			if (cur != null) {
				cur.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return hMap;
	}

	/**
	 * The LinkedHashMap keeps timestamp order; sendStoredData walks it, and each key is the _id
	 * that removeWebRow later deletes once its URL has been answered.
	 */
	public LinkedHashMap<String, String> getWebData() {
		LinkedHashMap<String, String> hMap = new LinkedHashMap<String, String>();

		SQLiteDatabase db = null;
		Cursor cur = null;

		try {

			db = this.getReadableDatabase();

			db.beginTransaction();
			cur = db.query(SS_TbWeb.TABLE_NAME, SS_TbWeb.COLUMNS, null, null,
					null, null, SS_TbWeb.TIMESTAMP);
			db.setTransactionSuccessful();
			db.endTransaction();

			cur.moveToFirst();
			while (!cur.isAfterLast()) {

				// key: row id, value: URL, kept in timestamp order
				String mapKey = cur.getString(0);
				String mapValue = cur.getString(2);
				hMap.put(mapKey, mapValue);

				cur.moveToNext();
			}
			cur.close();

		} catch (Exception e) {
			Log.e("getWebData: ", e.toString());
		} finally {

			if (cur != null) {
				cur.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return hMap;
	}

	/**
	 * Returns the first VALUE stored for key, or null when the key is absent: moveToFirst fails on
	 * an empty cursor, getString then throws, the catch closes everything, and value stays null.
	 */
	public String getSystemValue(String key) {
		String value = null;
		Cursor c = null;
		SQLiteDatabase db = null;

		try {

			db = this.getReadableDatabase();
			db.beginTransaction();
			// The literal column names "value" and "key" match SS_TbSystem.VALUE and
			// SS_TbSystem.KEY.
			c = db.query(SS_TbSystem.TABLE_NAME, new String[] { "value" },
					"key=?", new String[] { key }, null, null, null);

			db.setTransactionSuccessful();
			db.endTransaction();

			if (c != null) {
				c.moveToFirst();
				value = c.getString(0);
			}
			c.close();
			db.close();

		} catch (Exception e) {

			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}

		return value;
	}

	/**
	 * DATABASE MAINTENANCE SUPPORT METHODS
	 */
	@Override
	public String getDatabaseName() {
		// Returns the stored name, which includes the app prefix when the first constructor was
		// used.
		return this.databaseName;
	}

	/**
	 * Only logs the names of the app's database files; nothing is returned.
	 */
	public void listDB() {
		context.databaseList();
		String TAG = "listDB";

		Log.d(TAG, "retrieving database list");

		Log.d(TAG, context.databaseList().toString());

		for (int i = 0; i < context.databaseList().length; i++) {
			Log.d(TAG, context.databaseList()[i]);
		}

	}

	public boolean existDB() {
		String TAG = "existDB";
		boolean found = false;
		// Returns false when no name is set instead of searching the list.
		if (databaseName == null) {
			Log.e(TAG, "Strange BEHAVIOR: undefined database name");
			found = false;
		} else {
			found = this.existDB(databaseName);
		}
		return found;
	}

	/**
	 * Checks a fixed list of bare file names with no app prefix, in list order, and returns the
	 * first one present, or null. The first name built equals DATABASE_SUFFIX, so a file created
	 * under that bare name is matched too.
	 */
	public String existOldDB() {
		String[] oldDbList = { "3.1.0", "3.0.4", "3.0.3", "3.0.2", "3.0.1",
				"3.0.0", "1.2.3" };
		for (int i = 0; i < oldDbList.length; i++) {
			String dbToCheck = "shinyStatAppAnalytics." + oldDbList[i] + ".db";
			if (existDB(dbToCheck)) {
				Log.i("TAG", "found old DATABASE:" + dbToCheck);
				return dbToCheck;
			}
		}
		return null;

	}

	/**
	 * Exact, case-sensitive comparison against context.databaseList(), which is read again for
	 * each step of the loop.
	 */
	public boolean existDB(String db) {
		String TAG = "existDB";
		Log.d(TAG, "looking for database:" + db);

		if (context.databaseList() == null) {
			Log.e(TAG, "Strange BEHAVIOR: undefined database list");
			return false;
		} else {

			for (int i = 0; i < context.databaseList().length; i++) {
				Log.w(TAG, "found a DB name:" + context.databaseList()[i]);

				if (context.databaseList()[i].equals(db)) {
					Log.d(TAG, db + " matches with "
							+ context.databaseList()[i]);
					return true;
				}
			}
			Log.d(TAG, db + " does not match with any existing DB");
			return false;
		}
	}

	/**
	 * True only when both the log and the system table exist; the web table is not checked. Any
	 * error leaves both flags false, so it returns false.
	 */
	public boolean listTables() {
		SQLiteDatabase db = null;
		String TAG = "DB - ListTables";

		boolean checkLog = false;
		boolean checkSys = false;

		try {

			db = this.getReadableDatabase();
			String sqlQuery = "select name from sqlite_master where type = 'table'";

			db.beginTransaction();
			Cursor cur = db.rawQuery(sqlQuery, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			cur.moveToFirst();

			Log.d(TAG, "listTables");
			while (!cur.isAfterLast()) {
				String tmpTbl = cur.getString(0);
				if (tmpTbl.compareTo(SS_TbLogs.TABLE_NAME) == 0) {
					checkLog = true;
					Log.d(TAG, "found " + tmpTbl);
				}
				if (tmpTbl.compareTo(SS_TbSystem.TABLE_NAME) == 0) {
					checkSys = true;
					Log.d(TAG, "found " + tmpTbl);
				}

				cur.moveToNext();
			}
			cur.close();

		} catch (Exception e) {
			Log.e(TAG, "Some trouble in managing DB");
		} finally {
			if (db != null) {
				db.close();
			}
		}

		if (checkLog && checkSys) {
			return true;
		}

		return false;
	}

	/**
	 * Scans the table names in sqlite_master and stops at the first exact, case-sensitive match.
	 * Any error, such as an unopenable database, yields false.
	 */
	public boolean existTable(String tableName) {
		SQLiteDatabase db = null;
		String TAG = "DB - existTable";
		boolean isFound = false;
		Cursor cur = null;
		try {
			db = this.getReadableDatabase();
			String sqlQuery = "select name from sqlite_master where type = 'table'";

			db.beginTransaction();
			cur = db.rawQuery(sqlQuery, null);
			db.setTransactionSuccessful();
			db.endTransaction();
			cur.moveToFirst();

			if (cur != null) {
				while (!cur.isAfterLast() && isFound != true) {
					String tmpTbl = cur.getString(0);
					if (tmpTbl == null) {
						Log.d(TAG, "not found " + tableName);
						break;
					} else if (tmpTbl.compareTo(tableName) == 0) {
						isFound = true;
					}
					cur.moveToNext();
				}
			} else {
				Log.e(TAG, "STRANGE: database exists but is empty ");
			}

			cur.close();

		} catch (Exception e) {
			Log.e(TAG, "Database ERROR: does it exists?  ");
		} finally {

			if (cur != null) {
				cur.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return isFound;
	}

	public boolean existLogTable() {
		return existTable(SS_TbLogs.TABLE_NAME);
	}

	public boolean existSystemTable() {
		return existTable(SS_TbSystem.TABLE_NAME);
	}

	public boolean existWebTable() {
		return existTable(SS_TbWeb.TABLE_NAME);
	}

	/**
	 * ONLY FOR SQLiteOpenHelper CREATION
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// tables are created by the init methods
	}

	/**
	 * No migration: an existing file keeps its tables whatever the schema version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
