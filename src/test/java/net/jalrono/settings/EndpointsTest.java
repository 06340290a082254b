/*
 * Tests the private endpoints screen against both the endpoint manager's model and the rows on
 * screen. shows polls the two until they agree on a status. The tests add an endpoint through the
 * dialog, remove it and bring it back with undo, and import two endpoints from a browsable link.
 */
package net.jalrono.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import net.jalrono.App;
import net.jalrono.AppTestBase;
import net.jalrono.R;
import net.jalrono.endpoints.models.PrivateEndpoint;
import net.jalrono.settings.activities.EndpointsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class EndpointsTest extends AppTestBase {
    /**
     * A loopback address that the tests expect to be unreachable, so its status ends as
     * unavailable.
     */
    private static final String DEAD = "http://127.0.0.1:9/api/call";

    /**
     * Linear search by exact URI. Returns null when no endpoint matches, which the removal check
     * relies on.
     */
    private static PrivateEndpoint endpoint(String uri) {
        for (PrivateEndpoint endpoint : App.getEndpointManager().getPrivateEndpoints()) {
            if (endpoint.uri.equals(uri)) {
                return endpoint;
            }
        }
        return null;
    }

    /** Runs until the endpoint's row shows the status icon for the state. */
    private boolean shows(View root, String uri, int status) {
        // On each poll it finds the row's text, reads the model's status and checks the status
        // icon in the same row, that is, the text's parent. All three must agree within 10
        // seconds.
        return host.runUntil(() -> {
            View text = Screens.find(root, uri);
            PrivateEndpoint endpoint = endpoint(uri);
            return text != null && endpoint != null && endpoint.status() == status
                    && ((View) text.getParent()).findViewById(R.id.statusImageView).getVisibility() == View.VISIBLE;
        }, 10000);
    }

    @Test
    public void endpointsAreCheckedAddedAndRemovedWithUndo() {
        SettingsTest.openSettings(this, host).findPreference("net.jalrono.endpoints").performClick();
        host.step();
        View root = host.top().getWindow().getDecorView();
        assertTrue(shows(root, server.endpointUri(), PrivateEndpoint.STATUS_AVAILABLE));

        host.top().findViewById(R.id.addFloatingActionButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.endpointEditText)).setText(" " + DEAD + " ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shows(root, DEAD, PrivateEndpoint.STATUS_UNAVAILABLE));

        ((View) Screens.find(root, DEAD).getParent()).findViewById(R.id.removeButton).performClick();
        host.step();
        assertNull(endpoint(DEAD));
        assertNull(Screens.find(root, DEAD));
        assertNotNull(Screens.find(root, app.getString(R.string.endpoint_removed)));
        // The undo action is matched by its capitalised text, since find compares the whole text
        // exactly.
        Screens.tap(root, app.getString(R.string.undo).toUpperCase());
        assertTrue(shows(root, DEAD, PrivateEndpoint.STATUS_UNAVAILABLE));
    }

    @Test
    public void endpointsAreImportedFromALink() {
        // Naming the same server by host name makes its row text differ from the existing
        // endpoint's, so find locates the imported row and not the first one.
        String listed = server.endpointUri().replace("127.0.0.1", "localhost");
        // The Base64 form of "listed,DEAD" has '/', '+' and '=' swapped for '.', '*' and '_', so
        // it can stand as one path segment. For example, "==" padding becomes "__".
        String code = Base64.getEncoder().encodeToString((listed + "," + DEAD).getBytes(StandardCharsets.UTF_8))
                .replace('/', '.').replace('+', '*').replace('=', '_');
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("jalrono://endpoints/" + code))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks the manifest's filter, proving that the
        // link itself routes to EndpointsActivity.
        ResolveInfo opener = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(EndpointsActivity.class.getName(), opener.activityInfo.name);

        // The explicit class is needed, because Host.show ignores intents that have no component.
        host.launch(link.setClassName(app, opener.activityInfo.name));
        View root = host.top().getWindow().getDecorView();
        // The confirmation lists the two URIs one per line. Screens.dialog returns the newest
        // showing dialog that contains exactly that text.
        AlertDialog dialog = (AlertDialog) Screens.dialog(listed + "\n" + DEAD);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shows(root, listed, PrivateEndpoint.STATUS_AVAILABLE));
        assertTrue(shows(root, DEAD, PrivateEndpoint.STATUS_UNAVAILABLE));
        assertNotNull(Screens.find(root, app.getString(R.string.endpoints_added)));
    }
}
