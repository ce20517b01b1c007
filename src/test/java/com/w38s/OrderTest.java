/*
 * Robolectric tests run the order flows of OrderActivity and OrderActivityKonterPay against the
 * test server: provider choice, the chain of buy sheets, coupons, payment methods, PIN and contact
 * picking. open signs in and runs StartupActivity until it starts HomeActivity before launching
 * the order screen, so the catalogue loaded at startup is in place when the screen reads it. Sheet
 * steps are followed with nextDialog, which waits for a dialog other than the previous step's, and
 * results are checked both on screen and on the server through balance, which queries the account
 * directly over HTTP. Contacts supplies a one-row contacts provider for the contact test.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.onyizreload.w38s.R;
import com.w38s.services.W38sService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import testing.AppTest;

public class OrderTest extends AppTest {

    /** Signs in, lets startup cache the catalogue, then opens an order screen for a product. */
    private <T extends BaseActivity> T open(Class<T> screen, String user, Intent extras) {
        // The token is always the user name plus -token, the same rule balance uses.
        signIn(user, user + "-token");
        waitForNext(launch(StartupActivity.class, new Intent()), HomeActivity.class);
        T order = launch(screen, extras);
        // Idles the main looper for 300 ms so the screen's first posted work runs before the
        // caller inspects it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return order;
    }

    private OrderActivity openOrder(String user, String product) {
        OrderActivity order = open(OrderActivity.class, user, new Intent().putExtra("product_id", product));
        // A non-empty providerNames shows the provider list has loaded; callers set a phone or
        // pick a provider only after that.
        waitFor(() -> !order.providerNames.isEmpty());
        return order;
    }

    /** Waits for a dialog other than the given one to show the given view. */
    private static Dialog nextDialog(Dialog previous, int id) {
        // Comparing identity with previous tells a step's new dialog from the one just left; with
        // null, any showing dialog qualifies. Requiring the view id also waits until the expected
        // layout is set.
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void click(RecyclerView list, int position) {
        // Same UNSPECIFIED measure and fixed 1000 by 4000 layout as elsewhere; without it the
        // holder at position would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private long balance(String user) throws Exception {
        // setDoOutput makes HttpURLConnection send the written form body as a POST;
        // requests[0]=balance asks for one result, read from balance.results.balance in the JSON
        // reply.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v2/get").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("auth_username=" + user + "&auth_token=" + user + "-token&requests[0]=balance").getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("balance").getJSONObject("results").getLong("balance");
    }

    @Test
    public void orderPaidFromBalanceReachesTransactionDetails() throws Exception {
        OrderActivity order = openOrder("demo", "pulsa");
        order.phoneInput.setText("081212345678");
        waitFor(() -> order.productAdapter.getItemCount() == 3);
        assertEquals("Telkomsel", order.providerInput.getText().toString());

        // onBuyClick(1) buys the second of the three Telkomsel products; the summary preselects
        // Saldo, and the charge of 11500 takes demo from 250000 to 238500.
        order.productAdapter.getProductActionListener().onBuyClick(1);
        Dialog summary = nextDialog(null, R.id.buttonBuy);
        assertEquals("081212345678", text(summary, R.id.phoneNumber));
        assertEquals("Saldo", text(summary, R.id.selectedPaymentName));
        summary.findViewById(R.id.buttonBuy).performClick();

        Intent details = waitForNext(order, TransactionDetailsActivity.class);
        // New transaction ids come after the seeded ones, so the id must exceed 3; the data extra
        // carries the transaction JSON.
        assertTrue(details.getIntExtra("id", 0) > 3);
        assertTrue(details.getStringExtra("data").contains("\"is_in_process\":true"));
        assertEquals(250000 - 11500, balance("demo"));
        assertEquals("081212345678", prefs().getPrefs().getString("last_phone", ""));
        // After the order, no receiver for com.w38s.TOKEN_RECEIVER is left registered on the
        // application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction("com.w38s.TOKEN_RECEIVER")));
    }

    @Test
    public void phoneExtraPicksTheProviderWithFetchedAndCachedVouchers() {
        Intent extras = new Intent().putExtra("product_id", "pulsa").putExtra("phone", "081212345678");
        OrderActivity fetched = open(OrderActivity.class, "demo", extras);
        waitFor(() -> fetched.productAdapter.getItemCount() == 3);
        OrderActivity cached = launch(OrderActivity.class, extras);
        OrderActivityKonterPay konterPay = launch(OrderActivityKonterPay.class, extras);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> cached.productAdapter.getItemCount() == 3 && konterPay.productAdapter.getItemCount() == 3);
        assertEquals("Telkomsel", fetched.providerInput.getText().toString());
        assertEquals("Telkomsel", cached.providerInput.getText().toString());
        assertEquals("Telkomsel", konterPay.providerView.getText().toString());
    }

    @Test
    public void orderTheBalanceCannotCoverIsRefused() throws Exception {
        // budi's single paket_data product costs more than the 50000 balance: the server refuses
        // with its message, the balance stays 50000 and no screen is started.
        OrderActivity order = openOrder("budi", "paket_data");
        order.phoneInput.setText("081212345678");
        waitFor(() -> order.productAdapter.getItemCount() == 1);
        order.productAdapter.getProductActionListener().onBuyClick(0);
        Dialog summary = nextDialog(null, R.id.buttonBuy);
        summary.findViewById(R.id.buttonBuy).performClick();

        Dialog error = nextDialog(summary, android.R.id.message);
        assertEquals("Saldo tidak mencukupi", text(error, android.R.id.message));
        assertEquals(50000, balance("budi"));
        assertNull(shadowOf(order).getNextStartedActivity());
    }

    @Test
    public void orderWithShippingAddsAnAddressAndPaysGoodsAndCourier() throws Exception {
        OrderActivity order = openOrder("demo", "kaos");
        // Calling the provider field's item listener directly with position 0 selects the first
        // provider, which has one product.
        order.providerInput.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(1, order.productAdapter.getItemCount());

        // No stored address: the empty sheet leads to the address form.
        order.productAdapter.getProductActionListener().onBuyClick(0);
        Dialog empty = nextDialog(null, R.id.empty);
        empty.findViewById(R.id.button).performClick();
        // The add extra opens ShippingAddressActivity as a form; its intent is relaunched here.
        Intent add = waitForNext(order, ShippingAddressActivity.class);
        assertTrue(add.getBooleanExtra("add", false));
        ShippingAddressActivity form = launch(ShippingAddressActivity.class, add);
        ((EditText) form.findViewById(R.id.name)).setText("Siti");
        ((EditText) form.findViewById(R.id.phone)).setText("+62 811-2233");
        ((Spinner) form.findViewById(R.id.province)).setSelection(1);
        // Choosing province index 1 makes the form fill the postal code, which is read after the
        // two 100 ms idles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("40111", ((TextView) form.findViewById(R.id.postalCode)).getText().toString());
        form.findViewById(R.id.save).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.address)).getError()); // address left empty
        ((EditText) form.findViewById(R.id.address)).setText("Jl. Braga 7");
        form.findViewById(R.id.save).performClick();
        // Save finishes the form once every field passes; a fresh list screen then shows the one
        // stored address.
        assertTrue(form.isFinishing());
        ShippingAddressActivity list = launch(ShippingAddressActivity.class, new Intent());
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // Quantity, address, courier, then the summary.
        order.productAdapter.getProductActionListener().onBuyClick(0);
        Dialog quantity = nextDialog(empty, R.id.quantity);
        ((EditText) quantity.findViewById(R.id.quantity)).setText("11");
        quantity.findViewById(R.id.next).performClick();
        // A quantity of 11 is refused with an error on the TextInputLayout, reached as the
        // EditText's parent's parent because the layout wraps its EditText in an inner frame.
        assertNotNull(((TextInputLayout) quantity.findViewById(R.id.quantity).getParent().getParent()).getError());
        ((EditText) quantity.findViewById(R.id.quantity)).setText("2");
        quantity.findViewById(R.id.next).performClick();
        // Each chosen address and courier row opens the next sheet; click lays out the sheet's
        // list first.
        Dialog addresses = nextDialog(quantity, R.id.recyclerView);
        click(addresses.findViewById(R.id.recyclerView), 0);
        Dialog couriers = nextDialog(addresses, R.id.recyclerView);
        click(couriers.findViewById(R.id.recyclerView), 0);
        Dialog summary = nextDialog(couriers, R.id.buttonBuy);
        assertEquals("Siti", text(summary, R.id.shippingReceiver));
        // The stored "+62 811-2233" shows as 08112233: the +62 prefix becomes 0 and spaces and
        // dashes are dropped.
        assertEquals("08112233", text(summary, R.id.shippingPhone));
        assertEquals("Rp 18.000", text(summary, R.id.courierCost)); // 1 kg, other province
        // Rp 118.000 is the 18.000 courier cost plus 100.000 for two units, and 118000 leaves the
        // account.
        assertEquals("Rp 118.000", text(summary, R.id.paymentAmount));
        summary.findViewById(R.id.buttonBuy).performClick();

        waitForNext(order, TransactionDetailsActivity.class);
        assertEquals(250000 - 118000, balance("demo"));
    }

    @Test
    public void quantityOrderShowsAndChargesPriceTimesQuantity() throws Exception {
        OrderActivity order = openOrder("demo", "ml");
        // ml has a quantity step and then a customer id step before the summary.
        order.providerInput.getOnItemClickListener().onItemClick(null, null, 0, 0);
        order.productAdapter.getProductActionListener().onBuyClick(0);
        Dialog quantity = nextDialog(null, R.id.quantity);
        ((EditText) quantity.findViewById(R.id.quantity)).setText("2");
        quantity.findViewById(R.id.next).performClick();
        Dialog step = nextDialog(quantity, R.id.customerId);
        ((EditText) step.findViewById(R.id.customerId)).setText("12345678");
        step.findViewById(R.id.next).performClick();
        Dialog summary = nextDialog(step, R.id.buttonBuy);
        // 2 units at 22000 each give 44000; any non-breaking space the currency format puts after
        // Rp is stripped before comparing.
        assertEquals("Rp44.000", text(summary, R.id.paymentAmount).replace("\u00a0", ""));
        summary.findViewById(R.id.buttonBuy).performClick();
        waitForNext(order, TransactionDetailsActivity.class);
        assertEquals(250000 - 44000, balance("demo"));
    }

    @Test
    public void couponEntryListsTheCouponsAndTheChosenOneLowersTheCharge() throws Exception {
        OrderActivity order = openOrder("demo", "pulsa");
        order.phoneInput.setText("081212345678");
        waitFor(() -> order.productAdapter.getItemCount() == 3);
        order.productAdapter.getProductActionListener().onBuyClick(1);
        // The coupon steps reuse this one sheet and swap its content: code entry has id code and
        // the summary has buttonBuy, so the waits poll for those ids on the same Dialog.
        Dialog sheet = nextDialog(null, R.id.buttonBuy);

        // A typed code the server doesn't know is refused with its message.
        sheet.findViewById(R.id.couponLayout).performClick();
        waitFor(() -> sheet.isShowing() && sheet.findViewById(R.id.code) != null);
        ((EditText) sheet.findViewById(R.id.code)).setText("SALAH");
        sheet.findViewById(R.id.button).performClick();
        waitFor(() -> sheet.isShowing() && sheet.findViewById(R.id.buttonBuy) != null);
        // The unknown code is accepted onto the summary; only buying sends it, and the server's
        // refusal shows in a new dialog.
        assertEquals("SALAH", text(sheet, R.id.couponCode));
        sheet.findViewById(R.id.buttonBuy).performClick();
        assertEquals("Kupon SALAH tidak berlaku", text(nextDialog(sheet, android.R.id.message), android.R.id.message));

        // The sheet lists the seed's coupons; the disabled one can't be picked.
        sheet.findViewById(R.id.couponLayout).performClick();
        waitFor(() -> sheet.isShowing() && sheet.findViewById(R.id.code) != null);
        RecyclerView coupons = sheet.findViewById(R.id.recyclerView);
        // Two coupons are listed; clicking the disabled one at position 1 keeps the list showing,
        // so buttonBuy is absent.
        waitFor(() -> coupons.getAdapter().getItemCount() == 2);
        click(coupons, 1);
        assertNull(sheet.findViewById(R.id.buttonBuy));
        click(coupons, 0);
        waitFor(() -> sheet.isShowing() && sheet.findViewById(R.id.buttonBuy) != null);
        assertEquals("HEMAT2000", text(sheet, R.id.couponCode));
        sheet.findViewById(R.id.buttonBuy).performClick();
        // HEMAT2000 takes 2000 off: the transaction price is 9500 and the balance ends at 250000 -
        // 11500 + 2000 = 240500, with the sheet closed.
        assertTrue(waitForNext(order, TransactionDetailsActivity.class).getStringExtra("data").contains("\"price\":9500,"));
        assertEquals(250000 - 11500 + 2000, balance("demo"));
        assertFalse(sheet.isShowing());
    }

    @Test
    public void paymentChoiceRefusesDisabledMethodsAndOtherMethodsWaitForPayment() throws Exception {
        OrderActivity order = openOrder("demo", "pulsa");
        order.phoneInput.setText("081212345678");
        waitFor(() -> order.productAdapter.getItemCount() == 3);
        order.productAdapter.getProductActionListener().onBuyClick(0);
        Dialog summary = nextDialog(null, R.id.buttonBuy);
        // Tapping the payment row opens the method list in its own dialog.
        summary.findViewById(R.id.selectedPaymentLayout).performClick();
        Dialog payments = nextDialog(summary, R.id.recyclerView);
        RecyclerView list = payments.findViewById(R.id.recyclerView);
        click(list, 4); // Mandiri: disabled
        // The disabled method keeps the list open with its icon view VISIBLE; position 3 is then
        // chosen and its name replaces Saldo on the summary.
        assertTrue(payments.isShowing());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.icon).getVisibility());
        click(list, 3);
        assertEquals("QRIS", text(summary, R.id.selectedPaymentName));
        summary.findViewById(R.id.buttonBuy).performClick();

        Intent details = waitForNext(order, TransactionDetailsActivity.class);
        // A method other than balance leaves the transaction waiting for payment and the balance
        // untouched at 250000.
        assertTrue(details.getStringExtra("data").contains("\"is_waiting_payment\":true"));
        assertEquals(250000, balance("demo"));
    }

    @Test
    public void customerCheckRunsOnTheSummaryAfterThePhoneStep() {
        OrderActivity order = openOrder("demo", "token_pln");
        order.providerInput.getOnItemClickListener().onItemClick(null, null, 0, 0);
        order.productAdapter.getProductActionListener().onBuyClick(0);
        // token_pln's first step has customerId and phoneNumber fields; next with an empty
        // customer id sets an error instead of moving on.
        Dialog step = nextDialog(null, R.id.next);
        step.findViewById(R.id.next).performClick();
        assertNotNull(((TextInputLayout) step.findViewById(R.id.customerId).getParent().getParent()).getError());
        ((EditText) step.findViewById(R.id.customerId)).setText("123456789012");
        ((EditText) step.findViewById(R.id.phoneNumber)).setText("081298765432");
        step.findViewById(R.id.next).performClick();
        // last_phone is saved as this step is left, before the summary opens.
        assertEquals("081298765432", prefs().getPrefs().getString("last_phone", ""));

        Dialog summary = nextDialog(step, R.id.buttonBuy);
        ViewGroup rows = summary.findViewById(R.id.checkerResultView);
        // The customer check fills checkerResultView after the summary shows; its second row's
        // text2 holds the returned customer name.
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("SITI AMINAH", ((TextView) rows.getChildAt(1).findViewById(R.id.text2)).getText().toString());
    }

    @Test
    public void transactionPinIsAskedWhereTheConfigRequiresIt() throws Exception {
        OrderActivity order = openOrder("demo", "pulsa");
        // Replaces the cached config with only pin_required after the screen has loaded, so the
        // requirement is read when buying.
        prefs().getPrefs().edit().putString("config", new JSONObject().put("pin_required", true).toString()).apply();
        order.phoneInput.setText("081212345678");
        waitFor(() -> order.productAdapter.getItemCount() == 3);
        order.productAdapter.getProductActionListener().onBuyClick(0);
        Dialog summary = nextDialog(null, R.id.buttonBuy);
        summary.findViewById(R.id.buttonBuy).performClick();

        // The PIN dialog's custom view has the EditText as its first child, and the positive
        // button submits; product 0 costs 6500.
        AlertDialog pin = (AlertDialog) nextDialog(summary, R.id.custom);
        ((EditText) ((ViewGroup) pin.findViewById(R.id.custom)).getChildAt(0)).setText("1234");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForNext(order, TransactionDetailsActivity.class);
        assertEquals(250000 - 6500, balance("demo"));
    }

    @Test
    public void konterPayScreenPicksTheProviderByTheNumberAndRebuildsTheListOnNoMatch() {
        OrderActivityKonterPay order = open(OrderActivityKonterPay.class, "demo", new Intent().putExtra("product_id", "pulsa"));
        // providerNames starts null on this screen, hence the null check before waiting for three
        // providers.
        waitFor(() -> order.providerNames != null && order.providerNames.size() == 3);
        // An 0856 number matches Indosat: the provider field shows it, its dropdown shrinks to
        // that one entry, two products load and the search button appears.
        order.phoneField.setText("085612345678");
        waitFor(() -> order.productAdapter.getItemCount() == 2);
        assertEquals("Indosat", order.providerView.getText().toString());
        assertEquals(1, order.providerView.getAdapter().getCount());
        assertEquals(View.VISIBLE, order.searchButton.getVisibility());

        // 0899 matches no provider: the products clear, the dropdown returns to all three
        // providers and the provider text is emptied.
        order.phoneField.setText("0899");
        waitFor(() -> order.productAdapter.getItemCount() == 0);
        assertEquals(3, order.providerView.getAdapter().getCount());
        assertFalse(order.providerView.getText().length() > 0);
    }

    /** A contacts provider with one contact, for W38sService to read. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Answers every query with one row, whatever the uri or selection; each requested
            // column gets "Ibu" except the phone NUMBER column, which gets "+62 812-9876-5432".
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(Arrays.stream(columns).map(c -> c.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? "+62 812-9876-5432" : "Ibu").toArray());
            return cursor;
        }
        /**
         * Only queries are served; the write methods change nothing and report no rows.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pickingAContactFillsThePhoneField() throws Exception {
        OrderActivity order = openOrder("demo", "pulsa");
        // Registered under the contacts authority, so lookups on Phone.CONTENT_URI reach Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The end icon belongs to the TextInputLayout two parents above the phone EditText.
        View contactIcon = ((View) order.phoneInput.getParent().getParent()).findViewById(R.id.text_input_end_icon);
        // The stand-in's custom_contact_list is off: the phone's own picker, its pick read from the provider.
        contactIcon.performClick();
        Intent picker = shadowOf(order).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.getData());
        // The result carries a row uri under the picker's data uri; the screen reads that row back
        // from the provider and turns +62 812-9876-5432 into 081298765432, which then loads the
        // three products.
        shadowOf(order).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(picker.getData(), "1")));
        assertEquals("081298765432", order.phoneInput.getText().toString());
        waitFor(() -> order.productAdapter.getItemCount() == 3);

        // On: the app's own list, which W38sService caches.
        order.phoneInput.setText("");
        // The config is merged, not replaced: the current JSON, or an empty object, gains
        // custom_contact_list.
        prefs().getPrefs().edit().putString("config", new JSONObject(prefs().getPrefs().getString("config", "{}")).put("custom_contact_list", true).toString()).apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // With READ_CONTACTS granted, starting W38sService caches the provider's contacts in the
        // contact_list pref; the wait ends once the name appears there.
        Robolectric.buildService(W38sService.class).create().startCommand(0, 1);
        waitFor(() -> prefs().getPrefs().getString("contact_list", "").contains("Ibu"));
        contactIcon.performClick();
        // The app's own list is an AlertDialog list; clicking item 0 fills in the same normalised
        // number.
        ListView contacts = ((AlertDialog) nextDialog(null, R.id.select_dialog_listview)).getListView();
        contacts.performItemClick(null, 0, 0);
        assertEquals("081298765432", order.phoneInput.getText().toString());
        waitFor(() -> order.productAdapter.getItemCount() == 3);
    }
}
