package mobi.evraren.err.model.event;

import android.util.Pair;
import java.util.Map;

/**
 * The played state of every stored episode, keyed by (series id, guid).
 */
public class PlayedStatusEvent {

    private final Map<Pair<String, String>, Boolean> statuses;

    /**
     * The map is stored as passed, not copied, so later changes to it show through.
     */
    public PlayedStatusEvent(Map<Pair<String, String>, Boolean> statuses) {
        this.statuses = statuses;
    }

    public Map<Pair<String, String>, Boolean> getStatuses() {
        return statuses;
    }
}
