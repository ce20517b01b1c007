/*
 * Drives a multi-step ordering wizard for one voucher inside a single reusable bottom sheet.
 * showNextDialog looks at the collected state and fills the sheet with the first step that is
 * still missing: a pending coupon, saved shipping addresses, the quantity, the phone and customer
 * id, the chosen address, and finally the order summary. Most steps end by calling
 * reopenWithState, which closes the sheet and hands the state to a fresh OrderFlow that runs
 * showNextDialog again. The summary can run a polled customer check against the "get" endpoint.
 * Buying posts to the "order" endpoint, possibly after a PIN prompt, and a token broadcast can
 * trigger a resend. After an accepted order, a one-second timer and the shared elapsedSeconds
 * counter bound the polling of the transaction result, which is then handed to a listener or to a
 * details screen.
 */
package app.dialog;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.onyizreload.w38s.R;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.CouponAdapter;
import app.web.ApiClient;
import app.util.DatabaseHelper;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import app.settings2.AppPreferences;
import app.settings2.CategoryItem;
import app.settings2.CourierInfo;
import app.settings2.Payment;
import app.settings2.ShippingAddress;
import app.settings2.Voucher;
import loading.LoadingDialog;
import androidx.appcompat.content.res.AppCompatResources;

/**
 * One instance holds the state of a single pass through the wizard. setVoucher must be called
 * before showNextDialog, because it is the only place product is looked up and every step reads
 * product. Dismiss listeners and the timer belong to the instance, so a follow-up step usually
 * runs in a new instance created by reopenWithState or openPpobFlow.
 */
public class OrderFlow {

    private final Activity activity;
    /**
     * Opened for reading at construction. showNextDialog queries it for the address count and
     * showShippingAddressDialog for the address rows.
     */
    private final SQLiteDatabase database;
    private final AppPreferences session;
    /**
     * Created lazily by showProgressThenSend or sendOrder and reused across resends. An isShowing
     * check guards every show, so a token retry or a PIN resend does not stack a second dialog.
     */
    private LoadingDialog processingDialog;
    /**
     * Non-null only while an order request is pending. sendOrder checks it, so repeated sends such
     * as token retries reuse the one registration.
     */
    private BroadcastReceiver tokenReceiver;
    /**
     * Holds whichever picker dialog, courier or payment, was shown last, so the adapter's click
     * handler can dismiss it.
     */
    private AlertDialog listDialog;

    /**
     * Optional image for the summary; when it is null the image view is hidden. reopenWithState
     * carries it into the next flow.
     */
    private Drawable productImage;
    /**
     * When set, it replaces the end icon of the customer id field on the phone step.
     */
    private Drawable endIconDrawable;

    /**
     * Product record resolved from the voucher's product id. It supplies the labels and tells
     * whether a phone or a customer id is required.
     */
    private CategoryItem product;
    private Voucher voucher;
    /**
     * Coupon chosen on the coupon sheet. When non-null, its code and ref id are added to the order
     * request.
     */
    private CouponAdapter.Coupon coupon;
    private ShippingAddress shippingAddress;
    /**
     * Set in the courier picker. The summary reads its name, cost, estimation and total whenever a
     * shipping address is present.
     */
    private CourierInfo courier;
    /**
     * When null, errors go to ErrorDialog and a finished transaction opens
     * TransactionDetailsActivity and finishes the activity. When set, each of these outcomes is
     * delegated to the listener instead.
     */
    private OrderListener listener;

    /**
     * Zero means no quantity has been chosen yet. Every request then sends 1, and showNextDialog
     * treats 0 as out of range unless the maximum is 1 or less.
     */
    private int quantity;

    /**
     * setCustomerId maps null to an empty string here, because showNextDialog calls isEmpty on it.
     */
    private String customerId = "";
    /**
     * Prefill for the phone step's customer id field. reopenWithState does not copy it.
     */
    private String customerIdInput;
    /**
     * Normalised by setPhone, which keeps it non-null, because showNextDialog calls isEmpty on it.
     */
    private String phone = "";
    private String phoneInput;
    /**
     * Payment id sent as the "payment" parameter. The summary resets it to "balance" every time it
     * is built.
     */
    private String paymentMethod;
    /**
     * Either a JSONArray of label/value pairs or a String, the two shapes showCheckerResult
     * renders. When it is set, the customer check shows it without sending a network request.
     */
    private Object billingDetails;

    /**
     * Ticks once a second to increment elapsedSeconds. The customer check and the transaction poll
     * share this one timer, and every start cancels the previous one.
     */
    private Timer timer;
    /**
     * Seconds since the current wait began, counting from 1. Zero is the initial value, and the
     * callbacks read it as meaning that no wait was started.
     */
    private int elapsedSeconds = 0;

    /**
     * Set by the coupon entry so that the next showNextDialog shows the coupon sheet instead of
     * working out the step from the state.
     */
    private boolean couponDialogPending;

    /**
     * Default limit in seconds for the customer check when the response gives no timeout of its
     * own.
     */
    final private int timeoutSeconds = 10;

    /**
     * The single bottom sheet this flow fills. Each show method replaces its content view and show
     * listener, and showNextDialog then shows it.
     */
    BottomSheetDialog sheetDialog;

    /**
     * The sheet is created here, so every flow owns its own sheet. Quantity starts at 0, meaning
     * not chosen.
     */
    public OrderFlow(Activity activity) {
        this.sheetDialog = new BottomSheetDialog(activity);
        this.activity = activity;
        session = AppPreferences.getInstance(activity);
        quantity = 0;
        database = new DatabaseHelper(activity).getReadableDatabase();
        couponDialogPending = false;
    }

    /**
     * openPpobFlow uses this to pass on a result that is already known, so the next summary shows
     * it instead of querying.
     */
    public void setBillingDetails(Object billingDetails) {
        this.billingDetails = billingDetails;
    }

    /**
     * The phone step reads this while it builds, so it must be set before showNextDialog to take
     * effect.
     */
    public void setCustomerIdInput(String customerIdInput) {
        this.customerIdInput = customerIdInput;
    }

    /**
     * Prefill for the phone field. It takes priority over the stored last phone, and
     * reopenWithState does not copy it.
     */
    public void setPhoneInput(String phoneInput) {
        this.phoneInput = phoneInput;
    }

    /**
     * Sends one customer_info request. While the result is still empty and elapsedSeconds is below
     * the timeout, it calls itself again from the response, so the request rate follows the
     * server's response time rather than the timer. The close button is hidden during the wait and
     * shown again on every failure or timeout. A final result goes to showCheckerResult.
     */
    private void pollCustomerInfo(MaterialButton closeCheckerButton, ProgressBar progressBar, LinearLayout checkerResultView, String phoneOrCustomer) {
        closeCheckerButton.setVisibility(GONE);

        // A preset result skips the request and the progress bar; the timer started by the caller
        // is left running.
        if (billingDetails != null) {
            progressBar.setVisibility(GONE);
            showCheckerResult(billingDetails, checkerResultView, phoneOrCustomer);
        } else {
            progressBar.setVisibility(VISIBLE);

            // Starts from the session's base parameters and adds the fields of the customer_info
            // sub-request.
            final Map<String, String> params = session.buildRequestParams();

            params.put("requests[customer_info][provider_id]", String.valueOf(voucher.getProviderId()));
            params.put("requests[customer_info][voucher_id]", String.valueOf(voucher.getId()));

            // The request always carries the customer_id key, with an empty value when no id is
            // held.
            if (customerId == null)
                params.put("requests[customer_info][customer_id]", "");
            else
                params.put("requests[customer_info][customer_id]", customerId);

            // The phone is sent as stored. setPhone reduces it to digits only when it was set
            // through that setter with at least three characters.
            params.put("requests[customer_info][phone_number]", phone);

            final ApiClient client = new ApiClient(activity);
            client.fetch(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
                @Override
                public void onError(String error) {
                    // An error ends this wait: the progress bar is hidden and the close button
                    // comes back so the user can try again.
                    if (elapsedSeconds != 0) {
                        progressBar.setVisibility(GONE);
                        closeCheckerButton.setVisibility(VISIBLE);
                    } else {
                        progressBar.setVisibility(GONE);
                        closeCheckerButton.setVisibility(VISIBLE);

                        if (timer != null) {
                            timer.cancel();
                            timer.purge();

                            timer = null;
                        }
                    }
                }

                @Override
                public void onSuccess(String response) {
                    // A zero counter means no wait was started, so the response is ignored and the
                    // controls are reset.
                    if (elapsedSeconds != 0) {
                        try {
                            JSONObject object = new JSONObject(response);

                            if (object.getBoolean("success")) {
                                JSONObject info = object.getJSONObject("customer_info");

                                if (info.getBoolean("success")) {
                                    final String key;
                                    final Object value;

                                    // A results array is final at once. A result string is final
                                    // only when it is non-empty; an empty one means the server is
                                    // still working.
                                    if (info.has("results") && info.get("results") instanceof JSONArray) {
                                        progressBar.setVisibility(GONE);

                                        key = "results";
                                        value = info.getJSONArray(key);
                                    } else {
                                        if (info.getString("result").isEmpty()) {
                                            // Example: with no timeout in the response the limit
                                            // is 10, so a check started at elapsedSeconds 1 keeps
                                            // re-requesting until the counter reaches 10. A
                                            // response timeout of 30 stretches the wait to 30
                                            // seconds.
                                            int timeout = timeoutSeconds;

                                            if (info.has("timeout"))
                                                timeout = info.getInt("timeout");

                                            // Keep asking until the result arrives or the timeout passes
                                            if (elapsedSeconds < timeout) {
                                                pollCustomerInfo(closeCheckerButton, progressBar, checkerResultView, phoneOrCustomer);
                                            } else {
                                                progressBar.setVisibility(GONE);
                                                closeCheckerButton.setVisibility(VISIBLE);

                                                if (timer != null) {
                                                    timer.cancel();
                                                    timer.purge();

                                                    timer = null;
                                                }
                                            }

                                            // Returns here so the shared cleanup below, which
                                            // would show the close button, does not run while a
                                            // retry is in flight.
                                            return;
                                        } else {
                                            progressBar.setVisibility(GONE);

                                            key = "result";
                                            value = info.getString(key);
                                        }
                                    }

                                    // The wait is over once a result exists, so the timer is
                                    // stopped before the result is shown.
                                    if (timer != null) {
                                        timer.cancel();
                                        timer = null;
                                    }
                                    showCheckerResult(value, checkerResultView, phoneOrCustomer);
                                    return;
                                } else {
                                    progressBar.setVisibility(GONE);
                                }
                            } else {
                                progressBar.setVisibility(GONE);
                            }

                            // Reached when either success flag is false. The user gets the close
                            // button back, with no message.
                            closeCheckerButton.setVisibility(VISIBLE);
                        } catch (JSONException e) {
                            progressBar.setVisibility(GONE);
                            closeCheckerButton.setVisibility(VISIBLE);
                        }
                    } else {
                        progressBar.setVisibility(GONE);
                        closeCheckerButton.setVisibility(VISIBLE);

                        if (timer != null) {
                            timer.cancel();
                            timer.purge();

                            timer = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills the customer result block or the phone result block, chosen by comparing the label
     * with the phone_number string. The content is either an array of [label, value] pairs, one
     * inflated row per pair, or an HTML string. Empty or other values hide the whole block. A
     * malformed pair hides only the rows container, and the outer block is still made visible.
     */
    private void showCheckerResult(Object result, LinearLayout checkerResultView, String phoneOrCustomer) {
        if (result instanceof JSONArray && ((JSONArray) result).length() > 0) {
            final LinearLayout checkerItemView;

            // The match is by text, so a customer id label that equals the phone_number string
            // also lands in the phone views.
            if (phoneOrCustomer.equals(activity.getString(R.string.phone_number))) {
                checkerItemView = checkerResultView.findViewById(R.id.checkerResult2View);
            } else {
                checkerItemView = checkerResultView.findViewById(R.id.checkerResultView);
            }

            try {
                for (int i = 0; i < ((JSONArray) result).length(); i++) {
                    // Each element must itself be an array with the label at index 0 and the value
                    // at index 1; anything else throws and the rows are hidden.
                    final JSONArray array = ((JSONArray) result).getJSONArray(i);
                    @SuppressLint("InflateParams") View item = View.inflate(activity, R.layout.order_details_billing_detail_item, null);

                    TextView itemLabel = item.findViewById(R.id.text);
                    TextView itemText = item.findViewById(R.id.text2);

                    itemLabel.setText(array.getString(0));
                    itemText.setText(array.getString(1));

                    // Rows are appended rather than replaced, so a second call on the same sheet
                    // shows both sets.
                    checkerItemView.addView(item);
                }

                checkerItemView.setVisibility(VISIBLE);
            } catch (JSONException e) {
                checkerItemView.setVisibility(GONE);
            }
        } else if (result instanceof String && !((String) result).isEmpty()) {
            final TextView checkerText;

            if (phoneOrCustomer.equals(activity.getString(R.string.phone_number))) {
                checkerText = checkerResultView.findViewById(R.id.checkerResult2Text);
            } else {
                checkerText = checkerResultView.findViewById(R.id.checkerResultText);
            }

            // The Html.fromHtml overload with a mode flag exists from API 24; older devices use
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                checkerText.setText(Html.fromHtml((String) result, Html.FROM_HTML_MODE_LEGACY));
            else
                //noinspection deprecation
                checkerText.setText(Html.fromHtml((String) result));

            checkerText.setVisibility(VISIBLE);
        } else {
            checkerResultView.setVisibility(GONE);
            return;
        }

        checkerResultView.setVisibility(VISIBLE);
    }

    /**
     * Asks the shipping_costs sub-request for the couriers that serve the chosen address and opens
     * the courier picker with the results. Every failure, whether network, either success flag or
     * the JSON, is shown through showMessage. A non-cancelable loading dialog covers the request
     * and is dismissed first in both callbacks.
     */
    private void fetchShippingCosts() {
        final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                .setMessage(activity.getString(R.string.processing))
                .setCancelable(false)
                .build();
        loadingDialog.show();

        final Map<String, String> params = session.buildRequestParams();

        params.put("requests[shipping_costs][voucher_id]", String.valueOf(voucher.getId()));
        params.put("requests[shipping_costs][province_id]", String.valueOf(shippingAddress.getProvinceId()));
        params.put("requests[shipping_costs][city_id]", String.valueOf(shippingAddress.getCityId()));
        params.put("requests[shipping_costs][postal_code]", shippingAddress.getPostalCode());

        // Quantity 0 means not chosen, so costs are priced for one item.
        if (quantity == 0)
            params.put("requests[shipping_costs][quantity]", "1");
        else
            params.put("requests[shipping_costs][quantity]", String.valueOf(quantity));

        final ApiClient client = new ApiClient(activity);
        client.fetch(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                showMessage(error);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject object = new JSONObject(response);

                    if (object.getBoolean("success")) {
                        JSONObject courierList = object.getJSONObject("shipping_costs");

                        if (courierList.getBoolean("success")) {
                            // A choice in the picker continues the wizard through reopenWithState.
                            showCourierDialog(courierList.getJSONArray("results"));
                        } else {
                            showMessage(courierList.getString("message"));
                        }
                    } else {
                        showMessage(object.getString("message"));
                    }
                } catch (JSONException e) {
                    showMessage(e.getMessage());
                }
            }
        });
    }

    /**
     * reopenWithState uses this to carry the chosen address into the next flow.
     */
    private void setShippingAddress(ShippingAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    /**
     * Shows the shared processing dialog, then delegates to sendOrder. sendOrder repeats the same
     * guarded creation and show, so both routes end with a single visible dialog.
     */
    @SuppressLint("MissingPermission")
    private void showProgressThenSend(Map<String, String> params) {
        if (processingDialog == null) {
            processingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }

        if (!processingDialog.isShowing())
            processingDialog.show();

        sendOrder(params);
    }

    private void sendOrder(Map<String, String> params) {
        // The cast expects the config value to be a Boolean; FALSE is used when the key is absent.
        final boolean pinRequired = (Boolean) session.getConfigValue("pin_required", Boolean.FALSE);
        // An empty phone is replaced with the stored user_phone; a missing phone key is left
        // missing.
        final String phone = params.get("phone");

        if (phone != null && phone.isEmpty())
            params.put("phone", session.getPrefs().getString("user_phone", ""));

        // With config pin_required the transaction PIN is asked for first and sent as "pin".
        if (pinRequired && !params.containsKey("pin")) {
            askTransactionPin(params);
            return;
        }

        if (processingDialog == null) {
            processingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }

        if (!processingDialog.isShowing())
            processingDialog.show();

        // One receiver is registered per flow while an order is pending. It is unregistered when
        // the order is accepted, on a network error or on a broadcast without a token, and the
        // reference is cleared so a later send registers again.
        if (tokenReceiver == null) {
            // The receiver captures this call's params map. A refreshed token is added to that
            // same map and the whole order is resent, including any PIN already in it.
            tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String token = intent.getStringExtra("token");

                    if (token != null) { // Refresh token...
                        params.put("token", intent.getStringExtra("token"));
                        sendOrder(params);
                    } else {
                        // A broadcast without a token ends the attempt: the receiver is
                        // unregistered and cleared, and the dialog closes without a message.
                        activity.unregisterReceiver(tokenReceiver);
                        tokenReceiver = null;

                        processingDialog.dismiss();
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.w38s.TOKEN_RECEIVER");
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within this app.
            activity.registerReceiver(tokenReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }

        final ApiClient client = new ApiClient(activity);
        // The response says whether the request succeeded ("success") and whether the result
        // should be monitored ("status"). Only the monitored path keeps the processing dialog
        // open.
        client.fetch(session.buildApiUrl("order"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                activity.unregisterReceiver(tokenReceiver);
                tokenReceiver = null;

                processingDialog.dismiss();
                showMessage(error);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String message;

                    if (object.getBoolean("success")) {
                        if (object.getBoolean("status")) { // Monitor result...
                            if (tokenReceiver != null) {
                                activity.unregisterReceiver(tokenReceiver);
                                tokenReceiver = null;
                            }

                            // Stores the phone so the next phone step can be prefilled with it.
                            session.getPrefs().edit().putString("last_phone", OrderFlow.this.phone != null ? OrderFlow.this.phone : "").apply();

                            // The order sheet closes, but the processing dialog stays up until
                            // pollTransaction finishes.
                            sheetDialog.dismiss();

                            // Counts the seconds spent waiting for the transaction result
                            elapsedSeconds = 1;
                            // Cancels any timer left over from a customer check before the
                            // transaction wait starts its own.
                            if (timer != null) timer.cancel();
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    elapsedSeconds++;
                                }
                            }, 0, 1000);

                            // results.id identifies the transaction to poll.
                            pollTransaction(client, object.getJSONObject("results").getInt("id"));

                            return;
                        } else {
                            // A false status is treated as a rejection, and its message is shown.
                            processingDialog.dismiss();
                            message = object.getString("message");
                        }
                    } else {
                        processingDialog.dismiss();
                        message = object.getString("message");
                    }

                    showMessage(message);
                } catch (JSONException e) {
                    processingDialog.dismiss();
                    showMessage(e.getMessage());
                }
            }
        });
    }

    /**
     * Closes any processing dialog and asks for the PIN in a numeric password field. On OK, the
     * PIN is stored under "pin" and sendOrder is called again; its containsKey check then lets the
     * request through. Cancel leaves the order unsent.
     */
    private void askTransactionPin(final Map<String, String> params) {
        if (processingDialog != null && processingDialog.isShowing())
            processingDialog.dismiss();

        final EditText pinField = new EditText(activity);
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinField.setHint(R.string.pin_trx);
        new ThemedAlertBuilder(activity)
                .setTitle(activity.getString(R.string.pin_trx))
                .setView(pinField)
                .setPositiveButtonById(android.R.string.ok, (dialog, which) -> {
                    params.put("pin", pinField.getText().toString());
                    sendOrder(params);
                })
                .setNegativeButtonById(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * Starts a fresh flow for the follow-up product returned by an inquiry, carrying over the
     * phone, the customer id and the listener. It presets the billing details so the next summary
     * shows them without a check request. A billing_details array is used only when it is
     * non-empty. Without that key, the sn string is used when it is non-empty; getString throws if
     * sn is absent, and the caller's catch handles that.
     */
    private void openPpobFlow(JSONObject results, Voucher voucher) throws JSONException {
        OrderFlow flow = new OrderFlow(activity);

        flow.setVoucher(voucher);

        Object details = null;
        if (results.has("billing_details")) {
            if (results.getJSONArray("billing_details").length() > 0)
                details = results.getJSONArray("billing_details");
        } else {
            if (!results.getString("sn").isEmpty())
                details = results.getString("sn");
        }
        // details stays null when both values are empty, and the new summary then runs a normal
        // check if the voucher has one.
        flow.setBillingDetails(details);
        flow.setPhone(phone);

        if (customerId != null)
            flow.setCustomerId(customerId);

        if (listener != null)
            flow.setListener(listener);
        flow.showNextDialog();
    }

    /**
     * Loads the transaction details once and decides from the response. Inquiry or check products
     * can lead to a follow-up flow, a product-choice dialog, another request while still in
     * process and under ten elapsed seconds, or the details screen. Non-inquiry transactions and
     * every other case end in openTransactionDetails, with the raw response when it parsed and
     * null otherwise.
     */
    private void pollTransaction(final ApiClient client, final int id) {
        session.loadTransactionDetails(client, id, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                // On a network error the details screen opens with the id only and no data.
                openTransactionDetails(id, null);
            }

            @Override
            public void onSuccess(String response) {
                // A zero counter means no wait is running, so the response is not used.
                if (elapsedSeconds != 0) {
                    try {
                        JSONObject details = new JSONObject(response).getJSONObject("transaction_details");

                        if (details.getBoolean("success")) {
                            JSONObject results = details.getJSONObject("results");

                            // Both flags are optional; a missing key counts as false.
                            if ((results.has("is_inquiry_product") && results.getBoolean("is_inquiry_product")) ||
                                    (results.has("is_ppob_cek") && results.getBoolean("is_ppob_cek"))) {
                                if (results.has("ppob_product")) {
                                    processingDialog.dismiss();
                                    if (timer != null) {
                                        timer.cancel();
                                        timer = null;
                                    }
                                    // The follow-up product is ordered through a fresh flow, so
                                    // this flow's sheet is left behind and its timer stopped. The
                                    // processing dialog is dismissed first so it does not stay over
                                    // the new sheet.
                                    openPpobFlow(results, Voucher.fromJson(activity, results.getJSONObject("ppob_product")));
                                    return;
                                } else if (results.has("product_choices") &&
                                        results.getJSONObject("product_choices").getJSONArray("items").length() > 0) {
                                    processingDialog.dismiss();
                                    if (timer != null) {
                                        timer.cancel();
                                        timer = null;
                                    }

                                    // The dialog receives results.id together with the choices
                                    // object.
                                    ProductChoicesDialog dialog = new ProductChoicesDialog(activity, results.getInt("id"), results.getJSONObject("product_choices"));
                                    dialog.show();

                                    return;
                                } else if (!results.getBoolean("is_in_process")) {
                                    openTransactionDetails(id, response);
                                    return;
                                } else {
                                    // Example: an order accepted at elapsedSeconds 1 that stays in
                                    // process is polled again after each response until the
                                    // counter reaches 10. It is then shown as it stands.
                                    if (elapsedSeconds < 10) {
                                        pollTransaction(client, id);
                                        return;
                                    }

                                    if (timer != null) {
                                        timer.cancel();
                                        timer.purge();

                                        timer = null;
                                    }
                                }
                            }
                        }

                        // Reached for non-inquiry transactions, for a details response without
                        // success, and for an inquiry that ran out of time. The response is passed
                        // along for display.
                        openTransactionDetails(id, response);
                        return;
                    } catch (JSONException ignored) {}
                }

                // Reached after a parse failure or when no wait was started.
                openTransactionDetails(id, null);
            }
        });
    }

    /**
     * Final step of every transaction path. It stops the timer, closes the processing dialog and
     * the sheet, and then either starts TransactionDetailsActivity with the id and the optional
     * raw data and finishes the current activity, or reports to the listener.
     */
    private void openTransactionDetails(int id, String data) {
        if (timer != null) {
            timer.cancel();
            timer.purge();

            timer = null;
        }

        if (processingDialog != null && processingDialog.isShowing())
            processingDialog.dismiss();

        if (listener == null) {
            sheetDialog.dismiss();

            final Intent intent = new Intent(activity, TransactionDetailsActivity.class);
            intent.putExtra("id", id);
            if (data != null)
                intent.putExtra("data", data);

            activity.startActivity(intent);
            // The host activity is finished here, so nothing after this call should touch its
            // views.
            activity.finish();
        } else {
            sheetDialog.dismiss();
            listener.onTransactionFinished(id, data);
        }
    }

    /**
     * Single error outlet for the flow; the listener, when set, decides how errors are shown.
     */
    private void showMessage(String message) {
        if (listener == null) {
            ErrorDialog.showError(activity, message, false);
        } else {
            listener.showError(message);
        }
    }

    /**
     * Builds CourierInfo items from the shipping_costs results and lists them in a cancelable
     * picker. Choosing one stores it and reopens the flow, whose next summary shows the shipment
     * block. A JSON error stops parsing but keeps the couriers read before it.
     */
    private void showCourierDialog(JSONArray couriers) {
        final Resources resources = activity.getResources();
        final String estimationFormat = resources.getString(R.string._estimation_);

        final ArrayList<CourierInfo> courierList = new ArrayList<>();

        try {
            for (int i = 0; i < couriers.length(); i++) {
                final JSONObject object = couriers.getJSONObject(i);
                final CourierInfo item = new CourierInfo();

                item.setId(object.getString("id"));
                item.setName(object.getString("name"));
                item.setCost(object.getInt("cost"));
                item.setCostStr(object.getString("cost_str"));
                // Example: an etd of "2-3" is substituted for every {EST} placeholder in the
                // _estimation_ string.
                item.setEstimation(estimationFormat.replace("{EST}", object.getString("etd")));
                item.setPaymentAmount(object.getInt("payment_amount"));
                item.setPaymentAmountStr(object.getString("payment_amount_str"));

                courierList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        @SuppressLint("InflateParams") final View list = View.inflate(activity, R.layout.order_courier_dialog, null);

        final RecyclerView recyclerView = list.findViewById(R.id.recyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        final RecyclerView.Adapter<CourierViewHolder> recyclerViewAdapter = new RecyclerView.Adapter<CourierViewHolder>() {
            @NonNull
            @Override
            public CourierViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                final View view = LayoutInflater.from(activity)
                        .inflate(R.layout.order_courier_list, parent, false);

                return new CourierViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull CourierViewHolder holder, final int position) {
                // Only the first row shows its divider.
                holder.divider.setVisibility(position == 0 ? VISIBLE : GONE);
                holder.courierName.setText(courierList.get(position).getName());
                holder.courierEstimation.setText(courierList.get(position).getEstimation());
                holder.courierCost.setText(courierList.get(position).getCostStr());

                holder.itemView.setOnClickListener(view -> selectCourier(courierList, position, view));
            }

            @Override
            public int getItemCount() {
                return courierList.size();
            }

            // The position is captured at bind time. The picker is dismissed before the flow
            // reopens, so the picker is not left over the new sheet.
            private void selectCourier(ArrayList<CourierInfo> courierList, int position, View view) {
                listDialog.dismiss();

                setCourier(courierList.get(position));
                reopenWithState();
            }
        };

        recyclerView.setAdapter(recyclerViewAdapter);

        final ThemedAlertBuilder builder = new ThemedAlertBuilder(activity);
        builder.setCancelable(true);
        builder.setView(list);
        listDialog = builder.create();
        listDialog.show();
    }

    private void setCourier(CourierInfo courier) {
        this.courier = courier;
    }

    /**
     * Lists the session's payments. Unavailable ones show the icon, are disabled and get no click
     * handler. Choosing one sets paymentMethod to its id and the summary's label to its name
     * without rebuilding the sheet, so the choice lives only in this flow.
     */
    private void showPaymentDialog(final ArrayList<Payment> payments, final TextView selectedPaymentName) {
        @SuppressLint("InflateParams") final View list = View.inflate(activity, R.layout.order_payment_dialog, null);

        final RecyclerView recyclerView = list.findViewById(R.id.recyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        final RecyclerView.Adapter<PaymentViewHolder> recyclerViewAdapter = new RecyclerView.Adapter<PaymentViewHolder>() {
            @NonNull
            @Override
            public PaymentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                final View view = LayoutInflater.from(activity)
                        .inflate(R.layout.order_payment_list, parent, false);

                return new PaymentViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull PaymentViewHolder holder, final int position) {
                // Only the first row shows its divider, as in the courier picker.
                holder.divider.setVisibility(position == 0 ? VISIBLE : GONE);
                holder.paymentName.setText(payments.get(position).getName());

                if (payments.get(position).isUnavailable()) { // Not available
                    holder.paymentIcon.setVisibility(VISIBLE);
                    holder.itemView.setEnabled(false);
                } else {
                    holder.paymentIcon.setVisibility(GONE);
                    holder.itemView.setOnClickListener(view -> selectPayment(payments, position, selectedPaymentName, view));
                }
            }

            @Override
            public int getItemCount() {
                return payments.size();
            }

            private void selectPayment(ArrayList<Payment> payments, int position, TextView selectedPaymentName, View view) {
                listDialog.dismiss();

                paymentMethod = payments.get(position).getId();
                selectedPaymentName.setText(payments.get(position).getName());
            }
        };

        recyclerView.setAdapter(recyclerViewAdapter);

        final ThemedAlertBuilder builder = new ThemedAlertBuilder(activity);
        builder.setCancelable(true);
        builder.setView(list);
        listDialog = builder.create();
        listDialog.show();
    }

    /**
     * Runs when the sheet closes while a dismiss listener is set, which only the coupon entry and
     * the coupon sheet do. It continues the wizard on the same flow and the same sheet.
     */
    private void onSheetDismissed(DialogInterface dialog) {
        // Only the sheet that set the listener returns here: a later summary closes for good.
        sheetDialog.setOnDismissListener(null);
        showNextDialog();
    }

    /** The summary's coupon entry closes the summary; showNextDialog then opens the coupon sheet. */
    private void onCouponEntryClicked(View view) {
        // showNextDialog reads and clears this flag; the dismiss listener calls it.
        couponDialogPending = true;
        // The listener must be in place before dismiss, so that closing the sheet leads on to the
        // next step.
        sheetDialog.setOnDismissListener(dialog -> onSheetDismissed(dialog));
        sheetDialog.dismiss();
    }

    /**
     * Hands the state to a new OrderFlow and shows its next step. Quantity, voucher, customer id,
     * phone, image, courier, address and listener are carried over. Coupon, payment method,
     * billing details and the input prefills start empty in the new flow.
     */
    private void reopenWithState() {
        if (sheetDialog.isShowing())
            sheetDialog.dismiss();

        // A new instance also brings a new sheet, with no dismiss listener from this one.
        final OrderFlow flow = new OrderFlow(activity);
        flow.setQuantity(quantity);
        flow.setVoucher(voucher);
        flow.setCustomerId(customerId);
        flow.setPhone(phone);
        flow.setProductImage(productImage);
        flow.setCourier(courier);
        flow.setShippingAddress(shippingAddress);
        flow.setListener(listener);

        flow.showNextDialog();
    }

    /**
     * Assembles the order request from the flow's state. A voucherId of 0 falls back to the
     * voucher's own id. A shipping address overrides the phone with the receiver's phone and adds
     * the shipping fields. The courier id is added only when a courier was chosen.
     */
    private void submitOrder(int voucherId, final String notification) {
        final Map<String, String> params = session.buildRequestParams();
        String customer, phone;

        if (voucherId == 0)
            params.put("voucher_id", String.valueOf(voucher.getId()));
        else
            params.put("voucher_id", String.valueOf(voucherId));

        if (this.customerId == null || this.customerId.isEmpty())
            customer = "";
        else
            customer = this.customerId;
        params.put("id_plgn", customer);

        if (this.phone == null)
            phone = "";
        else
            phone = this.phone;
        params.put("phone", phone);

        // Quantity 0 means not chosen and is ordered as one item.
        params.put("quantity", quantity == 0 ? "1" : String.valueOf(quantity));
        params.put("sms_notification", notification);

        if (coupon != null) {
            params.put("coupon_code", coupon.getCode());
            params.put("coupon_ref_id", coupon.getRefId());
        }

        if (shippingAddress != null) {
            // The receiver's phone replaces the customer phone set above.
            params.put("phone", shippingAddress.getPhone());

            params.put("shipping[name]", shippingAddress.getName());
            params.put("shipping[phone]", shippingAddress.getPhone());
            params.put("shipping[province_id]", String.valueOf(shippingAddress.getProvinceId()));
            params.put("shipping[city_id]", String.valueOf(shippingAddress.getCityId()));
            params.put("shipping[postal_code]", shippingAddress.getPostalCode());
            params.put("shipping[address]", shippingAddress.getAddress());
        }

        if (courier != null)
            params.put("shipping[courier_id]", courier.getId());

        // An empty payment is sent when no method was chosen.
        params.put("payment", paymentMethod != null ? paymentMethod : "");

        // Before Android M, or when fine location is granted, showProgressThenSend shows the
        // processing dialog first. Otherwise sendOrder is called directly and shows the dialog
        // itself after its PIN check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            sendOrder(params);
        } else {
            showProgressThenSend(params);
        }
    }

    /**
     * Handles the keyboard Done action. A non-empty value within the voucher's inclusive min to
     * max range is stored and the flow reopens; anything else shows the range message. It always
     * returns false, so the editor's default Done handling still runs.
     */
    private boolean handleQuantityEditorAction(TextInputEditText quantityField, TextInputLayout quantityLayout, String invalidText,
                                               TextView view, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            final CharSequence number = quantityField.getText();

            if (number != null && number.length() != 0) {
                // Example: with min 1 and max 5, typing 5 is accepted and 6 shows the helper text,
                // in which {MIN} has become 1 and {MAX} has become 5.
                final int num = Integer.parseInt(number.toString());
                if (num >= voucher.getMinQuantity() && num <= voucher.getMaxQuantity()) {
                    setQuantity(num);
                    reopenWithState();

                    return false;
                }
            }

            quantityLayout.setError(invalidText);
            quantityLayout.setErrorEnabled(true);
        }

        return false;
    }

    /**
     * Hides the floating next button while the keyboard is open (true) and shows it otherwise.
     */
    private static void setButtonHidden(FloatingActionButton button, boolean value) {
        button.setVisibility(value ? View.GONE : VISIBLE);
    }

    /**
     * Same validation as the Done action, triggered by the next button. The error stays on the
     * layout until the next attempt.
     */
    private void submitQuantity(TextInputEditText quantityField, TextInputLayout quantityLayout, String invalidText, View view) {
        final CharSequence number = quantityField.getText();

        if (number == null || number.length() == 0) {
            quantityLayout.setError(invalidText);
            quantityLayout.setErrorEnabled(true);

            return;
        }

        final int num = Integer.parseInt(number.toString());
        if (num < voucher.getMinQuantity() || num > voucher.getMaxQuantity()) {
            quantityLayout.setError(invalidText);
            quantityLayout.setErrorEnabled(true);

            return;
        }

        setQuantity(num);

        reopenWithState();
    }

    private void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Runs on show. It keeps the keyboard up with a resizing window and sets the sheet's peek
     * height to the content height, so the whole step is visible without dragging.
     */
    private static void expandQuantitySheet(final View view, final DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        final FrameLayout quantityFrameLayout = dialog.findViewById(R.id.design_bottom_sheet);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        if (quantityFrameLayout != null) {
            final BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(quantityFrameLayout);
            behavior.setPeekHeight(view.getHeight());
        }
    }

    /**
     * Closing here ends the wizard, because this step sets no dismiss listener.
     */
    private void onCloseClicked(View view) {
        sheetDialog.dismiss();
    }

    /**
     * Leaves the wizard for ShippingAddressActivity in add mode; nothing in this class resumes the
     * flow afterwards.
     */
    private void onAddAddressClicked(View view) {
        sheetDialog.dismiss();

        activity.startActivity(new Intent(activity, ShippingAddressActivity.class)
                .putExtra("add", true));
    }

    /**
     * Sets the peek height to the content height like expandQuantitySheet, but leaves the soft
     * input mode unchanged.
     */
    private static void expandAddressSheet(final View view, final DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        final FrameLayout addressFrameLayout = dialog.findViewById(R.id.design_bottom_sheet);

        if (addressFrameLayout != null) {
            final BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(addressFrameLayout);
            behavior.setPeekHeight(view.getHeight());
        }
    }

    public void setEndIconDrawable(Drawable endIconDrawable) {
        this.endIconDrawable = endIconDrawable;
    }

    /**
     * Prefills the voucher's minimum quantity and wires both the Done key and the next button to
     * the same range check. The keyboard listener hides the button while the user types.
     */
    private void showQuantityDialog() {
        @SuppressLint("InflateParams") final View sheet = View.inflate(activity, R.layout.order_quantity_dialog, null);

        final TextInputEditText quantityField = sheet.findViewById(R.id.quantity);
        quantityField.setText(String.valueOf(voucher.getMinQuantity()));
        // Places the cursor after the first character, which is the end of the text only for a
        // one-digit minimum.
        quantityField.setSelection(1);

        // The field's grandparent is the TextInputLayout that displays the error.
        final TextInputLayout quantityLayout = (TextInputLayout) quantityField.getParent().getParent();
        final String invalidText = activity.getString(R.string.quantity_helper)
                .replace("{MIN}", String.valueOf(voucher.getMinQuantity()))
                .replace("{MAX}", String.valueOf(voucher.getMaxQuantity()));

        quantityField.setOnEditorActionListener((view, actionId, keyEvent) -> handleQuantityEditorAction(quantityField, quantityLayout, invalidText, view, actionId, keyEvent));

        FloatingActionButton next = sheet.findViewById(R.id.next);
        next.setColorFilter(Color.WHITE);
        KeyboardVisibilityEvent.setEventListener(activity, isOpen -> setButtonHidden(next, isOpen));
        next.setOnClickListener(view -> submitQuantity(quantityField, quantityLayout, invalidText, view));

        sheetDialog.setContentView(sheet);
        sheetDialog.setOnShowListener(dialog -> expandQuantitySheet(sheet, dialog));
    }

    /**
     * Lists every saved address from the shipping_address table, newest id first. Choosing one
     * stores it, closes the sheet and fetches courier costs for that address. The add button
     * leaves for the address editor instead.
     */
    @SuppressLint("Range")
    private void showShippingAddressDialog() {
        @SuppressLint("InflateParams") final View sheet = View.inflate(activity, R.layout.order_shipping_dialog, null);

        final RecyclerView recyclerView = sheet.findViewById(R.id.recyclerView);
        final ArrayList<ShippingAddress> addresses = new ArrayList<>();

        Cursor cursor = database.rawQuery("select * from shipping_address order by id desc", null);
        int count = cursor.getCount();
        // With zero rows the loop runs zero times, so no row is read from the empty cursor.
        cursor.moveToFirst();

        for (int i = 0; i < count; i++) {
            final ShippingAddress address = new ShippingAddress();

            address.setId(cursor.getInt(cursor.getColumnIndex("id")));
            address.setName(cursor.getString(cursor.getColumnIndex("name")));
            address.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            address.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
            address.setProvince(cursor.getString(cursor.getColumnIndex("province")));
            address.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
            address.setCity(cursor.getString(cursor.getColumnIndex("city")));
            address.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
            address.setAddress(cursor.getString(cursor.getColumnIndex("address")));

            addresses.add(address);
            cursor.moveToNext();
        }

        cursor.close();

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(new RecyclerView.Adapter<ShippingAddressViewHolder>() {
            @NonNull
            @Override
            public ShippingAddressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.shipping_address_list, parent, false);

                return new ShippingAddressViewHolder(view);
            }

            @Override
            public void onBindViewHolder(@NonNull ShippingAddressViewHolder holder, int position) {
                final ShippingAddress address = addresses.get(position);

                holder.divider.setVisibility(position == 0 ? VISIBLE : GONE);
                holder.receiverName.setText(address.getName());
                holder.receiverPhone.setText(address.getPhone());

                // Joined as address, city and province separated by commas, followed by the postal
                // code after a space.
                final String fullAddress = address.getAddress() + ", " +
                        address.getCity() + ", " +
                        address.getProvince() + " " +
                        address.getPostalCode();
                holder.address.setText(fullAddress);

                holder.itemView.setOnClickListener(view -> selectAddress(address, view));
            }

            @Override
            public int getItemCount() {
                return addresses.size();
            }

            // The sheet has no dismiss listener here, so closing it just closes it; the wizard
            // continues from fetchShippingCosts.
            private void selectAddress(ShippingAddress address, View view) {
                shippingAddress = address;
                sheetDialog.dismiss();
                fetchShippingCosts();
            }
        });

        sheet.findViewById(R.id.close).setOnClickListener(view -> onCloseClicked(view));
        sheet.findViewById(R.id.button).setOnClickListener(view -> onAddAddressClicked(view));

        sheetDialog.setContentView(sheet);
        sheetDialog.setOnShowListener(dialog -> expandAddressSheet(sheet, dialog));
    }

    /**
     * Reuses the address layout, with the empty view shown and the list hidden. Its buttons either
     * close the sheet or go to the address editor in add mode.
     */
    private void showEmptyShippingDialog() {
        @SuppressLint("InflateParams") final View sheet = View.inflate(activity, R.layout.order_shipping_dialog, null);

        sheet.findViewById(R.id.empty).setVisibility(VISIBLE);
        sheet.findViewById(R.id.recyclerView).setVisibility(GONE);

        sheet.findViewById(R.id.close).setOnClickListener(view -> onEmptyCloseClicked(view));
        sheet.findViewById(R.id.button).setOnClickListener(view -> onEmptyAddClicked(view));

        sheetDialog.setContentView(sheet);
        sheetDialog.setOnShowListener(dialog -> expandEmptyShippingSheet(sheet, dialog));
    }

    private void onEmptyCloseClicked(View view) {
        sheetDialog.dismiss();
    }

    private void onEmptyAddClicked(View view) {
        sheetDialog.dismiss();

        activity.startActivity(new Intent(activity, ShippingAddressActivity.class)
                .putExtra("add", true));
    }

    /**
     * Sets the peek height to the content height so the empty notice shows in full.
     */
    private static void expandEmptyShippingSheet(final View view, final DialogInterface dialogInterface) {
        final FrameLayout frameLayout = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);

        if (frameLayout != null) {
            final BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(frameLayout);
            behavior.setPeekHeight(view.getHeight());
        }
    }

    /**
     * Values shorter than three characters are kept unchanged, and null becomes an empty string.
     * Example: "+62 812-3456" becomes "628123456" and then "08123456".
     */
    public void setPhone(String phone) {
        if (phone != null && phone.length() >= 3) {
            // Keeps digits only and turns the international 628 prefix into the local 08 form
            phone = phone.replaceAll("[\\D]", "");

            if (phone.startsWith("628")) {
                phone = "08" + phone.substring(3);
            }
        } else if (phone == null) {
            phone = "";
        }

        this.phone = phone;
    }

    /**
     * Wired only when a listener exists, so listener is non-null here; the field is passed to its
     * pickPhone.
     */
    private void onPhoneIconClicked(TextInputEditText phone, View view) {
        listener.pickPhone(phone);
    }

    public void setListener(OrderListener listener) {
        this.listener = listener;
    }

    /**
     * Maps null to an empty string, because showNextDialog calls isEmpty on customerId.
     */
    public void setCustomerId(String customerId) {
        this.customerId = customerId == null ? "" : customerId;
    }

    /**
     * Also resolves product from the voucher's product id, which is why this must precede
     * showNextDialog.
     */
    public void setVoucher(Voucher voucher) {
        this.voucher = voucher;
        product = session.findProduct(voucher.getProductId());
    }

    public void setProductImage(Drawable image) {
        this.productImage = image;
    }

    /**
     * Starts the one-second wait counter and the first customer check. A timer left over from an
     * earlier check is cancelled first.
     */
    private void onCheckerClicked(MaterialButton checker, ProgressBar progressBar, LinearLayout checkerResultView, View view) {
        // Starting at 1 rather than 0 marks a wait as running for the zero checks in the
        // callbacks.
        elapsedSeconds = 1;
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                elapsedSeconds++;
            }
        }, 0, 1000);

        // Passing the customer id label sends the results to the customer result views in
        // showCheckerResult.
        pollCustomerInfo(checker, progressBar, checkerResultView, product.getCustomerIdLabel());
    }

    /**
     * Same timer start as onCheckerClicked, but it passes the phone_number string so results land
     * in the phone result views.
     */
    private void onPhoneCheckerClicked(MaterialButton checker, ProgressBar progressBar, LinearLayout checkerResultView, View view) {
        elapsedSeconds = 1;
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                elapsedSeconds++;
            }
        }, 0, 1000);

        pollCustomerInfo(checker, progressBar, checkerResultView, activity.getString(R.string.phone_number));
    }

    /**
     * Builds the summary step. It holds the product, provider, voucher and price rows, an optional
     * HTML description, and either the shipment block or a plain total. It also holds customer id
     * and phone rows with an automatic check, payment selection, an optional notification number,
     * the buy button and the coupon entry.
     */
    private void showOrderDetailsDialog() {
        @SuppressLint("InflateParams") final View sheet = View.inflate(activity, R.layout.order_details_dialog, null);

        final TextView toolbarTitle = sheet.findViewById(R.id.title);
        toolbarTitle.setText(R.string.order_details);

        final ImageView productImageView = sheet.findViewById(R.id.imageView);

        if (productImage != null) {
            productImageView.setImageDrawable(productImage);
        } else {
            productImageView.setVisibility(GONE);
        }

        final TextView productName = sheet.findViewById(R.id.productName);
        final TextView providerName = sheet.findViewById(R.id.providerName);
        final TextView voucherName = sheet.findViewById(R.id.voucher);
        final TextView price = sheet.findViewById(R.id.price);

        final TextView customerId = sheet.findViewById(R.id.customerId);
        final TextView phoneNumber = sheet.findViewById(R.id.phoneNumber);

        productName.setText(product.getName());
        ((TextView) sheet.findViewById(R.id.labelProviderName)).setText(product.getProviderLabel());
        providerName.setText(voucher.getProviderName());
        ((TextView) sheet.findViewById(R.id.labelVoucher)).setText(product.getVoucherLabel());
        voucherName.setText(voucher.getTitle());

        final String description = session.getVoucherDescription(voucher.getProductId(), voucher.getId());
        if (description != null && !description.isEmpty()) {
            final WebView webView = sheet.findViewById(R.id.webView);
            // Links in the description close the sheet and open through the session instead of
            // loading inside the WebView.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    sheetDialog.dismiss();
                    session.openUrl(url);
                    return true;
                }
            });

            session.loadHtmlContent(activity, webView, description);

            sheet.findViewById(R.id.descriptionLayout).setVisibility(VISIBLE);
        }

        // Within this class, an address reaches the summary only together with a courier, through
        // the reopen after the courier picker. The estimation shown drops the first five
        // characters of the courier's formatted text.
        if (shippingAddress != null) {
            ((TextView) sheet.findViewById(R.id.shippingReceiver)).setText(shippingAddress.getName());

            final String shippingPhone = shippingAddress.getPhone();
            ((TextView) sheet.findViewById(R.id.shippingPhone)).setText(shippingPhone);

            // Joined as address, city, a dash, province and postal code.
            final String address = shippingAddress.getAddress() + " " +
                    shippingAddress.getCity() + " - " +
                    shippingAddress.getProvince() + " " +
                    shippingAddress.getPostalCode();
            ((TextView) sheet.findViewById(R.id.shippingAddress)).setText(address);

            ((TextView) sheet.findViewById(R.id.courierName)).setText(courier.getName());
            ((TextView) sheet.findViewById(R.id.courierCost)).setText(courier.getCostStr());
            ((TextView) sheet.findViewById(R.id.etd)).setText(courier.getEstimation().substring(5));
            ((TextView) sheet.findViewById(R.id.paymentAmount)).setText(courier.getPaymentAmountStr());
        } else {
            // Without shipping, the amount to pay is price times quantity. Example: a price of
            // 10000 with quantity 3 shows formatCurrency(30000); quantity 0 or 1 shows the price
            // string.
            sheet.findViewById(R.id.shipment).setVisibility(GONE);
            ((TextView) sheet.findViewById(R.id.paymentAmount)).setText(quantity > 1 ? session.formatCurrency(voucher.getPrice() * quantity) : voucher.getPriceStr());
        }

        // When the customer-id check has already started, the phone check
        // is not started too, so only one check polls at a time over the shared timer and counter.
        boolean customerIdCheckStarted = false;
        // The customer id and phone rows apply only to vouchers with shipping type 0; for any
        // other type both rows are hidden.
        if (voucher.getShippingType() == 0) {
            if (product.getCustomerIdLabel() != null) {
                customerId.setText(this.customerId);
                ((TextView) sheet.findViewById(R.id.labelCustomerId)).setText(product.getCustomerIdLabel());

                final MaterialButton checker = sheet.findViewById(R.id.checkerButton);
                final ProgressBar checkerProgress = sheet.findViewById(R.id.progressBar);
                final LinearLayout checkerResult = sheet.findViewById(R.id.checkerResult);

                if (voucher.getCheckerLabel() != null) {
                    customerIdCheckStarted = true;

                    checker.setVisibility(VISIBLE);
                    checker.setText(voucher.getCheckerLabel());
                    checker.setOnClickListener(v -> onCheckerClicked(checker, checkerProgress, checkerResult, v));

                    // performClick starts the check as soon as the summary is built.
                    checker.performClick();
                } else {
                    // Without a checker, a preset billing result is still shown through
                    // pollCustomerInfo, which returns it without a request.
                    if (billingDetails != null) {
                        pollCustomerInfo(checker, checkerProgress, checkerResult, product.getCustomerIdLabel());
                    }
                }
            } else {
                ((LinearLayout) customerId.getParent().getParent()).setVisibility(GONE);
            }

            if (product.isPhoneRequired()) {
                phoneNumber.setText(this.phone);

                // A phone check runs only when the voucher has a checker label and no customer id
                // check was started.
                if (!customerIdCheckStarted && voucher.getCheckerLabel() != null) {
                    final MaterialButton checker = sheet.findViewById(R.id.checkerButton2);
                    final ProgressBar checkerProgress = sheet.findViewById(R.id.progressBar2);
                    final LinearLayout checkerResult = sheet.findViewById(R.id.checkerResult2);

                    checker.setVisibility(VISIBLE);
                    checker.setText(voucher.getCheckerLabel());
                    checker.setOnClickListener(v -> onPhoneCheckerClicked(checker, checkerProgress, checkerResult, v));

                    checker.performClick();
                }
            } else {
                ((LinearLayout) phoneNumber.getParent().getParent()).setVisibility(GONE);
            }
        } else {
            ((LinearLayout) customerId.getParent().getParent()).setVisibility(GONE);
            ((LinearLayout) phoneNumber.getParent().getParent()).setVisibility(GONE);
        }

        // Example: a price of 5000 with quantity 2 shows "5000 x 2 = 10000", each amount in the
        // session's currency format.
        if (quantity > 1) {
            price.setText(session.formatCurrency(voucher.getPrice()) + " x " + quantity + " = " + session.formatCurrency((voucher.getPrice() * quantity)));
        } else {
            price.setText(voucher.getPriceStr());
        }

        final ArrayList<Payment> payments = session.getPayments();

        // With no configured payments, the order pays from balance and no selector is shown.
        if (payments.size() == 0) {
            paymentMethod = "balance";
            sheet.findViewById(R.id.selectedPaymentName).setVisibility(GONE);
        } else {
            final HashMap<String, String> paymentList = new HashMap<>();
            final ArrayList<String> availablePayments = new ArrayList<>();

            for (int i = 0; i < payments.size(); i++) {
                final Payment payment = payments.get(i);

                // One map stores both directions, id to name and name to id, so the name of the
                // balance id can be looked up below.
                paymentList.put(payment.getId(), payment.getName());
                paymentList.put(payment.getName(), payment.getId());

                if (!payment.isUnavailable())
                    availablePayments.add(payment.getName());
            }

            // Every build of the summary resets the choice to balance.
            paymentMethod = "balance";

            final TextView selectedPaymentName = sheet.findViewById(R.id.selectedPaymentName);
            selectedPaymentName.setText(paymentList.get(paymentMethod));

            // When balance is the only available method the selector is hidden; otherwise tapping
            // it opens the payment picker.
            if (availablePayments.size() == 1 && availablePayments.get(0).equals(paymentList.get("balance"))) {
                sheet.findViewById(R.id.selectedPaymentName).setVisibility(View.GONE);
            } else {
                sheet.findViewById(R.id.selectedPaymentLayout).setOnClickListener(view -> onPaymentSelectorClicked(payments, selectedPaymentName, view));
            }
        }

        final MaterialCheckBox notificationCheckbox = sheet.findViewById(R.id.checkbox);
        final TextInputLayout notificationLayout;
        final TextInputEditText notificationField = sheet.findViewById(R.id.notification);
        notificationLayout = (TextInputLayout) notificationField.getParent().getParent();

        // For the one host compared here, the product, provider and price rows are hidden and the
        // notification checkbox is shown. The number field is visible only while the box is
        // checked.
        if (session.getHost().equals("reseller-shop.example")) {
            ((LinearLayout) productName.getParent().getParent()).setVisibility(GONE);
            ((LinearLayout) providerName.getParent().getParent()).setVisibility(GONE);
            ((LinearLayout) price.getParent().getParent()).setVisibility(GONE);

            sheet.findViewById(R.id.notificationDivider).setVisibility(VISIBLE);
            ((LinearLayout) notificationCheckbox.getParent()).setVisibility(VISIBLE);

            notificationField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Typing clears the validation error set by onBuyClicked.
                    notificationLayout.setErrorEnabled(false);
                }
            });
            notificationLayout.setEndIconOnClickListener(view -> onNotificationIconClicked(notificationField, view));

            notificationCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> setNotificationVisible(notificationLayout, buttonView, isChecked));
        }

        final MaterialButton buyButton = sheet.findViewById(R.id.buttonBuy);

        // Product id prefixes decide the label first, then voucher title prefixes compared in
        // lower case. If none match, the layout's default text stays.
        if (voucher.getProductId().startsWith("rental") || voucher.getProductId().startsWith("sewa")) {
            buyButton.setText(R.string.rent_now);
        } else if (voucher.getProductId().startsWith("donasi")) {
            buyButton.setText(R.string.donation_now);
        } else if (voucher.getTitle().toLowerCase().startsWith("cek")) {
            buyButton.setText(R.string.cek_now);
        } else if (voucher.getTitle().toLowerCase().startsWith("bayar")) {
            buyButton.setText(R.string.bayar_now);
        }
        buyButton.setOnClickListener(v -> onBuyClicked(notificationCheckbox, notificationField, notificationLayout, v));

        if (coupon != null) ((TextView) sheet.findViewById(R.id.couponCode)).setText(coupon.getCode());
        // The coupon row closes the summary, and onCouponEntryClicked brings it back after the
        // coupon sheet.
        sheet.findViewById(R.id.couponLayout).setOnClickListener(v -> onCouponEntryClicked(v));

        sheetDialog.setContentView(sheet);
        sheetDialog.setOnShowListener(dialog -> expandDetailsSheet(sheet, dialog));
    }

    /**
     * With the notification box checked, the number must be at least eight characters long.
     * Example: a 7-character entry shows error_wa and sends nothing. With the box unchecked, the
     * order is sent with an empty notification.
     */
    private void onBuyClicked(MaterialCheckBox notificationCheckbox, TextInputEditText notificationField, TextInputLayout notificationLayout, View view) {
        if (notificationCheckbox.isChecked()) {
            if (notificationField.getText() == null || notificationField.getText().toString().length() < 8) {
                notificationLayout.setError(activity.getString(R.string.error_wa));
                notificationLayout.setErrorEnabled(true);

                return;
            } else {
                submitOrder(voucher.getId(), notificationField.getText().toString());
            }
        } else {
            submitOrder(voucher.getId(), "");
        }
    }

    /**
     * Sets the peek height to the full summary height so the sheet opens fully expanded.
     */
    private static void expandDetailsSheet(final View view, final DialogInterface dialogInterface) {
        FrameLayout detailsFrameLayout = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);

        if (detailsFrameLayout != null) {
            final BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(detailsFrameLayout);
            behavior.setPeekHeight(view.getHeight());
        }
    }

    /**
     * Back arrow of the coupon sheet; the sheet's dismiss listener then returns to the summary.
     */
    private void onToolbarBackClicked(View view) {
        sheetDialog.dismiss();
    }

    /**
     * The notification number field is shown only while the checkbox is checked.
     */
    private static void setNotificationVisible(TextInputLayout notificationLayout, CompoundButton buttonView, boolean isChecked) {
        notificationLayout.setVisibility(isChecked ? VISIBLE : GONE);
    }

    /**
     * This icon is wired whether or not a listener exists, so the listener is checked here.
     */
    private void onNotificationIconClicked(TextInputEditText notificationField, View view) {
        if (listener != null)
            listener.pickPhone(notificationField);
    }

    /**
     * Opens the payment picker, which writes its choice back into selectedPaymentName.
     */
    private void onPaymentSelectorClicked(ArrayList<Payment> payments, TextView selectedPaymentName, View view) {
        showPaymentDialog(payments, selectedPaymentName);
    }

    /**
     * Builds the step that collects the customer id, shown when the product has a label for it,
     * and the phone, shown when a phone is required. Fields are prefilled from the preset inputs,
     * or the phone from the last_phone preference. Both the Done key and the next button validate
     * the input and reopen the flow.
     */
    private void showPhoneNumberDialog() {
        @SuppressLint("InflateParams") final View sheet = View.inflate(activity, R.layout.order_phone_number_dialog, null);

        final TextInputEditText customerIdField = sheet.findViewById(R.id.customerId);
        final TextInputLayout customerIdLayout = (TextInputLayout) customerIdField.getParent().getParent();

        if (product.getCustomerIdLabel() != null) {
            customerIdLayout.setHint(product.getCustomerIdLabel());
            customerIdLayout.setVisibility(VISIBLE);

            if (endIconDrawable != null) {
                customerIdLayout.setEndIconDrawable(endIconDrawable);
            }
            customerIdLayout.setEndIconTintList(AppCompatResources.getColorStateList(activity, R.color.colorPrimary));

            customerIdField.requestFocus();
        }

        final TextInputEditText phoneField = sheet.findViewById(R.id.phoneNumber);
        final TextInputLayout phoneLayout = (TextInputLayout) phoneField.getParent().getParent();

        // With the phone field hidden, the customer id field gets the Done action.
        if (!product.isPhoneRequired()) {
            phoneLayout.setVisibility(GONE);

            if (product.getCustomerIdLabel() != null) {
                customerIdField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        } else if (!customerIdField.isFocused()) {
            phoneField.requestFocus();
        }

        // The pick icons are wired only when a listener exists, so their click handlers can call
        // it directly.
        if (listener != null) {
            customerIdLayout.setEndIconOnClickListener(view -> onCustomerIdIconClicked(customerIdField, view));
            phoneLayout.setEndIconOnClickListener(view -> onPhoneIconClicked(phoneField, view));
        }

        String phone = session.getPrefs().getString("last_phone", null);

        if (customerIdInput != null) {
            customerIdField.setText(customerIdInput);
            customerIdField.setSelection(customerIdInput.length());
        }

        if (phoneInput != null) {
            phoneField.setText(phoneInput);

            // A preset phone input takes priority over the stored last phone.
            phone = phoneInput;
            phoneField.setSelection(phone.length());
        } else if (phone != null) {
            phoneField.setText(phone);
            phoneField.setSelection(phone.length());
        }

        phoneField.setOnEditorActionListener((view, actionId, keyEvent) -> onPhoneEditorAction(customerIdField, phoneField, customerIdLayout, phoneLayout, view, actionId, keyEvent));

        FloatingActionButton next = sheet.findViewById(R.id.next);
        next.setColorFilter(Color.WHITE);
        KeyboardVisibilityEvent.setEventListener(activity, isOpen -> setNextButtonHidden(next, isOpen));
        next.setOnClickListener(view -> onPhoneDialogNext(customerIdField, phoneField, customerIdLayout, phoneLayout, view));

        sheetDialog.setContentView(sheet);
        sheetDialog.setOnShowListener(dialog -> expandPhoneSheet(sheet, dialog));
    }

    /**
     * Handles Done on the phone field. It saves the typed phone as last_phone before validating,
     * then checks the customer id first and the phone second, showing at most one error per
     * attempt. When both pass, the phone is taken only if required, customerId comes from the
     * field text, and the flow reopens. Returns false so the default Done handling still runs.
     */
    private boolean onPhoneEditorAction(TextInputEditText customerIdField, TextInputEditText phoneField, TextInputLayout customerIdLayout,
                                        TextInputLayout phoneLayout, TextView view, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            final CharSequence id = customerIdField.getText();
            final CharSequence number = phoneField.getText();

            if (number != null) {
                SharedPreferences.Editor editor = session.getPrefs().edit();
                editor.putString("last_phone", number.toString()).apply();
            }

            if (product.getCustomerIdLabel() != null && (id == null || id.length() == 0)) {
                customerIdLayout.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", product.getCustomerIdLabel()));
            } else if (product.isPhoneRequired() && (number == null || number.length() == 0)) {
                phoneLayout.setError(activity.getString(R.string.error_field_empty)
                        .replace("{FIELD}", activity.getString(R.string.phone_number)));
                phoneLayout.setErrorEnabled(true);
            } else {
                if (product.isPhoneRequired()) {
                    // Written directly, so setPhone's normalisation is not applied.
                    this.phone = number != null ? number.toString() : "";
                }

                if (id != null) {
                    this.customerId = id.toString();
                }

                reopenWithState();
            }
        }

        return false;
    }

    /**
     * Next-button counterpart of onPhoneEditorAction, with the same save, the same validation
     * order and the same reopen.
     */
    private void onPhoneDialogNext(TextInputEditText customerIdField, TextInputEditText phoneField, TextInputLayout customerIdLayout, TextInputLayout phoneLayout, View view) {
        final CharSequence id = customerIdField.getText();
        final CharSequence number = phoneField.getText();

        if (number != null) {
            SharedPreferences.Editor editor = session.getPrefs().edit();
            editor.putString("last_phone", number.toString()).apply();
        }

        if (product.getCustomerIdLabel() != null && (id == null || id.length() == 0)) {
            customerIdLayout.setError(activity.getString(R.string.error_field_empty).replace("{FIELD}", product.getCustomerIdLabel()));
        } else if (product.isPhoneRequired() && (number == null || number.length() == 0)) {
            phoneLayout.setError(activity.getString(R.string.error_field_empty)
                    .replace("{FIELD}", activity.getString(R.string.phone_number)));
            phoneLayout.setErrorEnabled(true);
        } else {
            if (product.isPhoneRequired()) {
                this.phone = number != null ? number.toString() : "";
            }

            if (id != null) {
                this.customerId = id.toString();
            }

            reopenWithState();
        }
    }

    /**
     * Wired only when a listener exists; the field is passed to its pickCustomerId.
     */
    private void onCustomerIdIconClicked(TextInputEditText customerIdField, View view) {
        listener.pickCustomerId(customerIdField);
    }

    /**
     * Runs on show. It keeps the keyboard up with a resizing window and sets the peek height to
     * the content height, as for the quantity step.
     */
    private static void expandPhoneSheet(View view, DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        FrameLayout phoneFrameLayout = dialog.findViewById(R.id.design_bottom_sheet);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        if (phoneFrameLayout != null) {
            final BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(phoneFrameLayout);
            behavior.setPeekHeight(view.getHeight());
        }
    }

    /**
     * Fills the sheet with the coupon step and sets the dismiss listener that brings back the
     * summary. The coupon list request starts only once the sheet is shown.
     */
    private void showCouponDialog() {
        @SuppressLint("InflateParams") final View sheet = View.inflate(activity, R.layout.order_coupon_dialog, null);

        final Toolbar toolbar = sheet.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);

        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setTint(Color.BLACK);

        final EditText codeField = sheet.findViewById(R.id.code);

        if (coupon != null)
            codeField.setText(coupon.getCode());

        final MaterialButton applyButton = sheet.findViewById(R.id.button);
        final TextView title = sheet.findViewById(R.id.title);
        final LinearLayout progressLayout = sheet.findViewById(R.id.progressLayout);

        final RecyclerView recyclerView = sheet.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        final CouponAdapter adapter = new CouponAdapter();
        recyclerView.setAdapter(adapter);

        // The sheet can also be swiped or tapped away, and that too goes through onSheetDismissed.
        sheetDialog.setCancelable(true);
        sheetDialog.setContentView(sheet);
        sheetDialog.setOnDismissListener(dialog -> onSheetDismissed(dialog));
        sheetDialog.setOnShowListener(dialog -> onCouponSheetShown(sheet, toolbar, adapter, applyButton, codeField, progressLayout, title, dialog));
    }

    /**
     * Wires the back arrow, the list selection and the apply button. It then requests coupons for
     * this order, using the voucher, phone, customer id, quantity, courier and payment this flow
     * holds. Results are added only while the sheet is still showing, including disabled coupons,
     * and the title appears only when at least one coupon came back.
     */
    private void onCouponSheetShown(View sheet, Toolbar toolbar, CouponAdapter adapter, MaterialButton applyButton, EditText codeField,
                                    LinearLayout progressLayout, TextView title, DialogInterface dialogInterface) {
        final FrameLayout couponFrameLayout = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);

        if (couponFrameLayout != null) {
            final BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(couponFrameLayout);
            behavior.setPeekHeight(sheet.getHeight());
        }

        toolbar.setNavigationOnClickListener(view -> onToolbarBackClicked(view));
        adapter.setOnItemClickListener(position -> onCouponSelected(adapter, position));
        applyButton.setOnClickListener(view -> onCouponApplyClicked(codeField, view));

        final Map<String, String> params = session.buildRequestParams();

        params.put("requests[coupon][product]", String.valueOf(voucher.getProductId()));
        params.put("requests[coupon][provider_id]", String.valueOf(voucher.getProviderId()));
        params.put("requests[coupon][voucher_id]", String.valueOf(voucher.getId()));
        params.put("requests[coupon][phone_number]", phone == null ? "" : phone);
        params.put("requests[coupon][customer_id]", customerId != null && !customerId.isEmpty() ? customerId : "");
        // Quantity 0 means not chosen and is sent as 1, as in the order request.
        params.put("requests[coupon][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));
        params.put("requests[coupon][courier]", courier != null ? courier.getId() : "");
        params.put("requests[coupon][payment]", paymentMethod != null ? paymentMethod : "");

        final ApiClient client = new ApiClient(activity);
        client.fetch(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                // The isShowing checks drop responses that arrive after the user has left the
                // sheet.
                if (((BottomSheetDialog) dialogInterface).isShowing()) {
                    progressLayout.setVisibility(GONE);
                }
            }

            @Override
            public void onSuccess(String response) {
                if (((BottomSheetDialog) dialogInterface).isShowing()) {
                    try {
                        JSONObject object = new JSONObject(response);
                        progressLayout.setVisibility(GONE);

                        if (object.getBoolean("success")) {
                            if (object.has("coupon")) {
                                JSONObject couponResult = object.getJSONObject("coupon");

                                if (couponResult.getBoolean("success")) {
                                    JSONArray results = couponResult.getJSONArray("results");

                                    if (results.length() > 0) {
                                        title.setVisibility(VISIBLE);

                                        for (int i = 0; i < results.length(); i++) {
                                            JSONObject item = results.getJSONObject(i);

                                            adapter.addItem(new CouponAdapter.Coupon()
                                                    .setCode(item.getString("code"))
                                                    .setRefId(item.getString("ref_id"))
                                                    .setName(item.getString("name"))
                                                    .setDescription(item.getString("description"))
                                                    .setEnabled(item.getBoolean("enabled")));
                                        }
                                    }
                                }
                            } else if (((BottomSheetDialog) dialogInterface).isShowing()) {
                                progressLayout.setVisibility(GONE);
                            }
                        }
                    } catch (JSONException e) {
                        progressLayout.setVisibility(GONE);
                    }
                }
            }
        });
    }

    /**
     * Stores the chosen list item and closes the sheet; onSheetDismissed then rebuilds the summary
     * with its code.
     */
    private void onCouponSelected(CouponAdapter adapter, int position) {
        coupon = adapter.getItem(position);
        sheetDialog.dismiss();
    }

    /**
     * Example: with coupon ABC already held, applying ABC keeps it along with its ref id. Applying
     * XYZ replaces it with a typed coupon whose ref id is empty. An empty field clears the coupon.
     */
    private void onCouponApplyClicked(EditText codeField, View view) {
        final String code = codeField.getText().toString();

        if (!code.isEmpty()) {
            if (coupon == null || !coupon.getCode().equals(code)) {
                coupon = new CouponAdapter.Coupon()
                        .setCode(codeField.getText().toString())
                        .setRefId("")
                        .setName("")
                        .setDescription("")
                        .setEnabled(true);
            }
        } else {
            coupon = null;
        }

        sheetDialog.dismiss();
    }

    /**
     * Same as setButtonHidden: true means the keyboard is open, and the button is hidden.
     */
    private static void setNextButtonHidden(FloatingActionButton button, boolean visible) {
        button.setVisibility(visible ? GONE : VISIBLE);
    }

    /**
     * Picks the step to show from the current state and always shows the sheet. Checks run in this
     * order: pending coupon; shipping voucher with no saved address; quantity out of range;
     * missing phone or customer id for a non-shipping voucher; missing address for a shipping
     * voucher. If none applies, the summary is shown.
     */
    public void showNextDialog() {
        if (couponDialogPending) {
            couponDialogPending = false;
            showCouponDialog();
        } else if (voucher.getShippingType() != 0 && DatabaseUtils.queryNumEntries(database, "shipping_address") == 0L) {
            showEmptyShippingDialog();
        } else {
            final int minQuantity = voucher.getMinQuantity();

            // The quantity step is skipped when the quantity is within range or the maximum is 1
            // or less. Example: min 1, max 10 and quantity 0 shows the quantity step; min 1, max 1
            // skips it, and requests then send 1.
            if (minQuantity <= quantity && quantity <= voucher.getMaxQuantity() || voucher.getMaxQuantity() <= 1) {
                // Reads as: either a required phone is empty or a customer id label exists with an
                // empty id, and, in both cases, the shipping type is 0.
                if ((phone.isEmpty() && product.isPhoneRequired() || product.getCustomerIdLabel() != null && customerId.isEmpty())
                        && voucher.getShippingType() == 0) {
                    showPhoneNumberDialog();
                } else if (voucher.getShippingType() != 0 && shippingAddress == null) {
                    showShippingAddressDialog();
                } else {
                    showOrderDetailsDialog();
                }
            } else {
                showQuantityDialog();
            }
        }

        // Every branch has set the content and the listeners on sheetDialog before this show.
        sheetDialog.show();
    }

    /**
     * Lets a host take over the flow's outcomes: the finished transaction, picking a phone or
     * customer id into a field, and error display.
     */
    public interface OrderListener {
        /**
         * Called with the transaction id and either the raw details response or null when none was
         * read.
         */
        void onTransactionFinished(int id, String data);

        void pickPhone(TextInputEditText field);

        void pickCustomerId(TextInputEditText field);

        void showError(String message);
    }

    /**
     * Row views for the address list, looked up once per holder.
     */
    static class ShippingAddressViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView receiverName;
        private final TextView receiverPhone;
        private final TextView address;

        ShippingAddressViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            receiverName = view.findViewById(R.id.shippingReceiver);
            receiverPhone = view.findViewById(R.id.shippingPhone);
            address = view.findViewById(R.id.shippingAddress);
        }
    }

    /**
     * Row views for the payment picker; the icon marks an unavailable method.
     */
    static class PaymentViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView paymentName;
        private final ImageView paymentIcon;

        PaymentViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            paymentName = view.findViewById(R.id.name);
            paymentIcon = view.findViewById(R.id.icon);
        }
    }

    /**
     * Row views for the courier picker: name, formatted estimation and cost string.
     */
    static class CourierViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView courierName;
        private final TextView courierEstimation;
        private final TextView courierCost;

        CourierViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            courierName = view.findViewById(R.id.name);
            courierEstimation = view.findViewById(R.id.estimation);
            courierCost = view.findViewById(R.id.cost);
        }
    }
}
