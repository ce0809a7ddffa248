/*
 * Shows the contacts text from resources in a single TextView and records a page view for the
 * contacts settings page when the fragment is created.
 */
package mobi.evraren.err.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ee.err.raadio4.R;
import mobi.evraren.err.util.AppUtils;

/**
 * Shows the contacts text of the settings.
 */
public class ContactsFragment extends BaseFragment {

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded in onCreate, so the page view counts once per fragment instance, not each time
        // the view is rebuilt.
        recordPageView(AppUtils.joinPath("r4", "settings", "contacts", "app", "android"), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final TextView view = (TextView) inflater.inflate(R.layout.text_fragment, container, false);
        view.setText(R.string.text_contacts);
        return view;
    }

    @Override
    public String getPageName() {
        // Resolves the title from resources on each call, so the fragment must be attached to a
        // context.
        return getString(R.string.title_contacts);
    }
}
