/*
 * Replaces the answer of Robolectric's DownloadManager query with a MatrixCursor holding the same
 * rows, limited to id, total size, bytes so far, uri, local uri and status. The rows are copied
 * once, by column name, when query is called, and the source cursor is then closed, so a cursor
 * already returned does not see later changes to the shadow's downloads.
 */
package mobi.evraren.err.host;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric's download manager, with its answers in a full cursor: its own cursor lacks
 * isLast(), which the app's download tracker uses.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {

    /**
     * Columns copied with getLong; they come first in the new cursor, then STRINGS, with status as
     * the last column.
     */
    private static final String[] LONGS = {DownloadManager.COLUMN_ID,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};
    private static final String[] STRINGS = {DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI};

    @Override
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        Cursor answer = super.query(query);
        String[] columns = new String[LONGS.length + STRINGS.length + 1];
        System.arraycopy(LONGS, 0, columns, 0, LONGS.length);
        System.arraycopy(STRINGS, 0, columns, LONGS.length, STRINGS.length);
        columns[columns.length - 1] = DownloadManager.COLUMN_STATUS;
        MatrixCursor cursor = new MatrixCursor(columns);
        while (answer.moveToNext()) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < LONGS.length; i++) {
                row[i] = answer.getLong(answer.getColumnIndex(LONGS[i]));
            }
            for (int i = 0; i < STRINGS.length; i++) {
                row[LONGS.length + i] = answer.getString(answer.getColumnIndex(STRINGS[i]));
            }
            row[columns.length - 1] = answer.getInt(answer.getColumnIndex(DownloadManager.COLUMN_STATUS));
            cursor.addRow(row);
        }
        // Every row is already copied, so the source cursor can be closed; the returned cursor
        // starts before its first row.
        answer.close();
        return cursor;
    }
}
