/*
 * Shows a list of deposits as cards. Each card has an amount, a payment, a coloured status badge
 * and a date. Callers add items one at a time with addItem. Binding picks the badge background
 * from the item's state flags. Tapping a card opens DepositDetailsActivity for that deposit's id.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.onyizreload.w38s.R;
import com.w38s.DepositDetailsActivity;

import java.util.ArrayList;

import app.settings2.DepositItem;

public class DepositAdapter extends RecyclerView.Adapter<DepositAdapter.DepositViewHolder> {

    /**
     * Backing list for the rows; it only grows, through addItem.
     */
    private final ArrayList<DepositItem> items = new ArrayList<>();

    static class DepositViewHolder extends RecyclerView.ViewHolder {
        TextView amount, payment, status, date;
        MaterialCardView card;

        public DepositViewHolder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.materialCardView);
            amount = itemView.findViewById(R.id.amount);
            payment = itemView.findViewById(R.id.payment);
            status = itemView.findViewById(R.id.status);
            date = itemView.findViewById(R.id.date);
        }
    }

    /**
     * Appends the item and reports it at the new last index. With three items already present, the
     * list size becomes 4 and index 3 is reported.
     */
    public void addItem(DepositItem item) {
        this.items.add(item);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Uses the card's context to launch DepositDetailsActivity, passing the deposit id under the
     * "id" extra.
     */
    private static void openDepositDetails(@NonNull DepositViewHolder holder, DepositItem item, View view) {
        Intent intent = new Intent(holder.card.getContext(), DepositDetailsActivity.class);
        intent.putExtra("id", item.getId());
        holder.card.getContext().startActivity(intent);
    }

    @Override
    public void onBindViewHolder(@NonNull DepositViewHolder holder, int position) {
        DepositItem item = items.get(position);
        holder.amount.setText(item.getAmount());
        holder.payment.setText(item.getPayment());
        String status = item.getStatus();

        Context context = holder.status.getContext();
        // The state checks run in order and the first match wins: pending is warning, processing
        // is info, success is success, and failed or canceled is danger. An item with none of
        // these flags keeps the default background.
        int drawableId = R.drawable.bg_status_default;
        if(item.isPending())
            drawableId = R.drawable.bg_status_warning;
        else if(item.isProcessing())
            drawableId = R.drawable.bg_status_info;
        else if(item.isSuccess())
            drawableId = R.drawable.bg_status_success;
        else if(item.isFailed() || item.isCanceled())
            drawableId = R.drawable.bg_status_danger;
        holder.status.setBackground(ContextCompat.getDrawable(context, drawableId));

        // longer status labels get a wrapping badge with side padding
        if(status.length() > 2) {
            // The filter is installed before setText runs, so the label set below is cut to 20
            // characters. A 25-character status, for example, shows only its first 20.
            holder.status.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.status.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            Resources resources = holder.status.getResources();
            // The collapse_height dimension is reused as the horizontal padding on both sides of
            // the badge.
            int padding = resources.getDimensionPixelOffset(R.dimen.collapse_height);
            holder.status.setPadding(padding, 0, padding, 0);
        }
        holder.status.setText(status);

        holder.date.setText(item.getDate());

        // The listener captures this bind's item, so a recycled card opens the deposit it
        // currently shows.
        holder.card.setOnClickListener(view -> openDepositDetails(holder, item, view));
    }

    @NonNull
    @Override
    public DepositViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.deposit_list, parent,false);
        return new DepositViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
