/*
 * Builds a show-details screen as a single RecyclerView of mixed rows. The parts are an optional
 * header, an optional playlist title with its tracks, an optional whole-list button, an optional
 * podcasts label, the podcast entries, an optional watch-all button and two optional empty-state
 * rows. Each setter stores its part, calls rebuildRows to flatten all parts into rows in that
 * fixed order, and notifies the view. getItemViewType and onBindViewHolder then choose what to do
 * from the class of each row object. Each podcast entry wraps either an XML feed Item or a Media
 * object and is also indexed by guid, so download, selection, subscription and duration updates
 * can find it. Taps are not acted on here but posted through AppModel as ShowButtonEvent or
 * PodcastActionEvent, tagged with sourceName.
 */
package mobi.evraren.err.adapter;

import app.log.Logger;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.andexert.expandablelayout.library.ExpandableLayoutItem;
import com.squareup.picasso.Picasso;

import ee.err.raadio4.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.model.data.Media;
import mobi.evraren.err.model.data.Playlist;
import mobi.evraren.err.model.data.xml.Item;
import mobi.evraren.err.player.DurationQueryEvent;
import mobi.evraren.err.util.AppUtils;
import mobi.evraren.err.util.UiUtils;

public class ShowDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {



    /**
     * View type codes returned by getItemViewType. A row of any other class gives -1, which
     * onCreateViewHolder logs before returning null.
     */
    private static final int TYPE_HEADER = 1, TYPE_LABEL = 2, TYPE_TOP_OF_PODCAST_LIST = 3,
            TYPE_PODCAST = 4, TYPE_VIEW_ALL = 5, TYPE_PODCAST_EMPTY = 6;

    private final Context context;
    /**
     * userKey is the first half of every subscription lookup key, and sourceName is copied into
     * every posted event.
     */
    private final String userKey, sourceName;
    private final SimpleDateFormat dateFormat;
    /**
     * Guid of the expanded entry. When it is null or empty, every entry binds collapsed.
     */
    private String selectedGuid;
    /**
     * Publish time given to every Media entry, because only Item entries carry their own date. It
     * is set by setMediaItems.
     */
    private long defaultTimeMillis;
    /**
     * The two show flags each add a fixed empty-state row after all other rows.
     */
    private boolean showEmptyPodcasts, showEmptyContent, dataLoaded;

    private HeaderItem headerItem;
    private LabelItem playlistTitleItem, podcastsLabel;
    private List<Playlist.Music> playlistMusic;
    /**
     * Keyed by PodcastEntry.getGuid. A duplicate guid overwrites the earlier map value while both
     * entries stay in items, so guid lookups reach only the last one. A null guid is stored under
     * the null key.
     */
    private final HashMap<String, PodcastEntry> itemsById;
    private final ArrayList<PodcastEntry> items;
    private ButtonItem watchAllButton, wholeListButton;
    /**
     * Created once and reused, so toggling an empty state never builds a new row object.
     */
    private final EmptyItem noPodcastsItem, noContentItem;

    /**
     * Flattened rows of mixed types. Adapter positions index into this list, so it must be rebuilt
     * whenever any part changes.
     */
    private List<Object> rows = new ArrayList<>();

    public ShowDetailsAdapter(Context context, String userKey, String sourceName) {
        super();
        itemsById = new HashMap<>();
        items = new ArrayList<>();
        dataLoaded = false;
        this.context = context;
        this.userKey = userKey;
        this.sourceName = sourceName;
        dateFormat = new SimpleDateFormat("dd.MM.yy", new Locale(context.getResources().getString(R.string.default_locale_language),
                context.getResources().getString(R.string.default_locale_country)));

        noPodcastsItem = new EmptyItem(context.getString(R.string.text_no_podcasts_for_show), R.drawable.ic_disc);
        noContentItem = new EmptyItem(context.getString(R.string.text_no_content_for_show), R.drawable.ic_content_missing);
    }

    /**
     * Posted when a button row is clicked. The action is the button's type: 1 for the whole-list
     * button, 2 for the watch-all button.
     */
    public static class ShowButtonEvent {
        private final String sourceName;
        private final int action;

        private ShowButtonEvent(String sourceName, int action) {
            this.sourceName = sourceName;
            this.action = action;
        }

        public String getSourceName() {
            return sourceName;
        }

        public int getAction() {
            return action;
        }
    }

    /**
     * Carries whichever of item or media the clicked entry wraps. The other one is null.
     */
    public static class PodcastActionEvent {
        private final String sourceName;
        private final int action;
        private final Item item;
        private final Media media;

        private PodcastActionEvent(String sourceName, int action, Item item, Media media) {
            this.sourceName = sourceName;
            this.action = action;
            this.item = item;
            this.media = media;
        }

        public String getSourceName() {
            return sourceName;
        }

        public int getAction() {
            return action;
        }

        public Item getItem() {
            return item;
        }

        public Media getMedia() {
            return media;
        }
    }

    /**
     * One podcast row. Its mutable flags hold per-entry UI state that survives rebinding and view
     * recycling.
     */
    public class PodcastEntry {
        private final Item item;
        private final Media media;
        /**
         * Download progress and the enabled and highlighted flags are changed by updateItemState
         * and setItemEnabled. subscribed is set by setSubscriptions. All of them are read only in
         * onBindViewHolder.
         */
        private int downloadProgress = 0;
        private boolean downloadEnabled, highlighted, subscribed;

        /**
         * Any object that is not an Item is cast to Media. A null source therefore leaves both
         * fields null, and another type throws ClassCastException.
         */
        private PodcastEntry(Object o) {
            if (o instanceof Item) {
                this.item = (Item) o;
                this.media = null;
            } else {
                this.media = (Media) o;
                this.item = null;
            }
        }

        private void setDownloadEnabled(boolean state) {
            this.downloadEnabled = state;
        }

        private void setDownloadProgress(int progress) {
            this.downloadProgress = progress;
        }

        private void setHighlighted(boolean highlightState) {
            this.highlighted = highlightState;
        }

        /**
         * Uses the item title, or else the media caption when it is non-empty, or else null. The
         * chosen text is passed to UiUtils.stripDateSuffix together with the publish time.
         */
        private String getDisplayTitle() {
            return UiUtils.stripDateSuffix(item != null ? item.getTitle() : media != null && media.getCaption() != null &&
                    !media.getCaption().isEmpty() ? media.getCaption() : null, getPublishMillis());
        }

        /**
         * Media entries all share defaultTimeMillis, so every media row shows the same date.
         */
        private long getPublishMillis() {
            return item != null ? item.getPubDateInMillis() : defaultTimeMillis;
        }

        /**
         * The item guid is used first, then the media id. The result is the key for itemsById,
         * selection and subscriptions.
         */
        public String getGuid() {
            return item != null ? item.getGuid() : media != null ? media.getId() : null;
        }

        public String getDescription() {
            return item != null ? item.getDescription() : media.getLead();
        }

        /**
         * Resolves to the item duration, then the media duration, otherwise -1.
         */
        public long getDuration() {
            return item != null ? item.getDuration() : media != null ? (media != null ? media.getDuration() : -1) : -1;
        }

        /**
         * Two entries with the same non-null guid are equal even when they wrap different objects.
         * An entry with a null guid equals only itself. rows.indexOf relies on this equality.
         */
        @Override
        public boolean equals(Object o) {
            return o == this || ((o instanceof PodcastEntry) && ((PodcastEntry) o).getGuid() != null
                    && ((PodcastEntry) o).getGuid().equals(getGuid()));
        }
    }

    /**
     * Returns -1 when the row is absent. For a PodcastEntry it returns the first row with the same
     * guid.
     */
    private int indexOfRow(Object row) {
        return rows.indexOf(row);
    }

    /**
     * A raw list so that both Item and Media lists can pass through; each element is wrapped in a
     * new PodcastEntry. A null list leaves no entries. Any earlier subscription or download state
     * is lost because the entries are recreated.
     */
    private void setItems(ArrayList items) {
        dataLoaded = true;
        this.items.clear();
        this.itemsById.clear();
        if (items != null) {
            for (Object object : items) {
                PodcastEntry entry = new PodcastEntry(object);
                itemsById.put(entry.getGuid(), entry);
                this.items.add(entry);
            }
        }

        rebuildRows();
        notifyDataSetChanged();
    }

    /**
     * Compares the event path with an item's enclosure URL or a media's podcast URL. Entries with
     * neither are skipped, and nothing changes when no entry matches.
     */
    private void updateDuration(DurationQueryEvent durationQueryEvent) {
        if (items == null || durationQueryEvent == null) {
            return;
        }

        // Only the first entry whose media url matches the event gets the new duration
        for (PodcastEntry entry : items) {
            if (entry.item != null) {
                Item item = entry.item;
                if (item.getEnclosure() != null && item.getEnclosure().getUrl() != null &&
                        item.getEnclosure().getUrl().equals(durationQueryEvent.getPath())) {
                    item.setDuration(durationQueryEvent.getDuration());
                    notifyDataSetChanged();
                    break;
                }
            } else if (entry.media != null) {
                Media media = entry.media;
                if (media.getPodcast() != null && !media.getPodcast().isEmpty() &&
                        media.getPodcast().equals(durationQueryEvent.getPath())) {
                    media.setDuration(durationQueryEvent.getDuration());
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Returns null outside 0..size-1, so getItemViewType gives -1 instead of throwing.
     */
    private Object getRow(int position) {
        return position >= 0 && position <= rows.size() - 1 ? rows.get(position) : null;
    }

    /**
     * The order here fixes every row position, for example header at 0 and playlist title at 1. A
     * part that is null or switched off takes no row.
     */
    private void rebuildRows() {
        rows.clear();
        if (headerItem != null) {
            rows.add(headerItem);
        }
        if (playlistTitleItem != null) {
            rows.add(playlistTitleItem);
        }
        if (playlistMusic != null) {
            rows.addAll(playlistMusic);
        }
        if (wholeListButton != null) {
            rows.add(wholeListButton);
        }
        if (podcastsLabel != null) {
            rows.add(podcastsLabel);
        }
        if (items != null) {
            rows.addAll(items);
        }
        if (watchAllButton != null) {
            rows.add(watchAllButton);
        }
        if (showEmptyPodcasts) {
            rows.add(noPodcastsItem);
        }
        if (showEmptyContent) {
            rows.add(noContentItem);
        }
    }

    /**
     * Sums the same parts that rebuildRows adds instead of reading rows.size(), so the two must be
     * kept in step. For example, a header, a podcasts label, 3 entries and a watch-all button give
     * 1 + 1 + 3 + 1 = 6.
     */
    @Override
    public int getItemCount() {
        int count = 0;
        count = count + (headerItem != null ? 1 : 0);
        count = count + (playlistTitleItem != null ? 1 : 0);
        count = count + (podcastsLabel != null ? 1 : 0);
        count = count + (watchAllButton != null ? 1 : 0);
        count = count + (wholeListButton != null ? 1 : 0);
        count = count + (playlistMusic != null ? playlistMusic.size() : 0);
        count = count + (items != null ? items.size() : 0);
        count = count + (showEmptyPodcasts ? 1 : 0);
        count = count + (showEmptyContent ? 1 : 0);
        return count;
    }

    /**
     * Both button rows map to TYPE_VIEW_ALL, and playlist tracks map to TYPE_TOP_OF_PODCAST_LIST.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getRow(position);
        if (item instanceof HeaderItem) {
            return TYPE_HEADER;
        } else if (item instanceof LabelItem) {
            return TYPE_LABEL;
        } else if (item instanceof Playlist.Music) {
            return TYPE_TOP_OF_PODCAST_LIST;
        } else if (item instanceof PodcastEntry) {
            return TYPE_PODCAST;
        } else if (item instanceof ButtonItem) {
            return TYPE_VIEW_ALL;
        } else if (item instanceof EmptyItem) {
            return TYPE_PODCAST_EMPTY;
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        final LayoutInflater li = LayoutInflater.from(parent.getContext());
        // attachToRoot is false throughout because RecyclerView attaches each row view itself.
        switch (type) {
            case TYPE_HEADER:
                return new ShowHeaderViewHolder(li.inflate(R.layout.show_details_and_feed_details_header, parent, false));
            case TYPE_LABEL:
                return new LabelViewHolder(li.inflate(R.layout.details_label, parent, false));
            case TYPE_TOP_OF_PODCAST_LIST:
                return new PodcastTopViewHolder(li.inflate(R.layout.podcast_item_top, parent, false));
            case TYPE_PODCAST:
                return new PodcastViewHolder(li.inflate(R.layout.podcast_item, parent, false));
            case TYPE_VIEW_ALL:
                return new ViewAllViewHolder(li.inflate(R.layout.show_details_button, parent, false));
            case TYPE_PODCAST_EMPTY:
                return new EmptyViewHolder(li.inflate(R.layout.include_empty_podcasts, parent, false));
            default:
                Logger.log("onCreateViewHolder(): unknown type(" + type + ") received, no view created");
                break;
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = getRow(position);
        if (item instanceof HeaderItem) {
            HeaderItem headerItem = (HeaderItem) item;
            ShowHeaderViewHolder h = (ShowHeaderViewHolder) holder;
            h.titleText.setText(headerItem.title);

            // The description is parsed as HTML, and LinkMovementMethod makes its links clickable.
            // When the description is empty the old text is left in place, but the next line hides
            // the view.
            if (!TextUtils.isEmpty(headerItem.description)) {
                Spanned s = Html.fromHtml(headerItem.description);
                h.descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                h.descriptionText.setText(s);
            }

            h.descriptionText.setVisibility(!TextUtils.isEmpty(headerItem.description) ? View.VISIBLE : View.GONE);

            // The header image is requested at full screen width, with -1 passed for the height.
            String url = AppUtils.buildImageUrlWithSize(headerItem.imageUrl, UiUtils.getScreenWidth(context), -1);
            Picasso.with(context).load(url).placeholder(R.drawable.ic_placeholder).error(R.drawable.ic_placeholder).into(h.image);
        } else if (item instanceof LabelItem) {
            LabelItem labelItem = (LabelItem) item;
            LabelViewHolder h = (LabelViewHolder) holder;
            h.labelText.setText(labelItem.getTitle());
        } else if (item instanceof Playlist.Music) {
            Playlist.Music music = (Playlist.Music) item;
            PodcastTopViewHolder h = (PodcastTopViewHolder) holder;
            // Track rows reuse the podcast-top layout but never show a date.
            h.dateText.setVisibility(View.GONE);
            h.titleText.setText(UiUtils.formatTrackTitle(music));
        } else if (item instanceof PodcastEntry) {
            final PodcastEntry entry = (PodcastEntry) item;
            final PodcastViewHolder h = (PodcastViewHolder) holder;

            h.titleText.setText(entry.getDisplayTitle());
            // The publish millis go through a Calendar and are formatted as dd.MM.yy, e.g.
            // 05.03.21.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(entry.getPublishMillis());
            h.dateText.setText(dateFormat.format(cal.getTime()));

            // HTML is parsed only when the description is non-empty. The body is hidden when the
            // resulting text has length 0.
            h.bodyText.setText(!TextUtils.isEmpty(entry.getDescription()) ? Html.fromHtml(entry.getDescription()) :
                    entry.getDescription());
            h.bodyText.setVisibility(h.bodyText.length() > 0 ? View.VISIBLE : View.GONE);

            // Size is shown only for feed items with a positive enclosure length; otherwise the
            // recycled view's text is cleared.
            if (entry.item != null && entry.item.getEnclosure() != null && entry.item.getEnclosure().getLength() > 0) {
                h.sizeText.setText(Formatter.formatFileSize(context, entry.item.getEnclosure().getLength()));
            } else {
                h.sizeText.setText("");
            }

            h.lengthText.setText(AppUtils.formatDuration(entry.getDuration()));
            h.expandableItem.setTag(entry.getGuid());

            // Returning false leaves the touch unconsumed, so the click listener below still
            // fires.
            h.expandableItem.getHeaderLayout().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });

            // Action codes: 1 = header click, 2 = download, 3 = play
            h.expandableItem.getHeaderLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppModel.getInstance(ShowDetailsAdapter.this.context).post(
                            new PodcastActionEvent(sourceName, 1, entry.item, entry.media));
                }
            });

            // Listeners are set again on every bind because holders are recycled. Each bind
            // captures the entry currently in that holder.
            h.downloadContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AppModel.getInstance(ShowDetailsAdapter.this.context).post(
                            new PodcastActionEvent(sourceName, 2, entry.item, entry.media));
                }
            });

            h.playImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AppModel.getInstance(ShowDetailsAdapter.this.context).post(
                            new PodcastActionEvent(sourceName, 3, entry.item, entry.media));
                }
            });

            // The download button is clickable only while downloadEnabled is set. The progress bar
            // shows the last progress stored on the entry.
            AppUtils.setMainDownloadStyle(context, h.progressBar, entry.downloadEnabled, entry.highlighted);
            h.progressBar.setProgress(entry.downloadProgress);
            h.downloadContainer.setEnabled(entry.downloadEnabled);

            // A selected row gets the main colour background and white date and title. A
            // subscribed entry greys its title (unless selected), size, length and body.
            boolean selected = !TextUtils.isEmpty(selectedGuid) && selectedGuid.equals(entry.getGuid());
            h.closedContainer.setBackgroundColor(ContextCompat.getColor(context,
                    selected ? R.color.main : R.color.white_1));
            h.dateText.setTextColor(ContextCompat.getColor(context, selected ? R.color.white_1 : R.color.gray_5));
            h.titleText.setTextColor(ContextCompat.getColor(context, selected ? R.color.white_1 :
                    entry.subscribed ? R.color.gray_5 : R.color.black_1));
            h.sizeText.setTextColor(ContextCompat.getColor(context,
                    entry.subscribed ? R.color.gray_5 : R.color.black_1));
            h.lengthText.setTextColor(ContextCompat.getColor(context,
                    entry.subscribed ? R.color.gray_5 : R.color.black_1));
            h.bodyText.setTextColor(ContextCompat.getColor(context,
                    entry.subscribed ? R.color.gray_5 : R.color.black_1));

            // Feed item without a playable enclosure, media without podcast audio, or a playable entry
            if (entry.item != null && (entry.item.getEnclosure() == null || TextUtils.isEmpty(entry.item.getEnclosure().getUrl())) &&
                    entry.media == null) {
                // INVISIBLE keeps the space of the missing controls so the row layout does not
                // shift.
                h.downloadContainer.setVisibility(View.INVISIBLE);
                h.progressBar.setVisibility(View.INVISIBLE);
                h.sizeText.setVisibility(View.INVISIBLE);
                h.lengthText.setVisibility(View.INVISIBLE);
                h.playImage.setVisibility(View.INVISIBLE);
                h.expandedBox.setVisibility(View.GONE);
            } else if (entry.media != null && (entry.media.getPodcast() == null || entry.media.getPodcast().isEmpty())) {
                // GONE removes the download and size controls entirely, and the expanded box is
                // centred instead.
                h.downloadContainer.setVisibility(View.GONE);
                h.progressBar.setVisibility(View.GONE);
                h.lengthText.setVisibility(View.GONE);
                h.sizeText.setVisibility(View.GONE);
                h.playImage.setVisibility(View.VISIBLE);
                h.expandedBox.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                h.downloadContainer.setVisibility(View.VISIBLE);
                h.progressBar.setVisibility(View.VISIBLE);
                // The size is shown only for Item entries, since only they carry an enclosure
                // length.
                h.sizeText.setVisibility(entry.media == null ? View.VISIBLE : View.GONE);
                h.lengthText.setVisibility(View.VISIBLE);
                h.playImage.setVisibility(View.VISIBLE);
                h.expandedBox.setVisibility(View.VISIBLE);
            }

            // The expansion state is applied instantly on every bind. Otherwise a recycled holder
            // would keep another entry's open or closed state.
            if (selected) {
                h.expandableItem.showNow();
            } else {
                h.expandableItem.hideNow();
            }
        } else if (item instanceof ButtonItem) {
            final ShowDetailsAdapter.ButtonItem buttonItem = (ButtonItem) item;
            final ViewAllViewHolder h = (ViewAllViewHolder) holder;
            // Both button rows use this branch, and each posts its own type as the event action.
            h.viewAllButton.setText(buttonItem.getText());
            h.viewAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppModel.getInstance(ShowDetailsAdapter.this.context)
                            .post(new ShowButtonEvent(sourceName, buttonItem.getType()));
                }
            });
        } else if (item instanceof EmptyItem) {
            EmptyItem emptyItem = (EmptyItem) item;
            EmptyViewHolder h = (EmptyViewHolder) holder;
            // The text and icon come from the shared EmptyItem, so the same holder layout serves
            // both empty states.
            h.label.setText(emptyItem.getText());
            h.image.setImageResource(emptyItem.getIconRes());
        }
    }

    /**
     * Does not refresh the view, so a caller must notify or rebind for the colours to change.
     */
    public void setSelectedGuid(String guid) {
        this.selectedGuid = guid;
    }

    /**
     * An unknown guid is ignored. Reporting progress always disables the download button and
     * stores the highlight, then refreshes every row.
     */
    public void updateItemState(String guid, int progress, boolean highlightState) {
        PodcastEntry podcastEntry = itemsById.get(guid);
        if (podcastEntry != null) {
            podcastEntry.setDownloadEnabled(false);
            podcastEntry.setDownloadProgress(progress);
            podcastEntry.setHighlighted(highlightState);
            notifyDataSetChanged();
        }
    }

    /**
     * The selection is stored even when item is null, but the animation and row refresh happen
     * only with a view. The rebind is what applies the selected colours.
     */
    public void expandItem(String guid, ExpandableLayoutItem item) {
        selectedGuid = guid;
        if (item != null) {
            item.show();
            PodcastEntry podcastEntry = itemsById.get(guid);
            if (podcastEntry != null) {
                notifyItemChanged(indexOfRow(podcastEntry));
            }
        }
    }

    /**
     * Each call replaces the header, and the header is always row 0.
     */
    public void setHeader(String title, String imageUrl, String description) {
        headerItem = new HeaderItem(title, imageUrl, description);
        rebuildRows();
        notifyDataSetChanged();
    }

    public void setXmlItems(ArrayList<Item> items) {
        setItems(items);
    }

    /**
     * defaultTimeMillis is stored before setItems so that the refresh triggered there already uses
     * the new date.
     */
    public void setMediaItems(ArrayList<Media> mediaItems, long defaultTimeMillis) {
        this.defaultTimeMillis = defaultTimeMillis;
        setItems(mediaItems);
    }

    /**
     * The list is kept by reference, and its tracks become rows even when the title is suppressed.
     * The title row appears only for a non-empty list with displayTitle true.
     */
    public void setPlaylist(List<Playlist.Music> playlist, boolean displayTitle) {
        this.playlistMusic = playlist;
        if (this.playlistMusic == null || this.playlistMusic.isEmpty() || !displayTitle) {
            this.playlistTitleItem = null;
        } else {
            this.playlistTitleItem = new LabelItem(context.getString(R.string.text_list_title_playlist));
        }
        rebuildRows();
        notifyDataSetChanged();
    }

    /**
     * Looks up (userKey, guid) for each entry, and a missing key counts as not subscribed. A null
     * map leaves every flag unchanged and triggers no refresh.
     */
    public void setSubscriptions(Map<Pair<String, String>, Boolean> subscriptions) {
        if (subscriptions != null) {
            for (PodcastEntry podcastEntry : items) {
                String podcastId = podcastEntry.getGuid();
                Boolean subscribed = subscriptions.get(Pair.create(userKey, podcastId));
                podcastEntry.subscribed = subscribed != null ? subscribed : false;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Refreshes only that entry's row. If the entry is not in rows, the index is -1.
     */
    public void setItemEnabled(PodcastEntry entry, boolean enabled) {
        if (entry != null) {
            entry.setDownloadEnabled(enabled);
            notifyItemChanged(indexOfRow(entry));
        }
    }

    /**
     * Forwards duration results to updateDuration so a matching entry shows its new length.
     */
    public void onPlaybackUpdate(DurationQueryEvent event) {
        updateDuration(event);
    }

    /**
     * Type 1 is sent as the ShowButtonEvent action when this button is clicked.
     */
    public void setWholeListButtonVisible(boolean visible) {
        wholeListButton = visible ? new ButtonItem(context.getString(R.string.btn_display_whole_list), 1) : null;
        rebuildRows();
        notifyDataSetChanged();
    }

    /**
     * Returns null for an empty guid, for an unknown guid, or when the entry wraps Media.
     */
    public Item getXmlItem(String guid) {
        if (!TextUtils.isEmpty(guid)) {
            PodcastEntry podcastEntry = itemsById.get(guid);
            if (podcastEntry != null) {
                return podcastEntry.item;
            }
        }
        return null;
    }

    /**
     * The selection is cleared whatever guid is given. Only that entry's row is then rebound, and
     * only when a view is passed.
     */
    public void collapseItem(String guid, ExpandableLayoutItem item) {
        selectedGuid = null;

        if (item != null) {
            item.hide();
            PodcastEntry podcastEntry = itemsById.get(guid);
            if (podcastEntry != null) {
                notifyItemChanged(indexOfRow(podcastEntry));
            }
        }
    }

    /**
     * Type 2 is sent as the ShowButtonEvent action when this button is clicked.
     */
    public void setWatchAllVisible(boolean visible) {
        this.watchAllButton = visible ? new ButtonItem(context.getString(R.string.btn_watch_all), 2) : null;
        rebuildRows();
        notifyDataSetChanged();
    }

    /**
     * The label sits directly above the podcast entries in the row order.
     */
    public void setPodcastsLabelVisible(boolean visible) {
        this.podcastsLabel = visible ? new LabelItem(context.getString(R.string.text_list_title_podcasts_for_showdetails)) : null;
        rebuildRows();
        notifyDataSetChanged();
    }

    public String getSelectedGuid() {
        return selectedGuid;
    }

    /**
     * The empty-podcasts row is placed after the watch-all button and before the empty-content
     * row.
     */
    public void setEmptyPodcastsVisible(boolean podcastsVisible) {
        this.showEmptyPodcasts = podcastsVisible;
        rebuildRows();
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public ArrayList<PodcastEntry> getItems() {
        return items;
    }

    public void setEmptyContentVisible(boolean emptyContentVisible) {
        this.showEmptyContent = emptyContentVisible;
        rebuildRows();
        notifyDataSetChanged();
    }

    /**
     * Returns a new list holding only the Media objects in row order. Item entries are skipped, so
     * a feed-only adapter gives an empty list.
     */
    public ArrayList<Media> getMedia() {
        final ArrayList<Media> list = new ArrayList<>();
        if (items != null) {
            for (PodcastEntry entry : items) {
                if (entry.media != null) {
                    list.add(entry.media);
                }
            }
        }

        return list;
    }

    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView label;

        private EmptyViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image_empty_content);
            label = (TextView) itemView.findViewById(R.id.text_label);
        }
    }

    private static class ViewAllViewHolder extends RecyclerView.ViewHolder {
        private final TextView viewAllButton;

        private ViewAllViewHolder(View itemView) {
            super(itemView);
            viewAllButton = (TextView) itemView.findViewById(R.id.btn_view_all);
        }
    }

    /**
     * The fields are package-visible so that onBindViewHolder can fill them, along with the
     * expandable container whose state follows selectedGuid.
     */
    public static class PodcastViewHolder extends RecyclerView.ViewHolder {
        final ImageView playImage;
        final View downloadContainer;
        final ProgressBar progressBar;
        final TextView titleText, dateText, subtitleText, bodyText, lengthText, sizeText;
        final View closedContainer;
        final ExpandableLayoutItem expandableItem;
        private final LinearLayout expandedBox;

        public PodcastViewHolder(View itemView) {
            super(itemView);
            playImage = (ImageView) itemView.findViewById(R.id.image_play);
            downloadContainer = itemView.findViewById(R.id.container_download);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_download);
            titleText = (TextView) itemView.findViewById(R.id.text_podcast_title_closed);
            dateText = (TextView) itemView.findViewById(R.id.text_podcast_date);
            subtitleText = (TextView) itemView.findViewById(R.id.text_podcast_subtitle_open);
            bodyText = (TextView) itemView.findViewById(R.id.text_podcast_body_open);
            lengthText = (TextView) itemView.findViewById(R.id.text_podcast_length);
            sizeText = (TextView) itemView.findViewById(R.id.text_podcast_size_mb);
            closedContainer = itemView.findViewById(R.id.podcast_item_closed);
            expandableItem = (ExpandableLayoutItem) itemView.findViewById(R.id.container_podcast);
            expandedBox = (LinearLayout) itemView.findViewById(R.id.container_podcast_expanded_white_box);
        }
    }

    public static class PodcastTopViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText, dateText;

        public PodcastTopViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.text_podcast_title_closed);
            dateText = (TextView) itemView.findViewById(R.id.text_podcast_date);
        }
    }

    private static class LabelViewHolder extends RecyclerView.ViewHolder {
        private final TextView labelText;

        private LabelViewHolder(View itemView) {
            super(itemView);
            labelText = (TextView) itemView.findViewById(R.id.text_label);
        }
    }

    private static class ShowHeaderViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView titleText;
        private final TextView descriptionText;

        private ShowHeaderViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image_show_and_feed);
            titleText = (TextView) itemView.findViewById(R.id.text_show_and_feed_title);
            descriptionText = (TextView) itemView.findViewById(R.id.text_show_and_feed_description);
        }
    }

    private static class LabelItem {
        private final String title;

        private LabelItem(String title) {
            this.title = title;
        }

        private String getTitle() {
            return title;
        }
    }

    /**
     * Text and drawable for an empty-state row. Both instances are built in the constructor.
     */
    private static class EmptyItem {
        private final String text;
        private final int iconRes;

        private EmptyItem(String text, int iconRes) {
            this.text = text;
            this.iconRes = iconRes;
        }

        private String getText() {
            return text;
        }

        private int getIconRes() {
            return iconRes;
        }
    }

    /**
     * Label and type of a button row. The type becomes the ShowButtonEvent action.
     */
    public static class ButtonItem {
        private final String text;
        private final int type;

        private ButtonItem(String text, int type) {
            this.text = text;
            this.type = type;
        }

        private String getText() {
            return text;
        }

        private int getType() {
            return type;
        }
    }

    /**
     * Header data for row 0. The description may contain HTML and is rendered as such.
     */
    private static class HeaderItem {
        private final String title, imageUrl, description;

        private HeaderItem(String title, String imageUrl, String description) {
            this.title = title;
            this.imageUrl = imageUrl;
            this.description = description;
        }
    }
}
