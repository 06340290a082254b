package net.jalrono;

import android.app.Application;
import android.content.Intent;

import net.jalrono.base.activities.StarterActivity;
import net.jalrono.host.Host;
import net.jalrono.host.Start;
import net.jalrono.host.shadows.ShadowVpnServiceBuilder;
import net.jalrono.main.activities.MainActivity;
import net.jalrono.stub.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Runs each test on a fresh app: Robolectric makes a new Application per test but keeps static
 * fields, so the app's lazy singletons and its bus are cleared first. One API server stand-in serves
 * all tests; each test's app registers its own account on it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiServer server;
    protected Application app;
    protected Host host;

    @Before
    public void setUpApp() throws Exception {
        if (server == null) {
            server = ApiServer.start(Paths.get("stubs/server/data"));
        }
        app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"api", "endpointManager", "authManager", "connectionManager", "helpManager"}) {
            setStatic(App.class, name, null);
        }
        setStatic(net.jalrono.base.utils.EventBus.class, "instance",
                org.greenrobot.eventbus.EventBus.builder().logNoSubscriberMessages(false).build());
        net.jalrono.base.utils.EventBus.register(app);
        Start.prepareDevice();
        App.getEndpointManager().addPrivateEndpoint(server.endpointUri());
        host = new Host();
    }

    /** Starts the launcher activity and runs until the home screen shows and the condition holds. */
    public MainActivity startHome(BooleanSupplier ready) {
        host.launch(new Intent(Intent.ACTION_MAIN).setClass(app, StarterActivity.class));
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && ready.getAsBoolean(), 60000));
        return (MainActivity) host.top();
    }

    @After
    public void tearDownApp() {
        ShadowVpnServiceBuilder.reset();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
