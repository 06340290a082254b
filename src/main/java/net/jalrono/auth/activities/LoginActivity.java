/*
 * Signs in with an email and password: input is checked locally, then the auth manager's login is
 * called while a progress view replaces the form. The outcome arrives as EventBus events. Success
 * finishes with RESULT_OK; failure restores the form and marks the field the error code points to.
 * From here the user can open RegisterActivity for a result, and a successful registration closes
 * this screen too, or open the forgot-password page. Each text watcher is attached between
 * onResume and onPause and clears the error on its own field.
 */
package net.jalrono.auth.activities;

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
import net.jalrono.auth.AuthManager;
import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.base.utils.Keyboard;
import net.jalrono.base.utils.PatternsExtension;
import net.jalrono.base.utils.SimpleTextWatcher;
import net.jalrono.base.utils.Urls;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseToolbarActivity {
    /**
     * Private code matched in onActivityResult; other request codes and non-OK results are
     * ignored.
     */
    private static final int REGISTER_REQUEST_CODE = 1601;

    private View contentLayout;
    private TextInputLayout emailTextInputLayout;
    private EditText emailEditText;
    private TextInputLayout passwordTextInputLayout;
    private EditText passwordEditText;
    private View progressBar;

    /**
     * One listener for the three clickable views, dispatched by view id.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.loginButton:
                    login();
                    break;
                case R.id.registerButton:
                    RegisterActivity.startActivityForResult(LoginActivity.this, REGISTER_REQUEST_CODE);
                    break;
                case R.id.forgotPasswordTextView:
                    Urls.openForgotPasswordPage(LoginActivity.this);
                    break;
            }
        }
    };

    /**
     * Attached only to the password field, so Done on the last field submits; other actions return
     * false and keep default handling.
     */
    private final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    Keyboard.hideKeyboard(LoginActivity.this);
                    login();
                    return true;
            }
            return false;
        }
    };

    /**
     * Each watcher clears only its own field's error, so a password error stays while the email is
     * edited.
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

    //region Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        contentLayout = findViewById(R.id.contentLayout);
        emailTextInputLayout = findViewById(R.id.emailTextInputLayout);
        emailEditText = findViewById(R.id.emailEditText);
        passwordTextInputLayout = findViewById(R.id.passwordTextInputLayout);
        passwordEditText = findViewById(R.id.passwordEditText);
        passwordEditText.setOnEditorActionListener(onEditorActionListener);

        findViewById(R.id.forgotPasswordTextView).setOnClickListener(onClickListener);
        findViewById(R.id.loginButton).setOnClickListener(onClickListener);
        findViewById(R.id.registerButton).setOnClickListener(onClickListener);

        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    protected void onResume() {
        super.onResume();

        emailEditText.addTextChangedListener(emailTextWatcher);
        passwordEditText.addTextChangedListener(passwordTextWatcher);

        // Resuming always shows the form, including after a return from RegisterActivity with a
        // non-OK result.
        unblockUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Matches the adds in onResume, so watchers are not registered twice after another resume.
        emailEditText.removeTextChangedListener(emailTextWatcher);
        passwordEditText.removeTextChangedListener(passwordTextWatcher);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REGISTER_REQUEST_CODE:
                    // A successful registration closes this screen as well, with the same result
                    // as a login.
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }
    //endregion

    public static void startActivity(Context context) {
        final Intent intent = new Intent(context, LoginActivity.class);
        // App starts it from the application context when a renewal needs a manual login.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Used by AliasActivity; the caller's request code is passed through, and this screen only
     * ever sets RESULT_OK with no data.
     */
    public static void startActivityForResult(Activity activity, int requestCode) {
        final Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    private void login() {
        // The email is checked first, so when the email is invalid and the password is empty, only
        // the email error is shown.
        final String email = emailEditText.getText().toString().trim();

        if (!PatternsExtension.isValidEmail(email)) {
            emailEditText.requestFocus();
            emailTextInputLayout.setError(getString(R.string.please_enter_a_valid_email_address));
            return;
        }

        // Trimmed before the empty check, so a password of only spaces counts as empty, and the
        // trimmed value is what gets sent.
        final String password = passwordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            passwordEditText.requestFocus();
            passwordTextInputLayout.setError(getString(R.string.please_enter_your_password));
            return;
        }

        // The form stays hidden until a login event, a failure event or a resume.
        blockUi();
        App.getAuthManager().login(email, password);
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
     * Delivered on the main thread, so the screen finishes directly; the caller sees RESULT_OK
     * with no extras.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(AuthManager.LoginEvent event) {
        setResult(RESULT_OK);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginFailedEvent(AuthManager.LoginFailedEvent event) {
        unblockUi();
        // Two codes mark the email field and one marks the password field, each moving focus
        // there; unknown codes show a generic sign-in error on the email field without moving
        // focus.
        switch (event.errorCode) {
            case 533:
                emailEditText.requestFocus();
                emailTextInputLayout.setError(getString(R.string.user_not_found));
                break;
            case 534:
                emailEditText.requestFocus();
                emailTextInputLayout.setError(getString(R.string.your_account_banned));
                break;
            case 535:
                passwordEditText.requestFocus();
                passwordTextInputLayout.setError(getString(R.string.incorrect_password));
                break;
            default:
                emailTextInputLayout.setError(getString(R.string.sign_in_failed));
                break;
        }
    }
}
