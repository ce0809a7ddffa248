/*
 * Coordinates podcast downloads between Android's DownloadManager, a DownloadStorage database and
 * a DownloadTracker polling thread. Each public method except enqueueMedia and enqueueEpisode,
 * which hand off to postPlayerEvent, queues its work on a single-thread executor, so database and
 * DownloadManager calls leave the caller's thread and run in submission order. Results come back
 * as events posted through a main-thread Handler to AppModel. startDownload enqueues a request,
 * stores a row and hands the enqueue id to the tracker, while refreshDownloads, removeDownloads
 * and restartOngoingDownloads reconcile stored rows with files on disk and DownloadManager state.
 * The constructor starts the tracker thread at once.
 */
package mobi.evraren.err.download;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.Logger;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.model.data.Media;
import mobi.evraren.err.model.data.xml.Item;
import mobi.evraren.err.player.SwitchTrackEvent;
import mobi.evraren.err.storage.DownloadStorage;
import mobi.evraren.err.util.AppPreferences;
import mobi.evraren.err.util.AppUtils;

/**
 * <ul>
 * <li>File location: the app specific podcasts directory of the external
 * storage.</li>
 * <li>Event(s) to UI: 1) if the download started successfully, send out download
 * started event. 2) if the download couldn't be started, send out failed event
 * with reason.</li>
 * <li>DM: 1) Set a fileName that can be parsed from the enclosure URL. 2) Set
 * network to only Wi-Fi if the Wi-Fi only preference is enabled. 3) Store the
 * time stamp and enqueue id to DB.</li>
 * </ul>
 */
public class DownloadService {

	private class DownloadSnapshot {
		private final long id;
		private final int status;
		private final String uri;
		private final String localPath;
		private final long bytesSoFar;
		private final long totalBytes;

		public DownloadSnapshot(long id, int status, String uri,
				String localUri, long bytesSoFar, long totalBytes) {
			this.id = id;
			this.status = status;
			this.uri = uri;
			this.localPath = localUri;
			this.bytesSoFar = bytesSoFar;
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * This String defines the download directory. It is located in the app
	 * specific part of the external storage.
	 */
	private static final String podcastDirectory = Environment.DIRECTORY_PODCASTS;
	private final Context context;
	/**
	 * A single thread, so queued tasks run one at a time in order; a task queued from inside
	 * another task, such as a removal from refreshDownloads, runs only after the current task
	 * returns.
	 */
	private final ExecutorService executor;
	private final DownloadStorage database;
	private final DownloadManager downloadManager;
	/**
	 * Executor tasks post through this handler so that AppModel.post always runs on the main
	 * thread.
	 */
	private final Handler mainHandler;
	/**
	 * Shared with startDownload, removeDownloads and restartOngoingDownloads, which add, drop and
	 * read its tracked ids from the executor thread.
	 */
	private final DownloadTracker tracker;

	public DownloadService(Context context) {
		this.context = context;
		this.executor = Executors.newSingleThreadExecutor();
		this.database = new DownloadStorage(context);
		this.downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);

		mainHandler = new Handler(context.getMainLooper());
		this.tracker = new DownloadTracker(context);
		// The thread starts at once and waits on its own monitor until startTracking adds the
		// first id.
		tracker.start();
	}

	/**
	 * Returns "" when getExternalFilesDir gives null, which happens when external storage is
	 * unavailable; resolveFilePath and buildFilePath then produce a path with no directory in
	 * front of the separator.
	 */
	public static String getDownloadDirectory(Context context) {
		File file = context.getExternalFilesDir(podcastDirectory);
		if (file != null)
			return file.getAbsolutePath();
		return "";
	}

	/**
	 * The item is used only as a null check; the name is the last segment of enclosureUrl, the
	 * same helper startDownload used to name the saved file, so .../ep12.mp3 gives <podcast
	 * dir>/ep12.mp3.
	 */
	public static String buildFilePath(Context context,
			DownloadItem downloadItem, String enclosureUrl) {
		if (downloadItem != null) {
			return getDownloadDirectory(context) + File.separator
					+ AppUtils.getLastSegment(enclosureUrl);
		}
		return null;
	}

	/**
	 * Rebuilds the path from the file name stored with the row rather than from a URL; returns
	 * null when either argument is null or the row has no stored file name.
	 */
	public static String resolveFilePath(DownloadItem download, Context context) {
		if (download != null && context != null
				&& !TextUtils.isEmpty(download.getFileName())) {
			return getDownloadDirectory(context) + "/" + download.getFileName();
		}
		return null;
	}

	/**
	 * Queries the download manager for the download with the given enqueue id.
	 * 
	 * @param downloadIdParam
	 *            the enqueue id of the download
	 * @param activeOnly
	 *            if true, only pending, running or paused downloads match
	 * @return the current state of the download, or null if none was found
	 */
	private DownloadSnapshot queryDownload(Long downloadIdParam,
			boolean activeOnly) {
		Query query;
		if (activeOnly) {
			query = new Query().setFilterByStatus(
					DownloadManager.STATUS_RUNNING
							| DownloadManager.STATUS_PAUSED
							| DownloadManager.STATUS_PENDING);
		} else {
			query = new Query();
		}
		// The id filter narrows the result to one enqueue id, and only the first row of the cursor
		// is read.
		query.setFilterById(downloadIdParam);

		Cursor cursor = this.downloadManager.query(query);
		if (cursor != null && cursor.getCount() > 0) {
			final int idIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
			final int totalSizeIndex = cursor
					.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
			final int bytesDownloadedIndex = cursor
					.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
			final int urlIndex = cursor
					.getColumnIndex(DownloadManager.COLUMN_URI);
			final int uriIndex = cursor
					.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
			final int statusIndex = cursor
					.getColumnIndex(DownloadManager.COLUMN_STATUS);
			cursor.moveToFirst();
			final long id = cursor.getLong(idIndex);
			final long totalSize = cursor.getLong(totalSizeIndex);
			final long bytesDownloaded = cursor.getLong(bytesDownloadedIndex);
			final int status = cursor.getInt(statusIndex);
			final String url = cursor.getString(urlIndex);
			// the local URI is not set before the download has started
			final String localUri = cursor.getString(uriIndex);
			final String uri = localUri != null ? localUri.replace("file://",
					"") : null;

			// The cursor is closed on both the found and the not-found path before returning.
			cursor.close();
			return new DownloadSnapshot(id, status, url, uri, bytesDownloaded,
					totalSize);
		}
		if (cursor != null) {
			cursor.close();
		}
		return null;
	}

	/**
	 * The callers run on the executor thread, so the event is handed to the main looper before
	 * AppModel sees it.
	 */
	private void postEvent(final Object event) {
		this.mainHandler.post(new Runnable() {

			@Override
			public void run() {
				AppModel.getInstance(context).post(event);
			}
		});
	}

	/**
	 * This queues a separate removeDownloads task instead of removing inline; when called from an
	 * executor task, the removal runs after that task, so refreshDownloads posts its list before
	 * the row is deleted.
	 */
	private void postRemoval(DownloadItem download) {
		ArrayList<DownloadItem> list = new ArrayList<DownloadItem>();
		list.add(download);
		removeDownloads(list);
	}

	/**
	 * Loads every stored row, drops rows whose file is gone, refreshes progress and status from
	 * DownloadManager, sets wanted from the stored played map, and posts everything left as one
	 * DownloadListEvent.
	 */
	public void refreshDownloads() {
		this.executor.execute(new Runnable() {

			@Override
			public void run() {
				ArrayList<DownloadItem> list = DownloadService.this.database
						.getAllDownloads();
				for (int i = 0; i < list.size(); i++) {
					final DownloadItem download = list.get(i);
					String uri = DownloadService.resolveFilePath(download,
							context);
					// A download still in progress (status 1) has no file yet, so it is kept.
					if (download.getStatus() != 1 && (TextUtils.isEmpty(uri) || !new File(uri).exists())) {
						// file not there anymore: delete item
						postRemoval(download);
						// Removing shifts later items left, so the index steps back to revisit
						// position i, which now holds the next item.
						list.remove(i);
						--i;
						continue;
					}
					// update statuses
					DownloadSnapshot snapshot = queryDownload(
							download.getEnqueueId(), false);
					// With no DownloadManager entry, the stored progress and status are kept;
					// otherwise, for example, 512 of 2048 bytes sets progress 25, and
					// STATUS_SUCCESSFUL sets status 2, which also forces progress to 100.
					if (snapshot != null) {
						download.setProgress(DownloadTracker
								.computeProgressPercent(snapshot.bytesSoFar,
										snapshot.totalBytes));
						download.setStatus(DownloadTracker
								.mapDownloadStatus(snapshot.status));
					}
				}
				// Keyed by the pair (series id, guid); an item with no entry gets wanted = false.
				Map<Pair<String, String>, Boolean> playedStatuses = DownloadService.this.database
						.getAllPlayed();
				for (DownloadItem item : list) {
					Boolean wanted = playedStatuses.get(Pair.create(
							item.getSeriesId(), item.getGuid()));
					item.setWanted(wanted != null ? wanted : false);
				}
				postEvent(new DownloadListEvent(list));
			}
		});
	}

	/**
	 * Posts a DownloadStatusEvent only when the database update succeeds and the row can be read
	 * back; the event's status comes from the reloaded row, not from the argument.
	 */
	public void updateDownloadStatus(final long enqueueId, final int status) {
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				if (database.updateDownloadStatus(enqueueId, status)) {
					final DownloadItem download = database
							.getDownloadByEnqueueId(enqueueId);
					if (download != null) {
						postEvent(new DownloadStatusEvent(download.getGuid(),
								download.getEnqueueId(), download.getStatus(),
								download));
					} else {
						Logger.info("updateDownloadStatus(): no download found for the enqueue ID("
								+ enqueueId + "), not sending out any events");
					}
				} else {
					Logger.info("updateDownloadStatus(): failed to update the status of the download("
							+ enqueueId + ")");
				}
			}
		});
	}

	/**
	 * The media list is cached before the null check, so a null media still caches the list. The
	 * podcast URL is preferred over the plain source, and if both are empty the source passed on
	 * is null; isPodcast is sent as false.
	 */
	public void enqueueMedia(Context applicationContext, final String sourceId,
			final Media media, final ArrayList<Media> medias,
			final String radioSeriesId, final String radioSeriesTitle, long timeOffset,
			boolean shouldAutoPlay) {
		if (medias != null) {
			AppModel.getInstance(applicationContext).cacheMedia(medias,
					radioSeriesId);
		}
		if (media == null) {
			return;
		}
		String source = null;
		if (media.getPodcast() != null && !media.getPodcast().isEmpty()) {
			source = media.getPodcast();
		} else {
			if (media.getSource() != null && !media.getSource().isEmpty()) {
				source = media.getSource();
			}
		}
		// The media id is passed as the guid, so postPlayerEvent looks up a stored download under
		// that id and series.
		postPlayerEvent(sourceId, radioSeriesId, radioSeriesTitle,
				AppUtils.buildImageUrl(media.getImageUrl(), -1), source,
				media.getId(), media.getCaption(), media.getLead(),
				timeOffset, shouldAutoPlay, false);
	}

	/**
	 * Validates the inputs, enqueues the request with DownloadManager, stores a row with progress
	 * 0 and status 1 and begins tracking; the outcome is posted as a DownloadStartEvent whose
	 * reason is 0 on success.
	 */
	public void startDownload(final String radioSeriesId,
			final String radioSeriesTitle, final String imageUrl, final String guid,
			final String fileUrl, final String mimeType, final String title,
			final String description, final long publishedDate) {
		this.executor.execute(new Runnable() {

			@Override
			public void run() {
				// Each early exit posts a start event with enqueue id -1 and a distinct reason
				// code from 1 to 6.
				if (TextUtils.isEmpty(radioSeriesId)) {
					Logger.info("download(): the radioSeriesId is empty, will not start download");
					postEvent(new DownloadStartEvent(radioSeriesId, guid, -1L,
							6));
					return;
				}
				if (TextUtils.isEmpty(guid)) {
					Logger.info("download(): the guid of the podcast is empty, will not start download");
					postEvent(new DownloadStartEvent(radioSeriesId, guid, -1L,
							1));
					return;
				}

				if (TextUtils.isEmpty(fileUrl)) {
					Logger.info("download(): the enclosure or url was null, will not start download");
					postEvent(new DownloadStartEvent(radioSeriesId, guid,
							-1L, 2));
					return;
				}
				if (!AppUtils.isExternalStorageMounted()) {
					Logger.info("download(): the external storage is not mounted, will not start the download");
					postEvent(new DownloadStartEvent(
							radioSeriesId,
							guid,
							-1L,
							3));
					return;
				}
				// This name is used both as the destination file name and, below, as the stored
				// file name that resolveFilePath later rebuilds.
				String filename = AppUtils.getLastSegment(fileUrl);
				if (TextUtils.isEmpty(filename)) {
					Logger.info("download(): failed to parse the filename from the fileUrl, will not start the download");
					postEvent(new DownloadStartEvent(
							radioSeriesId,
							guid,
							-1L,
							4));
					return;
				} else {
					// build the download request
					Request request = new Request(Uri.parse(fileUrl));
					request.setDestinationInExternalFilesDir(context,
							podcastDirectory, filename);
					// The preference is read once when the request is built.
					request.setAllowedNetworkTypes(AppPreferences
							.isOverWifiOnly(context) ? Request.NETWORK_WIFI
							: Request.NETWORK_WIFI | Request.NETWORK_MOBILE);
					// Without an explicit MIME type, the request leaves it to DownloadManager.
					if (!TextUtils.isEmpty(mimeType)) {
						request.setMimeType(mimeType);
					}

					// add download to the download manager and save reference to
					// enqueueId
					long enqueueId = downloadManager.enqueue(request);
					// save download to the database
					boolean saved = database.saveDownload(radioSeriesId, radioSeriesTitle,
							imageUrl, guid, enqueueId, title, description,
							publishedDate, System.currentTimeMillis(), 0, 1,
							AppUtils.getLastSegment(fileUrl));
					Logger.info("download(): the download was added to the database("
							+ saved + ")");

					// Removing the just-enqueued download means DownloadManager no longer fetches
					// a file with no stored row; the failure event carries the real enqueue id
					// with reason 5 instead of -1.
					if (!saved) {// saving failed, cancel the started download
						int cancelled = downloadManager
								.remove(new long[] { enqueueId });
						Logger.info("download(): cancelled downloads due to database failure("
								+ cancelled + ")");
						postEvent(new DownloadStartEvent(
								radioSeriesId,
								guid,
								enqueueId,
								5));
						return;
					} else {
						Logger.info("download(): the download(" + guid
								+ ") was added to the database with id("
								+ enqueueId + ") and started");
						postEvent(new DownloadStartEvent(
								radioSeriesId,
								guid,
								enqueueId,
								0));
					}

					// Reached only after a successful save, so the tracker's progress and status
					// writes by enqueue id target an existing row.
					tracker.startTracking(guid, enqueueId);
				}
			}
		});
	}

	/**
	 * Chooses local playback when a stored row for this series and guid has status 2, and
	 * streaming otherwise; the second SwitchTrackEvent argument is 2 for the local file and 1 for
	 * the stream.
	 */
	public void postPlayerEvent(final String eventOriginUiIdParam,
			final String radioSeriesIdParam, final String radioSeriesTitleParam,
			final String thumbnailUrlParam, final String fileUrlParam,
			final String guidParam, final String titleParam,
			final String descriptionParam, final long publishedDateParam,
			final boolean shouldAutoPlayParam, final boolean isPodcastParam) {
		this.executor.execute(new Runnable() {

			@Override
			public void run() {
				DownloadItem downloadItem = database
						.getDownloadByRadioSeriesAndGuid(radioSeriesIdParam,
								guidParam);
				boolean isDownloaded = downloadItem != null
						&& downloadItem.getStatus() == 2;
				// The local path is built from fileUrlParam's last segment; audioPath is null only
				// when the item is not downloaded, which makes the event carry fileUrlParam.
				String audioPath = isDownloaded ? buildFilePath(context,
						downloadItem, fileUrlParam) : null;
				postEvent(new SwitchTrackEvent(eventOriginUiIdParam,
						isDownloaded ? 2 : 1, radioSeriesIdParam,
						radioSeriesTitleParam, thumbnailUrlParam,
						TextUtils.isEmpty(audioPath) ? fileUrlParam
								: audioPath, guidParam, titleParam,
						descriptionParam, publishedDateParam, true, false,
						shouldAutoPlayParam, isPodcastParam));
			}
		});
	}

	/**
	 * Caches the feed list under the series id, then passes the episode's enclosure URL, or null
	 * when it has none, to postPlayerEvent with isPodcast true.
	 */
	public void enqueueEpisode(String eventOriginUiIdParam,
			String radioSeriesIdParam, String radioSeriesTitleParam,
			String thumbnailUrlParam, Item itemParam, ArrayList<Item> itemList,
			boolean shouldAutoPlayParam) {
		if (itemList != null) {
			AppModel.getInstance(context).cacheFeedItems(itemList, radioSeriesIdParam);
		}
		// Throws if itemParam is null.
		postPlayerEvent(eventOriginUiIdParam, radioSeriesIdParam,
				radioSeriesTitleParam, thumbnailUrlParam,
				itemParam.getEnclosure() != null ? itemParam.getEnclosure()
						.getUrl() : null, itemParam.getGuid(), itemParam
						.getTitle(), itemParam.getDescription(), itemParam
						.getPubDateInMillis(), shouldAutoPlayParam, true);
	}

	/**
	 * For each item: reads its DownloadManager entry, removes it there, deletes the reported local
	 * file if it still exists, stops tracking, deletes the row, and posts a DownloadStatusEvent
	 * when the row deletion succeeds. A failure for one item does not stop the loop; allOk only
	 * feeds the final log line.
	 */
	public void removeDownloads(final ArrayList<DownloadItem> downloadsParam) {
		this.executor.execute(new Runnable() {

			@Override
			public void run() {
				boolean allOk = true;
				if (downloadsParam != null) {
					for (final DownloadItem item : downloadsParam) {
						if (downloadManager != null && item != null) {
							// The snapshot is read before remove() while the entry still exists,
							// because its local path is needed afterwards.
							DownloadSnapshot snapshot = queryDownload(
									item.getEnqueueId(), false);

							downloadManager.remove(new long[] { item
									.getEnqueueId() });
							if (snapshot != null
									&& !TextUtils.isEmpty(snapshot.localPath)) {
								boolean wasDeleted = false;
								String path = snapshot.localPath;
								try {
									File file = new File(path);
									if (file != null && file.exists()) {
										wasDeleted = file.delete();
									}
								} catch (Exception e) {
									Logger.info("Can't delete file: " + path);
								} finally {
									Logger.info(path + " wasDeleted="
											+ wasDeleted);
								}
							}

						}
						if (tracker != null) {
							tracker.stopTracking(item.getEnqueueId());
						}
						final boolean status = database
								.removeDownload(item);

						// One failed row deletion makes allOk false for the rest of the loop.
						allOk &= status;
						if (item != null && status) {
							postEvent(new DownloadStatusEvent(item.getGuid(),
									item.getEnqueueId(), item.getStatus(), item));
						} else {
							Logger.info("removeDownloads for download: '" + item
									+ "' failed.");
						}

					}
				}
				Logger.info(allOk ? "All wanted downloads deleted successfully."
						: "Not all wanted downloads were deleted.");
			}
		});
	}

	/**
	 * Reads the tracked enqueue ids; for each one still pending, running or paused in
	 * DownloadManager with a stored row, it queues a removal of the old download and then a fresh
	 * startDownload of the same source URL. Both are queued behind this task in that order, so the
	 * old row is removed before the new one is saved. No MIME type is carried over.
	 */
	public void restartOngoingDownloads() {
		if (downloadManager != null && tracker != null && database != null) {
			this.executor.execute(new Runnable() {
				@Override
				public void run() {
					Set<Long> enqueueIds = tracker.getTrackedDownloads()
							.keySet();
					Logger.info("Restarting " + enqueueIds.size()
							+ " downloads.");
					for (long enqueueId : enqueueIds) {
						final DownloadItem item = database
								.getDownloadByEnqueueId(enqueueId);

						final DownloadSnapshot snapshot = queryDownload(
								enqueueId, true);
						// Ids that are no longer active, or have no stored row, are only logged
						// and keep their tracking entry.
						if (snapshot != null && item != null) {
							postRemoval(item);
							startDownload(item.getSeriesId(), item.getSeriesTitle(),
									item.getSeriesImageUrl(), item.getGuid(),
									snapshot.uri, null, item.getTitle(),
									item.getDescription(),
									item.getPublishedDate());
							continue;
						}
						Logger.info("restartAllOngoingDownloads() download '"
								+ item
								+ "' not found in downloadManager.");
					}
				}
			});
		}
	}

	/**
	 * The result is only logged; no event is posted.
	 */
	public void updateDownloadProgress(final long enqueueId, final int progress) {
		// Queued on the executor so the write is ordered with the other database tasks.
		this.executor.execute(new Runnable() {

			@Override
			public void run() {
				boolean updated = database.updateDownloadProgress(enqueueId,
						progress);
				Logger.info("updateDownloadProgressEvent(): database update succeeded("
						+ updated + ")");
			}
		});
	}
}
