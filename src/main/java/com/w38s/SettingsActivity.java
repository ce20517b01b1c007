package com.w38s;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import com.onyizreload.w38s.R;

import app.settings.SettingsFragment;
import app.settings2.Account;

/**
 * Hosts SettingsFragment. The account menu hands over the `account` and the `settings` layout it
 * loaded; without them (a link opened it) the fragment loads both itself.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment takes its arguments in its constructor, so a re-created screen (e.g. after a
        // theme change) builds it again from the extras.
        getSupportFragmentManager().setFragmentFactory(new FragmentFactory() {
            @NonNull
            @Override
            public Fragment instantiate(@NonNull ClassLoader classLoader, @NonNull String className) {
                return className.equals(SettingsFragment.class.getName()) ? newFragment() : super.instantiate(classLoader, className);
            }
        });
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, newFragment()).commit();
        }
    }

    private SettingsFragment newFragment() {
        return new SettingsFragment(this, (Account) getIntent().getSerializableExtra("account"), getIntent().getStringExtra("settings"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
