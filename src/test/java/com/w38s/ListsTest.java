/*
 * Robolectric tests drive the history, deposit, favorites and notification screens against the
 * test server, each signing in first and then reading on-screen rows, toasts and dialogs. When one
 * screen starts another, the test captures that intent with waitForNext and relaunches it itself,
 * so filters and searches are checked by opening exactly the screen the app asked for. Small
 * static helpers wait for loading to end or a dialog to show before reading views, because the
 * screens fill themselves asynchronously. Favorites are seeded straight into the app's SQLite
 * table and checked back there after swipes, undo and delete-all.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.onyizreload.w38s.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.adapter.NotificationAdapter;
import app.adapter.ProductListAdapter;
import app.settings2.Voucher;
import app.util.DatabaseHelper;
import app.web.JsBridge;
import testing.AppTest;

public class ListsTest extends AppTest {

    /** The titles of the shown tab's history rows, once its answer has come. */
    private static List<String> rows(android.app.Activity a) {
        // Rows are read only after the progress bar exists and is GONE; reading earlier could
        // return an empty or partial list. Each child of the list must hold a TextView with id
        // title, or the cast or getText throws.
        waitFor(() -> a.findViewById(R.id.progressBar) != null && a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        LinearLayout list = a.findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return out;
    }

    private static String toast() {
        // Returns an empty string when no toast has been shown, so an equality assertion fails
        // with a message instead of a NullPointerException; the text comes from the toast's custom
        // view, found by id toast_text.
        return ShadowToast.getLatestToast() == null ? "" : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** A view of the latest dialog, once that dialog shows and its show listener has run. */
    private static View dialogView(int id) {
        // Both checks matter: a dialog can exist before it shows, and its views are looked up only
        // once it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static JSONObject seed() throws Exception {
        // The path is relative, so the tests must run with the working directory at the project
        // root, where stubs/server/seed.json sits.
        return new JSONObject(Files.readString(Path.of("stubs/server/seed.json")));
    }

    private static RoboMenu menu(android.app.Activity a) {
        // A fresh RoboMenu is filled by calling onCreateOptionsMenu directly; tests reach items by
        // index or title, and item 0 here is the one whose action view opens the search sheet.
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String daysAgo(int days) {
        // The 86400000L factor widens days to long, so large day counts do not overflow int; for
        // days = 3 the time moves back 259,200,000 ms. The dd-MM-yyyy pattern with Locale.US
        // matches what the search sheets show and accept.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    @Test
    public void transactionsListOpensDetailsAndSearchFilters() {
        signIn("demo", "demo-token");
        TransactionsActivity a = launch(TransactionsActivity.class, new Intent());
        // Two seeded transactions, newest first; clicking the first row opens details for id 2.
        assertEquals(List.of("Token 20.000", "Pulsa 10.000"), rows(a));
        ((LinearLayout) a.findViewById(R.id.list)).getChildAt(0).performClick();
        assertEquals(2, waitForNext(a, TransactionDetailsActivity.class).getIntExtra("id", 0));

        // The search sheet takes a customer number; submitting starts a new TransactionsActivity,
        // and relaunching that intent must leave only the matching row.
        menu(a).getItem(0).getActionView().performClick();
        ((TextView) dialogView(R.id.sNomor)).setText("123456789012");
        dialogView(R.id.sButton1).performClick();
        Intent searched = waitForNext(a, TransactionsActivity.class);
        assertEquals(List.of("Token 20.000"), rows(launch(TransactionsActivity.class, searched)));
        // An s_key extra on its own filters by product name, "pulsa" keeping just the pulsa row.
        assertEquals(List.of("Pulsa 10.000"), rows(launch(TransactionsActivity.class, new Intent().putExtra("s_key", "pulsa"))));

        // A date field tapped again opens its picker on the chosen date.
        TransactionsActivity dated = launch(TransactionsActivity.class, new Intent().putExtra("s_from_date", daysAgo(3)));
        menu(dated).getItem(0).getActionView().performClick();
        assertEquals(daysAgo(3), pickedDate(R.id.sDate1));
    }

    /** Taps the date field of the shown search sheet and returns the date its picker opens on. */
    private static String pickedDate(int field) {
        // The picker replaces the latest dialog's content: its CalendarView is the first child of
        // the view with id custom, and getDate's epoch milliseconds are formatted back in the same
        // dd-MM-yyyy pattern.
        dialogView(field).performClick();
        CalendarView calendar = (CalendarView) ((ViewGroup) dialogView(R.id.custom)).getChildAt(0);
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date(calendar.getDate()));
    }

    @Test
    public void balanceHistoryFiltersByDate() {
        signIn("demo", "demo-token");
        BalanceActivity a = launch(BalanceActivity.class, new Intent());
        // Three balance rows at first; the send button leads to DepositActivity.
        assertEquals(3, rows(a).size());
        a.findViewById(R.id.send).performClick();
        waitForNext(a, DepositActivity.class);

        // Setting the start date to yesterday and submitting starts a filtered BalanceActivity;
        // relaunched, it keeps one row, and its search sheet reopens the picker on that same date.
        menu(a).getItem(0).getActionView().performClick();
        ((TextView) dialogView(R.id.sDate1)).setText(daysAgo(1));
        dialogView(R.id.sButton1).performClick();
        Intent filtered = waitForNext(a, BalanceActivity.class);
        BalanceActivity b = launch(BalanceActivity.class, filtered);
        assertEquals(List.of("Pembelian Token 20.000 123456789012 (#2)"), rows(b));
        menu(b).getItem(0).getActionView().performClick();
        assertEquals(daysAgo(1), pickedDate(R.id.sDate1));
    }

    @Test
    public void sendBalanceChecksAmountThenMovesIt() {
        signIn("demo", "demo-token");
        // The transfer extra opens the send sheet at once; dialogView waits for it, and the same
        // Dialog object is reused for all three attempts below.
        BalanceActivity a = launch(BalanceActivity.class, new Intent().putExtra("transfer", true));
        ((TextView) dialogView(R.id.user)).setText("budi");
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.amount)).setText("50");
        ((TextView) sheet.findViewById(R.id.password)).setText("demo123");
        sheet.findViewById(R.id.button).performClick();
        // An amount of 50 is refused on the device with the error_transfer_amount toast.
        assertEquals(a.getString(R.string.error_transfer_amount), toast());

        ((TextView) sheet.findViewById(R.id.amount)).setText("20000");
        // The typed 20000 is reformatted in place with a dot as thousands separator.
        assertEquals("20.000", ((TextView) sheet.findViewById(R.id.amount)).getText().toString());
        ((TextView) sheet.findViewById(R.id.password)).setText("salah99");
        sheet.findViewById(R.id.button).performClick();
        // A wrong password passes the amount check, and the server's message comes back in an
        // AlertDialog, so the wait is for that dialog type in particular.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Password salah", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        ((TextView) sheet.findViewById(R.id.password)).setText("demo123");
        sheet.findViewById(R.id.button).performClick();
        // With the right password the screen finishes; the success toast names the receiver, and
        // signing in as budi shows the incoming transfer in budi's own history.
        waitFor(a::isFinishing);
        assertTrue(toast().contains("berhasil dikirim ke budi"));
        signIn("budi", "budi-token");
        assertTrue(rows(launch(BalanceActivity.class, new Intent())).contains("Transfer saldo dari demo"));
    }

    @Test
    public void depositIsCreatedAndShown() throws Exception {
        signIn("demo", "demo-token");
        // Payment methods are saved into prefs from the seed before launch; the deposit screen
        // lists one of them.
        prefs().savePayments(seed().getJSONArray("payments"));
        DepositActivity a = launch(DepositActivity.class, new Intent());
        RecyclerView list = a.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        ((TextView) a.findViewById(R.id.amount)).setText("50000");
        a.findViewById(R.id.button).performClick();
        Intent details = waitForNext(a, DepositDetailsActivity.class);
        // Creating the deposit starts both the details screen and a new DepositActivity; the
        // details intent carries the new deposit's id, 3.
        waitForNext(a, DepositActivity.class);
        assertEquals(3, details.getIntExtra("id", 0));

        DepositDetailsActivity d = launch(DepositDetailsActivity.class, details);
        // Amount, payment name and status are read only once the details view is VISIBLE.
        waitFor(() -> d.findViewById(R.id.details).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) d.findViewById(R.id.amount)).getText().toString().endsWith("50.000"));
        assertEquals("Transfer Bank BCA", ((TextView) d.findViewById(R.id.payment)).getText().toString());
        assertEquals("pending", ((TextView) d.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void favoritesPageSwipeUndoAndDeleteAll() throws Exception {
        signIn("demo", "demo-token");
        prefs().saveProducts(seed().getJSONArray("products"));
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Twelve favorite rows with voucher ids 1 to 12 go straight into the table; the first page
        // shows 10 and its top row is id 12, so the list runs from the highest id down.
        for (int id = 1; id <= 12; id++) {
            ContentValues v = new ContentValues();
            v.put("voucher_id", id);
            db.insert("favorites", null, v);
        }
        prefs().saveProductLayout("grid"); // the stand-in's layout, as startup stores it
        FavoritesActivity a = launch(FavoritesActivity.class, new Intent());
        RecyclerView list = a.findViewById(R.id.recyclerView);
        ProductListAdapter adapter = (ProductListAdapter) list.getAdapter();
        waitFor(() -> adapter.getItemCount() == 10);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.materialCardView).performClick();
        assertEquals(12, ((Voucher) waitForNext(a, ProductDetailsActivity.class).getSerializableExtra("productModel")).getId());
        NestedScrollView scroll = a.findViewById(R.id.nestedScrollView);
        // After a 100 ms idle for layout, scrolling the NestedScrollView to its bottom (child
        // height minus viewport height) makes the list load the remaining 2 items.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        waitFor(() -> adapter.getItemCount() == 12);

        // The swipe callback is read from ItemTouchHelper's private mCallback field by reflection;
        // the helper is taken as the last item decoration, since attachToRecyclerView adds it with
        // addItemDecoration.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(list.getItemDecorationCount() - 1));
        // The list is laid out tall enough for holders at the first positions to exist;
        // findViewHolderForAdapterPosition returns null for a position with no laid-out view.
        list.layout(0, 0, 1000, 20000);
        // A swipe drops the row from the adapter at once, but undoing from the snackbar restores
        // it and the table still holds all 12.
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        assertEquals(11, adapter.getItemCount());
        waitFor(() -> a.findViewById(R.id.snackbar_action) != null);
        a.findViewById(R.id.snackbar_action).performClick();
        waitFor(() -> a.findViewById(R.id.snackbar_action) == null);
        assertEquals(12, adapter.getItemCount());
        assertEquals(12, DatabaseUtils.queryNumEntries(db, "favorites"));
        // Laid out again after the undo changed the adapter; position 1 is now id 11.
        list.layout(0, 0, 1000, 20000);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.materialCardView).performClick();
        assertEquals(11, ((Voucher) waitForNext(a, ProductDetailsActivity.class).getSerializableExtra("productModel")).getId());

        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        waitFor(() -> a.findViewById(R.id.snackbar_action) != null);
        // This swipe is not undone; idling 4 seconds lets the snackbar time out and the removal
        // reach the table, leaving 11 rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> DatabaseUtils.queryNumEntries(db, "favorites") == 11);

        // delete_all asks for confirmation in an AlertDialog; its positive button empties the
        // table.
        menu(a).findMenuItem(a.getString(R.string.delete_all)).click();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> DatabaseUtils.queryNumEntries(db, "favorites") == 0);
    }

    /** Taps the favorite button of a product row, as laid out on the screen. */
    private static void tapFavorite(RecyclerView rows, int position) {
        // measure(0, 0) passes UNSPECIFIED specs, and the fixed 1000 by 4000 layout then creates
        // the view holders, so the row at position exists to be tapped.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.favorite).performClick();
    }

    @Test
    public void favoriteButtonsOfHomeAndOrderRowsFillTheFavoritesPage() {
        signIn("demo", "demo-token");
        Intent next = waitForNext(launch(StartupActivity.class, new Intent()), HomeActivity.class);
        prefs().saveShowProductImage(false);
        HomeActivity home = launch(HomeActivity.class, next);
        LinearLayout pages = home.findViewById(R.id.pages);
        // Home builds six pages, and page 4 holds a product list, awaited until its adapter has
        // items; images were switched off just before launch.
        waitFor(() -> pages.getChildCount() == 6 && ((RecyclerView) pages.getChildAt(4).findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        tapFavorite(pages.getChildAt(4).findViewById(R.id.recyclerView), 0); // Pulsa 5.000
        assertEquals(home.getString(R.string.added_to_favorites), toast());
        OrderActivity order = launch(OrderActivity.class, new Intent().putExtra("product_id", "pulsa"));
        order.phoneInput.setText("081212345678");
        waitFor(() -> order.productAdapter.getItemCount() == 3);
        tapFavorite(order.findViewById(R.id.recyclerView), 1); // Pulsa 10.000
        assertEquals(order.getString(R.string.added_to_favorites), toast());

        FavoritesActivity a = launch(FavoritesActivity.class, new Intent());
        RecyclerView list = a.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // getFavorites lists ids newest first, so the one added from OrderActivity leads.
        assertEquals("[2,1]", new JsBridge(a).getFavorites());
        // Tapping the button on the favorites page drops the row from the adapter at once; the
        // stored list loses id 2 only after idling 4 seconds.
        tapFavorite(list, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> new JsBridge(a).getFavorites().equals("[1]"));
    }

    @Test
    public void favoritesFollowTheImageSetting() {
        signIn("demo", "demo-token");
        prefs().saveProductLayout("grid");
        prefs().saveShowProductImage(false);
        FavoritesActivity a = launch(FavoritesActivity.class, new Intent());
        // A grid layout with images off still gives one span, and the menu offers show_images
        // rather than hide_images.
        assertEquals(1, a.layoutManager.getSpanCount());
        RoboMenu menu = menu(a);
        assertTrue(menu.findMenuItem(a.getString(R.string.show_images)).isVisible());
        assertFalse(menu.findMenuItem(a.getString(R.string.hide_images)).isVisible());
    }

    @Test
    public void notificationIsShownAndMarkedRead() {
        signIn("demo", "demo-token");
        NotificationsActivity a = launch(NotificationsActivity.class, new Intent());
        RecyclerView list = a.findViewById(R.id.recyclerView);
        NotificationAdapter adapter = (NotificationAdapter) list.getAdapter();
        // Two notifications, the first unread; clicking it opens a dialog titled after it and
        // marks it read, which holds for a screen launched afterwards.
        waitFor(() -> adapter.getItemCount() == 2);
        assertFalse(adapter.getItem(0).isRead());
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> adapter.getItem(0).isRead());
        assertEquals("Promo Pulsa", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        NotificationsActivity again = launch(NotificationsActivity.class, new Intent());
        NotificationAdapter reloaded = (NotificationAdapter) ((RecyclerView) again.findViewById(R.id.recyclerView)).getAdapter();
        waitFor(() -> reloaded.getItemCount() == 2);
        assertTrue(reloaded.getItem(0).isRead());
    }
}
