/*
 * Shows a bottom sheet of selectable products and submits the chosen one for a transaction. show
 * builds a ChoiceAdapter from the payload's items and points the adapter's click callback at the
 * adapter's own selectItem, so at most one row stays highlighted. Button wiring waits until the
 * sheet is on screen. The positive button reads the selected row and calls submitChoice, which
 * posts transaction_id and id through ApiClient. The reply either opens transaction details, opens
 * a redirect URL, shows a message, or triggers a retry after five seconds. The loadingDialog field
 * also acts as a live flag: once dismissLoading clears it, pending retries and late callbacks do
 * nothing.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.onyizreload.w38s.R;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings2.AppPreferences;
import loading.LoadingDialog;
import app.web.ApiClient;
import app.web.ToastHelper;

/**
 * Bottom sheet that lists product choices from a JSON payload and submits the one the user picks
 * for the given transaction. The payload must hold "items", "title" and "button" with
 * "order_negative" and "order_positive"; show throws JSONException when any of these is missing.
 * "url" is read later, when the sheet is shown.
 */
public class ProductChoicesDialog {
    /**
     * Host activity, used for inflating views, showing toasts, building the loading dialog and
     * starting TransactionDetailsActivity.
     */
    private final Activity activity;
    /**
     * Sent as transaction_id with every submission; the success handler reads a separate
     * transaction_id from the response.
     */
    private final int transactionId;
    /**
     * Payload the sheet is built from; read in show, again in setupButtons for url, and in
     * getShowListText.
     */
    private final JSONObject data;
    /**
     * Assigned in show; dismissed once the server answers with a transaction id, a redirect URL or
     * a message array.
     */
    private BottomSheetDialog bottomSheet;
    /**
     * Null before the first submission and after dismissLoading; response callbacks and the
     * delayed retry check it and stop when it is null.
     */
    private LoadingDialog loadingDialog;

    /**
     * Adapter for the choice rows; selection lives in each ChoiceItem's selected flag, and binding
     * reads that flag to style the card.
     */
    static class ChoiceAdapter extends RecyclerView.Adapter<ChoiceAdapter.ChoiceViewHolder> {
        static class ChoiceViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameView, priceView, descriptionView;
            private final ImageView iconView;
            private final View dividerView;
            private final LinearLayout bodyView;

            ChoiceViewHolder(View v) {
                super(v);
                nameView        = v.findViewById(R.id.name);
                priceView       = v.findViewById(R.id.price);
                descriptionView = v.findViewById(R.id.description);
                iconView        = v.findViewById(R.id.icon);
                dividerView     = v.findViewById(R.id.divider);
                bodyView        = v.findViewById(R.id.body);
            }
        }

        static class ChoiceItem {
            private String id, name, description, price;
            private boolean selected;

            public String getId() { return id; }
            public void setId(String id) { this.id = id; }
            public String getName() { return name; }
            public void setName(String name) { this.name = name; }
            public String getDescription() { return description; }
            public void setDescription(String description) { this.description = description; }
            public String getPrice() {  return price; }
            public void setPrice(String price) { this.price = price; }
            public boolean isSelected() { return selected; }
            public void setSelected(boolean selected) { this.selected = selected; }
        }

        interface ItemSelectListener {
            void onItemSelected(int position);
        }

        /**
         * Row data in display order; the positions passed to selectItem and to the listener index
         * into this list.
         */
        ArrayList<ChoiceItem> items = new ArrayList<>();

        /**
         * Notifies only the new position, so rows already bound are not rebound.
         */
        public void addItem(ChoiceItem item) {
            items.add(item);
            notifyItemInserted(items.size() - 1);
        }

        ItemSelectListener listener;

        public void setItemSelectListener(ItemSelectListener listener) {
            this.listener = listener;
        }

        /**
         * Clears every selected row, then selects index unless it was the row just cleared, so
         * tapping the selected row deselects it. Example: row 2 is selected and the user taps row
         * 4, so row 2 is cleared and redrawn and row 4 is selected. If the user taps row 2
         * instead, userSelectedPos becomes 2, which equals index, so nothing ends up selected.
         */
        public void selectItem(int index) {
            //unselect current
            int userSelectedPos = Integer.MAX_VALUE;
            for(int i = 0; i < items.size(); i++) {
                ChoiceItem item = items.get(i);
                if(item.isSelected()) {
                    item.setSelected(false);
                    items.set(i, item);
                    userSelectedPos = i;
                    notifyItemChanged(userSelectedPos);
                }
            }

            //selected new
            if(userSelectedPos != index) {
                // notifyItemChanged makes RecyclerView rebind this row so the new flag is drawn;
                // an index outside the list throws from items.get.
                ChoiceItem item = items.get(index);
                item.setSelected(true);
                items.set(index, item);
                notifyItemChanged(index);
            }
        }

        @Override
        public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_choices_list_item, parent, false);
            return new ChoiceViewHolder(view);
        }

        /**
         * Selected rows get the primary colour and an HTML description; unselected rows get grey
         * and a hidden body. Every branch sets the description text and body visibility, because
         * recycled holders would otherwise keep another row's state.
         */
        @Override
        public void onBindViewHolder(ChoiceViewHolder holder, int pos) {
            ChoiceItem item = items.get(pos);

            holder.nameView.setText(item.getName());
            holder.priceView.setText(item.getPrice());
            int color;
            MaterialCardView card = (MaterialCardView) holder.itemView;
            if(item.isSelected()) {
                color = holder.itemView.getContext().getResources().getColor(R.color.colorPrimary);
                card.setStrokeColor(color);

                if(item.getDescription() != null && !item.getDescription().isEmpty()){
                    // The Html.fromHtml overload that takes a mode flag exists from API 24 (N);
                    // older devices use the one-argument form.
                    holder.descriptionView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(item.getDescription()));
                    holder.bodyView.setVisibility(View.VISIBLE);
                } else {
                    holder.descriptionView.setText("");
                    holder.bodyView.setVisibility(View.GONE);
                }
            } else {
                color = holder.itemView.getContext().getResources().getColor(R.color.gray);
                card.setStrokeColor(color);
                holder.descriptionView.setText("");
                holder.bodyView.setVisibility(View.GONE);
            }
            // Icon tint and divider use the same colour as the stroke chosen above.
            holder.iconView.setImageTintList(ColorStateList.valueOf(color));
            holder.dividerView.setBackgroundColor(color);
            // Rows bound while listener is null get no click handler; show sets the listener to
            // selectItem before any rows are added.
            if (listener != null)
                holder.itemView.setOnClickListener(view -> onItemClick(pos, view));
        }

        private void onItemClick(int position, View view) {
            listener.onItemSelected(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Returns the first selected row, or null when none is selected; submitSelection treats
         * null as nothing chosen.
         */
        public ChoiceItem getSelectedItem(){
            for(int i = 0; i < items.size(); i++) {
                ChoiceItem item = items.get(i);
                if(item.isSelected()) {
                    return item;
                }
            }
            return null;
        }
    }

    public ProductChoicesDialog(Activity activity, int transactionId, JSONObject data) {
        this.activity      = activity;
        this.transactionId = transactionId;
        this.data          = data;
    }

    private void dismissSheet(View v){
        bottomSheet.dismiss();
    }

    /**
     * Runs from the positive button. With no row selected it only shows an error toast; otherwise
     * the chosen item goes to submitChoice with the payload's url.
     */
    private void submitSelection(ChoiceAdapter adapter, String url, View v) {
        ChoiceAdapter.ChoiceItem item = adapter.getSelectedItem();
        if(item == null)
            ToastHelper.makeCustomToast(activity, "Silakan pilih item terlebih dahulu!", Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
        else
            submitChoice(url, item);
    }

    /**
     * Runs from the sheet's show listener, after the dialog is shown, so the peek height uses the
     * layout's height at that point. Setting the peek height to the full layout height lets the
     * collapsed sheet show all of it. The local bottomSheet is the framework container view, not
     * the field.
     */
    private void setupButtons(View customLayout, MaterialButton negativeButton, MaterialButton positiveButton, ChoiceAdapter adapter, DialogInterface dialogInterface){
        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(customLayout.getHeight());
        }

        negativeButton.setOnClickListener(v -> dismissSheet(v));
        // If url is missing, the positive button gets no click handler at all and the exception
        // message is shown as a toast; the negative button still works.
        try {
            String url = data.getString("url");
            positiveButton.setOnClickListener(v -> submitSelection(adapter, url, v));
        } catch (JSONException e) {
            ToastHelper.makeCustomToast(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
        }
    }

    /**
     * Shows a non-cancelable loading dialog, posts the base request parameters plus transaction_id
     * and the item id to url, and handles the reply. The five-second retry calls it again with the
     * same url and item.
     */
    private void submitChoice(String url, ChoiceAdapter.ChoiceItem item) {
        // Built once and reused, so repeated retries share one dialog; the isShowing check keeps
        // it from being shown twice.
        if(loadingDialog == null)
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.processing)).setCancelable(false).build();

        if (!loadingDialog.isShowing())
            loadingDialog.show();

        AppPreferences prefs = AppPreferences.getInstance(activity);
        Map<String, String> params = prefs.buildRequestParams();
        // These keys are added to the map returned by buildRequestParams. Whether that map is shared
        // with other callers depends on AppPreferences.
        params.put("transaction_id", String.valueOf(transactionId));
        params.put("id", item.getId());
        
        new ApiClient(activity).fetch(url, params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                // A null loadingDialog means dismissLoading ran while the request was pending, so
                // the error is dropped.
                if (loadingDialog == null)
                    return;
                loadingDialog.dismiss();
                ToastHelper.makeCustomToast(activity, errorMessage, Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            }

            @Override
            public void onSuccess(String json) {
                try {
                    // These locals shadow the data and transactionId fields; from here on they
                    // refer to the response.
                    JSONObject data        = new JSONObject(json);
                    boolean isSuccess      = data.getBoolean("success");
                    String redirectUrl     = "";
                    int transactionId      = 0;
                    JSONArray messageArray = null;
                    // On success the outcome follows a fixed order. A non-zero transaction_id
                    // opens TransactionDetailsActivity; otherwise a non-empty redirect_url is
                    // opened through AppPreferences; otherwise a message array is shown; otherwise
                    // the request is repeated after 5000 ms. Example: success true with
                    // transaction_id 0, an empty redirect_url and no message leads to a retry.
                    if (isSuccess) {
                        if (data.has("redirect_url"))
                            redirectUrl = data.getString("redirect_url");

                        if (data.has("message"))
                            messageArray = data.getJSONArray("message");

                        if (data.has("transaction_id"))
                            transactionId = data.getInt("transaction_id");

                        // The response is parsed before this check, but nothing is acted on once
                        // dismissLoading has cleared the dialog.
                        if (loadingDialog == null)
                            return;

                        if (transactionId != 0) {
                            loadingDialog.dismiss();
                            bottomSheet.dismiss();

                            Intent intent = new Intent(activity, TransactionDetailsActivity.class);
                            intent.putExtra("id", transactionId);
                            activity.startActivity(intent);
                            return;
                        }

                        if (!redirectUrl.isEmpty()) {
                            loadingDialog.dismiss();
                            bottomSheet.dismiss();
                            prefs.openUrl(redirectUrl);
                            return;
                        }

                        if (messageArray == null) {
                            // The retry keeps the loading dialog up and the sheet open. It repeats
                            // until a reply carries another outcome, an error arrives, or
                            // dismissLoading clears the dialog.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> resubmitOnUiThread(url, item), 5000); // Retry after delay
                            return;
                        } else {
                            loadingDialog.dismiss();
                            bottomSheet.dismiss();
                            // Element 0 of the message array is the toast text and element 1 the
                            // toast type passed to ToastHelper; a missing element throws into the
                            // catch below.
                            ToastHelper.makeCustomToast(activity, messageArray.getString(0), Toast.LENGTH_SHORT, messageArray.getInt(1)).show();
                        }
                    } else {
                        // When success is false, the reply must carry message as a plain string,
                        // unlike the array used on success; a missing key throws into the catch.
                        if (loadingDialog == null)
                            return;

                        loadingDialog.dismiss();
                        ToastHelper.makeCustomToast(activity, data.getString("message"), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing required key dismisses the loading dialog but
                    // leaves the sheet open, so the user can pick again.
                    if (loadingDialog == null)
                        return;

                    loadingDialog.dismiss();
                    ToastHelper.makeCustomToast(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                }
            }

            // Method to submit again on the UI thread
            private void resubmitOnUiThread(String url, ChoiceAdapter.ChoiceItem item) {
                // The lambda checks loadingDialog again, so a dismissLoading call during the 5000
                // ms wait cancels the retry.
                activity.runOnUiThread(() -> { if (loadingDialog != null) submitChoice(url, item); });
            }
        });
    }

    /**
     * Reads button.show_list; any JSON error, including a missing button object or key, returns
     * the fixed fallback text.
     */
    public String getShowListText() {
        try {
            return data.getJSONObject("button").getString("show_list");
        } catch (JSONException e) {
            return "TAMPILKAN DAFTAR";
        }
    }

    /**
     * True whenever the loading dialog has been created and not cleared by dismissLoading, even
     * after a response has taken it off screen.
     */
    public boolean isLoadingShowing() {
        return loadingDialog != null;
    }

    /**
     * All payload reads here use the throwing getters, so a missing key aborts before the sheet is
     * built or shown. Returns this so calls can be chained.
     */
    public ProductChoicesDialog show() throws JSONException {
        View customLayout = View.inflate(activity, R.layout.product_choices_dialog, null);

        RecyclerView recyclerView = customLayout.findViewById(R.id.recyclerView);
        ChoiceAdapter adapter     = new ChoiceAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        //listen for item selection to mark
        adapter.setItemSelectListener(adapter::selectItem);

        // Each entry must have id, name, description and price, or show throws. Rows are added
        // before the sheet is shown, so the list is complete when it first appears.
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            ChoiceAdapter.ChoiceItem choiceItem = new ChoiceAdapter.ChoiceItem();
            choiceItem.setId(item.getString("id"));
            choiceItem.setName(item.getString("name"));
            choiceItem.setDescription(item.getString("description"));
            choiceItem.setPrice(item.getString("price"));
            adapter.addItem(choiceItem);
        }

        TextView title = customLayout.findViewById(R.id.title);
        title.setText(data.getString("title"));

        // The message view is made visible only for a non-empty message; otherwise it keeps the
        // visibility set in the layout. The text is parsed as HTML.
        if (data.has("message") && !data.getString("message").isEmpty()) {
            TextView tv = customLayout.findViewById(R.id.message);
            tv.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(data.getString("message"), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(data.getString("message")));
            tv.setVisibility(View.VISIBLE);
        }

        // sButton2 is the negative button that closes the sheet, and sButton1 is the positive
        // button that submits; both labels come from the button object.
        MaterialButton negativeButton = customLayout.findViewById(R.id.sButton2);
        negativeButton.setText(data.getJSONObject("button").getString("order_negative"));

        MaterialButton positiveButton = customLayout.findViewById(R.id.sButton1);
        positiveButton.setText(data.getJSONObject("button").getString("order_positive"));

        bottomSheet = new BottomSheetDialog(activity);
        bottomSheet.setContentView(customLayout);
        // Until the sheet has shown, neither button has a click handler.
        bottomSheet.setOnShowListener(di -> {
            setupButtons(customLayout, negativeButton, positiveButton, adapter, di);
        });
        bottomSheet.show();
        return this;
    }

    /**
     * Dismisses and forgets the loading dialog. Afterwards pending responses and any scheduled
     * retry return without acting, and the next submitChoice builds a fresh dialog.
     */
    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
