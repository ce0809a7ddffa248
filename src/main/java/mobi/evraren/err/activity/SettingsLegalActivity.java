/*
 * Shows the legal screen as a LegalFragment under a toolbar with an up button, needing no extras.
 */
package mobi.evraren.err.activity;

import android.os.Bundle;

import ee.err.raadio4.R;

import mobi.evraren.err.fragment.LegalFragment;

public class SettingsLegalActivity extends BaseActivity {

    private static final String FRAGMENT_TAG_SETTINGS_LEGAL = SettingsLegalActivity.class
            .getName() + ".FRAGMENT_TAG_SETTINGS_LEGAL";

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

        // Skipped when the fragment manager already holds this tag, as after recreation.
        this.addFragment(FRAGMENT_TAG_SETTINGS_LEGAL, R.id.container_fragment,
                LegalFragment.newInstance());
    }
}
