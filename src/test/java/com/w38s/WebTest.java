/*
 * Exercises the app's web-facing paths against a StubServer that AppTest starts fresh for each
 * test. Site screens forward to WebViewActivity with a page URL and an autologin flag, and the
 * WebView client either loads a link in place, opens an app screen or hands it to the browser.
 * Other tests cover resolveIntent's routing of site paths, the JsBridge calls a page can make, and
 * the send-money screen's checks and history. Each test signs in by writing a username and token
 * into preferences and launches screens with Robolectric. It then uses waitFor or waitForNext to
 * pump the main looper until the asynchronous HTTP results arrive.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.onyizreload.w38s.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import app.util.DatabaseHelper;
import app.web.JsBridge;
import testing.AppTest;

public class WebTest extends AppTest {

    /**
     * Throws NullPointerException if the id is not in the activity and ClassCastException if the
     * view is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void sitePagesOpenInTheWebViewSignedIn() throws Exception {
        signIn("demo", "demo-token");
        // Each row pairs a screen class with the path it must forward to; only the contact page
        // sits under /akun.
        Object[][] pages = {{FaqActivity.class, "/faq"}, {BlogActivity.class, "/blog"}, {TosActivity.class, "/tos"},
                {TestimonialActivity.class, "/testimonial"}, {ContactUsActivity.class, "/akun/contact-us"}};
        for (Object[] page : pages) {
            // The cast is unchecked because the row holds Object; launch runs the screen through
            // setup, which is where the forwarding happens.
            @SuppressWarnings("unchecked") Activity screen = launch((Class<Activity>) page[0], new Intent());
            Intent web = waitForNext(screen, WebViewActivity.class);
            assertEquals(server.baseUrl() + page[1], web.getStringExtra("url"));
            assertTrue(web.getBooleanExtra("autologin", false));
            // isFinishing turns true only after finish was called, so this proves the forwarding
            // screen ends itself after handing off.
            assertTrue(screen.isFinishing());
        }
        // The post screen builds its path from the integer id extra, so id 5 yields /blog/5.
        Intent post = waitForNext(launch(BlogSinglePostActivity.class, new Intent().putExtra("id", 5)), WebViewActivity.class);
        assertEquals(server.baseUrl() + "/blog/5", post.getStringExtra("url"));

        // The page loads through the auto-login URL, which the stand-in answers with the page.
        WebViewActivity web = launch(WebViewActivity.class, waitForNext(launch(FaqActivity.class, new Intent()), WebViewActivity.class));
        String loaded = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(shadowOf((WebView) web.findViewById(R.id.webView)).getJavascriptInterface("w38s") instanceof JsBridge);
        // Only the prefix is compared; the redirect value is the encoded target and is checked
        // through the server's answer below.
        assertTrue(loaded.startsWith(server.baseUrl() + "/api/v2/autologin?auth_username=demo&auth_token=demo-token&redirect="));
        HttpURLConnection c = (HttpURLConnection) new URL(loaded.replaceAll("\\s", "")).openConnection(); // as a browser reads it
        // Redirects are not followed, so the 302 status and its Location header can be read;
        // following them would return the /faq page and hide both.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        assertEquals(server.baseUrl() + "/faq", c.getHeaderField("Location"));
    }

    @Test
    public void webViewLinksStayOnSitePagesAndOpenScreensOrTheBrowser() {
        signIn("demo", "demo-token");
        WebViewActivity web = launch(WebViewActivity.class, new Intent().putExtra("url", server.baseUrl() + "/faq"));
        WebView view = web.findViewById(R.id.webView);
        assertEquals(server.baseUrl() + "/faq", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Returning false keeps the load inside the WebView; /faq stays here even though
        // resolveIntent maps it to FaqActivity.
        assertFalse(client.shouldOverrideUrlLoading(view, server.baseUrl() + "/faq"));
        assertFalse(client.shouldOverrideUrlLoading(view, server.baseUrl() + "/info"));
        assertNull(shadowOf(web).getNextStartedActivity());
        // The balance history path is overridden and opens BalanceActivity instead of loading in
        // the view.
        assertTrue(client.shouldOverrideUrlLoading(view, server.baseUrl() + "/akun/riwayat-saldo"));
        waitForNext(web, BalanceActivity.class);
        // A host other than the server's is overridden and sent out as an ACTION_VIEW intent
        // carrying the same URI.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/page"));
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.org/page"), browser.getData());
        // A trusted outside host opened here with auto-login is redirected back to its own URL: it loads in place.
        WebView telegram = launch(WebViewActivity.class, new Intent().putExtra("url", "https://t.me/w38s").putExtra("autologin", true)).findViewById(R.id.webView);
        assertFalse(shadowOf(telegram).getWebViewClient().shouldOverrideUrlLoading(telegram, "https://t.me/w38s"));
    }

    @Test
    public void resolveIntentRoutesSitePathsToTheirScreens() {
        // resolveIntent takes the full URL and its path separately: the path picks the screen and
        // the URL supplies any query parameters.
        String base = server.baseUrl();
        // Each pair is a path and its expected activity; a product path carries its numeric id
        // after the last dash.
        Object[][] routes = {{"/user/forgot-password", PasswordActivity.class}, {"/blog", BlogActivity.class},
                {"/blog/promo-akhir-tahun", BlogSinglePostActivity.class}, {"/akun/contact-us", ContactUsActivity.class},
                {"/testimonial", TestimonialActivity.class}, {"/faq", FaqActivity.class},
                {"/akun/pengaturan", SettingsActivity.class}, {"/in-app/settings/pin-app", com.w38s.settings.PinAppActivity.class},
                {"/produk/pulsa/telkomsel/pulsa-10000-2", ProductDetailsActivity.class}};
        for (Object[] route : routes) {
            Intent i = prefs().resolveIntent(base + route[0], (String) route[0]);
            assertEquals(((Class<?>) route[1]).getName(), i.getComponent().getClassName());
        }
        // The slug comes from the path's last segment even when the URL passed is only the base.
        assertEquals("promo-akhir-tahun", prefs().resolveIntent(base, "/blog/promo-akhir-tahun").getStringExtra("slug"));
        // The id is the number after the last dash, so pulsa-10000-2 gives 2 rather than 10000.
        assertEquals(2, prefs().resolveIntent(base, "/produk/pulsa/telkomsel/pulsa-10000-2").getIntExtra("id", 0));
        // The query's product becomes the product_id extra, provider_id is parsed as an int and
        // phone is passed as a string.
        Intent order = prefs().resolveIntent(base + "/in-app/order-page?product=pulsa&provider_id=1&phone=0812", "/in-app/order-page");
        assertEquals("pulsa", order.getStringExtra("product_id"));
        assertEquals(1, order.getIntExtra("provider_id", 0));
        assertEquals("0812", order.getStringExtra("phone"));
        // Without a query the order page yields no intent.
        assertNull(prefs().resolveIntent(base + "/in-app/order-page", "/in-app/order-page"));
        assertNull(prefs().resolveIntent(base + "/info", "/info"));
        assertNull(prefs().resolveIntent(base, "/produk/pulsa/telkomsel/pulsa")); // no id: the page opens in the WebView
    }

    @Test
    public void lookAlikeHostsAreNotTheOwnHost() {
        // Names the server host as localhost, so host comparisons run against that exact string.
        System.setProperty("w38s.server", "http://localhost:" + server.port());
        signIn("demo", "demo-token");
        // wwwxlocalhost ends in localhost but is a different host, so openLink treats it as
        // outside and starts a browser view.
        prefs().openLink("http://wwwxlocalhost/faq");
        // openLink starts its intent from the application context, so the intent is read from the
        // application's shadow.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        WebViewActivity web = launch(WebViewActivity.class, new Intent().putExtra("url", "http://www.localhost/faq"));
        WebView view = web.findViewById(R.id.webView);
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.localhost/info"));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://wwwxlocalhost/info"));
    }

    @Test
    public void jsBridgeOpensScreensShowsMessagesAndReadsFavorites() {
        signIn("demo", "demo-token");
        WebViewActivity web = launch(WebViewActivity.class, new Intent().putExtra("url", server.baseUrl() + "/info"));
        // The bridge is built directly on the activity, so its methods are called here as page
        // script would call them.
        JsBridge bridge = new JsBridge(web);
        // The arguments are product id, provider id, phone and customer id, checked as extras on
        // OrderActivity's intent.
        bridge.orderPage("pulsa", 1, "081234567890", "99");
        Intent order = waitForNext(web, OrderActivity.class);
        assertEquals("pulsa", order.getStringExtra("product_id"));
        assertEquals(1, order.getIntExtra("provider_id", 0));
        assertEquals("99", order.getStringExtra("customer_id"));
        // A site-relative path is routed like a link and opens ContactUsActivity.
        bridge.openURL("/akun/contact-us");
        waitForNext(web, ContactUsActivity.class);
        bridge.showToast("success", "Tersimpan");
        // The toast uses its own layout, so its text is read from the toast_text view.
        assertEquals("Tersimpan", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        bridge.showAlert("Info", "Saldo masuk", "success");
        assertEquals("Saldo masuk", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        // With the third argument false, pressing the sheet's close button starts ExitActivity.
        bridge.showBottomSheetDialog("Syarat", "<p>Isi</p>", false);
        shadowOf(Looper.getMainLooper()).idle(); // the close button is set up once the sheet shows
        ShadowDialog.getLatestDialog().findViewById(R.id.close).performClick();
        waitForNext(web, ExitActivity.class);

        // Two favorites rows are written straight to the table, voucher 1 first and then voucher
        // 3.
        SQLiteDatabase db = new DatabaseHelper(web).getWritableDatabase();
        for (int voucher : new int[]{1, 3}) {
            ContentValues row = new ContentValues();
            row.put("product_id", "pulsa");
            row.put("voucher_id", voucher);
            db.insert("favorites", null, row);
        }
        // getFavorites returns the voucher ids as a JSON array; the rows inserted as 1 then 3 read
        // back as [3,1].
        assertEquals("[3,1]", bridge.getFavorites());
    }

    /**
     * Shared setup for the send-money tests: it signs in, opens SMActivity and waits until the
     * bank field has an adapter, so later steps run with the bank list in place.
     */
    private SMActivity openSendMoney() {
        signIn("demo", "demo-token");
        SMActivity sm = launch(SMActivity.class, new Intent());
        // Checks that the screen did not close itself on start.
        assertFalse(sm.isFinishing());
        waitFor(() -> ((android.widget.AutoCompleteTextView) sm.findViewById(R.id.bank)).getAdapter() != null);
        return sm;
    }

    @Test
    public void sendMoneyTakesAmountAndFeeAndShowsTheSendInTheHistory() {
        SMActivity sm = openSendMoney();
        Toolbar toolbar = sm.findViewById(R.id.toolbar);
        // The first toolbar item shows the balance in rupiah with dot thousands separators,
        // 250.000 before any send.
        assertEquals("Rp 250.000", toolbar.getMenu().getItem(0).getTitle().toString());
        // A stored contact list plus the custom_contact_list config supplies the entries the
        // account field's end icon offers.
        prefs().getPrefs().edit().putString("contact_list", "[{\"name\":\"Ani\",\"phone\":\"6281298765432\"}]")
                .putString("config", "{\"custom_contact_list\":true}").apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The EditText sits inside the TextInputLayout's inner frame, so the layout is two parents
        // up.
        TextInputLayout account = (TextInputLayout) sm.findViewById(R.id.accountNumber).getParent().getParent();
        account.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        AlertDialog contacts = (AlertDialog) ShadowDialog.getLatestDialog();
        contacts.getListView().performItemClick(null, 0, 0);
        // The chosen contact's 62 prefix in 6281298765432 becomes a leading 0, giving
        // 081298765432.
        assertEquals("081298765432", text(sm, R.id.accountNumber));

        ((TextView) sm.findViewById(R.id.bank)).setText("BCA");
        ((TextView) sm.findViewById(R.id.amount)).setText("50000");
        sm.findViewById(R.id.button).performClick();
        TabLayout tabs = sm.findViewById(R.id.tabs);
        // After a successful send the screen moves to the second tab, and its history list holds
        // exactly one entry.
        waitFor(() -> tabs.getSelectedTabPosition() == 1 && sm.findViewById(R.id.list) != null
                && ((LinearLayout) sm.findViewById(R.id.list)).getChildCount() == 1);
        // The balance drops by the amount plus the fee: 250.000 minus 197.500 is 52.500, which is
        // 50.000 plus a 2.500 fee.
        waitFor(() -> toolbar.getMenu().getItem(0).getTitle().toString().equals("Rp 197.500"));
        assertEquals("BCA 081298765432", ((TextView) ((LinearLayout) sm.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.title)).getText().toString());

        // The third tab lists the banks' details, including their operating hours.
        tabs.selectTab(tabs.getTabAt(2));
        waitFor(() -> sm.findViewById(R.id.info) != null && text(sm, R.id.info).contains("Mandiri"));
        assertTrue(text(sm, R.id.info).contains("Senin - Jumat: 00:00 - 23:59"));
    }

    @Test
    public void sendMoneyRefusesAnAmountOutsideTheLimitsBeforeSending() {
        SMActivity sm = openSendMoney();
        sm.findViewById(R.id.button).performClick();
        // With the bank empty, the bank field's error is set before the amount is looked at.
        assertEquals("Bank tujuan tidak boleh kosong", ((TextInputLayout) sm.findViewById(R.id.bank).getParent().getParent()).getError().toString());
        ((TextView) sm.findViewById(R.id.bank)).setText("BNI");
        ((TextView) sm.findViewById(R.id.accountNumber)).setText("1234567890");
        TextInputLayout amount = (TextInputLayout) sm.findViewById(R.id.amount).getParent().getParent();
        ((TextView) sm.findViewById(R.id.amount)).setText("5000");
        // The helper text updates as the amount is typed: 5.000 plus the 2.500 fee gives 7.500.
        // Any non-breaking space from currency formatting is turned into a plain space before
        // comparing.
        assertEquals("Biaya Rp2.500, total Rp7.500", amount.getHelperText().toString().replace('\u00a0', ' '));
        sm.findViewById(R.id.button).performClick();
        // 5.000 is under the 10.000 minimum, so the press only sets an error.
        assertEquals("Nominal minimal Rp10.000", amount.getError().toString().replace('\u00a0', ' '));
        ((TextView) sm.findViewById(R.id.amount)).setText("6000000");
        sm.findViewById(R.id.button).performClick();
        // 6.000.000 is over the 5.000.000 maximum.
        assertEquals("Nominal maksimal Rp5.000.000", amount.getError().toString().replace('\u00a0', ' '));
        assertTrue(sm.findViewById(R.id.button).isEnabled()); // nothing was sent
    }
}
