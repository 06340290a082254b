/*
 * Support ticket form with an e-mail field and a message field. submit() checks the input, clears
 * the fields, hands the ticket to SupportManager and shows a progress view. updateView() turns the
 * manager's ticket RequestState into the screen: progress while loading, the form refilled from
 * the draft with an error on failure, and a close with RESULT_OK once loaded. It runs on resume,
 * after submitting and on TicketStateChangedEvent, so the screen follows a request that finished
 * while the form was in the background. The trimmed field text is saved to AppSettings on pause
 * and restored on resume.
 */
package net.jalrono.help.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextWatcher;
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
import net.jalrono.help.SupportManager;
import net.jalrono.help.model.TicketDraft;
import net.jalrono.ui.BaseToolbarActivity;
import net.jalrono.utils.EmailValidator;
import net.jalrono.utils.InputUtils;
import net.jalrono.utils.KeyboardUtils;
import net.jalrono.utils.RequestState;
import net.jalrono.utils.SimpleTextWatcher;
import net.jalrono.settings.AppSettings;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TicketActivity extends BaseToolbarActivity {

    private View contentLayout;
    private TextInputLayout emailInputLayout;
    private EditText emailEditText;
    private TextInputLayout messageInputLayout;
    private EditText messageEditText;
    private View progressBar;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, TicketActivity.class);
        // The caller gets RESULT_OK under request code 6512 once the ticket goes through, either
        // from the LOADED state or from TicketSentEvent.
        activity.startActivityForResult(intent, 6512);
    }

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            boolean handled = false;

            // Only the DONE action submits, after hiding the keyboard. Other actions return false
            // and get the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputUtils.hideKeyboard(TicketActivity.this);
                submit();
                handled = true;
            }

            return handled;
        }

    };

    private final TextWatcher emailWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            // Any edit removes the error shown on this field, so a validation message disappears
            // once the user starts typing.
            emailInputLayout.setError(null);
        }
    };

    private final TextWatcher messageWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            messageInputLayout.setError(null);
        }
    };

    private void updateView() {
        RequestState state = App.supportManager().getTicketState();

        switch (state.getState()) {
            case LOADING:
                contentLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case FAILED:
                contentLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // The form is refilled from the TicketDraft in state.data because submit() cleared
                // both fields before sending. The watchers are attached by then, so refilling
                // clears both errors. The 547 error is set afterwards and stays visible.
                emailEditText.setText(((TicketDraft) state.data).email);
                messageEditText.setText(((TicketDraft) state.data).message);

                // 547: the e-mail address was rejected
                if (state.errorCode == 547) {
                    emailInputLayout.setError(getString(R.string.email_is_not_valid));
                    KeyboardUtils.showKeyboard(emailEditText);
                } else {
                    // Any other error code gets the generic network toast, and the refilled draft
                    // stays in the form.
                    Toast.makeText(this, R.string.data_load_error_check_network, Toast.LENGTH_SHORT).show();
                }
                break;
            case LOADED:
                // Reaching LOADED here, for example on resume after the request finished in the
                // background, closes the form the same way TicketSentEvent does.
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case EMPTY:
                // EMPTY means no request is under way, so the plain form is shown.
                contentLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    private void submit() {
        String email = emailEditText.getText().toString().trim();
        String message = messageEditText.getText().toString().trim();

        // Checks run in order and only the first one that fails is reported. For example, with an
        // e-mail that passes both e-mail checks, a message that trims to "too short" (9
        // characters) fails the length check.
        if (email.length() == 0) {
            emailInputLayout.setError(getString(R.string.email_must_be_filled));
            KeyboardUtils.showKeyboard(emailEditText);
        } else if (!EmailValidator.isValid(email)) {
            emailInputLayout.setError(getString(R.string.email_is_not_valid));
            KeyboardUtils.showKeyboard(emailEditText);
        } else if (message.length() < 10) {
            messageInputLayout.setError(getString(R.string.message_is_too_short));
            KeyboardUtils.showKeyboard(messageEditText);
        } else {
            InputUtils.hideKeyboard(this);
            contentLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // The fields are emptied before sending. A pause while the request is loading
            // therefore saves empty values, and a failed request refills the fields from the
            // draft.
            emailEditText.setText("");
            messageEditText.setText("");
            App.supportManager().submitTicket(email, message);
            // Draws the manager's state at once instead of waiting for TicketStateChangedEvent.
            updateView();
        }
    }

    private void saveFields() {
        String email = emailEditText.getText().toString().trim();
        AppSettings.putString("net.jalrono.ticket_email", email);
        String message = messageEditText.getText().toString().trim();
        AppSettings.putString("net.jalrono.ticket_message", message);
    }

    private void restoreFields() {
        // If nothing was saved, null leaves a field empty. Each cursor then moves to the end of
        // its restored text.
        String email = AppSettings.getString("net.jalrono.ticket_email", null);
        emailEditText.setText(email);
        emailEditText.setSelection(emailEditText.getText().length());
        String message = AppSettings.getString("net.jalrono.ticket_message", null);
        messageEditText.setText(message);
        messageEditText.setSelection(messageEditText.getText().length());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket);

        contentLayout = findViewById(R.id.contentLayout);
        emailInputLayout = findViewById(R.id.emailTextInputLayout);
        emailEditText = findViewById(R.id.emailEditText);
        messageInputLayout = findViewById(R.id.messageTextInputLayout);
        messageEditText = findViewById(R.id.messageEditText);
        // Only the message field gets the editor listener, so DONE on the keyboard submits from
        // there.
        messageEditText.setOnEditorActionListener(editorActionListener);
        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ticket, menu);
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final SupportManager.TicketSentEvent event) {
        // The ticket counts as sent as soon as the manager says so, and the form closes with
        // RESULT_OK.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final SupportManager.TicketStateChangedEvent event) {
        updateView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.menuSend:
                submit();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The watchers are removed on pause and added back only after restoreFields. Restoring the
        // text therefore does not clear errors that were shown before the pause.
        emailEditText.removeTextChangedListener(emailWatcher);
        messageEditText.removeTextChangedListener(messageWatcher);
        saveFields();
    }

    @Override
    protected void onResume() {
        super.onResume();
        restoreFields();
        emailEditText.addTextChangedListener(emailWatcher);
        messageEditText.addTextChangedListener(messageWatcher);
        // updateView runs last, after the watchers are back, so a FAILED state overwrites the
        // restored fields with the draft.
        updateView();
    }

}
