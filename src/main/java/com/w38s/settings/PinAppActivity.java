/*
 * Keeps an app PIN on the device only, through the app preferences, where an empty stored value
 * means no PIN is set. A new PIN must be 4 to 6 digits and match its confirmation. When a PIN
 * already exists, a current-PIN field and a remove button appear, and both saving and removing
 * require the typed current PIN to equal the stored one. save stores the value, shows a success
 * toast and closes the screen.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.onyizreload.w38s.R;

import app.web.ToastHelper;

/**
 * Sets, changes or removes the app PIN that StartupActivity asks for. It is kept on the device
 * only (AppPreferences.setPinApp); changing or removing it takes the current PIN.
 */
public class PinAppActivity extends FormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pin_app);
        int pinType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        // With no stored PIN, current stays null and the remove button stays hidden, so the save
        // check below skips the current-PIN test.
        boolean hasPin = !appPreferences.getPinApp().isEmpty();
        TextInputEditText current = hasPin ? field(1, R.string.current_pin, pinType) : null;
        TextInputEditText newPin = field(2, R.string.new_pin, pinType);
        TextInputEditText confirm = field(3, R.string.confirm_pin, pinType);
        if (hasPin) {
            button2.setVisibility(View.VISIBLE);
            button2.setText(R.string.remove_pin);
            button2.setOnClickListener(v -> {
                if (check(current, text(current).equals(appPreferences.getPinApp()) ? null : R.string.pin_wrong)) save("", R.string.pin_app_removed);
            });
        }
        button.setOnClickListener(v -> {
            // The checks run left to right and stop at the first failure. For example, "12345"
            // passes \d{4,6}, while "123" and "1234567" do not.
            if ((current == null || check(current, text(current).equals(appPreferences.getPinApp()) ? null : R.string.pin_wrong))
                    && check(newPin, text(newPin).matches("\\d{4,6}") ? null : R.string.pin_length)
                    && check(confirm, text(confirm).equals(text(newPin)) ? null : R.string.pin_mismatch)) {
                save(text(newPin), R.string.pin_app_saved);
            }
        });
    }

    /**
     * Removal passes an empty string, which hasPin reads as no PIN the next time this screen
     * opens.
     */
    private void save(String pin, int done) {
        appPreferences.setPinApp(pin);
        ToastHelper.makeCustomToast(context, getString(done), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
        finish();
    }
}
