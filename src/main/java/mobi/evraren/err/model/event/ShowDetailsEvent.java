package mobi.evraren.err.model.event;

import mobi.evraren.err.model.data.ShowDetails;

/**
 * The details of one show, or the code of why they could not be had: 1 no id, 2 request failed.
 */
public class ShowDetailsEvent {

    private final String showId;
    private final ShowDetails showDetails;
    private final int code;

    /**
     * Failure form: the details stay null and the code is the reason, 1 or 2.
     */
    public ShowDetailsEvent(String showId, int code) {
        this.showId = showId;
        this.showDetails = null;
        this.code = code;
    }

    public ShowDetailsEvent(String showId, ShowDetails showDetails) {
        this.showId = showId;
        this.showDetails = showDetails;
        // Code 0 means success even if the details passed are null.
        this.code = 0;
    }

    public String getShowId() {
        return showId;
    }

    public ShowDetails getShowDetails() {
        return showDetails;
    }

    /**
     * Named isSuccessful here, where the other events use isSuccess.
     */
    public boolean isSuccessful() {
        return code == 0;
    }
}
