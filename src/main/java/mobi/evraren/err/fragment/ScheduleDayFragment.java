/*
 * Shows one day's programme of shows in a two-column grid. The day comes from the arguments.
 * onResume asks the model for that day, and the handler checks the calendar day of each
 * ScheduleDayEvent, because other day pages receive the same events. On success the adapter gets
 * the shows and the list scrolls to the show carried by the event.
 */
package mobi.evraren.err.fragment;

import app.log.Logger;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.squareup.otto.Subscribe;

import java.util.Calendar;

import ee.err.raadio4.R;
import mobi.evraren.err.activity.BaseActivity;
import mobi.evraren.err.adapter.ScheduleAdapter;
import mobi.evraren.err.decor.SpacingItemDecoration;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.model.event.ScheduleDayEvent;
import mobi.evraren.err.model.data.Show;
import mobi.evraren.err.util.AppUtils;

public class ScheduleDayFragment extends BaseFragment {

    private static final String ARG_DATE = ScheduleDayFragment.class.getName() + ".ARG_DATE";

    private SuperRecyclerView superRecyclerView;

    private RecyclerView recyclerView;

    private ScheduleAdapter adapter;

    private Calendar date;

    public static ScheduleDayFragment newInstance(Calendar date) {
        final ScheduleDayFragment fragment = new ScheduleDayFragment();

        final Bundle args = new Bundle();
        args.putSerializable(ARG_DATE, date);
        fragment.setArguments(args);

        return fragment;
    }

    public ScheduleDayFragment() {
        /* nothing to do */
    }

    /**
     * Scrolls only when the adapter reports a position; -1 (show not found) leaves the list where
     * it is.
     */
    private void scrollToShow(Show show) {
        if (adapter != null && recyclerView != null) {
            final int position = adapter.indexOfShow(show);

            if (position != -1) {
                recyclerView.scrollToPosition(position);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.recycler_view_fragment, container, false);

        superRecyclerView = (SuperRecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView = superRecyclerView.getRecyclerView();
        recyclerView.setHasFixedSize(true);
        // Two columns per row.
        superRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        final int margin = AppUtils.getDimensionPixels(getActivity(), R.dimen.podcast_and_schedule_item_margin);
        // With a margin of 8 px the decoration gets 8, 8, 16 and 0.
        recyclerView.addItemDecoration(new SpacingItemDecoration(margin, margin, margin * 2, 0));

        return view;
    }

    @Override
    public String getPageName() {
        return getString(R.string.title_schedule);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        date = (Calendar) getArguments().getSerializable(ARG_DATE);

        adapter = new ScheduleAdapter((BaseActivity) getActivity());
    }

    @Subscribe
    public void onScheduleDayEvent(ScheduleDayEvent event) {
        // Only events for the same calendar day as this page are handled.
        if (date != null && AppUtils.isSameDay(date, event.getDay())) {
            if (event.isSuccess()) {
                if (superRecyclerView != null && recyclerView != null && adapter != null) {
                    adapter.setShows(event.getShows());
                    scrollToShow(event.getShow());
                }
            } else {
                Logger.log("onScheduleDayEvent(): the query for shows for the given day(" + date + ") failed");
            }

            // The adapter is attached once, after the first response for this day, whether it
            // succeeded or failed.
            if (superRecyclerView != null && adapter != null && superRecyclerView.getAdapter() == null) {
                superRecyclerView.setAdapter(adapter);
            }
        } else {
            Logger.log("onScheduleDayEvent(): the event is for a different day, ignoring it");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The day is requested on every resume; the null show is passed to indexOfShow, and any
        // scroll depends on what it returns.
        AppModel.getInstance(getActivity()).requestScheduleForDay(date);
        scrollToShow((Show) null);
    }
}
