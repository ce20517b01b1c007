/*
 * Checks both fields locally, then posts them with the common request parameters to the "login"
 * endpoint. The login button is disabled while the request runs and re-enabled in both callbacks,
 * so it cannot be tapped again mid-request. On success the username and token are stored as the
 * server returns them and the PIN is cleared. The app then restarts at StartupActivity in a fresh
 * task. Any failure keeps the user on this screen and shows an error dialog.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.onyizreload.w38s.R;

import java.util.Map;

import app.dialog.ErrorDialog;
import app.web.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen: posts "login" and, on success, stores the username and token and goes through
 * StartupActivity to the home screen. RegisterActivity prefills the form with the new account.
 */
public class LoginActivity extends BaseActivity {
    TextInputEditText usernameInput, passwordInput;
    MaterialButton loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        // An "animation" extra of "right" plays the slide-from-right transition. Any other value
        // keeps the default transition.
        if ("right".equals(getIntent().getStringExtra("animation"))) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        loginButton = findViewById(R.id.button);
        // Only fields whose extra is present are prefilled.
        if (getIntent().hasExtra("username")) usernameInput.setText(getIntent().getStringExtra("username"));
        if (getIntent().hasExtra("password")) passwordInput.setText(getIntent().getStringExtra("password"));
        loginButton.setOnClickListener(v -> login());
        findViewById(R.id.btn_register).setOnClickListener(v -> startActivity(new Intent(context, RegisterActivity.class)));
        findViewById(R.id.forgot_password).setOnClickListener(v -> startActivity(new Intent(context, PasswordActivity.class)));
    }

    private void login() {
        // The username is trimmed but the password is used exactly as typed, so spaces in it
        // count.
        String username = usernameInput.getText() != null ? usernameInput.getText().toString().trim() : "";
        String password = passwordInput.getText() != null ? passwordInput.getText().toString() : "";
        ((TextInputLayout) usernameInput.getParent().getParent()).setError(username.isEmpty() ? getString(R.string.error_field_empty).replace("{FIELD}", getString(R.string.username)) : null);
        ((TextInputLayout) passwordInput.getParent().getParent()).setError(password.isEmpty() ? getString(R.string.error_field_empty).replace("{FIELD}", getString(R.string.password)) : null);
        // Both errors are set before this check, so two empty fields are flagged together and a
        // filled field has any old error cleared. The input's grandparent is its TextInputLayout,
        // because that layout wraps the edit text in an inner frame.
        if (username.isEmpty() || password.isEmpty()) return;

        loginButton.setEnabled(false);
        Map<String, String> params = appPreferences.buildRequestParams();
        params.put("username", username);
        params.put("password", password);
        new ApiClient(this).fetch(appPreferences.buildApiUrl("login"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Re-enabled before parsing, so the user can retry whatever the outcome.
                loginButton.setEnabled(true);
                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.getBoolean("success")) {
                        JSONObject results = jo.getJSONObject("results");
                        // The username stored is the server's, not the typed text.
                        appPreferences.setUsername(results.getString("username"));
                        appPreferences.setToken(results.getString("token"));
                        // A new sign-in replaces the app PIN, as the forgot-PIN dialog promises.
                        appPreferences.setPinApp("");
                        // CLEAR_TASK with NEW_TASK removes every activity in the task, so Back
                        // cannot return to this screen.
                        startActivity(new Intent(context, StartupActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                        finish();
                    } else {
                        ErrorDialog.showError(context, jo.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // A malformed reply shows a fixed message rather than the parser's text.
                    ErrorDialog.showError(context, getString(R.string.cannot_verify_request), false);
                }
            }

            @Override
            public void onError(String errorMessage) {
                loginButton.setEnabled(true);
                ErrorDialog.showError(context, errorMessage, false);
            }
        });
    }
}
