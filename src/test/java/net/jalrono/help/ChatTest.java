/*
 * Drives the support chat screen against the test server. Sent messages are read back from the
 * server's recorded chat-write calls, and support replies and chat commands are queued on the
 * server for the app's polling to pick up. A reply that arrives while the chat is closed must post
 * notification 1946, and tapping it reopens the chat. home() must run before the helpers that
 * filter by user, because it stores the username they compare against.
 */
package net.jalrono.help;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import net.jalrono.App;
import net.jalrono.AppTestBase;
import net.jalrono.R;
import net.jalrono.base.utils.DeviceInfo;
import net.jalrono.connection.utils.ConnectionLog;
import net.jalrono.help.activities.ChatActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live chat, its reply notification and the diagnostics the server asks for (payhelp jobs 6 to 8). */
public class ChatTest extends AppTestBase {
    /**
     * Set by home(); until then it is null, and written() and uploads() would match no recorded
     * call.
     */
    private String user;

    private void home() {
        startHome(() -> true);
        user = App.getAuthManager().getUsername();
    }

    private ChatActivity openChat() {
        home();
        host.launch(new Intent(app, ChatActivity.class));
        return (ChatActivity) host.top();
    }

    /** Runs the app with its clock sped up (a second per 100 ms) until the condition holds. */
    private boolean pollUntil(BooleanSupplier condition) {
        // Up to 100 rounds: each gives the condition 100 ms of host running and then moves the
        // main looper clock on by one second. That is about 100 simulated seconds in all before
        // giving up.
        for (int i = 0; i < 100; i++) {
            if (host.runUntil(condition, 100)) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return false;
    }

    /**
     * Sets the text and then clicks send, as a user would, so each call should produce one
     * chat-write.
     */
    private void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageEditText)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
    }

    /**
     * Keeps this user's chat-write messages in recorded order, so a test can compare the full list
     * and its order.
     */
    private List<String> written() {
        return server.recorded("chat-write").stream().filter(m -> m.get("username").equals(user))
                .map(m -> m.get("message")).collect(Collectors.toList());
    }

    private Notification notification() {
        // The shadow notification manager returns the notification posted with id 1946, or null
        // when none is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1946);
    }

    @Test
    public void chatSendsMessagesAndShowsSupportsReplyWithoutNotifying() {
        ChatActivity chat = openChat();
        send(chat, "Hello");
        send(chat, "Is anyone there?");
        // Sending is asynchronous; the order is compared only after the server has recorded both
        // messages.
        assertTrue(host.runUntil(() -> written().size() == 2, 10000));
        assertEquals(List.of("Hello", "Is anyone there?"), written());

        server.addSupportReply(user, "Hi, how can we help?");
        assertTrue(pollUntil(() -> host.screenText().contains("Hi, how can we help?")));
        assertTrue(host.screenText().contains("Is anyone there?"));
        // The reply came while the chat was in front, so no notification may be posted.
        assertNull(notification());
    }

    @Test
    public void replyWhileTheChatIsClosedPostsANotificationThatOpensTheChatWithItsDraft() throws Exception {
        ChatActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.messageEditText)).setText("A draft");
        chat.finish();
        // Lets the finish go through, so the chat is no longer showing when the reply arrives.
        host.step();
        server.addSupportReply(user, "We have fixed the server.");
        assertTrue(pollUntil(() -> notification() != null));
        assertEquals("We have fixed the server.", shadowOf(notification()).getContentText().toString());
        PendingIntent open = notification().contentIntent;
        // Dismissed, it stays away while the polls bring nothing new.
        app.getSystemService(NotificationManager.class).cancel(1946);
        assertFalse(pollUntil(() -> notification() != null));

        // Sending the content intent acts as a tap on the notification.
        open.send(app, 0, null);
        host.step();
        assertTrue(host.top() instanceof ChatActivity);
        assertTrue(host.screenText().contains("We have fixed the server."));
        assertEquals("A draft", ((EditText) host.top().findViewById(R.id.messageEditText)).getText().toString());
        // Opening the chat from the notification leaves no notification showing.
        assertNull(notification());
    }

    @Test
    public void failedMessageComesBackAsTypedAndLaterMessagesAreStillSent() {
        ChatActivity chat = openChat();
        EditText input = chat.findViewById(R.id.messageEditText);
        // Only the next chat-write is refused, so "First try" fails and "Second" still goes
        // through.
        server.refuseNext("chat-write");
        send(chat, "First try");
        send(chat, "Second");
        assertTrue(host.runUntil(() -> written().contains("Second"), 10000));
        // The failed text is put back into the input field; clicking send again sends it, so it is
        // recorded after "Second".
        assertTrue(host.runUntil(() -> input.getText().toString().equals("First try"), 5000));

        chat.findViewById(R.id.sendButton).performClick();
        assertTrue(host.runUntil(() -> written().contains("First try"), 10000));
        assertEquals(List.of("Second", "First try"), written());
    }

    @Test
    public void commandsInChatReadAreAnsweredWithOneLogUploadEach() {
        home();
        ConnectionLog.info("diagnostics line");
        server.addChatCommand(user, "log");
        server.addChatCommand(user, "device-info");
        host.launch(new Intent(app, ChatActivity.class));
        // Each command is answered with one upload of its own type, so the map holds two keys.
        assertTrue(host.runUntil(() -> uploads().size() == 2, 10000));
        assertTrue(uploads().get("log").contains("diagnostics line"));
        assertEquals(DeviceInfo.getDeviceFingerprint(), uploads().get("device-info"));

        server.addSupportReply(user, "Thanks, got it.");
        assertTrue(pollUntil(() -> host.screenText().contains("Thanks, got it.")));
        // Lets later polls run after the reply; a log count still at 2 shows the commands were not
        // answered again.
        host.run(300);
        assertEquals(2, server.recorded("log").stream().filter(m -> m.get("username").equals(user)).count());
    }

    private Map<String, String> uploads() {
        // The merge function joins two uploads of the same type instead of throwing, so a repeat
        // changes the value while size counts only distinct types.
        return server.recorded("log").stream().filter(m -> m.get("username").equals(user))
                .collect(Collectors.toMap(m -> m.get("type"), m -> m.get("data"), (a, b) -> a + b));
    }
}
