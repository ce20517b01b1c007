package captcha;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for SafetyNet reCAPTCHA, a verification service of Google's that is not rebuilt. Every
 * verification answers that the service is unavailable: the task fails with a VerificationException.
 */
public final class CaptchaVerifier {
    private static final String UNAVAILABLE = "reCAPTCHA service unavailable";

    private CaptchaVerifier() {}

    public static CaptchaVerifier create(Context context) {
        return new CaptchaVerifier();
    }

    public static CaptchaVerifier getClient(Context context) {
        return new CaptchaVerifier();
    }

    public Task<CaptchaApi.VerificationResult> verify(String siteKey) {
        return Tasks.forException(new verification.VerificationException(UNAVAILABLE));
    }

    public Task<Verification.VerificationResult> verifyWithRecaptcha(String siteKey) {
        return Tasks.forException(new errors.VerificationException(UNAVAILABLE));
    }
}
