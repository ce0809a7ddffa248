/*
 * Immutable progress snapshot that DownloadTracker posts on the main thread once per poll;
 * progress is a rounded percentage and status is the mapped value 1, 2 or -1.
 */
package mobi.evraren.err.download;

public class DownloadProgressEvent {

	private final String guid;
	private final long enqueueId;
	private final int progress;
	private final int status;
	
	public DownloadProgressEvent(String guid, long enqueueId, int progress, int status) {
		this.guid = guid;
		this.enqueueId = enqueueId;
		this.progress = progress;
		this.status = status;
	}

	public String getGuid() {
		return guid;
	}

	public long getEnqueueId() {
		return enqueueId;
	}

	public int getProgress() {
		return progress;
	}

	public int getStatus() {
		return status;
	}
}
