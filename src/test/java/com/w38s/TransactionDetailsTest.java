/*
 * Robolectric tests for the transaction details screen: its rows, bank payment confirmation,
 * cancellation, redirects, status polling, complaints, testimonials, receipt sharing and Bluetooth
 * printing. Transactions are created and read back on the server directly with OkHttp through
 * post, order and details, so each test can check the server's state as well as the screen's.
 * Screens are opened by id through open, or with a prefetched answer through openWithData; both
 * return once the activity's transaction field is set. Because setup pauses the Choreographer,
 * this class's waitFor and waitForNext advance the main looper on every poll, while menuItem,
 * click and print act on the screen as taps would.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.onyizreload.w38s.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.settings2.AppPreferences;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import testing.AppTest;

/** Issue 6: the transaction details screen, its payment, help, testimonial, share and print jobs. */
public class TransactionDetailsTest extends AppTest {

    /**
     * Runs before each test: pauses frame callbacks, signs in demo, stores the seed file's product
     * list in preferences, then clears AppPreferences' static instance by reflection so the next
     * caller builds it anew.
     */
    @Before
    public void signInDemo() throws Exception {
        ShadowChoreographer.setPaused(true);
        signIn("demo", "demo-token");
        prefs().saveProducts(new JSONObject(Files.readString(Path.of("stubs/server/seed.json"))).getJSONArray("products"));
        // The first caller's context stays in AppPreferences: let it be the screen's, as in the app.
        Field instance = AppPreferences.class.getDeclaredField("instance");
        // setAccessible lets reflection write the field whatever its declared access; a null
        // target works because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void showsRowsAndReceiptMenuAlsoWhenOpenedWithOrderData() throws Exception {
        // Transaction 1 shows its voucher name, and the last detail row is the price, with label
        // and value joined by a space in row.
        TransactionDetailsActivity a = open(1);
        assertEquals("Pulsa 10.000", text(a, R.id.voucher));
        assertEquals(a.getString(R.string.price) + " Rp11.500", row(a, a.detailRows.size() - 1));
        // menuItem fails the test unless the menu holds that item, so these calls check the
        // receipt actions under both ways of opening the screen.
        menuItem(a, R.string.share);
        TransactionDetailsActivity b = openWithData(2);
        menuItem(b, R.string.print);
    }

    /** Opens the screen as an order does, with the transaction's answer in the data extra. */
    private TransactionDetailsActivity openWithData(int id) throws Exception {
        // One get request bundles numbered requests for the recaptcha key, account, print logo and
        // payments with the testimonial and details keyed by id; the whole answer becomes the data
        // extra.
        JSONObject data = post("get", "requests[0]", "recaptcha_key", "requests[1]", "account", "requests[2]", "print_logo",
                "requests[3]", "payments", "requests[testimonial][transaction_id]", "" + id, "requests[transaction_details][id]", "" + id);
        TransactionDetailsActivity b = launch(TransactionDetailsActivity.class, new Intent().putExtra("id", id).putExtra("data", data.toString()));
        waitFor(() -> b.transaction != null);
        return b;
    }

    @Test
    public void bankTransferIsCopiedAndConfirmed() throws Exception {
        // The account row copies the transfer account number to the clipboard; confirming marks
        // the payment as no longer awaited on the server, and the screen restarts itself for the
        // same transaction.
        TransactionDetailsActivity a = openWithData(order("2", "bank_bca"));
        a.findViewById(R.id.account).performClick();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE);
        assertEquals("1234567890", clip.getPrimaryClip().getItemAt(0).getText().toString());
        a.findViewById(R.id.confirm_button).performClick();
        Intent reload = waitForNext(a, TransactionDetailsActivity.class);
        assertFalse(details(a.transaction.getId()).getBoolean("is_waiting_payment"));
        // Opening the restart intent shows the updated state.
        TransactionDetailsActivity b = launch(TransactionDetailsActivity.class, reload);
        waitFor(() -> b.transaction != null);
        assertFalse(b.transaction.isWaitingPayment());
    }

    @Test
    public void refusedConfirmationWaitsThirtySecondsAcrossReopening() throws Exception {
        int id = order("2", "bank_permata");
        TransactionDetailsActivity a = open(id);
        // For this bank the confirmation first asks for a captcha code; the code 000 gets the
        // refusal toast.
        a.findViewById(R.id.confirm_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog captcha = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) captcha.findViewById(R.id.code)).setText("000");
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> toast().equals(a.getString(R.string.confirm_payment_result)));
        // The confirm button stays disabled on this screen and on a newly opened one, so the wait
        // outlives the activity, while the server still awaits payment.
        assertFalse(a.findViewById(R.id.confirm_button).isEnabled());
        assertFalse(open(id).findViewById(R.id.confirm_button).isEnabled());
        assertTrue(details(id).getBoolean("is_waiting_payment"));
    }

    @Test
    public void cancelOpensTransactionList() throws Exception {
        int id = order("2", "bank_bca");
        TransactionDetailsActivity a = open(id);
        // Canceling asks for confirmation; its positive button cancels on the server and opens the
        // transaction list.
        menuItem(a, R.string.cancel_transaction);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForNext(a, TransactionsActivity.class);
        assertEquals("Dibatalkan", details(id).getString("status"));
    }

    @Test
    public void unpaidNonBankTransactionOpensSitePage() throws Exception {
        int id = order("2", "qris");
        // An unpaid qris transaction is not shown here: the screen finishes and opens
        // WebViewActivity on the site's page for that id.
        TransactionDetailsActivity a = launch(TransactionDetailsActivity.class, new Intent().putExtra("id", id));
        waitFor(a::isFinishing);
        Intent web = waitForNext(a, WebViewActivity.class);
        assertTrue(web.getStringExtra("url").endsWith("/akun/riwayat-transaksi/view/" + id));
    }

    @Test
    public void inProcessTransactionReopensWhenDone() throws Exception {
        // A voucher 1 order paid from balance starts in process; the screen polls and restarts
        // itself with the same id once the server reports success.
        TransactionDetailsActivity a = open(order("1", "balance"));
        assertTrue(a.transaction.isInProcess());
        assertEquals(a.transaction.getId(), waitForNext(a, TransactionDetailsActivity.class).getIntExtra("id", 0));
        assertTrue(details(a.transaction.getId()).getBoolean("is_success"));

        // Leaving while a status check runs drops its late answer.
        TransactionDetailsActivity b = open(order("1", "balance"));
        // isFetching must fall back to false after the screen is left, the late answer having been
        // handled.
        waitFor(() -> b.isFetching);
        b.onBackPressed();
        waitFor(() -> !b.isFetching);
    }

    @Test
    public void complaintsAreSentWithAndWithoutTheTransferFormThenThrottled() throws Exception {
        TransactionDetailsActivity a = open(1);
        // help1 opens the transfer form; with the bank and the three numeric fields filled,
        // sending closes the form and shows the sent toast.
        help(a, R.id.help1);
        Dialog form = ShadowDialog.getLatestDialog();
        ((AutoCompleteTextView) form.findViewById(R.id.bankName)).setText("BANK BCA");
        for (int field : new int[]{R.id.accountName, R.id.accountNumber, R.id.amount}) ((EditText) form.findViewById(field)).setText("123");
        form.findViewById(R.id.button).performClick();
        waitFor(() -> !form.isShowing() && toast().startsWith("Pesan kamu telah terkirim"));
        // Zeroing the last-send time lifts the throttle; help3 sends without a form and stamps a
        // new time, after which help1 is refused with the notice toast.
        prefs().saveLastSendFeedback(0);
        help(a, R.id.help3);
        waitFor(() -> prefs().getLastSendFeedback() > 0);
        help(a, R.id.help1);
        assertEquals(a.getString(R.string.send_feedback_notice), toast());
    }

    @Test
    public void testimonialIsSentAndShownAfterReload() throws Exception {
        TransactionDetailsActivity a = open(1);
        // The testimonial form sends the message and the screen restarts; a freshly opened screen
        // then shows it as read from the server.
        click(a.findViewById(R.id.testimonial));
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.message)).setText("Cepat sekali, mantap");
        form.findViewById(R.id.send).performClick();
        waitForNext(a, TransactionDetailsActivity.class);
        TransactionDetailsActivity b = open(1);
        assertEquals("Cepat sekali, mantap", b.testimonial.getMessage());
    }

    @Test
    public void shippedOrderReceiptLabelsTheAddress() throws Exception {
        // A shipped voucher 14 order: the receiver's name shows, the price leaves out the courier,
        // and the receipt's address row joins street, city name, province name and postal code,
        // the names resolved from city 201 and province 2.
        TransactionDetailsActivity a = open(order("14", "balance", "shipping[courier_id]", "jne", "shipping[province_id]", "2",
                "shipping[city_id]", "201", "shipping[name]", "Rina", "shipping[phone]", "0811", "shipping[postal_code]", "40111",
                "shipping[address]", "Jl. Braga 7"));
        assertEquals("Rina", text(a, R.id.shippingReceiver));
        assertEquals("Rp 50.000", a.transaction.getPrice()); // the goods alone, the courier is listed apart
        assertTrue(a.receipt.getBody().stream().anyMatch(r -> Arrays.equals(r,
                new String[]{a.getString(R.string.address), "Jl. Braga 7 Bandung - Jawa Barat 40111"})));
        a.onBackPressed(); // a screen left polling would check the next test's transaction of the same id
    }

    @Test
    public void sharedReceiptGoesOutAsPng() throws Exception {
        TransactionDetailsActivity a = open(1);
        // Writing the image needs storage permission, granted before the share dialog opens
        // ShareActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menuItem(a, R.string.share);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent share = waitForNext(a, ShareActivity.class);
        File png = File.createTempFile("receipt", ".png");
        // Whatever ShareActivity writes to MediaStore item 1 lands in a temp file, so its non-zero
        // length shows a PNG was written.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), new FileOutputStream(png));
        ShareActivity s = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        waitFor(s::isFinishing);
        assertTrue(png.length() > 0);
        // Feeding ShareActivity's result back makes the screen start a chooser whose inner send
        // intent streams that same MediaStore URI.
        shadowOf(a).receiveResult(share, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = shadowOf(a).getNextStartedActivity()) != null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void printsReceiptAt58And80mm() throws Exception {
        // Refused Bluetooth permissions are not asked for again at once.
        TransactionDetailsActivity refused = open(1);
        // The first print asks for Bluetooth permissions; answering both with -1, the value of
        // PERMISSION_DENIED, leaves the last request the same object, so no new request was made.
        menuItem(refused, R.string.print);
        ShadowActivity.PermissionsRequest asked = shadowOf(refused).getLastRequestedPermission();
        refused.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
        assertSame(asked, shadowOf(refused).getLastRequestedPermission());
        // With permissions granted, an enabled adapter reports the printer as its only bonded
        // device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        // The shadow device hands out one socket that knows no device; give it the printer.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", ReflectionHelpers.callStaticMethod(
                ShadowBluetoothSocket.class, "create", ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, printer)));
        // Settings > Cetak struk: the logo entry picks an image, stores it and shows it.
        SettingsActivity settings = launch(SettingsActivity.class, new Intent());
        // Waits until the settings fragment is attached and holds print_show_form, whose group
        // ends with the logo entry.
        waitFor(() -> settings.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof PreferenceFragmentCompat
                && ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content)).findPreference("print_show_form") != null);
        PreferenceGroup print = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content)).findPreference("print_show_form").getParent();
        Preference logo = print.getPreference(print.getPreferenceCount() - 1);
        logo.performClick();
        // Clicking the logo entry starts an image picker for a result.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.getType());
        Uri png = Uri.parse("content://media/external/images/media/7");
        // A 200x100 PNG is served at the picked URI before the result is delivered; the entry then
        // reads as used, gets an icon and sets print_use_logo.
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        shadowOf(settings.getContentResolver()).registerInputStream(png, new ByteArrayInputStream(bytes.toByteArray()));
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(png));
        assertEquals(settings.getString(R.string.used), logo.getSummary().toString());
        assertTrue(logo.getIcon() != null && prefs().getPrefs().getBoolean("print_use_logo", false));

        TransactionDetailsActivity a = open(1);
        String label = a.getString(R.string.id);
        // With the default paper the row spans 32 columns, with 80mm 48: the id label, padded with
        // spaces, ends with the value 1 in the last column, so a 2-character label gets 29 spaces
        // on default paper and 45 at 80mm.
        String printed = print(a, null);
        assertTrue(printed.startsWith("\u001Dv0")); // the logo's raster comes first
        assertTrue(printed.contains(label + " ".repeat(32 - label.length() - 1) + "1\n") && printed.contains("Struk Pembelian"));
        printed = print(a, "80mm");
        assertTrue(printed.startsWith("\u001Dv0") && printed.contains(label + " ".repeat(48 - label.length() - 1) + "1\n"));
    }

    /** Opens the print dialog, connects to the paired printer, prints and returns what reached the printer. */
    private String print(TransactionDetailsActivity a, String paperSize) throws Exception {
        // The first print picks device 0 from the list to connect; later prints reuse the screen's
        // open printerSocket.
        menuItem(a, R.string.print);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (a.printerSocket == null) {
            AutoCompleteTextView devices = dialog.findViewById(R.id.devices);
            devices.getOnItemClickListener().onItemClick(null, null, 0, 0);
        }
        // Printing can start only once the socket is open and the positive button enabled.
        waitFor(() -> a.printerSocket != null && dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // A null paperSize keeps the dialog's default size.
        if (paperSize != null) ((AutoCompleteTextView) dialog.findViewById(R.id.paperSize)).setText(paperSize);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The socket's output sink yields the bytes sent to the printer.
        InputStream in = shadowOf(a.printerSocket).getOutputStreamSink();
        // The printer writes on its own thread: read once it has written (a pipe read before that fails).
        waitFor(() -> {
            try {
                return in.available() > 0;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        StringBuilder out = new StringBuilder();
        // Reads in 4 KB chunks until five dashes appear, so callers may only check text that
        // reaches the printer up to and including the chunk holding that run.
        byte[] buf = new byte[4096];
        while (!out.toString().contains("-----")) out.append(new String(buf, 0, in.read(buf), StandardCharsets.UTF_8));
        return out.toString();
    }

    /**
     * As AppTest's, also drawing frames: the Choreographer is paused here (frames only come as the
     * clock moves), since the payment arrow bounces without end.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // Each poll first moves the main looper 20 ms, letting frames and delayed tasks run before
        // the condition is checked again.
        AppTest.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /**
     * Static methods are hidden, not overridden, so AppTest.waitForNext does not use this waitFor;
     * the peek here advances the clock until a start is queued, without taking it, before handing
     * over.
     */
    protected static Intent waitForNext(Activity from, Class<? extends Activity> screen) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return AppTest.waitForNext(from, screen);
    }

    private TransactionDetailsActivity open(int id) {
        // Opened with only the id, the screen fetches its transaction and is returned once it is
        // set.
        TransactionDetailsActivity a = launch(TransactionDetailsActivity.class, new Intent().putExtra("id", id));
        waitFor(() -> a.transaction != null);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String row(TransactionDetailsActivity a, int i) {
        RecyclerView rows = a.findViewById(R.id.recyclerView);
        // A fresh view holder of type 0 is bound to position i, so any row can be read whether or
        // not the list has laid it out.
        RecyclerView.ViewHolder h = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(h, i);
        return ((TextView) h.itemView.findViewById(R.id.text)).getText() + " " + ((TextView) h.itemView.findViewById(R.id.text2)).getText();
    }

    private static void menuItem(TransactionDetailsActivity a, int title) {
        // The menu is null until the screen has created its options menu; then, as when no title
        // matches, the test fails.
        Menu menu = a.optionsMenu;
        for (int i = 0; menu != null && i < menu.size(); i++) {
            // Titles are CharSequences, so contentEquals compares them with the string.
            if (a.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                ((MenuItemImpl) menu.getItem(i)).invoke();
                // invoke runs the item as a tap would; the 100 ms idle lets its dialogs and posted
                // work appear before the caller goes on.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
        }
        fail("no menu item " + a.getString(title));
    }

    private static void help(TransactionDetailsActivity a, int choice) {
        // help2 opens the help choices dialog; choice must name a view inside it.
        click(a.findViewById(R.id.help2));
        click(ShadowDialog.getLatestDialog().findViewById(choice));
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String toast() {
        // Empty until any toast was shown, otherwise the text of the app's custom toast view.
        return ShadowToast.getLatestToast() == null ? "" : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Posts a form to the server stand-in as the signed-in account. */
    private JSONObject post(String resource, String... fields) throws Exception {
        // Every request carries the demo credentials; fields alternate names and values, so their
        // count must be even.
        FormBody.Builder body = new FormBody.Builder().add("auth_username", "demo").add("auth_token", "demo-token");
        for (int i = 0; i < fields.length; i += 2) body.add(fields[i], fields[i + 1]);
        Request request = new Request.Builder().url(server.baseUrl() + "/api/v2/" + resource).post(body.build()).build();
        // The call runs synchronously on the test thread, and the body is parsed as a JSON object.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    private int order(String voucherId, String payment, String... fields) throws Exception {
        // copyOf pads the six fixed entries with nulls to the full length, then the extra fields
        // fill the rest; with 14 shipping entries the array holds 20.
        String[] all = Arrays.copyOf(new String[]{"voucher_id", voucherId, "payment", payment, "phone", "081298765432"}, 6 + fields.length);
        System.arraycopy(fields, 0, all, 6, fields.length);
        // The new transaction's id is read from results.
        return post("order", all).getJSONObject("results").getInt("id");
    }

    private JSONObject details(int id) throws Exception {
        // Returns the results object of the transaction_details answer, as the server holds it at
        // that moment.
        return post("get", "requests[transaction_details][id]", String.valueOf(id)).getJSONObject("transaction_details").getJSONObject("results");
    }
}
