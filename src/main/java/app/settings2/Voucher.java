/*
 * Holds one voucher that fromJson builds from a server JSON object. Its values are read through
 * getters; only the two UI flags, expanded and favorite, change afterwards through setters. It is
 * Serializable, so a whole voucher can be put into a Bundle or Intent extra.
 */
package app.settings2;

import android.content.Context;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One voucher (a purchasable item of a product and provider), read from the server's voucher JSON.
 */
public class Voucher implements Serializable {

    /**
     * optInt gives 0 for a missing id, provider_id, price or shipping_type.
     */
    private int id;
    private String productId;
    private int providerId;
    private String providerName;
    private String title;
    private int price;
    private String priceStr;
    private String imageUrl;
    private int status;
    private int minQuantity;
    private int maxQuantity;
    private int shippingType;
    private String checkerLabel;
    /**
     * These two flags are not read from the JSON. They start false and are set by screens through
     * setExpanded and setFavorite.
     */
    private boolean expanded;
    private boolean favorite;

    /**
     * Missing fields get defaults: status 1, quantity 1..1, no shipping, no checker. Without
     * "price_str" the price is formatted with the app's currency format.
     */
    public static Voucher fromJson(Context context, JSONObject json) {
        Voucher v = new Voucher();
        v.id = json.optInt("id");
        v.productId = json.optString("product_id");
        v.providerId = json.optInt("provider_id");
        v.providerName = json.optString("provider");
        v.title = json.optString("name");
        v.price = json.optInt("price");
        // Only an absent key triggers formatting, so a present but empty "price_str" stays empty.
        // For example, {"price": 5000} gives priceStr = formatCurrency(5000).
        v.priceStr = json.has("price_str") ? json.optString("price_str")
                : AppPreferences.getInstance(context).formatCurrency(v.price);
        // An absent "image" gives null, but a present empty one gives "", so callers may need to
        // check for both.
        v.imageUrl = json.has("image") ? json.optString("image") : null;
        // optInt also falls back to the given default when the value cannot be read as a number.
        v.status = json.optInt("status", 1);
        v.minQuantity = json.optInt("min_quantity", 1);
        v.maxQuantity = json.optInt("max_quantity", 1);
        v.shippingType = json.optInt("shipping_type");
        // isNull is true both for an absent key and for a JSON null, so either case gives null.
        // Any present value is read as a string.
        v.checkerLabel = json.isNull("checker_label") ? null : json.optString("checker_label");
        return v;
    }

    public int getId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getTitle() {
        return title;
    }

    public int getPrice() {
        return price;
    }

    public String getPriceStr() {
        return priceStr;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getStatus() {
        return status;
    }

    public int getMinQuantity() {
        return minQuantity;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    public int getShippingType() {
        return shippingType;
    }

    public String getCheckerLabel() {
        return checkerLabel;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
