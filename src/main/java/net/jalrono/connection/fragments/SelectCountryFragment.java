/*
 * Shows the countries held by the connection manager in a pull-to-refresh list, and shows a
 * progress bar instead while the manager has no countries yet. onResume, pull-to-refresh and
 * CountriesEvent all go through update. It switches the views, fills the adapter using the current
 * sort type and invalidates the options menu, so the sort item is enabled only when countries
 * exist. Adapter callbacks select a country or server on the connection manager and then ask the
 * host MainActivity to navigate. The sort choice is kept in countrySortType and saved under a
 * preference key that onCreateView reads back.
 */
package net.jalrono.connection.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.fragments.BaseFragment;
import net.jalrono.connection.ConnectionManager;
import net.jalrono.connection.adapters.CountryAdapter;
import net.jalrono.connection.models.Country;
import net.jalrono.connection.models.Server;
import net.jalrono.main.activities.MainActivity;
import net.jalrono.settings.Preferences;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectCountryFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View progressBar;

    private CountryAdapter countryAdapter;
    /**
     * Index of the chosen sort option, matching the sort dialog entries (0 priority, 1 name); it
     * also marks that dialog's preselected entry.
     */
    private int countrySortType;

    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // update runs right after the refresh request with whatever countries the manager
            // holds at that moment; a later CountriesEvent runs update again.
            App.getConnectionManager().updateConnections();
            update();
        }
    };

    private final CountryAdapter.Callback countryAdapterCallback = new CountryAdapter.Callback() {
        @Override
        public void onCountryClick(Country country) {
            App.getConnectionManager().selectCountry(country);
            // The cast assumes the host is a MainActivity; navigation is skipped when the fragment
            // is detached.
            if (getActivity() != null) ((MainActivity) getActivity()).navigate(0);
        }

        @Override
        public void onSelectServerClick(Country country) {
            showServerSelectDialog(country);
        }

        @Override
        public void onP2PNotAllowedClick() {
            showP2pNotAllowedDialog();
        }

        @Override
        public void onPurchaseButtonClick() {
            if (getActivity() != null) ((MainActivity) getActivity()).navigate(3);
        }
    };

    public static Fragment newInstance() {
        return new SelectCountryFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null) getActivity().setTitle(R.string.country_selection);
        // Without this flag onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_select_country, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        countryAdapter = new CountryAdapter();
        countryAdapter.setCallback(countryAdapterCallback);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(countryAdapter);
        progressBar = view.findViewById(R.id.progressBar);
        // Defaults to 0, the first sort dialog entry, when nothing has been saved.
        countrySortType = Preferences.getInt("net.jalrono.country_sort_type", 0);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list shows changes made while the fragment was hidden.
        update();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.select_country, menu);

        // Alpha 76 of 255 (about 30%) dims the sort icon while it is disabled; update's
        // invalidateOptionsMenu reruns this check.
        final boolean enabled = App.getConnectionManager().getCountries() != null;
        MenuItem menuItemSort = menu.findItem(R.id.menuSort);
        menuItemSort.setEnabled(enabled);
        // getIcon returns null for an item without an icon; the catch then leaves the item
        // disabled but not dimmed.
        try {
            menuItemSort.getIcon().setAlpha(enabled ? 255 : 76);
        } catch (Exception e) {
            // ignore
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuSort) showSortDialog();
        return super.onOptionsItemSelected(item);
    }

    /**
     * While countries are null both list views are hidden, and the progress bar appears only if
     * the pull-to-refresh spinner isn't already running. Otherwise the spinner is stopped and the
     * list is shown and refilled.
     */
    private void update() {
        if (App.getConnectionManager().getCountries() == null) {
            swipeRefreshLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            if (!swipeRefreshLayout.isRefreshing()) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            countryAdapter.setItems(App.getConnectionManager().getCountries(), countrySortType);
        }
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    private void showServerSelectDialog(final Country country) {
        if (getActivity() != null && getActivity().isFinishing()) return;

        // selectedItem stays -1 when no server name matches, and then no entry is preselected.
        // Example: servers [AUTO, "de1"] with AUTO selected gives selectedItem 0.
        final String currentServerName = country.getSelectedServer().name;
        final List<Server> servers = country.servers;
        int selectedItem = -1;
        CharSequence[] items = new CharSequence[servers.size()];
        for (int i = 0; i < servers.size(); i++) {
            Server server = servers.get(i);
            if (server.name.equals(currentServerName)) {
                selectedItem = i;
            }
            // The AUTO entry shows the localized auto label rather than its own name.
            items[i] = server.isAuto() ? getContext().getString(R.string.auto) : server.name;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.server_selection)
                .setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The country is selected first, then the server at the tapped index in
                        // the same list that built the dialog entries.
                        App.getConnectionManager().selectCountry(country);
                        App.getConnectionManager().selectServer(servers.get(which));
                        ((MainActivity) getActivity()).navigate(0);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    private void showP2pNotAllowedDialog() {
        if (getActivity() != null && getActivity().isFinishing()) return;

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.warning)
                .setMessage(R.string.p2p_not_allowed_for_this_country)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    private void showSortDialog() {
        if (getActivity() != null && getActivity().isFinishing()) return;

        // The entry order defines the stored sort values: 0 sorts by priority, 1 by name.
        final String[] items = new String[] { getString(R.string.priority), getString(R.string.name) };
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sort_by)
                .setSingleChoiceItems(items, countrySortType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sort(which);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Picking the already active option does nothing. A new choice is saved and the adapter is
     * refilled in the new order.
     */
    private void sort(int sortType) {
        if (countrySortType != sortType) {
            countrySortType = sortType;
            Preferences.putInt("net.jalrono.country_sort_type", countrySortType);
            countryAdapter.setItems(App.getConnectionManager().getCountries(), countrySortType);
        }
    }

    /**
     * Delivered on the main thread because update touches views; the adapter is refilled after
     * update, which already refills it when countries exist.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.CountriesEvent event) {
        update();
        countryAdapter.setItems(App.getConnectionManager().getCountries(), countrySortType);
    }
}
