/*
 * Collects an email address and creates an alias account from it through the app's auth manager.
 * It then closes and, if a payment method id was passed to start, opens the subscription screen
 * for it. Submitting from the button or the keyboard's Done action checks the email locally, swaps
 * the form for a progress bar and calls createAlias. The outcome arrives later as an EventBus
 * event that either finishes the screen or restores the form with an error on the email field.
 * Users who already have an account go to LoginActivity for a result instead, and a successful
 * login ends this screen the same way as a created alias.
 */
package net.jalrono.auth.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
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
import net.jalrono.auth.events.AliasFailedEvent;
import net.jalrono.auth.events.AliasSuccessEvent;
import net.jalrono.payment.ui.SubscriptionSelectActivity;
import net.jalrono.ui.BaseToolbarActivity;
import net.jalrono.utils.EmailValidator;
import net.jalrono.utils.InputUtils;
import net.jalrono.utils.Navigator;
import net.jalrono.utils.SimpleTextWatcher;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AliasActivity extends BaseToolbarActivity {
    private View contentLayout;
    private TextInputLayout emailLayout;
    private EditText emailEditText;
    private View progressBar;

    /**
     * Set in onCreate from the "payment_method_id" extra. When the bundle lacks that key it
     * becomes -1, and then no subscription screen follows success.
     */
    private int paymentMethodId;

    /**
     * Pass -1 as paymentMethodId to make the screen simply close after success.
     */
    public static void start(Context context, int paymentMethodId) {
        Intent intent = new Intent(context, AliasActivity.class);
        intent.putExtra("payment_method_id", paymentMethodId);
        context.startActivity(intent);
    }

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.haveAccountButton:
                    // 1554 must equal the request code checked in onActivityResult, otherwise the
                    // login result is ignored and this screen stays open.
                    LoginActivity.startForResult(AliasActivity.this, 1554);
                    break;
                case R.id.continueButton:
                    submitAlias();
                    break;
            }
        }
    };

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputUtils.hideKeyboard(AliasActivity.this);
                submitAlias();
                handled = true;
            }
            return handled;
        }
    };

    private void submitAlias() {
        String email = emailEditText.getText().toString().trim();
        if (!EmailValidator.isValid(email)) {
            emailEditText.requestFocus();
            emailLayout.setError(getString(R.string.please_enter_a_valid_email_address));
            return;
        }
        // The form is hidden before the call so it cannot be submitted twice while waiting; only a
        // failure event or onResume brings it back.
        showProgress();
        App.getAuthManager().createAlias(email);
    }

    private void showProgress() {
        InputUtils.hideKeyboard(this);
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        contentLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled login, or any other request code, leaves this screen open with the form as
        // it was.
        if (resultCode == RESULT_OK && requestCode == 1554) {
            // finish() only schedules closing, so the subscription screen can still be started
            // from this activity right after it.
            finish();
            if (paymentMethodId != -1) {
                SubscriptionSelectActivity.start(this, paymentMethodId);
            }
        }
    }

    /**
     * Delivered on the main thread, so it may touch views directly; success follows the same exit
     * path as a returned login.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAliasEvent(AliasSuccessEvent e) {
        finish();
        if (paymentMethodId != -1) {
            SubscriptionSelectActivity.start(this, paymentMethodId);
        }
    }

    /**
     * Restores the form, then maps the server's error code to a message under the email field. 530
     * gives the invalid-email text, 531 email denied, 532 name taken and 538 already registered.
     * Any other code shows a generic failure without moving focus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAliasFailedEvent(AliasFailedEvent e) {
        hideProgress();
        switch (e.errorCode) {
            case 530:
                emailEditText.requestFocus();
                emailLayout.setError(getString(R.string.please_enter_a_valid_email_address));
                break;
            case 531:
                emailEditText.requestFocus();
                emailLayout.setError(getString(R.string.email_is_denied));
                break;
            case 532:
                emailEditText.requestFocus();
                emailLayout.setError(getString(R.string.username_exist));
                break;
            case 538:
                emailEditText.requestFocus();
                emailLayout.setError(getString(R.string.you_already_registered));
                break;
            default:
                emailLayout.setError(getString(R.string.registration_failed));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt falls back to -1 when the bundle has no "payment_method_id" entry.
            paymentMethodId = extras.getInt("payment_method_id", -1);
        }

        setContentView(R.layout.activity_alias);

        contentLayout = findViewById(R.id.contentLayout);

        emailLayout = findViewById(R.id.emailTextInputLayout);
        emailEditText = findViewById(R.id.emailEditText);
        emailEditText.setOnEditorActionListener(editorActionListener);

        TextView licenseAgreementTextView = findViewById(R.id.licenseAgreementTextView);

        // The clickable part of the agreement text is enclosed in '#' markers
        String licenseAgreementText = licenseAgreementTextView.getText().toString();
        int startIndex = licenseAgreementText.indexOf("#");
        int endIndex = licenseAgreementText.lastIndexOf("#");
        if (startIndex != -1 && endIndex != -1) {
            licenseAgreementText = licenseAgreementText.replace("#", "");
            SpannableString spannable = new SpannableString(licenseAgreementText);
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Navigator.openLicenseAgreement(AliasActivity.this);
                }
            }, startIndex, endIndex - 1, 0);
            licenseAgreementTextView.setText(spannable);
            // Without LinkMovementMethod the ClickableSpan would not receive taps.
            licenseAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        findViewById(R.id.continueButton).setOnClickListener(buttonClickListener);
        findViewById(R.id.haveAccountButton).setOnClickListener(buttonClickListener);

        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removed here and re-added in onResume, so each watcher is attached once per resumed
        // period. Adding it in onResume without removing it would stack another copy on every
        // resume.
        emailEditText.removeTextChangedListener(emailWatcher);
    }

    @Override
    protected void onResume() {
        super.onResume();
        emailEditText.addTextChangedListener(emailWatcher);
        // Makes the form visible whenever the screen resumes, so a progress bar left up by an
        // earlier submit does not stay on screen.
        hideProgress();
    }

    /**
     * Clears the email error as soon as the text changes, so a message from validation or a
     * failure event disappears once the user edits.
     */
    private final TextWatcher emailWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            emailLayout.setError(null);
        }
    };
}
