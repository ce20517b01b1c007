/*
 * Fetches one deposit through the "get" endpoint, keyed by the "id" extra, and fills four text
 * views from the reply. The progress bar is hidden on every reply. The details panel appears only
 * after the outer success flag and the nested "deposit_details" success flag are both true and the
 * fields are set.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;


import com.onyizreload.w38s.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.ErrorDialog;
import app.settings2.DepositItem;
import app.web.ApiClient;

/**
 * One deposit, by the "id" extra: amount, payment method, status and date.
 */
public class DepositDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposit_details_activity);
        setTitle(R.string.deposit_details);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Map<String, String> params = appPreferences.buildRequestParams();
        // A missing extra sends id 0, and the server's answer to that decides what is shown.
        params.put("requests[deposit_details][id]", String.valueOf(getIntent().getIntExtra("id", 0)));
        new ApiClient(this).fetch(appPreferences.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Hidden before parsing, so it disappears on error replies and parse failures too.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.getBoolean("success")) {
                        ErrorDialog.showError(context, json.getString("message"), false);
                        return;
                    }
                    // Each named request comes back under its own key with its own success flag,
                    // so it can fail even when the whole reply succeeds.
                    JSONObject details = json.getJSONObject("deposit_details");
                    if (!details.getBoolean("success")) {
                        ErrorDialog.showError(context, details.getString("message"), false);
                        return;
                    }
                    DepositItem deposit = new DepositItem(details.getJSONObject("results"));
                    ((TextView) findViewById(R.id.amount)).setText(deposit.getAmount());
                    ((TextView) findViewById(R.id.payment)).setText(deposit.getPayment());
                    ((TextView) findViewById(R.id.status)).setText(deposit.getStatus());
                    ((TextView) findViewById(R.id.date)).setText(deposit.getDate());
                    // Made visible only after all four fields are set, so an earlier JSON failure
                    // leaves the panel hidden.
                    findViewById(R.id.details).setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of passing null to the dialog.
                    ErrorDialog.showError(context, String.valueOf(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String errorMessage) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                ErrorDialog.showError(context, errorMessage, false);
            }
        });
    }

    /**
     * Up in the action bar acts like Back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
