/*
 * Opens About from the settings, checks the version line, then taps each link shown and reads the
 * ACTION_VIEW intent it starts. The last step opens the terms of use in the app's own
 * WebViewActivity and checks its title and the page it loaded.
 */
package net.jalrono.settings;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import net.jalrono.AppTestBase;
import net.jalrono.R;
import net.jalrono.base.activities.WebViewActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutTest extends AppTestBase {

    /**
     * Reads the started intent straight from the shadow application without calling host.step,
     * because a step drains that queue itself. Host.show drops intents that have no component, so
     * the intent would be gone.
     */
    private String opened(View root, String text) {
        Screens.tap(root, text);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsLinksAndPages() {
        SettingsTest.openSettings(this, host).findPreference("net.jalrono.about").performClick();
        host.step();
        View root = host.top().getWindow().getDecorView();
        assertTrue(host.screenText().contains("Version 6.0.2 (25.04.2019)"));
        // The address shown and the one opened differ, so each check compares the intent's data,
        // not the label.
        assertEquals("https://www.vpn-service.example", opened(root, "https://www.vpn-provider.example"));
        assertEquals("market://details?id=net.jalrono", opened(root, "market://details?id=net.jalrono"));
        // Only the start of the mail link is checked, so any part added after the address is left
        // unchecked.
        assertTrue(opened(root, "support@vpn-provider.example").startsWith("mailto:support@vpn-service.example"));

        Screens.tap(root, app.getString(R.string.terms_of_use));
        // Unlike the link taps, this one needs a step, so that the host builds the WebViewActivity
        // that the tap asked for.
        host.step();
        assertTrue(host.top() instanceof WebViewActivity);
        assertEquals(app.getString(R.string.terms_of_use), host.top().getTitle().toString());
        WebView page = host.top().findViewById(R.id.webView);
        assertEquals("https://www.vpn-service.example/docs/terms-of-use/android", shadowOf(page).getLastLoadedUrl());
    }
}
