package verification;

/** Stand-in for the reCAPTCHA service's failure (see captcha.CaptchaVerifier): verification could not be done. */
public class VerificationException extends Exception {
    public VerificationException(String message) {
        super(message);
    }
}
