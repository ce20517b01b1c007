/*
 * Shows one voucher, its recent buyers and a Buy button. When the caller passes the Voucher
 * object, it is drawn at once and the get request asks only for recent_buyers. With just an id,
 * the same request also asks vouchers_by_id for it, and the voucher is drawn when the answer
 * arrives. The voucher field is shared by the callback, showVoucher and the Buy handler. The Buy
 * handler passes the phoneNumber and customerId extras into startOrder.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.onyizreload.w38s.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.adapter.TransactionListAdapter;
import app.dialog.ErrorDialog;
import app.settings2.CategoryItem;
import app.settings2.TransactionItem;
import app.settings2.Voucher;
import app.web.ApiClient;

/**
 * One voucher: its name, provider, price and description, its recent buyers and a Buy button.
 * Opened with the voucher itself (extra "productModel") or with its id (extra "id"), plus the
 * phone number and customer id the order form starts with ("phoneNumber", "customerId").
 */
public class ProductDetailsActivity extends BaseActivity {

    /**
     * Null until either the extra or the response supplies it. showVoucher requires it to be set.
     */
    Voucher voucher;
    TransactionListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_details_activity);
        setTitle(R.string.product_details);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        adapter = new TransactionListAdapter();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The click listener is attached before any data is loaded.
        findViewById(R.id.buttonBuy).setOnClickListener(this::onBuyClick);

        voucher = (Voucher) getIntent().getSerializableExtra("productModel");
        // With neither extra, the id is 0, and that 0 is still sent in the request.
        int id = voucher != null ? voucher.getId() : getIntent().getIntExtra("id", 0);
        if (voucher != null) showVoucher();
        Map<String, String> params = appPreferences.buildRequestParams();
        // The voucher is requested only when no object was passed, in the leading-comma list form.
        // For example, id 12 becomes ",12".
        if (voucher == null) params.put("requests[vouchers_by_id][id]", "," + id);
        params.put("requests[recent_buyers][voucher_id]", String.valueOf(id));
        new ApiClient(this).fetch(appPreferences.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    // A failed outer envelope stops here, so neither the voucher nor the buyers
                    // are shown.
                    if (!json.getBoolean("success")) {
                        ErrorDialog.showError(context, json.getString("message"), false);
                        return;
                    }
                    if (voucher == null) {
                        JSONObject vouchers = json.getJSONObject("vouchers_by_id");
                        JSONArray results = vouchers.optJSONArray("results");
                        // A failed, missing or empty voucher result returns before the buyers are
                        // read. In that case the empty view and buyer list stay untouched.
                        if (!vouchers.getBoolean("success") || results == null || results.length() == 0) {
                            ErrorDialog.showError(context, vouchers.optString("message", getString(R.string.error_connecting)), false);
                            return;
                        }
                        // Only the first result is used, since exactly one id was asked for.
                        voucher = Voucher.fromJson(context, results.getJSONObject(0));
                        showVoucher();
                    }
                    JSONObject buyers = json.getJSONObject("recent_buyers");
                    JSONArray results = buyers.optJSONArray("results");
                    // Unlike the voucher part, a failed buyers part is skipped without any dialog.
                    if (buyers.getBoolean("success") && results != null) {
                        for (int i = 0; i < results.length(); i++)
                            adapter.addTransaction(TransactionItem.fromJson(results.getJSONObject(i)));
                    }
                    // The empty view appears whenever no buyers were added, including when the
                    // buyers part failed.
                    findViewById(R.id.empty).setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                } catch (JSONException e) {
                    ErrorDialog.showError(context, getString(R.string.error_connecting), false);
                }
            }

            @Override
            public void onError(String error) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                ErrorDialog.showError(context, error == null ? getString(R.string.error_connecting) : error, false);
            }
        });
    }

    /**
     * Fills the views from voucher. The provider line reads "product - provider" when the
     * voucher's product is found in preferences, for example "A - B". Otherwise it shows just the
     * provider name.
     */
    private void showVoucher() {
        ((TextView) findViewById(R.id.voucher)).setText(voucher.getTitle());
        CategoryItem product = appPreferences.findProduct(voucher.getProductId());
        ((TextView) findViewById(R.id.provider)).setText(product != null
                ? product.getName() + " - " + voucher.getProviderName() : voucher.getProviderName());
        ((TextView) findViewById(R.id.price)).setText(voucher.getPriceStr());
        // The description is looked up by product id and voucher id and rendered as HTML. When
        // none is stored, the description view keeps its layout text.
        String description = appPreferences.getVoucherDescription(voucher.getProductId(), voucher.getId());
        if (description != null) ((TextView) findViewById(R.id.description))
                .setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
        ImageView image = findViewById(R.id.image);
        // The image is shown only when the URL is non-empty and product images are enabled. A
        // failed load shows the broken-image drawable.
        if (voucher.getImageUrl() != null && !voucher.getImageUrl().isEmpty() && appPreferences.isProductImageShown()) {
            image.setVisibility(View.VISIBLE);
            Picasso.get().load(voucher.getImageUrl()).error(R.drawable.image_broken).into(image);
        }
        // Buy is enabled only for status 1 and disabled for any other status.
        findViewById(R.id.buttonBuy).setEnabled(voucher.getStatus() == 1);
    }

    private void onBuyClick(View view) {
        // Either extra may be null; both are passed to startOrder as they are.
        startOrder(voucher, getIntent().getStringExtra("phoneNumber"), getIntent().getStringExtra("customerId"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
