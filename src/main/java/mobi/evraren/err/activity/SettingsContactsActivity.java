/*
 * Shows the contacts screen as a ContactsFragment under a toolbar with an up button, needing no
 * extras.
 */
package mobi.evraren.err.activity;

import android.os.Bundle;

import ee.err.raadio4.R;

import mobi.evraren.err.fragment.ContactsFragment;

public class SettingsContactsActivity extends BaseActivity {

    private static final String FRAGMENT_TAG_SETTINGS_CONTACTS = SettingsContactsActivity.class
            .getName() + ".FRAGMENT_TAG_SETTINGS_CONTACTS";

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
        this.addFragment(FRAGMENT_TAG_SETTINGS_CONTACTS, R.id.container_fragment,
                ContactsFragment.newInstance());
    }
}
