/*
 * Builds and drives the app's home screen: a drawer, a top bar showing balance and notifications,
 * an optional bottom bar, and a vertical list of sections described by a server-sent JSON array.
 * onCreate shows cached account values at once, then posts one batched "get" request that
 * refreshes the account, side menu, notification badge, payments and, until accepted, the privacy
 * policy. Sections are first rendered from the cached main page once the top card has a measured
 * width, because banner sizing depends on that width; with no usable cache, loadHomePage fetches
 * products and the page and caches them. Each product section then fetches its own vouchers by id.
 * The measured widths and the cached category list are fields shared by all section builders and
 * the image toggles.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.jama.carouselview.CarouselView;
import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;
import com.onyizreload.w38s.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapter.CategoryAdapter;
import app.adapter.ProductHorizontalAdapter;
import app.adapter.ProductListAdapter;

import app.dialog.BottomSheetMenuDialog;
import app.dialog.ErrorDialog;

import app.settings2.AppPreferences;
import app.settings2.BannerItem;
import app.settings2.CategoryItem;
import app.settings2.Voucher;

import loading.LoadingDialog;

import app.web.ApiClient;
import app.web.MenuHandler;
import util.MenuIconProvider;
import app.web.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Measured pixel widths shared by every horizontal product section: listWidth comes from a
     * section's shimmer and gridWidth from its frame layout. Each is 0 until the first layout pass
     * reports a non-zero width, and the image toggle does nothing while either is still 0.
     */
    int listWidth, gridWidth;
    /**
     * Pixel width of the visible top card, set once in onCreate's layout listener before any
     * section is rendered. createBannerView shrinks banners wider than this value.
     */
    long cardWidth;
    TextView navHeaderName, navHeaderEmail;
    Menu topMenu, sideMenu;
    ArrayList<CategoryItem> categories;
    ApiClient apiClient;
    String layoutType;
    boolean imagesVisible, showImages;
    /**
     * Cap on product ids requested per product section: only the first 10 ids are sent, and a
     * vertical section with more than 10 ids also gets a view-more button.
     */
    final int maxItems = 10;

    /**
     * Double-press-to-exit: a first back press with the drawer closed arms backPressArmed and
     * shows a hint toast. A second press while it is armed calls ExitActivity.exit. The flag is
     * cleared after 2000 ms, so presses further apart each only re-arm it. An open drawer is
     * closed first and does not count as a press. The toast takes a raw 2000 as its duration,
     * which is why WrongConstant is suppressed.
     */
    @Override
    @SuppressLint({"WrongConstant", "ShowToast"})
    public void onBackPressed() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
        else {
            if (backPressArmed) ExitActivity.exit(context);
            else {
                backPressArmed = true;
                Toast.makeText(this, getString(R.string.click2exit), 2_000).show();
                new Handler().postDelayed(this::resetBackPressArm, 2_000);
            }
        }
    }

    /**
     * Opens ProductChoicesActivity for a whole product section. The id list is sent as its
     * List.toString() form, so ids 5, 7 and 9 travel as "[5, 7, 9]", and all ids are sent, not
     * only the first maxItems.
     */
    private void openProductChoices(String title, List ids, View view) {
        Intent intent = new Intent(context, ProductChoicesActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("product", ids.toString());
        startActivity(intent);
    }

    /**
     * Shows the privacy policy on demand from the drawer. It asks the API for privacy_policy alone
     * and shows the text in the sheet in read-only mode. Three outcomes fall back to opening the
     * configured privacy_url, which defaults to "privacy-policy": a reply without the entry, an
     * unparsable reply, or a network error. A reply whose success flag is false only closes the
     * loading dialog.
     */
    private void openPrivacyPolicy() {
        Map<String, String> postData = appPreferences.buildRequestParams();
        apiClient = new ApiClient(this);
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.loading)).setCancelable(false)
                .build();
        // The request list is indexed as requests[n]; here index 0 is the only entry.
        postData.put("requests[0]", "privacy_policy");
        loadingDialog.show();
        apiClient.fetch(appPreferences.buildApiUrl("get"), postData, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The loading dialog is dismissed before any branch, so it closes whether the
                // policy sheet, a link or nothing follows.
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The false argument opens the sheet in view mode, with a single full-width
                    // close button and no disagree button.
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.has("privacy_policy")) {
                            showPolicySheet(jsonObject.getJSONObject("privacy_policy").getString("content"), false);
                        } else {
                            appPreferences.openLink(appPreferences.getConfigValue("privacy_url",
                                    "privacy-policy").toString());
                        }
                    }
                } catch (JSONException ignored) {
                    // A reply that is not valid JSON, or that lacks the content field, is handled
                    // like a network error.
                    appPreferences.openLink(appPreferences.getConfigValue("privacy_url",
                            "privacy-policy").toString());
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                appPreferences.openLink(appPreferences.getConfigValue("privacy_url",
                        "privacy-policy").toString());
            }
        });
    }

    /**
     * Makes the first top card and topLayout visible and hides topLayout2 and the second card.
     * onCreate relies on this to know which card to measure.
     */
    private void showTopLayout(MaterialCardView cardView, MaterialCardView cardView1) {
        cardView.setVisibility(View.VISIBLE);
        findViewById(R.id.topLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.topLayout2).setVisibility(View.GONE);
        cardView1.setVisibility(View.GONE);
    }

    /**
     * Fills the screen from cached preferences first, then refreshes from the API. The order of
     * the steps matters: showTopLayout must run before the card to measure is chosen, and the
     * sections are only rendered inside that card's layout listener, once cardWidth is known.
     * Intent extras for a link, a popup or a share are handled last. Only the first matching extra
     * is acted on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        // Suppresses the enter animation. restartActivity relaunches this same activity on
        // refresh, so the relaunch does not animate.
        overridePendingTransition(0, 0);
        SwipeRefreshLayout layout = findViewById(R.id.swipeRefreshLayout);
        layout.setOnRefreshListener(() -> refreshHome(layout));
        // A page colour is applied only in the light theme. The dark theme always gets a
        // transparent background, and with no colour set the layout keeps its own background.
        String bgColor = appPreferences.getMainPageBgColor();
        if (bgColor != null) {
            if (!appPreferences.isDarkTheme()) layout.setBackgroundColor(Color.parseColor(bgColor));
            else layout.setBackgroundColor(Color.TRANSPARENT);
        }
        // The category list, product layout type and both image flags are read once here and kept
        // in fields. Sections rendered later in this activity use these values, including after
        // loadHomePage saves new products.
        categories = appPreferences.getProducts();
        layoutType = appPreferences.getProductLayout();
        imagesVisible = appPreferences.isProductImageShown();
        showImages = appPreferences.isProductImageButtonShown();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new
                ActionBarDrawerToggle(this, drawer,
                toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        // The testimonial drawer entry is hidden when the config flag hide_testimonial is true and
        // shown otherwise.
        Boolean b = (Boolean) appPreferences.getConfigValue("hide_testimonial", false);
        if (b) navigationView.getMenu().findItem(R.id.navd_testimonial).setVisible(false);
        else navigationView.getMenu().findItem(R.id.navd_testimonial).setVisible(true);
        navigationView.setNavigationItemSelectedListener(this);
        // 👇 simpan reference menu supaya bisa dipakai addNavigationMenuItems()
        sideMenu = navigationView.getMenu();
        for (int index = 0; index < navigationView.getMenu().size(); index++)
            setupMenuItem(navigationView.getMenu().getItem(index));
        AppPreferences preferences = appPreferences;
        // With hide_sidebar_menu set, only the toolbar's navigation icon is removed. The drawer
        // and its toggle are still attached.
        if (((Boolean) preferences.getConfigValue("hide_sidebar_menu",
                false))) toolbar.setNavigationIcon(null);
        // With hide_bottom_menu set, the whole bottom bar is hidden. Otherwise the home entry is
        // checked, because this activity is the home page.
        BottomNavigationView navBottom = findViewById(R.id.navigation_bottom);
        b = (Boolean) appPreferences.getConfigValue("hide_bottom_menu", false);
        if (!b) {
            Menu bottomMenu = navBottom.getMenu();
            bottomMenu.findItem(R.id.navb_home).setChecked(true);
            for (int index = 0; index < bottomMenu.size(); index++)
                setupMenuItem(bottomMenu.getItem(index));
        } else navBottom.setVisibility(View.GONE);
        View header = navigationView.getHeaderView(0);
        navHeaderName = header.findViewById(R.id.navHeaderName);
        navHeaderEmail = header.findViewById(R.id.navHeaderEmail);
        BottomNavigationView topBar = findViewById(R.id.navigation_top);
        // getIdentifier returns 0 when no drawable with this name is packaged. When one exists,
        // icon tinting on the top bar is switched off so custom icons keep their own colours.
        int customTopMenu = getResources().getIdentifier("custom_top_menu_1",
                "drawable", getPackageName());
        if (customTopMenu != 0) topBar.setItemIconTintList(null);
        topMenu = topBar.getMenu();
        topMenu.findItem(R.id.navt_hidden).setChecked(true);
        // Balance, name and email cached by the last successful account fetch are shown at once.
        // The placeholder string is used until a first fetch succeeds.
        topMenu.findItem(R.id.navt_saldo).setTitle(appPreferences.getPrefs().getString("balance_str",
                getString(R.string.dot3)));
        navHeaderName.setText(appPreferences.getPrefs().getString("user_name",
                getString(R.string.dot3)));
        navHeaderEmail.setText(appPreferences.getPrefs().getString("user_email",
                getString(R.string.dot3)));
        for (int index = 0; index < topMenu.size(); index++)
            setupMenuItem(topMenu.getItem(index));
        MaterialCardView topCard1 = findViewById(R.id.cardView);
        MaterialCardView topCard2 = findViewById(R.id.cardView2);
        showTopLayout(topCard1, topCard2);
        // One batched request carries every startup query. The reply holds one top-level object
        // per requested name, and the success handler reads them under these same keys.
        Map<String, String> postData = appPreferences.buildRequestParams();
        apiClient = new ApiClient(this);
        postData.put("requests[0]", "account");
        postData.put("requests[1]", "navigation_menu");
        postData.put("requests[2]", "unread_notification_count");
        postData.put("requests[3]", "payments");
        postData.put("requests[4]", "popup");
        // The policy is requested only while show_privacy_policy is still true; onAgreeClicked
        // sets it to false. Without it, the reply has no privacy_policy entry, and the review
        // branch below can run instead.
        if (appPreferences.getPrefs().getBoolean("show_privacy_policy", true))
            postData.put("requests[5]", "privacy_policy");
        // The whole success path sits in one try block. A missing required key, such as account or
        // payments, aborts the steps after it, while the updates already made stay in effect.
        // onError does nothing, so the cached header and balance values stay on screen.
        apiClient.fetch(appPreferences.buildApiUrl("get"), postData, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        JSONObject account = jsonObject.getJSONObject("account").getJSONObject("results");
                        navHeaderName.setText(account.getString("name"));
                        navHeaderEmail.setText(account.getString("phone"));
                        if (jsonObject.has("unread_notification_count")) {
                            // The unread count sits under result, not results. A count of 0
                            // creates no badge.
                            int counter = jsonObject.getJSONObject("unread_notification_count").getInt("result");
                            // A maximum of 3 characters lets the badge show counts up to 99; a
                            // count of 150 is drawn as "99+".
                            if (counter != 0) {
                                BadgeDrawable badgeDrawable = topBar.getOrCreateBadge(R.id.navt_notifikasi);
                                badgeDrawable.setMaxCharacterCount(3);
                                badgeDrawable.setNumber(counter);
                            }
                        }
                        appPreferences.getPrefs().edit().remove("custom_top_menu").apply();
                        appPreferences.getPrefs().edit().remove("custom_bottom_menu").apply();
                        // The popup is shown only when popup is a JSON object whose own success
                        // flag is true. Any other value, such as false or an array, is skipped
                        // without an exception.
                        if (jsonObject.has("popup") && jsonObject.get("popup") instanceof JSONObject && jsonObject.getJSONObject("popup").getBoolean("success"))
                            showPopup(jsonObject.getJSONObject("popup").getJSONObject("results"));
                        // These fresh account values are what onCreate displays on the next launch
                        // before its own fetch returns.
                        appPreferences.getPrefs().edit()
                                .putString("balance_str", account.getString("balance_str"))
                                .putString("user_name", account.getString("name"))
                                .putString("user_email", account.getString("email"))
                                .putString("user_phone", account.getString("phone"))
                                .apply();
                        MenuItem item = topMenu.findItem(R.id.navt_saldo);
                        item.setTitle(account.getString("balance_str"));
                        setupMenuItem(item);
                        if (jsonObject.has("navigation_menu")) {
                            if (jsonObject.getJSONObject("navigation_menu").getBoolean("success")) {
                                if (jsonObject.getJSONObject("navigation_menu").has("override"))
                                    jsonObject.getJSONObject("navigation_menu").getBoolean("override");
                                // Menu entries from the server are added to the drawer menu saved
                                // in sideMenu. They are added on each successful fetch of this
                                // activity instance.
                                addNavigationMenuItems(jsonObject.getJSONObject("navigation_menu").getJSONArray("results"));
                            }
                        }
                        // payments is required. When it is missing, the JSONException skips both
                        // the policy sheet and the review prompt below.
                        appPreferences.savePayments(jsonObject.getJSONObject("payments").getJSONArray("results"));
                        // The policy sheet and the review prompt never appear in the same launch.
                        // A pending policy opens in consent mode, where disagreeing exits the app.
                        if (jsonObject.has("privacy_policy"))
                            showPolicySheet(jsonObject.getJSONObject("privacy_policy").getString("content"), true);
                        else {
                            // The in-app review flow is requested only for accounts with a
                            // positive balance. The review dialog is launched only after Play
                            // returns ReviewInfo.
                            if (account.getLong("balance") > 0) {
                                ReviewManager reviewManager = ReviewManagerFactory.create(HomeActivity.this);
                                reviewManager.requestReviewFlow().addOnSuccessListener(info -> this.requestReview(reviewManager, info));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            private void requestReview(ReviewManager manager, ReviewInfo info) {
                manager.launchReviewFlow(HomeActivity.this, info)
                        .addOnSuccessListener(task -> onReviewComplete(task));
            }

            private static void onReviewComplete(Void task) {
            }

            @Override
            public void onError(String error) {
            }
        });
        // After showTopLayout, topCard1 is visible, so it is the card measured here. The ternary
        // keeps the choice tied to visibility.
        MaterialCardView shownCard = topCard1.getVisibility() == View.VISIBLE ? topCard1 : topCard2;
        // Rendering waits for a layout pass with a real width, because createBannerView compares
        // banner widths against cardWidth. The listener removes itself on the first pass with a
        // non-zero width, so sections are rendered once.
        shownCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (shownCard.getWidth() != 0) {
                    shownCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    cardWidth = shownCard.getWidth();
                    try {
                        String cachedPage = appPreferences.getMainPage();
                        LinearLayout linearLayout = findViewById(R.id.pages);
                        JSONArray mainPage = new JSONArray(cachedPage);
                        // An empty cached array or an unparsable cache both go to the network.
                        // Sections rendered before an exception stay on screen until loadHomePage
                        // clears the container on success.
                        if (mainPage.length() == 0) loadHomePage();
                        else {
                            renderPageSections(linearLayout, mainPage);
                        }
                    } catch (JSONException e) {
                        loadHomePage();
                    }
                }
            }
        });
        // Asks for a new layout pass, so the listener above gets a measured width even if the
        // first pass has already run.
        shownCard.requestLayout();
        // Launch extras are handled in this priority order, and only the first present one is
        // acted on: a link opened by openLink, a popup web view, a popup JSON object, and a share
        // message sent through a system chooser.
        if (getIntent().hasExtra("webview"))
            appPreferences.openLink(getIntent().getStringExtra("webview"));
        else if (getIntent().hasExtra("popup_webview"))
            showPopupWebView(getIntent().getStringExtra("popup_webview"));
        else if (getIntent().hasExtra("popup"))
            try {
                String popup = getIntent().getStringExtra("popup");
                if (popup != null) showPopup(new JSONObject(popup));
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // The popup extra is removed even when its JSON fails to parse, so a refresh,
                // which relaunches with this same intent, does not show it again.
                getIntent().removeExtra("popup");
            }
        else if (getIntent().hasExtra("share_message")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("share_message"));
            intent.setType("text/plain");
            Intent chooser = Intent.createChooser(intent, getIntent().hasExtra("share_title") ? getIntent().getStringExtra("share_title") : null);
            // The share extras are removed before the chooser starts, for the same reason:
            // restartActivity reuses getIntent().
            getIntent().removeExtra("share_message");
            if (getIntent().hasExtra("share_title"))
                getIntent().removeExtra("share_title");
            startActivity(chooser);
        }
        // Removing the link extras afterwards keeps a swipe refresh from opening them a second
        // time.
        if (getIntent().hasExtra("webview"))
            getIntent().removeExtra("webview");
        else if (getIntent().hasExtra("popup_webview"))
            getIntent().removeExtra("popup_webview");
    }

    /**
     * Fetches the product catalogue and the main-page layout behind a non-cancelable loading
     * dialog. On success it saves both, clears the cached custom menus, replaces the rendered
     * sections, and shows error dialogs for an empty page, a server message, a parse failure or a
     * network failure.
     */
    private void loadHomePage() {
        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false).build();
        loadingDialog.show();
        Map<String, String> params = appPreferences.buildRequestParams();
        // Two queries go in one request. The reply is expected to hold products and main_page,
        // each with a results array.
        params.put("requests[0]", "products");
        params.put("requests[1]", "main_page");
        apiClient.fetch(appPreferences.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        // Products are saved before the page is rendered. Category sections,
                        // however, are built from the categories field loaded in onCreate.
                        appPreferences.saveProducts(jsonObject.getJSONObject("products").getJSONArray("results"));
                        if (jsonObject.has("other_menu"))
                            appPreferences.getPrefs().edit().putString("other_menu", jsonObject.getJSONObject("other_menu").getJSONArray("results").toString()).apply();
                        appPreferences.getPrefs().edit().remove("custom_top_menu").apply();
                        appPreferences.getPrefs().edit().remove("custom_bottom_menu").apply();
                        JSONArray results = jsonObject.getJSONObject("main_page").getJSONArray("results");
                        // An empty page is reported and not saved, so the earlier cached page and
                        // the sections on screen stay as they are.
                        if (results.length() == 0) {
                            String errorMsg = "Tidak ada konten yang ditampilkan.";
                            ErrorDialog.showError(context, errorMsg, false);
                        } else {
                            // The page is cached before rendering. A later launch then renders
                            // from the cache in onCreate and skips this request.
                            appPreferences.saveMainPage(results);
                            LinearLayout linearLayout = findViewById(R.id.pages);
                            // Old sections are cleared before the new ones are added, so a page
                            // loaded after a partly rendered cache does not show sections twice.
                            linearLayout.removeAllViews();
                            renderPageSections(linearLayout, results);
                        }
                    } else {
                        String errorMsg = jsonObject.getString("message");
                        ErrorDialog.showError(context, errorMsg, true);
                    }
                } catch (JSONException e) {
                    // JSON errors usually carry a message. The generic connection error text is
                    // used only when none is present.
                    String errorDecode = e.getMessage() != null ?
                            e.getMessage() :
                            getString(R.string.error_connecting);
                    ErrorDialog.showError(context, errorDecode, false);
                }
            }

            @Override
            public void onError(String error) {
                loadingDialog.dismiss();
                // A null error from ApiClient falls back to the generic connection error text.
                String errorMsg = error == null ?
                        getString(R.string.error_connecting) : error;
                ErrorDialog.showError(context, errorMsg, false);
            }
        });
    }

    /**
     * Turns each page entry into a view and appends it in array order. The entry's id decides the
     * builder: text_marquee, banner, webview, product or category. Unknown ids, and banner or
     * product entries with an empty data array, add nothing. A missing key throws JSONException to
     * the caller, leaving the sections added before it in place.
     */
    private void renderPageSections(LinearLayout linearLayout, JSONArray jsonArray) throws JSONException {
        for (int index = 0; index < jsonArray.length(); index++) {
            JSONObject pageData = jsonArray.getJSONObject(index);
            View view = null;
            // The config object is optional for marquee and banner entries. An empty one lets the
            // builders fill in their defaults.
            switch (pageData.getString("id")) {
                case "text_marquee" -> {
                    JSONObject jsonObject = pageData.has("config") ?
                            pageData.getJSONObject("config") : new JSONObject();
                    view = createTextMarqueeView(pageData.getString("text"), jsonObject);
                }
                case "banner" -> {
                    JSONArray bannerItems = pageData.getJSONArray("data");
                    if (bannerItems.length() > 0) {
                        ArrayList<BannerItem> banners = new ArrayList<>();
                        for (int i = 0; i < bannerItems.length(); i++) {
                            BannerItem banner = new BannerItem();
                            banner.setImage(bannerItems.getJSONObject(i).getString("image"));
                            banner.setUrl(bannerItems.getJSONObject(i).getString("url"));
                            banners.add(banner);
                        }
                        JSONObject jsonObject = pageData.has("config") ?
                                pageData.getJSONObject("config") : new JSONObject();
                        view = createBannerView(banners, jsonObject);
                    }
                }
                case "webview" -> view = createWebView(pageData.getString("data"));
                case "product" -> {
                    JSONArray productItems = pageData.getJSONArray("data");
                    if (productItems.length() > 0) {
                        List<Integer> items = new ArrayList<>();
                        for (int i = 0; i < productItems.length(); i++)
                            items.add(i, productItems.getInt(i));
                        // Only the exact value "horizontal" selects the horizontal scroller; any
                        // other orientation builds the vertical product list. Ids are read with
                        // getInt, so non-numeric ids throw.
                        boolean horizontal = pageData.getString("orientation").equals("horizontal");
                        String title = pageData.getString("title");
                        view = horizontal ? createHorizontalProductView(title, items) :
                                createProductView(title, items);
                    }
                }
                // The local maxItems shadows the field. It is the category grid's visible-item
                // limit, not the product id cap.
                case "category" -> {
                    boolean circle;
                    int maxItems;
                    String title = pageData.has("title") ?
                            pageData.getString("title") : getString(R.string.category);
                    // data may be an object holding max_visible and circle_icon. Any other value
                    // falls back to a limit of 0 and circular icons.
                    if (pageData.get("data") instanceof JSONObject) {
                        JSONObject jsonObject = pageData.getJSONObject("data");
                        maxItems = jsonObject.getInt("max_visible");
                        circle = jsonObject.getBoolean("circle_icon");
                    } else {
                        maxItems = 0;
                        circle = true;
                    }
                    // Categories are copied with an empty url, so the list given to the grid never
                    // carries the stored item's url. The field's own items are not changed.
                    ArrayList<CategoryItem> other = new ArrayList<>();
                    for (CategoryItem categoryItem : categories) {
                        CategoryItem item = new CategoryItem();
                        item.setId(categoryItem.getId());
                        item.setName(categoryItem.getName());
                        item.setImage(categoryItem.getImage());
                        item.setUrl("");
                        other.add(item);
                    }
                    view = createCategoryView(title, null, other, maxItems, circle);
                }
            }
            // A null view means the entry produced no section and is skipped.
            if (view != null) linearLayout.addView(view);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showPopupWebView(String url) {
    }

    private void showPopup(JSONObject jsonObject) {
    }

    /**
     * Builds a banner carousel from the section config. Missing keys are written into the passed
     * config object as defaults: offset left, no scaling, no autoplay, a hidden indicator, item 0,
     * and 280 by 120 dp. Sizes become pixels with the screen density; for example, 280 by 120 dp
     * at density 3 is 840 by 360 px. Each item is bound later by bindBannerItem with the final
     * size.
     */
    private View createBannerView(ArrayList<BannerItem> banners, JSONObject configs) throws JSONException {
        // Default values
        if (!configs.has("offset_type")) configs.put("offset_type", "left");
        if (!configs.has("scale_on_scroll")) configs.put("scale_on_scroll", false);
        if (!configs.has("auto_play")) configs.put("auto_play", false);
        if (!configs.has("hide_indicator")) configs.put("hide_indicator", true);
        if (!configs.has("current_item")) configs.put("current_item", 0);
        if (!configs.has("width")) configs.put("width", 280);
        if (!configs.has("height")) configs.put("height", 120);
        // Sizes in dp are turned into pixels with the full density, rounded.
        float density = context.getResources().getDisplayMetrics().density;
        final int width = Math.round(configs.getInt("width") * density);
        final int height = Math.round(configs.getInt("height") * density);
        final boolean scaleOnScroll = configs.getBoolean("scale_on_scroll");
        // Start alignment is used only when scaling is off and offset_type is exactly "left". Any
        // other offset value, or scaling on, centres the items.
        final OffsetType carouselAlignment = (scaleOnScroll || !configs
                .getString("offset_type").equals("left")) ?
                OffsetType.CENTER : OffsetType.START;
        View viewBanner = View.inflate(context, R.layout.home_banner_content, null);
        int bannerWidth = width, bannerHeight = height;
        CarouselView carouselView = viewBanner.findViewById(R.id.carouselView);
        // Worked example: 840 by 360 px on a 700 px card gives an aspect ratio of 2.333, rounded
        // to 2.33. The banner becomes 700 px wide and (int)(700 / 2.33), which is 300 px, tall.
        // Banners no wider than the card keep their size.
        if (width > cardWidth) {
            // Banner wider than the card: scale width & height down, keeping the aspect ratio
            BigDecimal aspectRatio = new BigDecimal(String.valueOf(((double) (float) (width)) / ((float) (height))))
                    .setScale(2, RoundingMode.HALF_UP);
            bannerWidth = (int) cardWidth;
            bannerHeight = (int) (cardWidth / aspectRatio.doubleValue());
        }
        // The carousel is sized and configured before show(), and the listener must be set first,
        // because show() binds the items through it.
        carouselView.setSize(banners.size());
        carouselView.setResource(R.layout.center_carousel_item);
        carouselView.setIndicatorAnimationType(IndicatorAnimationType.THIN_WORM);
        carouselView.setCarouselOffset(carouselAlignment);
        carouselView.setSpacing(0);
        carouselView.setAutoPlay(configs.getBoolean("auto_play"));
        carouselView.hideIndicator(configs.getBoolean("hide_indicator"));
        carouselView.enableSnapping(true);
        carouselView.setScaleOnScroll(scaleOnScroll);
        int finalHeight = bannerHeight;
        int finalWidth = bannerWidth;
        carouselView.setCarouselViewListener((view, i) -> bindBannerItem(finalWidth, finalHeight, scaleOnScroll, carouselAlignment,
                banners, view, i));
        carouselView.show();
        // current_item is 1-based in the config: 3 selects index 2, and 0 or a negative value
        // selects the first banner.
        carouselView.setCurrentItem(configs.getInt("current_item") > 0 ? configs.getInt("current_item") - 1 : 0);
        return viewBanner;
    }

    /**
     * Inflates a titled category grid of four columns. data, when given, is a two-element array: a
     * label for the "more" chip at index 0 and a url at index 1. The chip opens that url only when
     * it is non-empty. An empty title hides the whole header row and the divider, and with it the
     * chip.
     */
    private View createCategoryView(String title, JSONArray data, ArrayList<CategoryItem> categories, int maxItems, boolean circle) throws JSONException {
        View view = View.inflate(context, R.layout.home_category_content, null);
        if (title.isEmpty()) {
            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.title).getParent();
            relativeLayout.setVisibility(View.GONE);
            view.findViewById(R.id.divider).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.title)).setText(title);
            if (data != null) {
                Chip moreBtn = view.findViewById(R.id.more);
                moreBtn.setText(data.getString(0));
                moreBtn.setVisibility(View.VISIBLE);
                // With an empty url, the chip still shows its label but has no click action.
                if (!data.getString(1).isEmpty())
                    moreBtn.setOnClickListener(v -> openMoreUrl(data, v));
            }
        }
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // Set up Adapter
        CategoryAdapter adapter = new CategoryAdapter(categories, maxItems, circle, false);
        // Item clicks resolve the position against the categories parameter, which shadows the
        // field. This is the copied list with empty urls that renderPageSections passes in.
        adapter.setListener(new CategoryAdapter.OnCategoryActionListener() {
            @Override
            public void onCategorySelected(int position) {
                CategoryItem categoryItem = categories.get(position);
                MenuHandler.openCategoryItem(HomeActivity.this, circle, categoryItem);
            }

            // The "other" entry opens a bottom sheet listing all of this section's categories with
            // the same title and icon shape.
            @Override
            public void onOtherSelected(int level) {
                new BottomSheetMenuDialog.Builder(HomeActivity.this,
                        title, categories, circle).build().show();
            }
        });
        // Set up RecyclerView
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Builds a horizontal product scroller. It shows a shimmer, fetches up to maxItems vouchers by
     * id, and fills the adapter 400 ms after the reply. Item width depends on the product layout:
     * with the grid layout and images shown it uses gridWidth from the frame layout; otherwise it
     * uses listWidth from the shimmer. On any failure the whole section is hidden.
     */
    private View createHorizontalProductView(String title, List<Integer> idList) {
        View view = View.inflate(context, R.layout.home_product_content_horizontal, null);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ShimmerFrameLayout shimmer = view.findViewById(R.id.shimmer);
        FrameLayout frameLayout = view.findViewById(R.id.frameLayout);
        // The adapter gets the total id count and the display cap. The view-more callback below
        // always passes the full id list.
        ProductHorizontalAdapter horizontalAdapter = new ProductHorizontalAdapter(this);
        horizontalAdapter.setCount(idList.size());
        horizontalAdapter.setLimit(maxItems);
        // listWidth is shared by all horizontal sections. Only the first section to lay out
        // measures it; later sections reuse the stored value on their first callback. Each
        // listener removes itself after one effective pass, and it refreshes the adapter only when
        // items are already loaded.
        shimmer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onGlobalLayout() {
                if (listWidth == 0) {
                    if (shimmer.getWidth() != 0) {
                        listWidth = shimmer.getWidth();
                        shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // In grid mode with images, the frame layout listener sets the width
                        // instead, so this one stays out of the way.
                        if (layoutType.equals("grid") && imagesVisible) return;
                        horizontalAdapter.setItemWidth(listWidth);
                        if (horizontalAdapter.getItemCount() == 0) return;
                        horizontalAdapter.notifyDataSetChanged();
                    }
                } else {
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (layoutType.equals("grid") && imagesVisible) return;
                    horizontalAdapter.setItemWidth(listWidth);
                    if (horizontalAdapter.getItemCount() == 0) return;
                    horizontalAdapter.notifyDataSetChanged();
                }
            }
        });
        // gridWidth is measured from the frame layout and applied only in grid mode with images
        // shown, the reverse of the shimmer listener's condition.
        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NotifyDataSetChanged")
                    @Override
                    public void onGlobalLayout() {
                        if (gridWidth == 0) {
                            if (frameLayout.getWidth() != 0) {
                                gridWidth = frameLayout.getWidth();
                                frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                if (!layoutType.equals("grid")) return;
                                if (!imagesVisible) return;
                                horizontalAdapter.setItemWidth(gridWidth);
                                if (horizontalAdapter.getItemCount() == 0) return;
                                horizontalAdapter.notifyDataSetChanged();
                            }
                        } else {
                            frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            if (!layoutType.equals("grid")) return;
                            if (!imagesVisible) return;
                            horizontalAdapter.setItemWidth(gridWidth);
                            if (horizontalAdapter.getItemCount() == 0) return;
                            horizontalAdapter.notifyDataSetChanged();
                        }
                    }
                });
        // View more opens the full id list, item taps open product details, and buy starts an
        // order with no extra arguments.
        horizontalAdapter.setItemClickListener(new ProductHorizontalAdapter.ItemClickListener() {
            @Override
            public void onViewMoreClick(int position) {
                Intent intent = new Intent(context, ProductChoicesActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("product", idList.toString());
                startActivity(intent);
            }

            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("productModel", horizontalAdapter.getProduct(position));
                startActivity(intent);
            }

            @Override
            public void onBuyClick(int position) {
                startOrder(horizontalAdapter.getProduct(position), null, null);
            }
        });
        recyclerView.setAdapter(horizontalAdapter);
        if (showImages) view.findViewById(R.id.showHideImage)
                .setOnClickListener(v -> toggleHorizontalImages(horizontalAdapter, v));
        else view.findViewById(R.id.showHideImage).setVisibility(View.GONE);
        // The ids are joined with a leading comma: [5, 7, 9] becomes ",5,7,9". Ids after the first
        // maxItems are not requested.
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < idList.size(); i++) {
            if (i < maxItems) {
                ids.append(",").append(idList.get(i));
            }
        }
        // Vouchers are requested under the vouchers_by_id key, and the reply is read from that
        // same key.
        Map<String, String> params = appPreferences.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", ids.toString());
        apiClient.fetch(appPreferences.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            // Rendering is deferred 400 ms on the main thread, so the shimmer is shown briefly
            // even when the reply arrives at once.
            @Override
            public void onSuccess(String response) {
                // Artificial delay
                new Handler().postDelayed(() -> renderVouchers(recyclerView, shimmer, response,
                        horizontalAdapter, view), 400);
            }

            // Hides the shimmer and shows the list, then adds each voucher in reply order.
            // Descriptions are collected by id as a string and saved in one call, only when at
            // least one entry has one. When the outer or inner success flag is false, the section
            // is hidden.
            private void renderVouchers(RecyclerView recyclerView, ShimmerFrameLayout shimmer, String response, ProductHorizontalAdapter horizontalAdapter, View view) {
                recyclerView.setVisibility(View.VISIBLE);
                shimmer.stopShimmer();
                shimmer.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success") && jsonObject
                            .getJSONObject("vouchers_by_id")
                            .getBoolean("success")) {
                        JSONArray results = jsonObject.getJSONObject("vouchers_by_id")
                                .getJSONArray("results");
                        // Entries without a description are still added to the adapter; they only
                        // stay out of the saved map.
                        Map<String, String> targetMap = new HashMap<>();
                        for (int index = 0; index < results.length(); index++) {
                            JSONObject data = results.getJSONObject(index);
                            if (data.has("description")) {
                                targetMap.put(String.valueOf(data.getInt("id")), data
                                        .getString("description"));
                            }
                            horizontalAdapter
                                    .addProduct(Voucher.fromJson(context, data));
                        }
                        if (targetMap.size() > 0)
                            appPreferences.saveVoucherDescriptions(targetMap);
                    } else view.setVisibility(View.GONE);
                } catch (JSONException ignored) {
                    // A parse error hides the section. Vouchers already added before the failing
                    // entry stay in the adapter, but the view is hidden.
                    view.setVisibility(View.GONE);
                }
            }

            // On a network error the section is hidden while the list is still invisible, so no
            // partial content shows.
            @Override
            public void onError(String error) {
                shimmer.stopShimmer();
                view.setVisibility(View.GONE);
            }
        });
        return view;
    }

    /**
     * Builds a one-line scrolling text strip. The text is parsed as HTML, with the legacy mode
     * flag on Android N and newer. Colours default to a white background with black text and are
     * applied only in the light theme; the dark theme keeps the layout's own colours.
     */
    private View createTextMarqueeView(String text, JSONObject configs) throws JSONException {
        // Default values
        if (!configs.has("background_color"))
            configs.put("background_color", "#ffffff");
        if (!configs.has("text_color"))
            configs.put("text_color", "#000000");
        View view = View.inflate(context, R.layout.home_text_marquee_content, null);
        MaterialCardView materialCardView = view.findViewById(R.id.materialCardView);
        TextView textView = view.findViewById(R.id.text);
        if (!appPreferences.isDarkTheme()) {
            materialCardView.setCardBackgroundColor(Color.parseColor(configs.getString("background_color")));
            textView.setTextColor(Color.parseColor(configs.getString("text_color")));
        }
        textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(text));
        // A TextView scrolls its marquee only while selected. setSelected(true) together with a
        // single line starts the scroll without needing focus.
        textView.setSelected(true);
        textView.setSingleLine();
        return view;
    }

    /**
     * Builds a vertical product list that works like the horizontal scroller, without the 400 ms
     * delay. The layout manager comes from preferences and depends on whether images are shown.
     * The first maxItems ids are fetched, and a view-more button appears when there are more.
     */
    private View createProductView(String title, List<Integer> idList) {
        View view = View.inflate(context, R.layout.home_product_content, null);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // Unlike the horizontal scroller, this reads the image preference again instead of using
        // the imagesVisible field.
        recyclerView.setLayoutManager(appPreferences.getProductLayoutManager(appPreferences.isProductImageShown()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ShimmerFrameLayout shimmer = view.findViewById(R.id.shimmer);
        ProductListAdapter adapter = new ProductListAdapter(this);
        adapter.setProductActionListener(new ProductListAdapter.OnProductActionListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("productModel", adapter.getProduct(position));
                startActivity(intent);
            }

            @Override
            public void onBuyClick(int position) {
                startOrder(adapter.getProduct(position), null, null);
            }
        });
        recyclerView.setAdapter(adapter);
        if (showImages) view.findViewById(R.id.showHideImage)
                .setOnClickListener(v -> toggleProductImages(recyclerView, adapter, v));
        else view.findViewById(R.id.showHideImage).setVisibility(View.GONE);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < idList.size(); i++) {
            if (i < maxItems) {
                ids.append(",").append(idList.get(i));
            }
        }
        // With 12 ids, for example, 10 are fetched here, and the button opens all 12 in
        // ProductChoicesActivity.
        if (idList.size() > maxItems) {
            MaterialButton viewMore = view.findViewById(R.id.viewMore);
            // The {NAME} placeholder in the button text is replaced with the section title in
            // lower case.
            viewMore.setText(getString(R.string.view_more).replace("{NAME}", title.toLowerCase()));
            viewMore.setVisibility(View.VISIBLE);
            viewMore.setOnClickListener(v -> openProductChoices(title, idList, v));
        }
        Map<String, String> params = appPreferences.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", ids.toString());
        // The reply handling matches renderVouchers in the horizontal scroller, but it runs at
        // once.
        apiClient.fetch(appPreferences.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                recyclerView.setVisibility(View.VISIBLE);
                shimmer.stopShimmer();
                shimmer.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success") && jsonObject
                            .getJSONObject("vouchers_by_id")
                            .getBoolean("success")) {
                        JSONArray results = jsonObject.getJSONObject("vouchers_by_id")
                                .getJSONArray("results");
                        Map<String, String> targetMap = new HashMap<>();
                        for (int index = 0; index < results.length(); index++) {
                            JSONObject data = results.getJSONObject(index);
                            if (data.has("description")) {
                                targetMap.put(String.valueOf(data.getInt("id")), data
                                        .getString("description"));
                            }
                            Voucher product = Voucher.fromJson(context, data);
                            adapter.addProduct(product);
                        }
                        if (targetMap.size() > 0)
                            appPreferences.saveVoucherDescriptions(targetMap);
                    } else view.setVisibility(View.GONE);
                } catch (JSONException ignored) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String error) {
                shimmer.stopShimmer();
                view.setVisibility(View.GONE);
            }
        });
        return view;
    }

    /**
     * Embeds a web page as a section. The page is loaded through buildAutoLoginUrl, navigation to
     * any other address is handed to openLink, and a reported load or HTTP error hides the whole
     * section. The progress bar is hidden when a page finishes.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private View createWebView(String url) {
        View viewWeb = View.inflate(context, R.layout.home_webview_content, null);
        WebView webView = viewWeb.findViewById(R.id.webView);
        ProgressBar progressBar = viewWeb.findViewById(R.id.progressBar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                  String host, String realm) {
                // HTTP auth challenges of the app's own host are answered with the stored
                // username and token; other hosts' are declined.
                if (host.toLowerCase().replaceFirst("^www\\.", "").equals(appPreferences.getHost()))
                    handler.proceed(appPreferences.getUsername(), appPreferences.getToken());
                else super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            // Only the section's own address stays in this WebView. Both sides get a trailing
            // slash and are compared in lower case, so "promo" and "PROMO/" match. Any other
            // address goes to openLink, and returning true stops the WebView from loading it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String webUrl) {
                String baseUrl = appPreferences.toAbsoluteUrl(url).toLowerCase();
                if (!baseUrl.endsWith("/")) baseUrl += "/";
                if (!webUrl.endsWith("/")) webUrl += "/";
                if (webUrl.toLowerCase().equals(baseUrl))
                    return false;
                appPreferences.openLink(webUrl);
                return true;
            }

            // An error report for this WebView hides the section instead of showing an error page.
            // The HTTP error handler below does the same.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                viewWeb.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
                viewWeb.setVisibility(View.GONE);
            }
        });
        // WebView settings come from AppPreferences.configureWebView and are applied before the
        // first load.
        appPreferences.configureWebView(this, webView);
        webView.loadUrl(appPreferences.buildAutoLoginUrl(url));
        return viewWeb;
    }

    /**
     * Shows the policy HTML in a non-cancelable bottom sheet. With show true it is the startup
     * consent sheet: agree records consent, and disagree exits the app. With show false it is
     * read-only, with a single full-width close button. The agree or close button stays disabled
     * until the page finishes loading, and links inside the page are never followed.
     */
    private void showPolicySheet(String data, boolean show) {
        View sheetView = View.inflate(context, R.layout.tos_bottomsheetdialog, null);
        ((TextView) sheetView.findViewById(R.id.title)).setText(R.string.privacy_policy);
        WebView policyWebView = sheetView.findViewById(R.id.webView);
        // In read-only mode the agree button is relabelled as close and made full width. It still
        // runs onAgreeClicked, so closing also sets show_privacy_policy to false.
        if (!show) {
            sheetView.findViewById(R.id.disagree).setVisibility(View.GONE);
            MaterialButton materialButton = sheetView.findViewById(R.id.agree);
            materialButton.setText(R.string.close);
            materialButton.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        sheetView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
        // If the page fails, only the WebView is hidden. onPageFinished then decides whether the
        // button is enabled.
        policyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                sheetView.findViewById(R.id.agree).setEnabled(true);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                policyWebView.setVisibility(View.GONE);
            }

            // Returning true stops every link in the policy page from opening.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        // The user agent is set to "WebView" before the content is loaded, so the setting applies
        // to that load.
        policyWebView.getSettings().setUserAgentString("WebView");
        appPreferences.loadHtmlContent(this, policyWebView, data);
        // Disabled here, before the sheet is shown, and enabled again in onPageFinished.
        sheetView.findViewById(R.id.agree).setEnabled(false);
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(sheetView);
        // Not cancelable: back and outside taps do not dismiss the sheet, so one of its buttons
        // has to be used.
        bottomSheetDialog.setCancelable(false);
        // Button handlers and sheet sizing are set in the show listener, because the sheet's
        // window and frame exist only once the dialog is showing.
        bottomSheetDialog.setOnShowListener(dialog -> setupPolicySheet(sheetView, dialog));
        bottomSheetDialog.show();
    }

    /**
     * Wires agree and disagree to the shown dialog, removes the dim behind the sheet, and sets the
     * peek height to the content's height, so the sheet opens at full height and not partly
     * collapsed.
     */
    private void setupPolicySheet(View sheetView, DialogInterface dialog) {
        sheetView.findViewById(R.id.disagree).setOnClickListener(
                view -> onDisagreeClicked(dialog, view));
        sheetView.findViewById(R.id.agree).setOnClickListener(
                view -> onAgreeClicked(dialog, view));
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        if (d.getWindow() != null)
            d.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // design_bottom_sheet is the Material container that holds the content. When it is not
        // found, the default peek height stays.
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null)
            BottomSheetBehavior.from(bottomSheet)
                    .setPeekHeight(sheetView.getHeight());
    }

    /**
     * Dismisses the sheet and records that the policy no longer needs to be requested or shown at
     * startup.
     */
    private void onAgreeClicked(DialogInterface dialog, View view) {
        dialog.dismiss();
        appPreferences.getPrefs().edit().putBoolean("show_privacy_policy", false).apply();
    }

    /**
     * Declining closes the sheet and exits the app through ExitActivity.
     */
    private void onDisagreeClicked(DialogInterface dialog, View view) {
        dialog.dismiss();
        ExitActivity.exit(context);
    }

    // 👇 Buat item navigation baru (nama + href)
    private void addNavigationMenuItems(JSONArray jsonArray) {
        // Adds server-sent drawer entries, each with a label and a url. An entry whose label
        // equals the contact_us string does not add an item; it re-targets the existing contact
        // entry to its url. Other entries are appended with an icon chosen by label. A malformed
        // entry stops the loop, and the entries before it stay.
        if (jsonArray.length() > 0) {
            try {
                MenuIconProvider iconProvider = new MenuIconProvider(this.context);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject menuData = jsonArray.getJSONObject(i);
                    String url = menuData.getString("url");
                    String name = menuData.getString("label");
                    // The match is on the localised label text, so it depends on the server label
                    // equal to this app's contact_us string.
                    if (name.equals(getString(R.string.contact_us))) {
                        MenuItem contactUs = sideMenu.findItem(R.id.navd_contact_us);
                        contactUs.setOnMenuItemClickListener(menuItem -> openContactUrl(url, menuItem));
                        setupMenuItem(contactUs);
                    } else {
                        // Items added without an id get 0, which onNavigationItemSelected matches
                        // to no screen. They work only through this click listener.
                        MenuItem newItem = sideMenu.add(name);
                        newItem.setIcon(iconProvider.getIcon(name));
                        newItem.setOnMenuItemClickListener(menuItem -> openMenuUrl(url, menuItem));
                        setupMenuItem(newItem);
                    }
                }
            } catch (JSONException e) {
                // Parse errors are only printed. The drawer keeps whatever entries were added
                // before the error.
                e.printStackTrace();
            }
        }
    }

    // 👇 Fungsi open URL saat menu diklik
    private boolean openMenuUrl(String url, MenuItem item) {
        // Relative urls are made absolute before openLink. Returning true consumes the click, so
        // onNavigationItemSelected is not called for these items.
        appPreferences.openLink(appPreferences.toAbsoluteUrl(url));
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Same as openMenuUrl. Because the click is consumed here, the contact entry opens the server
     * url and not ContactUsActivity.
     */
    private boolean openContactUrl(String url, MenuItem item) {
        appPreferences.openLink(appPreferences.toAbsoluteUrl(url));
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Maps fixed drawer ids to screens. Privacy opens the policy sheet through openPrivacyPolicy
     * instead of an activity. Unmatched ids, including items added from the server, open nothing.
     * The drawer is closed in every case, and true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        if (id == R.id.navd_profile) {
            intent = new Intent(this, AccountActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_testimonial) {
            intent = new Intent(this, TestimonialActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_blog) {
            intent = new Intent(this, BlogActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_tos) {
            intent = new Intent(this, TosActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_privacy) {
            openPrivacyPolicy();
        } else if (id == R.id.navd_faq) {
            intent = new Intent(this, FaqActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_contact_us) {
            intent = new Intent(this, ContactUsActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_transaction) {
            intent = new Intent(this, TransactionsActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_balance) {
            intent = new Intent(this, BalanceActivity.class);
            startActivity(intent);
        } else if (id == R.id.navd_notification) {
            intent = new Intent(this, NotificationsActivity.class);
            startActivity(intent);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Passes bottom or top menu selections to MenuHandler, except the home entry, since this
     * activity already is home.
     */
    public void menuClickListener(MenuItem item) {
        int id = item.getItemId();
        if (id != R.id.navb_home)
            MenuHandler.handleMenuItem(context, item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hidden top entry is checked again each time the activity returns, as in onCreate.
        topMenu.findItem(R.id.navt_hidden).setChecked(true);
    }

    /**
     * This method is called when a Banner Item has been clicked
     */
    private void openBannerUrl(ArrayList items, int position, View v) {
        // The position is the carousel index bound in bindBannerItem. Only banners with a
        // non-empty url get this click action.
        appPreferences.openLink(((BannerItem) items.get(position)).getUrl());
    }

    /**
     * Binds a banner item to its carousel item view
     */
    private void bindBannerItem(int width, int height, boolean scaleOnScroll, OffsetType alignment,
                                ArrayList items, View view, int i) {
        // Runs for each carousel position with the pixel size from createBannerView. With scaling
        // on, side margins are 0. With start alignment, the first item gets double left margin and
        // the last gets double right margin; for 3 banners, index 0 doubles the left, and index 2
        // doubles the right. A single banner gets both.
        MaterialCardView materialCardView = view.findViewById(R.id.materialCardView);
        ImageView imageView = view.findViewById(R.id.imageView);
        LinearLayout.LayoutParams cardLayout = (LinearLayout.LayoutParams) materialCardView.getLayoutParams();
        cardLayout.width = width;
        cardLayout.height = height;
        if (scaleOnScroll) cardLayout.leftMargin = cardLayout.rightMargin = 0;
        else if (alignment == OffsetType.START) {
            // A recycled view keeps its earlier margins, so both start again from the layout's
            // even margin (the top one) before the outer margins are doubled for the start offset.
            cardLayout.leftMargin = cardLayout.rightMargin = cardLayout.topMargin;
            if (i == 0)
                cardLayout.leftMargin *= 2;
            if (i == items.size() - 1)
                cardLayout.rightMargin *= 2;
        }

        // Get image
        RequestCreator creator = Picasso.get().load(appPreferences.appendThemeParam(((BannerItem) items.get(i)).getImage()));
        // Images that fail to load show the broken-image drawable. appendThemeParam adjusts each
        // image url before it is loaded.
        creator.error(R.drawable.image_broken);
        creator.into(imageView);
        // The listener is cleared for banners without a url, so a recycled view does not keep a
        // click action from an earlier banner.
        if (!((BannerItem) items.get(i)).getUrl().isEmpty())
            materialCardView.setOnClickListener(v -> openBannerUrl(items, i, v));
        else materialCardView.setOnClickListener(null);
    }

    /**
     * This method is called when more button was clicked
     */
    private void openMoreUrl(JSONArray data, View v) {
        // Index 1 of the more-chip data holds the url. createCategoryView sets this listener only
        // when that url is non-empty.
        try {
            appPreferences.openLink(data.getString(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles product images for the horizontal product layout
     */
    private void toggleHorizontalImages(ProductHorizontalAdapter adapter, View v) {
        // widths not measured yet
        if (gridWidth == 0 || listWidth == 0) return;
        // The toggle flips the saved image preference, which is shared with the vertical lists,
        // and resizes only this section's adapter. Hiding images always uses listWidth.
        if (appPreferences.isProductImageShown()) {
            appPreferences.saveShowProductImage(false);
            adapter.setItemWidth(listWidth);
            adapter.setShowImages(false);
            ToastHelper.makeCustomToast(context, getString(R.string.image_hidden),
                    Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
        } else {
            appPreferences.saveShowProductImage(true);
            // Showing images uses gridWidth in the grid layout and listWidth otherwise, which
            // matches the layout listeners in createHorizontalProductView.
            adapter.setItemWidth(appPreferences.getProductLayout().equals("grid") ?
                    gridWidth : listWidth);
            adapter.setShowImages(true);
            ToastHelper.makeCustomToast(context, getString(R.string.image_showing),
                    Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
        }
    }

    /**
     * This method also is specifically for a normal product list layout
     */
    private void toggleProductImages(RecyclerView recyclerView, ProductListAdapter adapter, View v) {
        // Flips the shared image preference, and swaps in the layout manager built for the new
        // state before the adapter redraws with or without images.
        if (appPreferences.isProductImageShown()) {
            appPreferences.saveShowProductImage(false);
            recyclerView.setLayoutManager(appPreferences.getProductLayoutManager(false));
            adapter.setShowImages(false);
            ToastHelper.makeCustomToast(context, getString(R.string.image_hidden),
                    Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
        } else {
            appPreferences.saveShowProductImage(true);
            recyclerView.setLayoutManager(appPreferences.getProductLayoutManager(true));
            adapter.setShowImages(true);
            ToastHelper.makeCustomToast(context, getString(R.string.image_showing),
                    Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
        }
    }

    /**
     * Clears the double-back-to-exit flag after the delay set in onBackPressed()
     */
    private void resetBackPressArm() {
        // Runs 2000 ms after the first back press. After this, the next press only arms the exit
        // again.
        this.backPressArmed = false;
    }

    /**
     * Called on swipe-to-refresh; restarts the activity after a short delay
     */
    private void refreshHome(SwipeRefreshLayout swipeRefreshLayout) {
        // The 1 s delay keeps the refresh spinner visible before the activity is replaced.
        new Handler().postDelayed(() -> restartActivity(swipeRefreshLayout), 1000);
    }

    /**
     * Stops the spinner and relaunches this activity with its current intent, then finishes the
     * old one. Extras already removed in onCreate stay removed, so links, popups and shares are
     * not repeated.
     */
    private void restartActivity(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setRefreshing(false);
        // The animation extra set to "none" goes with the relaunch; onCreate itself also disables
        // the enter transition.
        startActivity(getIntent().putExtra("animation", "none"));
        finish();
    }

    /**
     * Set by the first back press and cleared by resetBackPressArm. onBackPressed reads it to
     * decide whether to exit.
     */
    private boolean backPressArmed = false;
}
