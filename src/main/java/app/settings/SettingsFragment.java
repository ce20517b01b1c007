/*
 * Builds a settings screen from a JSON array that sets the order of its categories. String entries
 * name the built-in display, PIN, print and security categories, and object entries describe
 * server-defined categories whose items become link, list, switch, checkbox, drop-down, edit-text
 * or multi-select preferences. If the order or the account is missing, onCreatePreferences first
 * fetches both from the API and then calls buildScreen. Each server-defined item's change listener
 * updates its own widget, may ask for a PIN in a bottom sheet, and sends the value through
 * saveSetting. The three security fields are shared state, because each security change sends all
 * of them in one request.
 */
package app.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;
import com.onyizreload.w38s.R;
import com.w38s.HomeActivity;
import com.w38s.settings.EditPinActivity;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.utils.ImagePreference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import loading.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings2.Account;
import app.settings2.AppPreferences;

import util.StringUtils;

import app.web.ApiClient;
import app.web.ToastHelper;

/**
 * Keeps no view state of its own between builds: buildScreen clears the preference screen and
 * rebuilds it from screenOrder and account each time, so those two fields decide everything that
 * is shown.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Used as the Context for every preference, dialog and intent, and cast to AppCompatActivity
     * in onThemeChanged, so it must be an AppCompatActivity.
     */
    Activity activity;
    /**
     * Source of shared preferences, host name, config values, request parameters and API URLs for
     * every request this fragment sends.
     */
    AppPreferences appSettings;
    /**
     * May be null, either when passed in or when fetching it fails; addSecurityCategory then shows
     * only the password entry.
     */
    Account account;
    ApiClient apiClient;
    /**
     * These three fields mirror the account's security settings, and updateSecuritySettings sends
     * all three together, so each must hold its current value before any one of them is changed.
     */
    String otpMethod;
    boolean loginNotify, orderVerify;
    /**
     * Stays null when the constructor argument is null or malformed. It is replaced by server
     * results in fetchAccountSettings and saveSetting, and buildScreen falls back to a default
     * order while it is null.
     */
    JSONArray screenOrder;
    /**
     * Assigned in addPrintCategory and updated by onLogoPicked; the picker is only launched from
     * this preference, so it exists whenever a picked image arrives.
     */
    ImagePreference logoPreference;
    /**
     * Registered in onCreatePreferences and launched from the logo preference with an image MIME
     * filter; the picked Uri goes to onLogoPicked.
     */
    ActivityResultLauncher<String> imagePicker;
    /**
     * Shared by the print header and footer edit texts through bindPreferenceValue; it only
     * updates summaries and always lets the framework store the value.
     */
    Preference.OnPreferenceChangeListener changeListener = (preference, value) -> applyPreferenceValue(preference, value);
    /**
     * Receives the sheet itself, so the code handling the PIN is the one that dismisses it.
     */
    interface PinCallback { void onPinEntered(BottomSheetDialog dialog, String pin); }

    /**
     * The screen-order argument is JSON text. A parse failure is only logged and leaves
     * screenOrder null, which makes onCreatePreferences fetch the order from the server instead.
     */
    public SettingsFragment(Activity activity, Account account, String screenOrder) {
        this.activity = activity;
        this.appSettings = AppPreferences.getInstance(activity);
        this.apiClient = new ApiClient(activity);
        this.account = account;
        // A null order skips parsing, so screenOrder stays null here as well.
        if (screenOrder != null) {
            try {
                this.screenOrder = new JSONArray(screenOrder);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Waits 200 ms on the calling thread's looper, then dismisses the PIN sheet and saves. The
     * drop-down, edit-text, list, multi-select and switch variants below follow the same pattern.
     */
    private void postCheckBoxSave(CheckBoxPreference preference, String key, JSONObject jsonObject, Object value, boolean refreshOnChange, BottomSheetDialog dialog, String pin) {
        new Handler().postDelayed(() -> saveCheckBoxAfterPin(dialog, preference, key, jsonObject, value, pin, refreshOnChange), 200L);
    }

    /**
     * pinVerification asks for the PIN before saving, and refreshOnChange means the screen is
     * rebuilt after a successful save. Returning false stops the framework from persisting the
     * value. The checkbox is set by hand, and the server's answer decides whether it stays.
     */
    private boolean onCheckBoxChanged(CheckBoxPreference preference, boolean pinVerification, JSONObject jsonObject, String key, boolean refreshOnChange, Preference preference1, Object value) {
        // The widget is updated here by hand because this listener returns false, which stops the
        // framework from applying and storing the value itself.
        preference.setChecked((Boolean) value);
        if (pinVerification) {
            // If the PIN sheet is cancelled, the widget goes back to the definition's default
            // through applyPreferenceDefaults, and nothing is sent.
            showPinDialog(preference, jsonObject, (dialog, pin) -> postCheckBoxSave(preference, key, jsonObject, value, refreshOnChange, dialog, pin));
        } else {
            // Without PIN verification, an empty PIN string goes to the server.
            saveSetting(preference, key, jsonObject, value.toString(), "", refreshOnChange);
        }
        // A false return means the checked state is never written under the "custom_set_" key by
        // the framework; the server response decides what happens next.
        return false;
    }

    /**
     * Compares the chosen value with the three localized theme labels. A value that matches none
     * of them stores nothing and leaves night mode as it is, but the activity is still restarted.
     */
    private boolean onThemeChanged(Preference preference, Object o) {
        if (o.toString().equals(getString(R.string.default_system))) {
            // The stored id is the index that addDisplayCategory uses into the theme names:
            // choosing the dark label stores 2, so the next build shows themeNames[2] as the
            // summary and selected entry.
            appSettings.getPrefs().edit().putInt("app_theme_id", 0).putBoolean("disabled_restart", true).apply();
            // "System default" follows the system's night mode (the activity's own configuration
            // already shows the app's current mode, so it can't tell the system's).
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else if (o.toString().equals(getString(R.string.light))) {
            appSettings.getPrefs().edit().putInt("app_theme_id", 1).putBoolean("disabled_restart", true).apply();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (o.toString().equals(getString(R.string.dark))) {
            appSettings.getPrefs().edit().putInt("app_theme_id", 2).putBoolean("disabled_restart", true).apply();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        ((AppCompatActivity) activity).getDelegate().applyDayNight();
        // Restarts HomeActivity in a fresh task. Together, CLEAR_TASK and NEW_TASK remove every
        // activity of the old task, so the whole back stack is recreated under the new theme.
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // Finishes this activity explicitly as well as clearing the task.
        activity.finish();
        // The "disabled_restart" flag is true only from the theme write above until this point,
        // after the restart has been requested.
        appSettings.getPrefs().edit().remove("disabled_restart").apply();
        // Returns false, so "app_theme_name" itself is never stored; the theme lives only in
        // "app_theme_id".
        return false;
    }

    /**
     * Runs on every tap and deletes anything stored under this preference's key. The value shown
     * comes from the widget and the server, not from shared preferences. Returning false leaves
     * the rest of the click handling in place.
     */
    private boolean clearDropDownValue(DropDownPreference preference, Preference preference1) {
        appSettings.getPrefs().edit().remove(preference.getKey()).apply();
        return false;
    }

    /**
     * Dismisses the sheet and sends the value together with the PIN the user typed.
     */
    private void saveDropDownAfterPin(BottomSheetDialog dialog, Preference preference, String key, JSONObject jsonObject, Object value, String pin, boolean refreshOnChange) {
        dialog.dismiss();
        saveSetting(preference, key, jsonObject, value.toString(), pin, refreshOnChange);
    }

    private void postDropDownSave(Preference preference, String key, JSONObject jsonObject, Object value, boolean refreshOnChange, BottomSheetDialog dialog, String pin) {
        new Handler().postDelayed(() -> saveDropDownAfterPin(dialog, preference, key, jsonObject, value, pin, refreshOnChange), 200L);
    }

    /**
     * Same flow as the checkbox handler: set the widget, optionally verify the PIN, save, and
     * return false so the framework stores nothing.
     */
    private boolean onDropDownChanged(DropDownPreference preference, boolean pinVerification, JSONObject jsonObject, String key, boolean refreshOnChange, Preference preference1, Object value) {
        // The drop-down value is the entry value as a string; setValue also moves the visible
        // selection to it.
        preference.setValue(value.toString());
        if (pinVerification) {
            showPinDialog(preference, jsonObject, (dialog, pin) -> postDropDownSave(preference1, key, jsonObject, value, refreshOnChange, dialog, pin));
        } else {
            saveSetting(preference, key, jsonObject, value.toString(), "", refreshOnChange);
        }
        return false;
    }

    /**
     * Clears any text the framework stored under this key, so the widget's text comes from the
     * definition's default and later edits.
     */
    private boolean clearEditTextValue(EditTextPreference preference, Preference preference1) {
        appSettings.getPrefs().edit().remove(preference.getKey()).apply();
        return false;
    }

    private void saveEditTextAfterPin(BottomSheetDialog dialog, EditTextPreference preference, String key, JSONObject jsonObject, Object value, String pin, boolean refreshOnChange) {
        dialog.dismiss();
        saveSetting(preference, key, jsonObject, value.toString(), pin, refreshOnChange);
    }

    private void postEditTextSave(EditTextPreference preference, String key, JSONObject jsonObject, Object value, boolean refreshOnChange, BottomSheetDialog dialog, String pin) {
        new Handler().postDelayed(() -> saveEditTextAfterPin(dialog, preference, key, jsonObject, value, pin, refreshOnChange), 200L);
    }

    /**
     * The typed text is set on the widget first, so it shows at once even while the PIN sheet is
     * open or the request is running.
     */
    private boolean onEditTextChanged(EditTextPreference preference, boolean pinVerification, JSONObject jsonObject, String key, boolean refreshOnChange, Preference preference1, Object value) {
        preference.setText(value.toString());
        if (pinVerification) {
            showPinDialog(preference, jsonObject, (dialog, pin) -> postEditTextSave(preference, key, jsonObject, value, refreshOnChange, dialog, pin));
        } else {
            saveSetting(preference, key, jsonObject, value.toString(), "", refreshOnChange);
        }
        return false;
    }

    /**
     * Removes the stored list value on each tap.
     */
    private boolean clearListValue(ListPreference preference, Preference preference1) {
        appSettings.getPrefs().edit().remove(preference.getKey()).apply();
        return false;
    }

    private void saveListAfterPin(BottomSheetDialog dialog, ListPreference preference, String key, JSONObject jsonObject, Object value, String pin, boolean refreshOnChange) {
        dialog.dismiss();
        saveSetting(preference, key, jsonObject, value.toString(), pin, refreshOnChange);
    }

    private void postListSave(ListPreference preference, String key, JSONObject jsonObject, Object value, boolean refreshOnChange, BottomSheetDialog dialog, String pin) {
        new Handler().postDelayed(() -> saveListAfterPin(dialog, preference, key, jsonObject, value, pin, refreshOnChange), 200L);
    }

    /**
     * Same flow as the other server-defined types; the list's selected entry changes at once, and
     * a failed server check restores the default.
     */
    private boolean onListChanged(ListPreference preference, boolean pinVerification, JSONObject jsonObject, String key, boolean refreshOnChange, Preference preference1, Object value) {
        preference.setValue(value.toString());
        if (pinVerification) {
            showPinDialog(preference, jsonObject, (dialog, pin) -> postListSave(preference, key, jsonObject, value, refreshOnChange, dialog, pin));
        } else {
            saveSetting(preference, key, jsonObject, value.toString(), "", refreshOnChange);
        }
        return false;
    }

    /**
     * Removes the stored selection set on each tap.
     */
    private boolean clearMultiSelectValue(MultiSelectListPreference preference, Preference preference1) {
        appSettings.getPrefs().edit().remove(preference.getKey()).apply();
        return false;
    }

    /**
     * Joins the selected values with commas, the same format that applyPreferenceDefaults splits
     * when it reads a multi-select default.
     */
    private void saveMultiSelectAfterPin(BottomSheetDialog dialog, MultiSelectListPreference preference, String key, JSONObject jsonObject, String[] values, String pin, boolean refreshOnChange) {
        dialog.dismiss();
        saveSetting(preference, key, jsonObject, StringUtils.join(values, ","), pin, refreshOnChange);
    }

    private void postMultiSelectSave(MultiSelectListPreference preference, String key, JSONObject jsonObject, String[] values, boolean refreshOnChange, BottomSheetDialog dialog, String pin) {
        new Handler().postDelayed(() -> saveMultiSelectAfterPin(dialog, preference, key, jsonObject, values, pin, refreshOnChange), 200L);
    }

    /**
     * The framework passes a Set<String> for multi-select preferences, so the cast matches what
     * the framework delivers.
     */
    private boolean onMultiSelectChanged(MultiSelectListPreference preference, boolean pinVerification, JSONObject jsonObject, String key, boolean refreshOnChange, Preference preference1, Object value) {
        Set<String> values = (Set<String>) value;
        preference.setValues(values);
        // Copies the set into an array for joining, in the set's iteration order. For the
        // selection {"a","b"}, the string sent is "a,b" or "b,a", depending on that order.
        String[] stringValues = new String[values.size()];
        int index = 0;
        for (String selected : values) stringValues[index++] = selected;
        if (pinVerification) {
            showPinDialog(preference, jsonObject, (dialog, pin) -> postMultiSelectSave(preference, key, jsonObject, stringValues, refreshOnChange, dialog, pin));
        } else {
            // Without PIN verification, the joined values go out at once with an empty PIN.
            saveSetting(preference, key, jsonObject, StringUtils.join(stringValues, ","), "", refreshOnChange);
        }
        return false;
    }

    // Shows the chosen entry (lists) or the text (edit texts) as the summary
    private static boolean applyPreferenceValue(Preference preference, Object o) {
        // For a ListPreference, the summary becomes the label of the matching entry. For example,
        // value "58mm" at index 0 shows getEntries()[0], and a value that matches no entry gives
        // index -1 and an empty summary.
        String stringValue = o.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);
            stringValue = index >= 0 ? listPreference.getEntries()[index].toString() : "";
        } else if (!(preference instanceof EditTextPreference)) {
            // Preferences that are neither lists nor edit texts keep their summary, but are still
            // allowed to store the value.
            return true;
        }
        preference.setSummary(stringValue);
        // Returning true lets the framework store the new value under the preference's key.
        return true;
    }

    /**
     * The content picker delivers null when the user backs out, so then nothing changes.
     */
    private void onLogoPicked(Uri uri) {
        if (uri != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                // The width-to-height ratio keeps the aspect when both copies are scaled to a
                // fixed width. For example, a 1000x500 image gives ratio 2.0, a 252x126 preview
                // and a 320x160 print copy.
                float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
                Bitmap previewBitmap = Bitmap.createScaledBitmap(bitmap, 252, Math.round(252.0f / ratio), false);
                Bitmap printBitmap = Bitmap.createScaledBitmap(bitmap, 320, Math.round(320.0f / ratio), false);
                // Only the 320-pixel print copy is stored, as Base64 PNG under "logo", and
                // "print_use_logo" is switched on in the same edit.
                appSettings.getPrefs().edit().putBoolean("print_use_logo", true).putString("logo", encodeBitmapPng(printBitmap)).apply();
                logoPreference.setLabel(SpannableString.valueOf(getString(R.string.used)), true);
                // The preview uses the smaller 252-pixel copy; it is only shown, never stored.
                logoPreference.setImage(previewBitmap, true);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Opens the app-PIN screen; returning false leaves the framework's own click handling in
     * place.
     */
    private boolean openPinAppSettings(final Preference preference) {
        activity.startActivity(new Intent(activity, PinAppActivity.class));
        return false;
    }

    /**
     * Opens the transaction-PIN screen in the same way.
     */
    private boolean openPinTrxSettings(final Preference preference) {
        activity.startActivity(new Intent(activity, PinTrxActivity.class));
        return false;
    }

    /**
     * Called by the completion listener once every cell of the PIN field is filled.
     */
    private static void notifyPinEntered(PinCallback callback, BottomSheetDialog dialog, String pin) { callback.onPinEntered(dialog, pin); }

    /**
     * Handles the keyboard's Done key, so a PIN shorter than the field's cell count can still be
     * submitted.
     */
    private static boolean onPinEditorAction(OtpView otpView, PinCallback callback, BottomSheetDialog dialog, TextView textView, int actionId, KeyEvent keyEvent) {
        // Done submits only once at least 4 digits are typed, even
        // when the field allows 6. The completion listener handles a full field.
        if (actionId != EditorInfo.IME_ACTION_DONE || otpView.getText() == null || otpView.getText().length() < 4) return false;
        // Returning true afterwards consumes the action, so the keyboard does not handle Done
        // itself.
        callback.onPinEntered(dialog, otpView.getText().toString());
        return true;
    }

    /**
     * The button's label tracks the state. While it reads "show", the digits are masked, and a tap
     * clears the masking character and switches the label to "hide".
     */
    private void toggleMaskVisibility(MaterialButton maskButton, OtpView otpView, View view) {
        if (maskButton.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
            otpView.setMaskingChar(null);
            maskButton.setText(R.string.hide);
        } else {
            // Puts the masking character back and resets the label, so the next tap shows the
            // digits again.
            otpView.setMaskingChar("\u25CF");
            maskButton.setText(R.string.show);
        }
    }

    /**
     * Because the change handler already put the new value on the widget, cancelling resets the
     * widget to the definition's default. Nothing is sent to the server.
     */
    private void onPinCancel(Preference preference, JSONObject jsonObject, BottomSheetDialog dialog, View view) {
        try {
            // Definition keys that are missing or of the wrong type only get logged; the sheet is
            // still dismissed.
            applyPreferenceDefaults(preference, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }

    /**
     * Resets the widget as on cancel, closes the sheet, then opens the PIN editing screen.
     */
    private void onForgotPin(Preference preference, JSONObject jsonObject, BottomSheetDialog dialog, View view) {
        try {
            applyPreferenceDefaults(preference, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.dismiss();
        startActivity(new Intent(activity, EditPinActivity.class));
    }

    /**
     * Runs once the sheet is shown and the content height is known. Setting the peek height to the
     * whole content height opens the sheet fully instead of half collapsed.
     */
    private static void setupPinSheet(View view, DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        if (dialog.getWindow() != null) {
            // Removes the dim behind the sheet and keeps the soft keyboard visible, with the
            // window resizing so the PIN field stays above it.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Opens the password screen; returning false leaves the framework's own click handling in
     * place.
     */
    private boolean openPasswordSettings(Preference preference) {
        activity.startActivity(new Intent(activity, PasswordActivity.class));
        return false;
    }

    /**
     * Removes the framework's stored OTP value on each tap; the field otpMethod holds the value
     * that counts.
     */
    private boolean clearOtpValue(ListPreference preference, Preference preference1) {
        appSettings.getPrefs().edit().remove(preference.getKey()).apply();
        return false;
    }

    /**
     * Updates the shared otpMethod field first, because updateSecuritySettings reads it together
     * with the other two security fields.
     */
    private boolean onOtpMethodChanged(ListPreference preference, String[] names, String[] values, Preference preference1, Object o) {
        otpMethod = o.toString();
        preference.setValue(otpMethod);
        // Finds the label by position in the parallel arrays: "sms" is at index 1 of the values,
        // so the summary becomes the SMS (or WhatsApp) label.
        preference.setSummary(names[Arrays.asList(values).indexOf(otpMethod)]);
        updateSecuritySettings(preference);
        // Returning false keeps the framework from storing "pref_otp"; the value goes only to the
        // server.
        return false;
    }

    private boolean clearLoginNotify(SwitchPreference preference, Preference preference1) {
        appSettings.getPrefs().edit().remove(preference.getKey()).apply();
        return false;
    }

    /**
     * The assignment inside setChecked updates the shared field and the widget in one step before
     * the request reads the field.
     */
    private boolean onLoginNotifyChanged(SwitchPreference preference, Preference preference1, Object o) {
        preference.setChecked(loginNotify = (Boolean) o);
        updateSecuritySettings(preference);
        return false;
    }

    private boolean clearOrderVerify(SwitchPreference preference, Preference preference1) {
        appSettings.getPrefs().edit().remove(preference.getKey()).apply();
        return false;
    }

    /**
     * Same as login notify, for the order-verification flag that is sent as "password_verify".
     */
    private boolean onOrderVerifyChanged(SwitchPreference preference, Preference preference1, Object o) {
        preference.setChecked(orderVerify = (Boolean) o);
        updateSecuritySettings(preference);
        return false;
    }

    /**
     * Removes the switch value the framework stored under its "custom_set_" key on each tap.
     */
    private boolean clearSwitchValue(SwitchPreference preference, Preference preference1) {
        appSettings.getPrefs().edit().remove(preference.getKey()).apply();
        return false;
    }

    private void saveSwitchAfterPin(BottomSheetDialog dialog, Preference preference, String key, JSONObject jsonObject, Object value, String pin, boolean refreshOnChange) {
        dialog.dismiss();
        saveSetting(preference, key, jsonObject, value.toString(), pin, refreshOnChange);
    }

    /**
     * The widget is passed in as preference1, which is the same switch the listener was set on.
     */
    private void postSwitchSave(Preference preference, String key, JSONObject jsonObject, Object value, boolean refreshOnChange, BottomSheetDialog dialog, String pin) {
        new Handler().postDelayed(() -> saveSwitchAfterPin(dialog, preference, key, jsonObject, value, pin, refreshOnChange), 200L);
    }

    /**
     * Sets the switch by hand and returns false, like the other server-defined types.
     */
    private boolean onSwitchChanged(SwitchPreference preference, boolean pinVerification, JSONObject jsonObject, String key, boolean refreshOnChange, Preference preference1, Object value) {
        preference.setChecked((Boolean) value);
        if (pinVerification) {
            showPinDialog(preference, jsonObject, (dialog, pin) -> postSwitchSave(preference1, key, jsonObject, value, refreshOnChange, dialog, pin));
        } else {
            saveSetting(preference, key, jsonObject, value.toString(), "", refreshOnChange);
        }
        return false;
    }

    /**
     * Hands the URL, taken from the definition's defaultValue, to AppPreferences to open.
     */
    private boolean openUrlPreference(String s, Preference preference) {
        appSettings.openLink(s);
        return false;
    }

    /**
     * A list with no items is not added at all, because it would have nothing to choose from.
     */
    private void addListPreference(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        if (jsonObject.getJSONArray("items").length() == 0) return;
        ListPreference preference = new ListPreference(activity);
        // The raw key is what the server receives. The stored key gets the "custom_set_" prefix,
        // the same one saveSetting removes after each response.
        String key = jsonObject.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(jsonObject.getString("title"));
        preference.setDialogTitle(preference.getTitle());
        // getString throws if "summary" is missing, and the JSONException goes up to buildScreen's
        // caller. An empty summary leaves the summary unset.
        if (!jsonObject.getString("summary").isEmpty()) preference.setSummary(jsonObject.getString("summary"));
        preference.setEnabled(jsonObject.getBoolean("enable"));
        // Entries and the default selection come from the definition before any listener is
        // attached, so setting them doesn't reach the change handler.
        applyPreferenceDefaults(preference, jsonObject);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(preference1 -> clearListValue(preference, preference1));
        // pinVerification decides whether the PIN sheet is
        // shown. "refreshOnChange" decides the rebuild after saving.
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refreshOnChange = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        // The listener captures the definition object, so a failed save or a cancelled PIN can
        // restore this item's default later.
        preference.setOnPreferenceChangeListener((preference1, value) -> onListChanged(preference, pinVerification, jsonObject, key, refreshOnChange, preference1, value));
        category.addPreference(preference);
    }

    /**
     * Attaches the summary listener and calls it once with the stored string, so the summary shows
     * the saved text as soon as the screen is built. A missing key gives "".
     */
    private void bindPreferenceValue(Preference preference) {
        preference.setOnPreferenceChangeListener(changeListener);
        changeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(activity).getString(preference.getKey(), ""));
    }

    /**
     * Unlike lists and drop-downs, a multi-select with no items is still added, with empty
     * entries.
     */
    private void addMultiSelectPreference(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        MultiSelectListPreference preference = new MultiSelectListPreference(activity);
        String key = jsonObject.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(jsonObject.getString("title"));
        preference.setDialogTitle(preference.getTitle());
        if (!jsonObject.getString("summary").isEmpty()) preference.setSummary(jsonObject.getString("summary"));
        preference.setEnabled(jsonObject.getBoolean("enable"));
        applyPreferenceDefaults(preference, jsonObject);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(preference1 -> clearMultiSelectValue(preference, preference1));
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refreshOnChange = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        preference.setOnPreferenceChangeListener((preference1, value) -> onMultiSelectChanged(preference, pinVerification, jsonObject, key, refreshOnChange, preference1, value));
        category.addPreference(preference);
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect. Base64.DEFAULT wraps the text
     * in lines, and whatever decodes "logo" has to accept that.
     */
    private String encodeBitmapPng(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Two plain entries that open separate screens for the transaction PIN and the app PIN;
     * nothing here is stored.
     */
    private void addPinCategory(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.pin);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        Preference pinTrxPref = new Preference(activity);
        pinTrxPref.setTitle(R.string.pin_trx);
        pinTrxPref.setIconSpaceReserved(false);
        pinTrxPref.setOnPreferenceClickListener(preference -> openPinTrxSettings(preference));
        category.addPreference(pinTrxPref);

        Preference pinAppPref = new Preference(activity);
        pinAppPref.setTitle(R.string.pin_app);
        pinAppPref.setIconSpaceReserved(false);
        pinAppPref.setOnPreferenceClickListener(preference -> openPinAppSettings(preference));
        category.addPreference(pinAppPref);
    }

    /**
     * The sheet reports the PIN to the callback in two ways: automatically when all cells are
     * filled, or through Done once at least 4 digits are typed.
     */
    private void showPinDialog(Preference preference, JSONObject jsonObject, PinCallback callback) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View dialogView = View.inflate(activity, R.layout.pin_view, null);
        dialogView.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.pin);
        TextView messageView = dialogView.findViewById(R.id.message);
        messageView.setText(R.string.please_verify_pin);
        messageView.setVisibility(View.VISIBLE);

        OtpView otpView = dialogView.findViewById(R.id.otp_view);
        // Autofill importance can only be set on API 26 and up.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        // The cell count is 6 for that host name. Otherwise it is the "max_pin_length" config
        // value, default 4, so an unconfigured app shows four cells.
        int pinLength = appSettings.getHost().equals("reseller.example") ? 6 : (int) appSettings.getConfigValue("max_pin_length", 4);
        otpView.setItemCount(pinLength);
        otpView.requestFocus();
        // Fires with the full PIN once every cell is filled; the callback dismisses the sheet and
        // saves.
        otpView.setOtpCompletionListener(otp -> notifyPinEntered(callback, dialog, otp));
        otpView.setOnEditorActionListener((v, actionId, event) -> onPinEditorAction(otpView, callback, dialog, v, actionId, event));

        MaterialButton maskButton = dialogView.findViewById(R.id.maskButton);
        maskButton.setOnClickListener(v -> toggleMaskVisibility(maskButton, otpView, v));

        MaterialButton cancelButton = dialogView.findViewById(R.id.close);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(v -> onPinCancel(preference, jsonObject, dialog, v));

        // Forgot PIN resets the widget and moves on to the PIN editing screen.
        dialogView.findViewById(R.id.forgot_pin).setOnClickListener(v -> onForgotPin(preference, jsonObject, dialog, v));

        // Back presses and taps outside don't close the sheet, so every exit goes through a PIN
        // entry, cancel, or forgot PIN, and cancel and forgot PIN both restore the widget's
        // default.
        dialog.setCancelable(false);
        dialog.setContentView(dialogView);
        // Sheet layout and window flags are applied once the dialog is shown, when the sheet view
        // exists.
        dialog.setOnShowListener(dialogInterface -> setupPinSheet(dialogView, dialogInterface));
        dialog.show();
    }

    /**
     * The checked state comes from the definition's defaultValue, and the change goes to the
     * server under the raw key.
     */
    private void addCheckBoxPreference(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        CheckBoxPreference preference = new CheckBoxPreference(activity);
        String key = jsonObject.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(jsonObject.getString("title"));
        preference.setEnabled(jsonObject.getBoolean("enable"));
        if (!jsonObject.getString("summary").isEmpty()) preference.setSummary(jsonObject.getString("summary"));
        applyPreferenceDefaults(preference, jsonObject);
        preference.setIconSpaceReserved(false);
        // Removes the stored checkbox value on each tap.
        preference.setOnPreferenceClickListener(preference1 -> clearCheckBoxValue(preference, preference1));
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refreshOnChange = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        preference.setOnPreferenceChangeListener((preference1, value) -> onCheckBoxChanged(preference, pinVerification, jsonObject, key, refreshOnChange, preference1, value));
        category.addPreference(preference);
    }

    /**
     * Unlike the server-defined items, these preferences are stored by the framework under their
     * plain keys ("print_size", "print_header", "print_footer", "print_show_form").
     */
    private void addPrintCategory(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.print_receipt);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        ListPreference paperSizePref = new ListPreference(activity);
        paperSizePref.setKey("print_size");
        paperSizePref.setTitle(R.string.paper_size);
        // Without a stored value the paper size is "58mm".
        String paperSize = appSettings.getPrefs().getString("print_size", "58mm");
        paperSizePref.setSummary(paperSize);
        paperSizePref.setEntries(appSettings.getPrinterPaperSizes());
        paperSizePref.setEntryValues(appSettings.getPrinterPaperSizes());
        paperSizePref.setDialogTitle(R.string.paper_size);
        // Only "58mm" selects the first entry; any other stored size selects index 1 of the
        // printer's size list.
        int selectedIndex = paperSize.equals("58mm") ? 0 : 1;
        paperSizePref.setValueIndex(selectedIndex);
        paperSizePref.setIconSpaceReserved(false);
        category.addPreference(paperSizePref);

        EditTextPreference headerPref = new EditTextPreference(activity);
        headerPref.setKey("print_header");
        headerPref.setTitle(R.string.header);
        headerPref.setDialogTitle(R.string.header);
        // The summary starts as the stored header, and bindPreferenceValue below sets it to the
        // same value and keeps it current after edits.
        headerPref.setSummary(appSettings.getPrefs().getString("print_header", ""));
        headerPref.setIconSpaceReserved(false);
        bindPreferenceValue(headerPref);
        category.addPreference(headerPref);

        EditTextPreference footerPref = new EditTextPreference(activity);
        footerPref.setKey("print_footer");
        footerPref.setDialogTitle(getString(R.string.footer));
        footerPref.setTitle(getString(R.string.footer));
        footerPref.setSummary(appSettings.getPrefs().getString("print_footer", ""));
        footerPref.setIconSpaceReserved(false);
        bindPreferenceValue(footerPref);
        category.addPreference(footerPref);

        SwitchPreferenceCompat showFormPref = new SwitchPreferenceCompat(activity);
        showFormPref.setKey("print_show_form");
        // The receipt settings form is shown by default until the user switches it off.
        showFormPref.setDefaultValue(true);
        showFormPref.setTitle(getString(R.string.show_settings));
        showFormPref.setSummary(getString(R.string.xyz_struk));
        showFormPref.setIconSpaceReserved(false);
        category.addPreference(showFormPref);

        logoPreference = new ImagePreference(activity);
        logoPreference.setTitle("Logo");
        logoPreference.setIconSpaceReserved(false);
        // The logo is loaded only if one was stored; otherwise the label and image are passed as
        // hidden with a null image.
        Bitmap logo = appSettings.getPrefs().contains("logo") ? appSettings.getLogo(0) : null;
        logoPreference.setLabel(SpannableString.valueOf(getString(R.string.used)), logo != null);
        logoPreference.setImage(logo, logo != null);
        // Returns true to mark the tap as handled; the chosen image comes back through imagePicker
        // to onLogoPicked.
        logoPreference.setOnPreferenceClickListener(preference -> {
            imagePicker.launch("image/*");
            return true;
        });
        category.addPreference(logoPreference);
    }

    /**
     * A single list for choosing the theme, with entries and values both set to the localized
     * theme names.
     */
    private void addDisplayCategory(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.display);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        String[] themeNames = appSettings.getThemeNames();
        // The stored id is 0, 1 or 2, as written by onThemeChanged; 0 is the default.
        int themeId = appSettings.getPrefs().getInt("app_theme_id", 0);

        ListPreference themePref = new ListPreference(activity);
        themePref.setKey("app_theme_name");
        themePref.setTitle(R.string.theme);
        themePref.setDialogTitle(R.string.theme);
        themePref.setIconSpaceReserved(false);
        // An id past the end of the names array falls back to the first name. For example, a
        // stored 5 with three names shows themeNames[0].
        themePref.setSummary(themeId < themeNames.length ? themeNames[themeId] : themeNames[0]);
        themePref.setEntries(themeNames);
        themePref.setEntryValues(themeNames);
        // The selected index uses the same bound, so the summary and the selection always agree.
        themePref.setValueIndex(themeId < themeNames.length ? themeId : 0);
        themePref.setOnPreferenceChangeListener((preference, value) -> onThemeChanged(preference, value));
        category.addPreference(themePref);
    }

    /**
     * The preference is disabled during the request and re-enabled by both callbacks, so no second
     * change can start until this one finishes.
     */
    private void updateSecuritySettings(Preference preference) {
        preference.setEnabled(false);
        Map<String, String> params = appSettings.buildRequestParams();
        // All three security values go out together. Login notify is encoded as "1"/"0" and order
        // verification as "yes"/"no".
        params.put("otp", otpMethod);
        params.put("login_notify", loginNotify ? "1" : "0");
        params.put("password_verify", orderVerify ? "yes" : "no");
        apiClient.fetch(appSettings.buildApiUrl("update-security"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String response) {
                // On error only a toast is shown; the field and the widget keep the value the user
                // chose.
                preference.setEnabled(true);
                ToastHelper.makeCustomToast(getContext(), response, Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                preference.setEnabled(true);
                try {
                    JSONObject json = new JSONObject(response);
                    // A response with success false shows the server's message; a successful one
                    // shows nothing.
                    if (!json.getBoolean("success")) {
                        ToastHelper.makeCustomToast(getContext(), json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastHelper.makeCustomToast(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                }
            }
        });
    }

    /**
     * A drop-down with no items is skipped, as for lists.
     */
    private void addDropDownPreference(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        if (jsonObject.getJSONArray("items").length() == 0) return;
        DropDownPreference preference = new DropDownPreference(activity);
        String key = jsonObject.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(jsonObject.getString("title"));
        preference.setDialogTitle(preference.getTitle());
        if (!jsonObject.getString("summary").isEmpty()) preference.setSummary(jsonObject.getString("summary"));
        preference.setEnabled(jsonObject.getBoolean("enable"));
        // applyPreferenceDefaults checks DropDownPreference before ListPreference, so this gets
        // its entries through the drop-down branch.
        applyPreferenceDefaults(preference, jsonObject);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(preference1 -> clearDropDownValue(preference, preference1));
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refreshOnChange = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        preference.setOnPreferenceChangeListener((preference1, value) -> onDropDownChanged(preference, pinVerification, jsonObject, key, refreshOnChange, preference1, value));
        category.addPreference(preference);
    }

    /**
     * The password entry is always shown. The OTP and switch entries need the account, because
     * their starting values come from its security settings.
     */
    private void addSecurityCategory(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.security);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        Preference passwordPref = new Preference(activity);
        passwordPref.setTitle(R.string.password);
        passwordPref.setIconSpaceReserved(false);
        passwordPref.setOnPreferenceClickListener(preference -> openPasswordSettings(preference));
        category.addPreference(passwordPref);
        // Without the account (it failed to load) only the password entry is shown.
        if (account == null) return;

        otpMethod = account.getSecurity().getOtp();
        // A missing or empty OTP method counts as "none", which is in the value list, so the
        // summary lookup below finds it.
        if (otpMethod == null || otpMethod.isEmpty()) otpMethod = "none";
        String otpSmsLabel = getString(R.string.otp_to_sms);
        // For that host the SMS label names WhatsApp instead, while the value sent stays "sms".
        if (appSettings.getHost().equals("reseller.example")) otpSmsLabel = otpSmsLabel.replace("SMS", "WhatsApp");
        // Labels and values are parallel arrays: email, SMS and disabled at indexes 0, 1 and 2.
        String[] otpMethodNames = new String[] {getString(R.string.otp_to_email), otpSmsLabel, getString(R.string.otp_disabled)};
        String[] otpMethodValues = new String[] {"email", "sms", "none"};

        ListPreference otpPref = new ListPreference(activity);
        otpPref.setKey("pref_otp");
        otpPref.setTitle(R.string.otp_label);
        otpPref.setDialogTitle(R.string.otp_label);
        // The summary is the label at the position of the current method, so "none" shows the
        // disabled label.
        otpPref.setSummary(otpMethodNames[Arrays.asList(otpMethodValues).indexOf(otpMethod)]);
        otpPref.setIconSpaceReserved(false);
        otpPref.setEntries(otpMethodNames);
        otpPref.setEntryValues(otpMethodValues);
        otpPref.setValue(otpMethod);
        otpPref.setOnPreferenceClickListener(preference -> clearOtpValue(otpPref, preference));
        otpPref.setOnPreferenceChangeListener((preference, value) -> onOtpMethodChanged(otpPref, otpMethodNames, otpMethodValues, preference, value));
        category.addPreference(otpPref);

        // Seeds the shared field from the account before the switch is built, so the first
        // security update sends the server's value.
        loginNotify = account.getSecurity().isLoginNotify();
        SwitchPreference loginNotifyPref = new SwitchPreference(activity);
        loginNotifyPref.setKey("pref_login_notify");
        loginNotifyPref.setTitle(R.string.login_notify);
        loginNotifyPref.setIconSpaceReserved(false);
        loginNotifyPref.setSummary(R.string.login_notify_label);
        // The account's value is the default; a value already stored under "pref_login_notify"
        // wins when the preference is attached.
        loginNotifyPref.setDefaultValue(loginNotify);
        loginNotifyPref.setChecked(loginNotifyPref.isChecked());
        loginNotifyPref.setOnPreferenceClickListener(preference -> clearLoginNotify(loginNotifyPref, preference));
        loginNotifyPref.setOnPreferenceChangeListener((preference, value) -> onLoginNotifyChanged(loginNotifyPref, preference, value));
        category.addPreference(loginNotifyPref);

        // Seeds the order-verification field from the account's password-verify flag.
        orderVerify = account.getSecurity().isPasswordVerify();
        SwitchPreference orderVerifyPref = new SwitchPreference(activity);
        orderVerifyPref.setKey("pref_order_verify");
        orderVerifyPref.setTitle(R.string.order_verify_title);
        orderVerifyPref.setIconSpaceReserved(false);
        orderVerifyPref.setSummary(R.string.order_verify_label);
        orderVerifyPref.setDefaultValue(orderVerify);
        orderVerifyPref.setChecked(orderVerifyPref.isChecked());
        orderVerifyPref.setOnPreferenceClickListener(preference -> clearOrderVerify(orderVerifyPref, preference));
        orderVerifyPref.setOnPreferenceChangeListener((preference, value) -> onOrderVerifyChanged(orderVerifyPref, preference, value));
        category.addPreference(orderVerifyPref);
    }

    /**
     * The initial text comes from the definition's defaultValue, through applyPreferenceDefaults.
     */
    private void addEditTextPreference(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        EditTextPreference preference = new EditTextPreference(activity);
        String key = jsonObject.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(jsonObject.getString("title"));
        preference.setDialogTitle(jsonObject.getString("title"));
        preference.setEnabled(jsonObject.getBoolean("enable"));
        if (!jsonObject.getString("summary").isEmpty()) preference.setSummary(jsonObject.getString("summary"));
        applyPreferenceDefaults(preference, jsonObject);
        preference.setIconSpaceReserved(false);
        // Removes stored text on each tap, so only the widget and the server hold the value.
        preference.setOnPreferenceClickListener(preference1 -> clearEditTextValue(preference, preference1));
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refreshOnChange = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        preference.setOnPreferenceChangeListener((preference1, value) -> onEditTextChanged(preference, pinVerification, jsonObject, key, refreshOnChange, preference1, value));
        category.addPreference(preference);
    }

    // Fills entries and the default value from the setting's JSON definition
    private void applyPreferenceDefaults(Preference preference, JSONObject jsonObject) throws JSONException {
        // DropDownPreference is a ListPreference, so it has to be tested first, or drop-downs
        // would go through the list branch.
        if (preference instanceof DropDownPreference) {
            DropDownPreference dropDown = (DropDownPreference) preference;
            JSONArray items = jsonObject.getJSONArray("items");
            // With no items, the drop-down keeps whatever entries and value it already had.
            if (items.length() == 0) return;
            String[] labels = new String[items.length()];
            String[] values = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                labels[i] = item.getString("label");
                values[i] = item.getString("value");
            }
            dropDown.setEntries(labels);
            dropDown.setEntryValues(values);
            // The default must be one of the item values for a visible selection; "defaultValue"
            // must be present or a JSONException is thrown.
            dropDown.setValue(jsonObject.getString("defaultValue"));
        } else if (preference instanceof SwitchPreference) {
            SwitchPreference switchPref = (SwitchPreference) preference;
            // Both the default and the current checked state are set, so calling this again after
            // a failed save or a cancelled PIN resets the switch.
            switchPref.setDefaultValue(jsonObject.getBoolean("defaultValue"));
            switchPref.setChecked(jsonObject.getBoolean("defaultValue"));
        } else if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference checkBox = (CheckBoxPreference) preference;
            checkBox.setDefaultValue(jsonObject.getBoolean("defaultValue"));
            checkBox.setChecked(jsonObject.getBoolean("defaultValue"));
        } else if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            JSONArray items = jsonObject.getJSONArray("items");
            // Same early return as for drop-downs when there are no items.
            if (items.length() <= 0) return;
            String[] labels = new String[items.length()];
            String[] values = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                labels[i] = item.getString("label");
                values[i] = item.getString("value");
            }
            listPref.setEntries(labels);
            listPref.setEntryValues(values);
            listPref.setValue(jsonObject.getString("defaultValue"));
        } else if (preference instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiPref = (MultiSelectListPreference) preference;
            JSONArray items = jsonObject.getJSONArray("items");
            // The comma-separated default becomes the selected set. For example, "a,c" gives
            // {"a","c"}, while an empty string gives a set with one empty value.
            Set<String> values = new HashSet<>(Arrays.asList(jsonObject.getString("defaultValue").split(",")));
            String[] labels = new String[items.length()];
            String[] itemValues = new String[items.length()];
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                labels[i] = item.getString("label");
                itemValues[i] = item.getString("value");
            }
            multiPref.setEntries(labels);
            multiPref.setEntryValues(itemValues);
            multiPref.setValues(values);
        } else if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).setText(jsonObject.getString("defaultValue"));
        }
    }

    /**
     * Asks for the account details and the settings order in one request. Whatever the outcome, it
     * ends by building the screen, with default values where data is missing.
     */
    private void fetchAccountSettings() {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        // The dialog can't be cancelled, so the user waits until a response or error arrives.
        loadingDialog.show();

        Map<String, String> params = appSettings.buildRequestParams();
        // Two sub-requests go in one call: the account details and a settings "get" that returns
        // the category order.
        params.put("requests[0]", "account_details");
        params.put("requests[settings][action]", "get");

        apiClient.fetch(appSettings.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String response) {
                loadingDialog.dismiss();
                try {
                    // On a network or API error the screen is built from the current fields, which
                    // gives the default order and, with no account, a password-only security
                    // category.
                    buildScreen();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // The account is replaced only when the combined response succeeds; its
                        // results sit under "account_details".
                        account = Account.fromJson(json.getJSONObject("account_details").getJSONObject("results"));
                        if (json.has("settings") && json.getJSONObject("settings").getBoolean("success")) {
                            // The order is replaced only if the settings part succeeded too, so a
                            // failure there keeps the old or default order.
                            screenOrder = json.getJSONObject("settings").getJSONArray("results");
                        }
                        buildScreen();
                    } else {
                        try {
                            // A response with success false still builds the screen from the
                            // current state.
                            buildScreen();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    try {
                        // A malformed response also falls back to building the screen from the
                        // current state.
                        buildScreen();
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends one setting to the server. With refresh set, a modal loading dialog blocks the whole
     * screen, because buildScreen will rebuild it. Otherwise only this preference is disabled
     * until the response comes back.
     */
    private void saveSetting(Preference preference, String key, JSONObject jsonObject, String value, String pin, boolean refresh) {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        if (refresh) {
            loadingDialog.show();
        } else {
            preference.setEnabled(false);
        }

        Map<String, String> params = appSettings.buildRequestParams();
        params.put("requests[settings][action]", "set");
        // The raw definition key is sent, not the prefixed one the preference is stored under.
        params.put("requests[settings][key]", key);
        params.put("requests[settings][value]", value);
        // The PIN is the empty string when the setting doesn't need verification.
        params.put("requests[settings][pin]", pin);
        params.put("requests[settings][refresh]", refresh ? "1" : "0");

        apiClient.fetch(appSettings.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String response) {
                // Both callbacks remove the prefixed key, so no value of a server-defined setting
                // stays in shared preferences.
                appSettings.getPrefs().edit().remove("custom_set_" + key).apply();
                if (refresh) {
                    loadingDialog.dismiss();
                } else {
                    preference.setEnabled(true);
                }
                // On error the widget keeps the value the user picked; only the toast reports the
                // failure.
                ToastHelper.makeCustomToast(getContext(), response, Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                appSettings.getPrefs().edit().remove("custom_set_" + key).apply();
                if (refresh) {
                    loadingDialog.dismiss();
                } else {
                    preference.setEnabled(true);
                }
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        if (json.has("settings")) {
                            if (json.getJSONObject("settings").getBoolean("success")) {
                                if (json.getJSONObject("settings").has("results")) {
                                    // A settings response with results replaces the category
                                    // order, and the rebuild below uses it when refresh is set.
                                    screenOrder = json.getJSONObject("settings").getJSONArray("results");
                                }
                                if (json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                    ToastHelper.makeCustomToast(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
                                }
                            } else {
                                // If the server rejects the setting itself, the widget goes back
                                // to the definition's default.
                                applyPreferenceDefaults(preference, jsonObject);
                                if (json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                    ToastHelper.makeCustomToast(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                                }
                            }
                        }
                        // The screen is rebuilt only for settings marked refreshOnChange, and only
                        // after a successful response.
                        if (refresh) {
                            buildScreen();
                        }
                    } else {
                        // A failure of the request as a whole shows the top-level message and
                        // leaves the widget as the user set it.
                        ToastHelper.makeCustomToast(getContext(), json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                    }
                } catch (JSONException e) {
                    // A JSONException here includes one thrown by buildScreen during the rebuild,
                    // and it is shown as a toast.
                    ToastHelper.makeCustomToast(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                }
            }
        });
    }

    /**
     * Removes the stored checkbox value on each tap, like the other server-defined types.
     */
    private boolean clearCheckBoxValue(CheckBoxPreference preference, Preference preference1) {
        appSettings.getPrefs().edit().remove(preference.getKey()).apply();
        return false;
    }

    /**
     * The switch's first state comes from the definition's defaultValue, set by
     * applyPreferenceDefaults.
     */
    private void addSwitchPreference(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        SwitchPreference preference = new SwitchPreference(activity);
        String key = jsonObject.getString("key");
        preference.setKey("custom_set_" + key);
        preference.setTitle(jsonObject.getString("title"));
        preference.setEnabled(jsonObject.getBoolean("enable"));
        if (!jsonObject.getString("summary").isEmpty()) preference.setSummary(jsonObject.getString("summary"));
        applyPreferenceDefaults(preference, jsonObject);
        preference.setIconSpaceReserved(false);
        preference.setOnPreferenceClickListener(preference1 -> clearSwitchValue(preference, preference1));
        boolean pinVerification = jsonObject.has("pinVerification") && jsonObject.getBoolean("pinVerification");
        boolean refreshOnChange = jsonObject.has("refreshOnChange") && jsonObject.getBoolean("refreshOnChange");
        preference.setOnPreferenceChangeListener((preference1, value) -> onSwitchChanged(preference, pinVerification, jsonObject, key, refreshOnChange, preference1, value));
        category.addPreference(preference);
    }

    /**
     * Dismisses the PIN sheet and saves with the typed PIN.
     */
    private void saveCheckBoxAfterPin(BottomSheetDialog dialog, CheckBoxPreference preference, String key, JSONObject jsonObject, Object value, String pin, boolean refreshOnChange) {
        dialog.dismiss();
        saveSetting(preference, key, jsonObject, value.toString(), pin, refreshOnChange);
    }

    /**
     * A link entry has no key, so nothing is stored; tapping opens the URL from defaultValue.
     */
    private void addUrlPreference(PreferenceCategory category, JSONObject jsonObject) throws JSONException {
        Preference preference = new Preference(activity);
        preference.setTitle(jsonObject.getString("title"));
        preference.setEnabled(jsonObject.getBoolean("enable"));
        if (!jsonObject.getString("summary").isEmpty()) preference.setSummary(jsonObject.getString("summary"));
        preference.setIconSpaceReserved(false);
        String url = jsonObject.getString("defaultValue");
        preference.setOnPreferenceClickListener(preference1 -> openUrlPreference(url, preference1));
        category.addPreference(preference);
    }

    /**
     * Registers the image picker here, during creation, because result launchers must be
     * registered before the fragment starts.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> onLogoPicked(uri));
        // The XML preferences are loaded only as a starting screen; buildScreen calls removeAll,
        // so none of them stay.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // Both the order and the account are needed to build right away; if either is missing,
        // both are fetched.
        if (screenOrder == null || account == null) {
            fetchAccountSettings();
        } else {
            try {
                buildScreen();
            } catch (JSONException e) {
                // A malformed order from the constructor shows the error and leaves the screen.
                ToastHelper.makeCustomToast(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                activity.onBackPressed();
            }
        }
    }

    /**
     * Rebuilds the whole screen from screenOrder. It is called on creation, after the fetch, and
     * after a save that asks for a refresh.
     */
    public void buildScreen() throws JSONException {
        if (screenOrder == null) {
            // Without an order, the built-in categories appear in this order: display, PIN, print,
            // security.
            screenOrder = new JSONArray().put("display").put("pin").put("print").put("security");
        }
        PreferenceScreen screen = getPreferenceScreen();
        // Clears the XML preferences and any earlier build, so a rebuild never duplicates
        // categories.
        screen.removeAll();
        ArrayList<String> addedCategories = new ArrayList<>();
        for (int i = 0; i < screenOrder.length(); i++) {
            // Every string is recorded, even an unknown one, so a name with a leading underscore
            // such as "_pin" adds nothing here and also stops the fallback below from adding the
            // PIN category.
            if (screenOrder.get(i) instanceof String) {
                addedCategories.add(screenOrder.getString(i));
                switch (screenOrder.getString(i)) {
                    case "pin": addPinCategory(screen); break;
                    case "display": addDisplayCategory(screen); break;
                    case "security": addSecurityCategory(screen); break;
                    case "print": addPrintCategory(screen); break;
                }
            } else if (screenOrder.get(i) instanceof JSONObject) {
                JSONObject categoryJson = screenOrder.getJSONObject(i);
                PreferenceCategory category = new PreferenceCategory(activity);
                category.setTitle(categoryJson.getString("title"));
                category.setEnabled(categoryJson.getBoolean("enable"));
                category.setIconSpaceReserved(false);
                screen.addPreference(category);
                JSONArray items = categoryJson.getJSONArray("items");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    // Item types with no matching case are skipped without an error.
                    switch (item.getString("type")) {
                        case "url": addUrlPreference(category, item); break;
                        case "list": addListPreference(category, item); break;
                        case "switch": addSwitchPreference(category, item); break;
                        case "checkbox": addCheckBoxPreference(category, item); break;
                        case "dropDown": addDropDownPreference(category, item); break;
                        case "editText": addEditTextPreference(category, item); break;
                        case "multiSelectList": addMultiSelectPreference(category, item); break;
                    }
                }
            }
        }
        // Built-in categories that are neither listed nor hidden (with a leading "_") go at the end
        if (!addedCategories.contains("display") && !addedCategories.contains("_display")) addDisplayCategory(screen);
        if (!addedCategories.contains("pin") && !addedCategories.contains("_pin")) addPinCategory(screen);
        if (!addedCategories.contains("print") && !addedCategories.contains("_print")) addPrintCategory(screen);
        if (!addedCategories.contains("security") && !addedCategories.contains("_security")) addSecurityCategory(screen);
    }
}
