package it.shiny.appAnalytics;

import android.provider.BaseColumns;

/**
 * EVENT holds the URL, which getWebData reads at position 2.
 */
public interface SS_TbWeb extends BaseColumns {
	public static final String TABLE_NAME = "TB_Web";
	public static final String EVENT = "URL";
	public static final String TIMESTAMP = "ts";

	 /** Array of column names used in queries to this table. */
    public static final String[] COLUMNS = { _ID, TIMESTAMP, EVENT};	
	
}
