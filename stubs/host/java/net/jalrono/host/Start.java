// The start (README): runs the app under Robolectric as a device would, against the API server stand-in.
// It starts the stand-in, points the app's private-endpoint setting at it, starts the launcher activity,
// plays the host's part until the main screen shows, then prints the screen's texts and writes a PNG.
// Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false  (-Dstart.seconds=N runs longer)
package net.jalrono.host;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import net.jalrono.App;
import net.jalrono.base.activities.StarterActivity;
import net.jalrono.main.activities.MainActivity;
import net.jalrono.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Paths;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** What a device has before the app's first start: its id, the phone-state permission, its native library directory. */
    public static void prepareDevice() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The directory the app's native libraries are unpacked to (here: java.library.path, which holds them).
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
    }

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(Paths.get("stubs/server/data"));
        try {
            prepareDevice();
            App.getEndpointManager().addPrivateEndpoint(server.endpointUri());
            Host host = new Host();
            host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), StarterActivity.class));
            boolean shown = host.runUntil(() -> host.top() instanceof MainActivity, 60000);
            host.run(Long.getLong("start.seconds", 5) * 1000);
            System.out.println("=== " + (shown ? "" : "(main screen not reached) ") + host.top().getClass().getSimpleName());
            System.out.println(host.screenText());
            host.screenshot("target/start.png");
            System.out.println("=== screenshot: target/start.png");
        } finally {
            server.stop();
        }
    }
}
