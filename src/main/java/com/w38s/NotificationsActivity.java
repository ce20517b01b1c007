/*
 * Lists notifications from a "get" request. Tapping a row requests that item's details, replaces
 * the row with the reply and shows it in a dialog. Both requests go through request(), which hides
 * the progress bar on every reply and checks the top-level success flag. It then passes the parsed
 * JSON to a ResultHandler. Rows are addressed by adapter position, and the tapped position is
 * reused when the details arrive.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.onyizreload.w38s.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.NotificationAdapter;
import app.dialog.ErrorDialog;
import app.dialog.ThemedAlertBuilder;
import app.settings2.NotificationItem;
import app.web.ApiClient;

/**
 * The account's notifications. Tapping one fetches it from the server, which marks it read, and
 * shows it.
 */
public class NotificationsActivity extends BaseActivity {

    NotificationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_activity);
        setTitle(R.string.notifications);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new NotificationAdapter();
        adapter.setOnItemClickListener((view, position) -> openNotification(position));
        recyclerView.setAdapter(adapter);

        Map<String, String> params = appPreferences.buildRequestParams();
        params.put("requests[0]", "notifications");
        // The empty view is switched only on a successful list reply. A failed request leaves it
        // as the layout set it.
        request(params, json -> {
            JSONArray results = json.getJSONObject("notifications").getJSONArray("results");
            for (int i = 0; i < results.length(); i++) adapter.addItem(new NotificationItem(results.getJSONObject(i)));
            findViewById(R.id.empty).setVisibility(results.length() == 0 ? View.VISIBLE : View.GONE);
        });
    }

    private void openNotification(int position) {
        Map<String, String> params = appPreferences.buildRequestParams();
        // The id comes from whichever row is at that position when tapped.
        params.put("requests[notification_details][id]", String.valueOf(adapter.getItem(position).getId()));
        request(params, json -> {
            NotificationItem item = new NotificationItem(json.getJSONObject("notification_details").getJSONObject("results"));
            // The row is redrawn from the server's fresh copy of the item.
            adapter.updateItem(item, position);
            // The date follows the message after a blank line. The close button has a null
            // listener, so it only dismisses the dialog.
            new ThemedAlertBuilder(context).setTitle(item.getTitle()).setMessage(item.getMessage() + "\n\n" + item.getDate())
                    .setPositiveButton(getString(R.string.close), null).show();
        });
    }

    /**
     * Lets handlers call throwing JSONObject getters without their own try block, because the
     * exception reaches request()'s catch.
     */
    interface ResultHandler {
        void handle(JSONObject json) throws JSONException;
    }

    /** Posts a "get" request and hands a successful answer on; failures show the error. */
    private void request(Map<String, String> params, ResultHandler handler) {
        new ApiClient(this).fetch(appPreferences.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) handler.handle(json);
                    else ErrorDialog.showError(context, json.getString("message"), false);
                } catch (JSONException e) {
                    // This catch also handles JSONException thrown by the handler, for example
                    // when a "results" key is missing.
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

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
