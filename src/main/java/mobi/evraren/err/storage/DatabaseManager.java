/*
 * Shares one SQLiteOpenHelper across all callers and counts opens, so the connection closes only
 * after the last caller releases it. Every successful openDatabase must be matched by exactly one
 * closeDatabase.
 */
package mobi.evraren.err.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {
	private static DatabaseManager instance = null;
	
	private final DatabaseHelper helper;
	private volatile int openCount;
	
	private DatabaseManager(Context context) {
		helper = DatabaseHelper.create(context);
		openCount = 0;
	}
	
	protected static synchronized DatabaseManager getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
		return instance;
 	}
	
	/**
	 * The count rises before opening and drops back if getWritableDatabase throws, so a failed
	 * open returns null without leaving the count raised.
	 */
	public SQLiteDatabase openDatabase() {
		SQLiteDatabase database;
		synchronized (helper) {
			boolean isOpenSucessfull = false;
			try {
				openCount++;
				database = helper.getWritableDatabase();
				isOpenSucessfull = true;
			} catch (Exception e) {
				return null;
			} finally {
				if (!isOpenSucessfull) {
					openCount--;
				}
			}
		}
		return database;
	}
	
	public void closeDatabase() {
		synchronized (helper) {
			openCount--;
			if (openCount == 0) {
				helper.close();
			}
		}
	}
}
