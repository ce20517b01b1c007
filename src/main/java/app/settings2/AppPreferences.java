/*
 * Wraps the app's default SharedPreferences in one shared instance that caches the login token,
 * username, app PIN, validators, host and looked-up products in memory, stores server-sent JSON
 * (vouchers, products, payments, regions, main page, config) as strings and parses it back into
 * model lists. Setters write the in-memory field first and then the preference, while getters fill
 * a null field lazily from the preference, so edits made directly through getPrefs bypass these
 * caches. Web and API URLs are built on a base URL that getBaseUrl obtains from CryptoUtil on
 * every call. Links go through openLink, which maps paths on the app's own host to screens via
 * resolveIntent, falls back to WebViewActivity, and sends other hosts to ACTION_VIEW.
 * configureWebView and loadHtmlContent prepare WebViews that pages are shown in.
 */
package app.settings2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.onyizreload.w38s.R;
import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.BlogActivity;
import com.w38s.BlogSinglePostActivity;
import com.w38s.ContactUsActivity;
import com.w38s.DepositActivity;
import com.w38s.EditProfileActivity;
import com.w38s.FaqActivity;
import com.w38s.FavoritesActivity;
import com.w38s.HomeActivity;
import com.w38s.LoginActivity;
import com.w38s.NotificationsActivity;
import com.w38s.OrderActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.SettingsActivity;
import com.w38s.TestimonialActivity;
import com.w38s.TransactionsActivity;
import com.w38s.VerificationsActivity;
import com.w38s.WebViewActivity;
import com.w38s.settings.EditPinActivity;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.web.ApiClient;
import v6.CryptoUtil;
import app.util.DatabaseHelper;
import app.web.ImageUtil;
import app.web.JsBridge;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

/**
 * Holds the preferences, cached values and URL and link routing for the whole app; obtain it
 * through getInstance, since the constructor is private.
 */
public class AppPreferences {
    /**
     * The first Context passed to getInstance is kept for the life of the process, and later calls
     * ignore their argument.
     */
    @SuppressLint("StaticFieldLeak")
    private static AppPreferences instance;
    /**
     * These two values are the only inputs getBaseUrl passes to CryptoUtil.decrypt.
     */
    private final String secretKey = "MDM3RmB1CHW2XPQ4SqyqAjmILn3IisxJv13pn92wAj7SOdxtVLMWdwEMcChQ+Fd8";
    private final String salt = "0308fbe3508b5013";
    /**
     * Maps a product id to its CategoryItem and is filled in bulk by findProduct from getProducts;
     * saveProducts and clearProducts leave it as it is.
     */
    private final HashMap<String, CategoryItem> productCache;
    private final SharedPreferences prefs;
    private final Context context;
    /**
     * Guards the creation of the single instance in getInstance.
     */
    private static final Object lock = new Object();
    /**
     * The next three fields are lazy copies of their preferences, where null means not yet read
     * and an empty string means nothing stored.
     */
    private String token;
    private String username;
    private String pinApp;
    private JSONArray validators;
    public static final String[] trustedHosts = new String[]{
            "t.me",
            "telegram.org",
            "shop.example"
    };

    /**
     * Result of getHost, which stays null until the base URL parses.
     */
    private String cachedHost;

    private AppPreferences(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        productCache = new HashMap<>();
    }

    /**
     * Hands the download URL to whichever app handles ACTION_VIEW for it, and the URL is the only
     * value put in the intent.
     */
    private static void startDownload(Activity activity, String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        activity.startActivity(i);
    }

    /**
     * Always asks WebViewActivity to log the user in automatically before showing the page.
     */
    public void openUrl(String url) {
        openWebView(url, true);
    }

    private void openWebView(String url, boolean autoLogin) {
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtra("url", url);
        i.putExtra("autologin", autoLogin);
        // The kept context may be the application, which starts a screen only in a new task.
        if (!(context instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Scales to a fixed width of 252 pixels and keeps the aspect ratio. For example, a 504x200
     * image gives a ratio of 2.52 and a height of 252 / 2.52 = 100.
     */
    private Bitmap resizeBitmap(Bitmap image) {
        int targetWidth = 252;
        float scaledHeight = targetWidth / ((float) image.getWidth() / image.getHeight());
        int targetHeight = Math.round(scaledHeight);

        return Bitmap.createScaledBitmap(image, targetWidth, targetHeight, false);
    }

    // The base URL is kept encrypted and decrypted on each call.
    private String getBaseUrl() {
        return CryptoUtil.decrypt(salt, secretKey).toString();
    }

    /**
     * Decodes the query into an ordered map in which the first occurrence of a key wins. For
     * example "a=1&b=&c&a=2" gives a="1", b="", c="". A pair without "=" (or starting with it) is
     * kept whole as an undecoded key with an empty value. A URL with no query makes getQuery
     * return null and split throw NullPointerException, which resolveIntent catches.
     */
    public static Map<String, String> parseQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        String query = url.getQuery();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            String keyItem;
            if (idx > 0) {
                keyItem = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
            } else {
                keyItem = pair;
            }
            if (!query_pairs.containsKey(keyItem)) {
                String value;
                if (idx > 0 && pair.length() > (idx + 1)) {
                    value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
                } else {
                    value = "";
                }
                query_pairs.put(keyItem, value);
            }
        }
        return query_pairs;
    }

    /**
     * Creation happens inside the lock, so concurrent first calls build only one instance.
     */
    public static AppPreferences getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new AppPreferences(context);
            }
        }
        return instance;
    }

    /**
     * Returns an empty string when no PIN was ever set, and later calls reuse the cached value
     * even if the preference is changed elsewhere.
     */
    public String getPinApp() {
        if (pinApp != null) {
            return pinApp;
        } else {
            pinApp = prefs.getString("pin_app", "");
            return pinApp;
        }
    }

    public String[] getPrinterPaperSizes() {
        return new String[]{"58mm", "80mm"};
    }

    /**
     * Searches the provider's array in "vouchers" for an entry whose id matches and which has a
     * description. A match without a description keeps the loop going. If nothing is found or the
     * JSON fails to parse, it falls back to the global "vouchers_description" map, which may
     * return null.
     */
    public String getVoucherDescription(String providerId, int voucherId) {
        String jsonString = getPrefs().getString("vouchers", "{}");
        try {
            JSONObject allVouchers = new JSONObject(jsonString);
            if (allVouchers.has(providerId)) {
                JSONArray vouchers = allVouchers.getJSONArray(providerId);
                for (int i = 0; i < vouchers.length(); i++) {
                    JSONObject voucher = vouchers.getJSONObject(i);
                    final int id = voucher.getInt("id");
                    if (id == voucherId) {
                        if (voucher.has("description")) {
                            return voucher.getString("description");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getVoucherDescriptionById(voucherId);
    }

    public String getProductLayout() {
        return prefs.getString("product_layout", "list");
    }

    /**
     * Two columns are used only for the grid layout with product images shown. Every other case
     * uses one column.
     */
    public GridLayoutManager getProductLayoutManager(boolean showImages) {
        // Example: layout "grid" with images shown gives 2 columns, "grid" without images gives 1,
        // and "list" gives 1.
        if (getProductLayout().equals("grid")) {
            if (showImages) {
                return new GridLayoutManager(context, 2);
            } else {
                return new GridLayoutManager(context, 1);
            }
        } else {
            return new GridLayoutManager(context, 1);
        }
    }

    /**
     * A null providerId collects vouchers from every provider, and a providerId that is not stored
     * gives an empty list. A JSON error stops the loop but keeps the vouchers already added, so
     * the result can be partial.
     */
    public ArrayList<Voucher> getVouchers(String providerId) {
        ArrayList<Voucher> vouchers = new ArrayList<>();
        String jsonString = getPrefs().getString("vouchers", "{}");
        try {
            JSONObject allVouchers = new JSONObject(jsonString);
            if (providerId != null && !allVouchers.has(providerId)) {
                return vouchers;
            }
            Iterator<String> keys = allVouchers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (providerId == null || providerId.equals(key)) {
                    JSONArray aVouchers = allVouchers.getJSONArray(key);
                    for (int i = 0; i < aVouchers.length(); i++) {
                        JSONObject voucher = aVouchers.getJSONObject(i);
                        vouchers.add(Voucher.fromJson(context, voucher));
                    }
                }
            }
        } catch (JSONException ignored) {
        }

        return vouchers;
    }

    /**
     * Each region needs id, name and a cities array, and each city needs id, name and an integer
     * postal_code. The first missing or mistyped field stops parsing and keeps only the regions
     * completed before it.
     */
    public ArrayList<Region> getRegions() {
        ArrayList<Region> regions = new ArrayList<>();
        String jsonString = getPrefs().getString("regional", "[]");
        try {
            JSONArray allRegions = new JSONArray(jsonString);
            for (int i = 0; i < allRegions.length(); i++) {
                JSONObject regionObject = allRegions.getJSONObject(i);
                JSONArray citiesArray = regionObject.getJSONArray("cities");
                ArrayList<City> cities = new ArrayList<>();
                for (int j = 0; j < citiesArray.length(); j++) {
                    JSONObject city = citiesArray.getJSONObject(j);
                    City c = new City();
                    c.setId(city.getInt("id"));
                    c.setName(city.getString("name"));
                    c.setPostalCode(city.getInt("postal_code"));
                    cities.add(c);
                }
                Region region = new Region();
                region.setId(regionObject.getInt("id"));
                region.setName(regionObject.getString("name"));
                region.setCities(cities);
                regions.add(region);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return regions;
    }

    /**
     * The key is the decimal form of the id, so voucher 42 looks up "42". Returns null when the
     * key is absent or the stored JSON is invalid.
     */
    public String getVoucherDescriptionById(int voucherId) {
        String jsonString = getPrefs().getString("vouchers_description", "{}");
        try {
            String key = String.valueOf(voucherId);
            final JSONObject vouchersObject = new JSONObject(jsonString);
            if (vouchersObject.has(key)) {
                return vouchersObject.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inserts exactly one slash between the base URL and the resource: "faq" and "/faq" both give
     * base + "/faq", and null gives the base alone.
     */
    public String buildWebUrl(String resource) {
        if (resource != null) {
            if (resource.startsWith("/")) {
                return getBaseUrl() + resource;
            } else {
                return getBaseUrl() + "/" + resource;
            }
        } else {
            return getBaseUrl();
        }
    }

    public String[] getThemeNames() {
        return new String[]{
                context.getString(R.string.default_system),
                context.getString(R.string.light),
                context.getString(R.string.dark)
        };
    }

    /**
     * Same lazy caching as getPinApp, and an empty string when not logged in.
     */
    public String getToken() {
        if (token != null) {
            return token;
        } else {
            token = prefs.getString("token", "");
            return token;
        }
    }

    /**
     * Asks the "get" API resource for several data sets in one request. Indexed entries name plain
     * data sets, while keyed entries carry the transaction id for the testimonial and
     * transaction_details sets.
     */
    public void loadTransactionDetails(ApiClient client, int id, ApiClient.ApiCallback callback) {
        Map<String, String> fields = buildRequestParams();
        fields.put("requests[0]", "recaptcha_key");
        fields.put("requests[1]", "account");
        fields.put("requests[2]", "print_logo");
        fields.put("requests[3]", "payments");
        fields.put("requests[testimonial][transaction_id]", String.valueOf(id));
        fields.put("requests[transaction_details][id]", String.valueOf(id));
        fields.put("requests[transaction_details][product_choices_support]", "1");

        client.fetch(buildApiUrl("get"), fields, callback);
    }

    /**
     * Same lazy caching as getToken.
     */
    public String getUsername() {
        if (username != null) {
            return username;
        } else {
            username = prefs.getString("username", "");
            return username;
        }
    }

    /**
     * Stored JSON that does not parse is replaced by an empty array, which is cached too, so the
     * preference is not read again until clearValidators or setValidators.
     */
    public JSONArray getValidators() {
        if (validators != null) {
            return validators;
        } else {
            String jsonString = getPrefs().getString("validators", "[]");
            try {
                validators = new JSONArray(jsonString);
            } catch (JSONException e) {
                validators = new JSONArray();
            }
            return validators;
        }
    }

    /**
     * Reads the theme from the app_theme string resource, not from the preferences, so it reflects
     * the resource configuration in use.
     */
    public boolean isDarkTheme() {
        return context.getResources().getString(R.string.app_theme).equals("dark");
    }

    public boolean isProductImageButtonShown() {
        // The stored config value must be a JSON boolean when present, otherwise the cast throws
        // ClassCastException.
        return (boolean) getConfigValue("show_hide_product_image_button", true);
    }

    /**
     * Opens a fresh helper and database on each call, counts rows in favorites for this voucher id
     * and closes the database before returning.
     */
    public boolean isFavorite(int voucherId) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        long count = DatabaseUtils.queryNumEntries(db, "favorites", "voucher_id=" + voucherId, null);
        boolean result = count != 0;

        db.close();

        return result;
    }

    public boolean isProductImageShown() {
        // The server config switch takes precedence. The user's own setting only counts while the
        // config allows images, and both default to true.
        if ((boolean) getConfigValue("show_product_image", true)) {
            return prefs.getBoolean("show_product_image", true);
        } else {
            return false;
        }
    }

    public boolean isSortEnabled() {
        return prefs.getBoolean("sort", true);
    }

    public void openLink(String link) {
        String url = toAbsoluteUrl(link);
        Intent intent = null;
        try {
            URI uri = new URI(url.toLowerCase());
            String uHost = uri.getHost();
            if (uHost != null && (uHost.replaceFirst("^www\\.", "").equals(getHost()) || Arrays.asList(trustedHosts).contains(uHost.replaceFirst("^www\\.", "")))) {
                if (uri.getPath() == null) {
                    openUrl(url);
                    return;
                }
                // The path is lowercased again here even though it comes from the already
                // lowercased URI, so resolveIntent always sees lowercase.
                intent = resolveIntent(url, uri.getPath().toLowerCase());
                if (intent == null) {
                    openUrl(url);
                    return;
                }
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
        } catch (URISyntaxException e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        // Same new-task rule as in openWebView, needed when the kept context is not an Activity.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public String toAbsoluteUrl(String link) {
        if (!link.contains("http://") && !link.contains("https://")) {
            return buildWebUrl(link);
        } else {
            return link;
        }
    }

    public void saveProducts(JSONArray products) {
        // Overwrites the whole product list; findProduct's cache is not touched.
        getPrefs().edit().putString("products", products.toString()).apply();
    }

    public void saveFcmToken(String fcmToken) {
        prefs.edit().putString("fcm_token", fcmToken).apply();
    }

    /**
     * Adds ui_mode once, with the separator chosen by whether a query already exists. For example
     * "x" gives "x?ui_mode=dark" and "x?a=1" gives "x?a=1&ui_mode=dark" when the theme resource is
     * "dark". A URL that already contains the parameter is returned as is.
     */
    public String appendThemeParam(String url) {
        String query = "ui_mode=" + context.getString(R.string.app_theme);
        if (url.contains(query)) {
            return url;
        }
        if (url.contains("?")) {
            return url + "&" + query;
        } else {
            return url + "?" + query;
        }
    }

    public void saveLastConfirmPayment(long timestamp) {
        // Timestamps are stored as strings and read back with Long.parseLong by
        // getLastConfirmPayment.
        prefs.edit().putString("last_confirm_payment", String.valueOf(timestamp)).apply();
    }

    public void clearProducts() {
        getPrefs().edit().remove("products").apply();
    }

    public void saveLastSendFeedback(long timestamp) {
        prefs.edit().putString("last_send_feedback", String.valueOf(timestamp)).apply();
    }

    public void clearMainPage() {
        getPrefs().edit().remove("main_page").apply();
    }

    public void clearRegionals() {
        getPrefs().edit().remove("regional").apply();
    }

    public void clearPayments() {
        getPrefs().edit().remove("payments").apply();
    }

    public void clearVouchers() {
        getPrefs().edit().remove("vouchers").apply();
    }

    public void saveMainPageBgColor(String color) {
        // Passing null removes the key, so getMainPageBgColor returns null again.
        if (color == null) {
            prefs.edit().remove("main_page_bgcolor").apply();
        } else {
            prefs.edit().putString("main_page_bgcolor", color).apply();
        }
    }

    public void clearVoucherDescriptions() {
        getPrefs().edit().remove("vouchers_description").apply();
    }

    public void saveMainPage(JSONArray sections) {
        getPrefs().edit().putString("main_page", sections.toString()).apply();
    }

    public void clearValidators() {
        // Resetting the cache makes the next getValidators re-read the preference, which is now
        // absent and defaults to an empty array.
        validators = null;
        getPrefs().edit().remove("validators").apply();
    }

    public void savePayments(JSONArray payments) {
        getPrefs().edit().putString("payments", payments.toString()).apply();
    }

    public void setPinApp(String pin) {
        // The field is updated at once while apply writes the preference asynchronously, so
        // getPinApp sees the new PIN immediately.
        pinApp = pin;
        prefs.edit().putString("pin_app", pin).apply();
    }

    public String formatCurrency(double v) {
        // Uses the Indonesian locale, whose currency format has ",00" decimals. For example
        // 15000.0 comes out with "." grouping and ",00" removed, while non-zero cents such as
        // ",50" stay.
        return NumberFormat.getCurrencyInstance(new Locale("in", "ID")).format(v).replace(",00", "");
    }

    /**
     * Replaces only this provider's array inside the stored object and keeps the others. If the
     * existing JSON does not parse, nothing is saved.
     */
    public void saveVouchers(String providerId, JSONArray vouchers) {
        String oldVouchersJSON = getPrefs().getString("vouchers", null);
        JSONObject allProviders;
        try {
            if (oldVouchersJSON == null) {
                allProviders = new JSONObject();
            } else {
                allProviders = new JSONObject(oldVouchersJSON);
            }
            allProviders.put(providerId, vouchers);
            getPrefs().edit().putString("vouchers", allProviders.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same slash handling as buildWebUrl, with "/api/v2" between the base and the resource.
     */
    public String buildApiUrl(String resource) {
        if (resource != null) {
            if (resource.startsWith("/")) {
                return getBaseUrl() + "/api/v2" + resource;
            } else {
                return getBaseUrl() + "/api/v2/" + resource;
            }
        } else {
            return getBaseUrl() + "/api/v2";
        }
    }

    public void saveProductLayout(String layout) {
        prefs.edit().putString("product_layout", layout).apply();
    }

    /**
     * Parses the "app_config" preference on every call, so values saved through getPrefs are seen
     * at once. A missing key or invalid JSON returns defaultValue.
     */
    public Object getAppConfigValue(String key, Object defaultValue) {
        try {
            JSONObject config = new JSONObject(prefs.getString("app_config", new JSONObject().toString()));
            if (config.has(key)) {
                return config.get(key);
            }
        } catch (JSONException ignored) {
        }
        return defaultValue;
    }

    public void saveRegions(JSONArray regions) {
        getPrefs().edit().putString("regional", regions.toString()).apply();
    }

    /**
     * Produces base + "/api/v2/autologin?auth_username=U&auth_token=T&redirect=R", where R is the
     * Base64 of the absolute redirect URL. With Base64.DEFAULT the encoding ends in a newline and
     * may contain "+", "/" and "=", which go into the URL as produced.
     */
    public String buildAutoLoginUrl(String redirect) {
        StringBuilder sb = new StringBuilder();
        sb.append("autologin?");
        sb.append("auth_username=");
        sb.append(getUsername());
        sb.append("&");
        sb.append("auth_token=");
        sb.append(getToken());
        sb.append("&");
        sb.append("redirect=");
        sb.append(Base64.encodeToString(toAbsoluteUrl(redirect).getBytes(), Base64.DEFAULT));
        return buildApiUrl(sb.toString());
    }

    public void saveShowProductImage(boolean value) {
        getPrefs().edit().putBoolean("show_product_image", value).apply();
    }

    /**
     * Each product needs id, name, image and labels with provider and voucher. When input_types is
     * present, its phone_number is required too. The first missing field stops parsing and keeps
     * earlier products. An empty phone_number label is skipped, and every product is marked
     * active.
     */
    public ArrayList<CategoryItem> getProducts() {
        ArrayList<CategoryItem> products = new ArrayList<>();
        String jsonString = getPrefs().getString("products", null);
        if (jsonString == null) {
            return products;
        }
        try {
            JSONArray objects = new JSONArray(jsonString);
            for (int i = 0; i < objects.length(); i++) {
                JSONObject obj = objects.getJSONObject(i);
                JSONObject labels = obj.getJSONObject("labels");
                CategoryItem c = new CategoryItem();
                c.setId(obj.getString("id"));
                c.setName(obj.getString("name"));
                c.setImage(obj.getString("image"));
                c.setProviderLabel(labels.getString("provider"));
                c.setVoucherLabel(labels.getString("voucher"));
                if (labels.has("phone_number")) {
                    if (!labels.getString("phone_number").isEmpty()) {
                        c.setPhoneNumberLabel(labels.getString("phone_number"));
                    }
                }
                if (labels.has("input_types")) {
                    JSONObject pl = labels.getJSONObject("input_types");
                    c.setPhoneNumberInputType(pl.getString("phone_number"));
                    if (pl.has("customer_id")) {
                        c.setCustomerIdInputType(pl.getString("customer_id"));
                    }
                }
                if (labels.has("customer_id")) {
                    c.setCustomerIdLabel(labels.getString("customer_id"));
                }
                c.setActive(true);

                products.add(c);
            }
        } catch (JSONException ignored) {
        }
        return products;
    }

    /**
     * Merges the given descriptions into the stored map, so a key that is already present gets the
     * new text. If the stored JSON does not parse, nothing is saved.
     */
    public void saveVoucherDescriptions(Map<String, String> descriptions) {
        String jsonString = getPrefs().getString("vouchers_description", "{}");
        try {
            JSONObject vouchersObject = new JSONObject(jsonString);
            for (Map.Entry<String, String> entry : descriptions.entrySet()) {
                System.out.println(entry.getKey() + " = " + entry.getValue());
                if (vouchersObject.has(entry.getKey())) {
                    vouchersObject.remove(entry.getKey());
                }
                vouchersObject.put(entry.getKey(), entry.getValue());
            }
            getPrefs().edit().putString("vouchers_description", vouchersObject.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On a cache miss, all stored products are parsed and added to the cache, then the lookup is
     * tried again. An id still missing returns null, and every later miss parses the list again.
     */
    public CategoryItem findProduct(String productId) {
        if (!productCache.containsKey(productId)) {
            ArrayList<CategoryItem> allProducts = getProducts();
            for (int i = 0; i < allProducts.size(); i++) {
                CategoryItem categoryItem = allProducts.get(i);
                productCache.put(categoryItem.getId(), categoryItem);
            }
            if (!productCache.containsKey(productId)) {
                return null;
            }
        }
        return productCache.get(productId);
    }

    public void saveSort(boolean isSort) {
        prefs.edit().putBoolean("sort", isSort).apply();
    }

    /**
     * Same lookup as getAppConfigValue, but against the "config" preference.
     */
    public Object getConfigValue(String key, Object defaultValue) {
        try {
            JSONObject config = new JSONObject(prefs.getString("config", new JSONObject().toString()));
            if (config.has(key)) {
                return config.get(key);
            }
        } catch (JSONException ignored) {
        }
        return defaultValue;
    }

    public void setToken(String token) {
        this.token = token;
        prefs.edit().putString("token", token).apply();
    }

    public void setUsername(String username) {
        this.username = username;
        prefs.edit().putString("username", username).apply();
    }

    /**
     * Builds a new mutable map on each call so callers can add their own fields. Version fields
     * stay empty if the package info cannot be read, and the c_ flags are always "0".
     */
    public Map<String, String> buildRequestParams() {
        String appVersionCode = "";
        String appVersionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionCode = String.valueOf(pInfo.versionCode);
            appVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Map<String, String> fields = new HashMap<>();
        fields.put("auth_username", getUsername());
        fields.put("auth_token", getToken());
        fields.put("app_version_code", appVersionCode);
        fields.put("app_version_name", appVersionName);
        fields.put("app_reg_id", getFcmToken());
        fields.put("longitude", prefs.getString("longitude", ""));
        fields.put("latitude", prefs.getString("latitude", ""));
        fields.put("ui_mode", context.getString(R.string.app_theme));
        fields.put("c_rswa", "0");
        fields.put("c_gg", "0");
        fields.put("c_rc", "0");
        fields.put("c_pn", "0");
        fields.put("c_h2w", "0");
        return fields;
    }

    public void setValidators(JSONArray v) {
        // Caches the array as given and stores its JSON text, so getValidators returns this same
        // object until cleared.
        validators = v;
        getPrefs().edit().putString("validators", v.toString()).apply();
    }

    /**
     * The host is computed once and reused. If the base URL fails to parse, null is returned and
     * the parse is tried again on the next call.
     */
    public String getHost() {
        if (cachedHost != null) {
            return cachedHost;
        }
        try {
            // A leading "www." is dropped, so both forms of the host compare equal.
            cachedHost = new URI(getBaseUrl()).getHost().toLowerCase().replaceFirst("^www\\.", "");
        } catch (URISyntaxException e1) {
            e1.printStackTrace();
        }
        return cachedHost;
    }

    public String getFcmToken() {
        return prefs.getString("fcm_token", "");
    }

    @SuppressLint("MissingPermission")
    public void requestLocation() {
    }

    /**
     * Configures the WebView first, then wraps the content in a page whose base is the assets
     * folder, so the bundled Bootstrap stylesheet and OpenSans font resolve. The content is
     * inserted inside the container div without changes.
     */
    public void loadHtmlContent(Activity activity, WebView webView, String content) {
        configureWebView(activity, webView);
        String css = "file:///android_asset/css/bootstrap.min.css";
        String font = "file:///android_asset/fonts/OpenSans-Regular.ttf";
        webView.loadDataWithBaseURL("file:///android_asset/", "<!DOCTYPE html>" +
                "<html lang=\"en\"><head>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">" +
                "<link rel=\"stylesheet\" href=\"" + css + "\">" +
                "<style type=\"text/css\">" +
                "@font-face{font-family: 'OpenSans-Regular'; src: url('" + font + "');}" +
                "*{font-family: 'OpenSans-Regular';}" +
                "</style>" +
                "</head><body><div class=\"container\" style=\"padding-right:2px;padding-left:2px;\">" + content + "</div></body></html>", "text/html", "UTF-8", null);
    }

    /**
     * Maps a lowercased path to a screen Intent and checks prefixes in order, so the first match
     * wins. Longer settings paths therefore come before "/in-app/settings". Returns null when
     * nothing matches, and openLink then opens the URL in the WebView. Any "/in-app/" path returns
     * right after its own checks.
     */
    public Intent resolveIntent(String url, String uPath) {
        if (uPath != null) {
            Intent i = null;
            if (uPath.startsWith("/in-app/")) {
                if (uPath.startsWith("/in-app/edit-profile")) {
                    i = new Intent(context, EditProfileActivity.class);
                } else if (uPath.startsWith("/in-app/order-page")) {
                    try {
                        // Parses the query of the full URL, so a relative url gets the base URL
                        // first. Without a "product" key the intent stays null.
                        Map<String, String> query = parseQuery(new URL(toAbsoluteUrl(url)));
                        if (query.containsKey("product")) {
                            i = new Intent(context, OrderActivity.class);
                            i.putExtra("product_id", query.get("product"));

                            if (query.containsKey("provider_id")) {
                                // provider_id is sent as an Integer extra, while provider_ids is
                                // sent as the raw string. If provider_id is not numeric, the
                                // order page opens without a provider.
                                Integer providerId = Integer.parseInt(Objects.requireNonNull(query.get("provider_id")));
                                i.putExtra("provider_id", providerId);
                            } else if (query.containsKey("provider_ids")) {
                                String ids = Objects.requireNonNull(query.get("provider_ids"));
                                i.putExtra("provider_ids", ids);
                            }

                            if (query.containsKey("phone")) {
                                i.putExtra("phone", query.get("phone"));
                            }

                            if (query.containsKey("customer_id")) {
                                i.putExtra("customer_id", query.get("customer_id"));
                            }

                            if (query.containsKey("voucher_id")) {
                                i.putExtra("voucher_id", query.get("voucher_id"));
                            }
                        }
                    } catch (UnsupportedEncodingException | MalformedURLException | NullPointerException | NumberFormatException ignored) {
                    }
                } else if (uPath.startsWith("/in-app/share")) {
                    try {
                        Map<String, String> query = parseQuery(new URL(toAbsoluteUrl(url)));
                        if (query.containsKey("message")) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            String message = query.get("message");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            sendIntent.setType("text/plain");
                            // The chooser title is null when the link has no "title" parameter.
                            i = Intent.createChooser(sendIntent, query.containsKey("title") ? query.get("title") : null);
                        }
                    } catch (UnsupportedEncodingException | MalformedURLException | NullPointerException ignored) {
                    }
                } else if (uPath.startsWith("/in-app/favorites")) {
                    i = new Intent(context, FavoritesActivity.class);
                } else if (uPath.startsWith("/in-app/settings/change-password")) {
                    i = new Intent(context, PasswordActivity.class);
                } else if (uPath.startsWith("/in-app/settings/pin-app")) {
                    i = new Intent(context, PinAppActivity.class);
                } else if (uPath.startsWith("/in-app/settings/pin-trx")) {
                    i = new Intent(context, PinTrxActivity.class);
                } else if (uPath.startsWith("/in-app/settings/edit-pin")) {
                    i = new Intent(context, EditPinActivity.class);
                } else if (uPath.startsWith("/in-app/settings")) {
                    i = new Intent(context, SettingsActivity.class);
                }
                return i;
            }
            if (uPath.startsWith("/user/login")) {
                i = new Intent(context, LoginActivity.class);
            } else if (uPath.startsWith("/user/forgot-password")) {
                i = new Intent(context, com.w38s.PasswordActivity.class);
            } else if (uPath.startsWith("/faq")) {
                i = new Intent(context, FaqActivity.class);
            } else if (uPath.startsWith("/akun/verifikasi")) {
                i = new Intent(context, VerificationsActivity.class);
            } else if (uPath.startsWith("/akun/profil") || uPath.startsWith("/user/logout")) {
                i = new Intent(context, AccountActivity.class);
            } else if (uPath.startsWith("/akun/riwayat-saldo")) {
                i = new Intent(context, BalanceActivity.class);
            } else if (uPath.startsWith("/akun/notifikasi")) {
                i = new Intent(context, NotificationsActivity.class);
            } else if (uPath.startsWith("/akun/transfer-saldo")) {
                i = new Intent(context, BalanceActivity.class).putExtra("transfer", true);
            } else if (uPath.equals("/akun/deposit")) {
                i = new Intent(context, DepositActivity.class).putExtra("transfer", true);
            } else if (uPath.equals("/akun/riwayat-transaksi")) {
                i = new Intent(context, TransactionsActivity.class).putExtra("transfer", true);
            } else if (uPath.startsWith("/akun/pengaturan")) {
                i = new Intent(context, SettingsActivity.class);
            } else if (uPath.startsWith("/akun/contact-us")) {
                i = new Intent(context, ContactUsActivity.class);
            } else if (uPath.startsWith("/testimonial")) {
                i = new Intent(context, TestimonialActivity.class);
            } else if (uPath.startsWith("/blog")) {
                // "/blog/post-1" opens the post with slug "post-1". "/blog/" also matches, with a
                // null slug, while "/blog" and "/blog/a/b" open the blog list.
                Pattern pattern = Pattern.compile("^/blog/([-a-z0-9]+)?$");
                Matcher matcher = pattern.matcher(uPath);
                if (matcher.matches()) {
                    i = new Intent(context, BlogSinglePostActivity.class).putExtra("slug", matcher.group(1));
                } else {
                    i = new Intent(context, BlogActivity.class);
                }
            } else if (uPath.equals("/")) {
                i = new Intent(context, HomeActivity.class);
            } else if (uPath.matches("^/produk/([-a-z0-9_]+)/([-a-z0-9]+)/([-a-z0-9#]+)?$")) {
                // Splits on hyphens, not slashes, so the id is taken as the text after the last
                // hyphen in the whole path. For example "/produk/pulsa/paket-data-123" gives
                // "123". Without digits there, no screen matches and the caller opens the WebView.
                String[] sections = uPath.split("-");
                try {
                    i = new Intent(context, ProductDetailsActivity.class);
                    i.putExtra("id", Integer.valueOf(sections[sections.length - 1]));
                } catch (NumberFormatException e) {
                    i = null;
                }
            }
            return i;
        }
        return null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void configureWebView(Activity activity, WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setUserAgentString("WebView");
        webView.addJavascriptInterface(new JsBridge(activity), "w38s");
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                startDownload(activity, url, userAgent, contentDisposition, mimeType, contentLength));

        if (WebViewFeature.isFeatureSupported("FORCE_DARK")) {
            // Follows the activity's night mode and treats an undefined mode like light. Below
            // Android Q the force-dark setting is used, and from Tiramisu on algorithmic darkening
            // is used. Levels Q through 32 fall in neither branch, so nothing is changed there.
            switch (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                case Configuration.UI_MODE_NIGHT_NO:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        WebSettingsCompat.setForceDark(webSettings, WebSettings.FORCE_DARK_OFF);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        webSettings.setAlgorithmicDarkeningAllowed(false);
                    }
                    break;

                case Configuration.UI_MODE_NIGHT_YES:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        WebSettingsCompat.setForceDark(webSettings, WebSettings.FORCE_DARK_ON);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        webSettings.setAlgorithmicDarkeningAllowed(true);
                    }
                    break;
            }
        }
    }

    public long getLastConfirmPayment() {
        // Returns 0 when never saved. A stored string that is not a number makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(prefs.getString("last_confirm_payment", "0"));
    }

    public long getLastSendFeedback() {
        return Long.parseLong(prefs.getString("last_send_feedback", "0"));
    }

    /**
     * With a "logo" stored, a width of 1 asks for the copy scaled to 252 pixels and any other
     * value returns it at full size. Otherwise "print_logo" is returned unscaled whatever the
     * width, and null comes back when neither is stored.
     */
    public Bitmap getLogo(int width) {
        String base64Logo = getPrefs().getString("logo", null);
        if (base64Logo != null) {
            if (width == 1) {
                return resizeBitmap(ImageUtil.decodeBase64(base64Logo));
            } else {
                return ImageUtil.decodeBase64(base64Logo);
            }
        } else {
            base64Logo = getPrefs().getString("print_logo", null);
            if (base64Logo != null) {
                return ImageUtil.decodeBase64(base64Logo);
            } else {
                return null;
            }
        }
    }

    public String getMainPageBgColor() {
        return prefs.getString("main_page_bgcolor", null);
    }

    public String getMainPage() {
        return getPrefs().getString("main_page", "[]");
    }

    /**
     * Each payment needs id, name, template, integer rate and round, and a boolean disabled.
     * confirm_button defaults to true when absent. The first missing field stops parsing and keeps
     * earlier payments.
     */
    public ArrayList<Payment> getPayments() {
        ArrayList<Payment> payments = new ArrayList<>();
        String jsonString = getPrefs().getString("payments", "[]");
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject paymentJson = jsonArray.getJSONObject(i);
                Payment p = new Payment();
                p.setId(paymentJson.getString("id"));
                p.setName(paymentJson.getString("name"));
                p.setTemplate(paymentJson.getString("template"));
                p.setRate(paymentJson.getInt("rate"));
                p.setRound(paymentJson.getInt("round"));
                p.setConfirmButton(!paymentJson.has("confirm_button") || paymentJson.getBoolean("confirm_button"));
                p.setDisabled(paymentJson.getBoolean("disabled"));
                payments.add(p);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payments;
    }
}
