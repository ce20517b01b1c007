package captcha;

/** Stand-in for the SafetyNet reCAPTCHA result type (see CaptchaVerifier); no result is ever made. */
public interface Verification {
    interface VerificationResult {
        String getTokenResult();
    }
}
