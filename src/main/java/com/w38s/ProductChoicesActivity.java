/*
 * Lists the vouchers whose ids arrive as the product extra. The list text is turned into the comma
 * form and sent as one get request for vouchers_by_id, and each result fills a ProductListAdapter.
 * Tapping a row opens ProductDetailsActivity with that voucher object, so that screen can skip
 * fetching it. Buy hands the voucher to startOrder with no preset phone number or customer id. Any
 * descriptions that arrive with the vouchers are saved to preferences, keyed by voucher id.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.onyizreload.w38s.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.adapter.ProductListAdapter;
import app.dialog.ErrorDialog;
import app.settings2.Voucher;
import app.web.ApiClient;

/**
 * All the vouchers of a home product section ("view more"): extras "title" and "product", the
 * ids as a list's text, e.g. "[5, 7]". A tap opens the details, Buy starts the order.
 */
public class ProductChoicesActivity extends BaseActivity {

    /**
     * The adapter is filled only from the request callback. Both click handlers read products from
     * it by adapter position.
     */
    ProductListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_choices_activity);
        setTitle(getIntent().getStringExtra("title"));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // The layout manager depends on whether product images are shown.
        recyclerView.setLayoutManager(appPreferences.getProductLayoutManager(appPreferences.isProductImageShown()));
        adapter = new ProductListAdapter(this);
        adapter.setProductActionListener(new ProductListAdapter.OnProductActionListener() {
            @Override
            public void onItemClick(int position) {
                startActivity(new Intent(context, ProductDetailsActivity.class)
                        .putExtra("productModel", adapter.getProduct(position)));
            }

            @Override
            public void onBuyClick(int position) {
                buy(position);
            }
        });
        recyclerView.setAdapter(adapter);

        // "[5, 7]" -> ",5,7", the form vouchers_by_id takes.
        StringBuilder ids = new StringBuilder();
        String list = getIntent().getStringExtra("product");
        // A null extra or "[]" leaves ids empty, because the single empty piece is skipped. The
        // parameter is then sent as an empty string.
        for (String id : (list == null ? "" : list).replaceAll("[\\[\\] ]", "").split(","))
            if (!id.isEmpty()) ids.append(",").append(id);
        Map<String, String> params = appPreferences.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", ids.toString());
        new ApiClient(this).fetch(appPreferences.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The progress bar is hidden first in every success path, and also in onError.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject vouchers = json.optJSONObject("vouchers_by_id");
                    // Both the outer envelope and the vouchers_by_id part must report success. The
                    // error text comes from the inner part when it exists, else from the outer
                    // one.
                    if (!json.getBoolean("success") || vouchers == null || !vouchers.getBoolean("success")) {
                        ErrorDialog.showError(context, vouchers != null ? vouchers.optString("message")
                                : json.optString("message"), false);
                        return;
                    }
                    JSONArray results = vouchers.getJSONArray("results");
                    Map<String, String> descriptions = new HashMap<>();
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject data = results.getJSONObject(i);
                        // Only entries that carry a description are recorded, keyed by their
                        // numeric id as text. Every entry is still added to the list either way.
                        if (data.has("description"))
                            descriptions.put(String.valueOf(data.getInt("id")), data.getString("description"));
                        adapter.addProduct(Voucher.fromJson(context, data));
                    }
                    // Preferences are written once after the loop, and not at all when no entry
                    // had a description.
                    if (descriptions.size() > 0) appPreferences.saveVoucherDescriptions(descriptions);
                } catch (JSONException e) {
                    // Entries added before a malformed entry stay in the list; only the generic
                    // connection error is shown.
                    ErrorDialog.showError(context, getString(R.string.error_connecting), false);
                }
            }

            @Override
            public void onError(String error) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                // A null error message from ApiClient falls back to the generic connection text.
                ErrorDialog.showError(context, error == null ? getString(R.string.error_connecting) : error, false);
            }
        });
    }

    private void buy(int position) {
        startOrder(adapter.getProduct(position), null, null);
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
