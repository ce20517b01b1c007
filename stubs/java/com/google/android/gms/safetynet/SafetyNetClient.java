package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for SafetyNet reCAPTCHA, a verification service of Google's that is not rebuilt. Every
 * verification answers that the service is unavailable: the task fails with an ApiException.
 */
public final class SafetyNetClient {
    private static final String UNAVAILABLE = "reCAPTCHA service unavailable";

    SafetyNetClient() {}

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, UNAVAILABLE)));
    }
}
