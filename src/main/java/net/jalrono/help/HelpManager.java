/*
 * Holds the state of in-app support: support availability, the FAQ list, a ticket submission and
 * the chat history. Each is loaded through the API with one shared response listener, whose
 * callbacks update the models and post bus events so screens can redraw. Outgoing chat texts go
 * through a queue, so only one write is in flight at a time, and each write's success or failure
 * callback sends the next one. Chat reads are polled by a timer that runs at the fast interval
 * while the chat screen is open and returns to the slow interval seven ticks after it closes.
 * Messages added while the chat is closed count as unread and raise a notification.
 */
package net.jalrono.help;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.utils.DeviceInfo;
import net.jalrono.base.utils.EventBus;
import net.jalrono.base.utils.ModelWrapper;
import net.jalrono.base.utils.Timer;
import net.jalrono.base.utils.ToastExtension;
import net.jalrono.help.activities.ChatActivity;
import net.jalrono.help.models.ChatMessage;
import net.jalrono.help.models.FaqItem;
import net.jalrono.help.models.Ticket;

public class HelpManager {
    private final Context context;
    private final Handler localHandler;
    private final NotificationManager notificationManager;
    private final PendingIntent notificationIntent;
    private final ChatReadTimer chatReadTimer;
    /**
     * Texts waiting to be written. The head is the text currently being sent and stays in the
     * queue until its write callback removes it.
     */
    private List<String> sendingMessagesQueue;
    /**
     * Chat history in arrival order, mixing local sends and server reads; the getter hands out
     * this same list.
     */
    private List<ChatMessage> chatMessages;
    private ModelWrapper<Boolean> supportState;
    private ModelWrapper<List<FaqItem>> faq;
    private ModelWrapper<Ticket> ticket;
    private boolean isChatOpened;
    /**
     * Counts messages added while the chat is closed, including the user's own; onChatOpened
     * resets it to zero.
     */
    private int unreadMessageCount;
    /**
     * Single listener passed to every API call in this class, including the follow-up writes that
     * onChatWrite starts.
     */
    private final HelpResponseListener responseListener = new HelpResponseListener() {
        @Override
        public void onSupportStatus(final boolean value) {
            // The value is stored before loaded() and the event, so subscribers that read the
            // wrapper on the event see it.
            supportState.model = value;
            supportState.loaded();
            EventBus.post(new SupportStatusEvent());
        }

        @Override
        public void onSupportStatusFailed() {
            supportState.failed();
            EventBus.post(new SupportStatusEvent());
        }

        @Override
        public void onChatRead(final List<ChatMessage> messages, final List<String> commands) {
            // Each tick stops the timer, so it is restarted on success and on failure alike;
            // otherwise polling would end after one read.
            chatReadTimer.start();

            // Messages are processed in order, so grouping compares each one with the message just
            // before it.
            for (final ChatMessage message : messages) {
                processMessage(message);
            }

            // Only new messages notify again.
            if (!messages.isEmpty()) {
                showNotificationWhenNeeded();
            }

            // Each server command runs through CommandProcessor, and its reply is sent back
            // through the API together with the command name.
            for (final String command : commands) {
                final String response = CommandProcessor.process(command);
                App.getApi().log(command, response);
            }
        }

        @Override
        public void onChatReadFailed() {
            chatReadTimer.start();
            EventBus.post(new ChatReadFailed());
        }

        @Override
        public void onChatWrite() {
            // Drops the text just written and, if more are waiting, writes the new head. Example:
            // queue [a, b] → a's callback → [b] → b is written.
            sendingMessagesQueue.remove(0);
            if (sendingMessagesQueue.size() > 0)
                App.getApi().chatWrite(sendingMessagesQueue.get(0), this);
        }

        @Override
        public void onChatWriteFailed(final String text) {
            // The failed text leaves the queue (it goes back to the input) and the next one is sent.
            onChatWrite();
            // The event carries the failed text so the chat screen can put it back into the input.
            EventBus.post(new ChatWriteFailedEvent(text));
        }

        @Override
        public void onTicket() {
            // Success resets the wrapper to empty rather than loaded, so the next ticket form
            // starts blank; the open ticket screen closes on TicketEvent instead.
            ticket.empty();
            EventBus.post(new TicketEvent());
            // The toast is posted through the handler created in the constructor, so it runs on
            // that thread's looper.
            localHandler.post(ToastExtension.runnable(context, R.string.message_sent,
                    Toast.LENGTH_SHORT));
        }

        @Override
        public void onTicketFailed(final int errorCode) {
            // The error code is set before failed() so the ticket screen can read it when it
            // redraws. 547 is shown there as a rejected e-mail.
            ticket.error = errorCode;
            ticket.failed();
            EventBus.post(new TicketFailedEvent());
        }

        @Override
        public void onFaq(List<FaqItem> items) {
            faq.model = items;
            faq.loaded();
            EventBus.post(new FaqEvent());
        }

        @Override
        public void onFaqFailed() {
            faq.failed();
            EventBus.post(new FaqEvent());
        }
    };

    public List<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    @NonNull
    public ModelWrapper<Boolean> getSupportState() {
        return supportState;
    }

    @NonNull
    public ModelWrapper<List<FaqItem>> getFaq() {
        return faq;
    }

    @NonNull
    public ModelWrapper<Ticket> getTicket() {
        return ticket;
    }

    public HelpManager(final Context context) {
        this.context = context;

        // A Handler created with no arguments binds to the looper of the thread that builds this
        // manager.
        localHandler = new Handler();

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent intent = new Intent(context,ChatActivity.class);
        // Tapping the notification opens the chat screen.
        notificationIntent = PendingIntent.getActivity(context,0,intent, Intent.FLAG_ACTIVITY_NEW_TASK);

        chatReadTimer = new ChatReadTimer();

        // The synchronized wrapper lets the queue be changed by sendMessage and by the write
        // callbacks.
        sendingMessagesQueue = Collections.synchronizedList(new LinkedList<String>());
        chatMessages = new LinkedList<>();
        supportState = new ModelWrapper<>();
        faq = new ModelWrapper<>();
        ticket = new ModelWrapper<>();
    }

    /**
     * A request is made only when forced, or when there is no usable value (empty or failed). A
     * loading or loaded state is left alone.
     */
    public void updateSupportState(final boolean forceReload) {
        if ((forceReload) || (supportState.isEmpty()) || (supportState.isFailed())) {
            supportState.loading();
            App.getApi().supportStatus(responseListener);
        }
    }

    /**
     * Same reload rule as updateSupportState: a request only when forced, empty or failed.
     */
    public void updateFaq(final boolean forceReload) {
        if ((forceReload) || (faq.isEmpty()) || (faq.isFailed())) {
            faq.loading();
            App.getApi().faq(responseListener);
        }
    }

    public void sendTicket(final String email, final String message) {
        // The ticket is stored before the request so that, on failure, the form can be refilled
        // from it.
        ticket.model = new Ticket(email,message);
        ticket.loading();
        App.getApi().ticket(DeviceInfo.getDeviceFingerprint(),email,message,responseListener);
    }

    /**
     * The text appears in the history at once, before it is written.
     */
    public void sendMessage(final String messageText) {
        processMessage(ChatMessage.clientMessage(messageText));
        showNotificationWhenNeeded();

        sendingMessagesQueue.add(messageText);

        // A write starts only if the queue was empty before this add; otherwise the pending
        // write's callback sends it later. Example: "hi" added while "a" is in flight gives [a,
        // hi] and no new write.
        if (sendingMessagesQueue.size() == 1)
            App.getApi().chatWrite(sendingMessagesQueue.get(0), responseListener);
    }

    /**
     * Marks the message as grouped when it has the same sender as the previous one, e.g. the
     * second of two support replies in a row.
     */
    private void processMessage(final ChatMessage message) {
        final int chatMessagesCount = chatMessages.size();
        if (chatMessagesCount > 0) {
            final ChatMessage lastMessage = chatMessages.get(chatMessagesCount - 1);
            if (message.isSupport == lastMessage.isSupport) {
                message.setGrouped();
            }
        }

        if (!isChatOpened) {
            ++unreadMessageCount;
        }
        chatMessages.add(message);
        EventBus.post(new ChatMessageEvent());
    }

    /**
     * Polls chat reads. Each tick issues one read and stops; the read callbacks restart it, so a
     * new read is only scheduled after the previous one has answered.
     */
    private class ChatReadTimer extends Timer {
        // Ticks left before falling back to the slow polling interval; -1 keeps the fast one
        private int changeIntervalCountdown;

        protected ChatReadTimer() {
            // Starts at the slow interval, 300000, sixty times the fast 5000 that onChatOpen sets.
            super(5000 * 60);
        }

        @Override
        protected void onTimerTick() {
            App.getApi().chatRead(responseListener);
            stop();

            // After onChatClose sets 6, ticks see 6, 5, …, 0, so the seventh tick switches to the
            // slow interval. After onChatOpen sets -1, the count only moves away from zero.
            if (changeIntervalCountdown-- == 0)
                setInterval(5000 * 60);
        }

        private void onChatOpen() {
            changeIntervalCountdown = -1;
            setInterval(5000);
        }

        private void onChatClose() {
            changeIntervalCountdown = 6;
        }
    }

    /**
     * Nothing is shown while the chat is open. An unread count above zero means processMessage has
     * added at least one message, so the list has a last entry here.
     */
    private void showNotificationWhenNeeded() {
        if (!isChatOpened) {
            if (unreadMessageCount > 0) {
                showNewMessageNotification(chatMessages.get(chatMessages.size() - 1).text, unreadMessageCount);
            }
        }
    }

    private void showNewMessageNotification(final String message, final int newMessages) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "jalrono_general");
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        builder.setAutoCancel(true);
        builder.setTicker(String.format("%s: %s", context.getString(R.string.support), message));
        builder.setContentTitle(context.getString(R.string.jalrono_support));
        // One message shows its own text. Two or more show the count instead, e.g. 3 gives the
        // new_messages string followed by ": 3", plus a badge number.
        if (newMessages < 2) {
            builder.setContentText(message);
        } else {
            builder.setContentText(String.format("%s: %s", context.getString(R.string.new_messages), newMessages));
            builder.setNumber(newMessages);
            builder.setContentInfo(String.valueOf(newMessages));
        }
        builder.setContentIntent(notificationIntent);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        Notification notification = builder.build();
        // A fixed id makes each new notification replace the last one, and lets
        // cancelNewMessageNotification remove it.
        notificationManager.notify(1946, notification);
    }

    private void cancelNewMessageNotification() {
        notificationManager.cancel(1946);
    }

    public void onChatOpened() {
        isChatOpened = true;

        // An immediate read on opening. Its callback restarts the timer, which by then has the
        // fast interval from onChatOpen.
        App.getApi().chatRead(responseListener);

        chatReadTimer.onChatOpen();

        unreadMessageCount = 0;
        cancelNewMessageNotification();
    }

    public void onChatClosed() {
        isChatOpened = false;

        // Closing only starts the countdown; polling stays fast until it runs out.
        chatReadTimer.onChatClose();
    }

    public static class SupportStatusEvent {
    }

    public static class ChatMessageEvent {
    }

    public static class ChatReadFailed {
    }

    public static class FaqEvent {
    }

    /**
     * Carries the text whose write failed.
     */
    public static class ChatWriteFailedEvent {
        public final String message;

        public ChatWriteFailedEvent(final String message) {
            this.message = message;
        }
    }

    public static class TicketEvent {
    }

    public static class TicketFailedEvent {
    }
}
