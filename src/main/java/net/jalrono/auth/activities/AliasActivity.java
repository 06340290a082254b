/*
 * Collects an email address, checks it locally, and asks the shared auth manager to alias the
 * current account to it, while a progress view hides the form. Results come back as EventBus
 * events. A success event finishes with RESULT_OK and the product id the screen was opened with. A
 * failure event restores the form and puts a message on the email field. A user with an account
 * can open LoginActivity instead, and a successful login there finishes this screen the same way.
 * Text watchers are attached in onResume and detached in onPause, so they never stack up.
 */
package net.jalrono.auth.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.auth.AuthManager;
import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.base.utils.Keyboard;
import net.jalrono.base.utils.PatternsExtension;
import net.jalrono.base.utils.SimpleTextWatcher;
import net.jalrono.base.utils.Urls;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AliasActivity extends BaseToolbarActivity {
    /**
     * Private request code for the login screen; only an OK result with this code is acted on in
     * onActivityResult.
     */
    private static final int LOGIN_REQUEST_CODE = 1554;
    /**
     * Public so the calling fragment can match the result of its startActivityForResult in its own
     * onActivityResult.
     */
    public static final int ALIAS_REQUEST_CODE = 1659;

    private View contentLayout;
    private TextInputLayout emailTextInputLayout;
    private EditText emailEditText;
    private View progressBar;

    /**
     * Taken from the launching intent and handed back unchanged in the OK result; stays null when
     * no extras were passed.
     */
    private String productId;

    /**
     * Shared by both buttons; the view id picks the action.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.continueButton:
                    alias();
                    break;
                case R.id.haveAccountButton:
                    LoginActivity.startActivityForResult(AliasActivity.this, LOGIN_REQUEST_CODE);
                    break;
            }
        }
    };

    /**
     * Only the IME Done action submits; returning false for other actions leaves them to the
     * default keyboard handling.
     */
    private final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    Keyboard.hideKeyboard(AliasActivity.this);
                    alias();
                    return true;
            }
            return false;
        }
    };

    /**
     * Clears a shown error as soon as the email is edited, so a stale validation or server message
     * does not linger.
     */
    private final TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            emailTextInputLayout.setError(null);
        }
    };

    //region Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are absent when the screen is started without the product id, and productId then
        // stays null.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            productId = extras.getString("product_id");
        }

        setContentView(R.layout.activity_alias);

        contentLayout = findViewById(R.id.contentLayout);

        emailTextInputLayout = findViewById(R.id.emailTextInputLayout);
        emailEditText = findViewById(R.id.emailEditText);
        emailEditText.setOnEditorActionListener(onEditorActionListener);

        TextView licenseAgreementTextView = findViewById(R.id.licenseAgreementTextView);
        String text = licenseAgreementTextView.getText().toString();
        final int start = text.indexOf("#");
        final int finish = text.lastIndexOf("#");
        // the text between the '#' markers becomes a link to the terms of use
        if (start != -1 && finish != -1) {
            final SpannableString spannableString = new SpannableString(text.replace("#", ""));
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Urls.openTermsOfUse(AliasActivity.this);
                }
            };
            // Example: "a #bc# d" gives start 2 and finish 5; with both markers removed the text
            // is "a bc d", and the span from 2 to 4 (end exclusive) covers "bc". The end is finish
            // - 1 because removing the first marker shifts the closing position left by one.
            spannableString.setSpan(clickableSpan, start, finish - 1, 0);

            licenseAgreementTextView.setText(spannableString);
            // Without LinkMovementMethod, taps are not passed to the ClickableSpan.
            licenseAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        findViewById(R.id.continueButton).setOnClickListener(clickListener);
        findViewById(R.id.haveAccountButton).setOnClickListener(clickListener);

        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    protected void onResume() {
        super.onResume();

        emailEditText.addTextChangedListener(textWatcher);

        // Every resume shows the form again, including a return from LoginActivity with a non-OK
        // result.
        unblockUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the add in onResume, so the same watcher is not attached twice after the
        // next resume.
        emailEditText.removeTextChangedListener(textWatcher);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed login leaves this screen open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case LOGIN_REQUEST_CODE:
                    finishSuccessfully();
                    break;
            }
        }
    }

    /**
     * Sends the product id as an extra with ALIAS_REQUEST_CODE, so the fragment receives the
     * result.
     */
    public static void startActivityForResult(Fragment fragment, String productId) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), AliasActivity.class).putExtra("product_id", productId), ALIAS_REQUEST_CODE);
    }
    //endregion

    private void alias() {
        // The trimmed address is both validated and sent, so surrounding spaces never reach the
        // auth manager.
        final String email = emailEditText.getText().toString().trim();

        if (!PatternsExtension.isValidEmail(email)) {
            emailEditText.requestFocus();
            emailTextInputLayout.setError(getString(R.string.please_enter_a_valid_email_address));
            return;
        }

        // The form stays hidden until an alias event, a failure event or the next resume restores
        // it.
        blockUi();
        App.getAuthManager().alias(email);
    }

    private void blockUi() {
        Keyboard.hideKeyboard(this);
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void unblockUi() {
        contentLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * EventBus delivers this on the main thread, so the success path can finish the activity
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAliasEvent(AuthManager.AliasEvent event) {
        finishSuccessfully();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAliasFailedEvent(AuthManager.AliasFailedEvent event) {
        unblockUi();
        // Known codes put a specific message on the email field and move focus there; any other
        // code shows a generic registration message without moving focus.
        switch (event.errorCode) {
            case 532:
                emailEditText.requestFocus();
                emailTextInputLayout.setError(getString(R.string.username_exist));
                break;
            case 530:
                emailEditText.requestFocus();
                emailTextInputLayout.setError(getString(R.string.please_enter_a_valid_email_address));
                break;
            case 531:
                emailEditText.requestFocus();
                emailTextInputLayout.setError(getString(R.string.email_is_denied));
                break;
            case 538:
                emailEditText.requestFocus();
                emailTextInputLayout.setError(getString(R.string.you_already_registered));
                break;
            default:
                emailTextInputLayout.setError(getString(R.string.registration_failed));
                break;
        }
    }

    private void finishSuccessfully() {
        // Returns the product id the screen was opened with, so the caller can continue with it;
        // the value may be null.
        setResult(RESULT_OK, new Intent().putExtra("product_id", productId));
        finish();
    }
}
