/*
 * Sends the user on from a category tap or a navigation bar tap. For categories, openCategoryItem
 * looks the id up with findOtherMenu in the "other_menu" JSON cached in preferences, then opens a
 * link, a sub-category list or the order screen. For menu items, handleMenuItem maps the item id
 * to a screen and starts it.
 */
package app.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.onyizreload.w38s.R;
import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.FavoritesActivity;
import com.w38s.HomeActivity;
import com.w38s.NotificationsActivity;
import com.w38s.OrderActivity;
import com.w38s.SubcategoryActivity;
import com.w38s.TransactionsActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.settings2.AppPreferences;
import app.settings2.CategoryItem;

/**
 * Opens what a category or a bottom/top bar item names.
 */
public class MenuHandler {

    /**
     * A category with a link opens the link. One that the server's "other_menu" list groups
     * (an entry with its id and a "categories" array) opens that sub-list in SubcategoryActivity.
     * Any other opens the order screen of its product.
     */
    public static void openCategoryItem(Activity activity, boolean circleIcon, CategoryItem item) {
        AppPreferences appPreferences = AppPreferences.getInstance(activity);
        // Null when no cached menu entry has this category's id.
        JSONObject menu = findOtherMenu(appPreferences, item.getId());
        // The item's own URL wins over the menu entry's URL. url is "" when neither is set, which
        // moves the choice on to the sub-list.
        String url = item.getUrl() != null && !item.getUrl().isEmpty() ? item.getUrl()
                : menu != null ? menu.optString("url") : "";
        JSONArray sub = menu != null ? menu.optJSONArray("categories") : null;
        if (!url.isEmpty()) {
            appPreferences.openLink(url);
        } else if (sub != null && sub.length() > 0) {
            ArrayList<CategoryItem> categories = new ArrayList<>();
            for (int i = 0; i < sub.length(); i++) {
                JSONObject obj = sub.optJSONObject(i);
                // Array entries that are not JSON objects are skipped, so the list can be shorter
                // than the array.
                if (obj == null) continue;
                CategoryItem c = new CategoryItem();
                c.setId(obj.optString("id"));
                c.setName(obj.optString("name"));
                c.setImage(obj.optString("image"));
                c.setUrl(obj.optString("url"));
                categories.add(c);
            }
            activity.startActivity(new Intent(activity, SubcategoryActivity.class)
                    .putExtra("title", item.getName())
                    .putExtra("categories", categories)
                    .putExtra("circle_icon", circleIcon)
                    .putExtra("type", menu.optString("type"))
                    .putExtra("animation", "left"));
        } else {
            // The category id is passed as the product id.
            activity.startActivity(new Intent(activity, OrderActivity.class).putExtra("product_id", item.getId()));
        }
    }

    private static JSONObject findOtherMenu(AppPreferences appPreferences, String id) {
        try {
            // The default "[]" makes the loop run zero times, so the result is null when nothing
            // is stored.
            JSONArray menus = new JSONArray(appPreferences.getPrefs().getString("other_menu", "[]"));
            for (int i = 0; i < menus.length(); i++) {
                // A malformed stored string, or an entry that is not an object, throws here. The
                // catch then returns null, which ends the search at that entry.
                JSONObject menu = menus.getJSONObject(i);
                // The first entry with a matching id wins, and later duplicates are never reached.
                if (menu.optString("id").equals(id)) return menu;
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * Opens the screen of a bottom or top bar item, without a transition. The current screen is
     * left alone when it is that screen already; a screen other than home closes behind it.
     */
    public static void handleMenuItem(Context context, MenuItem item) {
        int id = item.getItemId();
        Class<?> target;
        if (id == R.id.navb_home) {
            target = HomeActivity.class;
        } else if (id == R.id.navb_saldo || id == R.id.navt_saldo) {
            target = BalanceActivity.class;
        } else if (id == R.id.navb_transaksi) {
            target = TransactionsActivity.class;
        } else if (id == R.id.navb_favorite) {
            target = FavoritesActivity.class;
        } else if (id == R.id.navb_akun) {
            target = AccountActivity.class;
        } else if (id == R.id.navt_notifikasi) {
            target = NotificationsActivity.class;
        } else {
            // Item ids not listed here do nothing.
            return;
        }
        // Tapping the tab of the screen already shown starts nothing.
        if (target.isInstance(context)) return;
        Intent intent = new Intent(context, target);
        // These flags bring an existing home screen to the front and close the screens above it,
        // instead of stacking a second home.
        if (target == HomeActivity.class) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Called right after startActivity, this removes the switch animation.
            activity.overridePendingTransition(0, 0);
            // Home is never finished, so it stays at the bottom of the back stack while other tabs
            // replace one another.
            if (!(activity instanceof HomeActivity)) activity.finish();
        }
    }
}
