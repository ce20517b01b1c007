/*
 * Extends the product list adapter for use in a horizontal strip. Items can be given a fixed
 * width. The first item shows a side panel with the total count. When the total is above the
 * limit, the item at the last shown slot gets a "view more" button. After setting these panels,
 * binding hands off to the base adapter to fill in the product data. The host should call
 * setCount, setLimit and setItemWidth before binding.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.onyizreload.w38s.R;

public class ProductHorizontalAdapter extends ProductListAdapter {
    /**
     * count is the total number of products and is shown on the first item. limit is how many
     * items the strip shows before offering "view more", and it defaults to 10.
     */
    private int count = 0, limit = 10;
    private LinearLayout.LayoutParams itemLayoutParams;

    /**
     * Hosts that set a click listener must use this subtype, because the "view more" click is sent
     * through onViewMoreClick.
     */
    public interface ItemClickListener extends OnProductActionListener {
        void onViewMoreClick(int position);
    }

    public ProductHorizontalAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Forwards the button's bound position to the host's onViewMoreClick. Because of the cast, the
     * stored listener must be an ItemClickListener.
     */
    private void dispatchItemClick(int position, View view) {
        ((ItemClickListener)getProductActionListener()).onViewMoreClick(position);
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Builds one LayoutParams object, which binding then applies to each item. Nothing is applied
     * until this has been called.
     */
    public void setItemWidth(int width) {
        this.itemLayoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(this.itemLayoutParams != null) {
            ProductViewHolder productHolder = (ProductViewHolder) holder;
            productHolder.itemLayout.setLayoutParams(this.itemLayoutParams);
        }

        // Every branch sets both panels' visibility, so recycled holders never keep a stale left
        // or right panel.
        if(position == 0) {
            ProductViewHolder productHolder = (ProductViewHolder) holder;
            productHolder.countText.setText(String.valueOf(this.count));
            productHolder.leftLayout.setVisibility(View.VISIBLE);
            productHolder.rightLayout.setVisibility(View.GONE);
        } else if(this.count > this.limit && position == this.limit - 1) {
            // last shown item carries the "view more" button
            ProductViewHolder productHolder = (ProductViewHolder) holder;
            productHolder.viewMoreButton.setColorFilter(Color.WHITE);
            productHolder.viewMoreButton.setOnClickListener(view -> dispatchItemClick(position, view));
            productHolder.rightLayout.setVisibility(View.VISIBLE);
            productHolder.leftLayout.setVisibility(View.GONE);
        } else {
            ProductViewHolder productHolder = (ProductViewHolder) holder;
            productHolder.leftLayout.setVisibility(View.GONE);
            productHolder.rightLayout.setVisibility(View.GONE);
        }

        // The base class binds the product content only after the panels are set.
        super.onBindViewHolder(holder, position);
    }

    /**
     * Stores the listener through the base class's own setter. That is where dispatchItemClick
     * reads it back from.
     */
    public void setItemClickListener(ItemClickListener listener) {
        super.setProductActionListener(listener);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.product_list_horizontal, parent, false);
        return new ProductViewHolder(view);
    }

    static class ProductViewHolder extends ProductGridViewHolder {
        LinearLayout leftLayout, rightLayout, itemLayout;
        TextView countText;
        FloatingActionButton viewMoreButton;

        ProductViewHolder(View itemView) {
            super(itemView);

            leftLayout = itemView.findViewById(R.id.leftLayout);
            countText = itemView.findViewById(R.id.count);
            itemLayout = itemView.findViewById(R.id.itemLayout);
            rightLayout = itemView.findViewById(R.id.rightLayout);
            viewMoreButton = itemView.findViewById(R.id.viewMore);
        }
    }
}
