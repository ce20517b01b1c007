/*
 * Builds a four-field profile form with FormActivity's field helper. The fields are filled either
 * from the `account` extra or from an "account_details" request. Submitting sends the four values,
 * with the phone passed through normalizePhone. On a successful reply it opens AccountActivity
 * with CLEAR_TOP, which closes any screens above an existing AccountActivity, and finishes this
 * one.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;

import com.google.android.material.textfield.TextInputEditText;
import com.onyizreload.w38s.R;
import com.w38s.settings.FormActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.ErrorDialog;
import app.settings2.Account;
import app.web.ApiClient;

/**
 * Edits the name, email, phone and address of the `account` extra (loaded from the server when a
 * link opens the screen without it) and sends them to "update-profile". The account screen is
 * then opened afresh, showing the stored profile.
 */
public class EditProfileActivity extends FormActivity {
    TextInputEditText name, email, phone, address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.edit_profile);
        name = field(1, R.string.name, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        email = field(2, R.string.email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        phone = field(3, R.string.phone_number, InputType.TYPE_CLASS_PHONE);
        address = field(4, R.string.address, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        Account account = (Account) getIntent().getSerializableExtra("account");
        // Without the extra, the fields stay empty until the request answers.
        if (account != null) fill(account);
        else loadAccount();
        // The values are read when the button is tapped. Map.of rejects null values, so text() has
        // to return a non-null string for each field.
        button.setOnClickListener(v -> submit(button, "update-profile", Map.of("name", text(name), "email", text(email),
                "phone", normalizePhone(text(phone)), "address", text(address)), json -> {
            startActivity(new Intent(context, AccountActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }));
    }

    private void fill(Account account) {
        name.setText(account.getName());
        email.setText(account.getEmail());
        phone.setText(account.getPhone());
        address.setText(account.getAddress());
    }

    private void loadAccount() {
        Map<String, String> params = appPreferences.buildRequestParams();
        params.put("requests[0]", "account_details");
        new ApiClient(this).fetch(appPreferences.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Account.fromJson reads the nested account_details results. A missing key
                    // throws JSONException, which the catch below handles.
                    if (json.getBoolean("success")) fill(Account.fromJson(json.getJSONObject("account_details").getJSONObject("results")));
                    else ErrorDialog.showError(context, json.getString("message"), true);
                } catch (JSONException e) {
                    ErrorDialog.showError(context, String.valueOf(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String errorMessage) {
                ErrorDialog.showError(context, errorMessage, false);
            }
        });
    }
}
