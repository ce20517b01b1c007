/*
 * Builds a bottom sheet that shows a titled four-column grid of categories. The host builds it
 * through Builder. The dialog wires the sheet only once it is shown: the sheet's peek height is
 * set to the content height, and the category selection listener is attached. Choosing a category
 * closes the sheet and opens that category through MenuHandler.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.onyizreload.w38s.R;

import java.util.ArrayList;

import app.adapter.CategoryAdapter;
import app.settings2.CategoryItem;
import app.web.MenuHandler;

public class BottomSheetMenuDialog extends BottomSheetDialog {

    public static class Builder {
        private final Activity activity;
        private final String title;
        private final boolean circleIcon;
        private final ArrayList<CategoryItem> items;

        /**
         * The title must not be null, because it is checked with isEmpty. An empty title hides the
         * title view.
         */
        public Builder(Activity activity, String title, ArrayList<CategoryItem> items, boolean circleIcon) {
            this.activity = activity;
            this.title = title;
            this.items = items;
            this.circleIcon = circleIcon;
        }

        public BottomSheetMenuDialog build() {
            return new BottomSheetMenuDialog(this);
        }
    }

    private BottomSheetMenuDialog(Builder builder) {
        super(builder.activity);
        View view = View.inflate(builder.activity, R.layout.bottom_sheet_dialog_menu, null);

        if(!builder.title.isEmpty()) {
            TextView titleView = view.findViewById(R.id.title);
            titleView.setText(builder.title);
        } else
            view.findViewById(R.id.title).setVisibility(View.GONE);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // The builder's circleIcon flag is passed to the adapter and later to MenuHandler.
        CategoryAdapter adapter = new CategoryAdapter(builder.items, 0, builder.circleIcon, false);

        recyclerView.setLayoutManager(new GridLayoutManager(builder.activity, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        super.setContentView(view);
        // The show listener captures the inflated view, the adapter and the builder, so the sheet
        // can measure the content and handle selections.
        super.setOnShowListener(dialog -> BottomSheetMenuDialog.this.onDialogShow(view, adapter, builder, dialog));
    }

    private void onDialogShow(View view, CategoryAdapter adapter, Builder builder, DialogInterface dialogInterface) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
        FrameLayout sheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        // The peek height is set to the measured content height, so the sheet can open showing the
        // whole grid instead of a partial peek.
        if(sheet != null)
            BottomSheetBehavior.from(sheet).setPeekHeight(view.getHeight());

        adapter.setListener(new CategoryAdapter.OnCategoryActionListener() {
            @Override
            public void onCategorySelected(int position) {
                // The sheet closes before the chosen category is opened. The position indexes the
                // builder's own item list.
                dismiss();
                MenuHandler.openCategoryItem(builder.activity, builder.circleIcon, builder.items.get(position));
            }

            @Override
            public void onOtherSelected(int position) {
            }
        });

    }

    @Override
    public void show() {
        super.show();
    }
}
