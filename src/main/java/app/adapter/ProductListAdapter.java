/*
 * Shows Voucher products in a RecyclerView, either as expandable list rows or as cards that switch
 * between a grid and a list sub-layout, and filters them by title. Two lists are kept: allProducts
 * holds what was added and visibleProducts holds what is shown, and adapter positions refer to
 * visibleProducts. Both lists hold the same Voucher objects, so flags such as expanded or favorite
 * set through one are seen through the other. The view mode is read from AppPreferences in the
 * constructor and in setShowImages, and it applies to all rows at once through getItemViewType.
 * Buy and item taps go by position to an OnProductActionListener; favorite taps go to an
 * OnFavoriteToggleListener if one is set, and otherwise are written to the favorites table here.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.settings2.AppPreferences;
import app.settings2.Voucher;

import app.theme.ThemeColors;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.onyizreload.w38s.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import app.util.DatabaseHelper;
import app.util.RoundedCornersTransform;
import app.web.ToastHelper;

public class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Opened on the first favorite tap that has no favoriteListener, and opened again if it has
     * been closed since.
     */
    SQLiteDatabase database;
    private final Activity activity;
    /**
     * When set, favorite taps are handed to it, and the adapter neither changes the voucher nor
     * touches the database.
     */
    @Nullable
    private OnFavoriteToggleListener favoriteListener;
    private OnProductActionListener productActionListener;
    private final AppPreferences session;
    /**
     * Read only by list rows; grid cards ignore it.
     */
    private boolean showPriceLabel = false;
    private boolean showImages;

    /**
     * Set to "list" whenever images are hidden, and otherwise to the stored product layout. "list"
     * selects the list row holder, "grid" selects the card's grid sub-layout, and any other value
     * selects the card's list sub-layout.
     */
    private String viewMode;

    /**
     * Visible position of the row last expanded through toggleExpanded, or -1 when there is none.
     */
    int selectedPosition;

    public interface OnProductActionListener {
        void onItemClick(int position);
        void onBuyClick(int position);
    }

    /**
     * Built from the first measured grid card and then applied to every later grid card, so all
     * image areas share one height.
     */
    private LinearLayout.LayoutParams gridLayoutParams;

    /**
     * Everything added; it is rebuilt without duplicate voucher ids each time a filter runs.
     */
    private ArrayList<Voucher> allProducts = new ArrayList<>();

    /**
     * The rows on screen; each filter result replaces it.
     */
    private ArrayList<Voucher> visibleProducts = new ArrayList<>();

    /**
     * Views of an expandable list row. The expanded state lives in the Voucher, not in the holder.
     */
    public static class ProductListViewHolder extends RecyclerView.ViewHolder {
        ImageView productImage;
        TextView titleText;
        TextView priceText;
        TextView providerText;
        TextView discountText;
        RelativeLayout root;
        ImageButton expandButton;
        MaterialButton buyButton;
        MaterialButton favoriteButton;
        LinearLayout descriptionLayout;
        WebView descriptionWebView;
        LinearLayout detailsLayout;

        protected ProductListViewHolder() {
            super(null);
        }

        ProductListViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.root);
            productImage = itemView.findViewById(R.id.image);
            titleText = itemView.findViewById(R.id.title);
            priceText = itemView.findViewById(R.id.price);
            providerText = itemView.findViewById(R.id.provider);
            discountText = itemView.findViewById(R.id.discount);
            expandButton = itemView.findViewById(R.id.expand);
            favoriteButton = itemView.findViewById(R.id.favorite);
            buyButton = itemView.findViewById(R.id.buttonBuy);
            descriptionLayout = itemView.findViewById(R.id.descriptionLayout);
            detailsLayout = itemView.findViewById(R.id.details);
            descriptionWebView = itemView.findViewById(R.id.webView);
        }
    }

    /**
     * Collapses the previously expanded row if it is a different one, then flips the tapped row.
     * Example: with row 2 expanded, tapping row 5 collapses row 2, expands row 5 and sets
     * selectedPosition to 5. Tapping row 5 again skips the first step and just collapses it.
     */
    private void toggleExpanded(@NonNull ProductListViewHolder holder, View view) {
        // collapse the previously expanded row first
        if (selectedPosition >= 0 && selectedPosition != holder.getAdapterPosition() && holder.getAdapterPosition() <= getItemCount()- 1) {
            // selectedPosition can point past the end after removals or a filter, so a stale index
            // is caught instead of ending the tap.
            try {
                Voucher old = getProduct(selectedPosition);
                old.setExpanded(false);
                visibleProducts.set(selectedPosition, old);

                notifyItemChanged(selectedPosition);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        Voucher model = getProduct(holder.getAdapterPosition());
        selectedPosition = holder.getAdapterPosition();
        // The flag is set on the shared Voucher object, so it also holds in allProducts and
        // survives a later filter.
        model.setExpanded(!model.isExpanded());

        visibleProducts.set(holder.getAdapterPosition(), model);
        // Rebinding lets bindListRow apply the new state together with its animation.
        notifyItemChanged(holder.getAdapterPosition());

    }

    /**
     * One card type that contains both a grid and a list sub-layout; bindGridRow fills both sets
     * of views and shows one of them. priceText is looked up by the provider id and providerText
     * by the price id, and the binder writes the price into priceText.
     */
    public static class ProductGridViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView card;
        ImageView image;
        ImageView image2;
        ImageView shippingIcon;
        ImageView shippingIcon2;
        TextView voucherText;
        TextView priceText;
        TextView productText;
        TextView providerText;
        TextView voucherText2;
        TextView priceText2;
        TextView providerText2;
        MaterialButton buyButton;
        ImageButton buyButton2;
        MaterialButton buyButton3;
        TextView statusText;
        TextView statusText2;
        LinearLayout gridContainer;
        RelativeLayout listContainer;
        RelativeLayout imageLayout;
        Target imageTarget;

        ProductGridViewHolder(View itemView) {
            super(itemView);

            card = itemView.findViewById(R.id.materialCardView);
            gridContainer = itemView.findViewById(R.id.grid);
            listContainer = itemView.findViewById(R.id.list);

            imageLayout = itemView.findViewById(R.id.imageLayout);
            image = itemView.findViewById(R.id.image);
            image2 = itemView.findViewById(R.id.image2);
            shippingIcon = itemView.findViewById(R.id.shipping);
            shippingIcon2 = itemView.findViewById(R.id.shipping2);

            voucherText = itemView.findViewById(R.id.voucher);
            priceText = itemView.findViewById(R.id.provider);
            productText = itemView.findViewById(R.id.product);
            providerText = itemView.findViewById(R.id.price);

            voucherText2 = itemView.findViewById(R.id.voucher2);
            priceText2 = itemView.findViewById(R.id.provider2);
            providerText2 = itemView.findViewById(R.id.price2);

            buyButton = itemView.findViewById(R.id.buttonBuy);
            buyButton2 = itemView.findViewById(R.id.buttonBuy2);
            buyButton3 = itemView.findViewById(R.id.buttonBuy3);

            statusText = itemView.findViewById(R.id.status);
            statusText2 = itemView.findViewById(R.id.status2);
        }
    }

    /**
     * Preferences are read once here; a later change to the image setting takes effect only
     * through setShowImages.
     */
    public ProductListAdapter(Activity activity) {
        this.activity = activity;
        session = AppPreferences.getInstance(this.activity);
        this.showImages = session.isProductImageShown();
        viewMode = showImages ? session.getProductLayout() : "list";
        selectedPosition = -1;
    }

    /**
     * The expand arrow forwards to the root's click handler, so both go through toggleExpanded.
     */
    private static void triggerRootClick(@NonNull ProductListViewHolder holder, View view) {
        holder.root.performClick();
    }

    /**
     * Appends to both lists, so an unfiltered view stays in step with the full list. The voucher
     * takes its stored favorite state for the list row's favorite button.
     */
    public void addProduct(Voucher product) {
        product.setFavorite(session.isFavorite(product.getId()));
        allProducts.add(product);
        visibleProducts.add(product);
        // The new item is last in the visible list, so its index is the new count minus one.
        notifyItemInserted(getItemCount() - 1);
    }

    private void onBuyButtonClick(@NonNull ProductListViewHolder holder, View view) {
        // Reads the holder's position at tap time rather than the position it was bound at.
        productActionListener.onBuyClick(holder.getAdapterPosition());
    }

    public void bindListRow(@NonNull ProductListViewHolder holder, int position) {
        final Voucher voucher = visibleProducts.get(position);
        // The default image is set before the request, so a recycled row does not show the
        // previous voucher's picture while loading.
        if (showImages) {
            holder.productImage.setImageResource(R.drawable.image_default);
            holder.productImage.setVisibility(View.VISIBLE);
            RequestCreator requestBuilder;

            requestBuilder = Picasso.get().load(voucher.getImageUrl());
            requestBuilder.placeholder(R.drawable.image_default);
            requestBuilder.error(R.drawable.image_broken);
            requestBuilder.transform(new RoundedCornersTransform(8, 0));
            requestBuilder.into(holder.productImage);
        } else {
            holder.productImage.setVisibility(View.GONE);
        }

        holder.priceText.setText(voucher.getPriceStr());
        holder.priceText.setVisibility(showPriceLabel ? View.VISIBLE : View.GONE);

        holder.providerText.setText(voucher.getProviderName());
        // The arrow and the description are reset first, and the branch below then animates them
        // to the voucher's state, so every bind replays either slide_up or slide_down.
        holder.expandButton.setRotation(0);
        holder.descriptionLayout.setVisibility(View.GONE);

        // The description is looked up by product id and voucher id, and the details area is shown
        // only when that description is non-empty.
        String description = session.getVoucherDescription(voucher.getProductId(), voucher.getId());
        if (description != null && !description.isEmpty()) {
            // Tapped links in the description go to session.openLink and return true, so the
            // WebView itself does not navigate.
            holder.descriptionWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                    session.openLink(url);
                    return true;
                }
            });
            session.loadHtmlContent(activity, holder.descriptionWebView, description);
            holder.detailsLayout.setVisibility(View.VISIBLE);
        } else {
            holder.detailsLayout.setVisibility(View.GONE);
        }

        if (voucher.isExpanded()) {
            holder.titleText.setMaxLines(6);
            holder.expandButton.animate().rotation(180).setInterpolator(new AccelerateDecelerateInterpolator());
            holder.descriptionLayout.setVisibility(View.VISIBLE);
            holder.descriptionLayout.startAnimation(AnimationUtils.loadAnimation(holder.descriptionLayout.getContext(), R.anim.slide_up));

        } else {
            holder.titleText.setMaxLines(1);
            holder.expandButton.animate().rotation(0).setInterpolator(new AccelerateDecelerateInterpolator());
            holder.descriptionLayout.setVisibility(View.GONE);
            holder.descriptionLayout.startAnimation(AnimationUtils.loadAnimation(holder.descriptionLayout.getContext(), R.anim.slide_down));
        }

        holder.titleText.setText(voucher.getTitle());
        holder.root.setOnClickListener(view -> toggleExpanded(holder, view));
        holder.expandButton.setOnClickListener(view -> triggerRootClick(holder, view));
        holder.favoriteButton.setIconResource(voucher.isFavorite() ? R.drawable.ic_favorite_primary_24dp : R.drawable.ic_favorite_border_black_24dp);

        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener, the caller owns the favorite state. Without one, the adapter
                // flips it and stores it in the favorites table.
                if (favoriteListener != null) {
                    favoriteListener.onFavoriteToggle(holder.getAdapterPosition());
                } else {
                    if (database == null || !database.isOpen()) {
                        DatabaseHelper dbHelper = new DatabaseHelper(activity);
                        database = dbHelper.getReadableDatabase();
                    }

                    // The voucher is fetched again at the holder's current position, which can
                    // differ from the bound one if rows have moved since the bind.
                    Voucher voucher = getProduct(holder.getAdapterPosition());
                    if (voucher.isFavorite()) {
                        voucher.setFavorite(false);
                        // Removing deletes every favorites row with this voucher id; adding stores
                        // the product, provider and voucher ids.
                        database.delete("favorites", "voucher_id=" + voucher.getId(), null);
                        ToastHelper.makeCustomToast(activity, activity.getResources().getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
                    } else {
                        voucher.setFavorite(true);
                        ContentValues values = new ContentValues();
                        values.put("product_id", voucher.getProductId());
                        values.put("provider_id", voucher.getProviderId());
                        values.put("voucher_id", voucher.getId());

                        database.insert("favorites", null, values);
                        ToastHelper.makeCustomToast(activity, activity.getResources().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
                    }

                    visibleProducts.set(holder.getAdapterPosition(), voucher);
                    // allProducts can hold other Voucher objects with the same id, because
                    // duplicates are dropped only when a filter runs, so each of them is updated
                    // too. The rebind then swaps the heart icon.
                    updateFavoriteState(voucher.getId(), voucher.isFavorite());
                    notifyItemChanged(holder.getAdapterPosition());
                }
            }
        });

        // Status 1 gets the normal colors and an enabled buy button. Any other status greys the
        // title and provider, shows discountText and disables buying.
        if (voucher.getStatus() == 1) {
            holder.discountText.setVisibility(View.GONE);
            holder.buyButton.setEnabled(true);
            holder.providerText.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
            holder.titleText.setTextColor(ThemeColors.getThemeColor(activity, R.attr.colorOnSurface, Color.BLACK));
        } else {
            holder.discountText.setVisibility(View.VISIBLE);
            holder.buyButton.setEnabled(false);
            holder.providerText.setTextColor(Color.parseColor("#888888"));
            holder.titleText.setTextColor(Color.parseColor("#888888"));
        }

        // The label is chosen by product id prefix first and then by lowercased title prefix, so
        // titles starting "Cek" and "CEK" both match. Anything else gets R.string.buy.
        if (voucher.getProductId().startsWith("rental") || voucher.getProductId().startsWith("sewa")) {
            holder.buyButton.setText(R.string.rent);
        } else if (voucher.getProductId().startsWith("donasi")) {
            holder.buyButton.setText(R.string.donation);
        } else {
            if (voucher.getTitle().toLowerCase().startsWith("cek")) {
                holder.buyButton.setText(R.string.cek);
            } else if (voucher.getTitle().toLowerCase().startsWith("bayar")) {
                holder.buyButton.setText(R.string.bayar);
            } else {
                holder.buyButton.setText(R.string.buy);
            }
        }

        holder.buyButton.setOnClickListener(view -> onBuyButtonClick(holder, view));
    }

    /**
     * Linear scan that sets the flag on every entry with a matching id, not just the first one.
     */
    private void updateFavoriteState(int voucherId, boolean isFavorite) {
        for (int i = 0; i < allProducts.size(); i++) {
            Voucher product = allProducts.get(i);
            if (allProducts.get(i).getId() == voucherId) {
                product.setFavorite(isFavorite);
                allProducts.set(i, product);
            }
        }
    }

    /**
     * The position is in the visible list; past its end, ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public Voucher getProduct(int position) {
        return visibleProducts.get(position);
    }

    public void bindGridRow(@NonNull ProductGridViewHolder holder, final int position) {
        final Voucher voucher = visibleProducts.get(position);

        // "grid" shows the grid sub-layout with square image areas; any other mode that reaches
        // this binder shows the list sub-layout.
        if (viewMode.equals("grid")) {
            if (gridLayoutParams == null) {
                // the width is only known after layout
                holder.card.post(() -> setGridItemWidth(holder));
            } else {
                // Later grid cards reuse the params measured from the first card, without waiting
                // for a layout pass.
                holder.imageLayout.setLayoutParams(gridLayoutParams);
            }

            holder.gridContainer.setVisibility(View.VISIBLE);
            holder.listContainer.setVisibility(View.GONE);
        } else {
            holder.listContainer.setVisibility(View.VISIBLE);
            holder.gridContainer.setVisibility(View.GONE);
        }

        // Only voucherText and providerText change color here; the second set of texts keeps its
        // layout colors.
        if (voucher.getStatus() == 1) {
            holder.statusText.setVisibility(View.GONE);
            holder.statusText2.setVisibility(View.GONE);
            holder.voucherText.setTextColor(activity.getResources().getColor(R.color.dark));
            holder.providerText.setTextColor(activity.getResources().getColor(R.color.dark));
        } else {
            holder.statusText.setBackgroundResource(R.drawable.bg_status_close_label);
            holder.statusText2.setBackgroundResource(R.drawable.bg_status_close_label2);
            holder.statusText.setText(R.string.gg);
            holder.statusText2.setText(R.string.gg);
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText2.setVisibility(View.VISIBLE);
            holder.voucherText.setTextColor(Color.parseColor("#bbbbbb"));
            holder.providerText.setTextColor(Color.parseColor("#bbbbbb"));
        }

        // Same label rules as the list row, shared by the main button and the button used when
        // images are hidden.
        int buyText;
        if (voucher.getProductId().startsWith("rental") || voucher.getProductId().startsWith("sewa")) {
            buyText = R.string.rent;
        } else if (voucher.getProductId().startsWith("donasi")) {
            buyText = R.string.donation;
        } else if (voucher.getTitle().toLowerCase().startsWith("cek")) {
            buyText = R.string.cek;
        } else if (voucher.getTitle().toLowerCase().startsWith("bayar")) {
            buyText = R.string.bayar;
        } else {
            buyText = R.string.buy;
        }
        
        holder.buyButton.setText(buyText);
        holder.buyButton3.setText(buyText);

        if (showImages) {
            // Both images are reset to the default first, because the target fills them only once
            // the download ends.
            holder.image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.image_default));
            holder.image2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.image_default));
            holder.image.setVisibility(View.VISIBLE);
            holder.image2.setVisibility(View.VISIBLE);
            String imageUrl = voucher.getImageUrl();
            // A custom Target is used so one download fills both image views, one in each
            // container. Picasso holds a Target only weakly, so the holder keeps this one until its
            // next bind.
            Picasso.get()
                    .load(imageUrl)
                    .into(holder.imageTarget = new Target() {
                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            holder.image.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.image_broken));
                            holder.image2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.image_broken));
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            holder.image.setImageBitmap(bitmap);
                            holder.image2.setImageBitmap(bitmap);
                        }
                    });

            // With images, buyButton2 is the extra buy control and buyButton3 is hidden; without
            // images, buyButton3 takes its place. Either one is shown only for status 1.
            if (voucher.getStatus() == 1) {
                holder.buyButton2.setVisibility(View.VISIBLE);
            } else {
                holder.buyButton2.setVisibility(View.GONE);
            }
            holder.buyButton3.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.GONE);
            holder.image2.setVisibility(View.GONE);
            holder.buyButton2.setVisibility(View.GONE);
            if (voucher.getStatus() == 1) {
                holder.buyButton3.setVisibility(View.VISIBLE);
            } else {
                holder.buyButton3.setVisibility(View.GONE);
            }
        }


        // Voucher titles get up to five lines when the session host equals this value; for other
        // hosts the layout's own limit applies.
        if (session.getHost().equals("partner.example")) {
            holder.voucherText.setMaxLines(5);
            holder.voucherText2.setMaxLines(5);
        }

        holder.priceText.setText(voucher.getPriceStr());
        // The product name comes from session.findProduct, looked up by the voucher's product id.
        holder.productText.setText(session.findProduct(voucher.getProductId()).getName());
        holder.voucherText.setText(voucher.getTitle());
        holder.providerText.setText(voucher.getProviderName());
        holder.priceText2.setText(voucher.getPriceStr());
        holder.voucherText2.setText(voucher.getTitle());
        holder.providerText2.setText(voucher.getProviderName());

        // Any nonzero shipping type shows the shipping icon in both sub-layouts.
        if (voucher.getShippingType() != 0) {
            holder.shippingIcon.setVisibility(View.VISIBLE);
            holder.shippingIcon2.setVisibility(View.VISIBLE);
        } else {
            holder.shippingIcon.setVisibility(View.GONE);
            holder.shippingIcon2.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Tooltips exist from API 26; the card's tooltip carries the full title, which the
            // text views may cut to fewer lines.
            holder.card.setTooltipText(voucher.getTitle());
        }

        // Handlers are attached only if productActionListener is already set when the card binds,
        // so setting it later needs a rebind. Cards with a status other than 1 have their handlers
        // removed, so a recycled card does not keep its old ones.
        if (productActionListener != null) {
            if (voucher.getStatus() == 1) {
                // The card and the buttons read the holder's current position when tapped, since
                // an insert above shifts the row without rebinding it.
                holder.card.setOnClickListener(view -> onImageClick(holder.getAdapterPosition(), view));
                holder.buyButton.setOnClickListener(view -> onPrimaryButtonClick(holder, view));
                holder.buyButton2.setOnClickListener(view -> onSecondaryButtonClick(holder, view));
                holder.buyButton3.setOnClickListener(view -> onTertiaryButtonClick(holder, view));
            } else {
                holder.card.setOnClickListener(null);
                holder.buyButton.setOnClickListener(null);
                holder.buyButton2.setOnClickListener(null);
                holder.buyButton3.setOnClickListener(null);
            }
        }
    }

    // makes the image area as tall as it is wide
    private void setGridItemWidth(@NonNull ProductGridViewHolder holder) {
        // The height is the image area's width as laid out by the time the posted call runs, and
        // the params are cached for all later cards.
        gridLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                holder.imageLayout.getWidth());
        holder.imageLayout.setLayoutParams(gridLayoutParams);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        // View type 1 is the expandable list row; type 0 is the card holder used for every other
        // mode.
        if (viewType == 1) return new ProductListViewHolder(layoutInflater.inflate(R.layout.product_list_item, viewGroup, false));
        return new ProductGridViewHolder(layoutInflater.inflate(R.layout.product_list, viewGroup, false));
    }

    private void onImageClick(int position, View view) {
        productActionListener.onItemClick(position);
    }

    private void onPrimaryButtonClick(@NonNull ProductGridViewHolder holder, View view) {
        productActionListener.onBuyClick(holder.getAdapterPosition());
    }

    private void onSecondaryButtonClick(@NonNull ProductGridViewHolder holder, View view) {
        productActionListener.onBuyClick(holder.getAdapterPosition());
    }

    private void onTertiaryButtonClick(@NonNull ProductGridViewHolder holder, View view) {
        productActionListener.onBuyClick(holder.getAdapterPosition());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's class, fixed by its view type, decides which binder runs.
        if (holder instanceof ProductListViewHolder) {
            bindListRow((ProductListViewHolder) holder, position);
        } else {
            bindGridRow((ProductGridViewHolder) holder, position);
        }
    }

    /** The list mode (images hidden, or the "list" product layout) takes the list row. */
    @Override
    public int getItemViewType(int position) {
        // All rows get the same type because viewMode is adapter-wide. After setShowImages changes
        // the mode, notifyDataSetChanged makes the RecyclerView use holders of the new type.
        return viewMode.equals("list") ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return visibleProducts.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Filter runs this on a worker thread, and it rebuilds allProducts there before
            // matching.
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList<Voucher> filteredList = new ArrayList<>();
                String charString = charSequence.toString();

                ArrayList<Voucher> distinctVouchers = new ArrayList<>();
                List<String> seenIds = new ArrayList<>();

                // drop vouchers with a repeated voucher id before filtering
                for (int i = 0; i < allProducts.size(); i++) {
                    // The first voucher with each id is kept, so ids 7, 9, 7 become 7, 9. The ids
                    // are compared as strings in seenIds.
                    if (!seenIds.contains(String.valueOf(allProducts.get(i).getId()))) {
                        seenIds.add(String.valueOf(allProducts.get(i).getId()));
                        distinctVouchers.add(allProducts.get(i));
                    }
                }

                // The deduplicated list replaces the full list itself, so later adds, inserts and
                // removals work on it.
                allProducts = distinctVouchers;
                // An empty query returns a copy, so visibleProducts never becomes allProducts.
                if (charString.isEmpty()) {
                    filteredList = new ArrayList<>(allProducts);
                } else {
                    for (Voucher voucher : allProducts) {
                        // Case-insensitive substring match on the title: the query "gold" keeps
                        // both "Gold Pass" and "Rose gold".
                        if (voucher.getTitle().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(voucher);
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredList;
                return filterResults;
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The whole visible list is swapped, so every row is redrawn.
                visibleProducts = (ArrayList<Voucher>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * The voucher at this visible position is removed from both lists; the full list finds it by
     * identity, since a filter makes the two lists' positions differ.
     */
    public void removeProduct(int position) {
        // remove returns the Voucher, which is then removed from the full list as well.
        Voucher removed = visibleProducts.remove(position);
        try {
            allProducts.remove(removed);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        notifyItemRemoved(position);
        // Rows after the removed one are rebound, so their contents match their new positions.
        notifyItemRangeChanged(position, visibleProducts.size());
    }

    public void insertProduct(int position, Voucher voucher) {
        // The voucher goes into the visible list first, so position + 1 now names the voucher that
        // follows it.
        visibleProducts.add(position, voucher);
        // Example: with visible [A, B, C] and full [A, X, B, C], inserting V at 1 gives visible
        // [A, V, B, C]. B is at index 2 in the full list, so the full list becomes [A, X, V, B,
        // C]. At the end of the visible list, V is appended to the full list. If the following
        // voucher is missing from the full list, indexOf gives -1, which Math.max turns into 0.
        try {
            // In the full list it goes before the voucher that now follows it on screen.
            allProducts.add(position + 1 < visibleProducts.size() ? Math.max(0, allProducts.indexOf(visibleProducts.get(position + 1))) : allProducts.size(), voucher);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        notifyItemInserted(position);
    }

    /**
     * Once a listener is set, list rows stop writing the favorites table themselves.
     */
    public void setFavoriteListener(OnFavoriteToggleListener listener) {
        this.favoriteListener = listener;
    }

    public interface OnFavoriteToggleListener {
        void onFavoriteToggle(int position);
    }

    public void setProductActionListener(OnProductActionListener listener) {
        this.productActionListener = listener;
    }

    /**
     * Takes effect on list rows at their next bind; nothing is redrawn here.
     */
    public void setShowPriceLabel(boolean showPriceLabel) {
        this.showPriceLabel = showPriceLabel;
    }

    public OnProductActionListener getProductActionListener() {
        return productActionListener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setShowImages(boolean showImages) {
        // The mode is recomputed from the stored layout on each call, so a layout changed in
        // preferences also takes effect here.
        viewMode = showImages ? session.getProductLayout() : "list";
        this.showImages = showImages;
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void clearProducts() {
        // When both lists are already empty nothing is notified, but the selection is still reset.
        // The full list is checked too, since a filter may show no rows while it still holds some.
        if (getItemCount() != 0 || !allProducts.isEmpty()) {
            allProducts.clear();
            visibleProducts.clear();
            notifyDataSetChanged();
        }
        // Positions no longer apply after a clear, so no row counts as expanded.
        selectedPosition = -1;
    }
}
