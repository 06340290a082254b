/*
 * Support chat screen. On resume it starts SupportManager updates, loads every message scrolled to
 * the newest and restores the saved draft. On pause it stops updates and saves the trimmed draft
 * to AppSettings. Sending trims the input, clears the field and passes the text to SupportManager.
 * The send button is enabled only while the trimmed input is non-empty. Main-thread events refresh
 * the list on chat updates, show a network toast on errors, and put a returned message back into
 * the input.
 */
package net.jalrono.help.ui;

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
import net.jalrono.help.SupportManager;
import net.jalrono.help.adapter.ChatAdapter;
import net.jalrono.settings.AppSettings;
import net.jalrono.ui.BaseToolbarActivity;
import net.jalrono.utils.KeyboardUtils;
import net.jalrono.utils.SimpleTextWatcher;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatActivity extends BaseToolbarActivity {

    private RecyclerView recyclerView;
    private ChatAdapter adapter;
    private EditText messageEditText;
    private ImageView sendButton;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, ChatActivity.class);
        // Launched for result with request code 0, but this screen never sets a result of its own.
        activity.startActivityForResult(intent, 0);
    }

    private final View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Only a click whose view id is sendButton sends. Any other view given this listener
            // does nothing.
            switch (v.getId()) {
                case R.id.sendButton:
                    sendMessage();
                    break;
            }
        }
    };

    private final SimpleTextWatcher messageWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(final Editable s) {
            String message = s.toString().trim();

            // Whitespace-only text counts as empty: "   " disables the button. Alpha 0xff is fully
            // opaque. 0x4c is 76 of 255, about 30 percent, which dims the disabled icon.
            if (message.length() > 0) {
                sendButton.setEnabled(true);
                sendButton.getDrawable().setAlpha(0xff);
            } else {
                sendButton.setEnabled(false);
                sendButton.getDrawable().setAlpha(0x4c);
            }
        }
    };

    private void sendMessage() {
        String message = messageEditText.getText().toString().trim();

        // Empty or whitespace-only input sends nothing and leaves the field as it is.
        if (message.length() > 0) {
            // Clearing the field runs messageWatcher, which disables and dims the send button
            // again.
            messageEditText.setText("");
            App.supportManager().sendMessage(message);
        }
    }

    private void refreshMessages() {
        adapter.setMessages(App.supportManager().getMessages());
        // With no messages this passes -1 to scrollToPosition().
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    private void saveDraft() {
        // The draft is trimmed before saving, so leading and trailing spaces do not survive a
        // pause.
        String message = messageEditText.getText().toString().trim();
        AppSettings.putString("net.jalrono.chat_message", message);
    }

    private void restoreDraft() {
        // If no draft was saved, null goes to setText and the field ends up empty. Setting the
        // text also runs messageWatcher, so the button state matches the restored draft.
        String message = AppSettings.getString("net.jalrono.chat_message", null);
        messageEditText.setText(message);
        // Moves the cursor to the end of the restored text, for example position 5 for "hello".
        messageEditText.setSelection(messageEditText.getText().length());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        recyclerView = findViewById(R.id.recyclerView);
        adapter = new ChatAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setScrollContainer(true);
        sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(sendClickListener);
        // The button starts disabled. It changes only when messageWatcher sees text, including the
        // draft set in onResume.
        sendButton.setEnabled(false);
        messageEditText = findViewById(R.id.messageEditText);
        messageEditText.addTextChangedListener(messageWatcher);
        // The listener returns false for every action, so no editor action is consumed and the
        // default handling runs.
        messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                return false;
            }
        });
        messageEditText.requestFocus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final SupportManager.ChatUpdatedEvent event) {
        refreshMessages();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final SupportManager.ChatErrorEvent event) {
        Toast.makeText(this, R.string.data_load_error_check_network, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final SupportManager.ChatMessageReceivedEvent event) {
        // Uses the same network-error toast as ChatErrorEvent, then returns the message to the
        // input.
        Toast.makeText(this, R.string.data_load_error_check_network, Toast.LENGTH_SHORT).show();

        // put the returned message back into the input, ahead of anything typed meanwhile
        if (messageEditText.getText().length() > 0) {
            // For example, a returned "hi" with "new" already typed becomes "hi\nnew".
            messageEditText.setText(String.format("%s\n%s", event.message, messageEditText.getText()));
        } else {
            messageEditText.setText(event.message);
        }

        KeyboardUtils.showKeyboard(messageEditText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates run only while the screen is in front; onResume restarts them.
        App.supportManager().stopUpdates();
        saveDraft();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.supportManager().startUpdates();
        // Messages are loaded before the draft is restored, and onPause saves the draft that is
        // restored here.
        refreshMessages();
        restoreDraft();
    }

}
