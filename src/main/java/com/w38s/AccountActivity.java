/*
 * Shows the signed-in account as a collapsing header over two tabs, a menu tab and a profile tab,
 * and fills both from one batched API request. onCreate builds the views, the optional bottom
 * navigation and the tab pager, then calls loadAccountData. On success, that request's callback
 * sets the shared account field, passes settings, status, level, custom menus and unread count to
 * the menu fragment, and passes the account to the profile fragment. The toolbar's edit item opens
 * the profile editor only once the account field has been set.
 */
package com.w38s;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.onyizreload.w38s.R;

import app.adapter.TabFragmentAdapter;
import app.dialog.ErrorDialog;
import app.settings2.Account;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fragment.AccountMenuFragment;
import fragment.ProfileFragment;

import app.web.ApiClient;
import app.web.MenuHandler;

public class AccountActivity extends BaseActivity {

  ApiClient apiClient;
  AccountMenuFragment menuFragment;
  ProfileFragment profileFragment;
  TextView nameText, emailText;
  /**
   * Null until the account_details section of the API response has been parsed;
   * onOptionsItemSelected checks it before opening the editor.
   */
  Account account;
  CollapsingToolbarLayout collapsingToolbar;
  BottomNavigationView bottomNav;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.account_activity);
    collapsingToolbar = findViewById(R.id.toolbar_layout);
    collapsingToolbar.setTitle(getString(R.string.dot3));
    collapsingToolbar.setCollapsedTitleTypeface(getAppTypeface());
    collapsingToolbar.setExpandedTitleTypeface(getAppTypeface());
    // The expanded title is made transparent, so the title text only shows once the toolbar
    // collapses.
    collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);
    // disable activity animation
    overridePendingTransition(0, 0);
    apiClient = new ApiClient(this);
    
    bottomNav = findViewById(R.id.navigation_bottom);
    // When the config hides the bottom menu, the scroll view's padding is cleared along with it;
    // otherwise the account item is checked and each item is passed to setupMenuItem.
    if((boolean) appPreferences.getConfigValue("hide_bottom_menu", false)) {
      View nestedScrollView = findViewById(R.id.nestedScrollView);
      nestedScrollView.setPadding(0,0,0,0);
      bottomNav.setVisibility(View.GONE);
    } else {
      Menu menu = bottomNav.getMenu();
      menu.findItem(R.id.navb_akun).setChecked(true);
      for(int i = 0; i < menu.size(); i++) {
        MenuItem menuItem = menu.getItem(i);
        setupMenuItem(menuItem);
      }
    }
    
    ViewPager2 viewPager2 = findViewById(R.id.pager);
    TabLayout tabLayout = findViewById(R.id.tabs);
    // Both fragments are kept in fields so the API callback can feed them data after the request
    // returns.
    menuFragment = new AccountMenuFragment(context);
    profileFragment = new ProfileFragment();
    nameText = findViewById(R.id.header);
    emailText = findViewById(R.id.header2);
    // Tab order follows addFragment order, with position 0 the menu and position 1 the profile;
    // bindTab reads the titles back by that position.
    TabFragmentAdapter tabFragmentAdapter =
        new TabFragmentAdapter(getSupportFragmentManager(), getLifecycle());
    tabFragmentAdapter.addFragment(
        menuFragment,
        getResources().getString(R.string.menu));
    tabFragmentAdapter.addFragment(
        profileFragment,
        getResources().getString(R.string.profile));
    viewPager2.setAdapter(tabFragmentAdapter);
    new TabLayoutMediator(
        tabLayout,
        viewPager2,
        (tab, position) -> bindTab(tabFragmentAdapter, tab, position)).attach();
    // change tab typeface
    ViewGroup viewGroup = (ViewGroup) tabLayout.getChildAt(0);
    int tabsCount = viewGroup.getChildCount();
    for (int i = 0; i < tabsCount; i++) {
      ViewGroup tabViewChild = (ViewGroup) viewGroup.getChildAt(i);
      int tabChildsCount = tabViewChild.getChildCount();
      for (int j = 0; j < tabChildsCount; j++) {
        View tabViewChildChild = tabViewChild.getChildAt(j);
        if (tabViewChildChild instanceof TextView) ((TextView) tabViewChildChild).setTypeface(getAppTypeface(), Typeface.BOLD);
      }
    }
    // load data
    loadAccountData();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The item is added without an id, so onOptionsItemSelected treats any selection as the edit
    // action.
    MenuItem menuItem = menu.add(getString(R.string.edit_profile));
    menuItem.setIcon(R.drawable.ic_edit_white_24dp);
    menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Before loadAccountData succeeds, account is null and the selection falls through to the
    // default handling.
    if(account != null) {
      Intent intent = new Intent(context, EditProfileActivity.class);
      intent.putExtra("account", account);
      startActivity(intent);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  private void loadAccountData() {
    // prepare data (index 3 is not requested)
    Map<String, String> data = appPreferences.buildRequestParams();
    // Each requests[n] value names one section of the combined response, and the success handler
    // reads the sections back by these names, e.g. account_details.results for the account.
    data.put("requests[0]", "account_details");
    data.put("requests[1]", "account_menu");
    data.put("requests[2]", "unread_notification_count");
    data.put("requests[4]", "settings");
    apiClient.fetch(
        appPreferences.buildApiUrl("get"),
        data, 
        new ApiClient.ApiCallback() {
          @Override
          public void onError(String errorMessage) {
            // A null message is ignored, so no dialog appears for it.
            if (errorMessage != null) {
              ErrorDialog.showError(context, errorMessage, false);
            }
          }

          @Override
          public void onSuccess(String result) {
            try {
              JSONObject response = new JSONObject(result);
              // A false success flag shows the server message with the dialog's third argument set
              // to true, unlike the network and parse errors, which pass false.
              if (response.getBoolean("success")) {
                account = Account.fromJson(response.getJSONObject("account_details").getJSONObject("results"));
                menuFragment.setAccount(account);
                // change toolbar title
                Toolbar toolbar = findViewById(R.id.toolbar);
                toolbar.setTitle(account.getName());
                // The toolbar becomes the action bar only after the account loads; the up arrow is
                // enabled only when the bottom menu is hidden, giving a way back without it.
                setSupportActionBar(toolbar);
                
                boolean hideBottomMenu = (boolean) appPreferences.getConfigValue("hide_bottom_menu", false);
                if (hideBottomMenu) {
                  toolbar.setNavigationOnClickListener(v -> onBackPressed());
                  if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                  }
                }
                
                collapsingToolbar.setTitle(account.getName());
                // Each else pairs with its own if. A settings section whose success is false and a
                // missing settings section both fall back to the same default list,
                // ["display","pin","print","security"].
                if (response.has("settings")) if (response.getJSONObject("settings").getBoolean("success")) {
                  JSONArray settingsJSONArray = response.getJSONObject("settings").getJSONArray("results");
                  menuFragment.setSettings(settingsJSONArray.toString());
                } else {
                  menuFragment.setSettings(
                      // default settings
                      new JSONArray()
                          .put("display").put("pin")
                          .put("print").put("security")
                          .toString());
                } else {
                  menuFragment.setSettings(
                      // default settings
                      new JSONArray()
                          .put("display").put("pin")
                          .put("print").put("security")
                          .toString());
                }
                menuFragment.setStatus(account.getStatus());
                menuFragment.setLevel(account.getLevel());
                // account_menu is read without a has() check: if it is absent, getJSONObject
                // throws and the catch shows the error, after the fields set above have already
                // been applied.
                JSONArray customMenus = response.getJSONObject("account_menu").getJSONArray("results");
                menuFragment.setCustomMenus(customMenus);

                // header texts
                nameText.setText(account.getName());
                emailText.setText(account.getEmail());

                // set unread notification count if available
                if (response.has("unread_notification_count")) {
                  // This section holds its value under the singular key result, while the other
                  // sections use results.
                  int unreadNotificationCount = response.getJSONObject("unread_notification_count").getInt("result");
                  menuFragment.setUnreadNotificationCount(unreadNotificationCount);
                }
                
                // drop the stored custom bottom menu
                SharedPreferences sharedPreferences = appPreferences.getPrefs();
                // Runs on every successful load; apply() writes the removal asynchronously.
                sharedPreferences.edit().remove("custom_bottom_menu").apply();
                
                profileFragment.setAccount(account);
              } else {
                ErrorDialog.showError(context, response.getString("message"), true);
              }
            } catch (JSONException ex) {
              ErrorDialog.showError(context, Objects.requireNonNull(ex.getMessage()), false);
            }
          }
        });
  }
  
  /**
   * Called by TabLayoutMediator for each position; the title comes from the same adapter, so the
   * labels stay in step with the fragment order.
   */
  private static void bindTab(TabFragmentAdapter adapter, TabLayout.Tab tab, int position) {
    String title = adapter.getTitle(position);
    tab.setText(title);
  }
  
  /**
   * Hands the item to MenuHandler together with the activity context; the unused warning is
   * suppressed because nothing in this class calls it.
   */
  @SuppressWarnings({"unused"})
  public void menuClickListener(MenuItem item) {
    MenuHandler.handleMenuItem(context, item);
  }

  @Override
  public void onBackPressed() {
    // overridePendingTransition after super.onBackPressed() removes the closing animation,
    // matching the zero-animation open in onCreate.
    super.onBackPressed();
    overridePendingTransition(0, 0); // disable activity animation
  }
  
}
