/*
 * Lists podcast series in a RecyclerView. setItems copies in the series, and each row loads its
 * image through Picasso at a width fitted to a two-column grid. A tap starts
 * PodcastFeedItemDetailsActivity with the series id, name and image URL, using BaseActivity's
 * transition. The activity given to the constructor must be a BaseActivity, because the click
 * handler casts it.
 */
package mobi.evraren.err.adapter;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ee.err.raadio4.R;

import java.util.ArrayList;
import java.util.List;

import mobi.evraren.err.activity.BaseActivity;
import mobi.evraren.err.activity.PodcastFeedItemDetailsActivity;
import mobi.evraren.err.model.data.PodcastFeedItem;
import mobi.evraren.err.util.AppUtils;
import mobi.evraren.err.util.UiUtils;

/**
 * Grid of podcast series; a tap opens the series.
 */
public class PodcastFeedAdapter extends RecyclerView.Adapter {

    private final FragmentActivity activity;
    private final List<PodcastFeedItem> items;

    public PodcastFeedAdapter(FragmentActivity activity) {
        this.activity = activity;
        items = new ArrayList<>();
    }

    /**
     * Looks up the title and image views once per holder, so binding does not search the view tree
     * again.
     */
    protected static class PodcastFeedViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private ImageView imageView;

        private PodcastFeedViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.text_title_schedule_and_podcast_feed);
            imageView = (ImageView) view.findViewById(R.id.image_schedule_and_podcast_feed);
        }
    }

    /**
     * Copies into the adapter's own list; null clears it.
     */
    public void setItems(ArrayList items) {
        this.items.clear();
        if (items != null) {
            // Copies the elements, so later changes to the caller's list do not reach the adapter.
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_day_and_podcast_feed_adapter_item, parent, false);
        return new PodcastFeedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final PodcastFeedViewHolder holder = (PodcastFeedViewHolder) viewHolder;
        final PodcastFeedItem item = items.get(position);
        // Image width is half the screen minus the item margin, for a two-column layout.
        final String imageUrl = AppUtils.getPodcastItemImageUrl(item, UiUtils.getScreenWidth(activity) / 2 - AppUtils.getDimensionPixels(activity,
                R.dimen.podcast_and_schedule_item_margin), -1);
        // Example: on a 1080-pixel screen with a 16-pixel margin, the URL asks for 1080 / 2 - 16 =
        // 524 pixels. The placeholder shows while the image loads and stays if loading fails.
        Picasso.with(activity).load(imageUrl).placeholder(R.drawable.ic_placeholder).error(R.drawable.ic_placeholder).into(holder.imageView);
        holder.titleText.setText(item.getShowName());
        // The listener is set again on each bind, so it always refers to the item now bound to
        // this recycled holder.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(activity, PodcastFeedItemDetailsActivity.class);
                intent.putExtra(PodcastFeedItemDetailsActivity.EXTRA_RADIO_SERIES_ID, item.getRadioSeriesId());
                intent.putExtra(PodcastFeedItemDetailsActivity.EXTRA_RADIO_SERIES_TITLE, item.getShowName());
                // The detail screen gets a URL built with -1 for both size arguments, not the grid
                // width used for the row.
                intent.putExtra(PodcastFeedItemDetailsActivity.EXTRA_RADIO_SERIES_IMAGE_URL, AppUtils.getPodcastItemImageUrl(item, -1, -1));
                ((BaseActivity) activity).startActivityWithTransition((BaseActivity) activity, intent, holder.itemView);
            }
        });
    }
}
