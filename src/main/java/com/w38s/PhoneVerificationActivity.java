/*
 * Builds the phone verification form on FormActivity's layout. It reads the target number from the
 * verification_data extra, shows it in the message and adds one numeric code field. Both buttons
 * go through FormActivity.submit, which disables the tapped button during the request. The second
 * button asks the server to send a code and then focuses the code field. The main button posts the
 * typed code and closes the screen on success.
 */
package com.w38s;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;
import com.onyizreload.w38s.R;
import com.w38s.settings.FormActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies the phone number of the `verification_data` extra (VerificationsActivity's results):
 * "send-verification" has the server send a code to it, "verify" checks the code typed.
 */
public class PhoneVerificationActivity extends FormActivity {

    /** The item of verification_data.verifications this screen verifies. */
    protected String type() {
        return "phone";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.verifications);
        String data;
        // A missing extra or any missing key along the path falls back to an empty string, so the
        // message still shows without a number.
        try {
            data = new JSONObject(getIntent().getStringExtra("verification_data"))
                    .getJSONObject("verifications").getJSONObject(type()).getString("data");
        } catch (JSONException | NullPointerException e) {
            data = "";
        }
        message.setText(getString(R.string.verification_code_message, data));
        // The code field is field 1, the first of FormActivity's four slots, and it takes digits
        // only.
        TextInputEditText code = field(1, R.string.verification_code, InputType.TYPE_CLASS_NUMBER);
        button2.setVisibility(View.VISIBLE);
        button2.setText(R.string.send_code);
        button2.setOnClickListener(v -> submit(button2, "send-verification", Map.of("type", type()), json -> code.requestFocus()));
        button.setText(R.string.verify);
        // The code is read when the button is tapped, not when the listener is built, so the
        // latest text is sent. An empty field posts an empty code, because text() never returns
        // null.
        button.setOnClickListener(v -> submit(button, "verify", Map.of("type", type(), "code", text(code)), json -> finish()));
    }
}
