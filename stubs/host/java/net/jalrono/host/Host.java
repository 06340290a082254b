// Stand-in for the Android system's part in running the app (the host program, not rebuilt): under
// Robolectric nothing runs what the app starts, so this starts each activity and service that the app
// asks for, with the intent it asked with, stops services that stop themselves or are stopped, hands
// activity results back, runs the main looper in step with real time, and reads the visible screen.
package net.jalrono.host;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.VpnService;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.jalrono.host.billing.BillingService;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApplication = shadowOf(application);
    private final List<Screen> screens = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final BillingService store = new BillingService(application);
    private int vpnConsentAnswer = Activity.RESULT_OK;

    {
        // The Play Store's billing service, as Checkout binds it, is the stand-in.
        shadowApplication.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingService.ACTION).setPackage(BillingService.PACKAGE),
                new ComponentName(BillingService.PACKAGE, BillingService.class.getName()), store);
    }

    /** What the user answers on the system's VPN consent dialog; RESULT_OK (the default) grants it. */
    public void setVpnConsentAnswer(int resultCode) {
        vpnConsentAnswer = resultCode;
    }

    /** Starts an activity as the launcher or a tap on a notification would. */
    public Activity launch(Intent intent) {
        show(intent, -1);
        return top();
    }

    /** The Play Store's billing service stand-in that the app binds. */
    public BillingService store() {
        return store;
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the app until the condition holds; false when the time runs out first. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the app for a while. */
    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs what the main looper has now and plays the system's part for what the app asked. */
    public void step() {
        boolean acted = true;
        while (acted) {
            shadowOf(Looper.getMainLooper()).idle();
            acted = false;
            Intent intent;
            while ((intent = shadowApplication.getNextStartedService()) != null) {
                startService(intent);
                acted = true;
            }
            while ((intent = shadowApplication.getNextStoppedService()) != null) {
                stopService(intent.getComponent().getClassName());
                acted = true;
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    stopService(name);
                    acted = true;
                }
            }
            while ((intent = shadowApplication.getNextStartedActivity()) != null) {
                show(intent, requestCodeFor(intent));
                acted = true;
            }
            for (int i = screens.size() - 1; i >= 0; i--) {
                if (screens.get(i).controller.get().isFinishing()) {
                    close(i);
                    acted = true;
                }
            }
        }
    }

    private int requestCodeFor(Intent intent) {
        Activity top = top();
        if (top != null) {
            ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                return shadowOf(top).getNextStartedActivityForResult().requestCode;
            }
            // started for a result through a PendingIntent's sender (the store's buy screen)
            ShadowActivity.IntentSenderRequest sent = shadowOf(top).getLastIntentSenderRequest();
            if (sent != null && sent.intentSender instanceof RoboIntentSender) {
                PendingIntent pending = ((RoboIntentSender) sent.intentSender).getPendingIntent();
                if (shadowOf(pending).getSavedIntent().filterEquals(intent)) {
                    return sent.requestCode;
                }
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private void show(Intent intent, int requestCode) {
        if (requestCode >= 0 && intent.filterEquals(VpnService.prepare(application))) {
            // The system's VPN consent dialog: once granted, VpnService.prepare returns null.
            if (vpnConsentAnswer == Activity.RESULT_OK) {
                ShadowVpnService.setPrepareResult(null);
            }
            shadowOf(top()).callOnActivityResult(requestCode, vpnConsentAnswer, null);
            return;
        }
        if (intent.getComponent() == null) {
            return; // views, shares and market links leave the app: nothing here answers them
        }
        Class<? extends Activity> activityClass;
        try {
            activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return; // another app's screen, such as the system's VPN consent
        }
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).controller.pause();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!screens.isEmpty()) {
                screens.remove(screens.size() - 1).controller.pause().stop().destroy();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        screens.add(new Screen(controller, intent, requestCode));
        controller.setup();
        for (int i = 0; i < screens.size() - 1; i++) {
            screens.get(i).controller.stop();
        }
    }

    private void close(int index) {
        Screen screen = screens.remove(index);
        boolean wasTop = index == screens.size();
        if (wasTop && !screens.isEmpty()) {
            Activity caller = top();
            if (screen.requestCode >= 0) {
                ShadowActivity shadow = shadowOf(screen.controller.get());
                shadowOf(caller).callOnActivityResult(screen.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
        }
        // As Android does: the finished screen pauses, the one below comes back, then the finished one goes.
        screen.controller.pause();
        if (wasTop && !screens.isEmpty()) {
            screens.get(screens.size() - 1).controller.restart().resume();
        }
        screen.controller.stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        if (intent.getComponent() == null) {
            return; // a bind to another app's service, such as the store's billing (bound, not started)
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                return;
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void stopService(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** The texts of the visible views of the screen on top, one per line. */
    public String screenText() {
        StringBuilder text = new StringBuilder();
        if (top() != null) {
            collectText(top().getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
            if (value != null && value.length() > 0) {
                text.append(value).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }

    /** Writes a PNG of the screen on top. */
    public void screenshot(String path) throws IOException {
        View view = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
