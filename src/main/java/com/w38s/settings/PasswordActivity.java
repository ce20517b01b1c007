/*
 * Lets the user change the account password from three masked text fields. Once the confirmation
 * equals the new password, it sends the current, new and confirmation values to the server's
 * "change-password" call and passes finish as the callback for the answer.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.text.InputType;

import com.google.android.material.textfield.TextInputEditText;
import com.onyizreload.w38s.R;

import java.util.Map;

/**
 * Changes the account password: the current one, the new one and its confirmation.
 */
public class PasswordActivity extends FormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.change_password);
        int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        TextInputEditText current = field(1, R.string.current_password, type);
        TextInputEditText newPassword = field(2, R.string.new_password, type);
        TextInputEditText confirm = field(3, R.string.confirm_password, type);
        button.setOnClickListener(v -> {
            // Only the match between the confirmation and the new password is tested here. check
            // gets null for a match or the mismatch message otherwise, and a false result stops
            // before anything is sent.
            if (!check(confirm, text(confirm).equals(text(newPassword)) ? null : R.string.password_mismatch)) return;
            submit(button, "change-password", Map.of("password", text(current), "new_password", text(newPassword),
                    "confirm_password", text(confirm)), json -> finish());
        });
    }
}
