/*
 * Creates an account from an email and password. After local checks, the auth manager's register
 * is called while a progress view hides the form. A register event finishes with RESULT_OK, which
 * LoginActivity uses to close itself. A failure event restores the form and sets an error on the
 * email field. The license text gets its terms-of-use link the same way as on the alias screen.
 */
package net.jalrono.auth.activities;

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
import net.jalrono.auth.AuthManager;
import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.base.utils.Keyboard;
import net.jalrono.base.utils.PatternsExtension;
import net.jalrono.base.utils.SimpleTextWatcher;
import net.jalrono.base.utils.Urls;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RegisterActivity extends BaseToolbarActivity {
    private View contentLayout;
    private TextInputLayout emailTextInputLayout;
    private EditText emailEditText;
    private TextInputLayout passwordTextInputLayout;
    private EditText passwordEditText;
    private ProgressBar progressBar;

    /**
     * Only the register button is wired to this listener.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.registerButton:
                    register();
                    break;
            }
        }
    };

    /**
     * Bound to the password field only; Done hides the keyboard and submits, and other actions
     * fall through with false.
     */
    private final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    Keyboard.hideKeyboard(RegisterActivity.this);
                    register();
                    return true;
            }
            return false;
        }
    };

    /**
     * Clears the email error on any edit and leaves a password error in place.
     */
    private final TextWatcher emailTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            emailTextInputLayout.setError(null);
        }
    };

    private final TextWatcher passwordTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            passwordTextInputLayout.setError(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        contentLayout = findViewById(R.id.contentLayout);
        progressBar = findViewById(R.id.progressBar);
        emailTextInputLayout = findViewById(R.id.emailTextInputLayout);
        emailEditText = findViewById(R.id.emailEditText);
        passwordTextInputLayout = findViewById(R.id.passwordTextInputLayout);
        passwordEditText = findViewById(R.id.passwordEditText);
        passwordEditText.setOnEditorActionListener(onEditorActionListener);

        TextView licenseAgreementTextView = findViewById(R.id.licenseAgreementTextView);
        String text = licenseAgreementTextView.getText().toString();
        final int start = text.indexOf("#");
        final int finish = text.lastIndexOf("#");
        // the text between the '#' markers becomes a link to the terms of use
        if (start != -1 && finish != -1) {
            final SpannableString spannableString = new SpannableString(text.replace("#", ""));
            final ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Urls.openTermsOfUse(RegisterActivity.this);
                }
            };
            // With "a #bc# d", start is 2 and finish is 5; the stripped text "a bc d" gets a span
            // from 2 to 4 covering "bc", because removing the first marker moves the closing
            // position back by one.
            spannableString.setSpan(clickableSpan, start, finish - 1, 0);

            licenseAgreementTextView.setText(spannableString);
            // Needed for taps on the span to reach its onClick.
            licenseAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }


        findViewById(R.id.registerButton).setOnClickListener(clickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Added on each resume and removed in onPause, so one copy of each watcher is attached
        // while the screen is visible.
        emailEditText.addTextChangedListener(emailTextWatcher);
        passwordEditText.addTextChangedListener(passwordTextWatcher);

        // Shows the form again whenever the screen returns to the front.
        unblockUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        emailEditText.removeTextChangedListener(emailTextWatcher);
        passwordEditText.removeTextChangedListener(passwordTextWatcher);
    }

    /**
     * Plain start with no request code, so the RESULT_OK set on success is not delivered to the
     * starter.
     */
    public static void startActivity(Context context) {
        final Intent intent = new Intent(context, RegisterActivity.class);
        context.startActivity(intent);
    }

    /**
     * Used by LoginActivity with its own request code.
     */
    public static void startActivityForResult(Activity activity, int requestCode) {
        final Intent intent = new Intent(activity, RegisterActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    private void register() {
        final String email = emailEditText.getText().toString().trim();

        // The email is validated before the password, so only the first problem found is reported.
        if (!PatternsExtension.isValidEmail(email)) {
            emailEditText.requestFocus();
            emailTextInputLayout.setError(getString(R.string.please_enter_a_valid_email_address));
            return;
        }

        // A password of only spaces is treated as empty, and the trimmed value is sent.
        final String password = passwordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            passwordEditText.requestFocus();
            passwordTextInputLayout.setError(getString(R.string.please_enter_your_password));
            return;
        }

        // The form stays hidden until a register event, a failure event or the next resume.
        blockUi();
        App.getAuthManager().register(email, password);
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
     * Main-thread delivery lets the screen finish directly; the result carries no extras.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterEvent(AuthManager.RegisterEvent event) {
        setResult(RESULT_OK);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterFailedEvent(AuthManager.RegisterFailedEvent event) {
        unblockUi();
        // Two codes share one email message, one code gets another, and every other code shows a
        // generic failure on the email field without moving focus.
        switch (event.errorCode) {
            case 532:
                emailEditText.requestFocus();
                emailTextInputLayout.setError(getString(R.string.username_exist));
                break;
            case 530:
            case 531:
                emailEditText.requestFocus();
                emailTextInputLayout.setError(getString(R.string.email_is_not_valid));
                break;
            default:
                emailTextInputLayout.setError(getString(R.string.registration_failed));
                break;
        }
    }
}
