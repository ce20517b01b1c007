/*
 * Shows one transaction, parsed from intent JSON or fetched by id, and binds the resulting
 * Account, Transaction, Receipt and row lists to the screen in showTransaction. Unpaid bank
 * transfers get account details, cancellation and a throttled payment confirmation that may pass
 * through reCAPTCHA and an image captcha. Successful ones get testimonials, help and complaint
 * forms, re-ordering, and receipt sharing or ESC/POS printing over Bluetooth. While the
 * transaction is in process, a Timer polls its status and reopens the screen when processing ends.
 * Shared fields carry state between steps: transaction, receipt, amountText, the printer
 * connection, and pendingRequest, which marks which launch the one result callback is answering.
 */
package com.w38s;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import app.adapter.DetailRowAdapter;
import app.dialog.ErrorDialog;
import app.dialog.OrderFlow;
import app.dialog.ProductChoicesDialog;
import app.dialog.ThemedAlertBuilder;
import app.settings2.Account;
import app.settings2.CategoryItem;
import app.settings2.CourierInfo;
import app.settings2.Payment;
import app.settings2.Receipt;
import app.settings2.ShippingAddress;
import app.settings2.Testimonial;
import app.settings2.Transaction;
import app.settings2.Voucher;
import app.web.ApiClient;
import app.web.BluetoothPrinter;
import app.web.ImageUtil;
import app.web.ToastHelper;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.common.api.ApiException;
import loading.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inherited app member supplies preferences, request parameters, URLs and cached payments.
 * Network calls go through apiClient and answer through callbacks, which update the fields below
 * and the views directly.
 */
public class TransactionDetailsActivity extends BaseActivity {
    /**
     * Request code for the framework permission dialog used by requestStoragePermission.
     * onRequestPermissionsResult only acts when the returned code equals it.
     */
    private static final int REQUEST_PERMISSION = 1;
    /**
     * Never handed to Android. requestBluetoothEnable stores it in pendingRequest so that
     * onActivityResultHandled can tell the Bluetooth-enable result apart from the share-image
     * result, which uses 543.
     */
    private static final int REQUEST_ENABLE_BT = 1001;
    /**
     * Keeps the payment confirm button disabled between attempts. Each startPaymentCountdown call
     * replaces it, and it is set back to null when it finishes.
     */
    CountDownTimer confirmCountdown;
    ImageView arrowImage;
    /**
     * Kept from onCreateOptionsMenu so that showTransaction can add items later. While it is still
     * null, showTransaction adds no menu items at all, so a response waits in pendingResponse until
     * it is set.
     */
    Menu optionsMenu;
    String pendingResponse;
    /**
     * Holds "account" and "name" only when the response has a bank_account object. When it is
     * null, the transfer details block stays hidden and copyAccountNumber is never wired up.
     */
    HashMap<String, String> bankAccount;
    /**
     * Text substituted for the {HARGA} placeholder in printed receipts and sent to ShareActivity
     * as "harga". It starts from the transaction total and can be overwritten from the price field
     * of the print or share dialog. It must be non-null before a receipt is built, because it is
     * the replacement text.
     */
    String amountText;
    Testimonial testimonial;
    BluetoothPrinter printer;
    /**
     * Set by the printer listener once a connection succeeds and cleared on disconnect.
     * printReceipt does nothing while it is null, and showPrintDialog compares its remote address
     * with each paired device.
     */
    BluetoothSocket printerSocket;
    /**
     * Views of the current print dialog that the printer listener callbacks update. Every use is
     * null-checked because the dialog may already be closed when a callback arrives.
     */
    TextInputLayout devicesLayout;
    ProgressBar progressBar;
    Button connectButton;
    /**
     * Receipt model built in parseTransactionResponse, either from the server's receipt object or
     * from locally built rows. Both receipt text builders and shareReceipt read it.
     */
    Receipt receipt;
    /**
     * Two-column rows for the details list. They come from content_details when present, otherwise
     * from buildProductRows or buildTransactionRows.
     */
    ArrayList<String[]> detailRows;
    ActivityResultLauncher<Intent> activityLauncher;
    ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Created only when the response carries product_choices with at least one item.
     * showTransaction then opens it automatically, and onPause and onStop dismiss it if it is
     * showing.
     */
    ProductChoicesDialog productChoices;
    Handler handler;
    /**
     * Five-second status poll that runs while the transaction is in process. Null means no poll is
     * scheduled, which onResume and pollTransactionStatus both test.
     */
    Timer pollTimer;
    /**
     * Set by pausePolling after the three-minute limit so that onResume does not restart polling.
     * cancelPolling leaves it untouched.
     */
    boolean pollingPaused;
    /**
     * Guards against overlapping status requests: a timer tick that fires while a request is still
     * pending is dropped instead of sending another.
     */
    boolean isFetching;
    /**
     * Whole-number price from the response. When price or income is missing, it is the digits of
     * price_str instead. showTransaction formats it for the details adapter.
     */
    long price;
    DetailRowAdapter detailsAdapter;
    ApiClient apiClient;
    SwipeRefreshLayout swipeRefresh;
    Account account;
    Transaction transaction;
    Voucher ppobProduct;
    CategoryItem product;
    LinearLayout detailsLayout;
    MaterialButton payButton;
    /**
     * From the response's recaptcha_key. When it is null or empty, requestCaptcha skips reCAPTCHA
     * and asks the server for an image captcha with an empty token.
     */
    String recaptchaKey;
    /**
     * Defaults to true and is replaced by the response's print_logo result when that key exists.
     * It is only forwarded to ShareActivity.
     */
    boolean printLogo = true;
    /**
     * Records which launch of the shared activityLauncher is pending: REQUEST_ENABLE_BT, or 543
     * for ShareActivity. It must be set before launching, since onActivityResultHandled reads it
     * to choose a handler, and it keeps its value afterwards.
     */
    int pendingRequest = 0;
    /**
     * Parsed alongside price; zero when the response lacks either price or income.
     */
    long income = 0;

    /**
     * Opens the bank-transfer complaint form in a bottom sheet with body as its message, unless
     * feedback was sent in the last 120 seconds. The actual sending happens in submitComplaintForm
     * once setupPaymentFormDialog has wired the button.
     */
    private void showPaymentHelpDialog(String body) {
        long last = appPreferences.getLastSendFeedback();
        long now = System.currentTimeMillis() / 1000;
        // Both timestamps are in seconds. Example: feedback last sent at 1000 with now at 1100
        // gives 1000 > 980, so only a warning toast appears. At now 1121 the check fails and the
        // form opens.
        if (last > now - 120) {
            ToastHelper.makeCustomToast(context, getString(com.onyizreload.w38s.R.string.send_feedback_notice), Toast.LENGTH_LONG, ToastHelper.TYPE_WARNING).show();
            return;
        }
        View view = View.inflate(context, com.onyizreload.w38s.R.layout.payment_help_dialog, null);
        TextView message = view.findViewById(com.onyizreload.w38s.R.id.message);
        message.setText(body);
        AutoCompleteTextView bankName = view.findViewById(com.onyizreload.w38s.R.id.bankName);
        TextInputEditText accountName = view.findViewById(com.onyizreload.w38s.R.id.accountName);
        TextInputEditText accountNumber = view.findViewById(com.onyizreload.w38s.R.id.accountNumber);
        TextInputEditText amount = view.findViewById(com.onyizreload.w38s.R.id.amount);
        TextInputEditText date = view.findViewById(com.onyizreload.w38s.R.id.date);
        MaterialButton button = view.findViewById(com.onyizreload.w38s.R.id.button);
        // Fixed bank names for the dropdown. The field is an AutoCompleteTextView, so a name
        // outside this list can still be typed.
        String[] bankList = new String[]{"BANK BRI", "BANK MANDIRI", "BANK BCA", "BANK BNI", "BANK BTN", "BANK CIMB NIAGA", "BANK OCBC NISP", "BANK MAYBANK", "BANK DANAMON", "BANK PERMATA", "BANK BJB", "BANK HSBC", "BANK DBS", "BANK BUKOPIN", "BANK MAYAPADA", "BANK MEGA"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, bankList);
        bankName.setAdapter(adapter);
        // With no input type, no soft keyboard appears. The date is chosen through the calendar
        // dialog that opens when the field gains focus.
        date.setInputType(InputType.TYPE_NULL);
        date.setOnFocusChangeListener((v, hasFocus) -> onTransferDateFocus(date, v, hasFocus));
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(view);
        // Wiring waits for the show event so that the sheet container exists and the content view
        // has a height to use as the peek height.
        bottomSheetDialog.setOnShowListener(d -> setupPaymentFormDialog(view, button, body, bankName, accountName, accountNumber, amount, date, d));
        bottomSheetDialog.show();
    }

    /**
     * Runs on the share dialog's Next button. It keeps an edited price in amountText, stores the
     * trimmed header and footer in preferences, then opens ShareActivity. A blank field leaves its
     * stored preference as it was and passes an empty string on, so shareReceipt falls back to the
     * account name for the header and adds no custom footer.
     */
    private void savePrintSettings(TextInputEditText price, TextInputEditText header, TextInputEditText footer, DialogInterface dialog, int i) {
        // An empty price field keeps the previous amountText rather than blanking it.
        if (price.getText() != null && !price.getText().toString().isEmpty()) {
            amountText = price.getText().toString();
        }
        String hdr = "", ftr = "";
        if (header.getText() != null && !header.getText().toString().isEmpty()) {
            // The header is capped at 32 characters; a 40-character header keeps only its first
            // 32. The footer below is capped at 160 the same way.
            if (header.getText().length() > 32) {
                hdr = header.getText().toString().substring(0, 32);
            } else {
                hdr = header.getText().toString();
            }
            if (!hdr.isEmpty()) {
                appPreferences.getPrefs().edit().putString("print_header", hdr).apply();
            } else {
                appPreferences.getPrefs().edit().remove("print_header").apply();
            }
        }
        if (footer.getText() != null && !footer.getText().toString().isEmpty()) {
            if (footer.getText().length() > 160) {
                ftr = footer.getText().toString().substring(0, 160);
            } else {
                ftr = footer.getText().toString();
            }
            if (!ftr.isEmpty()) {
                appPreferences.getPrefs().edit().putString("print_footer", ftr).apply();
            } else {
                appPreferences.getPrefs().edit().remove("print_footer").apply();
            }
        }
        // Uses the values just typed, not the stored preferences. A blank entry therefore gives an
        // empty header or footer here, even when one is saved.
        shareReceipt(hdr, ftr);
    }

    /**
     * Linear scan that stops at the first device whose address equals address. An empty list
     * returns false. Addresses are compared exactly, so letter case must match.
     */
    final boolean containsDeviceAddress(ArrayList<BluetoothDevice> devices, String address) {
        boolean found = false;
        for (BluetoothDevice device : devices) {
            found = device.getAddress().equals(address);
            if (found) {
                break;
            }
        }
        return found;
    }

    /**
     * Needs at least three characters in the captcha field; shorter input only shows an error
     * toast and sends nothing. key and value are the extra field decoded in requestPaymentCaptcha,
     * passed unchanged into the payment request.
     */
    private void onSecurityCodeConfirmed(TextInputEditText code, String key, String value, DialogInterface dialog, int i) {
        if (code.getText() != null && code.getText().length() >= 3) {
            requestPayment(code.getText().toString(), key, value);
        } else {
            ToastHelper.makeCustomToast(context, getString(com.onyizreload.w38s.R.string.incorrect_security_code), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
        }
    }

    /**
     * True only when the saved payment list has an entry with this id that is also enabled; an id
     * missing from the list keeps the confirm section hidden. It depends on savePayments having
     * run earlier in parseTransactionResponse.
     */
    private boolean isBankEnabled(String paymentId) {
        ArrayList<Payment> payments = appPreferences.getPayments();
        boolean enabled = false;
        for (int i = 0; i < payments.size(); i++) {
            if (payments.get(i).getId().equals(paymentId) && payments.get(i).hasConfirmButton()) {
                enabled = true;
                break;
            }
        }
        return enabled;
    }

    private static void closeDeliveryStatus(DialogInterface d, View v) {
        d.dismiss();
    }

    private static void dismissDialogClose(DialogInterface d, View v) {
        d.dismiss();
    }

    /**
     * Sets the delivery-status sheet's peek height to the full content height, so it opens showing
     * everything rather than partly collapsed. This is skipped when the sheet container is not
     * found. The close button only dismisses.
     */
    private static void setupBottomSheet(View view, DialogInterface d) {
        FrameLayout layout = ((BottomSheetDialog) d).findViewById(com.onyizreload.w38s.R.id.design_bottom_sheet);
        if (layout != null) {
            BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(layout);
            behavior.setPeekHeight(view.getHeight());
        }
        view.findViewById(com.onyizreload.w38s.R.id.close).setOnClickListener(v -> closeDeliveryStatus(d, v));
    }

    private void dismissAndEditTestimonial(DialogInterface dialog, View v) {
        dialog.dismiss();
        showEditTestimonialDialog();
    }

    private void onViewStatusClick(View v) {
        showDeliveryStatus();
    }

    /**
     * Wires the review dialog. Close dismisses it; edit dismisses it and then opens the edit form
     * prefilled with the current testimonial.
     */
    private void setupTestimonialButtons(MaterialButton close, MaterialButton edit, DialogInterface d) {
        close.setOnClickListener(v -> dismissDialogClose(d, v));
        edit.setOnClickListener(v -> dismissAndEditTestimonial(d, v));
    }

    private boolean onCancelTransactionMenu(MenuItem item) {
        showCancelConfirm();
        return true;
    }

    private static void dismissDialogDone(DialogInterface d, View v) {
        d.dismiss();
    }

    /**
     * Copies the transfer account number from bankAccount, and is only wired when bankAccount was
     * set. If the clipboard service is unavailable, nothing happens and no toast appears.
     */
    private void copyAccountNumber(View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(getString(com.onyizreload.w38s.R.string.account_number), bankAccount.get("account"));
            clipboard.setPrimaryClip(clip);
            ToastHelper.makeCustomToast(context,
                    getString(com.onyizreload.w38s.R.string.account_number_copied), Toast.LENGTH_SHORT,
                    ToastHelper.TYPE_SUCCESS).show();
        }
    }

    /**
     * Rejects messages shorter than two characters by showing the error on the enclosing
     * TextInputLayout, two parents up from the edit text, and keeps the dialog open. Otherwise it
     * closes the dialog and sends the text.
     */
    private void submitTestimonial(TextInputEditText message, DialogInterface d, View v) {
        if (message.getText() == null || message.getText().length() < 2) {
            TextInputLayout layout = (TextInputLayout) message.getParent().getParent();
            layout.setError(getString(com.onyizreload.w38s.R.string.error_testimonial_message));
            layout.setErrorEnabled(true);
            return;
        }
        d.dismiss();
        submitTestimonialText(message.getText().toString());
    }

    /**
     * Copies only the digits of the total so they can be pasted as a transfer amount. For example,
     * "Rp 25.000" becomes "25000".
     */
    private void copyTransferAmount(View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(getString(com.onyizreload.w38s.R.string.transfer_amount), transaction.getTotalAmount().replaceAll("[^\\d]", ""));
            clipboard.setPrimaryClip(clip);
            ToastHelper.makeCustomToast(context, getString(com.onyizreload.w38s.R.string.transfer_amount_copied), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
        }
    }

    private void setupTestimonialFormButtons(MaterialButton close, MaterialButton send, TextInputEditText message, DialogInterface d) {
        close.setOnClickListener(v -> dismissDialogDone(d, v));
        send.setOnClickListener(v -> submitTestimonial(message, d, v));
    }

    /**
     * Posted from showTransaction so the arrow has been laid out and its height is known. That
     * height becomes the bounce distance for the endless down-and-up animation.
     */
    private void startArrowBounce() {
        animateArrowDown(arrowImage.getHeight());
    }

    /**
     * On Android 12 and later, both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted. If
     * either is missing, it asks for both and stops, and onPermissionResult runs this check again.
     * Once both are granted, or on older versions, it continues to the enable-Bluetooth prompt.
     */
    private void checkBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN
                });
                return;
            }
        }
        requestBluetoothEnable();
    }

    /**
     * A fixed set of bank payment ids confirms payment directly, with no captcha. Every other
     * method goes through requestCaptcha first, which ends in requestPayment with the typed code
     * and the decoded extra field.
     */
    private void onConfirmPaymentClick(View v) {
        switch (transaction.getPaymentId()) {
            case "bank_bca":
            case "bank_bni":
            case "bank_bri":
            case "bank_mandiri":
            case "bank_jatim":
            case "bank_danamon":
            case "bank_muamalat":
                requestPayment(null, null, null);
                break;
            default:
                requestCaptcha();
                break;
        }
    }

    /**
     * Creates the printer and its listener once per activity and reuses them. Each call starts the
     * printer again, and the listener answers with the paired-device dialog, a permission check or
     * an error toast. The printer is released in onBackPressed and onDestroy.
     */
    private void connectPrinter() {
        if (printer == null) {
            printer = new BluetoothPrinter();
            printer.setListener(new BluetoothPrinter.PrinterListener() {
                // Saves the connected address as print_device so the next showPrintDialog
                // reconnects to it automatically, then re-enables the dialog's controls.
                private void showConnected(BluetoothSocket socket) {
                    appPreferences.getPrefs().edit().putString("print_device", socket.getRemoteDevice().getAddress()).apply();
                    printerSocket = socket;
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    if (connectButton != null) connectButton.setEnabled(true);
                    if (devicesLayout != null) {
                        devicesLayout.setErrorEnabled(false);
                        devicesLayout.setEnabled(true);
                    }
                }

                private void showConnectFailed() {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    if (devicesLayout != null) {
                        devicesLayout.setError(getString(com.onyizreload.w38s.R.string.connecting_failed));
                        devicesLayout.setErrorEnabled(true);
                        devicesLayout.setEnabled(true);
                    }
                }

                // Connection results are posted with runOnUiThread so that view updates happen on
                // the UI thread, whatever thread reports them.
                @Override
                public void onConnectFailed(BluetoothDevice device, IOException e) {
                    runOnUiThread(() -> showConnectFailed());
                }

                // Missing permissions, missing scan permission and disabled Bluetooth all restart
                // the permission check. That check ends in the enable request and, on RESULT_OK,
                // printer.start again.
                @Override
                public void onPermissionRequired() {
                    checkBluetoothPermissions();
                }

                @Override
                public void onScanPermissionRequired() {
                    checkBluetoothPermissions();
                }

                @Override
                public void onBluetoothUnsupported() {
                    ToastHelper.makeCustomToast(context, getString(com.onyizreload.w38s.R.string.bluetooth_not_supported), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                }

                @Override
                public void onConnected(BluetoothSocket socket) {
                    runOnUiThread(() -> showConnected(socket));
                }

                // Opens the print dialog with the paired devices once the adapter is ready. Any
                // start that reaches a ready adapter, including the restart after a failed print,
                // brings the dialog back this way.
                @Override
                public void onAdapterReady(BluetoothAdapter adapter) {
                    showPrintDialog(printer.getPairedDevices());
                }

                @Override
                public void onBluetoothDisabled() {
                    checkBluetoothPermissions();
                }

                // Clears the socket so printReceipt does nothing. It also shows the dialog as
                // busy, with device selection disabled, until a connection succeeds again.
                @Override
                public void onDisconnected() {
                    printerSocket = null;
                    if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                    if (connectButton != null) connectButton.setEnabled(false);
                    if (devicesLayout != null) {
                        devicesLayout.setErrorEnabled(false);
                        devicesLayout.setEnabled(false);
                    }
                }
            });
        }
        printer.start(context);
    }

    private boolean onShareMenu(MenuItem item) {
        requestStoragePermission();
        return true;
    }

    /**
     * Writes one receipt to a 58mm printer: optional logo, the receipt text, two blank lines, then
     * a RESET command. It runs on the worker thread started by printReceipt, so failures are
     * posted back to the UI thread.
     */
    private void printReceipt58(String header, String footer) {
        try {
            OutputStream os = printerSocket.getOutputStream();
            // The logo goes first only when print_use_logo is on and app has a logo. It is scaled
            // to width 66 and made monochrome before being converted to an ESC/POS raster.
            if (appPreferences.getPrefs().getBoolean("print_use_logo", false)) {
                Bitmap logo = appPreferences.getLogo(1);
                if (logo != null) {
                    Bitmap monochromeLogo = ImageUtil.toMonochrome(ImageUtil.scaleToWidth(logo, 66), 20);
                    try {
                        os.write(ImageUtil.toEscPosRaster(monochromeLogo));
                    } catch (Exception e) {
                        // A logo failure is caught on its own so the text still prints.
                        // onLogoPrintFailed58 then turns the logo option off for later prints.
                        runOnUiThread(this::onLogoPrintFailed58);
                    }
                }
            }
            // An IOException here, or while getting the stream, abandons the rest of the receipt
            // and resets the printer through onPrintFailed58.
            os.write(buildReceiptText58(header, footer).getBytes());
            os.write("\n\n".getBytes());
            os.write(BluetoothPrinter.EscPosCommands.RESET);
        } catch (IOException e) {
            runOnUiThread(() -> onPrintFailed58(e));
        }
    }

    private boolean onPrintMenu(MenuItem item) {
        connectPrinter();
        return true;
    }

    /**
     * Same sequence as printReceipt58, for 80mm paper. The logo is scaled to width 163 instead of
     * 66 and the text comes from buildReceiptText80. Failures go to the 80mm handlers, which
     * behave the same way.
     */
    private void printReceipt80(String header, String footer) {
        try {
            OutputStream os = printerSocket.getOutputStream();
            if (appPreferences.getPrefs().getBoolean("print_use_logo", false)) {
                Bitmap logo = appPreferences.getLogo(1);
                if (logo != null) {
                    Bitmap monochromeLogo = ImageUtil.toMonochrome(ImageUtil.scaleToWidth(logo, 163), 20);
                    try {
                        os.write(ImageUtil.toEscPosRaster(monochromeLogo));
                    } catch (Exception e) {
                        runOnUiThread(this::onLogoPrintFailed80);
                    }
                }
            }
            os.write(buildReceiptText80(header, footer).getBytes());
            os.write("\n\n".getBytes());
            os.write(BluetoothPrinter.EscPosCommands.RESET);
        } catch (IOException e) {
            runOnUiThread(() -> onPrintFailed80(e));
        }
    }

    /**
     * Opens the product-choices dialog. A JSON error from it is only logged.
     */
    private void onProductChoiceClick(View v) {
        try {
            productChoices.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    private void showPrintDialog(ArrayList<BluetoothDevice> bluetoothDevices) {
        View view = View.inflate(context, com.onyizreload.w38s.R.layout.print_share_dialog, null);
        TextInputEditText price = view.findViewById(com.onyizreload.w38s.R.id.price);
        AutoCompleteTextView paperSize = view.findViewById(com.onyizreload.w38s.R.id.paperSize);
        TextInputEditText header = view.findViewById(com.onyizreload.w38s.R.id.header);
        TextInputEditText footer = view.findViewById(com.onyizreload.w38s.R.id.footer);
        // With print_show_form off, the paper size, header and footer inputs keep whatever
        // visibility the layout gives them. Only the price and device fields are filled
        // unconditionally.
        boolean showForm = appPreferences.getPrefs().getBoolean("print_show_form", true);
        if (showForm) {
            ((TextInputLayout) paperSize.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) header.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) footer.getParent().getParent()).setVisibility(View.VISIBLE);
            view.findViewById(com.onyizreload.w38s.R.id.nestedScrollView).setScrollbarFadingEnabled(false);
        }
        // Keeps an amount edited in an earlier print or share dialog, and falls back to the
        // transaction total only when none was set. showShareDialog, by contrast, always resets
        // it.
        if (amountText == null || amountText.isEmpty()) {
            amountText = transaction.getTotalAmount();
        }
        price.setText(amountText);
        AutoCompleteTextView devices = view.findViewById(com.onyizreload.w38s.R.id.devices);
        // Stored in the field so the printer listener can show errors and enable or disable the
        // device selector.
        devicesLayout = (TextInputLayout) devices.getParent().getParent();
        devicesLayout.setVisibility(View.VISIBLE);
        progressBar = view.findViewById(com.onyizreload.w38s.R.id.progressBar);
        String device = appPreferences.getPrefs().getString("print_device", "");
        String size = appPreferences.getPrefs().getString("print_size", "58mm");
        String hdr = appPreferences.getPrefs().getString("print_header", "");
        String ftr = appPreferences.getPrefs().getString("print_footer", "");
        paperSize.setText(size);
        paperSize.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, appPreferences.getPrinterPaperSizes()));
        header.setText(hdr);
        footer.setText(ftr);
        ArrayList<String> spinnerArray = new ArrayList<>();
        // Each paired device is listed by name, or by address when the name is null. This keeps
        // spinnerArray positions equal to bluetoothDevices positions, which onDeviceSelected
        // relies on.
        for (int i = 0; i < bluetoothDevices.size(); i++) {
            spinnerArray.add(bluetoothDevices.get(i).getName() != null
                    ? bluetoothDevices.get(i).getName()
                    : bluetoothDevices.get(i).getAddress());
            // A device that is already connected is only shown as selected; no new connection is
            // made.
            if (printerSocket != null && printerSocket.isConnected()
                    && printerSocket.getRemoteDevice().getAddress().equals(bluetoothDevices.get(i).getAddress())) {
                devices.setText(spinnerArray.get(i));
            } else {
                String deviceAddress = bluetoothDevices.get(i).getAddress();
                // The device saved from the last successful connection is selected and connected
                // again. Any other open connection is dropped and discovery is cancelled first,
                // since an ongoing scan interferes with connecting.
                if (deviceAddress.equals(device)) {
                    devices.setText(spinnerArray.get(i));
                    if (printerSocket != null && printerSocket.isConnected()) {
                        printer.disconnect();
                    }
                    if (printer.getAdapter().isDiscovering()) {
                        printer.getAdapter().cancelDiscovery();
                    }
                    printer.connect(bluetoothDevices.get(i));
                }
            }
        }
        // With no paired devices, the device selector is disabled.
        if (spinnerArray.size() == 0) {
            devicesLayout.setEnabled(false);
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        devices.setAdapter(spinnerArrayAdapter);
        devices.setOnItemClickListener((parent, view1, position, id) -> onDeviceSelected(devices, spinnerArray, bluetoothDevices, parent, view1, position, id));
        ThemedAlertBuilder b = new ThemedAlertBuilder(context);
        b.setCancelable(false);
        b.setView(view);
        // The neutral and positive buttons are created with null listeners here. The show listener
        // below receives the dialog, both device lists and every input field.
        b.setNeutralButtonById(com.onyizreload.w38s.R.string.search2, null);
        b.setNegativeButtonById(com.onyizreload.w38s.R.string.cancel, (d, i) -> onPrintDialogCancel(d, i));
        b.setPositiveButtonById(com.onyizreload.w38s.R.string.print, null);
        AlertDialog dialog = b.create();
        dialog.setOnShowListener(new DeviceListShowListener(this, spinnerArray, devices, view, dialog, bluetoothDevices, price, paperSize, header, footer));
        dialog.show();
    }

    /**
     * Re-order action. It fetches the voucher with this transaction's voucher id and, if the
     * voucher comes back, starts an OrderFlow prefilled with the same phone and customer id. It
     * returns true at once; everything else happens in the callback.
     */
    private boolean onReOrderMenu(MenuItem menuItem) {
        final LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(com.onyizreload.w38s.R.string.please_wait_))
                .setCancelable(false).build();
        loading.show();
        Map<String, String> params = appPreferences.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", String.valueOf(transaction.getVoucherId()));
        apiClient.fetch(appPreferences.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                loading.dismiss();
                try {
                    Map<String, String> descriptions = new HashMap<>();
                    JSONObject json = new JSONObject(result);
                    // The response nests a success flag for each request under that request's key,
                    // so both the outer flag and the vouchers_by_id flag must be true. A failure
                    // at either level shows that level's message.
                    if (json.getBoolean("success")) {
                        JSONObject vouchersObj = json.getJSONObject("vouchers_by_id");
                        if (vouchersObj.getBoolean("success")) {
                            JSONArray data = json.getJSONObject("vouchers_by_id").getJSONArray("results");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject voucherObj = data.getJSONObject(i);
                                // Only the voucher whose id matches starts an order flow. Every
                                // returned voucher that has a description is still cached through
                                // saveVoucherDescriptions.
                                if (transaction.getVoucherId() == voucherObj.getInt("id")) {
                                    Voucher voucher = Voucher.fromJson(context, voucherObj);
                                    OrderFlow orderFlow = new OrderFlow(TransactionDetailsActivity.this);
                                    orderFlow.setVoucher(voucher);
                                    orderFlow.setPhoneInput(transaction.getPhone());
                                    // An empty customer id is passed as null, so the flow treats
                                    // it as absent.
                                    orderFlow.setCustomerIdInput(!transaction.getCustomerId().isEmpty() ? transaction.getCustomerId() : null);
                                    orderFlow.setListener(new OrderFlow.OrderListener() {
                                        // When the new order finishes, this screen is replaced by
                                        // a fresh one for the new transaction id. The data is
                                        // passed along when present, so the new screen can show
                                        // without another fetch.
                                        @Override
                                        public void onTransactionFinished(int trxId, String data) {
                                            Intent intent = new Intent(context, TransactionDetailsActivity.class);
                                            intent.putExtra("id", trxId);
                                            if (data != null) {
                                                intent.putExtra("data", data);
                                            }
                                            startActivity(intent);
                                            finish();
                                        }

                                        @Override
                                        public void pickPhone(TextInputEditText input) {
                                            setContactTarget(input);
                                            openContactPicker();
                                        }

                                        @Override
                                        public void pickCustomerId(TextInputEditText input) {
                                            setContactTarget(input);
                                            openContactPicker();
                                        }

                                        @Override
                                        public void showError(String message) {
                                            ErrorDialog.showError(context, message, false);
                                        }
                                    });
                                    orderFlow.showNextDialog();
                                }
                                if (voucherObj.has("description")) {
                                    descriptions.put(String.valueOf(voucherObj.getInt("id")), voucherObj.getString("description"));
                                }
                            }
                            if (descriptions.size() > 0) {
                                appPreferences.saveVoucherDescriptions(descriptions);
                            }
                        } else {
                            ErrorDialog.showError(context, vouchersObj.getString("message"), false);
                        }
                    } else {
                        ErrorDialog.showError(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            // A network error here only closes the loading dialog; no message is shown.
            @Override
            public void onError(String error) {
                loading.dismiss();
            }
        });
        return true;
    }

    /**
     * Prints on a new thread because socket writes block. Paper size comes from print_size, and
     * anything other than "58mm" uses the 80mm layout. Header and footer are read from stored
     * preferences, not from dialog fields. With no socket it does nothing.
     */
    final void printReceipt() {
        if (printerSocket != null) {
            new Thread() {
                @Override
                public void run() {
                    if (appPreferences.getPrefs().getString("print_size", "58mm").equals("58mm")) {
                        printReceipt58(appPreferences.getPrefs().getString("print_header", ""),
                                appPreferences.getPrefs().getString("print_footer", ""));
                    } else {
                        printReceipt80(appPreferences.getPrefs().getString("print_header", ""),
                                appPreferences.getPrefs().getString("print_footer", ""));
                    }
                }
            }.start();
        }
    }

    /**
     * Opens the product page for the same voucher, passing the phone and, when non-empty, the
     * customer id.
     */
    private void openProductDetails(View v) {
        Intent intent = new Intent(context, ProductDetailsActivity.class);
        intent.putExtra("phoneNumber", transaction.getPhone());
        if (!transaction.getCustomerId().isEmpty()) {
            intent.putExtra("customerId", transaction.getCustomerId());
        }
        intent.putExtra("id", transaction.getVoucherId());
        startActivity(intent);
    }

    /**
     * Builds the 58mm receipt as one string that mixes text with ESC/POS command bytes. In order:
     * header or uppercased account name, date, bold double-height title, optional subtitle, body
     * rows, optional serial block, the receipt's footer, the custom footer, and a closing dash
     * line.
     */
    private String buildReceiptText58(String header, String footer) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        sb.append(new String(BluetoothPrinter.EscPosCommands.BOLD_ON)).append("\n");
        sb.append(new String(BluetoothPrinter.EscPosCommands.RESET));
        // An empty header prints the account name in upper case instead.
        sb.append(BluetoothPrinter.formatText58(header.isEmpty() ? account.getName().toUpperCase() : header)).append("\n")
                .append(receipt.getDate()).append("\n\n")
                .append(new String(BluetoothPrinter.EscPosCommands.BOLD_ON))
                .append(new String(BluetoothPrinter.EscPosCommands.DOUBLE_HEIGHT))
                .append(receipt.getTitle())
                .append(new String(BluetoothPrinter.EscPosCommands.SIZE_NORMAL));
        if (!receipt.getSubtitle().isEmpty()) {
            sb.append("\n").append(BluetoothPrinter.formatText58(receipt.getSubtitle()));
        }
        sb.append("\n\n").append(new String(BluetoothPrinter.EscPosCommands.RESET));
        // Two-element rows print as label and value, with {HARGA} in the value replaced by
        // amountText. Any other row prints its first element as a single line.
        while (i < receipt.getBody().size()) {
            if (receipt.getBody().get(i).length == 2) {
                String item = BluetoothPrinter.formatRow58(receipt.getBody().get(i)[0], receipt.getBody().get(i)[1].replace("{HARGA}", amountText));
                sb.append(item);
            } else {
                // Single-column rows are cut to 32 characters. A 45-character line prints its
                // first 32; a 20-character line prints whole.
                int max = 32;
                int length = receipt.getBody().get(i)[0].length();
                String item = BluetoothPrinter.formatText58(receipt.getBody().get(i)[0].substring(0, length > max ? max : length));
                sb.append(item).append("\n");
            }
            i++;
        }
        // The serial block appears only when snValue is non-empty: a bold label, then the value in
        // the chosen size, then normal size again.
        if (!receipt.getSnValue().isEmpty()) {
            sb.append("\n")
                    .append(new String(BluetoothPrinter.EscPosCommands.BOLD_ON))
                    .append(receipt.getSnLabel())
                    .append("\n");
            // "2h" selects double height and "2wh" double width and height. Any other style,
            // including "normal", selects normal size.
            sb.append(receipt.getSnStyle().equals("2h")
                    ? new String(BluetoothPrinter.EscPosCommands.DOUBLE_HEIGHT)
                    : receipt.getSnStyle().equals("2wh")
                        ? new String(BluetoothPrinter.EscPosCommands.DOUBLE_WIDTH_HEIGHT)
                        : new String(BluetoothPrinter.EscPosCommands.SIZE_NORMAL));
            sb.append(BluetoothPrinter.formatText58(receipt.getSnValue()))
                    .append(new String(BluetoothPrinter.EscPosCommands.SIZE_NORMAL))
                    .append("\n");
        }
        sb.append("\n")
                .append(new String(BluetoothPrinter.EscPosCommands.BOLD_ON))
                .append(BluetoothPrinter.formatText58(receipt.getFooter()))
                .append("\n\n")
                .append(new String(BluetoothPrinter.EscPosCommands.BOLD_ON));
        // The custom footer prints only when non-empty, after the receipt's own footer.
        if (!footer.isEmpty()) {
            sb.append(BluetoothPrinter.formatText58(footer))
                    .append("\n\n");
        }
        sb.append(new String(BluetoothPrinter.EscPosCommands.BOLD_ON))
                .append("-----");
        return sb.toString();
    }

    private void onHelpClick(View v) {
        showHelpDialog();
    }

    /**
     * Same structure as buildReceiptText58, for 80mm paper. The date is centred, and title,
     * subtitle, serial label and value, footers and single-column rows go through formatText80.
     * The header is formatted with false and the rest with true, and single-column rows are cut at
     * 44 characters instead of 32.
     */
    private String buildReceiptText80(String header, String footer) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        sb.append(new String(BluetoothPrinter.EscPosCommands.BOLD_ON)).append("\n");
        sb.append(new String(BluetoothPrinter.EscPosCommands.RESET));
        sb.append(BluetoothPrinter.formatText80(header.isEmpty() ? account.getName().toUpperCase() : header, false)).append("\n")
                .append(BluetoothPrinter.formatCentered80(receipt.getDate())).append("\n\n")
                .append(new String(BluetoothPrinter.EscPosCommands.BOLD_ON))
                .append(new String(BluetoothPrinter.EscPosCommands.DOUBLE_HEIGHT))
                .append(BluetoothPrinter.formatText80(receipt.getTitle(), true))
                .append(new String(BluetoothPrinter.EscPosCommands.SIZE_NORMAL));
        if (!receipt.getSubtitle().isEmpty()) {
            sb.append("\n").append(BluetoothPrinter.formatText80(receipt.getSubtitle(), true));
        }
        sb.append("\n\n").append(new String(BluetoothPrinter.EscPosCommands.RESET));
        while (i < receipt.getBody().size()) {
            if (receipt.getBody().get(i).length == 2) {
                String item = BluetoothPrinter.formatRow80(receipt.getBody().get(i)[0], receipt.getBody().get(i)[1].replace("{HARGA}", amountText));
                sb.append(item);
            } else {
                int max = 44;
                int length = receipt.getBody().get(i)[0].length();
                String item = BluetoothPrinter.formatText80(receipt.getBody().get(i)[0].substring(0, length > max ? max : length), true);
                sb.append(item).append("\n");
            }
            i++;
        }
        if (!receipt.getSnValue().isEmpty()) {
            sb.append("\n")
                    .append(new String(BluetoothPrinter.EscPosCommands.BOLD_ON))
                    .append(BluetoothPrinter.formatText80(receipt.getSnLabel(), true))
                    .append("\n");
            sb.append(receipt.getSnStyle().equals("2h")
                    ? new String(BluetoothPrinter.EscPosCommands.DOUBLE_HEIGHT)
                    : receipt.getSnStyle().equals("2wh")
                        ? new String(BluetoothPrinter.EscPosCommands.DOUBLE_WIDTH_HEIGHT)
                        : new String(BluetoothPrinter.EscPosCommands.SIZE_NORMAL));
            sb.append(BluetoothPrinter.formatText80(receipt.getSnValue(), true))
                    .append(new String(BluetoothPrinter.EscPosCommands.SIZE_NORMAL))
                    .append("\n");
        }
        sb.append("\n")
                .append(new String(BluetoothPrinter.EscPosCommands.BOLD_ON))
                .append(BluetoothPrinter.formatText80(receipt.getFooter(), true))
                .append("\n\n")
                .append(new String(BluetoothPrinter.EscPosCommands.BOLD_ON));
        if (!footer.isEmpty()) {
            sb.append(BluetoothPrinter.formatText80(footer, true)).append("\n\n");
        }
        sb.append(new String(BluetoothPrinter.EscPosCommands.BOLD_ON))
                .append("-----");
        return sb.toString();
    }

    /**
     * Shows the existing testimonial when there is one, otherwise the empty form.
     */
    private void onTestimonialClick(View v) {
        if (testimonial != null) {
            showTestimonialReview();
        } else {
            showTestimonialForm();
        }
    }

    /**
     * Asks the server for an image captcha for this payment method. token is the reCAPTCHA result
     * or an empty string. On success, it decodes the returned token into an extra field name and
     * value and opens the captcha dialog.
     */
    private void requestPaymentCaptcha(String token) {
        final LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(com.onyizreload.w38s.R.string.please_wait_))
                .setCancelable(false).build();
        loading.show();
        Map<String, String> params = appPreferences.buildRequestParams();
        params.put("requests[payment_captcha][payment]", transaction.getPaymentId());
        params.put("requests[payment_captcha][token]", token);
        apiClient.fetch(appPreferences.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("success")) {
                        JSONObject captchaObj = json.getJSONObject("payment_captcha");
                        if (captchaObj.getBoolean("success")) {
                            byte[] decoded = Base64.decode(captchaObj.getJSONObject("results").getString("token"), Base64.DEFAULT);
                            // The decoded token holds the extra request field as "key:value".
                            String[] parts = new String(decoded).split(":");
                            // parts[0] becomes the field name and parts[1] its value, carried
                            // through showCaptchaDialog and onSecurityCodeConfirmed into
                            // requestPayment.
                            showCaptchaDialog(captchaObj.getJSONObject("results").getString("captcha"), parts[0], parts[1]);
                        } else {
                            ErrorDialog.showError(context, captchaObj.getString("message"), false);
                        }
                    } else {
                        ErrorDialog.showError(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String error) {
                loading.dismiss();
                ErrorDialog.showError(context, error, false);
            }
        });
    }

    /**
     * Opens an OrderFlow for the follow-up payment product from ppob_product, prefilled with
     * phone, customer id and billing details. When it finishes, it replaces this screen with the
     * new transaction.
     */
    private void onPayAmountClick(View v) {
        OrderFlow orderFlow = new OrderFlow(this);
        orderFlow.setVoucher(ppobProduct);
        orderFlow.setBillingDetails(transaction.getSn());
        orderFlow.setPhone(transaction.getPhone());
        orderFlow.setCustomerId(transaction.getCustomerId());
        // The billing details set last take effect: the response's billing details, or the serial
        // number when there are none.
        orderFlow.setBillingDetails(transaction.getBillingDetails() != null
                ? transaction.getBillingDetails()
                : transaction.getSn());
        orderFlow.setListener(new OrderFlow.OrderListener() {
            @Override
            public void onTransactionFinished(int trxId, String data) {
                Intent intent = new Intent(context, TransactionDetailsActivity.class);
                intent.putExtra("id", trxId);
                if (data != null) {
                    intent.putExtra("data", data);
                }
                startActivity(intent);
                finish();
            }

            // In this flow, picking a phone restores the transaction's phone, and picking a
            // customer id fills in the transaction's one rather than opening the contact picker.
            @Override
            public void pickPhone(TextInputEditText input) {
                input.setText(transaction.getPhone());
            }

            @Override
            public void pickCustomerId(TextInputEditText input) {
                input.setText(transaction.getCustomerId());
            }

            @Override
            public void showError(String message) {
                ErrorDialog.showError(context, message, false);
            }
        });
        orderFlow.showNextDialog();
    }

    /**
     * Shows the system prompt to turn Bluetooth on. pendingRequest is set before the launch
     * because the result callback reads it; on RESULT_OK the printer is started again.
     */
    private void requestBluetoothEnable() {
        pendingRequest = REQUEST_ENABLE_BT;
        activityLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    private void onSecondaryHelpClick(View v) {
        showHelpDialog();
    }

    /**
     * Confirmed cancel: posts the transaction id to cancel_transaction. On success it shows the
     * server message, opens the transaction list and closes this screen. A failure flag or network
     * error only shows an error dialog.
     */
    private void requestCancelTransaction(DialogInterface dialog, int i) {
        final LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(com.onyizreload.w38s.R.string.processing))
                .setCancelable(false).build();
        loading.show();
        Map<String, String> params = appPreferences.buildRequestParams();
        params.put("id", String.valueOf(transaction.getId()));
        apiClient.fetch(appPreferences.buildApiUrl("cancel_transaction"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(result);
                    boolean success = json.getBoolean("success");
                    if (success) {
                        ToastHelper.makeCustomToast(context, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_SUCCESS).show();
                        Intent intent = new Intent(context, TransactionsActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        ErrorDialog.showError(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String error) {
                loading.dismiss();
                ErrorDialog.showError(context, error, false);
            }
        });
    }

    /**
     * Sends a complaint about this transaction through send-feedback, without bank details. The
     * message is "Komplain Transaksi ID: " plus the id, " > " and body, sent with invoice_id "0".
     * A success records the send time, which starts the 120-second wait checked in
     * showPaymentHelpDialog.
     */
    private void sendComplaint(String body) {
        String message = "Komplain Transaksi ID: " + transaction.getId() + " > " + body;
        String waNumber = (String) appPreferences.getConfigValue("trx_help_wa", "");
        final LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(com.onyizreload.w38s.R.string.processing))
                .setCancelable(false).build();
        loading.show();
        Map<String, String> params = appPreferences.buildRequestParams();
        params.put("message", message);
        params.put("invoice_id", "0");
        apiClient.fetch(appPreferences.buildApiUrl("send-feedback"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(result);
                    boolean success = json.getBoolean("success");
                    if (success) {
                        appPreferences.saveLastSendFeedback(System.currentTimeMillis() / 1000);
                        ToastHelper.makeCustomToast(context, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_SUCCESS).show();
                    } else {
                        ErrorDialog.showError(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String error) {
                loading.dismiss();
                ErrorDialog.showError(context, error, false);
            }
        });
    }

    /**
     * Sends a new or edited testimonial for this transaction. It returns without a request when
     * the text equals the existing testimonial. On success, the activity restarts with its own
     * intent so the new testimonial is loaded.
     */
    private void submitTestimonialText(String message) {
        if (testimonial != null && testimonial.getMessage().equals(message)) {
            return;
        }
        final LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(com.onyizreload.w38s.R.string.processing))
                .setCancelable(false).build();
        loading.show();
        Map<String, String> params = appPreferences.buildRequestParams();
        params.put("message", message);
        params.put("transaction_id", String.valueOf(transaction.getId()));
        new ApiClient(this).fetch(appPreferences.buildApiUrl("send-testimonial"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(result);
                    boolean status = json.getBoolean("success");
                    if (status) {
                        ToastHelper.makeCustomToast(context, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_SUCCESS).show();
                        finish();
                        startActivity(getIntent());
                    } else {
                        ErrorDialog.showError(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String error) {
                loading.dismiss();
                ErrorDialog.showError(context, error, false);
            }
        });
    }

    /**
     * Needs a non-empty reCAPTCHA token. A null or empty token shows the cannot-verify error
     * instead of requesting a captcha.
     */
    private void onCaptchaResult(SafetyNetApi.RecaptchaTokenResponse response) {
        if (response.getTokenResult() != null && !response.getTokenResult().isEmpty()) {
            requestPaymentCaptcha(response.getTokenResult());
        } else {
            ErrorDialog.showError(context, getString(com.onyizreload.w38s.R.string.cannot_verify_request), false);
        }
    }

    /**
     * Opens ShareActivity to render the receipt as a PNG named after the transaction id. It passes
     * the header (or uppercased account name), footer, amountText and printLogo. The result,
     * handled under 543, carries an image_uri that shareImage sends to the share sheet.
     */
    private void shareReceipt(String header, String footer) {
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("file_name", getString(com.onyizreload.w38s.R.string.transaction_details) + "-" + transaction.getId() + ".png");
        intent.putExtra("header", header.isEmpty() ? account.getName().toUpperCase() : header);
        intent.putExtra("footer", footer);
        intent.putExtra("harga", amountText);
        intent.putExtra("data", receipt);
        intent.putExtra("print_logo", printLogo);
        pendingRequest = 543;
        activityLauncher.launch(intent);
    }

    /**
     * Verification failures from reCAPTCHA get the generic cannot-verify message. Any other
     * exception shows its own message, which must not be null here.
     */
    private void showPaymentError(Exception e) {
        if (e instanceof ApiException) {
            ErrorDialog.showError(context, getString(com.onyizreload.w38s.R.string.cannot_verify_request), false);
        } else {
            ErrorDialog.showError(context, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    private void shareImage(Uri imgUri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_STREAM, imgUri);
        startActivity(Intent.createChooser(intent, getString(com.onyizreload.w38s.R.string.share)));
    }

    private static void dismissDialogBack(DialogInterface d, View v) {
        d.dismiss();
    }

    /**
     * Share flow. It reuses the print dialog layout with the share title and icon, shows the
     * header and footer inputs only when print_show_form is on, and on Next passes the inputs to
     * savePrintSettings.
     */
    private void showShareDialog() {
        View view = View.inflate(context, com.onyizreload.w38s.R.layout.print_share_dialog, null);
        TextView title = view.findViewById(com.onyizreload.w38s.R.id.title);
        title.setText(com.onyizreload.w38s.R.string.share);
        ImageView icon = view.findViewById(com.onyizreload.w38s.R.id.icon);
        icon.setImageDrawable(ContextCompat.getDrawable(context,
                com.onyizreload.w38s.R.drawable.ic_share_white_24dp));
        TextInputEditText price = view.findViewById(com.onyizreload.w38s.R.id.price);
        TextInputEditText header = view.findViewById(com.onyizreload.w38s.R.id.header);
        TextInputEditText footer = view.findViewById(com.onyizreload.w38s.R.id.footer);
        boolean showForm = appPreferences.getPrefs().getBoolean("print_show_form", true);
        if (showForm) {
            ((TextInputLayout) header.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) footer.getParent().getParent()).setVisibility(View.VISIBLE);
            view.findViewById(com.onyizreload.w38s.R.id.nestedScrollView).setScrollbarFadingEnabled(false);
        }
        // Unlike the print dialog, this dialog always restarts the amount from the transaction
        // total.
        amountText = transaction.getTotalAmount();
        price.setText(amountText);
        // Places the cursor after the amount so editing starts at its end.
        price.setSelection(amountText.length());
        String hdr = appPreferences.getPrefs().getString("print_header", "");
        String ftr = appPreferences.getPrefs().getString("print_footer", "");
        header.setText(hdr);
        footer.setText(ftr);
        new ThemedAlertBuilder(context)
                .setView(view)
                .setNegativeButtonById(com.onyizreload.w38s.R.string.cancel, (d, i) -> {
                })
                .setPositiveButtonById(com.onyizreload.w38s.R.string.next, (d, i) -> savePrintSettings(price, header, footer, d, i))
                .show();
    }

    /**
     * Same validation as submitTestimonial, for the edit form. Fewer than two characters shows the
     * error and keeps the dialog open; otherwise it closes the dialog and sends the text, which
     * submitTestimonialText skips if unchanged.
     */
    private void submitTestimonialForm(TextInputEditText message, DialogInterface d, View v) {
        if (message.getText() == null || message.getText().length() < 2) {
            TextInputLayout layout = (TextInputLayout) message.getParent().getParent();
            layout.setError(getString(com.onyizreload.w38s.R.string.error_testimonial_message));
            layout.setErrorEnabled(true);
            return;
        }
        d.dismiss();
        submitTestimonialText(message.getText().toString());
    }

    /**
     * Shows the server captcha image for the user to copy. The image must be a data URL; anything
     * else gives an error toast and no dialog.
     */
    private void showCaptchaDialog(String image, String key, String value) {
        if (!image.startsWith("data:image/")) {
            ToastHelper.makeCustomToast(context, getString(com.onyizreload.w38s.R.string.error), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            return;
        }
        View view = View.inflate(context, com.onyizreload.w38s.R.layout.captcha_dialog, null);
        ImageView img = view.findViewById(com.onyizreload.w38s.R.id.image);
        TextInputEditText code = view.findViewById(com.onyizreload.w38s.R.id.code);
        // Only PNG and JPEG base64 prefixes are removed. The remaining text is decoded to bytes
        // and then to a bitmap.
        String base64Image = image.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", "");
        byte[] imageBytes = Base64.decode(base64Image, Base64.DEFAULT);
        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        img.setImageBitmap(decodedBitmap);
        new ThemedAlertBuilder(context)
                .setTitle(getString(com.onyizreload.w38s.R.string.security_code))
                .setMessage(getString(com.onyizreload.w38s.R.string.security_code_message))
                .setView(view)
                .setPositiveButtonById(com.onyizreload.w38s.R.string.send, (dialog, which) -> onSecurityCodeConfirmed(code, key, value, dialog, which))
                .setNegativeButtonById(com.onyizreload.w38s.R.string.cancel, (dialog, which) -> {
                })
                .setCancelable(false)
                .show();
    }

    private void setupEditTestimonialButtons(MaterialButton close, MaterialButton save, TextInputEditText message, DialogInterface d) {
        close.setOnClickListener(v -> dismissDialogBack(d, v));
        save.setOnClickListener(v -> submitTestimonialForm(message, d, v));
    }

    /**
     * Read-only view of the saved testimonial, with an edit button that opens
     * showEditTestimonialDialog.
     */
    private void showTestimonialReview() {
        View view = View.inflate(context, com.onyizreload.w38s.R.layout.transaction_review_dialog, null);
        TextView user = view.findViewById(com.onyizreload.w38s.R.id.user);
        TextView phone = view.findViewById(com.onyizreload.w38s.R.id.phoneNumber);
        TextView date = view.findViewById(com.onyizreload.w38s.R.id.date);
        TextView message = view.findViewById(com.onyizreload.w38s.R.id.message);
        user.setText(testimonial.getName());
        phone.setText(testimonial.getPhone());
        date.setText(testimonial.getDate());
        message.setText(testimonial.getMessage());
        MaterialButton close = view.findViewById(com.onyizreload.w38s.R.id.close);
        MaterialButton edit = view.findViewById(com.onyizreload.w38s.R.id.edit);
        // Both values are in seconds. With a timestamp of 1000, the edit button stays visible
        // until now passes 173800.
        long now = System.currentTimeMillis() / 1000;
        // Testimonials can only be edited for two days.
        if ((testimonial.getTimestamp() + 172800) < now) {
            edit.setVisibility(View.GONE);
        }
        ThemedAlertBuilder b = new ThemedAlertBuilder(context);
        b.setView(view);
        Dialog dialog = b.create();
        dialog.setOnShowListener(d -> setupTestimonialButtons(close, edit, d));
        dialog.show();
    }

    /**
     * Used by the three-minute timeout. It cancels the timer and sets pollingPaused so that
     * onResume will not start a new one for this transaction.
     */
    private void pausePolling() {
        pollingPaused = true;
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
    }

    /**
     * Disables the confirm button for duration seconds, showing the remaining seconds in its label
     * each second, then restores the label and enables it. The duration is given in seconds and
     * converted to milliseconds for the timer.
     */
    private void startPaymentCountdown(int duration) {
        payButton.setEnabled(false);
        confirmCountdown = new CountDownTimer(duration * 1000L, 1000) {
            @Override
            public void onFinish() {
                payButton.setText(com.onyizreload.w38s.R.string.payment_confirm);
                payButton.setEnabled(true);
                confirmCountdown = null;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                String text = getString(com.onyizreload.w38s.R.string.payment_confirm) + " (" + seconds + ")";
                payButton.setText(text);
            }
        };
        confirmCountdown.start();
    }

    private void onHelpPaymentClick(AlertDialog dialog, View v) {
        dialog.dismiss();
        showPaymentHelpDialog(getString(com.onyizreload.w38s.R.string.transaction_help1));
    }

    /**
     * Stops the timer without setting pollingPaused, so onResume can start polling again when the
     * screen comes back.
     */
    private void cancelPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
    }

    private void onHelpTransferClick(AlertDialog dialog, View v) {
        dialog.dismiss();
        showPaymentHelpDialog(getString(com.onyizreload.w38s.R.string.transaction_help2));
    }

    /**
     * Empty testimonial form. It cannot be dismissed by tapping outside, only through its buttons.
     */
    private void showTestimonialForm() {
        View view = View.inflate(context, com.onyizreload.w38s.R.layout.form_testimonial_dialog, null);
        TextInputEditText message = view.findViewById(com.onyizreload.w38s.R.id.message);
        MaterialButton close = view.findViewById(com.onyizreload.w38s.R.id.close);
        MaterialButton send = view.findViewById(com.onyizreload.w38s.R.id.send);
        ThemedAlertBuilder b = new ThemedAlertBuilder(context);
        b.setView(view);
        b.setCancelable(false);
        Dialog dialog = b.create();
        dialog.setOnShowListener(d -> setupTestimonialFormButtons(close, send, message, d));
        dialog.show();
    }

    private void onHelpFeedbackClick(AlertDialog dialog, View v) {
        dialog.dismiss();
        sendComplaint(getResources().getString(com.onyizreload.w38s.R.string.transaction_help3));
    }

    private void onHelpContactClick(AlertDialog dialog, View v) {
        dialog.dismiss();
        Intent intent = new Intent(context, ContactUsActivity.class);
        intent.putExtra("transaction", transaction);
        startActivity(intent);
    }

    private static void dismissHelpDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Wires the four help choices. Payment and transfer problems open the complaint form with
     * different texts; the third choice sends a complaint directly; the last opens
     * ContactUsActivity with the transaction. Each choice dismisses the help dialog first.
     */
    private void setupHelpDialog(View view, AlertDialog d, DialogInterface dialogInterface) {
        view.findViewById(com.onyizreload.w38s.R.id.help1).setOnClickListener(v -> onHelpPaymentClick(d, v));
        view.findViewById(com.onyizreload.w38s.R.id.help2).setOnClickListener(v -> onHelpTransferClick(d, v));
        LinearLayout help3 = view.findViewById(com.onyizreload.w38s.R.id.help3);
        // A direct complaint is only offered for successful transactions; otherwise that row is
        // disabled.
        if (transaction.isSuccess()) {
            help3.setOnClickListener(v -> onHelpFeedbackClick(d, v));
        } else {
            help3.setEnabled(false);
        }
        view.findViewById(com.onyizreload.w38s.R.id.help4).setOnClickListener(v -> onHelpContactClick(d, v));
        view.findViewById(com.onyizreload.w38s.R.id.close).setOnClickListener(v -> dismissHelpDialog(d, v));
    }

    private static void clearFieldFocus(TextInputEditText date, DialogInterface d) {
        date.clearFocus();
    }

    /**
     * Formats the chosen date as day-month-year with a two-digit day and month. month is
     * zero-based, so dayOfMonth 5 and month 2 give "05-03-" followed by the year. Closing the
     * dialog then clears the field's focus.
     */
    private static void setSelectedDate(TextInputEditText date, DialogInterface d, CalendarView view, int year, int month, int dayOfMonth) {
        String day = String.valueOf(dayOfMonth);
        String monthText = String.valueOf(month + 1);
        String yearText = String.valueOf(year);
        if (day.length() == 1) day = "0" + day;
        if (monthText.length() == 1) monthText = "0" + monthText;
        date.setText(day + "-" + monthText + "-" + yearText);
        d.dismiss();
    }

    private static void setupCalendarListener(CalendarView cv, TextInputEditText date, DialogInterface d) {
        cv.setOnDateChangeListener((view, year, month, dayOfMonth) ->
                setSelectedDate(date, d, view, year, month, dayOfMonth));
    }

    /**
     * Moves the arrow down by translation over 600 ms, then hands off to animateArrowUp. The two
     * methods call each other after every animation, so the bounce never stops on its own.
     */
    private void animateArrowDown(int translation) {
        arrowImage.animate().translationY(translation).alpha(1.0f)
                .setDuration(600)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animateArrowUp(translation);
                    }
                });
    }

    /**
     * Opening the calendar on focus lets the non-editable field respond to its first tap. Clearing
     * focus on dismiss lets the next tap open the calendar again.
     */
    private void onTransferDateFocus(TextInputEditText date, View v, boolean hasFocus) {
        if (hasFocus) {
            CalendarView cv = new CalendarView(context);
            // Dates after the current moment cannot be selected.
            cv.setMaxDate(Calendar.getInstance().getTimeInMillis());
            Dialog calendarDialog = new ThemedAlertBuilder(context).setTitle(getString(com.onyizreload.w38s.R.string.transfer_date))
                    .setView(cv)
                    .setOnDismissListener(d -> clearFieldFocus(date, d)).create();
            calendarDialog.setOnShowListener(d -> setupCalendarListener(cv, date, d));
            calendarDialog.show();
        }
    }

    private void animateArrowUp(int translation) {
        arrowImage.animate().translationY(0).alpha(1.0f)
                .setDuration(600)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animateArrowDown(translation);
                    }
                });
    }

    private static void dismissBottomSheet(BottomSheetDialog d, View v) {
        d.dismiss();
    }

    /**
     * Detail rows for transactions without shipping. The price row holds the {HARGA} placeholder
     * rather than an amount.
     */
    private ArrayList<String[]> buildTransactionRows() {
        ArrayList<String[]> productList = new ArrayList<>();
        productList.add(new String[]{getString(com.onyizreload.w38s.R.string.date), transaction.getDate()});
        productList.add(new String[]{getString(com.onyizreload.w38s.R.string.transaction_id), String.valueOf(transaction.getId())});
        final String voucherName = transaction.getVoucherName();
        // Names are combined without repeating words, compared case-insensitively. Voucher "10GB",
        // provider "Net" and product "Data" give "Net 10GB", then "Data Net 10GB". A voucher
        // already named "Net 10GB" keeps that name before the product prefix is added.
        String product = !voucherName.toLowerCase().contains(transaction.getProviderName().toLowerCase())
                ? transaction.getProviderName() + " " + voucherName
                : voucherName;
        if (!product.toLowerCase().contains(transaction.getProductName().toLowerCase())) {
            product = transaction.getProductName() + " " + product;
        }
        productList.add(new String[]{getString(com.onyizreload.w38s.R.string.product), product});
        if (!transaction.getCustomerId().isEmpty()) {
            // this.product is the CategoryItem found in parseTransactionResponse, not the local
            // product string above.
            productList.add(new String[]{this.product.getCustomerIdLabel(), transaction.getCustomerId()});
        }
        productList.add(new String[]{getString(com.onyizreload.w38s.R.string.phone_number), transaction.getPhone()});
        productList.add(new String[]{getString(com.onyizreload.w38s.R.string.payment), transaction.getPaymentName()});
        productList.add(new String[]{getString(com.onyizreload.w38s.R.string.status), transaction.getStatus()});
        // Successful transactions show the serial number when there is one; others show status
        // information when there is some. A successful transaction with an empty serial shows
        // neither.
        if (transaction.isSuccess()
                && !transaction.getSn().isEmpty()) {
            productList.add(new String[]{getString(com.onyizreload.w38s.R.string.sn_ref), transaction.getSn()});
        } else if (!transaction.isSuccess()
                && transaction.getStatusInfo() != null
                && !transaction.getStatusInfo().isEmpty()) {
            productList.add(new String[]{getString(com.onyizreload.w38s.R.string.status_info), transaction.getStatusInfo()});
        }
        productList.add(new String[]{getString(com.onyizreload.w38s.R.string.price), "{HARGA}"});
        return productList;
    }

    /**
     * Sends the bank-transfer complaint: the body plus the typed bank, account name, account
     * number, amount and date, one per line. Fields are not checked for emptiness; a null editable
     * would throw from requireNonNull before anything is sent.
     */
    private void submitComplaintForm(String body, AutoCompleteTextView bankName, TextInputEditText accountName, TextInputEditText accountNumber, TextInputEditText transferAmount, TextInputEditText transferDate, DialogInterface d, View v) {
        int trxId = transaction.getId();
        String bankNameText = bankName.getText().toString();
        String accountNameText = String.valueOf(Objects.requireNonNull(accountName.getText()));
        String accountNumberText = String.valueOf(Objects.requireNonNull(accountNumber.getText()));
        String transferAmountText = String.valueOf(Objects.requireNonNull(transferAmount.getText()));
        String transferDateText = String.valueOf(Objects.requireNonNull(transferDate.getText()));
        String message = "Komplain Transaksi ID: " + trxId + " > " + body + "\nBANK: " + bankNameText + "\nNAMA: " + accountNameText + "\nNO. REK: " + accountNumberText + "\nJUMLAH: " + transferAmountText + "\nTANGGAL: " + transferDateText;
        String waNumber = (String) appPreferences.getConfigValue("trx_help_wa", "");
        final LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(com.onyizreload.w38s.R.string.processing))
                .setCancelable(false).build();
        loading.show();
        Map<String, String> params = appPreferences.buildRequestParams();
        params.put("message", message);
        params.put("invoice_id", "0");
        apiClient.fetch(appPreferences.buildApiUrl("send-feedback"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(result);
                    boolean status = json.getBoolean("success");
                    if (status) {
                        // The sheet closes only on success, so after an error the user can retry
                        // without retyping.
                        d.dismiss();
                        appPreferences.saveLastSendFeedback(System.currentTimeMillis() / 1000);
                        ToastHelper.makeCustomToast(context, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_SUCCESS).show();
                    } else {
                        ErrorDialog.showError(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String error) {
                loading.dismiss();
                ErrorDialog.showError(context, error, false);
            }
        });
    }

    /**
     * Detail rows for shipped orders. They show weight, unit price, quantity and total rather than
     * phone and serial.
     */
    private ArrayList<String[]> buildProductRows() {
        ArrayList<String[]> productList = new ArrayList<>();
        productList.add(new String[]{getString(com.onyizreload.w38s.R.string.date), transaction.getDate()});
        productList.add(new String[]{getString(com.onyizreload.w38s.R.string.transaction_id), String.valueOf(transaction.getId())});
        productList.add(new String[]{getString(com.onyizreload.w38s.R.string.product), transaction.getVoucherName()});
        productList.add(new String[]{getString(com.onyizreload.w38s.R.string.weight), transaction.getWeight()});
        productList.add(new String[]{getString(com.onyizreload.w38s.R.string.price), transaction.getPrice()});
        productList.add(new String[]{getString(com.onyizreload.w38s.R.string.quantity),
                String.valueOf(transaction.getQuantity())});
        productList.add(new String[]{getString(com.onyizreload.w38s.R.string.payment), transaction.getPaymentName()});
        productList.add(new String[]{getString(com.onyizreload.w38s.R.string.total_amount),
                transaction.getTotalAmount()});
        return productList;
    }

    /**
     * Same peek-height setup as setupBottomSheet, for the complaint form, plus wiring of its close
     * and send buttons.
     */
    private void setupPaymentFormDialog(View view, MaterialButton button, String body, AutoCompleteTextView bankName, TextInputEditText accountName, TextInputEditText accountNumber, TextInputEditText transferAmount, TextInputEditText transferDate, DialogInterface d) {
        BottomSheetDialog md = (BottomSheetDialog) d;
        FrameLayout layout = md.findViewById(com.onyizreload.w38s.R.id.design_bottom_sheet);
        if (layout != null) {
            BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(layout);
            behavior.setPeekHeight(view.getHeight());
        }
        view.findViewById(com.onyizreload.w38s.R.id.close).setOnClickListener(v -> dismissBottomSheet(md, v));
        button.setOnClickListener(v -> submitComplaintForm(body, bankName, accountName, accountNumber, transferAmount, transferDate, d, v));
    }

    /**
     * Loads the delivery tracking page for this transaction id and waybill number in a bottom
     * sheet.
     */
    private void showDeliveryStatus() {
        View view = View.inflate(context, com.onyizreload.w38s.R.layout.delivery_status_dialog, null);
        WebView webView = view.findViewById(com.onyizreload.w38s.R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            // Returning true for every request keeps the WebView on the tracking page: links
            // tapped inside it do not load.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        appPreferences.configureWebView(this, webView);
        webView.loadUrl(appPreferences.buildWebUrl("status-pengiriman/trx/" + transaction.getId() + "/" + transaction.getAwbNumber()));
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.setOnShowListener(d -> setupBottomSheet(view, d));
        bottomSheetDialog.show();
    }

    /**
     * Pull-to-refresh restarts the screen with its original intent, which fetches again by id.
     */
    private void reloadActivity() {
        startActivity(getIntent());
        finish();
    }

    /**
     * Adds the shipping card: origin, courier and cost, estimated delivery, waybill, delivery
     * status with a tracking link, and the recipient's name, phone and full address.
     */
    private void addShippingDetails() {
        View view = View.inflate(context, com.onyizreload.w38s.R.layout.transaction_details_with_shipping, null);
        ShippingAddress from = transaction.getShippingFrom();
        String fromText = from.getCity() + " - " + from.getProvince();
        ((TextView) view.findViewById(com.onyizreload.w38s.R.id.shippingFrom)).setText(fromText);
        CourierInfo courier = transaction.getCourier();
        ((TextView) view.findViewById(com.onyizreload.w38s.R.id.courierName)).setText(courier.getName());
        ((TextView) view.findViewById(com.onyizreload.w38s.R.id.shippingAmount)).setText(courier.getCostStr());
        String etd = getString(com.onyizreload.w38s.R.string.estimation_).replace("{EST}", courier.getEstimation());
        ((TextView) view.findViewById(com.onyizreload.w38s.R.id.etd)).setText(etd);
        ((TextView) view.findViewById(com.onyizreload.w38s.R.id.awbNumber)).setText(transaction.getAwbNumber());
        // Makes the delivery status readable: "in_transit" becomes "IN TRANSIT".
        String status = transaction.getDeliveryStatus().replace("_", " ").toUpperCase();
        ((TextView) view.findViewById(com.onyizreload.w38s.R.id.status)).setText(status);
        view.findViewById(com.onyizreload.w38s.R.id.viewStatus).setOnClickListener(this::onViewStatusClick);
        ShippingAddress to = transaction.getShippingTo();
        ((TextView) view.findViewById(com.onyizreload.w38s.R.id.shippingReceiver)).setText(to.getName());
        ((TextView) view.findViewById(com.onyizreload.w38s.R.id.shippingPhone)).setText(to.getPhone());
        String address = to.getAddress() + " " + to.getCity() + " - " + to.getProvince() + " " + to.getPostalCode();
        ((TextView) view.findViewById(com.onyizreload.w38s.R.id.shippingAddress)).setText(address);
        detailsLayout.addView(view);
    }

    /**
     * Routes results from the shared launcher by pendingRequest. For the Bluetooth prompt,
     * RESULT_OK starts the printer again and anything else shows a disabled toast. For
     * ShareActivity, only RESULT_OK with an image_uri extra leads to sharing.
     */
    private void onActivityResultHandled(ActivityResult result) {
        if (pendingRequest == REQUEST_ENABLE_BT) {
            if (result.getResultCode() == RESULT_OK) {
                printer.start(context);
            } else {
                ToastHelper.makeCustomToast(context, getString(com.onyizreload.w38s.R.string.bluetooth_disabled), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            }
        } else if (pendingRequest == 543) {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                String imgUri = result.getData().getStringExtra("image_uri");
                if (imgUri != null) {
                    shareImage(Uri.parse(imgUri));
                }
            }
        }
    }

    /**
     * Binds the parsed transaction to the layout and decides which actions exist. It must run
     * after parseTransactionResponse has set transaction, detailRows and price and has saved the
     * payments.
     */
    private void showTransaction() {
        // Bank payment ids handled inside the app. This list is wider than the direct-confirm set
        // in onConfirmPaymentClick, so some of these still go through a captcha.
        String[] bankList = new String[]{"bank_bca", "bank_bri", "bank_bri2", "bank_bris", "bank_bni", "bank_mandiri", "bank_bsm", "bank_permata", "bank_muamalat", "bank_danamon", "bank_cimb", "bank_jatim", "bank_bjb"};
        // Unpaid transactions with other payment methods are handled on the website.
        if (transaction.isWaitingPayment() && !Arrays.asList(bankList).contains(transaction.getPaymentId())) {
            appPreferences.openLink(appPreferences.buildWebUrl("akun/riwayat-transaksi/view/" + transaction.getId()));
            finish();
            return;
        }
        // Re-order is offered only for one fixed host, and only if the menu already exists.
        if (appPreferences.getHost().equals("reseller.example") && optionsMenu != null) {
            MenuItem reOrderItem = optionsMenu.add(getString(com.onyizreload.w38s.R.string.re_order));
            reOrderItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            reOrderItem.setIcon(com.onyizreload.w38s.R.drawable.ic_baseline_shopping_cart_checkout_24);
            reOrderItem.setOnMenuItemClickListener(this::onReOrderMenu);
        }
        findViewById(com.onyizreload.w38s.R.id.content).setVisibility(View.VISIBLE);
        findViewById(com.onyizreload.w38s.R.id.productLayout).setOnClickListener(this::openProductDetails);
        TextView name = findViewById(com.onyizreload.w38s.R.id.voucher);
        name.setText(transaction.getVoucherName());
        String text = transaction.getProductName() + " / " + transaction.getProviderName();
        ((TextView) findViewById(com.onyizreload.w38s.R.id.provider)).setText(text);
        RecyclerView recyclerView = findViewById(com.onyizreload.w38s.R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Rows may contain the {HARGA} placeholder; the adapter also receives the formatted price.
        detailsAdapter = new DetailRowAdapter(detailRows, appPreferences.formatCurrency(price));
        recyclerView.setAdapter(detailsAdapter);
        // Orders with shipping data get the shipping card; for the others, the details container
        // is hidden.
        if (transaction.getShippingFrom() != null) {
            addShippingDetails();
        } else {
            findViewById(com.onyizreload.w38s.R.id.details).setVisibility(View.GONE);
        }
        MaterialButton productChoicesBtn = findViewById(com.onyizreload.w38s.R.id.productChoicesBtn);
        // Successful transactions show the footer actions. The testimonial icon changes when a
        // testimonial exists, and the hide_testimonial config hides that button entirely.
        if (transaction.isSuccess()) {
            findViewById(com.onyizreload.w38s.R.id.footerContent).setVisibility(View.VISIBLE);
            findViewById(com.onyizreload.w38s.R.id.help).setVisibility(View.GONE);
            findViewById(com.onyizreload.w38s.R.id.help2).setOnClickListener(this::onHelpClick);
            if (testimonial != null) {
                ((ImageView) findViewById(com.onyizreload.w38s.R.id.testimonialIcon))
                        .setImageDrawable(ContextCompat
                                .getDrawable(context, com.onyizreload.w38s.R.drawable.ic_comment_black_24dp));
            }
            findViewById(com.onyizreload.w38s.R.id.testimonial)
                    .setOnClickListener(this::onTestimonialClick);
            boolean hideTestimonial = (Boolean) appPreferences.getConfigValue("hide_testimonial", Boolean.FALSE);
            if (hideTestimonial) {
                findViewById(com.onyizreload.w38s.R.id.testimonial).setVisibility(View.GONE);
            } else {
                findViewById(com.onyizreload.w38s.R.id.testimonial).setVisibility(View.VISIBLE);
            }
            // When a follow-up payment product exists, its button replaces the help and footer
            // actions. It is clicked at once, so the order flow opens as soon as the screen
            // appears.
            if (ppobProduct != null) {
                String btnText = getString(com.onyizreload.w38s.R.string.pay_amount_btn)
                        .replace("{AMOUNT}", ppobProduct.getPriceStr());
                productChoicesBtn.setText(btnText);
                productChoicesBtn.setOnClickListener(this::onPayAmountClick);
                findViewById(com.onyizreload.w38s.R.id.help).setVisibility(View.GONE);
                findViewById(com.onyizreload.w38s.R.id.footerContent).setVisibility(View.GONE);
                productChoicesBtn.setVisibility(View.VISIBLE);
                productChoicesBtn.performClick();
            }
        } else {
            findViewById(com.onyizreload.w38s.R.id.help).setOnClickListener(this::onSecondaryHelpClick);
        }
        // Unpaid transactions can be cancelled from the overflow menu.
        if (transaction.isWaitingPayment()) {
            if (optionsMenu != null) {
                MenuItem cancelItem = optionsMenu.add(getString(com.onyizreload.w38s.R.string.cancel_transaction));
                cancelItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                cancelItem.setOnMenuItemClickListener(this::onCancelTransactionMenu);
            }
            if (bankAccount != null) {
                TextView bankName = findViewById(com.onyizreload.w38s.R.id.paymentName);
                bankName.setText(transaction.getPaymentName());
                if (!transaction.getPaymentLogo().isEmpty()) {
                    ImageView logo = findViewById(com.onyizreload.w38s.R.id.paymentLogo);
                    // The logo replaces the bank name only after it loads; on error the name
                    // stays.
                    Picasso.get().load(appPreferences.appendThemeParam(
                            transaction.getPaymentLogo())
                    ).into(logo, new Callback() {
                        @Override
                        public void onError(Exception e) {
                        }

                        @Override
                        public void onSuccess() {
                            logo.setVisibility(View.VISIBLE);
                            bankName.setVisibility(View.GONE);
                        }
                    });
                }
                TextView account = findViewById(com.onyizreload.w38s.R.id.account);
                account.setText(bankAccount.get("account"));
                account.setOnClickListener(this::copyAccountNumber);
                TextView accountHolder = findViewById(com.onyizreload.w38s.R.id.accountName);
                accountHolder.setText(bankAccount.get("name"));
                TextView amount = findViewById(com.onyizreload.w38s.R.id.paymentAmount);
                amount.setText(transaction.getTotalAmount());
                amount.setOnClickListener(this::copyTransferAmount);
                TextView transferHelp = findViewById(com.onyizreload.w38s.R.id.transfer_help);
                String transferHelpText = getResources().getString(com.onyizreload.w38s.R.string.transfer_help)
                        .replace("{DATE}", transaction.getExpiredTime());
                transferHelp.setText(transferHelpText);
                findViewById(com.onyizreload.w38s.R.id.bankAccount).setVisibility(View.VISIBLE);
            }
            // The confirm block appears only when the payment method is enabled in the saved list.
            if (isBankEnabled(transaction.getPaymentId())) {
                arrowImage = findViewById(com.onyizreload.w38s.R.id.arrow);
                arrowImage.post(this::startArrowBounce);
                payButton = findViewById(com.onyizreload.w38s.R.id.confirm_button);
                payButton.setOnClickListener(this::onConfirmPaymentClick);
                // lastConfirm is now minus 30 seconds. A confirmation recorded 10 seconds ago
                // gives a 20-second countdown, and one recorded 30 or more seconds ago starts
                // none. This carries the wait across reloads.
                long lastConfirm = System.currentTimeMillis() / 1000 - 30;
                if (appPreferences.getLastConfirmPayment() > lastConfirm) {
                    startPaymentCountdown((int) (appPreferences.getLastConfirmPayment() - lastConfirm));
                }
                findViewById(com.onyizreload.w38s.R.id.confirm_layout).setVisibility(View.VISIBLE);
            }
        } else if (transaction.isSuccess()
                && ppobProduct == null
                && !transaction.getVoucherName().toLowerCase().startsWith("cek")) {
            // Share and print are offered for successful transactions without a follow-up product,
            // unless the voucher name starts with "cek" in any letter case.
            if (optionsMenu != null) {
                MenuItem shareItem = optionsMenu.add(getString(com.onyizreload.w38s.R.string.share));
                shareItem.setIcon(com.onyizreload.w38s.R.drawable.ic_share_white_24dp);
                shareItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setOnMenuItemClickListener(this::onShareMenu);
                if (optionsMenu != null) {
                    MenuItem printItem = optionsMenu.add(getString(com.onyizreload.w38s.R.string.print));
                    printItem.setIcon(com.onyizreload.w38s.R.drawable.ic_print_white_24dp);
                    printItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    printItem.setOnMenuItemClickListener(this::onPrintMenu);
                }
            }
        }
        // Product choices take the same place as the follow-up button and open at once. They are
        // skipped when a follow-up product exists.
        if (productChoices != null && transaction.isSuccess() && ppobProduct == null) {
            productChoicesBtn.setText(productChoices.getShowListText());
            productChoicesBtn.setOnClickListener(this::onProductChoiceClick);
            productChoicesBtn.performClick();
            findViewById(com.onyizreload.w38s.R.id.help).setVisibility(View.GONE);
            findViewById(com.onyizreload.w38s.R.id.footerContent).setVisibility(View.GONE);
            productChoicesBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When every permission was granted, the check runs again and continues to the enable prompt.
     * A denial stops here, so printing asks again only when the user retries.
     */
    private void onPermissionResult(Map<String, Boolean> result) {
        if (!result.containsValue(false)) {
            checkBluetoothPermissions();
        }
    }

    /**
     * Asks before cancelling. Yes calls requestCancelTransaction; No does nothing.
     */
    private void showCancelConfirm() {
        new ThemedAlertBuilder(context)
                .setTitle(getString(com.onyizreload.w38s.R.string.cancel_transaction))
                .setMessage(getString(com.onyizreload.w38s.R.string.cancel_transaction_message))
                .setPositiveButtonById(com.onyizreload.w38s.R.string.yes, (dialog, i) -> requestCancelTransaction(dialog, i))
                .setNegativeButtonById(com.onyizreload.w38s.R.string.no, (dialog, i) -> {
                })
                .show();
    }

    /**
     * Toolbar refresh: shows the spinner, then restarts the screen with its original intent.
     */
    private boolean onRefreshMenu(MenuItem item) {
        if (this.swipeRefresh != null) {
            this.swipeRefresh.setRefreshing(true);
        }
        startActivity(getIntent());
        finish();
        return true;
    }

    /**
     * Confirms payment for this transaction through the web payment URL, with the optional captcha
     * code and decoded extra field. A success flag reloads the screen. Any other reply, unparsable
     * JSON or network error starts a 30-second wait before the next attempt.
     */
    private void requestPayment(String captcha, String key, String value) {
        final LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(com.onyizreload.w38s.R.string.please_wait_))
                .setCancelable(false).build();
        loading.show();
        Map<String, String> params = appPreferences.buildRequestParams();
        if (captcha != null) {
            params.put("captcha", captcha);
        }
        // The extra field is added only when both name and value exist; in the direct bank path
        // both are null.
        if (key != null && value != null) {
            params.put(key, value);
        }
        apiClient.fetch(appPreferences.buildWebUrl("/payment/" + transaction.getPaymentId() + "/trx/" + transaction.getId() + "?format=json"), params, new ApiClient.ApiCallback() {
            // A network error is not shown as an error. The time is still saved, and the same
            // informational toast appears as for a failed confirmation.
            @Override
            public void onError(String error) {
                loading.dismiss();
                appPreferences.saveLastConfirmPayment(System.currentTimeMillis() / 1000);
                startPaymentCountdown(30);
                ToastHelper.makeCustomToast(context, getString(com.onyizreload.w38s.R.string.confirm_payment_result), Toast.LENGTH_LONG, ToastHelper.TYPE_INFO).show();
            }

            @Override
            public void onSuccess(String result) {
                loading.dismiss();
                try {
                    if (new JSONObject(result).getBoolean("success")) {
                        startActivity(getIntent());
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The saved time lets showTransaction resume the countdown if the screen is
                // reopened within 30 seconds.
                appPreferences.saveLastConfirmPayment(System.currentTimeMillis() / 1000);
                startPaymentCountdown(30);
                ToastHelper.makeCustomToast(context, getString(com.onyizreload.w38s.R.string.confirm_payment_result), Toast.LENGTH_LONG, ToastHelper.TYPE_INFO).show();
            }
        });
    }

    /**
     * Removes both the stored logo and the logo option, so later prints skip the logo. It is
     * posted from the print thread and runs on the UI thread.
     */
    private void onLogoPrintFailed58() {
        appPreferences.getPrefs().edit().remove("logo").remove("print_use_logo").apply();
        ToastHelper.makeCustomToast(context, "Logo tidak dapat dicetak!", Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
    }

    /**
     * With a reCAPTCHA key, the user is verified first and the token goes to
     * requestPaymentCaptcha. Without a key, the server captcha is requested directly with an empty
     * token.
     */
    private void requestCaptcha() {
        if (recaptchaKey != null && !recaptchaKey.isEmpty()) {
            SafetyNet.getClient(context).verifyWithRecaptcha(recaptchaKey)
                    .addOnSuccessListener(this, response -> onCaptchaResult(response))
                    .addOnFailureListener(this, e -> showPaymentError(e));
        } else {
            requestPaymentCaptcha("");
        }
    }

    /**
     * Resets the Bluetooth connection after a failed write by disconnecting, releasing and
     * starting again, so the listener can reopen the print dialog once the adapter is ready. It
     * then shows the exception message.
     */
    private void onPrintFailed58(IOException e) {
        printer.disconnect();
        printer.release();
        printer.start(context);
        ToastHelper.makeCustomToast(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
    }

    /**
     * Edit form prefilled with the current message, with the cursor at its end and the send button
     * relabelled as save.
     */
    private void showEditTestimonialDialog() {
        View view = View.inflate(context, com.onyizreload.w38s.R.layout.form_testimonial_dialog, null);
        TextView title = view.findViewById(com.onyizreload.w38s.R.id.title);
        title.setText(com.onyizreload.w38s.R.string.edit_testimonial);
        TextInputEditText message = view.findViewById(com.onyizreload.w38s.R.id.message);
        message.setText(testimonial.getMessage());
        message.setSelection(testimonial.getMessage().length());
        MaterialButton close = view.findViewById(com.onyizreload.w38s.R.id.close);
        MaterialButton save = view.findViewById(com.onyizreload.w38s.R.id.send);
        save.setText(com.onyizreload.w38s.R.string.save);
        ThemedAlertBuilder b = new ThemedAlertBuilder(context);
        b.setView(view);
        b.setCancelable(false);
        Dialog dialog = b.create();
        dialog.setOnShowListener(d -> setupEditTestimonialButtons(close, save, message, d));
        dialog.show();
    }

    private void onLogoPrintFailed80() {
        appPreferences.getPrefs().edit().remove("logo").remove("print_use_logo").apply();
        ToastHelper.makeCustomToast(context, "Logo tidak dapat dicetak!", Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
    }

    /**
     * Parses the response now if the options menu exists, otherwise once onCreateOptionsMenu runs.
     */
    private void parseWhenMenuReady(String response) {
        pendingResponse = optionsMenu == null ? response : null;
        if (optionsMenu != null) {
            parseTransactionResponse(response);
        }
    }

    /**
     * Fetches the transaction by id through app.fetchTransaction and hands the raw response to
     * parseTransactionResponse. A network error shows a toast and leaves the screen.
     */
    private void loadTransaction(int id) {
        // Cleared first so that a follow-up product from earlier data does not survive when this
        // response has none.
        ppobProduct = null;
        final LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(com.onyizreload.w38s.R.string.please_wait_))
                .setCancelable(false).build();
        loading.show();
        appPreferences.loadTransactionDetails(apiClient, id, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                loading.dismiss();
                ToastHelper.makeCustomToast(context, error, Toast.LENGTH_LONG, ToastHelper.TYPE_ERROR).show();
                onBackPressed();
            }

            @Override
            public void onSuccess(String result) {
                loading.dismiss();
                parseWhenMenuReady(result);
            }
        });
    }

    private void onPrintFailed80(IOException e) {
        printer.disconnect();
        printer.release();
        printer.start(context);
        ToastHelper.makeCustomToast(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
    }

    /**
     * One status check, asking only whether the transaction is still in process. When it no longer
     * is and the timer still exists, it stops the timer and opens a fresh screen for the same id,
     * which loads the final state.
     */
    private void pollTransactionStatus(int id) {
        // isFetching is cleared on both success and error, so one slow request makes later ticks
        // skip rather than stack up.
        if (isFetching) {
            return;
        }
        isFetching = true;
        Map<String, String> params = appPreferences.buildRequestParams();
        params.put("requests[transaction_details][id]", String.valueOf(id));
        apiClient.fetch(appPreferences.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                isFetching = false;
                try {
                    JSONObject json = new JSONObject(result);
                    boolean success = json.getBoolean("success");
                    if (success) {
                        JSONObject dataObj = json.getJSONObject("transaction_details");
                        success = dataObj.getBoolean("success");
                        // A null transaction means the screen was left while this request ran.
                        if (success && transaction != null) {
                            // The flag is stored on the transaction because onResume checks it
                            // before restarting polling.
                            boolean isInProcess = dataObj.getJSONObject("results").getBoolean("is_in_process");
                            transaction.setInProcess(isInProcess);
                            // If the timer was already cancelled, for example by pausing, a
                            // finished result does not reload the screen.
                            if (!transaction.isInProcess()) {
                                if (pollTimer != null) {
                                    pollTimer.cancel();
                                    pollTimer = null;
                                    Intent intent = new Intent(context, TransactionDetailsActivity.class);
                                    intent.putExtra("id", transaction.getId());
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
                isFetching = false;
            }
        });
    }

    /**
     * Manual device choice. It shows progress, resets the dropdown to every device name, cancels
     * discovery, and connects to the device at the chosen position; the listener then saves that
     * device as print_device.
     */
    private void onDeviceSelected(AutoCompleteTextView devices, ArrayList<String> deviceNames, ArrayList<BluetoothDevice> devicesList, AdapterView<?> parent, View view, int position, long id) {
        progressBar.setVisibility(View.VISIBLE);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, deviceNames);
        devices.setAdapter(spinnerArrayAdapter);
        if (printer.getAdapter().isDiscovering()) {
            printer.getAdapter().cancelDiscovery();
        }
        printer.connect(devicesList.get(position));
    }

    /**
     * Parses the combined response into account, testimonial, product, price, transaction, bank
     * account, shipping, follow-up product, receipt and rows, then shows the screen and starts
     * polling if needed. A missing required key throws JSONException, which shows the message and
     * leaves the screen. A failed outer flag, a failed transaction_details flag and an unknown
     * product also leave the screen.
     */
    private void parseTransactionResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.getBoolean("success")) {
                // recaptcha_key, account, transaction_details, testimonial and payments must all
                // be present, or parsing fails.
                recaptchaKey = json.getJSONObject("recaptcha_key").getString("result");
                JSONObject accountObj = json.getJSONObject("account").getJSONObject("results");
                account = new Account();
                account.setId(accountObj.getInt("id"));
                account.setUsername(accountObj.getString("username"));
                account.setName(accountObj.getString("name"));
                account.setEmail(accountObj.getString("email"));
                account.setPhone(accountObj.getString("phone"));
                account.setBalance(accountObj.getInt("balance"));
                account.setBalanceStr(accountObj.getString("balance_str"));
                JSONObject detailsObj = json.getJSONObject("transaction_details");
                if (detailsObj.getBoolean("success")) {
                    if (json.has("print_logo")) {
                        printLogo = json.getJSONObject("print_logo").getBoolean("result");
                    }
                    JSONObject results = detailsObj.getJSONObject("results");
                    JSONObject paymentObj = results.getJSONObject("payment");
                    JSONObject productObj = results.getJSONObject("product");
                    JSONObject providerObj = results.getJSONObject("provider");
                    JSONObject voucherObj = results.getJSONObject("voucher");
                    // Product choices need an items array with at least one entry.
                    if (results.has("product_choices")
                            && results.getJSONObject("product_choices").getJSONArray("items").length() > 0) {
                        productChoices = new ProductChoicesDialog(this, results.getInt("id"), results.getJSONObject("product_choices"));
                    }
                    // A testimonial is read only when results is an object; any other value leaves
                    // testimonial null.
                    if (json.getJSONObject("testimonial").getBoolean("success")
                            && json.getJSONObject("testimonial").get("results") instanceof JSONObject) {
                        JSONObject testimonialObj = json.getJSONObject("testimonial").getJSONObject("results");
                        testimonial = new Testimonial();
                        testimonial.setId(testimonialObj.getInt("id"));
                        testimonial.setName(testimonialObj.getString("name"));
                        testimonial.setPhone(testimonialObj.getString("phone"));
                        testimonial.setPublished(testimonialObj.getBoolean("is_published"));
                        testimonial.setMessage(testimonialObj.getString("message"));
                        testimonial.setTimestamp(testimonialObj.getInt("timestamp"));
                        testimonial.setDate(testimonialObj.getString("date"));
                    }
                    // The product id must match a product known to app; otherwise the screen
                    // closes with an error.
                    if ((product = appPreferences.findProduct(productObj.getString("id"))) == null) {
                        ToastHelper.makeCustomToast(context, getString(com.onyizreload.w38s.R.string.error), Toast.LENGTH_LONG, ToastHelper.TYPE_ERROR).show();
                        onBackPressed();
                        return;
                    }
                    // Example: without price and income, a price_str of "Rp 12.500" gives a price
                    // of 12500 and an income of 0.
                    if (results.has("price") && results.has("income")) {
                        price = results.getLong("price");
                        income = results.getLong("income");
                    } else {
                        price = Long.parseLong(results.getString("price_str").replaceAll("[^\\d]", ""));
                        income = 0;
                    }
                    transaction = new Transaction();
                    transaction.setId(results.getInt("id"));
                    // An empty image falls back to a web asset named after the product id.
                    String image = results.getString("image");
                    if (image.isEmpty()) {
                        transaction.setImage(appPreferences.buildWebUrl("/assets/" + productObj.getString("id") + ".png"));
                    } else {
                        transaction.setImage(image);
                    }
                    transaction.setProductId(productObj.getString("id"));
                    transaction.setProductName(productObj.getString("name"));
                    transaction.setProviderId(providerObj.getInt("id"));
                    transaction.setProviderName(providerObj.getString("name"));
                    transaction.setVoucherId(voucherObj.getInt("id"));
                    transaction.setVoucherName(voucherObj.getString("name"));
                    transaction.setWeight(results.getString("weight"));
                    transaction.setPaymentId(paymentObj.getString("id"));
                    transaction.setPaymentLogo(paymentObj.getString("logo"));
                    transaction.setPaymentName(paymentObj.getString("name"));
                    transaction.setCustomerId(results.getString("customer_id"));
                    transaction.setPhone(results.getString("phone"));
                    transaction.setQuantity(results.getInt("quantity"));
                    transaction.setWeight(results.getString("weight"));
                    transaction.setOriginalAmount(results.getString("original_amount"));
                    transaction.setPriceStr(results.getString("price_str"));
                    transaction.setDate(results.getString("date"));
                    transaction.setStatus(results.getString("status"));
                    transaction.setSn(results.getString("sn"));
                    if (results.has("billing_details")) {
                        transaction.setBillingDetails(results.getJSONArray("billing_details"));
                    }
                    // Status information comes from status_info, else gg, else error. With none of
                    // them, it stays unset.
                    if (results.has("status_info")) {
                        transaction.setStatusInfo(results.getString("status_info"));
                    } else if (results.has("gg")) {
                        transaction.setStatusInfo(results.getString("gg"));
                    } else if (results.has("error")) {
                        transaction.setStatusInfo(results.getString("error"));
                    }
                    transaction.setExpiredTime(results.getString("expired_time"));
                    transaction.setSuccess(results.getBoolean("is_success"));
                    transaction.setInProcess(results.getBoolean("is_in_process"));
                    transaction.setWaitingPayment(results.getBoolean("is_waiting_payment"));
                    transaction.setRefund(results.getBoolean("is_refund"));
                    transaction.setExpired(results.getBoolean("is_expired"));
                    if (results.has("bank_account")) {
                        bankAccount = new HashMap<>();
                        bankAccount.put("account", results.getJSONObject("bank_account").getString("account"));
                        bankAccount.put("name", results.getJSONObject("bank_account").getString("name"));
                    }
                    // Shipping is read only when it is an object; any other value leaves the
                    // shipping fields null. Later code uses that null to choose the non-shipping
                    // rows and layouts.
                    if (results.get("shipping") instanceof JSONObject) {
                        JSONObject shippingObj = results.getJSONObject("shipping");
                        JSONObject fromObj = shippingObj.getJSONObject("from");
                        ShippingAddress from = new ShippingAddress();
                        from.setProvinceId(fromObj.getInt("province_id"));
                        from.setProvince(fromObj.getString("province"));
                        from.setCityId(fromObj.getInt("city_id"));
                        from.setCity(fromObj.getString("city"));
                        transaction.setShippingFrom(from);
                        JSONObject toObj = shippingObj.getJSONObject("to");
                        ShippingAddress to = new ShippingAddress();
                        to.setName(toObj.getString("name"));
                        to.setPhone(toObj.getString("phone"));
                        to.setProvinceId(toObj.getInt("province_id"));
                        to.setProvince(toObj.getString("province"));
                        to.setCityId(toObj.getInt("city_id"));
                        to.setCity(toObj.getString("city"));
                        to.setPostalCode(toObj.getString("postal_code"));
                        to.setAddress(toObj.getString("address"));
                        transaction.setShippingTo(to);
                        JSONObject courierObj = shippingObj.getJSONObject("courier");
                        CourierInfo courier = new CourierInfo();
                        courier.setId(courierObj.getString("id"));
                        courier.setName(courierObj.getString("name"));
                        courier.setCostStr(courierObj.getString("cost"));
                        courier.setEstimation(courierObj.getString("etd"));
                        transaction.setCourier(courier);
                        transaction.setAwbNumber(shippingObj.getString("awb_number"));
                        transaction.setDeliveryStatus(shippingObj.getString("delivery_status"));
                    }
                    // The follow-up product's description is cached before its voucher is built.
                    if (results.has("ppob_product")) {
                        JSONObject ppobObj = results.getJSONObject("ppob_product");
                        Map<String, String> descriptions = new HashMap<>();
                        descriptions.put(String.valueOf(ppobObj.getInt("id")), ppobObj.getString("description"));
                        appPreferences.saveVoucherDescriptions(descriptions);
                        ppobProduct = Voucher.fromJson(context, ppobObj);
                    }
                    // A server receipt is used as sent; each body row takes the first two entries
                    // of its array.
                    if (results.has("receipt")) {
                        JSONObject receiptObj = results.getJSONObject("receipt");
                        ArrayList<String[]> body = new ArrayList<>();
                        JSONArray bodyArray = receiptObj.getJSONArray("body");
                        for (int i = 0; i < bodyArray.length(); i++) {
                            JSONArray row = bodyArray.getJSONArray(i);
                            body.add(new String[]{row.getString(0), row.getString(1)});
                        }
                        receipt = new Receipt();
                        receipt.setDate(receiptObj.getString("date"));
                        receipt.setTitle(receiptObj.getString("title"));
                        receipt.setSubtitle(receiptObj.getString("subtitle"));
                        receipt.setBody(body);
                        // A sn array needs at least two entries, label and value. A third entry
                        // sets the style, but only when there are exactly three. Otherwise the
                        // label depends on the product id and the value is the transaction's
                        // serial.
                        if (receiptObj.has("sn") && receiptObj.get("sn") instanceof JSONArray
                                && receiptObj.getJSONArray("sn").length() >= 2) {
                            receipt.setSnLabel(receiptObj.getJSONArray("sn").getString(0));
                            receipt.setSnValue(receiptObj.getJSONArray("sn").getString(1));
                            if (receiptObj.getJSONArray("sn").length() == 3) {
                                receipt.setSnStyle(receiptObj.getJSONArray("sn").getString(2));
                            } else {
                                receipt.setSnStyle("normal");
                            }
                        } else {
                            receipt.setSnLabel(transaction.getProductId().equals("token_pln")
                                    ? getString(com.onyizreload.w38s.R.string._token_)
                                    : getString(com.onyizreload.w38s.R.string._serial_number_));
                            receipt.setSnValue(transaction.getSn());
                            receipt.setSnStyle("normal");
                        }
                        receipt.setFooter(receiptObj.getString("footer"));
                    } else {
                        // Without a server receipt, one is built locally. Non-shipping receipts
                        // list id, product, customer id (when both value and label exist), phone
                        // and the {HARGA} price. Shipping receipts list price, recipient, phone,
                        // address, weight, quantity, courier, shipping cost and a {HARGA} total.
                        ArrayList<String[]> rows = new ArrayList<>();
                        rows.add(new String[]{getString(com.onyizreload.w38s.R.string.id), String.valueOf(transaction.getId())});
                        rows.add(new String[]{getString(com.onyizreload.w38s.R.string.product),
                                String.valueOf(transaction.getVoucherName())});
                        if (transaction.getShippingFrom() == null) {
                            if (!transaction.getCustomerId().isEmpty() && product.getCustomerIdLabel() != null) {
                                rows.add(new String[]{product.getCustomerIdLabel(), String.valueOf(transaction.getCustomerId())});
                            }
                            rows.add(new String[]{getString(com.onyizreload.w38s.R.string.phone_number), transaction.getPhone()});
                            rows.add(new String[]{getString(com.onyizreload.w38s.R.string.price), "{HARGA}"});
                        } else {
                            ShippingAddress to = transaction.getShippingTo();
                            rows.add(new String[]{getString(com.onyizreload.w38s.R.string.price), transaction.getPrice()});
                            rows.add(new String[]{getString(com.onyizreload.w38s.R.string.recipient), to.getName()});
                            rows.add(new String[]{getString(com.onyizreload.w38s.R.string.phone_number), to.getPhone()});
                            String address = to.getAddress() + " " + to.getCity() + " - " + to.getProvince() + " "
                                    + to.getPostalCode();
                            rows.add(new String[]{getString(com.onyizreload.w38s.R.string.address), address});
                            rows.add(new String[]{getString(com.onyizreload.w38s.R.string.weight), transaction.getWeight()});
                            rows.add(new String[]{getString(com.onyizreload.w38s.R.string.quantity),
                                    String.valueOf(transaction.getQuantity())});
                            rows.add(new String[]{getString(com.onyizreload.w38s.R.string.delivery_service),
                                    transaction.getCourier().getName()});
                            rows.add(new String[]{getString(com.onyizreload.w38s.R.string.shipping_amount),
                                    transaction.getCourier().getCostStr()});
                            rows.add(new String[]{"Total Pembayaran", "{HARGA}"});
                        }
                        receipt = new Receipt();
                        receipt.setDate(transaction.getDate());
                        receipt.setTitle(getString(com.onyizreload.w38s.R.string.print_header));
                        receipt.setSubtitle("");
                        receipt.setBody(rows);
                        // Shipped orders get an empty serial label and value, so the receipt
                        // builders skip the serial block.
                        if (transaction.getShippingFrom() == null) {
                            String snLabel;
                            // A successful transaction with a serial always uses the serial-number
                            // label; otherwise the label depends on the product id.
                            if (transaction.isSuccess() && !transaction.getSn().isEmpty()) {
                                snLabel = getString(com.onyizreload.w38s.R.string._serial_number_);
                            } else {
                                snLabel = transaction.getProductId().equals("token_pln")
                                        ? getString(com.onyizreload.w38s.R.string._token_)
                                        : getString(com.onyizreload.w38s.R.string._serial_number_);
                            }
                            receipt.setSnLabel(snLabel);
                            receipt.setSnValue(transaction.getSn());
                        } else {
                            receipt.setSnLabel("");
                            receipt.setSnValue("");
                        }
                        receipt.setSnStyle("normal");
                        receipt.setFooter(getString(com.onyizreload.w38s.R.string.print_footer));
                    }
                    // content_details from the server replaces the locally built detail rows.
                    if (results.has("content_details")) {
                        detailRows = new ArrayList<>();
                        JSONArray contentArray = results.getJSONArray("content_details");
                        for (int i = 0; i < contentArray.length(); i++) {
                            JSONArray row = contentArray.getJSONArray(i);
                            detailRows.add(new String[]{row.getString(0), row.getString(1)});
                        }
                    } else {
                        detailRows = transaction.getShippingFrom() != null ? buildProductRows() : buildTransactionRows();
                    }
                    // Payments must be saved before showTransaction, because its isBankEnabled
                    // check reads the saved list.
                    appPreferences.savePayments(json.getJSONObject("payments").getJSONArray("results"));
                    showTransaction();
                    // While the transaction is in process, its status is polled every five
                    // seconds, starting five seconds from now. pollingPaused is cleared so that
                    // onResume may restart polling until pausePolling runs three minutes later.
                    if (transaction.isInProcess()) {
                        pollTimer = new Timer();
                        pollTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the UI thread, where the other uses of these fields
                                // run; a tick queued before polling stopped is dropped.
                                runOnUiThread(() -> { if (pollTimer != null) pollTransactionStatus(transaction.getId()); });
                            }
                        }, 5000, 5000);
                        pollingPaused = false;
                        // Stop polling after three minutes.
                        new Handler().postDelayed(this::pausePolling, 180000);
                    }
                    // Only the success path returns here; every failure below ends in
                    // onBackPressed.
                    return;
                }
                ToastHelper.makeCustomToast(context, getString(com.onyizreload.w38s.R.string.transaction_not_found), Toast.LENGTH_LONG, ToastHelper.TYPE_ERROR).show();
            } else {
                ToastHelper.makeCustomToast(context, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_ERROR).show();
            }
            onBackPressed();
        } catch (JSONException e) {
            ToastHelper.makeCustomToast(context, e.getMessage(), Toast.LENGTH_LONG, ToastHelper.TYPE_ERROR).show();
            onBackPressed();
        }
    }

    /**
     * Dropping devicesLayout stops later listener callbacks from updating the closed dialog, and
     * discovery is stopped as well. The connection itself stays open.
     */
    private void onPrintDialogCancel(DialogInterface dialog, int i) {
        devicesLayout = null;
        if (printer.getAdapter().isDiscovering()) {
            printer.getAdapter().cancelDiscovery();
        }
    }

    /**
     * Help menu; its choices are wired in setupHelpDialog once the dialog is shown.
     */
    private void showHelpDialog() {
        View view = View.inflate(context, com.onyizreload.w38s.R.layout.transaction_help_dialog, null);
        ThemedAlertBuilder b = new ThemedAlertBuilder(context);
        b.setView(view);
        AlertDialog d = b.create();
        d.setOnShowListener(dialogInterface -> setupHelpDialog(view, d, dialogInterface));
        d.show();
    }

    /**
     * On Android 6 and later, the share dialog opens only once WRITE_EXTERNAL_STORAGE is granted.
     * When it is missing, the method asks for it, and onRequestPermissionsResult opens the dialog
     * on grant. Before Android 6, the dialog opens at once.
     */
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
            } else {
                showShareDialog();
            }
        } else {
            showShareDialog();
        }
    }

    /**
     * Also called from failure paths, not only by the back key. Exceptions from the framework's
     * back handling are caught so the cleanup always runs: the transaction is dropped, the printer
     * is disconnected and released, and polling stops.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
        transaction = null;
        if (printer != null) {
            printer.disconnect();
            printer.release();
            printer = null;
        }
        cancelPolling();
    }

    /**
     * Needs an id or a data extra; with neither, it shows not-found and leaves. With data, the
     * JSON is parsed with no fetch once the menu exists; otherwise the transaction is loaded by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("id", 0) == 0 && getIntent().getStringExtra("data") == null) {
            ToastHelper.makeCustomToast(context, getString(com.onyizreload.w38s.R.string.transaction_not_found), Toast.LENGTH_LONG, ToastHelper.TYPE_ERROR).show();
            onBackPressed();
            return;
        }
        setContentView(com.onyizreload.w38s.R.layout.transaction_details_activity);
        Toolbar toolbar = findViewById(com.onyizreload.w38s.R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        apiClient = new ApiClient(this);
        swipeRefresh = findViewById(com.onyizreload.w38s.R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this::reloadActivity);
        detailsLayout = findViewById(com.onyizreload.w38s.R.id.details);
        // Both launchers are registered here, before the activity starts, as the Activity Result
        // API requires. The Bluetooth and share flows launch them later.
        activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onActivityResultHandled);
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                this::onPermissionResult);
        if (getIntent().getStringExtra("data") != null) {
            parseWhenMenuReady(getIntent().getStringExtra("data"));
            // The data is used once: restarts with this intent, such as after a payment
            // confirmation or a refresh, load the transaction again by id.
            getIntent().removeExtra("data");
        } else {
            loadTransaction(getIntent().getIntExtra("id", 0));
        }
        // Clears the saved last-transaction entries every time this screen is created with a valid
        // extra.
        appPreferences.getPrefs().edit()
                .remove("last_trx_id")
                .remove("last_trx_data")
                .apply();
    }

    /**
     * Saves the menu for showTransaction, which adds the other items once data is ready. A refresh
     * item is added only for one fixed host.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (appPreferences.getHost().equals("reseller.example")) {
            MenuItem refreshItem = menu.add(com.onyizreload.w38s.R.string.refresh);
            refreshItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            refreshItem.setIcon(com.onyizreload.w38s.R.drawable.ic_baseline_refresh_white_24);
            refreshItem.setOnMenuItemClickListener(this::onRefreshMenu);
        }
        optionsMenu = menu;
        if (pendingResponse != null) {
            parseWhenMenuReady(pendingResponse);
        }
        return true;
    }

    /**
     * Releases the printer connection and stops polling when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (printer != null) {
            printer.disconnect();
            printer.release();
            printer = null;
        }
        cancelPolling();
    }

    /**
     * Leaving the foreground dismisses product choices and stops polling; onResume may restart
     * polling later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (productChoices != null) {
            if (productChoices.isLoadingShowing()) {
                productChoices.dismissLoading();
            }
        }
        if (handler != null) {
            handler.removeCallbacks(null);
            handler = null;
        }
        cancelPolling();
    }

    /**
     * Result of the storage permission request. The share dialog opens only when the first
     * permission was granted; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perm, int[] res) {
        super.onRequestPermissionsResult(reqCode, perm, res);
        if (reqCode == REQUEST_PERMISSION && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            showShareDialog();
        }
    }

    /**
     * Restarts the five-second poll after a pause or stop. It does not restart when the
     * transaction is no longer in process, the three-minute pause has fired, or a timer already
     * exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (transaction != null && transaction.isInProcess()
                && !pollingPaused && pollTimer == null) {
            pollTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> { if (pollTimer != null) pollTransactionStatus(transaction.getId()); });
                }
            };
            pollTimer.scheduleAtFixedRate(task, 5000, 5000);
        }
    }

    /**
     * Same cleanup as onPause, repeated when the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (productChoices != null) {
            if (productChoices.isLoadingShowing()) {
                productChoices.dismissLoading();
            }
        }
        if (handler != null) {
            handler.removeCallbacks(null);
            handler = null;
        }
        cancelPolling();
    }
}
