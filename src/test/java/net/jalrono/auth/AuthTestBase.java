package net.jalrono.auth;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import net.jalrono.App;
import net.jalrono.AppTestBase;
import net.jalrono.R;
import net.jalrono.base.utils.EventBus;
import net.jalrono.main.activities.MainActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Drives the account screens as a user would: start, drawer, typing, taps. The server's answers are
 * handled on OkHttp's threads; the test waits for the events they post to reach the main thread, so
 * it reads the session only once the app has written all of it.
 */
public abstract class AuthTestBase extends AppTestBase {
    /** Usernames the app announced (register, login, alias). */
    protected final List<String> announced = new ArrayList<>();
    protected int authorizations;

    @Before
    public void listen() {
        EventBus.register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthManager.AuthorizedEvent event) {
        authorizations++;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthManager.UsernameChangedEvent event) {
        announced.add(event.username);
    }

    /** Starts the app from the launcher until its home screen shows with an account. */
    protected void startApp() {
        startHome(() -> true);
        assertTrue(host.runUntil(() -> !announced.isEmpty(), 10000));
    }

    /** Runs the action and waits until the app has taken the next account the server gave. */
    protected String awaitAccount(Runnable action) {
        int count = announced.size();
        action.run();
        assertTrue(host.runUntil(() -> announced.size() > count, 15000));
        return announced.get(announced.size() - 1);
    }

    /** Runs the action and waits until the app has taken the next session (token) the server gave. */
    protected void awaitSession(Runnable action) {
        int count = authorizations;
        action.run();
        assertTrue(host.runUntil(() -> authorizations > count, 15000));
    }

    protected void openAccountPage() {
        ((MainActivity) host.top()).navigate(1);
        assertTrue(host.runUntil(() -> host.top().findViewById(R.id.logoutButton) != null, 10000));
    }

    protected void await(Class<? extends Activity> screen) {
        assertTrue("waiting for " + screen.getSimpleName() + ", shown: " + host.top(),
                host.runUntil(() -> screen.isInstance(host.top()), 15000));
    }

    protected void type(int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }

    protected void tap(int id) {
        host.top().findViewById(id).performClick();
        host.step();
    }

    /** Waits until the field shows the message; false when it does not. */
    protected boolean fieldShows(int layoutId, int message) {
        String text = app.getString(message);
        return host.runUntil(() -> host.top().findViewById(layoutId) != null
                && text.equals(String.valueOf(((TextInputLayout) host.top().findViewById(layoutId)).getError())), 10000);
    }

    protected AuthManager auth() {
        return App.getAuthManager();
    }
}
