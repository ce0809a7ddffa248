/*
 * Background thread that polls DownloadManager once a second for each enqueue id in
 * trackedDownloads, writes the progress through AppModel's download manager and posts a
 * DownloadProgressEvent per row on the main thread. A download leaves the map once it reports
 * success, and its status is then set to 2. When the map is empty the thread waits on its own
 * monitor until startTracking adds an id and calls notify. The map is synchronized because
 * startTracking, stopTracking and getTrackedDownloads are called from other threads while run
 * reads it.
 */
package mobi.evraren.err.download;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.log.Logger;
import mobi.evraren.err.model.AppModel;

public class DownloadTracker extends Thread {

	/**
	 * Maps enqueue id to guid; rows whose id is not here, or whose guid is empty, are skipped.
	 */
	private final Map<Long, String> trackedDownloads = Collections
			.synchronizedMap(new HashMap<Long, String>());
	private volatile boolean running = true;
	private final Context context;
	private final Handler mainHandler;
	private final DownloadManager downloadManager;

	public DownloadTracker(Context context) {
		this.context = context;
		this.mainHandler = new Handler(context.getMainLooper());
		this.downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * Collapses DownloadManager states to the app's values: pending, running and paused become 1,
	 * successful becomes 2, and failed or any other state becomes -1.
	 */
	public static int mapDownloadStatus(int status) {
		switch (status) {
		case DownloadManager.STATUS_PENDING:
		case DownloadManager.STATUS_RUNNING:
			return 1;
		case DownloadManager.STATUS_PAUSED:
			return 1;
		case DownloadManager.STATUS_SUCCESSFUL:
			return 2;
		default:
			return -1;
		}
	}

	/**
	 * Returns 0 when either count is negative, as the total is -1 until the size is known.
	 * Example: 3,000,000 of 12,000,000 bytes gives round(25.0) = 25. With 0 of 0 bytes the
	 * division gives NaN, which Math.round turns into 0.
	 */
	public static int computeProgressPercent(long bytesSoFar, long totalBytes) {
		if (totalBytes < 0 || bytesSoFar < 0) {
			return 0;
		}
		return Math.round(bytesSoFar / (float) totalBytes * 100.0f);
	}

	private void postProgress(final String guid, final long enqueueId,
			final int progress, final int status) {
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				AppModel.getInstance(context).post(new DownloadProgressEvent(guid, enqueueId,
						progress, status));
			}
		});
	}

	/**
	 * Returns the live synchronized map itself, so iterating its key set from another thread needs
	 * the map's lock.
	 */
	public Map<Long, String> getTrackedDownloads() {
		return trackedDownloads;
	}

	public void stopTracking(long enqueueId) {
		trackedDownloads.remove(enqueueId);
	}

	/**
	 * The id is added before notify, so a woken run loop finds the map non-empty.
	 */
	public void startTracking(String guid, long enqueueId) {
		trackedDownloads.put(enqueueId, guid);
		synchronized (this) {
			notify();
		}
	}

	@Override
	public void run() {

		while (running) {

			while (!trackedDownloads.isEmpty()) {

				Logger.info("run(): executing the loop as downloads are not empty");

				Query query = new Query()
						.setFilterByStatus(DownloadManager.STATUS_RUNNING
								| DownloadManager.STATUS_PAUSED
								| DownloadManager.STATUS_PENDING
								| DownloadManager.STATUS_SUCCESSFUL
								| DownloadManager.STATUS_FAILED);

				Set<Long> keys = trackedDownloads.keySet();
				// Iteration of a synchronizedMap view must hold the map's lock, so puts and
				// removes from other threads wait until the id array is built.
				synchronized (trackedDownloads) {
					long[] ids = new long[keys.size()];
					int index = 0;
					for (long downloadId : keys) {
						ids[index++] = downloadId;
					}
					// If every id was removed after the emptiness check, no id filter is set and
					// the query returns any download in these states; rows without a tracked guid
					// are then only logged.
					if (ids.length > 0) {
						query.setFilterById(ids);
					}
				}
				final Cursor cursor = downloadManager.query(query);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						final int idIndex = cursor
								.getColumnIndex(DownloadManager.COLUMN_ID);
						final int totalSizeIndex = cursor
								.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
						final int bytesDownloadedIndex = cursor
								.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
						final int statusIndex = cursor
								.getColumnIndex(DownloadManager.COLUMN_STATUS);
						cursor.moveToFirst();

						// Walks every returned row; checking isLast before moveToNext ends the
						// loop after the last one.
						while (true) {
							final long id = cursor.getLong(idIndex);
							final String guid = trackedDownloads.get(id);
							if (!TextUtils.isEmpty(guid)) {
								final long totalSize = cursor
										.getLong(totalSizeIndex);
								final long bytesDownloaded = cursor
										.getLong(bytesDownloadedIndex);
								final int status = cursor.getInt(statusIndex);
								final int progress = computeProgressPercent(
										bytesDownloaded, totalSize);
								
								AppModel.getInstance(context).getDownloadManager()
										.updateDownloadProgress(id, progress);
								postProgress(guid, id, progress,
										mapDownloadStatus(status));
								// Only success ends tracking; a failed download stays in the map
								// and keeps posting status -1 on each poll.
								if (status == DownloadManager.STATUS_SUCCESSFUL) {
									trackedDownloads.remove(id);
									AppModel.getInstance(context).getDownloadManager()
											.updateDownloadStatus(id, 2);
								}
							} else {
								Logger.info("run(): not sending event for enqueueId "
										+ id
										+ " as the GUID is empty or not present in the collection");
							}
							if (cursor.isLast()) {
								break;
							}
							cursor.moveToNext();
						}
					}
					cursor.close();
				}

				// poll once per second
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Logger.error("removeDownloadFromTracking", e);
				}
			}

			try {
				Logger.info("run(): going into wait state");
				synchronized (this) {
					// Waits until startTracking calls notify; the map is checked again under the
					// lock, so a download added just before the wait is not missed.
					if (trackedDownloads.isEmpty()) {
						wait();
					}
				}
				Logger.info("run(): exiting the wait state");
			} catch (InterruptedException e) {
				Logger.error("removeDownloadFromTracking", e);
			}
		}
	}
}
