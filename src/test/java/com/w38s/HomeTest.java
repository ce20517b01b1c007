/*
 * Robolectric tests for the home screen and product browsing. Most tests call openHome, which
 * signs in the demo account, follows StartupActivity to HomeActivity and waits for all six
 * sections in R.id.pages; tests then refer to each section by its index. Row clicks go through
 * click, which lays out the RecyclerView first so the view holders exist. Started screens are
 * checked through the intents that waitForNext returns. The last tests build adapters directly,
 * using vouchers and buyers made from small JSON objects.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.jama.carouselview.CarouselView;
import com.onyizreload.w38s.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.adapter.ProductHorizontalAdapter;
import app.adapter.ProductListAdapter;
import app.adapter.TransactionListAdapter;
import app.settings2.TransactionItem;
import app.settings2.Voucher;
import testing.AppTest;

/** The home screen and browsing products (issue 4), against the server stand-in. */
public class HomeTest extends AppTest {

    /** Signs the seed account in and starts the app; returns the home screen with its sections. */
    private HomeActivity openHome() {
        signIn("demo", "demo-token");
        // HomeActivity is launched with the intent that StartupActivity started, so it gets the
        // same extras as in the app.
        Intent next = waitForNext(launch(StartupActivity.class, new Intent()), HomeActivity.class);
        HomeActivity home = launch(HomeActivity.class, next);
        LinearLayout pages = home.findViewById(R.id.pages);
        // Six children mean every section has been added. The main looper is then advanced by 500
        // ms so posted work runs before the lists are read.
        waitFor(() -> pages.getChildCount() == 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return home;
    }

    /**
     * Section indexes used in these tests: 0 text, 1 banner carousel, 2 categories, 3 and 4
     * product lists, 5 web view.
     */
    private static RecyclerView list(HomeActivity home, int section) {
        return ((LinearLayout) home.findViewById(R.id.pages)).getChildAt(section).findViewById(R.id.recyclerView);
    }

    private static void click(RecyclerView list, int position) {
        // A RecyclerView creates view holders only after measure and layout. A row that falls
        // outside the 1000x4000 box has no holder, so findViewHolderForAdapterPosition returns
        // null and the click throws.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Waits for a privacy-policy sheet other than the given one and returns it. */
    private static Dialog policySheet(Dialog other) {
        // Only a dialog with R.id.agree counts, so other dialogs are skipped. Passing the previous
        // sheet makes the wait require a newly shown one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != other
                && ShadowDialog.getLatestDialog().findViewById(R.id.agree) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void homeRendersEachSectionAndTheAccount() {
        HomeActivity home = openHome();
        LinearLayout pages = home.findViewById(R.id.pages);
        assertEquals("Selamat datang! Isi saldo dan nikmati harga termurah.",
                ((TextView) pages.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertNotNull(pages.getChildAt(1).findViewById(R.id.carouselView));
        assertEquals(7, list(home, 2).getAdapter().getItemCount()); // 6 of the 7 categories + "other"
        // The two product lists fill after the page does, so their counts are polled: 5 in section
        // 3 and 10 in section 4.
        waitFor(() -> list(home, 3).getAdapter().getItemCount() == 5 && list(home, 4).getAdapter().getItemCount() == 10);
        assertEquals(View.VISIBLE, pages.getChildAt(4).findViewById(R.id.viewMore).getVisibility());
        WebView web = pages.getChildAt(5).findViewById(R.id.webView);
        // The web section answers HTTP auth with the session only for the app's own host.
        String[] answer = new String[1];
        // The handler records whatever is passed to proceed, so answer[0] stays null when the
        // client never calls proceed.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answer[0] = username + ":" + password;
            }
        };
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "example.org", "site");
        assertNull(answer[0]);
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "127.0.0.1", "site");
        assertEquals("demo:demo-token", answer[0]);
        assertEquals("Demo Reseller", ((TextView) home.findViewById(R.id.navHeaderName)).getText().toString());
        BottomNavigationView top = home.findViewById(R.id.navigation_top);
        // The notification badge shows 1, and the balance, written with a dot separator, appears
        // both in the saldo title and in the stored balance_str.
        assertEquals(1, top.getBadge(R.id.navt_notifikasi).getNumber());
        assertTrue(top.getMenu().findItem(R.id.navt_saldo).getTitle().toString().contains("250.000"));
        assertTrue(prefs().getPrefs().getString("balance_str", "").contains("250.000"));
        assertFalse(prefs().getPayments().isEmpty());
    }

    @Test
    public void categoryOpensItsOrderScreenOrItsSubList() {
        HomeActivity home = openHome();
        click(list(home, 2), 0); // Pulsa
        // A plain category passes its id in product_id to OrderActivity.
        assertEquals("pulsa", waitForNext(home, OrderActivity.class).getStringExtra("product_id"));

        click(list(home, 2), 4); // Voucher Game: grouped by the server's other_menu
        Intent sub = waitForNext(home, SubcategoryActivity.class);
        assertEquals("Voucher Game", sub.getStringExtra("title"));
        SubcategoryActivity subcategory = launch(SubcategoryActivity.class, sub);
        // Inside the subcategory screen, the first row opens OrderActivity with product_id "ml".
        click(subcategory.findViewById(R.id.recyclerView), 0);
        assertEquals("ml", waitForNext(subcategory, OrderActivity.class).getStringExtra("product_id"));

        click(list(home, 2), 6); // "other" lists every category in a sheet
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void productOpensItsDetailsWithRecentBuyers() {
        HomeActivity home = openHome();
        waitFor(() -> list(home, 4).getAdapter().getItemCount() == 10);
        // The click goes to the card inside the row, not the row itself. Position 1 holds the
        // voucher with id 2, which is passed as the serialized productModel extra.
        list(home, 4).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.materialCardView).performClick();
        Intent intent = waitForNext(home, ProductDetailsActivity.class);
        assertEquals(2, ((Voucher) intent.getSerializableExtra("productModel")).getId());

        ProductDetailsActivity details = launch(ProductDetailsActivity.class, intent);
        RecyclerView buyers = details.findViewById(R.id.recyclerView);
        // The recent-buyer list fills later, so its count of 2 is polled.
        waitFor(() -> buyers.getAdapter().getItemCount() == 2);
        assertEquals("Pulsa 10.000", ((TextView) details.findViewById(R.id.voucher)).getText().toString());
        assertTrue(details.findViewById(R.id.buttonBuy).isEnabled());
    }

    @Test
    public void detailsByIdLoadTheVoucherAndUnknownIdsShowTheError() {
        signIn("demo", "demo-token");
        // Opening by id instead of a productModel makes the screen load the voucher itself; the
        // phoneNumber extra is passed along.
        ProductDetailsActivity details = launch(ProductDetailsActivity.class,
                new Intent().putExtra("id", 5).putExtra("phoneNumber", "081211112222"));
        TextView price = details.findViewById(R.id.price);
        // A non-empty price shows that loading has finished.
        waitFor(() -> price.getText().length() > 0);
        assertEquals("Pulsa 20.000", ((TextView) details.findViewById(R.id.voucher)).getText().toString());
        assertFalse(details.findViewById(R.id.buttonBuy).isEnabled()); // status 0

        // An unknown id shows the server's error in a dialog and leaves the voucher text empty.
        ProductDetailsActivity unknown = launch(ProductDetailsActivity.class, new Intent().putExtra("id", 999));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Produk tidak ditemukan", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, ((TextView) unknown.findViewById(R.id.voucher)).getText().length());
    }

    @Test
    public void viewMoreListsEveryVoucherOfTheSection() {
        HomeActivity home = openHome();
        ((LinearLayout) home.findViewById(R.id.pages)).getChildAt(4).findViewById(R.id.viewMore).performClick();
        // View more passes the ids of all 13 vouchers as a bracketed list string, although the
        // section shows 10, and the choices screen lists all 13.
        Intent intent = waitForNext(home, ProductChoicesActivity.class);
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13]", intent.getStringExtra("product"));
        ProductChoicesActivity choices = launch(ProductChoicesActivity.class, intent);
        RecyclerView list = choices.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 13);
        click(list, 0);
        assertEquals(1, ((Voucher) waitForNext(choices, ProductDetailsActivity.class)
                .getSerializableExtra("productModel")).getId());
    }

    @Test
    public void barItemsRouteToTheirScreens() {
        HomeActivity home = openHome();
        // Bar items are clicked through their views. The home item starts nothing and leaves the
        // screen open.
        home.findViewById(R.id.navt_saldo).performClick();
        waitForNext(home, BalanceActivity.class);
        home.findViewById(R.id.navt_notifikasi).performClick();
        waitForNext(home, NotificationsActivity.class);
        home.findViewById(R.id.navb_transaksi).performClick();
        waitForNext(home, TransactionsActivity.class);
        home.findViewById(R.id.navb_home).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());

        // From another screen, a bottom bar item starts its screen and finishes the current one.
        BalanceActivity balance = launch(BalanceActivity.class, new Intent());
        balance.findViewById(R.id.navb_favorite).performClick();
        waitForNext(balance, FavoritesActivity.class);
        assertTrue(balance.isFinishing());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndThePrivacyEntryShowsThePolicy() {
        HomeActivity home = openHome();
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        home.onNavigationItemSelected(drawer.findItem(R.id.navd_transaction));
        waitForNext(home, TransactionsActivity.class);
        assertEquals(11, drawer.size()); // the server's "Deposit" is added; its "Hubungi Kami" re-targets contact us
        // The first sheet is the one shown when home opens. The privacy entry must open a second
        // sheet, and in that one disagree is hidden.
        Dialog first = policySheet(null);
        home.onNavigationItemSelected(drawer.findItem(R.id.navd_privacy));
        assertEquals(View.GONE, policySheet(first).findViewById(R.id.disagree).getVisibility());
    }

    @Test
    public void showHideImagesFlipsTheSetting() {
        HomeActivity home = openHome();
        // The flag is read first, so the test holds whatever value it starts with.
        boolean shown = prefs().isProductImageShown();
        ((LinearLayout) home.findViewById(R.id.pages)).getChildAt(4).findViewById(R.id.showHideImage).performClick();
        assertEquals(!shown, prefs().isProductImageShown());
    }

    @Test
    public void backTwiceExits() {
        HomeActivity home = openHome();
        home.onBackPressed();
        // The first back press only shows click2exit. A second press right after starts
        // ExitActivity and finishes home.
        assertEquals(home.getString(R.string.click2exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        waitForNext(home, ExitActivity.class);
        assertTrue(home.isFinishing());
    }

    @Test
    public void backPressesFurtherApartDoNotExit() {
        HomeActivity home = openHome();
        home.onBackPressed();
        // The two presses are 2100 ms apart, so the second one acts as a first press again and
        // home stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        home.onBackPressed();
        assertFalse(home.isFinishing());
    }

    @Test
    @Config(qualifiers = "w600dp-hdpi")
    public void bannerSizeUsesTheWholeDensity() {
        HomeActivity home = openHome();
        // w600dp-hdpi gives a density of 1.5, so each size in pixels is the dp size times 1.5; a
        // height of 180 px is 120 dp.
        CarouselView carousel = ((LinearLayout) home.findViewById(R.id.pages)).getChildAt(1).findViewById(R.id.carouselView);
        View card = carousel.findViewById(R.id.materialCardView);
        assertEquals(420, card.getLayoutParams().width); // 280 dp at 1.5
        assertEquals(180, card.getLayoutParams().height);
    }

    @Test
    public void policySheetAgreeStoresTheFlagAndDisagreeExits() {
        HomeActivity home = openHome();
        Dialog sheet = policySheet(null);
        // The page-load callbacks of the policy web view run before agree is pressed.
        shadowOf((WebView) sheet.findViewById(R.id.webView)).performSuccessfulPageLoadClientCallbacks();
        sheet.findViewById(R.id.agree).performClick();
        assertFalse(prefs().getPrefs().getBoolean("show_privacy_policy", true));

        // Agree has stored show_privacy_policy as false. Setting it back to true makes a new
        // HomeActivity show the sheet again, and there disagree starts ExitActivity.
        prefs().getPrefs().edit().putBoolean("show_privacy_policy", true).apply();
        HomeActivity again = launch(HomeActivity.class, new Intent());
        policySheet(sheet).findViewById(R.id.disagree).performClick();
        waitForNext(again, ExitActivity.class);
    }

    @Test
    public void deepLinkExtrasOpenTheLinkOrShare() {
        // The webview extra opens the matching screen, and the extra is removed from the
        // activity's intent.
        HomeActivity home = launch(HomeActivity.class, new Intent().putExtra("webview", "/akun/riwayat-saldo"));
        waitForNext(home, BalanceActivity.class);
        assertFalse(home.getIntent().hasExtra("webview"));

        HomeActivity shared = launch(HomeActivity.class, new Intent().putExtra("share_message", "Halo"));
        // share_message goes out through a chooser that wraps an intent carrying it as EXTRA_TEXT.
        Intent chooser = shadowOf(shared).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Halo", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void subcategoryWithoutExtrasCloses() {
        // Launching with an empty intent must leave the screen finishing.
        assertTrue(launch(SubcategoryActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void productListKeepsItsTwoListsApartAfterASearch() {
        HomeActivity home = openHome();
        // The filter publishes its results on the main looper, so every filter call is followed by
        // idle before counts are read.
        ProductListAdapter adapter = new ProductListAdapter(home);
        adapter.addProduct(voucher(home, 1, "Pulsa 5.000"));
        adapter.addProduct(voucher(home, 2, "Pulsa 10.000"));
        adapter.getFilter().filter("");
        shadowOf(Looper.getMainLooper()).idle();
        // A product added after an empty filter must also appear in the shown rows, which gives 3.
        adapter.addProduct(voucher(home, 3, "Pulsa 25.000"));
        assertEquals(3, adapter.getItemCount());

        // Filtering on "25" leaves only Pulsa 25.000. Removing it and putting it back at 0 must
        // not reorder or duplicate the full list, so the empty filter again gives 3 rows with id 3
        // last.
        adapter.getFilter().filter("25");
        shadowOf(Looper.getMainLooper()).idle();
        Voucher shown = adapter.getProduct(0);
        adapter.removeProduct(0);
        adapter.insertProduct(0, shown);
        adapter.getFilter().filter("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, adapter.getItemCount());
        assertEquals(3, adapter.getProduct(2).getId());

        adapter.getFilter().filter("xyz"); // shows no rows, then the list is cleared and reset
        shadowOf(Looper.getMainLooper()).idle();
        adapter.clearProducts();
        adapter.getFilter().filter("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getItemCount());
    }

    /**
     * Builds a voucher of product pulsa priced at 1000 times the id; for example, id 3 costs 3000.
     */
    private static Voucher voucher(HomeActivity home, int id, String name) {
        try {
            return Voucher.fromJson(home, new JSONObject().put("id", id).put("product_id", "pulsa")
                    .put("name", name).put("price", 1000 * id));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void recycledRowsDropTheirStalePanelsAndGuestLook() throws Exception {
        HomeActivity home = openHome();
        RecyclerView parent = new RecyclerView(home);
        parent.setLayoutManager(new LinearLayoutManager(home));
        ProductHorizontalAdapter strip = new ProductHorizontalAdapter(home);
        // With count 12 and 10 products, binding position 9 shows the right panel. Binding
        // position 0 into the same holder must hide it again, and rebinding 9 must leave the left
        // panel hidden.
        strip.setCount(12);
        for (int i = 1; i <= 10; i++) strip.addProduct(voucher(home, i, "Pulsa " + i));
        RecyclerView.ViewHolder row = strip.onCreateViewHolder(parent, 0);
        strip.onBindViewHolder(row, 9);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.rightLayout).getVisibility());
        strip.onBindViewHolder(row, 0);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.rightLayout).getVisibility());
        strip.onBindViewHolder(row, 9);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.leftLayout).getVisibility());
        // An eleventh voucher has an image URL served by the test server, to check that its image
        // still arrives after the holder is rebound.
        strip.addProduct(Voucher.fromJson(home, new JSONObject().put("id", 11).put("product_id", "pulsa")
                .put("name", "Pulsa 11").put("image", server.baseUrl() + "/assets/row.png")));
        strip.onBindViewHolder(row, 10);
        System.gc(); // the row's image still arrives
        waitFor(() -> { // Picasso hands loads over in timed batches
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((ImageView) row.itemView.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable; });

        // A guest buyer and then a registered one are bound into one holder. The second bind must
        // clear the tint on R.id.left and restore the icon the fresh row had.
        TransactionListAdapter buyers = new TransactionListAdapter();
        buyers.addTransaction(buyer(false));
        buyers.addTransaction(buyer(true));
        RecyclerView.ViewHolder buyerRow = buyers.onCreateViewHolder(parent, 0);
        Drawable icon = ((ImageView) buyerRow.itemView.findViewById(R.id.icon)).getDrawable();
        // The raw Adapter type lets the test call onBindViewHolder with a plain ViewHolder.
        RecyclerView.Adapter raw = buyers;
        raw.onBindViewHolder(buyerRow, 0);
        raw.onBindViewHolder(buyerRow, 1);
        assertNull(buyerRow.itemView.findViewById(R.id.left).getBackgroundTintList());
        assertEquals(icon, ((ImageView) buyerRow.itemView.findViewById(R.id.icon)).getDrawable());
    }

    /**
     * Builds a buyer with a masked phone; only the registered flag differs between calls.
     */
    private static TransactionItem buyer(boolean registered) {
        try {
            return TransactionItem.fromJson(new JSONObject().put("registered", registered)
                    .put("user_name", "Budi").put("phone", "0812****22").put("date", "1 Jan"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
