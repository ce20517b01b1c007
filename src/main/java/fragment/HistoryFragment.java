/*
 * Shows the account's send-money history as rows of bank and account number, amount, date and
 * status, and reports the balance string to an optional listener. reload asks for both
 * "send_money_history" and "account" in one "get" call, then rebuilds the list from the results. A
 * server refusal, a parse failure or a network error ends in an error dialog. onCreateView makes
 * the first load, and reload does nothing until that view exists.
 */
package fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.onyizreload.w38s.R;

import java.util.Map;

import app.dialog.ErrorDialog;
import app.settings2.AppPreferences;
import app.web.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's money sends, newest first, with the balance handed to the title listener.
 */
public class HistoryFragment extends Fragment {

    /**
     * Receives the account's balance string after each successful load.
     */
    public interface OnTitleChangeListener {
        void onTitleChange(String title);
    }

    private final Activity activity;
    private final AppPreferences appPreferences;
    private OnTitleChangeListener titleListener;
    private LinearLayout list;
    private TextView empty;

    /**
     * The activity serves as the context for requests, error dialogs and row inflation, so the
     * fragment works before it is attached.
     */
    public HistoryFragment(Activity activity) {
        this.activity = activity;
        this.appPreferences = AppPreferences.getInstance(activity);
    }

    public void setOnTitleChangeListener(OnTitleChangeListener titleListener) {
        this.titleListener = titleListener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sm_history_fragment, container, false);
        list = view.findViewById(R.id.list);
        empty = view.findViewById(R.id.empty);
        reload();
        return view;
    }

    /** Loads the list again; before the view exists, onCreateView does it. */
    public void reload() {
        if (list == null) return;
        Map<String, String> params = appPreferences.buildRequestParams();
        // Two indexed requests share one call, and the answer holds one object per request name,
        // read below as send_money_history and account.
        params.put("requests[0]", "send_money_history");
        params.put("requests[1]", "account");
        new ApiClient(activity).fetch(appPreferences.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A false success returns before the list is touched, so the rows from the
                    // previous load stay on screen.
                    if (!json.getBoolean("success")) {
                        ErrorDialog.showError(activity, json.getString("message"), false);
                        return;
                    }
                    JSONArray sends = json.getJSONObject("send_money_history").getJSONArray("results");
                    // Cleared only after a good answer, so each reload replaces the rows instead
                    // of adding to them.
                    list.removeAllViews();
                    for (int i = 0; i < sends.length(); i++) {
                        JSONObject send = sends.getJSONObject(i);
                        View row = LayoutInflater.from(activity).inflate(R.layout.sm_history_item, list, false);
                        ((TextView) row.findViewById(R.id.title)).setText(send.getString("bank") + " " + send.getString("account_number"));
                        ((TextView) row.findViewById(R.id.amount)).setText(appPreferences.formatCurrency(send.getLong("amount")));
                        ((TextView) row.findViewById(R.id.date)).setText(send.getString("date"));
                        ((TextView) row.findViewById(R.id.status)).setText(send.getString("status"));
                        list.addView(row);
                    }
                    // The empty notice shows only when the server returned zero sends.
                    empty.setVisibility(sends.length() == 0 ? View.VISIBLE : View.GONE);
                    // Read after the rows are built. If the account object is missing, the
                    // JSONException reaches the catch with the list already filled.
                    if (titleListener != null) titleListener.onTitleChange(json.getJSONObject("account").getJSONObject("results").getString("balance_str"));
                } catch (JSONException e) {
                    // A missing or wrongly typed key, such as a row lacking "bank", stops the loop
                    // and leaves the rows added so far.
                    ErrorDialog.showError(activity, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String errorMessage) {
                ErrorDialog.showError(activity, errorMessage, false);
            }
        });
    }
}
