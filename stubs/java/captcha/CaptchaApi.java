package captcha;

/** Stand-in for the SafetyNet reCAPTCHA result type (see CaptchaVerifier); no result is ever made. */
public interface CaptchaApi {
    interface VerificationResult {
        String getToken();
    }
}
