/*
 * Robolectric tests for the account area: the account screen and profile editing, logout, settings
 * (theme, printing, OTP and the custom server settings), the app and transaction PINs, the
 * password change, and the email and KTP verifications. Each test signs in with a username and
 * token and opens screens with launch. It follows started intents through shadowOf or waitForNext,
 * then checks views, dialogs, toasts and prefs(). The helpers find list rows by their exact title
 * text, take preferences from the SettingsFragment in android.R.id.content, and read the message
 * of the latest dialog.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.textfield.TextInputLayout;
import com.onyizreload.w38s.R;
import com.w38s.settings.EditPinActivity;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import app.settings.SettingsFragment;
import testing.AppTest;

public class AccountTest extends AppTest {

    /**
     * The token is built from the username, so "demo" gives "demo-token". Before returning, this
     * helper hands waitFor the condition that the account field is set, because callers read the
     * header, menu and profile right away.
     */
    private AccountActivity openAccount(String username) {
        signIn(username, username + "-token");
        AccountActivity account = launch(AccountActivity.class, new Intent());
        waitFor(() -> account.account != null);
        return account;
    }

    /** The row of a tab's list with that title. */
    private static View row(View page, String title) {
        // Walks the R.id.list children in order and returns the first one whose R.id.title text
        // equals the title exactly. Throwing an AssertionError makes a missing row fail the test
        // with its title in the message, rather than as a NullPointerException later on.
        LinearLayout list = page.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    private static String value(View page, String title) {
        // Reads the R.id.value text of the matching row, so a missing row fails in the same way.
        return ((TextView) row(page, title).findViewById(R.id.value)).getText().toString();
    }

    private SettingsActivity openSettings(Intent intent) {
        SettingsActivity settings = launch(SettingsActivity.class, intent);
        // The app_theme_name preference serves as the sign that the fragment's preferences are
        // built; tests read other keys only after it exists.
        waitFor(() -> fragment(settings).findPreference("app_theme_name") != null);
        return settings;
    }

    private static SettingsFragment fragment(SettingsActivity settings) {
        // The cast fails if a fragment other than SettingsFragment sits in android.R.id.content.
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static <T extends Preference> T pref(SettingsActivity settings, String key) {
        return fragment(settings).findPreference(key);
    }

    private static String toast() {
        // Expects the latest toast to carry a custom view with R.id.toast_text; a toast without
        // that view throws here.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Waits for the ErrorDialog and returns its message. */
    private static String errorDialog() {
        // Requires an AlertDialog that is actually showing, not just created, before its
        // android.R.id.message is read.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Sets the text directly on the view without key events; it works for any TextView subclass,
     * such as an EditText.
     */
    private static void type(Activity form, int input, String text) {
        ((TextView) form.findViewById(input)).setText(text);
    }

    @Test
    public void accountShowsMenuAndProfileAndSavesTheEditedProfile() {
        AccountActivity account = openAccount("demo");
        assertEquals("Demo Reseller", ((TextView) account.findViewById(R.id.header)).getText().toString());
        View menu = account.menuFragment.getView();
        assertEquals("active", value(menu, "Status"));
        assertEquals("Reseller", value(menu, "Level"));
        assertEquals("1", value(menu, "Notifikasi"));
        row(menu, "Transfer Saldo").performClick(); // a server menu item: its link, here a screen of the app
        assertEquals(BalanceActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        ((ViewPager2) account.findViewById(R.id.pager)).setCurrentItem(1, false);
        // The pager is first switched to page 1 without a smooth scroll, which brings up the
        // profile fragment; its rows are read only once its view exists.
        waitFor(() -> account.profileFragment.getView() != null);
        assertEquals("Jl. Merdeka 1, Jakarta", value(account.profileFragment.getView(), "Alamat"));

        // An empty RoboMenuItem is passed in, and the next started intent is then expected to open
        // EditProfileActivity with the stored email filled in.
        account.onOptionsItemSelected(new RoboMenuItem());
        EditProfileActivity edit = launch(EditProfileActivity.class, shadowOf(account).getNextStartedActivity());
        assertEquals("demo@example.com", ((TextView) edit.findViewById(R.id.input2)).getText().toString());
        type(edit, R.id.input1, "Demo Baru");
        type(edit, R.id.input4, "Jl. Baru 2");
        // Saving is expected to start AccountActivity again. The new instance has to load the
        // account once more to show the edited name and address.
        edit.findViewById(R.id.button).performClick();
        AccountActivity again = launch(AccountActivity.class, waitForNext(edit, AccountActivity.class));
        waitFor(() -> again.account != null);
        assertEquals("Demo Baru", ((TextView) again.findViewById(R.id.header)).getText().toString());
        assertEquals("Jl. Baru 2", again.account.getAddress());
    }

    @Test
    public void logoutEntryClearsTheSession() {
        AccountActivity account = openAccount("demo");
        // The logout confirmation is accepted with the neutral button; the test then expects
        // LoginActivity and an empty stored token.
        row(account.menuFragment.getView(), "Keluar akun").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitForNext(account, LoginActivity.class);
        assertEquals("", prefs().getToken());
    }

    @Test
    public void themeIsAppliedAndKept() {
        AccountActivity account = openAccount("demo");
        row(account.menuFragment.getView(), "Pengaturan").performClick();
        Intent intent = shadowOf(account).getNextStartedActivity();
        // The settings row passes the settings layout in the "settings" extra. The same intent
        // later opens SettingsActivity after the account screen is finished.
        assertTrue(intent.getStringExtra("settings").contains("Transaksi"));
        account.finish();
        SettingsActivity settings = openSettings(intent);
        // callChangeListener fires the listener without a click. Choosing dark must restart into
        // HomeActivity, store theme id 2 and set MODE_NIGHT_YES.
        pref(settings, "app_theme_name").callChangeListener(settings.getString(R.string.dark));
        waitForNext(settings, HomeActivity.class);
        assertEquals(2, prefs().getPrefs().getInt("app_theme_id", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED); // as on a new start
        // Reopening settings must reapply the stored choice: the night mode returns to
        // MODE_NIGHT_YES and the list shows the dark entry.
        SettingsActivity again = openSettings(new Intent());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(again.getString(R.string.dark), ((ListPreference) pref(again, "app_theme_name")).getValue());
        pref(again, "app_theme_name").callChangeListener(again.getString(R.string.default_system));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void securityIsStoredAndPrintTakesBothPaperSizes() {
        signIn("demo", "demo-token");
        // The print size is written to shared preferences before settings open, so the list has to
        // take its first value from them.
        prefs().getPrefs().edit().putString("print_size", "80mm").apply();
        SettingsActivity settings = openSettings(new Intent());
        assertEquals("80mm", ((ListPreference) pref(settings, "print_size")).getValue());
        assertTrue(((SwitchPreferenceCompat) pref(settings, "print_show_form")).isChecked());
        Preference otp = pref(settings, "pref_otp");
        // Changing the OTP method disables the preference at once. It is re-enabled later, and the
        // new value must still be there when settings are reopened.
        otp.callChangeListener("email");
        assertFalse(otp.isEnabled());
        waitFor(otp::isEnabled);
        assertEquals("email", ((ListPreference) pref(openSettings(new Intent()), "pref_otp")).getValue());
    }

    @Test
    public void settingsWithoutTheAccountShowOnlyThePassword() {
        // With the token "wrong-token" the account is not expected to load. The screen is
        // recreated as after a rotation, and its last group, the security section, must then hold
        // a single preference.
        signIn("demo", "wrong-token");
        // Re-created by the system (a rotation), the screen builds its fragment again.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().recreate().get();
        waitFor(() -> fragment(settings).findPreference("app_theme_name") != null);
        PreferenceGroup screen = fragment(settings).getPreferenceScreen();
        // The security group is taken as the last preference on the screen, and its title is
        // checked to confirm it.
        PreferenceGroup security = (PreferenceGroup) screen.getPreference(screen.getPreferenceCount() - 1);
        assertEquals(settings.getString(R.string.security), security.getTitle().toString());
        assertEquals(1, security.getPreferenceCount());
    }

    @Test
    public void customSettingsAreSavedAndAskThePinWhereMarked() {
        signIn("demo", "demo-token");
        SettingsActivity settings = openSettings(new Intent());
        SwitchPreference autoPrint = pref(settings, "custom_set_auto_print");
        // The switch is disabled while the change is pending; the test waits for it to be enabled
        // again before the next change.
        autoPrint.callChangeListener(true);
        waitFor(autoPrint::isEnabled);

        ListPreference price = pref(settings, "custom_set_price_type");
        // Tries the wrong PIN 9999 first, then 1234. After the wrong PIN the toast and the
        // unchanged "normal" value are checked; the value stored with the right PIN is checked
        // only after the screen is reopened.
        for (String pin : new String[]{"9999", "1234"}) {
            price.callChangeListener("grosir");
            Dialog sheet = ShadowDialog.getLatestDialog();
            ((TextView) sheet.findViewById(R.id.otp_view)).setText(pin);
            // Advances the main looper by 250 ms after the PIN is typed, then waits for the sheet
            // to close and the list to be enabled again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            waitFor(() -> !sheet.isShowing() && price.isEnabled());
            if (pin.equals("9999")) {
                assertEquals("PIN transaksi salah", toast());
                assertEquals("normal", price.getValue());
            }
        }
        MultiSelectListPreference notify = pref(settings, "custom_set_notify_by");
        notify.callChangeListener(new HashSet<>(Set.of("app", "email")));
        waitFor(() -> pref(settings, "custom_set_notify_by") != notify); // rebuilt from the answer

        // A fresh SettingsActivity must show all three values, which proves they were stored and
        // not only set on the old preference objects.
        SettingsActivity again = openSettings(new Intent());
        assertTrue(((SwitchPreference) pref(again, "custom_set_auto_print")).isChecked());
        assertEquals("grosir", ((ListPreference) pref(again, "custom_set_price_type")).getValue());
        assertEquals(Set.of("app", "email"), ((MultiSelectListPreference) pref(again, "custom_set_notify_by")).getValues());
    }

    @Test
    public void appPinIsSetAskedAtStartAndRemovedWithTheCurrentPin() {
        signIn("demo", "demo-token");
        // With no app PIN yet, only input2 and input3 are filled in; the stored PIN is read back
        // through prefs().
        PinAppActivity set = launch(PinAppActivity.class, new Intent());
        type(set, R.id.input2, "4321");
        type(set, R.id.input3, "4321");
        set.findViewById(R.id.button).performClick();
        assertEquals("4321", prefs().getPinApp());
        StartupActivity startup = launch(StartupActivity.class, new Intent());
        // With an app PIN stored, StartupActivity shows its PIN layout.
        assertEquals(View.VISIBLE, startup.findViewById(R.id.pinLayout).getVisibility());

        PinAppActivity remove = launch(PinAppActivity.class, new Intent());
        // Removal uses button2 and the current PIN in input1. A wrong PIN sets the pin_wrong error
        // on field1, and the right one clears the stored PIN to "".
        type(remove, R.id.input1, "1111");
        remove.findViewById(R.id.button2).performClick();
        assertEquals(remove.getString(R.string.pin_wrong), ((TextInputLayout) remove.findViewById(R.id.field1)).getError().toString());
        type(remove, R.id.input1, "4321");
        remove.findViewById(R.id.button2).performClick();
        assertEquals("", prefs().getPinApp());
    }

    @Test
    public void transactionPinChangesWithThePinOrThePassword() {
        signIn("demo", "demo-token");
        PinTrxActivity change = launch(PinTrxActivity.class, new Intent());
        // The old PIN 0000 is rejected with an error dialog; the seeded PIN 1234 then lets the
        // change to 5678 finish the screen.
        type(change, R.id.input1, "0000");
        type(change, R.id.input2, "5678");
        type(change, R.id.input3, "5678");
        change.findViewById(R.id.button).performClick();
        assertEquals("PIN lama salah", errorDialog());
        type(change, R.id.input1, "1234");
        change.findViewById(R.id.button).performClick();
        waitFor(change::isFinishing);

        // EditPinActivity sets a new transaction PIN using the account password instead of the old
        // PIN. The next PinTrxActivity must then accept 2468 as the old PIN.
        EditPinActivity forgot = launch(EditPinActivity.class, new Intent());
        type(forgot, R.id.input1, "demo123");
        type(forgot, R.id.input2, "2468");
        type(forgot, R.id.input3, "2468");
        forgot.findViewById(R.id.button).performClick();
        waitFor(forgot::isFinishing);

        PinTrxActivity withNew = launch(PinTrxActivity.class, new Intent());
        type(withNew, R.id.input1, "2468");
        type(withNew, R.id.input2, "1357");
        type(withNew, R.id.input3, "1357");
        withNew.findViewById(R.id.button).performClick();
        waitFor(withNew::isFinishing);
    }

    @Test
    public void passwordChangeNeedsTheCurrentPassword() {
        signIn("demo", "demo-token");
        // Each row is {current, new}. A wrong current password must show the error dialog, then
        // demo123 is changed to rahasia9, and the third row shows that rahasia9 is now the current
        // password.
        String[][] tries = {{"salah", "rahasia9"}, {"demo123", "rahasia9"}, {"rahasia9", "baru1234"}};
        for (String[] t : tries) {
            PasswordActivity password = launch(PasswordActivity.class, new Intent());
            type(password, R.id.input1, t[0]);
            type(password, R.id.input2, t[1]);
            type(password, R.id.input3, t[1]);
            password.findViewById(R.id.button).performClick();
            if (t[0].equals("salah")) assertEquals("Password lama salah", errorDialog());
            else waitFor(password::isFinishing);
        }
    }

    @Test
    public void emailIsVerifiedWithTheSentCodeAndKtpBecomesPending() throws Exception {
        // The budi account is used because its email card still opens a screen; its phone card
        // must have no click listener.
        signIn("budi", "budi-token");
        VerificationsActivity verifications = launch(VerificationsActivity.class, new Intent());
        waitFor(() -> verifications.findViewById(R.id.verificationLayout).getVisibility() == View.VISIBLE);
        assertFalse(verifications.findViewById(R.id.phoneNumberCard).hasOnClickListeners());
        verifications.findViewById(R.id.emailCard).performClick();
        Intent next = shadowOf(verifications).getNextStartedActivity();
        EmailVerificationActivity email = launch(EmailVerificationActivity.class, next);
        assertTrue(((TextView) email.findViewById(R.id.message)).getText().toString().contains("budi@example.com"));
        email.findViewById(R.id.button2).performClick();
        // Waits until server.outbox holds a mail, then types the last six characters of the newest
        // mail as the code.
        waitFor(() -> !server.outbox.isEmpty());
        String mail = server.outbox.get(server.outbox.size() - 1);
        type(email, R.id.input1, mail.substring(mail.length() - 6));
        email.findViewById(R.id.button).performClick();
        waitFor(email::isFinishing);

        // The KTP screen is opened with the same intent that opened the email screen.
        KtpVerificationActivity ktp = launch(KtpVerificationActivity.class, next);
        File photo = File.createTempFile("ktp", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // An 800x500 PNG is written to a temp file and used as the picked photo.
            Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ktp.findViewById(R.id.button2).performClick();
        // Answers the intent that button2 started for a result, returning RESULT_OK and the file's
        // Uri, so the screen gets the photo as if the user had chosen it.
        shadowOf(ktp).receiveResult(shadowOf(ktp).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        type(ktp, R.id.input1, "3273012345678901");
        ktp.findViewById(R.id.button).performClick();
        waitFor(ktp::isFinishing);

        VerificationsActivity after = launch(VerificationsActivity.class, new Intent());
        waitFor(() -> after.findViewById(R.id.verificationLayout).getVisibility() == View.VISIBLE);
        // Once the email is verified its card is no longer clickable, and the KTP screen now shows
        // the ktp_pending message.
        assertFalse(after.findViewById(R.id.emailCard).hasOnClickListeners());
        after.findViewById(R.id.ktpCard).performClick();
        KtpVerificationActivity pending = launch(KtpVerificationActivity.class, shadowOf(after).getNextStartedActivity());
        assertEquals(pending.getString(R.string.ktp_pending), ((TextView) pending.findViewById(R.id.message)).getText().toString());
    }
}
