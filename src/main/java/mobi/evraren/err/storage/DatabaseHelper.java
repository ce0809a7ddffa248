/*
 * Defines the app's SQLite schema. When the database file is first created, it builds a downloads
 * table and a played table, then one index on each. DatabaseManager holds a single instance of
 * this helper and opens the file through it.
 */
package mobi.evraren.err.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * An SQLite helper class used to manage downloads and played states
 * persistence.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * This is the database file name in the app's database directory; changing it makes the app
	 * open a new, empty file.
	 */
	private static final String NAME = "application_database";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file. A higher value triggers
	 * onUpgrade and a lower one triggers onDowngrade.
	 */
	private static final int VERSION = 1;
	
	public static DatabaseHelper create(Context context) {
		return new DatabaseHelper(context);
	}
	
	public DatabaseHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	/**
	 * SQLiteOpenHelper calls this only for a file that has no schema yet, so an existing file
	 * keeps whatever tables it already has.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder createDownloadsQuery = new StringBuilder();
		
		final String downloadsTableName = "downloads";
		createDownloadsQuery.append("CREATE TABLE IF NOT EXISTS ")
							.append(downloadsTableName)
							.append("(")
							.append("_id INTEGER(8) PRIMARY KEY ASC, ")
							.append("radio_series_id VARCHAR(255) NOT NULL, ")
							.append("radio_series_title VARCHAR(255), ")
							.append("radio_series_image_url VARCHAR(255), ")
							.append("filename VARCHAR(255), ")
							.append("guid VARCHAR(255) NOT NULL, ")
							.append("enqueue_id INTEGER(8) NOT NULL, ")
							.append("title VARCHAR(255), ")
							.append("description VARCHAR(255), ")
							.append("published_date INTEGER(8), ")
							.append("download_date INTEGER(8), ")
							.append("progress INTEGER(8), ")
							.append("status INTEGER(1))");
		db.execSQL(createDownloadsQuery.toString());

		final String playedTableName = "played";
		StringBuilder createPlayedQuery = new StringBuilder();
		createPlayedQuery.append("CREATE TABLE IF NOT EXISTS ")
						 .append(playedTableName)
						 .append("(")
						 .append("_id INTEGER(8) PRIMARY KEY ASC, ")
						 .append("radio_series_id VARCHAR(255) NOT NULL, ")
						 .append("guid VARCHAR(255) NOT NULL, ")
						 .append("played BOOLEAN)");
		// SQLite stores the BOOLEAN played column as an integer 0 or 1, and getAllPlayed reads it
		// back with != 0.
		db.execSQL(createPlayedQuery.toString());
		
		// The index statements must run after their tables exist. They lack IF NOT EXISTS, so they
		// rely on onCreate running once per file.
		final String downloadsIndexName = "downloads_index";
		StringBuilder createDownloadsIndex = new StringBuilder();
		// guid is the leading column, so lookups by guid alone, as in
		// DownloadStorage.saveDownload, can use this index; lookups by enqueue_id alone cannot.
		createDownloadsIndex.append("CREATE INDEX " + downloadsIndexName)
							.append(" ON " + downloadsTableName)
							.append("(")
							.append("guid, ")
							.append("enqueue_id")
							.append(")");
		db.execSQL(createDownloadsIndex.toString());
		
		final String playedIndexName = "played_index";
		StringBuilder createPlayedIndex = new StringBuilder();
		createPlayedIndex.append("CREATE INDEX " + playedIndexName)
						 .append(" ON " + playedTableName)
						 .append("(")
						 .append("radio_series_id, ")
						 .append("guid")
						 .append(")");
		db.execSQL(createPlayedIndex.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	/**
	 * Overriding replaces SQLiteOpenHelper's default, which throws on a downgrade, so a file with
	 * a higher stored version still opens, with its schema left as is.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
