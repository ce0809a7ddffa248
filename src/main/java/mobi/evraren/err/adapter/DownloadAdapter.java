/*
 * Shows the download list given to setDownloads and keeps two pieces of UI state keyed by guid:
 * the selected ids, saved and restored through a Bundle, and the one expanded id. While nothing is
 * selected, a tap posts a DownloadIdEvent on the AppModel bus. After a long press starts a
 * selection, taps and long presses toggle rows and post a SelectionChangedEvent with the new
 * count. extractSelectedDownloads removes the selected rows and hands them to the caller, and
 * updateState and updateProgress redraw one row from download events.
 */
package mobi.evraren.err.adapter;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.andexert.expandablelayout.library.ExpandableLayoutItem;

import ee.err.raadio4.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import mobi.evraren.err.activity.BaseActivity;
import mobi.evraren.err.download.DownloadItem;
import mobi.evraren.err.download.DownloadService;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.util.AppUtils;

/**
 * The list of downloads. A tap expands a row, a long press selects it for deletion; the expanded
 * row plays the downloaded file. Rows are keyed by the episode guid (DownloadItem.getGuid()).
 */
public class DownloadAdapter extends RecyclerView.Adapter {

    /**
     * Unlike the selection key, this key is public and saveState does not write it;
     * setExpandedDownload is how the expanded guid gets back in.
     */
    public static final String STATE_EXPANDED_DOWNLOAD = DownloadAdapter.class.getName() +
            ".STATE_EXPANDED_DOWNLOAD";

    private static final String STATE_SELECTED_DOWNLOADS = DownloadAdapter.class.getName() +
            ".STATE_SELECTED_DOWNLOADS";

    /**
     * Posted when a row is tapped outside of selection.
     */
    public static class DownloadIdEvent {
        private final String downloadId;

        private DownloadIdEvent(String downloadId) {
            this.downloadId = downloadId;
        }

        public String getDownloadId() {
            return downloadId;
        }
    }

    /**
     * Posted when the selection changes.
     */
    public static class SelectionChangedEvent {
        private final int selectedCount;

        private SelectionChangedEvent(int selectedCount) {
            this.selectedCount = selectedCount;
        }

        @Override
        public String toString() {
            return "SelectionChangedEvent{selectedCount=" + selectedCount + '}';
        }
    }

    private final FragmentActivity activity;
    private final ArrayList<DownloadItem> downloads = new ArrayList<>();
    /**
     * Not final because restoreState swaps in the list read from the Bundle.
     */
    private ArrayList<String> selectedIds = new ArrayList<>();
    /**
     * At most one row is expanded; null means none is.
     */
    private String expandedId;
    private final SimpleDateFormat dateFormat;

    public DownloadAdapter(FragmentActivity activity) {
        this.activity = activity;
        dateFormat = new SimpleDateFormat("dd.MM.yyyy", new Locale(
                activity.getResources().getString(R.string.default_locale_language),
                activity.getResources().getString(R.string.default_locale_country)));
    }

    public void restoreState(Bundle savedInstanceState) {
        // A missing key leaves the current selection unchanged. The restored list is used
        // directly, and saveState later stores that same list object.
        ArrayList<String> ids = savedInstanceState.getStringArrayList(STATE_SELECTED_DOWNLOADS);
        if (ids != null) {
            selectedIds = ids;
        }
    }

    public void saveState(Bundle outState) {
        outState.putStringArrayList(STATE_SELECTED_DOWNLOADS, selectedIds);
    }

    public void setExpandedDownload(String id) {
        // Does not refresh the list; the new value shows on the next bind.
        expandedId = id;
    }

    /**
     * Copies into the adapter's own list; null clears it.
     */
    public void setDownloads(ArrayList items) {
        downloads.clear();
        if (items != null) {
            downloads.addAll(items);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Takes the selected downloads out of the list and returns them.
     */
    public ArrayList<DownloadItem> extractSelectedDownloads() {
        ArrayList<DownloadItem> selected = new ArrayList<>();
        for (DownloadItem download : downloads) {
            // contains on a list, so each check is linear in the size of the selection.
            if (selectedIds.contains(download.getGuid())) {
                selected.add(download);
            }
        }
        // Example: with downloads A, B and C and selected guids B and Z, the result is [B], the
        // list keeps A and C, and Z is dropped when the selection is cleared.
        downloads.removeAll(selected);
        selectedIds.clear();
        notifyDataSetChanged();
        return selected;
    }

    public void collapse(ExpandableLayoutItem item) {
        // Clears the id even when no view is given, so a row that is off screen binds collapsed
        // when it comes back.
        expandedId = null;
        if (item != null) {
            item.hide();
        }
    }

    public void expand(String id, ExpandableLayoutItem item) {
        expandedId = id;
        if (item != null) {
            item.show();
        }
    }

    /**
     * A progress event of a download in the list.
     */
    public void updateState(String guid, long enqueueId, int progress) {
        // Guids not in the list are ignored; the row index comes from indexOf on the item that
        // findByGuid returned.
        DownloadItem download = DownloadItem.findByGuid(guid, downloads);
        if (download != null) {
            download.setProgress(progress);
            notifyItemChanged(downloads.indexOf(download));
        }
    }

    /**
     * A status change of a download in the list.
     */
    public void updateProgress(String guid, long enqueueId, int status) {
        // Same lookup and single-row redraw as updateState, but this method stores the status.
        DownloadItem download = DownloadItem.findByGuid(guid, downloads);
        if (download != null) {
            download.setStatus(status);
            notifyItemChanged(downloads.indexOf(download));
        }
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the row holder and layout of ShowDetailsAdapter.
        return new ShowDetailsAdapter.PodcastViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.podcast_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ShowDetailsAdapter.PodcastViewHolder h = (ShowDetailsAdapter.PodcastViewHolder) viewHolder;
        final DownloadItem download = downloads.get(position);
        final String id = download.getGuid();

        h.titleText.setText(download.getTitle());
        h.dateText.setText(dateFormat.format(new Date(download.getPublishedDate())));
        h.subtitleText.setText(download.getSeriesTitle());
        // Only non-empty text goes through Html.fromHtml; an empty or null description is set as
        // it is.
        h.bodyText.setText(!TextUtils.isEmpty(download.getDescription()) ?
                Html.fromHtml(download.getDescription()) : download.getDescription());
        // Checked after setText, so rows with no description text hide the body view.
        h.bodyText.setVisibility(h.bodyText.length() > 0 ? View.VISIBLE : View.GONE);
        h.lengthText.setVisibility(View.GONE);
        h.sizeText.setVisibility(View.GONE);

        // A finished download shows the done icon, one in progress its progress.
        AppUtils.setMainDownloadStyle(activity, h.progressBar, false, download.getStatus() == 2);
        h.progressBar.setProgress(download.getProgress());
        // Because it is disabled here, the download control does not react in this list.
        h.downloadContainer.setEnabled(false);

        boolean selected = selectedIds.contains(id);
        // Selected rows get the main background with white title and date. Unselected titles are
        // gray when isWanted is true and black otherwise.
        h.closedContainer.setBackgroundColor(ContextCompat.getColor(activity,
                selected ? R.color.main : R.color.white_1));
        h.titleText.setTextColor(ContextCompat.getColor(activity,
                selected ? R.color.white_1 : download.isWanted() ? R.color.gray_5 : R.color.black_1));
        h.dateText.setTextColor(ContextCompat.getColor(activity, selected ? R.color.white_1 : R.color.gray_5));

        h.expandableItem.setTag(id);
        h.expandableItem.getHeaderLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is read at tap time. While it is empty, a tap asks through the bus
                // for the row to be opened; once it has entries, taps grow or shrink it instead.
                if (selectedIds.isEmpty()) {
                    AppModel.getInstance(activity).post(new DownloadIdEvent(id));
                } else {
                    toggleSelection(id);
                }
            }
        });
        h.expandableItem.getHeaderLayout().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                toggleSelection(id);
                // Returning true consumes the long press, so no tap follows it.
                return true;
            }
        });

        // Only a finished download can be played from here.
        h.playImage.setVisibility(download.getStatus() == 2 ? View.VISIBLE : View.INVISIBLE);
        h.playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) activity).openMedia(2,
                        DownloadService.resolveFilePath(download, activity),
                        download.getSeriesId(), download.getSeriesTitle(), download.getSeriesImageUrl(),
                        id, download.getTitle(), download.getDescription(),
                        download.getPublishedDate(), true, view, true);
            }
        });

        // Set on every bind with the non-animated calls because rows are recycled and would
        // otherwise keep the expansion of the download shown before. A null guid never counts as
        // expanded.
        if (id != null && id.equals(expandedId)) {
            h.expandableItem.showNow();
        } else {
            h.expandableItem.hideNow();
        }
    }

    private void toggleSelection(String id) {
        // remove returns false when the id was absent, so one call both adds and removes. Every
        // row is redrawn rather than only the toggled one.
        if (!selectedIds.remove(id)) {
            selectedIds.add(id);
        }
        notifyDataSetChanged();
        // Posted after the change, so a count of 0 tells listeners that the selection has ended.
        AppModel.getInstance(activity).post(new SelectionChangedEvent(selectedIds.size()));
    }
}
