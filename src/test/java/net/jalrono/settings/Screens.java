package net.jalrono.settings;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.jalrono.App;
import net.jalrono.connection.ConnectionManager;
import net.jalrono.connection.ConnectorService;
import net.jalrono.host.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Helpers of the settings, main and endpoints tests: the start, taps on shown texts, dialogs, files. */
public final class Screens {

    /** Whether a connection can be made: what a test waits for with the home screen. */
    public static boolean canConnect() {
        return App.getConnectionManager().getConnectivityAbility() == ConnectionManager.ConnectionAbility.AVAILABLE;
    }

    /** Connects as the connect button does and runs until the state is reached. */
    public static void connect(Host host, ConnectionManager.State state) {
        ShadowVpnService.setPrepareResult(null); // the user allowed the app's VPN before
        ConnectorService.start(RuntimeEnvironment.getApplication());
        assertTrue(host.runUntil(() -> App.getConnectionManager().getState() == state, 20000));
    }

    public static void disconnect(Host host) {
        ConnectorService.stop(RuntimeEnvironment.getApplication());
        assertTrue(host.runUntil(() -> App.getConnectionManager().getState() == ConnectionManager.State.DISCONNECTED, 10000));
    }

    /** Taps the view that shows the text, or its nearest clickable parent. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The latest dialog on screen that shows the text, or null. */
    public static Dialog dialog(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) {
                return dialog;
            }
        }
        return null;
    }

    public static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (Exception e) {
            return "";
        }
    }

    private Screens() {
    }
}
