package com.w38s.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.onyizreload.w38s.R;

import java.util.Map;

/**
 * Changes the transaction PIN that orders and PIN-verified settings send: the current PIN, the new
 * one and its confirmation. "Forgot PIN" leads to EditPinActivity, which asks for the account
 * password instead of the current PIN.
 */
public class PinTrxActivity extends FormActivity {

    /** True where the account password stands for the forgotten PIN. */
    protected boolean forgotPin() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(forgotPin() ? R.string.reset_pin_message : R.string.pin_trx);
        int pinType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        TextInputEditText current = forgotPin()
                ? field(1, R.string.account_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                : field(1, R.string.current_pin, pinType);
        TextInputEditText newPin = field(2, R.string.new_pin, pinType);
        TextInputEditText confirm = field(3, R.string.confirm_pin, pinType);
        if (!forgotPin()) {
            button2.setVisibility(View.VISIBLE);
            button2.setText(R.string.forgot_pin);
            button2.setOnClickListener(v -> {
                startActivity(new Intent(context, EditPinActivity.class));
                finish();
            });
        }
        button.setOnClickListener(v -> {
            if (!check(confirm, text(confirm).equals(text(newPin)) ? null : R.string.pin_mismatch)) return;
            submit(button, "change-pin", Map.of(forgotPin() ? "password" : "pin", text(current), "new_pin", text(newPin)),
                    json -> finish());
        });
    }
}
