/*
 * Shows a list of broadcast shows in a RecyclerView, one row per show with its image, title and
 * start time. setShows copies the caller's list into the adapter's own list and refreshes every
 * row. While a row is bound, the adapter asks AppUtils.findCurrentShow which show in the list is
 * on air and styles that row differently. Tapping a row opens ShowDetailsActivity for that show,
 * or shows a toast when the show has no id. indexOfShow lets callers look up a row position.
 */
package mobi.evraren.err.adapter;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import ee.err.raadio4.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.evraren.err.activity.BaseActivity;
import mobi.evraren.err.activity.ShowDetailsActivity;
import mobi.evraren.err.model.data.Show;
import mobi.evraren.err.util.AppUtils;
import mobi.evraren.err.util.UiUtils;

public class ScheduleAdapter extends RecyclerView.Adapter {

    private final BaseActivity activity;
    /**
     * Owned by the adapter and never replaced; only setShows clears and refills it, so row
     * positions are indices into this list.
     */
    private final List<Show> shows;
    /**
     * Built once from the locale in resources and reused for every row, giving a 24-hour start
     * time such as 07:05.
     */
    private final SimpleDateFormat timeFormat;

    public ScheduleAdapter(BaseActivity activity) {
        this.activity = activity;
        shows = new ArrayList<>();
        timeFormat = new SimpleDateFormat("HH:mm", new Locale(activity.getResources().getString(R.string.default_locale_language), activity.getResources()
                .getString(R.string.default_locale_country)));
    }

    protected static class ScheduleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText, timeText;
        private ImageView imageView;

        private ScheduleViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.text_title_schedule_and_podcast_feed);
            timeText = (TextView) view.findViewById(R.id.text_time_schedule);
            imageView = (ImageView) view.findViewById(R.id.image_schedule_and_podcast_feed);
        }
    }

    @Override
    public int getItemCount() {
        return shows.size();
    }

    /**
     * Finds the row by Show.equals and returns its position, or -1 when the show is not in the
     * list or no show is on air.
     */
    public int indexOfShow(Show show) {
        if (shows != null) {
            // Falls back to the show currently on air
            if (show == null) {
                show = AppUtils.findCurrentShow(shows);
            }

            if (show != null) {
                return shows.indexOf(show);
            }
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createScheduleViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindShow((ScheduleViewHolder) holder, position);
    }

    /**
     * A null list empties the adapter. Otherwise the references are copied into the adapter's own
     * list, so later changes to the caller's list only show up after another setShows call.
     */
    public void setShows(List<Show> shows) {
        if (shows != null) {
            this.shows.clear();
            this.shows.addAll(shows);
        } else {
            this.shows.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * The image width is half the screen width minus the item margin: a 1080 px screen with a 16
     * px margin asks for 540 - 16 = 524 px, with -1 passed for the height.
     */
    public void bindShow(final ScheduleViewHolder holder, int position) {
        final Show show = shows.get(position);
        final String imageUrl = AppUtils.getShowImageUrl(show, UiUtils.getScreenWidth(activity) / 2 - AppUtils.getDimensionPixels(activity,
                R.dimen.podcast_and_schedule_item_margin), -1);
        Picasso.with(activity).load(imageUrl).placeholder(R.drawable.ic_placeholder).error(R.drawable.ic_placeholder).into(holder.imageView);
        if (show != null) {
            // findCurrentShow is run over the whole list for every bound row, and only the row
            // equal to its result gets the "currently broadcasting" title and the main colour
            // background.
            boolean currentShow = show.equals(AppUtils.findCurrentShow(shows));
            holder.titleText.setText(currentShow ? activity.getString(R.string.text_currently_broadcasting, show.getHeader()) : show.getHeader());
            holder.titleText.setBackgroundColor(ContextCompat.getColor(activity, currentShow ? R.color.main_alpha_80 : R.color.black_alpha_80));
            holder.timeText.setVisibility(View.VISIBLE);
            // The published value is parsed by AppUtils.parseDate and shown only as the HH:mm
            // time.
            holder.timeText.setText(timeFormat.format(AppUtils.parseDate(show.getPublished())));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(show.getId())) {
                        final Intent intent = new Intent(activity, ShowDetailsActivity.class);
                        intent.putExtra(ShowDetailsActivity.EXTRA_SHOW, show);
                        activity.startActivityWithTransition(activity, intent, holder.itemView);
                    } else {
                        Toast.makeText(activity, activity.getResources().getString(R.string.toast_missing_show_id), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public ScheduleViewHolder createScheduleViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.schedule_day_and_podcast_feed_adapter_item, parent, false);
        return new ScheduleViewHolder(view);
    }
}
