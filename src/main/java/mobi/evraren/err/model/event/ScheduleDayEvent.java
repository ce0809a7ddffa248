/*
 * Immutable carrier for one day of the schedule: the day, its shows, the show on air among them
 * and a success flag, all set once in the constructor and read back through getters.
 */
package mobi.evraren.err.model.event;

import java.util.ArrayList;
import java.util.Calendar;

import mobi.evraren.err.model.data.Show;

/**
 * The shows of one day and the show on air among them.
 */
public class ScheduleDayEvent {

    private final Calendar day;
    private final ArrayList<Show> shows;
    private final Show show;
    private final boolean success;

    /**
     * The list and the Calendar are stored as given, not copied, so later changes by the sender
     * show through to every reader.
     */
    public ScheduleDayEvent(Calendar day, ArrayList<Show> shows, Show show, boolean success) {
        this.day = day;
        this.shows = shows;
        this.show = show;
        this.success = success;
    }

    public Calendar getDay() {
        return day;
    }

    public ArrayList<Show> getShows() {
        return shows;
    }

    public Show getShow() {
        return show;
    }

    public boolean isSuccess() {
        return success;
    }
}
