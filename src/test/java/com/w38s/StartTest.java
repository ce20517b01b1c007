package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import testing.AppTest;

public class StartTest extends AppTest {

    private static void type(android.app.Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static TextInputLayout layoutOf(android.app.Activity a, int id) {
        return (TextInputLayout) a.findViewById(id).getParent().getParent();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void signInStoresTheSessionAndStartsTheApp() {
        LoginActivity login = launch(LoginActivity.class, new Intent().putExtra("username", "demo").putExtra("password", "demo123"));
        login.findViewById(R.id.button).performClick();
        waitForNext(login, StartupActivity.class);
        assertEquals("demo", prefs().getUsername());
        assertEquals("demo-token", prefs().getToken());
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() {
        LoginActivity login = launch(LoginActivity.class, new Intent().putExtra("username", "demo").putExtra("password", "salah"));
        login.findViewById(R.id.button).performClick();
        waitFor(() -> dialogText().equals("Username atau password salah"));
        assertEquals("", prefs().getToken());
    }

    @Test
    public void emptyFieldIsRefusedBeforeSending() {
        LoginActivity login = launch(LoginActivity.class, new Intent().putExtra("username", "demo"));
        login.findViewById(R.id.button).performClick();
        assertEquals("Password tidak boleh kosong", layoutOf(login, R.id.password).getError().toString());
        assertNull(layoutOf(login, R.id.username).getError());
        assertTrue(login.findViewById(R.id.button).isEnabled()); // nothing was sent
    }

    @Test
    public void forgotPasswordLinkSendsTheRequestAndShowsTheAnswer() {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        login.findViewById(R.id.forgot_password).performClick();
        PasswordActivity forgot = launch(PasswordActivity.class, waitForNext(login, PasswordActivity.class));
        forgot.findViewById(R.id.button).performClick();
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
        assertEquals(7, prefs().getProducts().size());
        assertEquals(3, prefs().getRegions().size());
        // The second start asks no regions (they are cached) and must not lose them.
        waitForNext(launch(StartupActivity.class, new Intent()), HomeActivity.class);
        assertEquals(3, prefs().getRegions().size());
    }

    @Test
    public void notificationExtrasOpenTheirScreen() {
        signIn("demo", "demo-token");
        Intent next = waitForNext(launch(StartupActivity.class, new Intent().putExtra("transaction_id", "2")), TransactionDetailsActivity.class);
        assertEquals(2, next.getIntExtra("id", 0));
    }

    @Test
    public void pinGateRefusesAWrongPinAndOpensOnTheRightOne() {
        signIn("demo", "demo-token");
        prefs().setPinApp("1234");
        StartupActivity start = launch(StartupActivity.class, new Intent());
        assertEquals(View.VISIBLE, start.findViewById(R.id.pinLayout).getVisibility());
        OtpView otp = start.findViewById(R.id.otp_view);
        start.findViewById(R.id.maskButton).performClick();
        assertEquals(start.getString(R.string.hide), ((TextView) start.findViewById(R.id.maskButton)).getText().toString());
        otp.setText("0000");
        assertEquals(View.VISIBLE, start.findViewById(R.id.error).getVisibility());
        idle(600);
        assertEquals("", otp.getText().toString());
        assertNull(shadowOf(start).getNextStartedActivity());
        otp.setText("1234");
        idle(300);
        waitForNext(start, HomeActivity.class);
    }

    @Test
    public void forgotPinLeadsToLoginAndCloseExits() {
        signIn("demo", "demo-token");
        prefs().setPinApp("1234");
        StartupActivity start = launch(StartupActivity.class, new Intent());
        start.findViewById(R.id.forgot_pin).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitForNext(start, LoginActivity.class);
        start = launch(StartupActivity.class, new Intent());
        start.findViewById(R.id.close).performClick();
        Intent exit = waitForNext(start, ExitActivity.class);
        assertTrue(start.isFinishing());
        assertTrue(launch(ExitActivity.class, exit).isFinishing());
    }

    @Test
    public void startWithoutAValidSessionGoesToLogin() {
        waitForNext(launch(StartupActivity.class, new Intent()), LoginActivity.class);
        signIn("demo", "stale-token");
        waitForNext(launch(StartupActivity.class, new Intent()), LoginActivity.class);
        assertEquals("", prefs().getToken());
    }

    @Test
    public void otherRefusalsOpenVerificationOrADialog() {
        signIn("baru", "baru-token");
        waitForNext(launch(StartupActivity.class, new Intent()), VerificationsActivity.class);
        signIn("blokir", "blokir-token");
        StartupActivity start = launch(StartupActivity.class, new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitForNext(start, LoginActivity.class);
    }

    @Test
    public void unreachableServerOffersToGoOnWithCachedRegions() throws Exception {
        signIn("demo", "demo-token");
        prefs().saveRegions(new JSONArray("[{\"id\":1,\"name\":\"DKI Jakarta\",\"cities\":[]}]"));
        System.setProperty("w38s.server", "http://127.0.0.1:1");
        StartupActivity start = launch(StartupActivity.class, new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitForNext(start, HomeActivity.class);
    }

    @Test
    public void registerSendsTheFormAndOpensLoginPrefilled() {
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
        register.findViewById(R.id.button).performClick();
        assertNotNull(layoutOf(register, R.id.username).getError());
        type(register, R.id.username, "pengguna1");
        register.findViewById(R.id.button).performClick();
        assertNull(layoutOf(register, R.id.username).getError());
        assertNotNull(layoutOf(register, R.id.email).getError());
    }

    @Test
    public void termsAgreeIsEnabledOnceThePageLoadsEvenWhenTheTermsRequestFails() {
        System.setProperty("w38s.server", "http://127.0.0.1:1");
        launch(RegisterActivity.class, new Intent());
        Dialog sheet = ShadowDialog.getLatestDialog();
        WebView web = sheet.findViewById(R.id.webView);
        waitFor(() -> "http://127.0.0.1:1/tos".equals(shadowOf(web).getLastLoadedUrl()));
        assertFalse(sheet.findViewById(R.id.agree).isEnabled());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:1/tos");
        assertTrue(sheet.findViewById(R.id.agree).isEnabled());
    }

    @Test
    public void introWithoutSlidesGoesToTheLoginLanding() {
        IntroActivity intro = launch(IntroActivity.class, new Intent());
        assertTrue(waitForNext(intro, LoginActivity.class).getBooleanExtra("landing", false));
        assertTrue(intro.isFinishing());
    }
}
