/*
 * Creates an account from an email and password through the app's auth manager and returns
 * RESULT_OK to whoever started it for a result. The register button or the password field's Done
 * action checks both fields, hides the form behind a progress bar and calls register. An EventBus
 * event then finishes the screen with RESULT_OK or restores the form with an error on the email
 * field. The license agreement line becomes tappable over the part enclosed in '#' markers, which
 * opens the agreement through Navigator.
 */
package net.jalrono.auth.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.auth.events.RegisterFailedEvent;
import net.jalrono.auth.events.RegisterSuccessEvent;
import net.jalrono.ui.BaseToolbarActivity;
import net.jalrono.utils.EmailValidator;
import net.jalrono.utils.InputUtils;
import net.jalrono.utils.Navigator;
import net.jalrono.utils.SimpleTextWatcher;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RegisterActivity extends BaseToolbarActivity {
    private View contentLayout;
    private ProgressBar progressBar;
    private TextInputLayout emailLayout;
    private EditText emailEditText;
    private TextInputLayout passwordLayout;
    private EditText passwordEditText;

    /**
     * LoginActivity calls this with request code 1601 and closes itself when RESULT_OK comes back.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, RegisterActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, RegisterActivity.class);
        context.startActivity(intent);
    }

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The switch has a single case, so any other view given this listener does nothing on
            // click.
            switch (v.getId()) {
                case R.id.registerButton:
                    submitRegister();
                    break;
            }
        }
    };

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputUtils.hideKeyboard(RegisterActivity.this);
                submitRegister();
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Same order as the login form: the email is checked first, then the password, and a password
     * of only spaces counts as empty after trimming. Each submit reports only the first failure.
     */
    private void submitRegister() {
        String email = emailEditText.getText().toString().trim();
        if (!EmailValidator.isValid(email)) {
            emailEditText.requestFocus();
            emailLayout.setError(getString(R.string.please_enter_a_valid_email_address));
            return;
        }
        String password = passwordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            passwordEditText.requestFocus();
            passwordLayout.setError(getString(R.string.please_enter_your_password));
            return;
        }
        // The form stays hidden until a failure event or onResume shows it again, which blocks a
        // second submit meanwhile.
        showProgress();
        App.getAuthManager().register(email, password);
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        contentLayout = findViewById(R.id.contentLayout);
        progressBar = findViewById(R.id.progressBar);

        emailLayout = findViewById(R.id.emailTextInputLayout);
        emailEditText = findViewById(R.id.emailEditText);
        passwordLayout = findViewById(R.id.passwordTextInputLayout);
        passwordEditText = findViewById(R.id.passwordEditText);
        passwordEditText.setOnEditorActionListener(editorActionListener);

        final TextView licenseAgreementTextView = findViewById(R.id.licenseAgreementTextView);

        // The clickable part of the agreement text is enclosed in '#' markers
        final String licenseAgreementText = licenseAgreementTextView.getText().toString();
        // Example: "Read the #terms# now" gives startIndex 9 and endIndex 15. With the markers
        // removed, "terms" covers 9 up to 14, so the span ends at endIndex - 1 because the first
        // marker's removal shifts the text left by one.
        final int startIndex = licenseAgreementText.indexOf("#");
        final int endIndex = licenseAgreementText.lastIndexOf("#");
        if (startIndex != -1 && endIndex != -1) {
            SpannableString spannable = new SpannableString(licenseAgreementText.replace("#", ""));
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Navigator.openLicenseAgreement(RegisterActivity.this);
                }
            }, startIndex, endIndex - 1, 0);
            licenseAgreementTextView.setText(spannable);
            // The movement method is what routes taps on the text to the ClickableSpan; without it
            // the span is inert.
            licenseAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        findViewById(R.id.registerButton).setOnClickListener(buttonClickListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removed here and added back in onResume, keeping exactly one copy of each watcher
        // attached while the screen is resumed.
        emailEditText.removeTextChangedListener(emailWatcher);
        passwordEditText.removeTextChangedListener(passwordWatcher);
    }

    /**
     * Runs on the main thread. Setting RESULT_OK before finish() lets LoginActivity treat a
     * registration like a login and close as well.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterEvent(RegisterSuccessEvent e) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Restores the form, then picks the email-field message from the code. 532 reports the name as
     * taken, 530 and 531 share the not-valid email message, and any other code shows a generic
     * registration failure without requesting focus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterFailedEvent(RegisterFailedEvent e) {
        hideProgress();
        switch (e.errorCode) {
            case 532:
                emailEditText.requestFocus();
                emailLayout.setError(getString(R.string.username_exist));
                break;
            case 530:
            case 531:
                emailEditText.requestFocus();
                emailLayout.setError(getString(R.string.email_is_not_valid));
                break;
            default:
                emailLayout.setError(getString(R.string.registration_failed));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        emailEditText.addTextChangedListener(emailWatcher);
        passwordEditText.addTextChangedListener(passwordWatcher);
        // Ensures the form, not the progress bar, is visible each time the screen resumes.
        hideProgress();
    }

    /**
     * Clears the email error on any edit, so messages from validation or a failure event go away
     * as the user types.
     */
    private final TextWatcher emailWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            emailLayout.setError(null);
        }
    };

    /**
     * Clears only the password error; an email error set earlier stays until the email text
     * changes.
     */
    private final TextWatcher passwordWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            passwordLayout.setError(null);
        }
    };
}
