package mobi.evraren.err.download;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Holds one podcast download row plus its live progress and status; equality uses guid and
 * series id only.
 */
public class DownloadItem {

	private final String seriesId;
	private final String seriesTitle;
	private final String seriesImageUrl;
	private final String guid;
	private final long enqueueId;
	private final String title;
	private final String description;
	private final long publishedDate;
	private final long downloadDate;
	private final String fileName;

	private int progress;
	private int status;
	private boolean wanted;

	public DownloadItem(final String seriesId, String seriesTitle,
			String seriesImageUrl, String guid, long enqueueId, String title,
			String description, long publishedDate, long downloadDate,
			int progress, int status, String fileName) {
		this.seriesId = seriesId;
		this.seriesTitle = seriesTitle;
		this.seriesImageUrl = seriesImageUrl;
		this.guid = guid;
		this.enqueueId = enqueueId;
		this.title = title;
		this.description = description;
		this.publishedDate = publishedDate;
		this.downloadDate = downloadDate;
		this.progress = progress;
		this.status = status;
		this.fileName = fileName;
	}

	public String getSeriesId() {
		return seriesId;
	}

	/**
	 * Values above 100 are ignored and the old progress stays; negative values are stored as
	 * given.
	 */
	public void setProgress(int progress) {
		if (progress > 100) {
			return;
		}
		this.progress = progress;
	}

	public void setWanted(boolean wanted) {
		this.wanted = wanted;
	}

	public String getSeriesTitle() {
		return seriesTitle;
	}

	/**
	 * Setting status 2 forces progress to 100, so a finished item never shows partial progress.
	 */
	public void setStatus(int status) {
		this.status = status;
		// status 2 marks a finished download
		if (status == 2) {
			progress = 100;
		}
	}

	public String getSeriesImageUrl() {
		return seriesImageUrl;
	}

	public String getGuid() {
		return guid;
	}

	public long getEnqueueId() {
		return enqueueId;
	}

	/**
	 * Two items are equal only when the other item's guid and series id are non-null and
	 * match; hashCode is not overridden, so hash-based collections will not honour this.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof DownloadItem) {
			DownloadItem item = (DownloadItem) o;
			return item.getGuid() != null
					&& item.getGuid().equals(guid)
					&& item.getSeriesId() != null
					&& item.getSeriesId().equals(seriesId);
		}
		return false;
	}

	public String getTitle() {
		return this.title;
	}

	public String getDescription() {
		return this.description;
	}

	public long getPublishedDate() {
		return this.publishedDate;
	}

	public long getDownloadDate() {
		return this.downloadDate;
	}

	public int getProgress() {
		return this.progress;
	}

	public int getStatus() {
		return this.status;
	}

	public boolean isWanted() {
		return this.wanted;
	}

	/**
	 * Returns null for an empty id, a null or empty list, or no match; every item in the list must
	 * have a non-null guid or the comparison throws.
	 */
	public static DownloadItem findByGuid(String guid,
			ArrayList<DownloadItem> downloads) {
		if (TextUtils.isEmpty(guid) || downloads == null) {
			return null;
		}
		if (downloads.isEmpty()) {
			return null;
		}
		for (DownloadItem download : downloads) {
			if (download.getGuid().equals(guid)) {
				return download;
			}
		}
		return null;
	}

	public String getFileName() {
		return this.fileName;
	}

	/**
	 * Keeps codes 1 to 3 as they are and folds every other value, including 0, into -1.
	 */
	public static int normalizeFailureType(int status) {
		switch (status) {
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		default:
			return -1;
		}
	}
}
