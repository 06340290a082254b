/*
 * Shows the remaining time, current location and IP, the selected country and server, and a
 * connect/disconnect button, all read from the shared ConnectionManager taken in onCreateView.
 * Each panel has an update method that reads manager state and toggles view visibility; onResume
 * runs all of them, and the EventBus handlers at the bottom call the same methods when matching
 * events arrive. Clicks go through one shared listener that either asks the manager to refresh and
 * then redraws, opens a dialog, navigates through MainActivity, or starts or stops
 * ConnectorService. onCreateView must run before any update method, since they all dereference the
 * view fields it assigns.
 */
package net.jalrono.main.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.fragments.BaseFragment;
import net.jalrono.base.utils.Time;
import net.jalrono.base.utils.Urls;
import net.jalrono.connection.ConnectionManager;
import net.jalrono.connection.ConnectorService;
import net.jalrono.connection.models.Country;
import net.jalrono.connection.models.ForwardedPort;
import net.jalrono.connection.models.Server;
import net.jalrono.main.activities.MainActivity;
import net.jalrono.main.adapters.ForwardingIpAdapter;
import net.jalrono.settings.Preferences;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainFragment extends BaseFragment {

    private View timeProgressBar;
    private TextView timeHeaderTextView;
    private TextView timeTextView;
    private Button purchaseButton;

    private View addHourLayout;
    private Button addHourButton;
    private Button jalronoFreeButton;

    private View locationLayout;
    private View locationProgressBar;
    private TextView locationCountryTextView;
    private TextView ipTextView;
    private View selectIpButton;
    private View forwardingButton;

    private View selectedCountryLayout;
    private View selectedCountryProgressBar;
    private ImageView selectedCountryImageView;
    private TextView selectedCountryTextView;
    private TextView selectedServerTextView;

    private Button connectButton;

    private ConnectionManager connectionManager;

    /**
     * Whether the last updateLimits saw at least a day (86400 s) left; updateTimer compares
     * against it to redo the layout when the remaining time crosses that boundary.
     */
    private boolean subscriptionIsMoreThanDay;

    /**
     * Reused by every forwarding dialog; its items are replaced each time one opens.
     */
    private ForwardingIpAdapter forwardingIpAdapter;

    /**
     * One listener for all clickable views, dispatched by view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.timeTextView:
                    // The refresh is requested first so that the immediate updateLimits call
                    // reflects whatever updating state the manager now reports.
                    connectionManager.updateLimits();
                    updateLimits();
                    break;
                case R.id.purchaseButton:
                    // The activity is cast to MainActivity, so this fragment assumes it is hosted
                    // there.
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).navigate(3);
                    break;
                case R.id.addHourButton:
                    addHour();
                    break;
                case R.id.jalronoFreeButton:
                    Urls.openJalronoFreeInTheMarket(getContext());
                    break;
                case R.id.locationLayout:
                    connectionManager.updateIp();
                    updateLocation();
                    break;
                case R.id.selectIpButton:
                    showSelectIpDialog();
                    break;
                case R.id.forwardingButton:
                    showForwardingDialog();
                    break;
                case R.id.selectedCountryLayout:
                    showSelectCountryActivity();
                    break;
                case R.id.connectButton:
                    // DISCONNECTED starts the service; any other state (CONNECTING, CONNECTED,
                    // DISCONNECTING) stops it, so the same button also cancels an attempt in
                    // progress.
                    if (connectionManager.getState() == ConnectionManager.State.DISCONNECTED)
                        ConnectorService.start(getActivity());
                    else
                        ConnectorService.stop(getActivity());
                    break;
            }
        }
    };

    /**
     * Inflates the layout, takes the shared manager and caches every view the update methods
     * touch; those methods assume these fields are non-null, so none may run before this.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null)
            getActivity().setTitle(R.string.app_name);

        connectionManager = App.getConnectionManager();
        forwardingIpAdapter = new ForwardingIpAdapter();

        View view = inflater.inflate(R.layout.fragment_main, container, false);

        timeProgressBar = view.findViewById(R.id.timeProgressBar);
        timeHeaderTextView = view.findViewById(R.id.timeHeaderTextView);
        timeTextView = view.findViewById(R.id.timeTextView);
        timeTextView.setOnClickListener(onClickListener);
        purchaseButton = view.findViewById(R.id.purchaseButton);
        purchaseButton.setOnClickListener(onClickListener);

        addHourLayout = view.findViewById(R.id.addHourLayout);
        addHourButton = view.findViewById(R.id.addHourButton);
        addHourButton.setOnClickListener(onClickListener);
        jalronoFreeButton = view.findViewById(R.id.jalronoFreeButton);
        jalronoFreeButton.setOnClickListener(onClickListener);

        locationLayout = view.findViewById(R.id.locationLayout);
        locationLayout.setOnClickListener(onClickListener);
        locationProgressBar = view.findViewById(R.id.locationProgressBar);
        locationCountryTextView = view.findViewById(R.id.locationCountryTextView);
        ipTextView = view.findViewById(R.id.ipTextView);
        selectIpButton = view.findViewById(R.id.selectIpButton);
        selectIpButton.setOnClickListener(onClickListener);
        forwardingButton = view.findViewById(R.id.forwardingButton);
        forwardingButton.setOnClickListener(onClickListener);

        selectedCountryLayout = view.findViewById(R.id.selectedCountryLayout);
        selectedCountryLayout.setOnClickListener(onClickListener);
        selectedCountryProgressBar = view.findViewById(R.id.selectedCountryProgressBar);
        selectedCountryImageView = view.findViewById(R.id.selectedCountryImageView);
        selectedCountryTextView = view.findViewById(R.id.selectedCountryTextView);
        selectedServerTextView = view.findViewById(R.id.selectedServerTextView);

        connectButton = view.findViewById(R.id.connectButton);
        connectButton.setOnClickListener(onClickListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Forces a limits refresh, then redraws every panel so the screen matches the manager each
        // time the fragment resumes.
        connectionManager.updateLimits();
        updateLimits();

        updateLocation();

        updateSelectedCountry();

        // updateState itself calls updateConnectionAbility and, for DISCONNECTED or CONNECTED,
        // updateLocation again, so those parts are drawn twice here.
        updateState();
        updateConnectionAbility();
    }

    /**
     * Called on each SecondTimerEvent and from updateLimits; reformats the remaining time and
     * calls updateLimits when it crosses the one-day threshold in either direction, so the right
     * buttons show.
     */
    private void updateTimer() {
        int availableSeconds = connectionManager.getAvailableSeconds();
        // 24 * 3600 = 86400 seconds; for example 90000 s counts as at least a day, while 86399 s
        // does not.
        boolean nowMoreThanDay = availableSeconds >= 24 * 3600;
        // updateLimits ends by calling updateTimer but resets subscriptionIsMoreThanDay first, so
        // the nested call finds the flags equal and does not loop unless the value changed between
        // the two reads.
        if (nowMoreThanDay != subscriptionIsMoreThanDay)
            updateLimits();

        if (availableSeconds >= 24 * 3600) {
            FragmentActivity activity = getActivity();
            // Day formatting needs a Context, so without an attached activity the text is left as
            // it was.
            if (activity != null)
                timeTextView.setText(Time.secondsToDays(activity, availableSeconds));
        } else
            timeTextView.setText(Time.secondsToHHMMSS(availableSeconds));
    }

    /**
     * Redraws the time panel: a spinner while limits are updating, otherwise one of three layouts
     * chosen by remaining seconds, plus the add-hour row.
     */
    private void updateLimits() {
        if (connectionManager.isLimitsUpdating()) {
            timeProgressBar.setVisibility(View.VISIBLE);
            timeHeaderTextView.setVisibility(View.INVISIBLE);
            timeTextView.setVisibility(View.INVISIBLE);
            purchaseButton.setVisibility(View.GONE);
            addHourLayout.setVisibility(View.GONE);
        } else {
            timeProgressBar.setVisibility(View.GONE);

            timeHeaderTextView.setVisibility(View.VISIBLE);

            int availableSeconds = connectionManager.getAvailableSeconds();

            subscriptionIsMoreThanDay = availableSeconds >= 24 * 3600;
            // Three cases: at least a day hides both purchase and add-hour; between 1 s and a day
            // keeps the timer and offers an extra hour; zero or less shows the time-is-out header,
            // the purchase button and the add-hour row, and hides the timer.
            if (availableSeconds >= 24 * 3600) {
                timeHeaderTextView.setText(R.string.time);
                timeTextView.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.GONE);
                addHourLayout.setVisibility(View.GONE);
            } else if (availableSeconds > 0) {
                timeHeaderTextView.setText(R.string.time);
                timeTextView.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.GONE);
                addHourLayout.setVisibility(View.VISIBLE);
            } else {
                timeHeaderTextView.setText(R.string.time_is_out);
                timeTextView.setVisibility(View.INVISIBLE);
                purchaseButton.setVisibility(View.VISIBLE);
                addHourLayout.setVisibility(View.VISIBLE);
            }

            // The label carries the count of hours left to add, e.g. 3 gives "+1/3"; with none
            // left, that button is replaced by jalronoFreeButton.
            int availableHours = connectionManager.getAvailableHours();
            addHourButton.setText("+1/" + availableHours);
            if (availableHours > 0) {
                addHourButton.setVisibility(View.VISIBLE);
                jalronoFreeButton.setVisibility(View.GONE);
            } else {
                addHourButton.setVisibility(View.GONE);
                jalronoFreeButton.setVisibility(View.VISIBLE);
            }

            // Fills the time text right away instead of waiting for the next timer event.
            updateTimer();
        }
    }

    private void addHour() {
        // The panel is redrawn at once so the new balance and hour count appear.
        connectionManager.addHour();
        updateLimits();
    }

    /**
     * A spinner replaces the panel while the location is updating; otherwise the decoded country,
     * optional city and IP are written.
     */
    private void updateLocation() {
        if (connectionManager.isLocationUpdating()) {
            locationProgressBar.setVisibility(View.VISIBLE);
            locationLayout.setVisibility(View.INVISIBLE);
        } else {
            locationProgressBar.setVisibility(View.GONE);
            locationLayout.setVisibility(View.VISIBLE);

            String countryCode = connectionManager.getCountryCode();
            String city = connectionManager.getCity();
            String ip = connectionManager.getIp();
            // The city is appended only when non-empty, giving "country, city"; a null or empty
            // city shows the country alone.
            if (city != null && city.length() > 0)
                locationCountryTextView.setText(String.format("%s, %s", Country.decode(countryCode), city));
            else
                locationCountryTextView.setText(Country.decode(countryCode));
            ipTextView.setText("IP: " + ip);

            ArrayList<String> availableIps = connectionManager.getAvailableIps();
            // A single IP leaves nothing to choose, so the selector needs at least two.
            if (availableIps != null && availableIps.size() > 1) {
                selectIpButton.setVisibility(View.VISIBLE);
            } else {
                selectIpButton.setVisibility(View.GONE);
            }

            ArrayList<ForwardedPort> forwardingIps = connectionManager.getForwardingIps();
            // The forwarding button appears only when at least one forwarded port exists.
            if (forwardingIps != null && forwardingIps.size() > 0) {
                forwardingButton.setVisibility(View.VISIBLE);
            } else {
                forwardingButton.setVisibility(View.GONE);
            }
        }
    }

    private void showForwardingDialog() {
        // No dialog is shown when the hosting activity is already finishing.
        if (getActivity() != null && getActivity().isFinishing())
            return;

        // Items are reloaded each time so the dialog lists the manager's current ports; a null
        // list yields an empty dialog.
        forwardingIpAdapter.setItems(connectionManager.getForwardingIps());

        // No item listener is passed since the adapter disables every row; OK only closes the
        // dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.port_forwarding)
                .setAdapter(forwardingIpAdapter, null)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }

    /**
     * Lists the available IPs as single-choice items with the current IP pre-checked; choosing one
     * applies it through setIp and closes the dialog.
     */
    private void showSelectIpDialog() {
        if (getActivity() != null && getActivity().isFinishing())
            return;

        // -1 leaves no item checked when the current IP is not in the list.
        int listIndex = -1;
        String currentIp = connectionManager.getIp();

        final ArrayList<String> dynamicIps = connectionManager.getAvailableIps();
        // A null list means there is nothing to pick, so the button is hidden instead of an empty
        // dialog being shown.
        if (dynamicIps == null) {
            selectIpButton.setVisibility(View.GONE);
            return;
        }

        final CharSequence[] items = new CharSequence[dynamicIps.size()];
        for (int i = 0; i < dynamicIps.size(); i++) {
            String ip = dynamicIps.get(i);

            // If the same IP appears twice, the later index is the one checked.
            if (ip.equals(currentIp))
                listIndex = i;

            items[i] = ip;
        }

        // dynamicIps is final so the click callback can index it; item is the tapped position,
        // e.g. 1 picks the second IP.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_ip)
                .setSingleChoiceItems(items, listIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        setIp(dynamicIps.get(item));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    private void setIp(String ip) {
        // The location panel is redrawn straight after so the new IP shows at once.
        connectionManager.setIp(ip);
        updateLocation();
    }

    /**
     * Opens the country screen directly when disconnected or when the warning was turned off; in
     * any other state the warning dialog comes first.
     */
    private void showSelectCountryActivity() {
        // Defaults to true, so the warning keeps appearing until the user ticks do-not-show-again.
        if (!Preferences.getBoolean("net.jalrono.is_able_to_show_country_change_dialog", true)
                || connectionManager.getState() == ConnectionManager.State.DISCONNECTED) {
            if (getActivity() != null)
                ((MainActivity) getActivity()).navigate(2);
        } else
            showCountryChangeWarningDialog();
    }

    /**
     * The preference is written on every dismissal, whether by OK, Cancel or back, so the checkbox
     * choice sticks however the dialog closes.
     */
    private void showCountryChangeWarningDialog() {
        if (getActivity() != null && getActivity().isFinishing())
            return;

        View view = View.inflate(getContext(), R.layout.dialog_change_country_warning, null);
        final CheckBox checkBoxDoNotShowAgain = view.findViewById(R.id.checkBoxDoNotShowAgain);

        new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(R.string.warning)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) getActivity()).navigate(2);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Stored as the negation: a ticked box saves false, which makes
                        // showSelectCountryActivity skip this dialog from then on.
                        Preferences.putBoolean("net.jalrono.is_able_to_show_country_change_dialog", !checkBoxDoNotShowAgain.isChecked());
                    }
                })
                .create().show();
    }

    /**
     * A null country list means countries are not loaded yet, so a spinner stands in; otherwise
     * the selected country's flag and name are shown, with the server line hidden when
     * getServerText returns null.
     */
    private void updateSelectedCountry() {
        if (App.getConnectionManager().getCountries() == null) {
            selectedCountryLayout.setVisibility(View.INVISIBLE);
            selectedCountryProgressBar.setVisibility(View.VISIBLE);
        } else {
            selectedCountryLayout.setVisibility(View.VISIBLE);
            selectedCountryProgressBar.setVisibility(View.INVISIBLE);

            Country country = connectionManager.getSelectedCountry();
            selectedCountryImageView.setImageBitmap(country.getFlag(getActivity()));
            selectedCountryTextView.setText(country.getName(getActivity()));

            String title = getServerText(country);
            if (title == null) {
                selectedServerTextView.setVisibility(View.GONE);
            } else {
                selectedServerTextView.setVisibility(View.VISIBLE);
                selectedServerTextView.setText(title);
            }
        }
    }

    /**
     * For the automatic country, returns "best country, server", resolving an automatic server to
     * the best server; for a fixed country, returns only an explicitly chosen server's name.
     * Returns null when there is no best country or server, or the fixed country's server is
     * automatic.
     */
    private String getServerText(Country country) {
        if (country.type == Country.Type.AUTO) {
            Country bestCountry = App.getConnectionManager().getBestCountry();
            if (bestCountry != null) {
                Server server = bestCountry.getSelectedServer();
                if (server.equals(Server.AUTO))
                    server = bestCountry.getBestServer();

                if (server != null)
                    return String.format("%s, %s", bestCountry.getName(getActivity()), server.name);
            }
        } else {
            Server server = country.getSelectedServer();
            if (!server.equals(Server.AUTO))
                return server.name;
        }

        return null;
    }

    private void updateState() {
        // The cast requires connectButton in the layout to be an AppCompatButton so ViewCompat can
        // tint it.
        AppCompatButton materialDesignButton = (AppCompatButton) connectButton;
        switch (connectionManager.getState()) {
            case DISCONNECTED:
                connectButton.setText(R.string.connect);
                // Tinting is skipped when the fragment has no context; the label still changes.
                if (getContext() != null)
                    ViewCompat.setBackgroundTintList(materialDesignButton, ContextCompat.getColorStateList(getContext(), R.color.blue_button_color));
                // Redrawing on DISCONNECTED and CONNECTED lets updateLocation decide again whether
                // the IP and forwarding buttons hidden during DISCONNECTING should return.
                updateLocation();
                break;
            case CONNECTING:
                connectButton.setText(R.string.cancel);
                if (getContext() != null)
                    ViewCompat.setBackgroundTintList(materialDesignButton, ContextCompat.getColorStateList(getContext(), R.color.grey_button_color));
                break;
            case DISCONNECTING:
                selectIpButton.setVisibility(View.GONE);
                forwardingButton.setVisibility(View.GONE);
                connectButton.setText(R.string.disconnecting);
                if (getContext() != null)
                    ViewCompat.setBackgroundTintList(materialDesignButton, ContextCompat.getColorStateList(getContext(), R.color.grey_button_color));
                break;
            case CONNECTED:
                connectButton.setText(R.string.disconnect);
                if (getContext() != null)
                    ViewCompat.setBackgroundTintList(materialDesignButton, ContextCompat.getColorStateList(getContext(), R.color.grey_button_color));
                updateLocation();
                break;
        }

        // The button's enabled state depends on the same connection state, so it is refreshed
        // alongside.
        updateConnectionAbility();
    }

    /**
     * While disconnected, connecting is allowed only if the manager reports AVAILABLE;
     * disconnecting always disables the button; connecting and connected keep it enabled so an
     * attempt can be cancelled or the link closed.
     */
    private void updateConnectionAbility() {
        switch (connectionManager.getState()) {
            case DISCONNECTED:
                connectButton.setEnabled(connectionManager.getConnectivityAbility() == ConnectionManager.ConnectionAbility.AVAILABLE);
                break;
            case DISCONNECTING:
                connectButton.setEnabled(false);
                break;
            default:
                connectButton.setEnabled(true);
        }
    }

    /**
     * MAIN thread mode makes EventBus deliver on the UI thread, so each handler can touch views
     * directly; each one maps one manager event to the matching redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.IpChangedEvent event) {
        updateLocation();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.ForwardedPortsUpdated event) {
        updateLocation();
    }

    /**
     * Only the timer text is refreshed here; layout changes follow from updateTimer's one-day
     * check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.SecondTimerEvent event) {
        updateTimer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.TimeIsOverEvent event) {
        updateLimits();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.LimitsEvent event) {
        updateLimits();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.SelectCountryEvent event) {
        updateSelectedCountry();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.ConnectionStateChangedEvent event) {
        // updateState also refreshes the connect button's enabled state.
        updateState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.ConnectionAbilityEvent event) {
        updateConnectionAbility();
    }

    public static MainFragment newInstance() {
        // No arguments are passed; all displayed state comes from the shared manager.
        return new MainFragment();
    }
}
