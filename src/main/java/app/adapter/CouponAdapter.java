/*
 * Holds an append-only list of Coupon entries and shows each one as a padded TextView with the
 * name and description on two lines. Callers fill the list through addItem, which notifies only
 * the inserted row. They read a tapped coupon back through getItem, using the position the click
 * listener reports. Disabled coupons are drawn disabled and get no click handler, so only enabled
 * rows can report a tap.
 */
package app.adapter;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The coupons offered for an order, one row each (name and description); a tap on an enabled
 * coupon reports its position.
 */
public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.ViewHolder> {

    private final ArrayList<Coupon> items = new ArrayList<>();
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void addItem(Coupon coupon) {
        items.add(coupon);
        // The new coupon is always the last element, so its index is size minus one; for a third
        // coupon that is 2.
        notifyItemInserted(items.size() - 1);
    }

    public Coupon getItem(int position) {
        return items.get(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // setPadding takes raw pixels, so this padding does not scale with screen density.
        view.setPadding(32, 24, 32, 24);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Coupon coupon = items.get(position);
        // String concatenation shows a null name or description as the text "null".
        holder.text.setText(coupon.name + "\n" + coupon.description);
        holder.text.setEnabled(coupon.enabled);
        // Setting null on disabled rows clears any handler left on a recycled holder. The listener
        // is checked at bind time, so rows bound before setOnItemClickListener stay untappable
        // until they are rebound. The position is read when the row is tapped, not captured at
        // bind.
        holder.text.setOnClickListener(coupon.enabled && listener != null
                ? v -> listener.onItemClick(holder.getAdapterPosition()) : null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(TextView view) {
            super(view);
            text = view;
        }
    }

    /**
     * Chainable setters build a coupon; code and refId are carried for the caller but are not
     * shown in the row.
     */
    public static class Coupon {
        private String code;
        private String refId;
        private String name;
        private String description;
        private boolean enabled;

        public Coupon setCode(String code) {
            this.code = code;
            return this;
        }

        public Coupon setRefId(String refId) {
            this.refId = refId;
            return this;
        }

        public Coupon setName(String name) {
            this.name = name;
            return this;
        }

        public Coupon setDescription(String description) {
            this.description = description;
            return this;
        }

        public Coupon setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public String getCode() {
            return code;
        }

        public String getRefId() {
            return refId;
        }
    }
}
