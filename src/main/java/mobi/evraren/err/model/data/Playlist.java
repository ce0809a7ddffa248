/*
 * Holds one part of a playlist: its end time, kept as text, and its music entries. Each entry
 * pairs a Meta with performer and song name and an Info that has no fields. getParsedEndTime
 * parses the text again on every call.
 */
package mobi.evraren.err.model.data;

import java.util.Date;
import java.util.List;

import mobi.evraren.err.util.AppUtils;

/**
 * A part of a show's playlist; endTime is an ISO string like "2015-03-01T11:00:00+0200".
 */
public class Playlist {

    private String endTime;
    private List<Music> musicList;

    public List<Music> getMusicList() {
        // Returns the list field itself, so changes made by a caller change this object.
        return musicList;
    }

    public Date getParsedEndTime() {
        return AppUtils.parseDate(endTime);
    }

    public static class Music {

        private Meta meta;
        private Info info;

        public Meta getMeta() {
            return meta;
        }

        public Info getInfo() {
            return info;
        }
    }

    public static class Meta {

        private String performer;
        private String songName;

        public String getPerformer() {
            return performer;
        }

        public String getSongName() {
            return songName;
        }
    }

    public static class Info {
    }
}
