/*
 * Shows a radio series detail screen: a toolbar with an up button over one RadioSeriesFragment,
 * built from the series id, title and image URL given as string extras.
 */
package mobi.evraren.err.activity;

import android.os.Bundle;

import ee.err.raadio4.R;

import mobi.evraren.err.fragment.RadioSeriesFragment;

public class PodcastFeedItemDetailsActivity extends BaseActivity {

    public static final String EXTRA_RADIO_SERIES_ID = PodcastFeedItemDetailsActivity.class
            .getName() + ".EXTRA_RADIO_SERIES_ID";

    public static final String EXTRA_RADIO_SERIES_TITLE = PodcastFeedItemDetailsActivity.class
            .getName() + ".EXTRA_RADIO_SERIES_TITLE";

    public static final String EXTRA_RADIO_SERIES_IMAGE_URL = PodcastFeedItemDetailsActivity.class
            .getName() + ".EXTRA_RADIO_SERIES_IMAGE_URL";

    private static final String FRAGMENT_TAG_DETAILS = PodcastFeedItemDetailsActivity.class
            .getName() + ".FRAGMENT_TAG_DETAILS";

    @Override
    protected int getLayoutResId() {
        return R.layout.toolbar_activity;
    }

    @Override
    protected boolean usesToolbar() {
        return true;
    }

    @Override
    protected int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    protected boolean showsHomeAsUp() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added only on first creation, since addFragment does nothing once a fragment with this
        // tag exists; getStringExtra returns null for any extra the caller left out.
        this.addFragment(FRAGMENT_TAG_DETAILS, R.id.container_fragment,
                RadioSeriesFragment.newInstance(
                        getIntent().getStringExtra(EXTRA_RADIO_SERIES_ID),
                        getIntent().getStringExtra(EXTRA_RADIO_SERIES_TITLE),
                        getIntent().getStringExtra(EXTRA_RADIO_SERIES_IMAGE_URL)));
    }
}
