/*
 * Requests one type of balance mutation for the date range as soon as its view is created, then
 * fills a LinearLayout with one row per mutation or shows a message in place of the list. The
 * request starts from the shared preference parameters, adds the type and both dates under
 * requests[balance_mutations], and is sent to the "get" API URL through ApiClient. A successful
 * reply goes first to the listener and is then parsed by showMutations. Every outcome ends in
 * showMessage, which hides the progress bar.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.onyizreload.w38s.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings2.AppPreferences;
import app.settings2.DateFilter;
import app.web.ApiClient;

/**
 * One tab of the balance history: the account's balance mutations of one type ("all", "debet"
 * money out, "kredit" money in) within the date filter, as the server lists them. The listener,
 * if any, gets the raw response.
 */
public class TransactionListFragment extends Fragment {

    public interface OnResponseListener {
        void onResponse(String response);
    }

    /**
     * Sent to the server as the mutation type filter, for example "all", "debet" or "kredit".
     */
    private final String type;
    /**
     * Read only when the view is created, so a later change to the filter takes effect only on a
     * new view.
     */
    private final DateFilter filter;
    private final OnResponseListener listener;

    public TransactionListFragment(String type, DateFilter filter, OnResponseListener listener) {
        this.type = type;
        this.filter = filter;
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history_fragment, container, false);
        AppPreferences prefs = AppPreferences.getInstance(requireContext());
        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[balance_mutations][type]", type);
        params.put("requests[balance_mutations][from_date]", filter.getFromDate());
        params.put("requests[balance_mutations][to_date]", filter.getToDate());
        // A new request is sent each time the view is created, for instance when the fragment
        // returns from the back stack.
        new ApiClient(requireActivity()).fetch(prefs.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The listener gets the raw text even when that text later fails to parse or
                // reports an error.
                if (listener != null) listener.onResponse(response);
                showMutations(view, response);
            }

            @Override
            public void onError(String errorMessage) {
                showMessage(view, errorMessage);
            }
        });
        return view;
    }

    private void showMutations(View view, String response) {
        try {
            JSONObject json = new JSONObject(response);
            // Success is checked at two levels, first for the whole reply and then for the
            // balance_mutations block; a failure at either level shows its message and adds no
            // rows.
            if (!json.getBoolean("success")) {
                showMessage(view, json.getString("message"));
                return;
            }
            JSONObject list = json.getJSONObject("balance_mutations");
            if (!list.getBoolean("success")) {
                showMessage(view, list.getString("message"));
                return;
            }
            JSONArray results = list.getJSONArray("results");
            // A null message hides the message view, so a non-empty list shows only its rows.
            showMessage(view, results.length() == 0 ? view.getContext().getString(R.string.no_mutations) : null);
            LinearLayout rows = view.findViewById(R.id.list);
            for (int i = 0; i < results.length(); i++) {
                JSONObject mutation = results.getJSONObject(i);
                // Only the exact type "debet" counts as money out; any other type is shown as
                // credit, with a plus sign and the success color.
                boolean debet = mutation.getString("type").equals("debet");
                View row = LayoutInflater.from(view.getContext()).inflate(R.layout.history_item, rows, false);
                ((TextView) row.findViewById(R.id.title)).setText(mutation.getString("description"));
                ((TextView) row.findViewById(R.id.subtitle)).setText(debet ? R.string.debit : R.string.credit);
                TextView amount = row.findViewById(R.id.amount);
                // The sign is put in front of the server's formatted amount, so "-" and "10.000"
                // give "-10.000".
                amount.setText((debet ? "-" : "+") + mutation.getString("amount_str"));
                amount.setTextColor(ContextCompat.getColor(view.getContext(), debet ? R.color.danger : R.color.success));
                ((TextView) row.findViewById(R.id.date)).setText(mutation.getString("date"));
                rows.addView(row);
            }
        } catch (JSONException e) {
            // A missing key or a wrong type anywhere stops parsing; rows already added stay in
            // place and the exception text is shown.
            showMessage(view, e.getMessage());
        }
    }

    /**
     * Always hides the progress bar; the message view is shown only when the message is non-null.
     */
    private static void showMessage(View view, String message) {
        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        TextView text = view.findViewById(R.id.message);
        text.setVisibility(message == null ? View.GONE : View.VISIBLE);
        text.setText(message);
    }
}
