package net.jalrono.connection;

import android.widget.Button;

import net.jalrono.App;
import net.jalrono.AppTestBase;
import net.jalrono.R;
import net.jalrono.connection.ConnectionManager.State;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertTrue;

/** Starts the app to its home screen with the connect button enabled; helpers to watch the VPN. */
abstract class ConnectionTestBase extends AppTestBase {
    /** Waits are long for loaded machines; they end as soon as the condition holds. */
    static final int WAIT = 60000;

    Button startHome() {
        startHome(() -> host.top().findViewById(R.id.connectButton) != null);
        Button button = host.top().findViewById(R.id.connectButton);
        assertTrue(host.runUntil(button::isEnabled, WAIT));
        return button;
    }

    static State state() {
        return App.getConnectionManager().getState();
    }

    boolean waitFor(State state) {
        return host.runUntil(() -> state() == state, WAIT);
    }

    String username() {
        return App.getAuthManager().getUsername();
    }

    String config() throws IOException {
        return new String(Files.readAllBytes(Paths.get(OpenVpnProtocol.getOpenVPNConfigPath(app))));
    }

    /** The openvpn processes the app runs (cacheDir/openvpn, the stand-in), alive now. */
    List<ProcessHandle> openvpn() {
        String executable = OpenVpnProtocol.getOpenVPNExecutablePath(app);
        return ProcessHandle.current().children().filter(p -> p.isAlive()
                && p.info().command().map(executable::equals).orElse(false)).collect(Collectors.toList());
    }
}
