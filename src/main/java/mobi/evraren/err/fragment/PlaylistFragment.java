/*
 * Shows the music playlist of one series for a given date in a SuperRecyclerView. onCreate reads
 * the series id, title and date from the arguments, builds the adapter and records a page view.
 * Every onResume asks AppModel for the playlist under an event id that includes the series id.
 * onPlaylistEvent accepts only events with that id, attaches the adapter on the first one, and
 * passes on lists that are successful and non-empty.
 */
package mobi.evraren.err.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.List;

import ee.err.raadio4.R;
import mobi.evraren.err.adapter.ShowDetailsAdapter;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.model.data.Playlist;
import mobi.evraren.err.model.event.PlaylistEvent;
import mobi.evraren.err.util.AppUtils;

public class PlaylistFragment
    extends BaseFragment {

    private static final String EVENT_ID = PlaylistFragment.class.getName() + ".EVENT_ID";
    private static final String ARG_RADIO_SERIES_ID = PlaylistFragment.class.getName() + ".ARG_RADIO_SERIES_ID";
    private static final String ARG_RADIO_SERIES_TITLE = PlaylistFragment.class.getName() + ".ARG_RADIO_SERIES_TITLE";
    private static final String ARG_SHOW_DATE = PlaylistFragment.class.getName() + ".ARG_SHOW_DATE";

    // Views
    private SuperRecyclerView recyclerView;

    // Others
    private String seriesId;
    private String seriesTitle;
    private Date showDate;
    private ShowDetailsAdapter adapter;

    public static PlaylistFragment newInstance(String seriesId, String seriesTitle, Date showDate) {
        PlaylistFragment fragment = new PlaylistFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_RADIO_SERIES_ID, seriesId);
        bundle.putString(ARG_RADIO_SERIES_TITLE, seriesTitle);
        bundle.putSerializable(ARG_SHOW_DATE, showDate);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Appends the series id so several playlist screens can tell their events apart. For example,
     * id 42 gives EVENT_ID + "_42", and an empty or null id gives the bare EVENT_ID. The adapter,
     * the request and the filter must all use this same string.
     */
    private String buildEventId() {
        return EVENT_ID + (!TextUtils.isEmpty(seriesId) ? "_" + seriesId : "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.recycler_view_fragment, container, false);

        recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.getRecyclerView().setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return rootView;
    }

    @Override
    public String getPageName() {
        return seriesTitle;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        seriesId = getArguments().getString(ARG_RADIO_SERIES_ID);
        seriesTitle = getArguments().getString(ARG_RADIO_SERIES_TITLE);
        showDate = (Date) getArguments().getSerializable(ARG_SHOW_DATE);
        adapter = new ShowDetailsAdapter(getActivity(), seriesId, buildEventId());
        setHasOptionsMenu(true);
        // No page view is recorded without a series id.
        if (!TextUtils.isEmpty(seriesId)) {
            recordPageView(AppUtils.joinPath("r4", "app", "playlist", seriesId, "android"), false);
        }
    }

    @Subscribe
    public void onPlaylistEvent(final PlaylistEvent event) {
        if (buildEventId().equals(event.getEventId())) {
            // The adapter is attached only when the first matching event arrives, so the list has
            // no adapter before that.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            if (event.isSuccess()) {
                final List<Playlist.Music> list = event.getItems();
                // Failed or empty results keep whatever list the adapter already holds.
                if (list != null && !list.isEmpty()) {
                    adapter.setPlaylist(list, false);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests the playlist again on every resume.
        AppModel.getInstance(this).requestPlaylist(buildEventId(), seriesId, showDate);
    }

}
