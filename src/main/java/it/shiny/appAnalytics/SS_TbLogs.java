package it.shiny.appAnalytics;

import android.provider.BaseColumns;

/**
 * Column names for the log table; _ID comes from BaseColumns.
 */
public interface SS_TbLogs extends BaseColumns {
	public static final String TABLE_NAME = "TB_Logs";
	public static final String EVENT = "event";
	public static final String TIMESTAMP = "ts";

	 /** Array of column names used in queries to this table. */
    public static final String[] COLUMNS = { _ID, TIMESTAMP, EVENT };	
	
}
