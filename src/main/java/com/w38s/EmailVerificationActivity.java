package com.w38s;

/**
 * Verifies the email address the same way as PhoneVerificationActivity: a code sent to it, then checked.
 */
public class EmailVerificationActivity extends PhoneVerificationActivity {

    @Override
    protected String type() {
        return "email";
    }
}
