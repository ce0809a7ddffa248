/*
 * Builds the settings screen from one layout. It shows a text with the app version, a switch bound
 * to the Wi-Fi-only download preference, and two texts that open the contacts and legal
 * activities. Changing the switch saves the preference and restarts ongoing downloads through the
 * AppModel download manager. A page view is recorded once, when the fragment is created.
 */
package mobi.evraren.err.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import ee.err.raadio4.R;
import mobi.evraren.err.activity.SettingsContactsActivity;
import mobi.evraren.err.activity.SettingsLegalActivity;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.util.AppPreferences;
import mobi.evraren.err.util.AppUtils;

/**
 * Settings: the app version, downloads over Wi-Fi only, and the contacts and legal screens.
 */
public class SettingsFragment extends BaseFragment {

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recordPageView(AppUtils.joinPath("r4", "settings", "app", "android"), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.settings_fragment, container, false);

        ((TextView) view.findViewById(R.id.text_app_version))
                .setText(AppUtils.getAppVersionName(getActivity()));

        final CompoundButton wifiOnly = (CompoundButton) view.findViewById(R.id.switch_over_wifi_only);
        // The stored value is set before the listener is attached, so filling in the switch
        // neither saves the preference nor restarts downloads.
        wifiOnly.setChecked(AppPreferences.isOverWifiOnly(getActivity()));
        wifiOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Ongoing downloads are enqueued again so the new network rule applies to them.
                AppPreferences.setOverWifiOnly(getActivity(), checked);
                // The preference is saved first, so the restart runs only after the new value has
                // been stored.
                AppModel.getInstance(getActivity()).getDownloadManager().restartOngoingDownloads();
            }
        });

        view.findViewById(R.id.text_contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Contacts and legal open as separate activities rather than as fragments inside
                // this screen.
                startActivity(new Intent(getActivity(), SettingsContactsActivity.class));
            }
        });
        view.findViewById(R.id.text_legal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingsLegalActivity.class));
            }
        });
        return view;
    }

    @Override
    public String getPageName() {
        return getString(R.string.title_settings);
    }
}
