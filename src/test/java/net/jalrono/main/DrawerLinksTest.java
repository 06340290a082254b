/*
 * Opens the home screen's navigation drawer and taps the free-app and share entries by their
 * visible text. It reads the started activities from the shadow application in order: the first
 * must be a view intent for the free app's store page, the second a chooser wrapping a send intent
 * with the share text.
 */
package net.jalrono.main;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import net.jalrono.AppTestBase;
import net.jalrono.R;
import net.jalrono.settings.Screens;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DrawerLinksTest extends AppTestBase {

    @Test
    public void drawerOpensTheFreeAppInTheMarketAndShares() {
        View root = startHome(Screens::canConnect).getWindow().getDecorView();
        DrawerLayout drawer = root.findViewById(R.id.material_drawer_layout);
        // Opens without animation, and run(100) lets the drawer lay out before its entries are
        // tapped by text.
        drawer.openDrawer(GravityCompat.START, false);
        host.run(100);
        Screens.tap(root, app.getString(R.string.jalrono_free));
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=net.jalrono.free", market.getDataString());

        Screens.tap(root, app.getString(R.string.share));
        // getNextStartedActivity takes recorded intents in order, so each read returns the intent
        // from the tap just before it.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Try this VPN app: https://short-link.example/share", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
