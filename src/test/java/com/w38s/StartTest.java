/*
 * Robolectric tests that drive the sign-in, password reset, startup, PIN gate, registration and
 * intro screens against the server that AppTest provides. They check stored preferences, dialogs,
 * field errors, toasts and which activity is started next. Each test launches a screen with
 * launch, acts on its views and then polls with waitFor or waitForNext, because answers arrive
 * asynchronously. Tests that need another server set the w38s.server system property, or replace
 * server with one started from an edited seed file; signIn and prefs hold the session that later
 * screens in the same test read.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mukesh.OtpView;
import com.onyizreload.w38s.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import app.web.ApiClient;
import server.StubServer;
import testing.AppTest;

public class StartTest extends AppTest {

    /**
     * Sets the text in one step without key events; id must name a TextView or subclass in a's
     * layout, else the cast throws.
     */
    private static void type(android.app.Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Returns an empty string when no dialog was shown, when the latest one is no longer showing,
     * or when it has no message view, so a waitFor comparing it with a message stays false until
     * that dialog is up instead of throwing.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static TextInputLayout layoutOf(android.app.Activity a, int id) {
        // Climbs two levels because Material's TextInputLayout places its edit text inside an
        // inner frame; a field nested any other way makes the cast fail.
        return (TextInputLayout) a.findViewById(id).getParent().getParent();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due, which is how
     * delayed UI steps such as clearing a wrong PIN are reached.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void signInStoresTheSessionAndStartsTheApp() {
        // The extras prefill both fields, so one click submits them without typing.
        LoginActivity login = launch(LoginActivity.class, new Intent().putExtra("username", "demo").putExtra("password", "demo123"));
        login.findViewById(R.id.button).performClick();
        waitForNext(login, StartupActivity.class);
        // Both the username and the token from the answer must be stored by the time
        // StartupActivity has been started.
        assertEquals("demo", prefs().getUsername());
        assertEquals("demo-token", prefs().getToken());
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() {
        LoginActivity login = launch(LoginActivity.class, new Intent().putExtra("username", "demo").putExtra("password", "salah"));
        login.findViewById(R.id.button).performClick();
        // The refusal shows the server's own message in a dialog, and the still empty token shows
        // that no session was stored.
        waitFor(() -> dialogText().equals("Username atau password salah"));
        assertEquals("", prefs().getToken());
    }

    @Test
    public void emptyFieldIsRefusedBeforeSending() {
        LoginActivity login = launch(LoginActivity.class, new Intent().putExtra("username", "demo"));
        login.findViewById(R.id.button).performClick();
        // Only the password extra was missing, so only that layout carries an error while the
        // username layout stays clear.
        assertEquals("Password tidak boleh kosong", layoutOf(login, R.id.password).getError().toString());
        assertNull(layoutOf(login, R.id.username).getError());
        assertTrue(login.findViewById(R.id.button).isEnabled()); // nothing was sent
    }

    @Test
    public void forgotPasswordLinkSendsTheRequestAndShowsTheAnswer() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.forgot_password).performClick();
        // The password screen is launched from the very intent the link started, as the app would
        // open it.
        PasswordActivity forgot = launch(PasswordActivity.class, waitForNext(login, PasswordActivity.class));
        forgot.findViewById(R.id.button).performClick();
        // The first click, with an empty field, is refused locally; the second sends the typed
        // address, and the screen finishes once the server answers, leaving a toast built on the
        // custom toast_text view.
        assertEquals("Username atau email tidak boleh kosong", layoutOf(forgot, R.id.username).getError().toString());
        type(forgot, R.id.username, "demo@example.com");
        forgot.findViewById(R.id.button).performClick();
        waitFor(forgot::isFinishing);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertTrue(toast.getText().toString().startsWith("Password baru telah dikirim"));
    }

    @Test
    public void startWithSessionReachesHomeAndKeepsTheCachedRegions() {
        signIn("demo", "demo-token");
        waitForNext(launch(StartupActivity.class, new Intent()), HomeActivity.class);
        // The counts match what the server returns for the demo session on the first start.
        assertEquals(7, prefs().getProducts().size());
        assertEquals(3, prefs().getRegions().size());
        // The second start asks no regions (they are cached) and must not lose them.
        waitForNext(launch(StartupActivity.class, new Intent()), HomeActivity.class);
        assertEquals(3, prefs().getRegions().size());
    }

    @Test
    public void splashImageShowsAndOpensHomeWhileCollectionRuns() throws Exception {
        // asked signals that the image request reached the handler; release holds the response
        // back until the test lets it go, so the image is still downloading while startup goes on.
        CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", ex -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Each request gets a freshly encoded 4x4 black PNG.
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
            try {
                asked.countDown();
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        images.start();
        // The default seed gains a splash_screen entry pointing at the local image server.
        JSONObject seed = new JSONObject(Files.readString(Path.of("stubs/server/seed.json")));
        seed.put("splash_screen", new JSONObject().put("image_url", "http://127.0.0.1:" + images.getAddress().getPort() + "/splash.png")
                .put("timeout", 0).put("expired", 0));
        Path seedFile = Files.createTempFile("seed", ".json");
        Files.writeString(seedFile, seed.toString());
        // The server is restarted from the edited seed on a free port, and w38s.server points the
        // app at its new base URL before the session is stored.
        server.stop();
        server = StubServer.start(0, seedFile.toString());
        System.setProperty("w38s.server", server.baseUrl());
        signIn("demo", "demo-token");
        try {
            StartupActivity start = launch(StartupActivity.class, new Intent());
            // Goes on only once the app has asked for the image, so the held download overlaps the
            // rest of startup.
            waitFor(() -> asked.getCount() == 0);
            for (int i = 0; i < 3; i++) System.gc(); // while the image downloads
            release.countDown();
            // The array carries the intent found inside the lambda out to the test, since a lambda
            // may only capture effectively final locals.
            Intent[] next = new Intent[1];
            waitFor(() -> {
                idle(100); // Picasso hands on its results in timed batches
                return (next[0] = shadowOf(start).getNextStartedActivity()) != null;
            });
            // Once the image is released, Home is started while the splash layout is still
            // visible.
            assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
            assertEquals(View.VISIBLE, start.findViewById(R.id.splashLayout).getVisibility());
        } finally {
            images.stop(0);
        }
    }

    @Test
    public void apiClientAnswersOnlyItsOwnHostsChallengesAndKeepsARenewedToken() throws Exception {
        signIn("demo", "demo-token");
        // Records every Authorization header this other server receives, as "null" when a request
        // had none.
        List<String> sent = new ArrayList<>();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            sent.add(String.valueOf(auth));
            // Without credentials the handler answers 401 with a Basic challenge and a failing
            // body; with any credentials it answers 200 carrying new_token.
            byte[] body = (auth == null ? "{\"success\":false}" : "{\"success\":true,\"new_token\":\"renewed\"}").getBytes();
            if (auth == null) ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"api\"");
            ex.sendResponseHeaders(auth == null ? 401 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        String otherUrl = "http://127.0.0.1:" + other.getAddress().getPort();
        // A bare activity is enough to give ApiClient its context.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> answers = new ArrayList<>();
        ApiClient.ApiCallback callback = new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                answers.add(response);
            }

            @Override
            public void onError(String errorMessage) {
                answers.add(errorMessage);
            }
        };
        try {
            // At first the URL belongs to a host other than the configured w38s.server.
            new ApiClient(screen).fetch(otherUrl + "/api/v2/get", prefs().buildRequestParams(), callback);
            // One answer reaches the callback and the handler saw a single request, so the client
            // did not retry with credentials.
            waitFor(() -> answers.size() == 1);
            assertEquals(List.of("null"), sent); // another host's challenge gets no credentials
            System.setProperty("w38s.server", otherUrl); // now it is the app's own server
            // Now the same host is the configured server: the first request again goes without
            // credentials, the retry recorded as sent.get(2) carries Basic credentials, and the
            // token in the 200 answer replaces the stored one.
            new ApiClient(screen).fetch(prefs().buildApiUrl("get"), prefs().buildRequestParams(), callback);
            waitFor(() -> answers.size() == 2);
            assertTrue(sent.get(2).startsWith("Basic "));
            assertEquals("renewed", prefs().getToken());
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void notificationExtrasOpenTheirScreen() {
        signIn("demo", "demo-token");
        // The transaction_id extra arrives as the string "2" and must reach the details screen as
        // the int extra id, 2.
        Intent next = waitForNext(launch(StartupActivity.class, new Intent().putExtra("transaction_id", "2")), TransactionDetailsActivity.class);
        assertEquals(2, next.getIntExtra("id", 0));
    }

    @Test
    public void pinGateRefusesAWrongPinAndOpensOnTheRightOne() {
        signIn("demo", "demo-token");
        // With a PIN stored, startup shows the PIN layout instead of moving on.
        prefs().setPinApp("1234");
        StartupActivity start = launch(StartupActivity.class, new Intent());
        assertEquals(View.VISIBLE, start.findViewById(R.id.pinLayout).getVisibility());
        OtpView otp = start.findViewById(R.id.otp_view);
        // The mask button toggles whether the digits are shown, and its label turns to the hide
        // string.
        start.findViewById(R.id.maskButton).performClick();
        assertEquals(start.getString(R.string.hide), ((TextView) start.findViewById(R.id.maskButton)).getText().toString());
        // A wrong four-digit PIN shows the error at once; 600 ms later the field is cleared and
        // still no screen has been started.
        otp.setText("0000");
        assertEquals(View.VISIBLE, start.findViewById(R.id.error).getVisibility());
        idle(600);
        assertEquals("", otp.getText().toString());
        assertNull(shadowOf(start).getNextStartedActivity());
        // The right PIN opens Home after a short delay, covered by the 300 ms idle.
        otp.setText("1234");
        idle(300);
        waitForNext(start, HomeActivity.class);
    }

    @Test
    public void forgotPinLeadsToLoginAndCloseExits() {
        signIn("demo", "demo-token");
        prefs().setPinApp("1234");
        StartupActivity start = launch(StartupActivity.class, new Intent());
        // Forgot PIN opens an AlertDialog whose neutral button leads to Login.
        start.findViewById(R.id.forgot_pin).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitForNext(start, LoginActivity.class);
        // On a fresh launch the close button starts ExitActivity and finishes the startup screen;
        // ExitActivity finishes itself as soon as it starts.
        start = launch(StartupActivity.class, new Intent());
        start.findViewById(R.id.close).performClick();
        Intent exit = waitForNext(start, ExitActivity.class);
        assertTrue(start.isFinishing());
        assertTrue(launch(ExitActivity.class, exit).isFinishing());
    }

    @Test
    public void startWithoutAValidSessionGoesToLogin() {
        // Without any session startup goes to Login; with a token the server refuses it goes there
        // too, and the stored token is cleared.
        waitForNext(launch(StartupActivity.class, new Intent()), LoginActivity.class);
        signIn("demo", "stale-token");
        waitForNext(launch(StartupActivity.class, new Intent()), LoginActivity.class);
        assertEquals("", prefs().getToken());
    }

    @Test
    public void otherRefusalsOpenVerificationOrADialog() {
        // The server treats these accounts differently: baru is sent to verification, while blokir
        // gets a dialog whose neutral button leads to Login.
        signIn("baru", "baru-token");
        waitForNext(launch(StartupActivity.class, new Intent()), VerificationsActivity.class);
        signIn("blokir", "blokir-token");
        StartupActivity start = launch(StartupActivity.class, new Intent());
        // The dialog only appears after the server's answer, so the test waits until an
        // AlertDialog is showing before pressing its button.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitForNext(start, LoginActivity.class);
    }

    @Test
    public void unreachableServerOffersToGoOnWithCachedRegions() throws Exception {
        signIn("demo", "demo-token");
        // One cached region is enough for the screen to offer going on without the server.
        prefs().saveRegions(new JSONArray("[{\"id\":1,\"name\":\"DKI Jakarta\",\"cities\":[]}]"));
        // Port 1 on the loopback address is expected to refuse connections, so the startup
        // requests fail.
        System.setProperty("w38s.server", "http://127.0.0.1:1");
        StartupActivity start = launch(StartupActivity.class, new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button goes on to Home using the cached regions.
        waitForNext(start, HomeActivity.class);
    }

    @Test
    public void registerSendsTheFormAndOpensLoginPrefilled() {
        // A successful registration starts Login with the typed username and password as extras,
        // ready to submit.
        RegisterActivity register = launch(RegisterActivity.class, new Intent());
        type(register, R.id.username, "pengguna1");
        type(register, R.id.email, "pengguna1@example.com");
        type(register, R.id.phoneNumber, "6281234500000");
        type(register, R.id.password, "rahasia1");
        register.findViewById(R.id.button).performClick();
        Intent next = waitForNext(register, LoginActivity.class);
        assertEquals("pengguna1", next.getStringExtra("username"));
        assertEquals("rahasia1", next.getStringExtra("password"));
    }

    @Test
    public void registerShowsTheRefusalOfATakenUsername() {
        RegisterActivity register = launch(RegisterActivity.class, new Intent());
        // demo is already registered on the server, so its refusal shows in a dialog and the
        // button is enabled again for another try.
        type(register, R.id.username, "demo");
        type(register, R.id.email, "lain@example.com");
        type(register, R.id.phoneNumber, "081234500000");
        type(register, R.id.password, "rahasia1");
        register.findViewById(R.id.button).performClick();
        waitFor(() -> dialogText().equals("Username sudah digunakan"));
        assertTrue(register.findViewById(R.id.button).isEnabled());
    }

    @Test
    public void registerFieldErrorsClearOnceMended() {
        RegisterActivity register = launch(RegisterActivity.class, new Intent());
        // Fields are checked again on every click: once the username is typed its error is
        // cleared, and the still empty email field gets one.
        register.findViewById(R.id.button).performClick();
        assertNotNull(layoutOf(register, R.id.username).getError());
        type(register, R.id.username, "pengguna1");
        register.findViewById(R.id.button).performClick();
        assertNull(layoutOf(register, R.id.username).getError());
        assertNotNull(layoutOf(register, R.id.email).getError());
    }

    @Test
    public void termsAgreeIsEnabledOnceThePageLoadsEvenWhenTheTermsRequestFails() {
        // With the server unreachable, the terms sheet that the register screen opens still loads
        // the base URL plus /tos into its web view.
        System.setProperty("w38s.server", "http://127.0.0.1:1");
        launch(RegisterActivity.class, new Intent());
        Dialog sheet = ShadowDialog.getLatestDialog();
        WebView web = sheet.findViewById(R.id.webView);
        waitFor(() -> "http://127.0.0.1:1/tos".equals(shadowOf(web).getLastLoadedUrl()));
        // Agree stays disabled until the page finishes; calling the WebViewClient's onPageFinished
        // directly plays the part of the load completing, and agree is enabled even though the
        // terms request failed.
        assertFalse(sheet.findViewById(R.id.agree).isEnabled());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:1/tos");
        assertTrue(sheet.findViewById(R.id.agree).isEnabled());
    }

    @Test
    public void introWithoutSlidesGoesToTheLoginLanding() {
        // An intro with no slides finishes and opens Login with the landing flag set.
        IntroActivity intro = launch(IntroActivity.class, new Intent());
        assertTrue(waitForNext(intro, LoginActivity.class).getBooleanExtra("landing", false));
        assertTrue(intro.isFinishing());
    }
}
