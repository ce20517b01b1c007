/*
 * Add-balance screen. onCreate sends signed-out users to login; otherwise it fills the payment
 * spinner, wires the submit button and calls loadDeposits. That call asks the "get" endpoint for
 * the deposit list and fills the DepositAdapter. addDeposit posts the amount and the chosen method
 * to the "deposit" endpoint and, on success, reopens this screen with the details of the new
 * deposit on top.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.onyizreload.w38s.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.DepositAdapter;
import app.dialog.ErrorDialog;
import app.settings2.DepositItem;
import app.settings2.Payment;
import app.web.ApiClient;
import app.web.ToastHelper;
import loading.LoadingDialog;

/**
 * Add balance: a form (amount and payment method) that creates a deposit, above the account's
 * deposits. A created deposit opens its details.
 */
public class DepositActivity extends BaseActivity {

    /**
     * Kept in the same order as the spinner's names, so a spinner position indexes straight into
     * this list in addDeposit.
     */
    final ArrayList<Payment> payments = new ArrayList<>();
    DepositAdapter adapter;
    LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposit_activity);
        // Without a stored username and token, the screen closes and login opens; the early return
        // skips all loading.
        if (appPreferences.getUsername().isEmpty() || appPreferences.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        setTitle(R.string.add_balance);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // the balance itself is no way to pay for more balance
        ArrayList<String> names = new ArrayList<>();
        for (Payment payment : appPreferences.getPayments()) {
            if (payment.isUnavailable() || payment.getId().equals("balance")) continue;
            payments.add(payment);
            names.add(payment.getName());
        }
        Spinner payment = findViewById(R.id.payment);
        payment.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, names));
        TextInputEditText amount = findViewById(R.id.amount);
        // The listener reads the spinner and the amount field at tap time, not when it is set up.
        findViewById(R.id.button).setOnClickListener(v -> addDeposit(amount, payment));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new DepositAdapter();
        recyclerView.setAdapter(adapter);
        loadDeposits();
    }

    private void loadDeposits() {
        Map<String, String> params = appPreferences.buildRequestParams();
        // The server answers under a "deposits" key holding a "results" array.
        params.put("requests[0]", "deposits");
        new ApiClient(this).fetch(appPreferences.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The progress bar is hidden whether the call succeeds or fails.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    // A reply without "success" throws JSONException, which the catch shows as an
                    // error dialog.
                    if (!json.getBoolean("success")) {
                        ErrorDialog.showError(context, json.getString("message"), false);
                        return;
                    }
                    JSONArray results = json.getJSONObject("deposits").getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) adapter.addItem(new DepositItem(results.getJSONObject(i)));
                    // The empty view shows only when the server returns zero deposits.
                    findViewById(R.id.empty).setVisibility(results.length() == 0 ? View.VISIBLE : View.GONE);
                } catch (JSONException e) {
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

    private void addDeposit(TextInputEditText amount, Spinner payment) {
        int position = payment.getSelectedItemPosition();
        // The position is -1 when the spinner has no items, for example when every payment was
        // unavailable or was the balance.
        if (position < 0) {
            ToastHelper.makeCustomToast(context, getString(R.string.no_payment_method), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            return;
        }
        // Built on the first tap and reused for later ones.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }
        loadingDialog.show();
        Map<String, String> params = appPreferences.buildRequestParams();
        // Everything but digits is removed, so "Rp 50.000" is sent as "50000". An empty field is
        // sent as "".
        params.put("amount", String.valueOf(amount.getText()).replaceAll("[^\\d]", ""));
        params.put("payment", payments.get(position).getId());
        new ApiClient(this).fetch(appPreferences.buildApiUrl("deposit"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.getBoolean("success")) {
                        ErrorDialog.showError(context, json.getString("message"), false);
                        return;
                    }
                    ToastHelper.makeCustomToast(context, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_SUCCESS).show();
                    // the list reloads with the new deposit, and its details open on top
                    startActivity(getIntent().putExtra("animation", ""));
                    // The new deposit's id comes from the reply's "results" object.
                    startActivity(new Intent(context, DepositDetailsActivity.class).putExtra("id", json.getJSONObject("results").getInt("id")));
                    finish();
                } catch (JSONException e) {
                    ErrorDialog.showError(context, String.valueOf(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String errorMessage) {
                loadingDialog.dismiss();
                ErrorDialog.showError(context, errorMessage, false);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves like the back button, and returning true marks the event handled.
        onBackPressed();
        return true;
    }
}
