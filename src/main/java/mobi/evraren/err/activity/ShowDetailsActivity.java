/*
 * Shows the episodes of one show: a ShowEpisodesFragment under a toolbar with an up button, given
 * the Show object passed in EXTRA_SHOW.
 */
package mobi.evraren.err.activity;

import android.os.Bundle;

import ee.err.raadio4.R;

import mobi.evraren.err.fragment.ShowEpisodesFragment;
import mobi.evraren.err.model.data.Show;

public class ShowDetailsActivity extends BaseActivity {

    public static final String EXTRA_SHOW = ShowDetailsActivity.class.getName()
            + ".EXTRA_SHOW";

    private static final String FRAGMENT_TAG_DETAILS = ShowDetailsActivity.class.getName()
            + ".FRAGMENT_TAG_DETAILS";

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

        // The extra is read back as a serializable Show, and without it the fragment gets null; on
        // recreation addFragment keeps the restored fragment and drops this one.
        this.addFragment(FRAGMENT_TAG_DETAILS, R.id.container_fragment,
                ShowEpisodesFragment.newInstance(
                        (Show) getIntent().getSerializableExtra(EXTRA_SHOW)));
    }
}
