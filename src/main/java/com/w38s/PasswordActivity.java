/*
 * Checks that the username-or-email field is not blank after trimming, then posts it with the
 * common request parameters to "forgot-password". The button stays disabled while the request runs
 * and is re-enabled in both callbacks. A successful reply shows the server's message as a long
 * success toast and closes the screen. A refusal or an unreadable reply shows an error dialog and
 * keeps the form open.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.onyizreload.w38s.R;

import java.util.Map;

import app.dialog.ErrorDialog;
import app.web.ApiClient;
import app.web.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forgot password: sends the username or email to "forgot-password" and shows the server's answer.
 */
public class PasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_activity);
        TextInputEditText usernameInput = findViewById(R.id.username);
        MaterialButton button = findViewById(R.id.button);
        button.setOnClickListener(v -> {
            String username = usernameInput.getText() != null ? usernameInput.getText().toString().trim() : "";
            ((TextInputLayout) usernameInput.getParent().getParent()).setError(username.isEmpty() ? getString(R.string.error_field_empty).replace("{FIELD}", getString(R.string.username_or_email)) : null);
            // Blank input flags an error under the field, and any other input clears it.
            if (username.isEmpty()) return;
            button.setEnabled(false);
            Map<String, String> params = appPreferences.buildRequestParams();
            params.put("username", username);
            // Here `this` is the activity, because a lambda does not create its own `this`.
            new ApiClient(this).fetch(appPreferences.buildApiUrl("forgot-password"), params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    button.setEnabled(true);
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("success")) {
                            ToastHelper.makeCustomToast(context, jo.getString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_SUCCESS).show();
                            // Finishing right after show() still leaves the message visible,
                            // because a toast outlives its activity.
                            finish();
                        } else {
                            ErrorDialog.showError(context, jo.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        // Any malformed reply gets the same fixed message instead of the parser's
                        // text.
                        ErrorDialog.showError(context, getString(R.string.cannot_verify_request), false);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    button.setEnabled(true);
                    ErrorDialog.showError(context, errorMessage, false);
                }
            });
        });
    }
}
