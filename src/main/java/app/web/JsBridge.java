/*
 * Exposes native actions to JavaScript running in a WebView: opening app screens with ids passed
 * as intent extras, opening links, showing toasts, alerts and bottom sheets, reporting app and
 * location values, and reading saved favorites from the local database. WebView calls bridge
 * methods on a background thread, so the three-argument showAlert and showBottomSheetDialog post
 * their view work to the UI thread through runOnUiThread. The bridge keeps only the activity and
 * the AppPreferences instance taken in the constructor. getFavorites opens and closes its own
 * database connection on each call.
 */
package app.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.onyizreload.w38s.R;
import com.w38s.BlogSinglePostActivity;
import com.w38s.DepositDetailsActivity;
import com.w38s.ExitActivity;
import com.w38s.LoginActivity;
import com.w38s.OrderActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.TransactionDetailsActivity;

import app.dialog.ThemedAlertBuilder;
import app.util.DatabaseHelper;

import org.json.JSONArray;

import app.settings2.AppPreferences;

// JavaScript ↔ Native Android bridge.
// Methods annotated with @JavascriptInterface are callable from JavaScript.

public class JsBridge {

    /**
     * Context for every intent, dialog, toast and database helper the bridge creates; screens
     * started here open on top of this activity.
     */
    private final Activity      activity;
    /**
     * Used for link opening and HTML loading; the dark mode and location getters fetch the
     * instance again through getInstance.
     */
    private final AppPreferences preferences;

    public JsBridge(Activity activity) {
        this.activity    = activity;
        this.preferences = AppPreferences.getInstance(activity);
    }

    // ── Purchase / Navigation ─────────────────────────────────────────────────

    @JavascriptInterface
    public void productDetailsPage(int voucherId) {
        // Each detail screen receives its id as an int extra under the key "id"; the WebView
        // bridge converts the JavaScript number argument to int.
        Intent intent = new Intent(activity, ProductDetailsActivity.class);
        intent.putExtra("id", voucherId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void blogSinglePostPage(int postId) {
        Intent intent = new Intent(activity, BlogSinglePostActivity.class);
        intent.putExtra("id", postId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void depositDetailsPage(int depositId) {
        Intent intent = new Intent(activity, DepositDetailsActivity.class);
        intent.putExtra("id", depositId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void transactionDetailsPage(int orderId) {
        Intent intent = new Intent(activity, TransactionDetailsActivity.class);
        intent.putExtra("id", orderId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void loginPage() {
        // Starts the login screen with no extras.
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Opens the order page. The overloads add the optional provider id,
     * phone and customer id extras.
     */
    @JavascriptInterface
    public void orderPage(String productId) {
        // The WebView bridge picks among these overloads by the number of arguments JavaScript
        // passes. product_id and phone are String extras, provider_id is an int extra, and
        // customer_id is a String extra.
        Intent intent = new Intent(activity, OrderActivity.class);
        intent.putExtra("product_id", productId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void orderPage(String productId, int providerId) {
        Intent intent = new Intent(activity, OrderActivity.class);
        intent.putExtra("product_id",  productId);
        intent.putExtra("provider_id", providerId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void orderPage(String productId, int providerId, String phone) {
        Intent intent = new Intent(activity, OrderActivity.class);
        intent.putExtra("product_id",  productId);
        intent.putExtra("provider_id", providerId);
        intent.putExtra("phone",       phone);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void orderPage(String productId, int providerId, String phone, String customerId) {
        Intent intent = new Intent(activity, OrderActivity.class);
        intent.putExtra("product_id",  productId);
        intent.putExtra("provider_id", providerId);
        intent.putExtra("phone",       phone);
        intent.putExtra("customer_id", customerId);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void openURL(String url) {
        // The URL is first resolved by toAbsoluteUrl, so pages may pass relative paths, and the
        // result goes to openLink.
        preferences.openLink(preferences.toAbsoluteUrl(url));
    }

    // ── UI ────────────────────────────────────────────────────────────────────

    @JavascriptInterface
    public void showToast(String type, String message) {
        // Any unrecognised type string, including an empty one, falls to TYPE_DEFAULT, which shows
        // the toast without an icon.
        int toastType;
        switch (type) {
            case "success": toastType = ToastHelper.TYPE_SUCCESS; break;
            case "error":   toastType = ToastHelper.TYPE_ERROR;   break;
            case "warning": toastType = ToastHelper.TYPE_WARNING; break;
            case "info":    toastType = ToastHelper.TYPE_INFO;    break;
            default:        toastType = ToastHelper.TYPE_DEFAULT; break;
        }
        ToastHelper.makeCustomToast(activity, message,
            Toast.LENGTH_SHORT, toastType).show();
    }

    @JavascriptInterface
    public void showAlert(String message, String title) {
        // setCancelable(false) stops back presses and outside touches from closing the alert,
        // leaving the neutral button as the way out.
        new ThemedAlertBuilder(activity)
            .setMessage(message)
            .setCancelable(false)
            .setTitle(title)
            .setNeutralButtonById(R.string.close,
                (dialog, which) -> onAlertOk(dialog, which))
            .show();
    }

    @JavascriptInterface
    public void showAlert(String type, String message, String style) {
        // Posted to the UI thread because the dialog inflates views; type becomes the title text
        // and style picks the header colour and icon.
        activity.runOnUiThread(() ->
            showTypedDialog(type, style, message));
    }

    @JavascriptInterface
    public void showBottomSheetDialog(String title, String contentUrl) {
        // Defaults cancelable to true, so the sheet dismisses normally and its close button just
        // dismisses it.
        showBottomSheetDialog(title, contentUrl, true);
    }

    @JavascriptInterface
    public void showBottomSheetDialog(String title, String contentUrl,
                                      boolean cancelable) {
        activity.runOnUiThread(() ->
            displayBottomSheet(title, contentUrl, cancelable));
    }

    // ── App info ──────────────────────────────────────────────────────────────

    @JavascriptInterface
    public String getAppVersionName() {
        // The three app-info getters return constants written here rather than querying the
        // package manager, so their values stay fixed whatever build is installed.
        return "22.11.11";
    }

    @JavascriptInterface
    public int getAppVersionCode() {
        return 221111;
    }

    @JavascriptInterface
    public String getAppPackageName() {
        return "com.example.topup";
    }

    @JavascriptInterface
    public boolean isDarkMode() {
        return AppPreferences.getInstance(activity).isDarkTheme();
    }

    @JavascriptInterface
    public String getLatitude() {
        // Returns the coordinates stored as strings in the shared preferences, or an empty string
        // when none has been saved.
        return AppPreferences.getInstance(activity).getPrefs()
            .getString("latitude", "");
    }

    @JavascriptInterface
    public String getLongitude() {
        return AppPreferences.getInstance(activity).getPrefs()
            .getString("longitude", "");
    }

    // ── Favorites ─────────────────────────────────────────────────────────────

    /**
     * Returns a JSON array string of all saved favorite voucher IDs.
     */
    @JavascriptInterface
    @SuppressLint("Range")
    public String getFavorites() {
        JSONArray favoritesArray = new JSONArray();
        DatabaseHelper databaseHelper =
            new DatabaseHelper(activity);
        SQLiteDatabase database =
            databaseHelper.getReadableDatabase();

        // Rows are sorted by last_order ascending, then by id descending among equal last_order
        // values. For example, vouchers 7 with last_order 1 and 3 with last_order 2 give "[7,3]".
        Cursor cursor = database.rawQuery(
            "select * from favorites order by last_order, id desc", null);

        // With no rows the count is 0, so the loop never reads the cursor even though moveToFirst
        // fails.
        int count = cursor.getCount();
        cursor.moveToFirst();

        for (int i = 0; i < count; i++) {
            // The Range suppression on this method covers this getColumnIndex call, whose result
            // lint cannot prove non-negative.
            favoritesArray.put(cursor.getInt(
                cursor.getColumnIndex("voucher_id")));
            cursor.moveToNext();
        }

        // Both the cursor and the database are closed before returning, so each call releases the
        // connection it opened.
        cursor.close();
        database.close();
        return favoritesArray.toString();
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private void showTypedDialog(String type, String style, String message) {
        // Reuses the error layout for every style; its own footer and button are hidden because
        // the builder adds the close button.
        View dialogLayout = View.inflate(activity, R.layout.dialog_error, null);
        RelativeLayout header  = dialogLayout.findViewById(R.id.header);
        TextView       titleTv = dialogLayout.findViewById(R.id.title);
        ImageView      icon    = dialogLayout.findViewById(R.id.icon);

        titleTv.setText(type);
        dialogLayout.findViewById(R.id.footer).setVisibility(View.GONE);

        // Any style other than success, warning or error, including an empty string, gets the info
        // colour and icon.
        switch (style) {
            case "success":
                header.setBackgroundColor(activity.getResources().getColor(R.color.success));
                icon.setImageResource(R.drawable.ic_check_black_24dp);
                break;
            case "warning":
                header.setBackgroundColor(activity.getResources().getColor(R.color.warning));
                icon.setImageResource(R.drawable.ic_warning_black_24dp);
                break;
            case "error":
                header.setBackgroundColor(activity.getResources().getColor(R.color.danger));
                icon.setImageResource(R.drawable.ic_close_black_24dp);
                break;
            default:
                header.setBackgroundColor(activity.getResources().getColor(R.color.info));
                icon.setImageResource(R.drawable.ic_info_outline_black_24dp);
                break;
        }

        ((TextView) dialogLayout.findViewById(R.id.message)).setText(message);
        dialogLayout.findViewById(R.id.button).setVisibility(View.GONE);

        new ThemedAlertBuilder(activity)
            .setView(dialogLayout)
            .setCancelable(false)
            .setNeutralButtonById(R.string.close,
                (dialog, which) -> onDialogOk(dialog, which))
            .show();
    }

    private void displayBottomSheet(String title, String contentUrl,
                                    boolean cancelable) {
        View sheetView = View.inflate(activity,
            R.layout.webapp_bottomsheetdialog, null);

        ImageButton closeBtn = sheetView.findViewById(R.id.close);
        TextView    titleTv  = sheetView.findViewById(R.id.title);
        titleTv.setText(title);

        WebView sheetWebView = sheetView.findViewById(R.id.webView);
        // Only navigation started from inside the page passes through this hook, so content loaded
        // by loadHtmlContent still appears while tapped links do nothing.
        sheetWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true; // block navigation away from the loaded content
            }
        });

        preferences.loadHtmlContent(activity, sheetWebView, contentUrl);

        BottomSheetDialog sheetDialog = new BottomSheetDialog(activity);
        sheetDialog.setCancelable(cancelable);
        sheetDialog.setContentView(sheetView);

        // The peek height is set in the show listener so it uses the sheet view's height at that
        // point; design_bottom_sheet is the Material container that holds the content.
        sheetDialog.setOnShowListener(dialog -> {
            FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet)
                    .setPeekHeight(sheetView.getHeight());
            }
            // With cancelable false, back presses and outside taps are already disabled, so
            // tapping close calls ExitActivity.exit with the activity instead of dismissing the
            // sheet.
            closeBtn.setOnClickListener(v -> {
                if (cancelable) {
                    sheetDialog.dismiss();
                } else {
                    ExitActivity.exit(activity);
                }
            });
        });

        sheetDialog.show();
    }

    /**
     * The neutral buttons' click handlers do nothing of their own.
     */
    private static void onDialogOk(DialogInterface dialog, int which) {
        // no-op
    }

    private static void onAlertOk(DialogInterface dialog, int which) {
        // no-op
    }
}
