/*
 * Chat screen. It shows HelpManager's message list, sends typed text through it and redraws on its
 * bus events. onResume marks the chat open (fast polling, unread cleared) and restores an unsent
 * draft from preferences; onPause marks it closed and saves the draft. A failed write puts its
 * text back into the input, above any current draft.
 */
package net.jalrono.help.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.base.utils.EditTextExtension;
import net.jalrono.base.utils.SimpleTextWatcher;
import net.jalrono.help.HelpManager;
import net.jalrono.help.adapters.ChatAdapter;
import net.jalrono.settings.Preferences;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatActivity extends BaseToolbarActivity {
    private RecyclerView recyclerView;
    private ChatAdapter adapter;
    private ImageView buttonSend;
    private EditText messageEditText;
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.sendButton:
                    send();
                    break;
            }
        }
    };
    /**
     * Returns false, leaving the keyboard action to default handling.
     */
    private final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
            return false;
        }
    };
    private final SimpleTextWatcher onTextChangedListener = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(final Editable editable) {
            // Send is enabled only for non-blank text. Alpha 76 of 255, about 30%, dims the icon
            // while it is disabled.
            if (editable.toString().trim().length() > 0) {
                buttonSend.setEnabled(true);
                buttonSend.getDrawable().setAlpha(255);
            } else {
                buttonSend.setEnabled(false);
                buttonSend.getDrawable().setAlpha(76);
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        recyclerView = findViewById(R.id.recyclerView);
        adapter = new ChatAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setScrollContainer(true);

        buttonSend = findViewById(R.id.sendButton);
        buttonSend.setOnClickListener(onClickListener);
        // Starts disabled; the text watcher enables it once non-blank text is typed or restored.
        buttonSend.setEnabled(false);

        messageEditText = findViewById(R.id.messageEditText);
        messageEditText.addTextChangedListener(onTextChangedListener);
        messageEditText.setOnEditorActionListener(onEditorActionListener);

        messageEditText.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The chat is marked open before the list is drawn, so the unread count and notification
        // are cleared first.
        App.getHelpManager().onChatOpened();
        updateMessages();

        // Restoring the draft fires the text watcher, which enables Send if the draft is
        // non-blank.
        restoreData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getHelpManager().onChatClosed();

        // The draft is saved after the chat is marked closed; the saved text is trimmed.
        saveData();
    }

    /**
     * Start activity for result.
     *
     * @param activity activity
     */
    public static void startActivityForResult(final Activity activity) {
        final Intent intent = new Intent(activity, ChatActivity.class);
        activity.startActivityForResult(intent, 0);
    }

    private void send() {
        // Whitespace-only input is ignored. The field is cleared before the manager queues the
        // text.
        final String message = messageEditText.getText().toString().trim();
        if (message.length() > 0) {
            messageEditText.setText("");
            App.getHelpManager().sendMessage(message);
        }
    }

    private void updateMessages() {
        // The adapter is given the manager's own list, not a copy made here.
        adapter.setItems(App.getHelpManager().getChatMessages());
        // Scrolls to the newest message, the last item.
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    private void saveData() {
        Preferences.putString("net.jalrono.chat_message",messageEditText.getText().toString().trim());
    }

    private void restoreData() {
        // With no saved draft the value is null, which the field shows as empty.
        String message = Preferences.getString("net.jalrono.chat_message",null);

        messageEditText.setText(message);
        // Puts the cursor at the end of the restored text.
        messageEditText.setSelection(messageEditText.getText().length());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final HelpManager.ChatMessageEvent event) {
        updateMessages();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final HelpManager.ChatReadFailed event) {
        Toast.makeText(this, R.string.data_load_error_check_network, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final HelpManager.ChatWriteFailedEvent event) {
        Toast.makeText(this, R.string.data_load_error_check_network, Toast.LENGTH_SHORT).show();

        // The failed text goes above the current draft on its own line. Example: failed "hi" with
        // draft "more" gives "hi\nmore".
        if (messageEditText.getText().length() > 0)
            messageEditText.setText(String.format("%s\n%s",event.message,messageEditText.getText()));
        else
            messageEditText.setText(event.message);

        EditTextExtension.focus(messageEditText);
    }
}
