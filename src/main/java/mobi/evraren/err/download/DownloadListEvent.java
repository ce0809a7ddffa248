/*
 * Wraps the download list that DownloadService.refreshDownloads posts on the main thread after
 * syncing each item's progress, status and wanted flag.
 */
package mobi.evraren.err.download;

import java.util.ArrayList;

public class DownloadListEvent {
	
	private final ArrayList<DownloadItem> downloads;
	
	public DownloadListEvent(ArrayList<DownloadItem> downloads) {
		this.downloads = downloads;
	}

	public ArrayList<DownloadItem> getDownloads() {
		return downloads;
	}
}
