/*
 * Hosts send, history and info fragments as tabs in a ViewPager2 and passes events between them.
 * The send fragment's listener updates the action-bar menu title. After a send it shows a success
 * toast, switches to the history tab and reloads it. It also fills the info fragment from loaded
 * JSON and opens a contact picker for an input that asks for one. The history fragment can set the
 * same menu title. menuItem exists only after onCreateOptionsMenu, so title changes that come
 * before it are dropped.
 */
package com.w38s;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.onyizreload.w38s.R;

import app.adapter.TabFragmentAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import fragment.HistoryFragment;
import fragment.InfoFragment;
import fragment.SendFragment;

import app.web.ToastHelper;

public class SMActivity extends BaseActivity
{
    TabLayout tabLayout;
    MenuItem menuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.sm_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        ViewPager2 viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabs);

        HistoryFragment historyFragment = new HistoryFragment(this);
        historyFragment.setOnTitleChangeListener(s -> setMenuTitle(s));

        InfoFragment infoFragment = new InfoFragment(this);

        SendFragment sendFragment = new SendFragment(this);
        sendFragment.setListener(new SendFragment.Listener() {
            @Override
            public void onTitleChanged(final String s)
            {
                if (menuItem != null) menuItem.setTitle(s);
            }

            @Override
            public void onSent(final int statusCode, final String message)
            {
                ToastHelper.makeCustomToast(context,
                        message,
                        Toast.LENGTH_SHORT,
                        ToastHelper.TYPE_SUCCESS
                ).show();

                // Index 1 is the history tab, given the order the fragments are added below.
                tabLayout.selectTab(tabLayout.getTabAt(1));
                historyFragment.reload();
            }

            @Override
            public void onInfoLoaded(final JSONObject json)
            {
                // All setters share one try, so the first missing or mistyped key skips the
                // remaining setters and the refresh.
                try {
                    infoFragment.setBanks(json.getJSONObject("banks"));
                    infoFragment.setMin(json.getLong("min"));
                    infoFragment.setMax(json.getLong("max"));
                    infoFragment.setFee(json.getLong("fee"));
                    infoFragment.setAmountLimit(json.getString("amount_limit"));
                    infoFragment.setAccountLimit(json.getString("account_limit"));
                    infoFragment.setOperationalTime(json.getJSONObject("operational_time"));
                    infoFragment.setTos(json.getJSONObject("tos"));
                    infoFragment.refresh();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onInputRequested(final TextInputEditText input)
            {
                // The requesting input is stored as the contact target before the picker opens.
                setContactTarget(input);
                openContactPicker();
            }
        });

        TabFragmentAdapter adapter = new TabFragmentAdapter(getSupportFragmentManager(), getLifecycle());

        // The add order fixes the tab positions: 0 send, 1 history, 2 info. The onSent switch
        // depends on this.
        adapter.addFragment(sendFragment, getString(R.string.send));
        adapter.addFragment(historyFragment, getString(R.string.history));
        adapter.addFragment(infoFragment, getString(R.string.info));

        viewPager.setAdapter(adapter);

        // Set the Tab titles
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> setTabTitle(adapter, tab, position)).attach();

        // Walks the TabLayout's first child (its tab strip) and each tab's children, and sets
        // every TextView to the app typeface in bold. This runs after attach, so the tab views
        // already exist.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        int tabCount = tabStrip.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            ViewGroup tab = (ViewGroup) tabStrip.getChildAt(i);
            int tabChildrenCount = tab.getChildCount();
            for (int j = 0; j < tabChildrenCount; j++) {
                View tabViewChild = tab.getChildAt(j);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(getAppTypeface(), Typeface.BOLD);
                }
            }
        }
    }

    private void onNavigationClick(final View view)
    {
        onBackPressed();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Slides out to the right, the reverse of the left-in transition used when the screen
        // opens.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    private static void setTabTitle(final TabFragmentAdapter adapter, final TabLayout.Tab tab, final int position)
    {
        tab.setText(adapter.getTitle(position));
    }

    private void setMenuTitle(String s)
    {
        if (menuItem != null) menuItem.setTitle(s);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // One always-visible action item labelled with R.string.dot3 until a fragment supplies a
        // title.
        menuItem = menu.add(R.string.dot3);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setCheckable(false);
        return super.onCreateOptionsMenu(menu);
    }
}
