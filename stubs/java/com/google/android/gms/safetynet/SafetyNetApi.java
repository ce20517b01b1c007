package com.google.android.gms.safetynet;

/** Stand-in for the SafetyNet reCAPTCHA result type (see SafetyNetClient); no result is ever made. */
public interface SafetyNetApi {
    final class RecaptchaTokenResponse {
        private RecaptchaTokenResponse() {}

        public String getTokenResult() {
            return null;
        }
    }
}
