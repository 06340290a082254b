/*
 * Form for sending a support ticket with an e-mail address and a message. send checks, in order,
 * that the e-mail is present, that it is valid, and that the trimmed message has at least 10
 * characters; the first check that fails shows its error and focuses that field. A valid form goes
 * to HelpManager, and update then draws the shared ticket state: the form when empty, a spinner
 * while loading, finishing with OK when loaded, and when failed the form refilled from the stored
 * ticket with a field error or a toast. Drafts are saved on pause and restored on resume.
 */
package net.jalrono.help.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.base.utils.EditTextExtension;
import net.jalrono.base.utils.Keyboard;
import net.jalrono.base.utils.ModelWrapper;
import net.jalrono.base.utils.PatternsExtension;
import net.jalrono.base.utils.SimpleTextWatcher;
import net.jalrono.help.HelpManager;
import net.jalrono.help.models.Ticket;
import net.jalrono.settings.Preferences;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TicketActivity extends BaseToolbarActivity {
    /**
     * Shown in turn with progressBar: one is visible, the other gone.
     */
    private View contentLayout;
    private TextInputLayout emailTextInputLayout;
    private EditText emailEditText;
    private TextInputLayout messageTextInputLayout;
    private EditText messageEditText;
    private View progressBar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ticket);

        contentLayout = findViewById(R.id.contentLayout);

        emailTextInputLayout = findViewById(R.id.emailTextInputLayout);
        emailEditText = findViewById(R.id.emailEditText);

        messageTextInputLayout = findViewById(R.id.messageTextInputLayout);
        messageEditText = findViewById(R.id.messageEditText);
        // Only the message field submits from the keyboard's Done action.
        messageEditText.setOnEditorActionListener(onEditorActionListener);

        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The draft is restored before the watchers are added, so restoring does not clear errors.
        restoreData();

        emailEditText.addTextChangedListener(emailTextWatcher);
        // Watchers added here are removed in onPause, so resuming never stacks duplicates.
        messageEditText.addTextChangedListener(messageTextWatcher);

        // Redraws from the shared state, which may have changed while paused, e.g. a ticket
        // finished sending.
        update();
    }

    @Override
    protected void onPause() {
        super.onPause();

        emailEditText.removeTextChangedListener(emailTextWatcher);
        messageEditText.removeTextChangedListener(messageTextWatcher);

        saveData();
    }

    private void update() {
        final ModelWrapper<Ticket> model = App.getHelpManager().getTicket();

        switch (model.state()) {
            case EMPTY:
                contentLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
            case LOADING:
                contentLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            // A ticket that finished loading closes the form with RESULT_OK.
            case LOADED:
                setResult(RESULT_OK);
                finish();
                break;
            case FAILED:
                contentLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                // The fields were cleared when sending, so they are refilled from the ticket kept
                // in the wrapper.
                emailEditText.setText(model.model.email);
                messageEditText.setText(model.model.message);

                // 547: the server rejected the e-mail address
                if (model.error == 547) {
                    emailTextInputLayout.setError(getString(R.string.email_is_not_valid));
                    EditTextExtension.focus(emailEditText);
                } else {
                    // Any code other than 547 is treated as a network failure.
                    Toast.makeText(this, R.string.data_load_error_check_network, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void send() {
        // Both values are trimmed before validation and sending.
        String email = emailEditText.getText().toString().trim();
        String message = messageEditText.getText().toString().trim();

        if (email.length() == 0) {
            emailTextInputLayout.setError(getString(R.string.email_must_be_filled));
            EditTextExtension.focus(emailEditText);
        } else {
            if (!PatternsExtension.isValidEmail(email)) {
                emailTextInputLayout.setError(getString(R.string.email_is_not_valid));
                EditTextExtension.focus(emailEditText);
            } else {
                // Example: "help me" has 7 characters and is rejected; 10 or more pass.
                if (message.length() < 10) {
                    messageTextInputLayout.setError(getString(R.string.message_is_too_short));
                    EditTextExtension.focus(messageEditText);
                } else {
                    Keyboard.hideKeyboard(this);

                    contentLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    // Fields are cleared so a pause during sending saves an empty draft; a failure
                    // refills them from the stored ticket.
                    emailEditText.setText("");
                    messageEditText.setText("");

                    App.getHelpManager().sendTicket(email, message);
                    // sendTicket has just set the state to loading, so this keeps the spinner
                    // shown.
                    update();
                }
            }
        }
    }

    private void saveData() {
        Preferences.putString("net.jalrono.ticket_email",emailEditText.getText().toString().trim());
        Preferences.putString("net.jalrono.ticket_message",messageEditText.getText().toString().trim());
    }

    private void restoreData() {
        String email = Preferences.getString("net.jalrono.ticket_email",null);

        emailEditText.setText(email);
        emailEditText.setSelection(emailEditText.getText().length());

        String message = Preferences.getString("net.jalrono.ticket_message",null);

        messageEditText.setText(message);
        messageEditText.setSelection(messageEditText.getText().length());
    }

    /**
     * Start activity for result.
     *
     * @param activity activity
     */
    public static void startActivityForResult(final Activity activity) {
        final Intent intent = new Intent(activity, TicketActivity.class);
        // Callers receive the result under request code 6512.
        activity.startActivityForResult(intent, 6512);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final HelpManager.TicketEvent event) {
        // A successful send closes the form with RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final HelpManager.TicketFailedEvent event) {
        // On failure, update reads the error code and the stored ticket from the wrapper.
        update();
    }

    /************************************* Menu **********************************/
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.ticket, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuSend:
                send();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Typing into a field clears its error.
     */
    private final SimpleTextWatcher emailTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            emailTextInputLayout.setError(null);
        }
    };

    private final SimpleTextWatcher messageTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            messageTextInputLayout.setError(null);
        }
    };

    private final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
            // Only the Done action submits; other actions fall through to default handling.
            if ((actionId == EditorInfo.IME_ACTION_DONE)) {
                Keyboard.hideKeyboard(TicketActivity.this);
                send();
                return true;
            }
            return false;
        }
    };
}
