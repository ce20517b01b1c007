/*
 * Shows a list of String arrays as label/value rows inflated from the share_list layout, with
 * index 0 in the first text view and index 1 in the second. Every row must have at least two
 * entries.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.onyizreload.w38s.R;

import java.util.ArrayList;

/**
 * Two-column label/value rows of a transaction; "{HARGA}" in a value is replaced by the formatted
 * price.
 */
public class DetailRowAdapter extends RecyclerView.Adapter<DetailRowAdapter.RowViewHolder> {

    /**
     * Held by reference, so changes the caller makes to this list show only after the matching
     * notify call.
     */
    private final ArrayList<String[]> rows;
    private final String price;

    static class RowViewHolder extends RecyclerView.ViewHolder {
        TextView label, value;

        public RowViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.text);
            value = itemView.findViewById(R.id.text2);
        }
    }

    public DetailRowAdapter(ArrayList<String[]> rows, String price) {
        this.rows = rows;
        this.price = price;
    }

    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.share_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
        holder.label.setText(rows.get(position)[0]);
        // The placeholder is replaced on each bind, so a value "Total {HARGA}" with price "Rp
        // 10.000" shows "Total Rp 10.000". The price must not be null, because String.replace
        // rejects a null replacement.
        holder.value.setText(rows.get(position)[1].replace("{HARGA}", price));
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
