/*
 * Hosts the main screen: a navigation drawer whose clicks either swap a fragment into the content
 * placeholder or launch another screen, plus a few startup dialogs. onCreate builds the drawer,
 * selects the home item on a fresh start, then runs the update check and the rate-prompt check.
 * Rate-prompt state is kept across launches in AppSettings keys, which maybeShowRateDialog reads
 * and showRateDialog writes. UpdateAvailableEvent is handled on the main thread by showing
 * UpdateDialog when the offered version qualifies. Back presses, and OK results for three request
 * codes, return the drawer to the home item.
 */
package net.jalrono.main.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.auth.ui.AccountFragment;
import net.jalrono.connection.ConnectionModels;
import net.jalrono.connection.ui.ConnectionFragment;
import net.jalrono.help.ui.HelpFragment;
import net.jalrono.payment.ui.FreeHoursFragment;
import net.jalrono.payment.ui.PurchaseFragment;
import net.jalrono.settings.AppSettings;
import net.jalrono.settings.ui.SettingsActivity;
import net.jalrono.testing.ui.TestingActivity;
import net.jalrono.ui.BaseToolbarActivity;
import net.jalrono.update.UpdateEvents;
import net.jalrono.update.model.VersionInfo;
import net.jalrono.update.ui.UpdateDialog;
import net.jalrono.utils.Navigator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseToolbarActivity {

    /**
     * Built in onCreate. onBackPressed, onActivityResult, selectDrawerItem and onSaveInstanceState
     * all dereference it, so they depend on onCreate having run first.
     */
    private Drawer drawer;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    /**
     * Creates the icon through VectorDrawableCompat against the activity theme, so vector
     * resources load on platform levels without native vector support and theme attributes inside
     * them resolve.
     */
    private Drawable loadIcon(int id) {
        return VectorDrawableCompat.create(getResources(), id, getTheme());
    }

    /**
     * The stored show count picks the button label and what gets written back. With showCount 0
     * the negative button uses the later label and stores 1, so maybeShowRateDialog may prompt
     * once more. With showCount 1 it uses no_thanks and stores 2, which the showCount > 1 check
     * treats as done. Rating also stores 2.
     */
    private void showRateDialog(final int showCount) {
        // Skips the dialog once the activity is finishing, since there would be no live window to
        // attach it to.
        if (isFinishing())
            return;

        int noThanks = showCount == 0 ? R.string.later : R.string.no_thanks;
        new AlertDialog.Builder(this)
                .setTitle(R.string.rate_our_app)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Navigator.openRatePage(MainActivity.this);
                        AppSettings.putInt("net.jalrono.rate_dialog_show_count", 2);
                    }
                })
                .setNegativeButton(noThanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.putInt("net.jalrono.rate_dialog_show_count", showCount + 1);
                    }
                })
                .create()
                .show();
    }

    private void showUnsupportedDialog() {
        // Shown only while the App.notSupported flag is set; the OK button only dismisses it.
        if (!App.notSupported || isFinishing())
            return;

        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.not_support)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Starts a check only when auto-update is on (it defaults to true) and the checker holds no
     * details yet, so reopening this screen after details arrived does not repeat the request.
     */
    private void checkForUpdates() {
        if (AppSettings.getBoolean("net.jalrono.autoupdate", true)
                && App.getUpdateChecker().getUpdateDetails() == null) {
            App.getUpdateChecker().checkForUpdates();
        }
    }

    private void maybeShowRateDialog() {
        // The gates run in order: fewer than two prior prompts, at least three successful
        // connects, a currently CONNECTED state, and a week since the stored timestamp. The first
        // call that passes the first three gates only records the timestamp, so no dialog appears
        // on that same call.
        int showCount = AppSettings.getInt("net.jalrono.rate_dialog_show_count", 0);
        if (showCount > 1)
            return;

        int successConnectCount = AppSettings.getInt("net.jalrono.success_connect_count", 0);
        if (successConnectCount < 3)
            return;

        if (App.getConnectionManager().getState() != ConnectionModels.ConnectionState.CONNECTED)
            return;

        long firstLaunchTimestamp = AppSettings.getLong("net.jalrono.first_launch_timestamp", -1L);
        long currentTime = System.currentTimeMillis();

        if (firstLaunchTimestamp == -1) {
            AppSettings.putLong("net.jalrono.first_launch_timestamp", currentTime);
        } else if (currentTime - firstLaunchTimestamp >= DateUtils.WEEK_IN_MILLIS) {
            // Clearing the connect count means that after a later dismissal the user needs three
            // more successful connects before the next prompt. The timestamp is kept, so the
            // one-week wait is already met by then.
            AppSettings.putInt("net.jalrono.success_connect_count", 0);  // reset
            showRateDialog(showCount);
        }
    }

    /**
     * MaterialDrawer's setSelection also fires the item click listener, so passing 3 switches the
     * content to PurchaseFragment just as a tap would.
     */
    public void selectDrawerItem(int identifier) {
        drawer.setSelection(identifier);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK matters here; cancelled or failed child screens leave the current section
        // shown.
        if (resultCode != RESULT_OK)
            return;

        // An OK result for any of these three request codes sends the drawer back to the home
        // item, which shows HomeFragment again through the click listener.
        switch (requestCode) {
            case 6512:
            case 9578:
            case 54781:
                drawer.setSelection(0L);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if (drawer.getCurrentSelection() != 0) {
            drawer.setSelection(0L);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showUnsupportedDialog();

        setContentView(R.layout.activity_fragment_presenter);
        // Settings and Share are marked non-selectable, so opening Settings or sharing leaves the
        // highlight on the section the user was in.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withTranslucentStatusBar(false)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.main).withIcon(loadIcon(R.drawable.ic_home)).withIdentifier(0L),
                        new PrimaryDrawerItem().withName(R.string.account).withIcon(loadIcon(R.drawable.ic_account)).withIdentifier(1L),
                        new PrimaryDrawerItem().withName(R.string.country_selection).withIcon(loadIcon(R.drawable.ic_map_marker)).withIdentifier(2L),
                        new PrimaryDrawerItem().withName(R.string.purchase).withIcon(loadIcon(R.drawable.ic_currency_usd)).withIdentifier(3L),
                        new PrimaryDrawerItem().withName(R.string.get_free_hours).withIcon(loadIcon(R.drawable.ic_plus)).withIdentifier(4L),
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem().withName(R.string.settings).withIcon(loadIcon(R.drawable.ic_settings)).withIdentifier(5L).withSelectable(false),
                        new SecondaryDrawerItem().withName(R.string.help).withIcon(loadIcon(R.drawable.ic_help_circle)).withIdentifier(6L))
                .addStickyDrawerItems(new PrimaryDrawerItem().withName(R.string.share).withIcon(loadIcon(R.drawable.ic_share_variant)).withIdentifier(8L).withSelectable(false))
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // A null item is ignored, and returning false keeps the drawer's default
                        // behaviour.
                        if (drawerItem == null)
                            return false;

                        // The identifiers are the longs set on the items above, narrowed to int
                        // for the switch. Returning false at the end leaves the click unconsumed,
                        // so the drawer applies its default handling and closes.
                        switch ((int) drawerItem.getIdentifier()) {
                            case 0:
                                showFragment(HomeFragment.newInstance());
                                break;
                            case 1:
                                showFragment(AccountFragment.newInstance());
                                break;
                            case 2:
                                showFragment(ConnectionFragment.newInstance());
                                break;
                            case 3:
                                showFragment(PurchaseFragment.newInstance());
                                break;
                            case 4:
                                showFragment(FreeHoursFragment.newInstance());
                                break;
                            case 5:
                                SettingsActivity.start(MainActivity.this);
                                break;
                            case 6:
                                showFragment(HelpFragment.newInstance());
                                break;
                            case 7:
                                TestingActivity.start(MainActivity.this);
                                break;
                            case 8:
                                Navigator.shareApp(MainActivity.this);
                                break;
                        }
                        return false;
                    }

                    // commitAllowingStateLoss lets the replace run even after the activity state
                    // has been saved, as can happen when onActivityResult resets the selection.
                    // The cost is that such a change may be lost if the activity is recreated.
                    public void showFragment(Fragment fragment) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.contentPlaceholder, fragment)
                                .commitAllowingStateLoss();
                    }
                })
                .withSavedInstance(savedInstanceState)
                .build();

        // Runs only on a fresh start. After recreation the fragment manager restores the shown
        // fragment, and selecting home here would replace it.
        if (savedInstanceState == null)
            drawer.setSelection(0L);

        checkForUpdates();
        maybeShowRateDialog();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The drawer writes its state into outState first, and that same bundle is then handed to
        // the superclass.
        super.onSaveInstanceState(drawer.saveInstanceState(outState));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatesDetailsEvent(UpdateEvents.UpdateAvailableEvent event) {
        VersionInfo info = event.versionInfo;
        boolean availableUpdate = info.versionCode > 87;
        boolean ignoredVersion = AppSettings.getInt("net.jalrono.skipped_version_code", -1) == info.versionCode;
        if (availableUpdate && !ignoredVersion && !isFinishing()) {
            UpdateDialog.show(this, info);
        }
    }
}
