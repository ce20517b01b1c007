/*
 * Every screen passes through onCreate, which applies the saved night mode before the activity is
 * built and then sets `context` and `appPreferences` for subclasses. A field is filled by naming
 * it with setContactTarget and then calling openContactPicker: the config picks either the system
 * phone picker, whose result goes to onPhonePicked, or the cached list shown by showContacts,
 * which the permission launcher also calls. Both paths normalise the chosen number into the same
 * shared target. startOrder runs an OrderFlow whose pick requests use this picker and whose
 * finished order opens TransactionDetailsActivity.
 */
package com.w38s;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.textfield.TextInputEditText;
import com.onyizreload.w38s.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.ErrorDialog;
import app.dialog.OrderFlow;
import app.dialog.ThemedAlertBuilder;
import app.settings2.AppPreferences;
import app.settings2.Voucher;

/**
 * The base of every screen: the activity as `context`, the AppPreferences instance, the app font,
 * menu-item styling, phone normalising and the contact picker that fills a TextInputEditText.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Set in onCreate, so it is null until then; callbacks use it as the activity.
     */
    protected Context context;
    protected AppPreferences appPreferences;
    private Typeface appTypeface;
    private TextInputEditText contactTarget;
    /**
     * Both launchers are registered while fields initialise, before the activity starts, as the
     * Activity Result API requires. Once the permission dialog closes, showContacts runs whatever
     * the answer.
     */
    private final ActivityResultLauncher<String> contactPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> showContacts());
    private final ActivityResultLauncher<Intent> phonePicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onPhonePicked(result.getData()));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme picked in the settings ("app_theme_id": 0 system, 1 light, 2 dark) holds on every start
        int themeId = AppPreferences.getInstance(this).getPrefs().getInt("app_theme_id", 0);
        // 2 maps to night, 1 to day, and 0 or any other value follows the system. It is set before
        // super.onCreate so this screen is created in that mode.
        AppCompatDelegate.setDefaultNightMode(themeId == 2 ? AppCompatDelegate.MODE_NIGHT_YES
                : themeId == 1 ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        super.onCreate(savedInstanceState);
        context = this;
        appPreferences = AppPreferences.getInstance(this);
    }

    public Typeface getAppTypeface() {
        // Loaded once per activity from the asset named by R.string.font, then reused.
        if (appTypeface == null) {
            appTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.font));
        }
        return appTypeface;
    }

    /** Sets a menu item's title in the app font. */
    public void setupMenuItem(MenuItem item) {
        SpannableString title = new SpannableString(item.getTitle());
        // The span covers the whole title.
        title.setSpan(new TypefaceSpan(getAppTypeface()), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(title);
    }

    // Keeps digits and dots only and turns a leading "628" into the local "08" form
    public String normalizePhone(String phone) {
        if (!phone.isEmpty()) {
            // For example, "+62 812-3456" becomes "628123456" and then "08123456". An empty string
            // comes back unchanged.
            phone = phone.replaceAll("[^\\d.]", "");
            if (phone.length() >= 3 && phone.startsWith("628")) {
                phone = "08" + phone.substring(3);
            }
        }
        return phone;
    }

    /** The field that the contact picker fills. */
    public void setContactTarget(TextInputEditText target) {
        // Only one target is kept, so each call replaces the last one; a later pick result fills
        // whichever field was set most recently.
        contactTarget = target;
    }

    /**
     * With the config's custom_contact_list on, lists the contacts that W38sService cached in the
     * "contact_list" pref (a JSON array of {name, phone}), asking the permission first; otherwise
     * opens the phone's own picker for a phone number. The one picked fills the target field.
     */
    public void openContactPicker() {
        // A missing config value counts as false, which opens the system picker.
        if (!(boolean) appPreferences.getConfigValue("custom_contact_list", false)) {
            phonePicker.launch(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
        } else if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            contactPermission.launch(Manifest.permission.READ_CONTACTS);
        } else {
            showContacts();
        }
    }

    private void onPhonePicked(Intent data) {
        // A cancelled pick returns no data, and without a target there is nothing to fill, so both
        // cases do nothing.
        if (data == null || data.getData() == null || contactTarget == null) return;
        // try-with-resources closes the cursor and skips a null one; only the first row's number
        // is used.
        try (Cursor cursor = getContentResolver().query(data.getData(),
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) contactTarget.setText(normalizePhone(cursor.getString(0)));
        }
    }

    private void showContacts() {
        JSONArray list;
        try {
            // A malformed cached list is read as empty, so the dialog shows the no_contacts
            // message.
            list = new JSONArray(appPreferences.getPrefs().getString("contact_list", "[]"));
        } catch (JSONException e) {
            list = new JSONArray();
        }
        String[] labels = new String[list.length()];
        String[] phones = new String[list.length()];
        for (int i = 0; i < list.length(); i++) {
            JSONObject contact = list.optJSONObject(i);
            phones[i] = contact.optString("phone");
            // Each item shows the name with the phone on a second line; phones keeps the same
            // order, so the tapped index finds its number.
            labels[i] = contact.optString("name") + "\n" + phones[i];
        }
        new ThemedAlertBuilder(this)
                .setTitle(getString(R.string.select_contact))
                .setMessage(labels.length == 0 ? getString(R.string.no_contacts) : null)
                .setItems(labels, (dialog, which) -> {
                    if (contactTarget != null) contactTarget.setText(normalizePhone(phones[which]));
                })
                .show();
    }

    /** Buys the voucher through OrderFlow; a finished order opens its transaction details. */
    protected void startOrder(Voucher voucher, String phone, String customerId) {
        // Both pick callbacks route to the same contact picker; only the target field differs.
        OrderFlow orderFlow = new OrderFlow(this);
        orderFlow.setVoucher(voucher);
        orderFlow.setPhone(phone);
        orderFlow.setCustomerId(customerId);
        orderFlow.setListener(new OrderFlow.OrderListener() {
            @Override
            public void onTransactionFinished(int transactionId, String target) {
                // The transaction id goes under "id" and the target, when present, under "data".
                // finish() closes this screen, so Back does not return to it.
                Intent intent = new Intent(context, TransactionDetailsActivity.class);
                intent.putExtra("id", transactionId);
                if (target != null) intent.putExtra("data", target);
                startActivity(intent);
                finish();
            }

            @Override
            public void pickPhone(TextInputEditText inputEditText) {
                setContactTarget(inputEditText);
                openContactPicker();
            }

            @Override
            public void pickCustomerId(TextInputEditText inputEditText) {
                setContactTarget(inputEditText);
                openContactPicker();
            }

            @Override
            public void showError(String message) {
                ErrorDialog.showError(context, message, false);
            }
        });
        // Starts the dialogs; the listener has to be set before this call.
        orderFlow.showNextDialog();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Does nothing when no view has focus.
        if (getCurrentFocus() != null) imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    public void clearTextInput(TextInputEditText input) {
        input.setText("");
    }
}
