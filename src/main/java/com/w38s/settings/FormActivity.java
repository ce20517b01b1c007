package com.w38s.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.onyizreload.w38s.R;
import com.w38s.BaseActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.ErrorDialog;
import app.web.ApiClient;
import app.web.ToastHelper;

/**
 * The base of the account's small forms (profile, PINs, password, verifications) on
 * account_form_activity: a message, an image, up to four fields, a second button and the submit button.
 */
public class FormActivity extends BaseActivity {
    protected TextView message;
    protected MaterialButton button, button2;

    public interface Done { void run(JSONObject json) throws JSONException; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_form_activity);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        message = findViewById(R.id.message);
        button = findViewById(R.id.button);
        button2 = findViewById(R.id.button2);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /** Shows field n (1 to 4) with its hint and input type. */
    protected TextInputEditText field(int n, int hint, int inputType) {
        TextInputLayout layout = findViewById(new int[]{R.id.field1, R.id.field2, R.id.field3, R.id.field4}[n - 1]);
        layout.setVisibility(View.VISIBLE);
        layout.setHint(getString(hint));
        TextInputEditText input = (TextInputEditText) layout.getEditText();
        input.setInputType(inputType);
        return input;
    }

    protected static String text(TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    /** Shows the error under the field, or clears it when null; true when clear. */
    protected boolean check(TextInputEditText input, Integer error) {
        ((TextInputLayout) input.getParent().getParent()).setError(error == null ? null : getString(error));
        return error == null;
    }

    /**
     * Posts the fields with the base params. A success shows the server's message and runs done;
     * a refusal or a network error shows ErrorDialog. The button is disabled meanwhile.
     */
    protected void submit(MaterialButton submitButton, String resource, Map<String, String> fields, Done done) {
        Map<String, String> params = appPreferences.buildRequestParams();
        params.putAll(fields);
        submitButton.setEnabled(false);
        new ApiClient(this).fetch(appPreferences.buildApiUrl(resource), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                submitButton.setEnabled(true);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        ToastHelper.makeCustomToast(context, json.optString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_SUCCESS).show();
                        done.run(json);
                    } else {
                        ErrorDialog.showError(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showError(context, getString(R.string.cannot_verify_request), false);
                }
            }

            @Override
            public void onError(String errorMessage) {
                submitButton.setEnabled(true);
                ErrorDialog.showError(context, errorMessage, false);
            }
        });
    }
}
