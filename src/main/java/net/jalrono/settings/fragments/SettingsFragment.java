/*
 * Shows the app's settings screen and routes preference clicks to other activities or to an update
 * check. The fragment is the view of the updates presenter from onCreate to onDestroy, and shows
 * the presenter's results as a dialog or toasts. A shared-preference change listener is registered
 * only between onResume and onPause; it rewrites the auto-connect summary and, for the UDP,
 * anti-DPI and malware-protection keys, warns when the connection is not disconnected.
 */
package net.jalrono.settings.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import javax.inject.Inject;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.connection.ConnectionManager;
import net.jalrono.connection.activities.LogActivity;
import net.jalrono.settings.activities.AboutActivity;
import net.jalrono.settings.activities.EndpointsActivity;
import net.jalrono.settings.activities.ForwardingActivity;
import net.jalrono.settings.contracts.PreferencesContract;
import net.jalrono.updates.contracts.UpdatesContract;
import net.jalrono.updates.dialods.UpdatesAvailableDialog;
import net.jalrono.updates.models.UpdatesDetails;

public class SettingsFragment extends PreferenceFragmentCompat implements UpdatesContract.View {
    @Inject
    UpdatesContract.Presenter updatesPresenter;

    @Inject
    PreferencesContract preferences;

    private ListPreference autoConnect;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection comes before super.onCreate because that call builds the preferences, and the
        // injected fields must be set by then.
        App.getComponent().injects(this);
        super.onCreate(savedInstanceState);

        // Attached here and detached in onDestroy, so presenter callbacks may arrive at any point
        // in between, including while paused.
        updatesPresenter.attachView(this);
    }

    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference);

        // Kept in a field so the summary can be rewritten when the value changes.
        autoConnect = (ListPreference) getPreferenceScreen().findPreference("net.jalrono.auto_connect");

        // The connection log entry is null-checked; the other keys are looked up and used
        // directly.
        Preference connectionLog = findPreference("net.jalrono.connection_log");
        if (connectionLog != null) {
            connectionLog.setOnPreferenceClickListener(onPreferenceClickListener);
        }
        findPreference("net.jalrono.port_forwarding").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("net.jalrono.endpoints").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("net.jalrono.check_for_updates").setOnPreferenceClickListener(onPreferenceClickListener);
        findPreference("net.jalrono.about").setOnPreferenceClickListener(onPreferenceClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAutoconnectSummary();

        // The summary is refreshed before registering so a change made while the fragment was
        // paused still shows; unregistering in onPause stops updates while hidden.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    private void updateAutoconnectSummary() {
        // The stored value is a string index into list_auto_connect, so "2" shows the third entry
        // and the default "0" shows the first; a value that is not a number, or lies past the
        // array end, throws.
        int autoconnectValue = Integer.valueOf(preferences.getString("net.jalrono.auto_connect", "0"));
        autoConnect.setSummary(getResources().getStringArray(R.array.list_auto_connect)[autoconnectValue]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        updatesPresenter.detachView();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
                sharedPreferenceChangeListener);
    }

    /**
     * Returning true marks the click as handled; unknown keys return false.
     */
    private final Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            switch (preference.getKey()) {
                case "net.jalrono.connection_log":
                    LogActivity.startActivity(getActivity());
                    return true;

                case "net.jalrono.port_forwarding":
                    ForwardingActivity.startActivity(getActivity());
                    return true;

                case "net.jalrono.endpoints":
                    EndpointsActivity.startActivity(getActivity());
                    return false;

                case "net.jalrono.check_for_updates":
                    Toast.makeText(getActivity(), R.string.checking_for_updates, Toast.LENGTH_SHORT).show();
                    preferences.putInt("net.jalrono.skipped_version_code", 0);
                    updatesPresenter.load(true);
                    return true;

                case "net.jalrono.about":
                    AboutActivity.startActivity(getActivity());
                    return true;

                default:
                    return false;
            }
        }
    };

    /**
     * Held in a field so the same instance is passed to register and unregister.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    switch (key) {
                        case "net.jalrono.auto_connect":
                            updateAutoconnectSummary();
                            break;

                        case "net.jalrono.use_udp":
                        case "net.jalrono.use_antidpi":
                        case "net.jalrono.enable_malware_protection":
                            // The warning is shown only when the connection manager reports any
                            // state other than DISCONNECTED.
                            if (App.getConnectionManager().getState() != ConnectionManager.State.DISCONNECTED) {
                                showSettingsNeedReconnectionToApplyDialog();
                            }
                    }
                }
            };

    private void showSettingsNeedReconnectionToApplyDialog() {
        // No dialog is shown without an activity or over one that is finishing.
        if (getActivity() == null || getActivity().isFinishing()) return;

        // The OK button has no listener and only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.setting_will_be_applied)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    @Override
    public void showUpdatesAvailable(UpdatesDetails updatesDetails) {
        // An update dialog is not shown without an activity or over a finishing one.
        if (getActivity() == null || getActivity().isFinishing()) return;
        UpdatesAvailableDialog.show(getActivity(), updatesDetails);
    }

    @Override
    public void showUpdatesNotAvailable() {
        Toast.makeText(getActivity(), R.string.latest_version_is_istalled, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showUpdatesLoadFailed() {
        Toast.makeText(getActivity(), R.string.unable_to_check_for_updates, Toast.LENGTH_SHORT).show();
    }
}
