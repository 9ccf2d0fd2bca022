/*
 * Opens the application's SQLite database through a single shared SQLiteOpenHelper and creates its
 * one table on first open.
 */
package com.ralrero.lib.sp530.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralrero.lib.Logger;

public class DbHelper extends SQLiteOpenHelper {
	
	private static final String classTag = "Database";
	private static final String m_className = "DbHelper";
	
	private static final int 	DATABASE_VERSION = 1; 
	private static final String DATABASE_NAME    = "sp530demo_0_0_1_20150526.db" ; 
	static DbHelper instance = null;

	private DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.v(m_className, classTag + ": onCreate()");
		String sql = "" ;
		// id autoincrements, data holds the raw record bytes, and importDate holds the
		// epoch-millisecond time written by DBTransSummaryDetail.insert.
		sql = "CREATE TABLE table_transsummarydetail( "
        	+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
        	+ "data BLOB, "
        	+ "importDate INTEGER);" ;
        db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.v(m_className, classTag + ": onUpgrade() @ " + oldVersion + " -> " + newVersion);
	}

	/**
	 * Synchronized so concurrent first calls build only one helper; the Context from the first
	 * call is the one the instance keeps, and later Contexts are ignored.
	 */
	public static synchronized DbHelper getInstance(Context context) {
		if(instance == null) {
			instance = new DbHelper(context);
		}
		return instance ;
	}
}
