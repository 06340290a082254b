/*
 * Builds the settings screen from an XML preference resource and reacts to it in two ways. Clicks
 * on action preferences open other screens or start an update check, and the check's result comes
 * back as an update event handled here. Changes to stored values refresh the list summaries for
 * auto-connect and protocol. For the connection options, a dialog is shown whenever the connection
 * state is anything but DISCONNECTED. Both the event bus subscription and the shared-preference
 * listener exist only between onResume and onPause.
 */
package net.jalrono.settings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.connection.ConnectionModels;
import net.jalrono.connection.ui.LogActivity;
import net.jalrono.settings.AppSettings;
import net.jalrono.update.UpdateEvents;
import net.jalrono.update.model.VersionInfo;
import net.jalrono.update.ui.UpdateDialog;
import net.jalrono.utils.EventBusHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends PreferenceFragmentCompat {
    private ListPreference autoConnectPreference;
    /**
     * Null when the preference resource has no protocol entry, which is why every use is guarded.
     */
    private ListPreference protocolPreference;

    /**
     * Shared by the action preferences; returning true marks the click as consumed, while false
     * lets the preference run its default click handling.
     */
    private final Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            boolean handled = true;
            switch (preference.getKey()) {
                case "net.jalrono.port_forwarding":
                    ForwardingActivity.start(getActivity());
                    break;
                case "net.jalrono.endpoints":
                    EndpointsActivity.start(getActivity());
                    // The endpoints click is not reported as handled
                    handled = false;
                    break;
                case "net.jalrono.connection_log":
                    LogActivity.start(getActivity());
                    break;
                case "net.jalrono.check_for_updates":
                    Toast.makeText(getActivity(), R.string.checking_for_updates, Toast.LENGTH_SHORT).show();
                    // The stored skipped version code is cleared to 0 before the check starts; the
                    // outcome arrives later as an event.
                    AppSettings.putInt("net.jalrono.skipped_version_code", 0);
                    App.getUpdateChecker().checkForUpdates();
                    break;
                case "net.jalrono.about":
                    AboutActivity.start(getActivity());
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Keys not listed are ignored. Example: toggling use_udp while the state is anything
            // but DISCONNECTED shows the dialog, while in DISCONNECTED nothing happens.
            switch (key) {
                case "net.jalrono.auto_connect":
                    updateAutoConnect();
                    break;
                case "net.jalrono.android_2_protocol":
                    if (protocolPreference != null) {
                        updateProtocol();
                    }
                    // fall through: a protocol change also applies on reconnect
                case "net.jalrono.use_udp":
                case "net.jalrono.use_antidpi":
                case "net.jalrono.enable_malware_protection":
                    if (App.getConnectionModels().getState() != ConnectionModels.ConnectionState.DISCONNECTED) {
                        showSettingAppliedDialog();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference);

        // Cached for the summary updates; the protocol entry may be absent from the resource and
        // then stays null.
        autoConnectPreference = (ListPreference) getPreferenceScreen().findPreference("net.jalrono.auto_connect");
        protocolPreference = (ListPreference) getPreferenceScreen().findPreference("net.jalrono.android_2_protocol");

        // The log entry is optional, while the four preferences below are expected to exist in the
        // resource.
        Preference logsPref = findPreference("net.jalrono.connection_log");
        if (logsPref != null) {
            logsPref.setOnPreferenceClickListener(preferenceClickListener);
        }

        findPreference("net.jalrono.port_forwarding").setOnPreferenceClickListener(preferenceClickListener);
        findPreference("net.jalrono.endpoints").setOnPreferenceClickListener(preferenceClickListener);
        findPreference("net.jalrono.check_for_updates").setOnPreferenceClickListener(preferenceClickListener);
        findPreference("net.jalrono.about").setOnPreferenceClickListener(preferenceClickListener);
    }

    private void updateAutoConnect() {
        // Stored values are index strings into the display array: "2" picks array[2], and an unset
        // key falls back to "0", the first entry. A non-numeric value, or one past the end of the
        // array, throws.
        int index = Integer.valueOf(AppSettings.getString("net.jalrono.auto_connect", "0"));
        String[] array = getResources().getStringArray(R.array.list_auto_connect);
        autoConnectPreference.setSummary(array[index]);
    }

    private void updateProtocol() {
        int index = Integer.valueOf(AppSettings.getString("net.jalrono.android_2_protocol", "0"));
        String[] array = getResources().getStringArray(R.array.list_protocols_andr2);
        protocolPreference.setSummary(array[index]);
    }

    private void showSettingAppliedDialog() {
        // No dialog is built for an activity that is already finishing.
        if (!getActivity().isFinishing()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.setting_will_be_applied)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent() {
        Toast.makeText(getActivity(), R.string.unable_to_check_for_updates, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateEvents.UpdateAvailableEvent updateAvailableEvent) {
        VersionInfo versionInfo = updateAvailableEvent.versionInfo;
        // Events without version info are ignored. A version code of 90 opens the update dialog,
        // while 87 or below shows the latest-installed toast.
        if (versionInfo != null) {
            // 87 is the version code of this build
            if (versionInfo.versionCode > 87) {
                if (!getActivity().isFinishing()) {
                    UpdateDialog.show(getActivity(), versionInfo);
                }
            } else {
                Toast.makeText(getActivity(), R.string.latest_version_is_istalled, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(this);
        // Summaries are refreshed on resume because values may have changed while the listener was
        // unregistered.
        updateAutoConnect();
        if (protocolPreference != null) {
            updateProtocol();
        }
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(this);
        // Unregistering here balances onResume, so neither the bus nor the preferences reach this
        // fragment while it is paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }
}
