package mobi.evraren.err.download;

/**
 * The result of starting a download: 0 started; 1 no guid, 2 no URL, 3 no external storage, 4 no file name, 5 not saved, 6 no series id.
 */
public class DownloadStartEvent {

    private final String radioSeriesId;
    private final String guid;
    private final long enqueueId;
    private final int resultCode;

    /**
     * resultCode uses the codes listed above. Zero is the only success value.
     */
    public DownloadStartEvent(String radioSeriesId, String guid, long enqueueId, int resultCode) {
        this.radioSeriesId = radioSeriesId;
        this.guid = guid;
        this.enqueueId = enqueueId;
        this.resultCode = resultCode;
    }

    /**
     * Returns the guid, the same key DownloadAdapter uses for its rows.
     */
    public String getDownloadId() {
        return guid;
    }

    public int getResultCode() {
        return resultCode;
    }
}
