/*
 * Signs a user in with email and password through the app's auth manager and reports success to
 * its caller with RESULT_OK. Submitting from the login button or the password field's Done action
 * checks both fields locally, swaps the form for a progress bar and calls login. An EventBus event
 * then either finishes the screen with RESULT_OK or restores the form with an error on the
 * relevant field. A register button opens RegisterActivity for a result, and its success is passed
 * up as if this screen had logged in. This means callers such as AliasActivity see one outcome
 * from both paths.
 */
package net.jalrono.auth.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import net.jalrono.App;
import net.jalrono.R;
import net.jalrono.auth.events.LoginFailedEvent;
import net.jalrono.auth.events.LoginSuccessEvent;
import net.jalrono.ui.BaseToolbarActivity;
import net.jalrono.utils.EmailValidator;
import net.jalrono.utils.InputUtils;
import net.jalrono.utils.Navigator;
import net.jalrono.utils.SimpleTextWatcher;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseToolbarActivity {
    private View contentLayout;
    private TextInputLayout emailLayout;
    private EditText emailEditText;
    private TextInputLayout passwordLayout;
    private EditText passwordEditText;
    private View progressBar;

    /**
     * Use this when the caller needs to learn of success; start opens the same screen with no
     * result returned to anyone.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.registerButton:
                    RegisterActivity.startForResult(LoginActivity.this, 1601);
                    break;
                case R.id.loginButton:
                    submitLogin();
                    break;
                // The forgot-password text view shares this listener, so its id must stay handled
                // here for the link to work.
                case R.id.forgotPasswordTextView:
                    Navigator.openForgotPassword(LoginActivity.this);
                    break;
            }
        }
    };

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputUtils.hideKeyboard(LoginActivity.this);
                submitLogin();
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Checks run in order, email before password, so each submit gives focus and an error to the
     * first failing field only. The password is trimmed too, so one made only of spaces counts as
     * empty.
     */
    private void submitLogin() {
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
        // Hides the form so the request cannot be sent twice; the form returns on a failure event
        // or onResume.
        showProgress();
        App.getAuthManager().login(email, password);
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
        // 1601 must match the request code given to RegisterActivity above. A successful
        // registration closes this screen as well, with the same result as a login.
        if (resultCode == RESULT_OK && requestCode == 1601) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        contentLayout = findViewById(R.id.contentLayout);

        emailLayout = findViewById(R.id.emailTextInputLayout);
        emailEditText = findViewById(R.id.emailEditText);
        passwordLayout = findViewById(R.id.passwordTextInputLayout);
        passwordEditText = findViewById(R.id.passwordEditText);
        // Only the password field submits on Done; the email field has no editor listener.
        passwordEditText.setOnEditorActionListener(editorActionListener);

        findViewById(R.id.forgotPasswordTextView).setOnClickListener(buttonClickListener);
        findViewById(R.id.loginButton).setOnClickListener(buttonClickListener);
        findViewById(R.id.registerButton).setOnClickListener(buttonClickListener);

        progressBar = findViewById(R.id.progressBar);
    }

    /**
     * Delivered on the main thread. The result is set before finish() so the caller's
     * onActivityResult receives RESULT_OK.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginSuccessEvent e) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Restores the form and maps the server's code to a field error. 533 user not found and 534
     * banned go on the email field, while 535 incorrect password goes on the password field. Any
     * other code shows a generic sign-in failure on the email field without moving focus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginFailedEvent(LoginFailedEvent e) {
        hideProgress();
        switch (e.errorCode) {
            case 534:
                emailEditText.requestFocus();
                emailLayout.setError(getString(R.string.your_account_banned));
                break;
            case 535:
                passwordEditText.requestFocus();
                passwordLayout.setError(getString(R.string.incorrect_password));
                break;
            case 533:
                emailEditText.requestFocus();
                emailLayout.setError(getString(R.string.user_not_found));
                break;
            default:
                emailLayout.setError(getString(R.string.sign_in_failed));
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume so each watcher is attached once while resumed; without the
        // removal, every resume would add another copy.
        emailEditText.removeTextChangedListener(emailWatcher);
        passwordEditText.removeTextChangedListener(passwordWatcher);
    }

    @Override
    protected void onResume() {
        super.onResume();
        emailEditText.addTextChangedListener(emailWatcher);
        passwordEditText.addTextChangedListener(passwordWatcher);
        // Makes the form visible whenever the screen resumes, even if an earlier submit left the
        // progress bar up.
        hideProgress();
    }

    /**
     * Each watcher clears only its own field's error on any edit, leaving an error on the other
     * field in place.
     */
    private final TextWatcher emailWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            emailLayout.setError(null);
        }
    };

    private final TextWatcher passwordWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            passwordLayout.setError(null);
        }
    };
}
