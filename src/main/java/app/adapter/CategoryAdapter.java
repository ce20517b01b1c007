/*
 * Binds a list of CategoryItem entries into RecyclerView rows, each with a Picasso-loaded image
 * and a name, and can end the list early with an "other" row that stands in for the remaining
 * items. The constructor settles otherIndex. getItemCount uses it to decide how many rows exist,
 * and onBindViewHolder uses it to decide which row becomes the "other" row. The isSubcategory flag
 * picks the row layout, the title weight and whether a chevron is looked up and shown. Taps on
 * either kind of row go to the OnCategoryActionListener given through setListener.
 */
package app.adapter;

import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.settings2.CategoryItem;

import com.onyizreload.w38s.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import app.util.RoundedCornersTransform;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private final ArrayList<CategoryItem> categories;
    /**
     * Position of the "other" row. A value of 0 means there is no "other" row, so index 0 can
     * never become one and getItemCount lists every category.
     */
    private final int otherIndex;
    private final boolean useCircleImage;
    private final boolean isSubcategory;
    /**
     * Called from the click handlers without a null check, so it has to be set before any row can
     * be tapped.
     */
    private OnCategoryActionListener listener;
    /**
     * Created from assets on the first bind and then reused for every later row.
     */
    private Typeface typeface;

    public interface OnCategoryActionListener {
        void onCategorySelected(int position);
        void onOtherSelected(int position);
    }

    public CategoryAdapter(ArrayList<CategoryItem> categories, int otherIndex, boolean useCircleImage, boolean isSubcategory) {
        this.categories = categories;
        // An index at or past the end would name a row that does not exist, so it falls back to 0,
        // which turns the "other" row off. For example, 12 with 10 categories becomes 0.
        if (otherIndex < categories.size()) {
            this.otherIndex = otherIndex;
        } else {
            this.otherIndex = 0;
        }
        this.useCircleImage = useCircleImage;
        this.isSubcategory = isSubcategory;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Subcategory rows use their own layout, and the holder looks up the chevron only in that
        // layout.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(isSubcategory ? R.layout.subcategory_listview : R.layout.home_list_item_product, parent, false);
        return new CategoryViewHolder(view, isSubcategory);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        // The adapter holds no Context of its own, so the font is built from the first holder's
        // context and assets, with the asset name taken from a string resource.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(holder.titleText.getContext().getAssets(),
                    holder.titleText.getContext().getString(R.string.font));
        }

        if (isSubcategory) {
            holder.titleText.setTypeface(typeface, Typeface.NORMAL);
            // The chevron appears when either the subtitle or the description is non-null.
            // Otherwise it is hidden again, because a recycled view may come from a row that
            // showed it.
            if (categories.get(position).getSubtitle() != null || categories.get(position).getDescription() != null) {
                holder.chevron.setVisibility(View.VISIBLE);
            } else {
                holder.chevron.setVisibility(View.GONE);
            }
        } else {
            holder.titleText.setTypeface(typeface, Typeface.BOLD);
        }

        // the item at otherIndex is the "other" entry that stands for the remaining categories
        if (otherIndex != 0 && position == otherIndex) {
            // The "other" row uses the circular image view with a fixed icon and a fixed title,
            // whatever useCircleImage says.
            holder.image.setVisibility(View.VISIBLE);
            holder.imageAlt.setVisibility(View.GONE);
            holder.image.setImageDrawable(ContextCompat.getDrawable(holder.image.getContext(), R.drawable.ic_more_horiz_black_24dp));
            holder.titleText.setText(R.string.other);

            // The lambda captures the bound position, so the listener receives the position this
            // row had when it was last bound.
            holder.itemView.setOnClickListener((view) -> onOtherClick(position, view));
        } else {
            RequestCreator requestBuilder;
            ImageView targetView;

            // Both views' visibility is set on every bind, because a recycled holder may have been
            // the "other" row, which shows the circular view.
            if (useCircleImage) {
                holder.image.setVisibility(View.VISIBLE);
                holder.imageAlt.setVisibility(View.GONE);
                targetView = holder.image;
            } else {
                holder.image.setVisibility(View.GONE);
                holder.imageAlt.setVisibility(View.VISIBLE);
                targetView = holder.imageAlt;
            }

            requestBuilder = Picasso.get().load(categories.get(position).getImage());
            requestBuilder.placeholder(R.drawable.image_default);
            requestBuilder.error(R.drawable.image_broken);

            // Only the square view gets the rounded-corner transform; the circular view draws its
            // own round shape.
            if (!useCircleImage) {
                requestBuilder.transform(new RoundedCornersTransform(15, 0));
            }
            requestBuilder.into(targetView);
            holder.titleText.setText(categories.get(position).getName());

            // View tooltips exist only from API 26, so older versions skip this step; the tooltip
            // repeats the title text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                holder.itemView.setTooltipText(holder.titleText.getText());
            }

            holder.itemView.setOnClickListener((view) -> onCategoryClick(position, view));
        }
    }

    private void onOtherClick(int position, View view) {
        listener.onOtherSelected(position);
    }

    private void onCategoryClick(final int position, View view) {
        listener.onCategorySelected(position);
    }

    public void setListener(OnCategoryActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (categories == null) {
            return 0;
        }

        if (otherIndex == 0) {
            return categories.size();
        }

        // With an "other" row, the list ends at it. For 10 categories and otherIndex 5, rows 0 to
        // 4 show categories, row 5 is "other", and items 5 to 9 get no row of their own.
        return otherIndex + 1;
    }

    /**
     * Holds one row's views. chevron stays null for non-subcategory layouts, and only the
     * subcategory branch of the bind touches it.
     */
    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        CircleImageView image;
        ImageView imageAlt;
        ImageView chevron;

        CategoryViewHolder(View itemView, boolean isSubcategory) {
            super(itemView);

            image = itemView.findViewById(R.id.imageView);
            imageAlt = itemView.findViewById(R.id.imageView2);
            titleText = itemView.findViewById(R.id.product);
            if (isSubcategory) {
                chevron = itemView.findViewById(R.id.chevron);
            }
        }
    }
}
