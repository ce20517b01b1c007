package v6;

/**
 * Stand-in for the app's string decoder: it decodes nothing. The server address comes from the
 * Java system property "w38s.server" (default http://127.0.0.1:8765, the server stand-in).
 */
public final class CryptoUtil {
    private CryptoUtil() {}

    public static String decrypt(String salt, String secretKey) {
        return System.getProperty("w38s.server", "http://127.0.0.1:8765");
    }
}
