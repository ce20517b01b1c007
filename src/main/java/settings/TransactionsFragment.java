/*
 * Fetches and lists one status group of the account's transactions when its view is created. The
 * request carries the status and the filter's product key, sid and date range. The raw answer goes
 * first to the optional listener and is then parsed into rows, each opening the transaction
 * details by id. showMessage hides the progress bar and shows or hides a single message line, and
 * every outcome passes through it: list, empty list, refusal, parse error or network error. The
 * fragment keeps no state beyond its constructor values, so each new view loads afresh.
 */
package settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.onyizreload.w38s.R;
import com.w38s.TransactionDetailsActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings2.AppPreferences;
import app.web.ApiClient;
import settings2.SearchFilter;

/**
 * One tab of the transaction history: the account's transactions of one status ("all", "ok",
 * "ip", "wp", "cl") that match the search filter, as the server lists them. A tap opens the
 * transaction's details. The listener, if any, gets the raw response.
 */
public class TransactionsFragment extends Fragment {

    public interface OnResponseListener {
        void onResponse(String response);
    }

    private final String status;
    private final SearchFilter filter;
    private final OnResponseListener listener;

    /**
     * The values are fixed per instance, so a different status or filter needs a new fragment.
     */
    public TransactionsFragment(String status, SearchFilter filter, OnResponseListener listener) {
        this.status = status;
        this.filter = filter;
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history_fragment, container, false);
        AppPreferences prefs = AppPreferences.getInstance(requireContext());
        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[transactions][status]", status);
        params.put("requests[transactions][product]", filter.getKey());
        params.put("requests[transactions][sid]", filter.getSid());
        params.put("requests[transactions][from_date]", filter.getFromDate());
        params.put("requests[transactions][to_date]", filter.getToDate());
        // The callback works on the view made above. The list is filled only when the answer
        // arrives, after onCreateView has returned the still-empty view.
        new ApiClient(requireActivity()).fetch(prefs.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The listener gets the body even when the server reports failure, and before any
                // parsing.
                if (listener != null) listener.onResponse(response);
                showTransactions(view, response);
            }

            @Override
            public void onError(String errorMessage) {
                showMessage(view, errorMessage);
            }
        });
        return view;
    }

    private void showTransactions(View view, String response) {
        try {
            JSONObject json = new JSONObject(response);
            // Failure can come at two levels, the whole answer and the transactions request within
            // it, and each shows its own message.
            if (!json.getBoolean("success")) {
                showMessage(view, json.getString("message"));
                return;
            }
            JSONObject list = json.getJSONObject("transactions");
            if (!list.getBoolean("success")) {
                showMessage(view, list.getString("message"));
                return;
            }
            JSONArray results = list.getJSONArray("results");
            // An empty result shows the no-transactions text. Otherwise null hides the message
            // line while the rows appear.
            showMessage(view, results.length() == 0 ? view.getContext().getString(R.string.no_transactions) : null);
            LinearLayout rows = view.findViewById(R.id.list);
            for (int i = 0; i < results.length(); i++) {
                JSONObject trx = results.getJSONObject(i);
                View row = LayoutInflater.from(view.getContext()).inflate(R.layout.history_item, rows, false);
                ((TextView) row.findViewById(R.id.title)).setText(trx.getString("name"));
                ((TextView) row.findViewById(R.id.subtitle)).setText(trx.getString("phone"));
                ((TextView) row.findViewById(R.id.amount)).setText(trx.getString("price_str"));
                ((TextView) row.findViewById(R.id.status)).setText(trx.getString("status"));
                ((TextView) row.findViewById(R.id.date)).setText(trx.getString("date"));
                // Held in a local so each row's click lambda keeps its own transaction id.
                int id = trx.getInt("id");
                row.setOnClickListener(v -> startActivity(new Intent(v.getContext(), TransactionDetailsActivity.class).putExtra("id", id)));
                rows.addView(row);
            }
        } catch (JSONException e) {
            // A missing key stops the loop, so the rows already added stay beside the error text.
            showMessage(view, e.getMessage());
        }
    }

    /**
     * Static and based on the view, so callbacks need nothing else. A null message hides the text,
     * and any other message shows it.
     */
    private static void showMessage(View view, String message) {
        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        TextView text = view.findViewById(R.id.message);
        text.setVisibility(message == null ? View.GONE : View.VISIBLE);
        text.setText(message);
    }
}
