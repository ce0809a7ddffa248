/*
 * Immutable event that DownloadService posts on the main thread after a database status update or
 * row deletion succeeds; status comes from the stored item, which is carried along whole.
 */
package mobi.evraren.err.download;

/**
 * Reports a status change or a removal of one download.
 */
public class DownloadStatusEvent {
	
	private final String guid;
	private final long enqueueId;
	private final int status;
	private final DownloadItem download;
	
	public DownloadStatusEvent(String guid, long enqueueId, int status, DownloadItem download) {
		this.guid = guid;
		this.enqueueId = enqueueId;
		this.status = status;
		this.download = download;
	}

	public String getGuid() {
		return guid;
	}

	public long getEnqueueId() {
		return enqueueId;
	}

	public int getStatus() {
		return status;
	}

	public DownloadItem getDownload() {
		return download;
	}
}
