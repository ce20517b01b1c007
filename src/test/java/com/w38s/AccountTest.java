package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.onyizreload.w38s.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import testing.AppTest;

public class AccountTest extends AppTest {

    /** The texts of the rows of a tab's list (account_menu_item: title + value). */
    private static List<String> rows(View page) {
        LinearLayout list = page.findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.title)).getText() + "=" + ((TextView) row.findViewById(R.id.value)).getText());
        }
        return out;
    }

    private static app.settings.SettingsFragment fragment(SettingsActivity a) {
        return (app.settings.SettingsFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsTheme() {
        signIn("demo", "demo-token");
        AccountActivity account = launch(AccountActivity.class, new Intent());
        waitFor(() -> account.account != null);
        ((LinearLayout) account.menuFragment.getView().findViewById(R.id.list)).getChildAt(3).performClick();
        SettingsActivity settings = launch(SettingsActivity.class, shadowOf(account).getNextStartedActivity());
        waitFor(() -> fragment(settings).findPreference("app_theme_name") != null);
        androidx.preference.PreferenceScreen sc = fragment(settings).getPreferenceScreen();
        for (int i = 0; i < sc.getPreferenceCount(); i++) System.out.println(sc.getPreference(i).getTitle() + " " + ((androidx.preference.PreferenceGroup) sc.getPreference(i)).getPreferenceCount());
        androidx.preference.Preference theme = fragment(settings).findPreference("app_theme_name");
        theme.callChangeListener(settings.getString(R.string.dark));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println(prefs().getPrefs().getInt("app_theme_id", -1) + " " + androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode() + " " + shadowOf(settings).getNextStartedActivity() + settings.isFinishing());
    }

    @Test
    public void accountShowsMenuAndProfile() {
        signIn("demo", "demo-token");
        AccountActivity account = launch(AccountActivity.class, new Intent());
        waitFor(() -> account.account != null);
        System.out.println(rows(account.menuFragment.getView()));
        ((androidx.viewpager2.widget.ViewPager2) account.findViewById(R.id.pager)).setCurrentItem(1, false);
        waitFor(() -> account.profileFragment.getView() != null);
        System.out.println(rows(account.profileFragment.getView()));
        account.onOptionsItemSelected(new RoboMenuItem());
        Intent edit = shadowOf(account).getNextStartedActivity();
        EditProfileActivity ep = launch(EditProfileActivity.class, edit);
        ((TextView) ep.findViewById(R.id.input1)).setText("Demo Baru");
        ((TextView) ep.findViewById(R.id.input4)).setText("Jl. Baru 2");
        ep.findViewById(R.id.button).performClick();
        Intent back = waitForNext(ep, AccountActivity.class);
        AccountActivity again = launch(AccountActivity.class, back);
        waitFor(() -> again.account != null);
        System.out.println(again.account.getName() + again.account.getAddress());
        assertEquals("Demo Reseller", ((TextView) account.findViewById(R.id.header)).getText().toString());
    }
}
