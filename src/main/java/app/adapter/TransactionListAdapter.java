/*
 * Shows transaction entries as RecyclerView rows, appended one at a time through addTransaction.
 * Each row shows the user, or a guest marker for unregistered users, along with a phone number and
 * the date. The holder keeps the icon the layout started with, so a registered row can restore it
 * after the view was reused for a guest.
 */
package app.adapter;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.settings2.TransactionItem;

import com.onyizreload.w38s.R;

import java.util.ArrayList;

public class TransactionListAdapter extends RecyclerView.Adapter<TransactionListAdapter.TransactionViewHolder> {
    /**
     * Entries are only appended; nothing in the adapter removes or reorders them.
     */
    private final ArrayList<TransactionItem> transactions = new ArrayList<>();

    public void addTransaction(TransactionItem transaction) {
        transactions.add(transaction);
        // Only the new last row is announced, at index count minus one.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        final TransactionItem user = transactions.get(position);

        // Unregistered users get a black tint, a help icon and the guest label in place of a name;
        // registered users get the layout's own tint and icon back on a recycled row.
        if (!user.isRegistered()) {
            holder.container.setBackgroundTintList(ColorStateList.valueOf(
                    holder.container.getContext().getResources().getColor(R.color.black)));
            holder.iconImage.setImageDrawable(ContextCompat.getDrawable(holder.iconImage.getContext(), R.drawable.ic_help_outline_black_24dp));
            holder.userText.setText(holder.userText.getContext().getString(R.string.guest));
        } else {
            holder.container.setBackgroundTintList(null);
            holder.iconImage.setImageDrawable(holder.userIcon);
            holder.userText.setText(user.getUserName());
        }

        // An empty phone string falls back to the alternate phone.
        if (user.getPhone().isEmpty()) {
            holder.phoneText.setText(user.getAltPhone());
        } else {
            holder.phoneText.setText(user.getPhone());
        }

        holder.dateText.setText(user.getDate());
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_transactions_list, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    static class TransactionViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageView iconImage;
        TextView userText;
        TextView phoneText;
        TextView dateText;
        /**
         * The icon from the inflated layout, used to undo the guest icon on recycled rows.
         */
        Drawable userIcon;

        TransactionViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.left);
            iconImage = itemView.findViewById(R.id.icon);
            // Captured right after the lookup, before any bind has replaced it with the guest
            // icon.
            userIcon = iconImage.getDrawable();
            userText = itemView.findViewById(R.id.user);
            phoneText = itemView.findViewById(R.id.phoneNumber);
            dateText = itemView.findViewById(R.id.date);
        }
    }
}
