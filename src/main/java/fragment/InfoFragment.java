/*
 * Renders the send-money service info as one HTML text: the bank names, the min, max and fee
 * amounts, the two limit texts, the operating hours per day and optional terms. The owner fills
 * the values through setters that do not redraw. refresh builds the text and is called from
 * onCreateView and again by the owner after new values arrive. Nothing shows until both the view
 * and banks exist.
 */
package fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.onyizreload.w38s.R;

import java.util.Iterator;

import app.settings2.AppPreferences;

import org.json.JSONObject;

/**
 * The send-money service info, as SMActivity hands it over from the send form's request.
 */
public class InfoFragment extends Fragment {
    private final AppPreferences appPreferences;
    private JSONObject banks, operationalTime, tos;
    /**
     * Raw amounts, formatted as currency only when shown; each stays zero until set.
     */
    private long min, max, fee;
    private String amountLimit, accountLimit;
    private TextView text;

    public InfoFragment(Activity activity) {
        this.appPreferences = AppPreferences.getInstance(activity);
    }

    public void setBanks(JSONObject banks) { this.banks = banks; }
    public void setMin(long min) { this.min = min; }
    public void setMax(long max) { this.max = max; }
    public void setFee(long fee) { this.fee = fee; }
    public void setAmountLimit(String amountLimit) { this.amountLimit = amountLimit; }
    public void setAccountLimit(String accountLimit) { this.accountLimit = accountLimit; }
    public void setOperationalTime(JSONObject operationalTime) { this.operationalTime = operationalTime; }
    public void setTos(JSONObject tos) { this.tos = tos; }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sm_info_fragment, container, false);
        text = view.findViewById(R.id.info);
        refresh();
        return view;
    }

    /** Shows the values set so far; before the view exists, onCreateView does it. */
    public void refresh() {
        // banks is the only value tested for null, so it marks that the info has arrived.
        if (text == null || banks == null) return;
        StringBuilder sb = new StringBuilder("<b>").append(getString(R.string.sm_bank)).append("</b><br>");
        // Names are joined with commas, and a blank line follows the last one. For example, two
        // keys naming X and Y give "X, Y<br><br>".
        for (Iterator<String> it = banks.keys(); it.hasNext(); ) sb.append(banks.optString(it.next())).append(it.hasNext() ? ", " : "<br><br>");
        sb.append(getString(R.string.sm_limits, appPreferences.formatCurrency(min), appPreferences.formatCurrency(max), appPreferences.formatCurrency(fee)));
        sb.append("<br>").append(amountLimit).append("<br>").append(accountLimit).append("<br><br><b>").append(getString(R.string.sm_operational_time)).append("</b><br>");
        // operationalTime is read with no null check, so it has to be set along with banks before
        // refresh runs.
        for (Iterator<String> it = operationalTime.keys(); it.hasNext(); ) {
            String day = it.next();
            sb.append(day).append(": ").append(operationalTime.optString(day)).append("<br>");
        }
        // The terms are optional, and a missing title or content shows as empty text.
        if (tos != null) sb.append("<br><b>").append(tos.optString("title")).append("</b><br>").append(tos.optString("content"));
        // Legacy mode parses the built tags into bold text and line breaks.
        text.setText(Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_LEGACY));
    }
}
