/*
 * Finds media durations off the main thread and delivers each result as a DurationQueryEvent to
 * AppModel on the main looper. queueDuration discards any query still waiting, enqueues its own,
 * and wakes one background loop thread started when the class loads. Only the newest pending
 * request survives, while a query already running still finishes. Durations found are cached per
 * path in an LRU of 100 entries.
 */
package mobi.evraren.err.util;

import app.log.Logger;
import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.player.DurationQueryEvent;
import mobi.evraren.err.service.AudioService;

public class MediaDurationUtil {
	/**
	 * Shared between callers and the loop thread. The concurrent queue lets both add and poll
	 * without a lock.
	 */
	private static final Queue<Runnable> pendingQueue = new ConcurrentLinkedQueue<Runnable>();
	private static final ExecutionLoop loop = new ExecutionLoop();
	/**
	 * Up to 100 paths, each counting as one entry. Callers synchronize on it so the check-then-put
	 * below is atomic.
	 */
	private static final LruCache<String, Integer> durationCache = new LruCache<String, Integer>(100);

	static {
		loop.start();
	}

	/**
	 * Query duration of a media file in its own thread.
	 *
	 * @param id - identifier passed along with the result
	 * @param path - the source file for which duration is queried
	 * @param context - current activity
	 */
	public static void queueDuration(final String id, final String path, final Activity context) {
		// An .m3u8 playlist returns immediately with no event at all, while an empty path still
		// gets a failure event.
		if (!TextUtils.isEmpty(path) && path.toLowerCase().endsWith(".m3u8")) {
			return;
		}

		final Context appContext = context.getApplicationContext();

		// Dropping waiting queries means a burst of calls looks up only the last path. The dropped
		// callers receive no event.
		while (!pendingQueue.isEmpty()) {
			pendingQueue.poll();
		}

		// A handler on the main looper makes deliverResult run AppModel.post on the UI thread.
		final Handler handler = new Handler(appContext.getMainLooper());

		pendingQueue.add(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(path)) {
					// Failures are reported as duration -1 with the success flag false.
					deliverResult(new DurationQueryEvent(id, path, -1, false), appContext, handler);
					return;
				} else {
					synchronized (durationCache) {
						final Integer durationCached = durationCache.get(path);
						if (durationCached != null) {
							deliverResult(new DurationQueryEvent(id, path, durationCached, true), appContext, handler);
							return;
						}
					}
				}

				final MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
				try {
					// Use MediaMetadataRetriever to get only duration information from the file
					if (AudioService.isHttpUrl(path)) {
						// stream
						if (Build.VERSION.SDK_INT >= 14) {
							// The map overload with an empty header map is used for HTTP URLs from
							// API 14 on.
							metaRetriever.setDataSource(path, new HashMap<String, String>());
						} else {
							metaRetriever.setDataSource(path);
						}
					} else {
						// file
						metaRetriever.setDataSource(path);
					}
					// The duration is milliseconds as text; "215000" is cached and delivered as
					// 215000. A non-numeric value makes parseInt throw, which is caught below and
					// reported as -1.
					final String durationStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					if (!TextUtils.isEmpty(durationStr)) {
						synchronized (durationCache) {
							// Only stores when absent, so an entry written meanwhile is kept.
							if (durationCache.get(path) == null) {
								durationCache.put(path, Integer.parseInt(durationStr));
							}
						}

						deliverResult(new DurationQueryEvent(id, path, Integer.parseInt(durationStr), true), appContext, handler);
					} else {
						deliverResult(new DurationQueryEvent(id, path, -1, false), appContext, handler);
					}
				} catch (IllegalArgumentException ex) {
					Logger.log("getDuration() IllegalArgumentException occurred for file(" + path + ") with message: "
							+ ex.getMessage());
					deliverResult(new DurationQueryEvent(id, path, -1, false), appContext, handler);
				} catch (Exception ex) {
					Logger.log("getDuration() Exception occurred for file(" + path + ") with message: "
							+ ex.getMessage());
					deliverResult(new DurationQueryEvent(id, path, -1, false), appContext, handler);
				} finally {
					// release runs after every outcome. It is declared to throw IOException, so a
					// failure is logged instead of escaping the loop.
					try {
						metaRetriever.release();
					} catch (java.io.IOException ex) {
						Logger.log("getDuration() release failed: " + ex.getMessage());
					}
				}
			}
		});
		loop.wakeUp();
	}

	/**
	 * Sends duration query result to main thread that listens to it.
	 *
	 * @param obj - the object to be sent to main thread.
	 * @param context - current context
	 */
	private static void deliverResult(final Object obj, final Context context, Handler handler) {
		// Without a handler the result is silently dropped.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					AppModel.getInstance(context).post(obj);
				}
			});
		}
	}

	/**
	 * The single consumer thread. Each query runs inline here, so a slow network lookup delays
	 * every later one.
	 */
	private static class ExecutionLoop extends Thread {
		private volatile static boolean running = true;

		private static final Object lock = new Object();

		/**
		 * Notifies under the same lock run waits on, as Object.notify requires.
		 */
		public void wakeUp() {
			synchronized (lock) {
				lock.notify();
			}
		}

		@Override
		public void run() {
			while (running) {
				Logger.log("Executing ExecutionLoop run() in MediaDurationUtil");

				// The queue is checked again under the lock, so a wakeUp that lands after the first
				// check is not missed.
				if (pendingQueue.isEmpty()) {
					synchronized (lock) {
						try {
							if (pendingQueue.isEmpty()) {
								lock.wait();
							}
						} catch (InterruptedException ex) {
							Logger.log("run(): InterruptedException occurred, " + ex.getMessage());
						}
					}
				} else {
					final Runnable runnable = pendingQueue.poll();

					if (runnable != null) {
						Logger.log("run(): executing media duration query");

						runnable.run();
					}
				}
			}
			Logger.log("run(): terminating media duration execution loop");
		}
	}
}
