/*
 * Stores call records in the welrarel_call_log table, whose tables are built from the definitions
 * that CallLogSchema.getTables() returns. Most public methods open the database, do one insert,
 * query or delete, and close it again, so no connection is held between calls. Inserts of
 * zero-length calls are skipped when they repeat the newest matching row, and a trigger created in
 * onCreate trims the table after each insert. Reads map each row to a CallLogEntry, newest _id
 * first.
 */
package com.syrono.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.welrarel.session.CallLogEntry;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public class CallLogDatabase extends SQLiteOpenHelper {
	/**
	 * Holds the statements built by the last onCreate run.
	 */
	private List<String> tableStatements;
	private static int DATABASE_VERSION = 1;
	private static String DATABASE_NAME = "WELRAREL.db";
	/**
	 * Cleared and refilled with every table name each time buildCreateStatements runs.
	 */
	private ArrayList<String> tableNames = new ArrayList<String>();

	/**
	 * Read only when onCreate builds the trimming trigger, so a new value reaches an existing
	 * database only through onUpgrade, which needs DATABASE_VERSION to go up.
	 */
	private int rowLimit = 20;

	public CallLogDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Turns each table and its column-to-constraint map into a create statement. For table t with
	 * columns a integer and b text, the result is "create table IF NOT EXISTS t ( a integer, b
	 * text )". Column order follows Hashtable iteration, which is not insertion order.
	 */
	private List<String> buildCreateStatements() {
		List<String> tableStatements = new ArrayList<String>();
		Set<Entry<String, Hashtable<String, String>>> createStatements = CallLogSchema
				.getTables().entrySet();
		Iterator<Entry<String, Hashtable<String, String>>> iterator = createStatements
				.iterator();
		tableNames.clear();
		while (iterator.hasNext()) {
			Entry<String, Hashtable<String, String>> entry = iterator.next();
			String tableName = entry.getKey();
			Hashtable<String, String> columnConstraints = entry.getValue();
			String createStatement = "create table IF NOT EXISTS " + tableName
					+ " (";
			tableNames.add(tableName);
			Iterator<Entry<String, String>> columnConstraintsIterator = columnConstraints
					.entrySet().iterator();
			while (columnConstraintsIterator.hasNext()) {
				Entry<String, String> columnConstraint = columnConstraintsIterator
						.next();
				createStatement += " " + columnConstraint.getKey() + " "
						+ columnConstraint.getValue();
				// A comma goes between columns and the closing parenthesis after the last one.
				if (columnConstraintsIterator.hasNext()) {
					createStatement += ",";
				} else {
					createStatement += " )";
				}
			}
			tableStatements.add(createStatement);
		}
		return tableStatements;
	}

	/**
	 * Add a call detail to the call log DB
	 */
	public long insertCall(CallLogEntry cl) {
		// Only calls with an empty or "0" duration are checked. If the newest row has the same
		// number, type and duration, nothing is written and -1 is returned; otherwise the result
		// is the new row id, or -1 if SQLite rejects the insert.
		if(cl.getDuration().length() == 0 || cl.getDuration().equals("0")) {
			CallLogEntry latestCall = getLatestCall();
			if (latestCall != null && (latestCall.getNumber().equals(cl.getNumber()))
					&& cl.getType() == latestCall.getType()
					&& cl.getDuration().equals(latestCall.getDuration())) {
				return -1;
			}
		}
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("callee_name", cl.getName());
		values.put("callee_number", cl.getNumber());
		values.put("callee_type", cl.getType());
		values.put("callee_number_typ", cl.getNumberType());
		values.put("callee_duration", cl.getDuration());
		values.put("callee_date_time", cl.getDateTime());

		long rowId = db.insert("welrarel_call_log", null, values);
		db.close();
		return rowId;
	}

	/**
	 * Like insertCall, but it also stores the category. Its duplicate check for zero-length calls
	 * compares only the number against getCallByType(type), so type 1 compares with the newest row
	 * of any category.
	 */
	public long insertCallByType(CallLogEntry cl, int type) {
		if(cl.getDuration().length() == 0 || cl.getDuration().equals("0")) {
			CallLogEntry latestCall = getCallByType(type);
			if (latestCall != null && (latestCall.getNumber().equals(cl.getNumber()))) {
				return -1;
			}
		}
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("callee_name", cl.getName());
		values.put("callee_number", cl.getNumber());
		values.put("callee_type", cl.getType());
		values.put("callee_number_typ", cl.getNumberType());
		values.put("callee_duration", cl.getDuration());
		values.put("callee_date_time", cl.getDateTime());
		values.put(CallLogColumns.CATEGORY, type);

		long rowId = db.insert("welrarel_call_log", null, values);
		db.close();
		return rowId;
	}
	
	/**
	 * Returns the row with the highest _id, or null when the table is empty.
	 */
	public CallLogEntry getLatestCall() {
		String selectQuery = "select * from welrarel_call_log ORDER BY _id DESC";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		CallLogEntry entry = null;
		if (c != null && c.moveToFirst()) {
			entry = new CallLogEntry();
			// Columns are read by name, so the column order from buildCreateStatements does not
			// matter here.
			entry.setId(c.getInt(c.getColumnIndex("_id")));
			entry.setName(c.getString(c.getColumnIndex("callee_name")));
			entry.setNumber(c.getString(c.getColumnIndex("callee_number")));
			entry.setType(c.getInt(c.getColumnIndex("callee_type")));
			entry.setNumberType(c.getString(c.getColumnIndex("callee_number_typ")));
			entry.setDateTime(c.getString(c.getColumnIndex("callee_date_time")));
			entry.setDuration(c.getString(c.getColumnIndex("callee_duration")));
		}

		c.close();
		db.close();

		return entry;
	}

	public CallLogEntry getCallByType(int type) {
		String selectQuery = null;
		
		// Type 1 means no category filter, while 2 and 3 match the stored category.
		if(type == 1) {
			selectQuery = "select * from welrarel_call_log ORDER BY _id DESC";
		} else if (type == 2) {
			selectQuery = "select * from welrarel_call_log where " + CallLogColumns.CATEGORY
					+ " = " + 2 + " ORDER BY "
					+ BaseColumns._ID + " DESC";
		} else if (type == 3) {
			selectQuery = "select * from welrarel_call_log where " + CallLogColumns.CATEGORY
					+ " = " + 3 + " ORDER BY "
					+ BaseColumns._ID + " DESC";
		}
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		CallLogEntry entry = null;
		if (c != null && c.moveToFirst()) {
			entry = new CallLogEntry();
			entry.setId(c.getInt(c.getColumnIndex("_id")));
			entry.setName(c.getString(c.getColumnIndex("callee_name")));
			entry.setNumber(c.getString(c.getColumnIndex("callee_number")));
			entry.setType(c.getInt(c.getColumnIndex("callee_type")));
			entry.setNumberType(c.getString(c.getColumnIndex("callee_number_typ")));
			entry.setDateTime(c.getString(c.getColumnIndex("callee_date_time")));
			entry.setDuration(c.getString(c.getColumnIndex("callee_duration")));
		}

		c.close();
		db.close();

		return entry;
	}
	
	/**
	 * Returns all rows, newest _id first; an empty table gives an empty list.
	 */
	public List<CallLogEntry> getAllCalls() {
		List<CallLogEntry> calls = new ArrayList<CallLogEntry>();

		String selectQuery = "select * from welrarel_call_log ORDER BY _id DESC";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c != null && c.moveToFirst()) {
			do {
				CallLogEntry entry = new CallLogEntry();
				entry.setId(c.getInt(c.getColumnIndex("_id")));
				entry.setName(c.getString(c.getColumnIndex("callee_name")));
				entry.setNumber(c.getString(c.getColumnIndex("callee_number")));
				entry.setType(c.getInt(c.getColumnIndex("callee_type")));
				entry.setNumberType(c.getString(c.getColumnIndex("callee_number_typ")));
				entry.setDateTime(c.getString(c.getColumnIndex("callee_date_time")));
				entry.setDuration(c.getString(c.getColumnIndex("callee_duration")));
				calls.add(entry);
			} while (c.moveToNext());
		}

		c.close();
		db.close();

		return calls;
	}

	public List<CallLogEntry> getCallsByType(int type) {
		List<CallLogEntry> calls = new ArrayList<CallLogEntry>();

		String selectQuery = null;
		
		if(type == 1) {
			selectQuery = "select * from welrarel_call_log ORDER BY _id DESC";
		} else if (type == 2) {
			selectQuery = "select * from welrarel_call_log where " + CallLogColumns.CATEGORY
					+ " = " + 2 + " ORDER BY "
					+ BaseColumns._ID + " DESC";
		} else if (type == 3) {
			selectQuery = "select * from welrarel_call_log where " + CallLogColumns.CATEGORY
					+ " = " + 3 + " ORDER BY "
					+ BaseColumns._ID + " DESC";
		} else {
			// Any other type returns the empty list without opening the database.
			return calls;
		}
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c != null && c.moveToFirst()) {
			do {
				CallLogEntry entry = new CallLogEntry();
				entry.setId(c.getInt(c.getColumnIndex("_id")));
				entry.setName(c.getString(c.getColumnIndex("callee_name")));
				entry.setNumber(c.getString(c.getColumnIndex("callee_number")));
				entry.setType(c.getInt(c.getColumnIndex("callee_type")));
				entry.setNumberType(c.getString(c.getColumnIndex("callee_number_typ")));
				entry.setDateTime(c.getString(c.getColumnIndex("callee_date_time")));
				entry.setDuration(c.getString(c.getColumnIndex("callee_duration")));
				calls.add(entry);
			} while (c.moveToNext());
		}

		c.close();
		db.close();

		return calls;
	}

	public void deleteCall(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		String deleteQuery = "delete from welrarel_call_log where "
				+ BaseColumns._ID + " = " + id;
		// A failed delete is ignored, and deleting an id that is not there changes nothing.
		try {
			db.execSQL(deleteQuery);
		} catch (Exception ex) {
		}
		db.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables are created before the trigger, which refers to welrarel_call_log. With rowLimit
		// 20 and ids 1 to 21, inserting row 21 makes LIMIT 20, 1 pick id 1, the 21st newest, so
		// rows with _id up to 1 go and 20 remain. Until 21 rows exist the subquery is empty and
		// nothing is deleted.
		tableStatements = buildCreateStatements();
		for (int i = 0; i < tableStatements.size(); i++) {
			db.execSQL(tableStatements.get(i));
		}
		// keeps only the newest rowLimit rows in the call log
		db.execSQL("CREATE TRIGGER row_limit AFTER INSERT ON welrarel_call_log BEGIN "
				+ "DELETE FROM welrarel_call_log WHERE "+ BaseColumns._ID + " <= (SELECT "+ BaseColumns._ID + " FROM welrarel_call_log ORDER BY "+BaseColumns._ID+" DESC LIMIT "
				+ rowLimit + ", 1);" + "END");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Tables are created with IF NOT EXISTS, so existing tables and their rows stay and only
		// missing tables are added. The trigger has no such clause, so it is dropped first.
		db.execSQL("DROP TRIGGER IF EXISTS row_limit");
		onCreate(db);
	}
}
