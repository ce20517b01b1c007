/*
 * Runs the send-money form. On view creation it loads the service info and account in one "get"
 * call, fills the bank dropdown with the bank names, and reports the info and the balance to the
 * listener. Each edit of the amount updates a helper line with the fee and total. send maps the
 * chosen bank name back to its code, checks the account and the amount against min and max, then
 * posts "send-money". The listener hears of success, while errors go to a dialog. The listener is
 * called without a null check.
 */
package fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.onyizreload.w38s.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import app.dialog.ErrorDialog;
import app.settings2.AppPreferences;
import app.web.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The send-money form: loads the service info (banks, limits, fee) and the balance, checks the
 * amount against min and max, and posts "send-money".
 */
public class SendFragment extends Fragment {

    /**
     * Callbacks to the owning screen. onInputRequested is handed the account field when that
     * field's end icon is tapped.
     */
    public interface Listener {
        void onTitleChanged(String title);
        void onSent(int statusCode, String message);
        void onInfoLoaded(JSONObject info);
        void onInputRequested(TextInputEditText input);
    }

    private final Activity activity;
    private final AppPreferences appPreferences;
    private Listener listener;
    /**
     * Null until loadInfo succeeds; showFee and send do nothing while it is null.
     */
    private JSONObject info;
    private AutoCompleteTextView bankInput;
    private TextInputEditText accountInput, amountInput;
    private MaterialButton sendButton;

    public SendFragment(Activity activity) {
        this.activity = activity;
        this.appPreferences = AppPreferences.getInstance(activity);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sm_send_fragment, container, false);
        bankInput = view.findViewById(R.id.bank);
        accountInput = view.findViewById(R.id.accountNumber);
        amountInput = view.findViewById(R.id.amount);
        sendButton = view.findViewById(R.id.button);
        ((TextInputLayout) accountInput.getParent().getParent()).setEndIconOnClickListener(v -> listener.onInputRequested(accountInput));
        // Only afterTextChanged acts, refreshing the fee line after every edit of the amount.
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showFee();
            }
        });
        sendButton.setOnClickListener(v -> send());
        loadInfo();
        return view;
    }

    private long getAmount() {
        // Keeps digits only, so "1.500.000" reads as 1500000 and an empty field reads as 0. A
        // digit string beyond Long.MAX_VALUE makes parseLong throw NumberFormatException.
        String digits = amountInput.getText() != null ? amountInput.getText().toString().replaceAll("\\D", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private void showFee() {
        if (info == null) return;
        // A missing fee reads as 0 through optLong. With a fee of 2500 and an amount of 100000,
        // the helper shows 2500 and 102500 in currency format.
        long fee = info.optLong("fee");
        ((TextInputLayout) amountInput.getParent().getParent()).setHelperText(getString(R.string.sm_fee_total,
                appPreferences.formatCurrency(fee), appPreferences.formatCurrency(getAmount() + fee)));
    }

    private void loadInfo() {
        Map<String, String> params = appPreferences.buildRequestParams();
        params.put("requests[0]", "send_money_info");
        params.put("requests[1]", "account");
        new ApiClient(activity).fetch(appPreferences.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jo = new JSONObject(response);
                    if (!jo.getBoolean("success")) {
                        ErrorDialog.showError(activity, jo.getString("message"), false);
                        return;
                    }
                    // Stored before the banks are parsed, so a key error below still leaves info
                    // set and send usable.
                    info = jo.getJSONObject("send_money_info").getJSONObject("results");
                    ArrayList<String> banks = new ArrayList<>();
                    for (Iterator<String> it = info.getJSONObject("banks").keys(); it.hasNext(); ) {
                        // Only the display names go into the dropdown; send maps a chosen name
                        // back to its code.
                        banks.add(info.getJSONObject("banks").getString(it.next()));
                    }
                    bankInput.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, banks));
                    // Refreshes the fee line for any amount typed before the info arrived.
                    showFee();
                    listener.onInfoLoaded(info);
                    listener.onTitleChanged(jo.getJSONObject("account").getJSONObject("results").getString("balance_str"));
                } catch (JSONException e) {
                    ErrorDialog.showError(activity, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String errorMessage) {
                ErrorDialog.showError(activity, errorMessage, false);
            }
        });
    }

    private void send() {
        if (info == null) return;
        String bank = null;
        String bankName = bankInput.getText().toString();
        // Scans every code, so if two codes share a name, the last match wins. A typed name that
        // matches none leaves bank null.
        for (Iterator<String> it = info.optJSONObject("banks").keys(); it.hasNext(); ) {
            String code = it.next();
            if (info.optJSONObject("banks").optString(code).equals(bankName)) bank = code;
        }
        String account = accountInput.getText() != null ? accountInput.getText().toString().trim() : "";
        long amount = getAmount();
        // min is tested before max. With min 10000 and max 5000000, both 5000 and an empty field
        // (0) get the min message, and 6000000 gets the max message.
        String amountError = amount < info.optLong("min") ? getString(R.string.sm_min_amount, appPreferences.formatCurrency(info.optLong("min")))
                : amount > info.optLong("max") ? getString(R.string.sm_max_amount, appPreferences.formatCurrency(info.optLong("max"))) : null;
        ((TextInputLayout) bankInput.getParent().getParent()).setError(bank == null ? getString(R.string.error_field_empty).replace("{FIELD}", getString(R.string.sm_bank)) : null);
        ((TextInputLayout) accountInput.getParent().getParent()).setError(account.isEmpty() ? getString(R.string.error_field_empty).replace("{FIELD}", getString(R.string.account_number)) : null);
        ((TextInputLayout) amountInput.getParent().getParent()).setError(amountError);
        // All three errors are set or cleared before this return, so each field shows its own
        // state at once.
        if (bank == null || account.isEmpty() || amountError != null) return;

        // Disabled so a second post cannot start while this one runs; both callbacks enable it
        // again.
        sendButton.setEnabled(false);
        Map<String, String> params = appPreferences.buildRequestParams();
        params.put("bank", bank);
        params.put("account_number", account);
        params.put("amount", String.valueOf(amount));
        new ApiClient(activity).fetch(appPreferences.buildApiUrl("send-money"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                sendButton.setEnabled(true);
                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.getBoolean("success")) {
                        // The bank stays selected; only the account and the amount are cleared.
                        accountInput.setText("");
                        amountInput.setText("");
                        // The status code inside results goes to the listener together with the
                        // server's message.
                        listener.onSent(jo.getJSONObject("results").getInt("status"), jo.getString("message"));
                    } else {
                        ErrorDialog.showError(activity, jo.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showError(activity, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String errorMessage) {
                sendButton.setEnabled(true);
                ErrorDialog.showError(activity, errorMessage, false);
            }
        });
    }
}
