/*
 * Stores raw byte records in the table_transsummarydetail SQLite table, each stamped with its
 * insertion time in epoch milliseconds, and reads, counts and prunes them. Every method is static
 * and opens the database through the shared DbHelper singleton, so callers need only a Context.
 * Rows come back newest first as Data_dbTransSummaryDetail objects holding id, bytes and import
 * time.
 */
package com.ralrero.lib.sp530.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrero.lib.Logger;
import com.ralrero.lib.data.Data_dbTransSummaryDetail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DBTransSummaryDetail {

	private static final String m_className = "DBTransSummaryDetail";

	/**
	 * Default page size for the one-argument getLatest, so it returns at most the 1000 newest
	 * rows.
	 */
	private static int m_limit_latest = 1000;

	public DBTransSummaryDetail() {
	}

	public static void clear(Context c) {
		Logger.v(m_className, "clear called");
		DbHelper dbHelper = DbHelper.getInstance(c);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.delete("table_transsummarydetail", null, null);
	}
	
	public static void clearOlderThan(Context c, long ageInSec) {
		Logger.i(m_className, "clearOlderThan: " + ageInSec);
		DbHelper dbHelper = DbHelper.getInstance(c);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// importDate is in milliseconds, so the age is scaled by 1000; with ageInSec 3600, rows
		// imported more than 3,600,000 ms before now are deleted.
		long deadline = Calendar.getInstance().getTimeInMillis() - ageInSec * 1000L; 
		db.delete("table_transsummarydetail", "importDate < " + deadline, null);
	}

	public static long insert(Context c, byte[] dataBuf) {
		Logger.i(m_className, "insert, called");
		DbHelper dbHelper = DbHelper.getInstance(c);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("data", dataBuf);
		
		// The import time written here is what getLatest orders by and what clearOlderThan
		// compares against.
		long tInMs    = Calendar.getInstance().getTimeInMillis();		
		values.put("importDate", tInMs);
		
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
		// value is passed back unchanged.
		long id = db.insert("table_transsummarydetail", null, values);
		Logger.i(m_className, "insert, id: " + id);
		return id;
	}

	public static int getCount(Context c) {
		int iCount = -1;
		DbHelper dbHelper = DbHelper.getInstance(c);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// count(*) always yields exactly one row, so moveToFirst succeeds and column 0 holds the
		// count, which is 0 for an empty table.
		Cursor mCount = db.rawQuery("select count(*) from table_transsummarydetail", null);
		mCount.moveToFirst();
		iCount = mCount.getInt(0);
		mCount.close();
		return iCount;
	}

	public static List<Data_dbTransSummaryDetail> getLatest(Context c) {
		int offset = 0;
		int limit = m_limit_latest;
		return getLatest(c, offset, limit);
	}

	public static List<Data_dbTransSummaryDetail> getLatest(Context c, int offset, int limit) {
		Logger.i(m_className, "getLatest");
		DbHelper dbHelper = DbHelper.getInstance(c);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		List<Data_dbTransSummaryDetail> list = new ArrayList<Data_dbTransSummaryDetail>();

		Data_dbTransSummaryDetail dbTransSummaryDetail = null;
		int id;
		byte[] dataBuf; 
		long importDate;

		String sql = "SELECT * FROM table_transsummarydetail";
		sql += " ORDER BY importDate DESC" ;
		// SQLite reads "LIMIT a, b" as skip a rows, then return at most b, so offset 20 and limit
		// 10 give rows 21 to 30 in newest-first order.
		sql += " LIMIT " + offset + ", " + limit ;

		Cursor cur = db.rawQuery(sql, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					id = cur.getInt(cur.getColumnIndex("id"));
					dataBuf = cur.getBlob(cur.getColumnIndex("data"));
					importDate = cur.getLong(cur.getColumnIndex("importDate"));

					dbTransSummaryDetail = new Data_dbTransSummaryDetail();
					dbTransSummaryDetail.m_id = id;
		    		dbTransSummaryDetail.m_dataBuf	= dataBuf; 
		    		dbTransSummaryDetail.m_importDate= importDate;
		    		
					list.add(dbTransSummaryDetail);

				} while (cur.moveToNext());
			}
			cur.close();
		}
		return list;
	}

}
