package it.shiny.appAnalytics;

import android.provider.BaseColumns;

/**
 * Key/value table; getSystemData and getSystemValue read key and value at positions 1 and 2.
 */
public interface SS_TbSystem extends BaseColumns {
	public static final String TABLE_NAME = "TB_System";
	public static final String KEY = "key";
	public static final String VALUE = "value";

	 /** Array of column names used in queries to this table. */
    public static final String[] COLUMNS = { _ID, KEY, VALUE };	
	
}
