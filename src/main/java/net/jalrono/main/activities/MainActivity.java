/*
 * Hosts the app's main screen: a navigation drawer whose items swap fragments into one content
 * container or launch other screens, plus startup checks for updates and for asking the user to
 * rate the app. onCreate injects the updates presenter, attaches this activity as its view, builds
 * the drawer and then runs both checks; onDestroy detaches the presenter. Drawer identifiers 0 to
 * 7 are shared by the click switch, onBackPressed, onActivityResult and navigate, with 0 meaning
 * the main fragment. Rate-dialog progress lives in Preferences as two counters and a first-launch
 * timestamp.
 */
package net.jalrono.main.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.auth.fragments.AccountFragment;
import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.base.utils.Urls;
import net.jalrono.connection.ConnectionManager;
import net.jalrono.connection.fragments.SelectCountryFragment;
import net.jalrono.help.fragments.FaqFragment;
import net.jalrono.main.fragments.MainFragment;
import net.jalrono.main.views.DebugDrawer;
import net.jalrono.payment.fragments.SubscriptionsFragment;
import net.jalrono.settings.Preferences;
import net.jalrono.settings.activities.SettingsActivity;
import net.jalrono.updates.contracts.UpdatesContract;
import net.jalrono.updates.dialods.UpdatesAvailableDialog;
import net.jalrono.updates.models.UpdatesDetails;

public class MainActivity extends BaseToolbarActivity implements UpdatesContract.View {
    /**
     * Package-visible rather than private so the members injector can assign it.
     */
    @Inject
    UpdatesContract.Presenter updatesPresenter;
    private Drawer drawer;
    private DebugDrawer debugDrawer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs first so updatesPresenter is set before attachView below.
        App.getComponent().injects(this);
        super.onCreate(savedInstanceState);
        updatesPresenter.attachView(this);

        setContentView(R.layout.activity_fragment_presenter);

        // Items marked not selectable open something outside this container (market page,
        // settings, share) and leave the highlighted item unchanged.
        drawer = new DrawerBuilder()
            .withActivity(this)
            .withToolbar(toolbar)
            .withTranslucentStatusBar(false)
            .addDrawerItems(
                new PrimaryDrawerItem()
                    .withName(R.string.main)
                    .withIcon(getDrawerIcon(R.drawable.ic_home))
                    .withIdentifier(0),
                new PrimaryDrawerItem()
                    .withName(R.string.account)
                    .withIcon(getDrawerIcon(R.drawable.ic_account))
                    .withIdentifier(1),
                new PrimaryDrawerItem()
                    .withName(R.string.country_selection)
                    .withIcon(getDrawerIcon(R.drawable.ic_map_marker))
                    .withIdentifier(2),
                new PrimaryDrawerItem()
                    .withName(R.string.purchase)
                    .withIcon(getDrawerIcon(R.drawable.ic_currency_usd))
                    .withIdentifier(3),
                new PrimaryDrawerItem()
                    .withName(R.string.jalrono_free)
                    .withIcon(getDrawerIcon(R.drawable.ic_currency_usd_off))
                    .withIdentifier(4)
                    .withSelectable(false),
                new DividerDrawerItem(),
                new SecondaryDrawerItem()
                    .withName(R.string.settings)
                    .withIcon(getDrawerIcon(R.drawable.ic_settings))
                    .withIdentifier(5)
                    .withSelectable(false),
                new SecondaryDrawerItem()
                    .withName(R.string.help)
                    .withIcon(getDrawerIcon(R.drawable.ic_help_circle))
                    .withIdentifier(6)
            ).addStickyDrawerItems(
                new PrimaryDrawerItem()
                    .withName(R.string.share)
                    .withIcon(getDrawerIcon(R.drawable.ic_share_variant))
                    .withIdentifier(7)
                    .withSelectable(false)
            )
            .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                @Override
                public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                    if(drawerItem != null) {
                        // Identifiers are longs; the cast is exact for 0 to 7.
                        switch ((int) drawerItem.getIdentifier()) {
                            case 0:
                                showFragment(MainFragment.newInstance());
                                break;
                            case 1:
                                showFragment(AccountFragment.newInstance());
                                break;
                            case 2:
                                showFragment(SelectCountryFragment.newInstance());
                                break;
                            case 3:
                                showFragment(SubscriptionsFragment.newInstance());
                                break;
                            case 4:
                                Urls.openJalronoFreeInTheMarket(MainActivity.this);
                                break;
                            case 5:
                                SettingsActivity.startActivity(MainActivity.this);
                                break;
                            case 6:
                                showFragment(FaqFragment.newInstance());
                                break;
                            case 7:
                                Urls.openShareUrl(MainActivity.this);
                                break;
                        }
                    }
                    return false;
                }

                void showFragment(Fragment fragment) {
                    // commitAllowingStateLoss lets a switch triggered after state has been saved,
                    // such as from onActivityResult, go through instead of throwing; the cost is
                    // that such a change may not survive recreation.
                    getSupportFragmentManager().beginTransaction().replace(R.id.contentPlaceholder, fragment).commitAllowingStateLoss();
                }
            })
            .withSavedInstance(savedInstanceState)
            .build();

        // Only a fresh start selects item 0, which goes through the click listener and shows
        // MainFragment; after recreation the drawer state comes from withSavedInstance and the
        // fragment manager restores the fragment.
        if(savedInstanceState == null) {
            drawer.setSelection(0);
        }

        checkForUpdates();
        checkIfTimeToRate();
    }

    /**
     * Vector icons are inflated through the support library so they resolve against the activity's
     * theme.
     */
    private Drawable getDrawerIcon(@DrawableRes int vectorDrawable) {
        return VectorDrawableCompat.create(getResources(), vectorDrawable, getTheme());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        updatesPresenter.detachView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Drawer state is written into outState before the base class saves it, pairing with
        // withSavedInstance in onCreate.
        super.onSaveInstanceState(drawer.saveInstanceState(outState));
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then returns from any other section to main, and only
        // from main leaves the activity.
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if(drawer.getCurrentSelection() != 0) {
            drawer.setSelection(0);
        } else {
            super.onBackPressed();
        }

        if(debugDrawer != null) {
            debugDrawer.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for either request code sends the drawer back to main; other codes
        // and cancelled results are ignored.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case 6512: case 9578:
                    drawer.setSelection(0);
                    break;
            }
        }
    }

    private void checkForUpdates() {
        // Auto-update counts as on when the preference was never written.
        if(Preferences.getBoolean("net.jalrono.autoupdate", true)) {
            updatesPresenter.load(false);
        }
    }

    @Override
    public void showUpdatesAvailable(UpdatesDetails updatesDetails) {
        // The result may arrive after the activity has started finishing, in which case no dialog
        // is shown.
        if(isFinishing()) {
            return;
        }
        UpdatesAvailableDialog.show(this, updatesDetails);
    }

    @Override
    public void showUpdatesLoadFailed() {

    }

    @Override
    public void showUpdatesNotAvailable() {

    }

    private void checkIfTimeToRate() {
        // Gates are checked in order and each returns early. Example: show count 0, 3 successful
        // connects, connected, first timestamp 8 days old: all pass, the connect counter resets to
        // 0 and the dialog appears with the later label.
        final int rateDialogShowCount = Preferences.getInt("net.jalrono.rate_dialog_show_count", 0);
        if(rateDialogShowCount > 1) { //Show 2 times max
            return;
        }

        final int successConnectCount = Preferences.getInt("net.jalrono.success_connect_count", 0);
        if(successConnectCount < 3) { //Show after 3 successfull connect tries
            return;
        }

        final ConnectionManager.State connectionState = App.getConnectionManager().getState();
        if(connectionState != ConnectionManager.State.CONNECTED) { //Show when isConnected
            return;
        }

        // -1 marks a timestamp never stored. It is recorded only by a call that already passed the
        // three gates above, so the week starts at the first call that reached this point, and
        // that call shows nothing.
        final long firstLaunchTimestamp = Preferences.getLong("net.jalrono.first_launch_timestamp", -1L);
        long currentTimestamp = System.currentTimeMillis();
        if(firstLaunchTimestamp == -1) {
            Preferences.putLong("net.jalrono.first_launch_timestamp", currentTimestamp);
            return;
        }

        if(currentTimestamp - firstLaunchTimestamp < TimeUnit.DAYS.toMillis(7)) { //Show after a week from first launch
            return;
        }

        // Resetting means any further showing needs another 3 successful connects.
        Preferences.putInt("net.jalrono.success_connect_count", 0);

        showRateDialog(rateDialogShowCount);
    }

    private void showRateDialog(final int currentShowCount) {
        if(isFinishing()) {
            return;
        }
        // The first showing offers the later label, the second the no-thanks label.
        final int negativeButtonStringRes = currentShowCount == 0 ? R.string.later : R.string.no_thanks;

        new AlertDialog.Builder(this)
            .setTitle(R.string.rate_our_app)
            .setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Urls.openJalronoInTheMarket(MainActivity.this);
                    // 2 exceeds the limit of 1 checked above, so rating stops all future prompts.
                    Preferences.putInt("net.jalrono.rate_dialog_show_count", 2);
                }
            })
            .setNegativeButton(negativeButtonStringRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Later moves 0 to 1 and no thanks moves 1 to 2, ending the prompts; closing
                    // the dialog without a button leaves the count unchanged, so it can return
                    // after 3 more connects.
                    Preferences.putInt("net.jalrono.rate_dialog_show_count", currentShowCount + 1);
                }
            })
            .create().show();
    }

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    /**
     * Takes the same identifiers as the drawer items and goes through setSelection, so the click
     * switch performs the navigation.
     */
    public void navigate(int identifier) {
        drawer.setSelection(identifier);
    }
}
