package com.w38s.settings;

/**
 * Sets a new transaction PIN when the current one is forgotten, with the account password.
 */
public class EditPinActivity extends PinTrxActivity {

    @Override
    protected boolean forgotPin() {
        return true;
    }
}
