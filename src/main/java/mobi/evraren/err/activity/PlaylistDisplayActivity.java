/*
 * Shows a playlist screen: a toolbar with an up button over one PlaylistFragment, built from the
 * series id, series title and show date passed as intent extras.
 */
package mobi.evraren.err.activity;

import android.os.Bundle;

import ee.err.raadio4.R;

import java.util.Date;

import mobi.evraren.err.fragment.PlaylistFragment;

public class PlaylistDisplayActivity extends BaseActivity {

    /**
     * Extra keys carry the class name as prefix; the date extra must hold a serializable Date.
     */
    public static final String EXTRA_RADIO_SERIES_ID = PlaylistDisplayActivity.class.getName()
            + ".EXTRA_RADIO_SERIES_ID";

    public static final String EXTRA_RADIO_SERIES_TITLE = PlaylistDisplayActivity.class.getName()
            + ".EXTRA_RADIO_SERIES_TITLE";

    public static final String EXTRA_SHOW_DATE = PlaylistDisplayActivity.class.getName()
            + ".EXTRA_SHOW_DATE";

    private static final String FRAGMENT_TAG_PLAYLIST = PlaylistDisplayActivity.class.getName()
            + ".FRAGMENT_TAG_PLAYLIST";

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
        // addFragment adds the fragment only when none has this tag, so after recreation the
        // restored playlist stays and the instance built here is dropped; a missing extra arrives
        // as null.
        this.addFragment(FRAGMENT_TAG_PLAYLIST, R.id.container_fragment,
                PlaylistFragment.newInstance(
                        getIntent().getStringExtra(EXTRA_RADIO_SERIES_ID),
                        getIntent().getStringExtra(EXTRA_RADIO_SERIES_TITLE),
                        (Date) getIntent().getSerializableExtra(EXTRA_SHOW_DATE)));
    }
}
