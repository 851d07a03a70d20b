package com.syrono.calllog;

import android.provider.BaseColumns;

import java.util.Hashtable;

/**
 * The call log's tables for CallLogDatabase: table name to column name to column definition.
 */
public class CallLogSchema {

	public static Hashtable<String, Hashtable<String, String>> getTables() {
		Hashtable<String, String> columns = new Hashtable<String, String>();
		// AUTOINCREMENT keeps row ids from being reused, since photos are cached by id.
		columns.put(BaseColumns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT");
		columns.put("callee_name", "TEXT");
		columns.put("callee_number", "TEXT");
		columns.put("callee_type", "INTEGER");
		columns.put("callee_number_typ", "TEXT");
		columns.put("callee_duration", "TEXT");
		columns.put("callee_date_time", "TEXT");
		columns.put(CallLogColumns.CATEGORY, "INTEGER");

		Hashtable<String, Hashtable<String, String>> tables = new Hashtable<String, Hashtable<String, String>>();
		tables.put("welrarel_call_log", columns);
		return tables;
	}
}
