/*
 * Persists download records and per-episode played flags in the two SQLite tables, mapping rows to
 * DownloadItem objects and back. Each public method opens the shared database through
 * DatabaseManager, runs its query or write, then calls closeDatabase to keep the open count
 * balanced. If opening fails, it logs and returns an empty collection, null or false. The two save
 * methods are upserts: a lookup by guid decides between update and insert. Reads pass the stored
 * status integer through DownloadItem.normalizeFailureType before building each item.
 */
package mobi.evraren.err.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import app.log.Logger;
import mobi.evraren.err.download.DownloadItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides SQLite persistence for downloads and played states.
 */
public class DownloadStorage {
	/**
	 * This is the process-wide singleton, so the open count is shared by every DownloadStorage
	 * instance and anything else using the manager.
	 */
	private final DatabaseManager databaseManager;

	public DownloadStorage(Context context) {
		// The context only matters on the very first call; later calls get the manager built with
		// the earlier context.
		databaseManager = DatabaseManager.getInstance(context);
	}

	/**
	 * Returns true when at least one row matches; a null cursor counts as no rows. The caller owns
	 * the open database handle, so this neither opens nor closes it.
	 */
	private boolean hasRows(SQLiteDatabase database, String tableName,
			String selection, String[] selectionArgs) {
		// A null projection selects every column, but only row existence is checked.
		Cursor cursor = database.query(tableName, null, selection,
				selectionArgs, null, null, null);

		boolean hasRows = false;
		if (cursor != null) {
			hasRows = cursor.moveToFirst();
			cursor.close();
		}

		return hasRows;
	}

	/**
	 * Returns one DownloadItem per row of the downloads table. The query has no ORDER BY, so order
	 * is whatever SQLite yields. The list is empty if the table is empty or the database fails to
	 * open.
	 */
	public ArrayList<DownloadItem> getAllDownloads() {
		ArrayList<DownloadItem> downloads = new ArrayList<DownloadItem>();

		SQLiteDatabase database = databaseManager.openDatabase();
		if (database == null) {
			Logger.log("getAllDownloads(): no database opened, cannot query all downloads");
			return downloads;
		}

		Cursor cursor = database.query(
				"downloads",
				new String[] { "radio_series_id",
						"radio_series_title",
						"radio_series_image_url",
						"filename", "guid",
						"enqueue_id", "title",
						"description",
						"published_date",
						"download_date", "progress",
						"status" }, null, null, null,
				null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Column indexes are resolved once before the loop, because they stay fixed for
				// the life of the cursor.
				int columnMediaSeriesId = cursor
						.getColumnIndex("radio_series_id");
				int columnMediaSeriesTitle = cursor
						.getColumnIndex("radio_series_title");
				int columnMediaSeriesImageUrl = cursor
						.getColumnIndex("radio_series_image_url");
				int columnFilename = cursor
						.getColumnIndex("filename");
				int columnGuid = cursor.getColumnIndex("guid");
				int columnEnqueueId = cursor
						.getColumnIndex("enqueue_id");
				int columnTitle = cursor.getColumnIndex("title");
				int columnDescription = cursor
						.getColumnIndex("description");
				int columnPublishedDate = cursor
						.getColumnIndex("published_date");
				int columnDownloadDate = cursor
						.getColumnIndex("download_date");
				int columnProgress = cursor
						.getColumnIndex("progress");
				// Unlike the other lookups, this one throws IllegalArgumentException instead of
				// returning -1 if the column is absent from the projection.
				int columnStatus = cursor
						.getColumnIndexOrThrow("status");

				do {
					String mediaSeriesId = cursor
							.getString(columnMediaSeriesId);
					String mediaSeriesTitle = cursor
							.getString(columnMediaSeriesTitle);
					String mediaSeriesImageUrl = cursor
							.getString(columnMediaSeriesImageUrl);
					String mediaFilename = cursor.getString(columnFilename);
					String mediaGuid = cursor.getString(columnGuid);
					long mediaEnqueueId = cursor.getLong(columnEnqueueId);
					String mediaTitle = cursor.getString(columnTitle);
					String mediaDescription = cursor
							.getString(columnDescription);
					long mediaPublishedDate = cursor
							.getLong(columnPublishedDate);
					long mediaDownloadDate = cursor.getLong(columnDownloadDate);
					int mediaProgress = cursor.getInt(columnProgress);
					int mediaStatus = cursor.getInt(columnStatus);

					// The raw status is not stored on the item directly; it is first mapped
					// through normalizeFailureType.
					DownloadItem download = new DownloadItem(mediaSeriesId,
							mediaSeriesTitle, mediaSeriesImageUrl, mediaGuid,
							mediaEnqueueId, mediaTitle, mediaDescription,
							mediaPublishedDate, mediaDownloadDate,
							mediaProgress,
							DownloadItem.normalizeFailureType(mediaStatus),
							mediaFilename);

					downloads.add(download);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// Closed only after the cursor is closed, so the connection is never released while the
		// cursor still reads from it.
		databaseManager.closeDatabase();

		return downloads;
	}

	/**
	 * Returns the first row whose enqueue_id matches, or null if there is none or the database
	 * fails to open.
	 */
	public DownloadItem getDownloadByEnqueueId(long enqueueId) {
		SQLiteDatabase database = databaseManager.openDatabase();

		if (database == null) {
			Logger.log("getDownload(): failed to open a database, cannot retrieve the download with enqueueId("
					+ enqueueId + ")");
			return null;
		}

		// enqueue_id is left out of the projection, and the constructor below receives the
		// method's own argument instead.
		Cursor cursor = database.query(
				"downloads",
				new String[] { "radio_series_id",
						"radio_series_title",
						"radio_series_image_url",
						"filename", "guid",
						"title", "description",
						"published_date",
						"download_date", "progress",
						"status" },
				"enqueue_id = ?",
				new String[] { Long.toString(enqueueId) }, null, null, null);

		DownloadItem download = null;

		// Only the first matching row is used; any further rows with the same enqueue_id are
		// ignored.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String mediaSeriesId = cursor.getString(cursor
						.getColumnIndex("radio_series_id"));
				String mediaSeriesTitle = cursor.getString(cursor
						.getColumnIndex("radio_series_title"));
				String mediaSeriesImageUrl = cursor.getString(cursor
						.getColumnIndex("radio_series_image_url"));
				String mediaFilename = cursor.getString(cursor
						.getColumnIndex("filename"));
				String mediaGuid = cursor.getString(cursor
						.getColumnIndex("guid"));
				String mediaTitle = cursor.getString(cursor
						.getColumnIndex("title"));
				String mediaDescription = cursor.getString(cursor
						.getColumnIndex("description"));
				long mediaPublishedDate = cursor.getLong(cursor
						.getColumnIndex("published_date"));
				long mediaDownloadDate = cursor.getLong(cursor
						.getColumnIndex("download_date"));
				int mediaProgress = cursor.getInt(cursor
						.getColumnIndex("progress"));
				int mediaStatus = cursor.getInt(cursor
						.getColumnIndex("status"));

				download = new DownloadItem(mediaSeriesId, mediaSeriesTitle,
						mediaSeriesImageUrl, mediaGuid, enqueueId, mediaTitle,
						mediaDescription, mediaPublishedDate,
						mediaDownloadDate, mediaProgress,
						DownloadItem.normalizeFailureType(mediaStatus),
						mediaFilename);
			}
			cursor.close();
		}

		databaseManager.closeDatabase();

		return download;
	}

	/**
	 * Looks up a download by both series id and guid, returning the first match or null. Unlike
	 * saveDownload, this matches on the pair rather than guid alone.
	 */
	public DownloadItem getDownloadByRadioSeriesAndGuid(String radioSeriesId, String guid) {
		SQLiteDatabase database = databaseManager.openDatabase();

		if (database == null) {
			Logger.log("getDownload(): failed to open a database, cannot retrieve the download with radioSeriesId("
					+ radioSeriesId + ") and podcastId(" + guid + ")");
			return null;
		}

		Cursor cursor = database.query(
				"downloads",
				new String[] { "radio_series_id",
						"radio_series_title",
						"radio_series_image_url",
						"filename", "guid",
						"enqueue_id", "title",
						"description",
						"published_date",
						"download_date", "progress",
						"status" },
				"radio_series_id = ? AND guid = ?",
				new String[] { radioSeriesId, guid }, null, null, null);

		DownloadItem download = null;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String mediaSeriesId = cursor.getString(cursor
						.getColumnIndex("radio_series_id"));
				String mediaSeriesTitle = cursor.getString(cursor
						.getColumnIndex("radio_series_title"));
				String mediaSeriesImageUrl = cursor.getString(cursor
						.getColumnIndex("radio_series_image_url"));
				String mediaFilename = cursor.getString(cursor
						.getColumnIndex("filename"));
				String mediaGuid = cursor.getString(cursor
						.getColumnIndex("guid"));
				long mediaEnqueueId = cursor.getLong(cursor
						.getColumnIndex("enqueue_id"));
				String mediaTitle = cursor.getString(cursor
						.getColumnIndex("title"));
				String mediaDescription = cursor.getString(cursor
						.getColumnIndex("description"));
				long mediaPublishedDate = cursor.getLong(cursor
						.getColumnIndex("published_date"));
				long mediaDownloadDate = cursor.getLong(cursor
						.getColumnIndex("download_date"));
				int mediaProgress = cursor.getInt(cursor
						.getColumnIndex("progress"));
				int mediaStatus = cursor.getInt(cursor
						.getColumnIndex("status"));

				download = new DownloadItem(mediaSeriesId, mediaSeriesTitle,
						mediaSeriesImageUrl, mediaGuid, mediaEnqueueId,
						mediaTitle, mediaDescription, mediaPublishedDate,
						mediaDownloadDate, mediaProgress,
						DownloadItem.normalizeFailureType(mediaStatus),
						mediaFilename);
			}
			cursor.close();
		}

		databaseManager.closeDatabase();

		return download;
	}

	/**
	 * Returns true if at least one row with this enqueue_id changed. A missing id yields 0
	 * affected rows and false, with nothing inserted. The status value is stored as given.
	 */
	public boolean updateDownloadStatus(long enqueueId, int status) {
		SQLiteDatabase database = databaseManager.openDatabase();

		if (database == null) {
			Logger.log("updateDownloadStatus(): failed to open the database, cannot update download status");
			return false;
		}

		ContentValues values = new ContentValues();
		values.put("status", status);

		int rowsAffected = database.update("downloads", values,
				"enqueue_id = ?",
				new String[] { Long.toString(enqueueId) });

		databaseManager.closeDatabase();

		return rowsAffected > 0;
	}

	/**
	 * Upserts a download keyed on guid alone: if any row has this guid, every matching row is
	 * overwritten with all fields, including radio_series_id. For example, saving guid "g" for
	 * series B replaces the series of an existing "g" row from series A. Otherwise a new row is
	 * inserted.
	 */
	public boolean saveDownload(String radioSeriesId, String radioSeriesTitle,
			String radioSeriesImageUrl, String podcastId, long enqueueId,
			String podcastTitle, String podcastDesc, long podcastPubDate,
			long downloadDate, int progress, int status, String fileName) {
		SQLiteDatabase database = databaseManager.openDatabase();
		if (database == null) {
			Logger.log("saveDownload(): no database opened, cannot save the download");
			return false;
		}

		ContentValues values = new ContentValues();
		values.put("radio_series_id", radioSeriesId);
		values.put("radio_series_title", radioSeriesTitle);
		values.put("radio_series_image_url", radioSeriesImageUrl);
		values.put("filename", fileName);
		values.put("guid", podcastId);
		values.put("enqueue_id", enqueueId);
		values.put("title", podcastTitle);
		values.put("description", podcastDesc);
		values.put("published_date", podcastPubDate);
		values.put("download_date", downloadDate);
		values.put("progress", progress);
		values.put("status", status);

		boolean result = false;

		// The same argument array serves both the existence check and the update, so both act on
		// the same rows.
		String[] whereArgs = new String[] { podcastId };

		if (hasRows(database, "downloads",
				"guid = ?", whereArgs)) {
			result = database.update("downloads", values,
					"guid = ?", whereArgs) > 0;
		} else {
			// insert returns -1 on failure, including a NOT NULL violation when radioSeriesId or
			// podcastId is null, and that gives false here.
			result = database.insert("downloads", null, values) != -1;
		}

		databaseManager.closeDatabase();

		return result;
	}

	/**
	 * Upserts the played flag using the same guid-only existence check as saveDownload. An update
	 * also rewrites radio_series_id to the value passed in.
	 */
	public boolean saveOrUpdatePlayedState(String radioSeriesId,
			String podcastGuid, boolean isPlayed) {
		SQLiteDatabase database = databaseManager.openDatabase();
		if (database == null) {
			Logger.log("saveOrUpdatePlayedState(): no database opened, cannot save/update the played state");
			return false;
		}

		ContentValues values = new ContentValues();
		values.put("radio_series_id", radioSeriesId);
		values.put("guid", podcastGuid);
		values.put("played", isPlayed);

		boolean result = false;

		String[] whereArgs = new String[] { podcastGuid };

		if (hasRows(database, "played",
				"guid = ?", whereArgs)) {
			result = database.update("played", values,
					"guid = ?", whereArgs) > 0;
		} else {
			result = database.insert("played", null, values) != -1;
		}

		databaseManager.closeDatabase();

		return result;
	}

	/**
	 * Deletes rows matching both series id and guid, and only after a real deletion sets the
	 * in-memory item's status. Returns false without touching the database when the item, its
	 * series id or its guid is null or empty.
	 */
	public boolean removeDownload(DownloadItem download) {
		if (download == null || TextUtils.isEmpty(download.getSeriesId())
				|| TextUtils.isEmpty(download.getGuid())) {
			Logger.log("removeDownload() failed, bad input: download("
					+ download + ") radioSeriesId("
					+ (download == null ? null : download.getSeriesId())
					+ ") and podcastId("
					+ (download == null ? null : download.getGuid()) + ")");
			return false;
		}

		String radioSeriesId = download.getSeriesId();
		String podcastId = download.getGuid();

		// Opened only after the input checks, so the early return above needs no matching
		// closeDatabase.
		SQLiteDatabase database = databaseManager.openDatabase();

		if (database == null) {
			Logger.log("removeDownload(): failed to open a database, cannot remove download with radioSeriesId("
					+ radioSeriesId + ") and podcastId(" + podcastId + ")");
			return false;
		}

		boolean result = false;

		try {
			int rowsDeleted = database.delete("downloads",
					"radio_series_id = ? AND guid = ?",
					new String[] { radioSeriesId, podcastId });

			// If no row matched, the item's status stays as it was and the result is false.
			if (rowsDeleted > 0) {
				// The row is gone, so mark the item with status 3.
				download.setStatus(3);
				result = true;
			}
		} catch (Exception e) {
			Logger.log("removeDownload e: ", e);

			result = false;
		} finally {
			// The finally block releases the open count on both the success and exception paths.
			databaseManager.closeDatabase();
		}

		return result;
	}

	/**
	 * Builds a map from (series id, guid) pairs to played flags. Pair equality compares both
	 * elements, so a lookup must supply both. If two rows share a pair, the later row read
	 * overwrites the earlier one.
	 */
	public Map<Pair<String, String>, Boolean> getAllPlayed() {
		Map<Pair<String, String>, Boolean> played = new HashMap<Pair<String, String>, Boolean>();

		SQLiteDatabase database = databaseManager.openDatabase();
		if (database == null) {
			Logger.log("getAllPlayed(): no database opened, cannot get the played information");
			return played;
		}

		Cursor cursor = database.query(
				"played",
				new String[] { "radio_series_id", "guid",
						"played" }, null, null, null, null,
				null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int columnMediaSeriesId = cursor
						.getColumnIndex("radio_series_id");
				int columnMediaGuid = cursor.getColumnIndex("guid");
				int columnState = cursor
						.getColumnIndex("played");

				do {
					String mediaSeriesId = cursor
							.getString(columnMediaSeriesId);
					String mediaGuid = cursor.getString(columnMediaGuid);
					boolean state = cursor.getInt(columnState) != 0;

					played.put(Pair.create(mediaSeriesId, mediaGuid), state);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		databaseManager.closeDatabase();

		return played;
	}

	/**
	 * Same pattern as updateDownloadStatus: returns true only if a row with this enqueue_id
	 * exists, and the progress is stored without range checks.
	 */
	public boolean updateDownloadProgress(long enqueueId, int progress) {
		SQLiteDatabase database = databaseManager.openDatabase();

		if (database == null) {
			Logger.log("updateDownloadProgress(): failed to open the database, cannot update download progress");
			return false;
		}

		ContentValues values = new ContentValues();
		values.put("progress", progress);

		int rowsAffected = database.update("downloads", values,
				"enqueue_id = ?",
				new String[] { Long.toString(enqueueId) });

		databaseManager.closeDatabase();

		return rowsAffected > 0;
	}
}
