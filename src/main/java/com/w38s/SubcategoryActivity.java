/*
 * Shows category items passed in the intent, under a title, and opens the one the user taps
 * through MenuHandler. It reads title, categories, circle_icon, animation and type from the
 * extras. A type of "grid" gives a four-column grid; anything else gives a vertical list. Every
 * back path plays a right-slide transition, and one host gets an extra home button in the toolbar.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.onyizreload.w38s.R;

import java.util.ArrayList;

import app.adapter.CategoryAdapter;

import app.settings2.CategoryItem;

import app.web.MenuHandler;

public class SubcategoryActivity extends BaseActivity {

    /**
     * Deserialized from the intent and indexed by adapter positions in onCategorySelected.
     */
    ArrayList<CategoryItem> categories;
    boolean circleIcon;
    String animation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras close the activity before anything else runs.
        if (getIntent().getStringExtra("title") == null || getIntent().getSerializableExtra("categories") == null) { onBackPressed(); return; }

        categories = (ArrayList<CategoryItem>) getIntent().getSerializableExtra("categories");
        // Defaults to true, and is passed to both the adapter and MenuHandler.
        circleIcon = getIntent().getBooleanExtra("circle_icon", true);

        animation = getIntent().getStringExtra("animation");
        // Defaults to "none"; only "left" sets a custom enter transition.
        if (animation == null) animation = "none";

        if (animation.equals("left")) overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        this.setContentView(R.layout.subcategory_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));
        toolbar.setNavigationOnClickListener(this::onToolbarNavigate);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Replaces the listener set above; both end in onBackPressed.
            toolbar.setNavigationOnClickListener(this::onToolbarBack);
        }

        String type = getIntent().getStringExtra("type");
        // Vertical is false only when type is exactly "grid"; null or any other value gives a
        // list.
        boolean vertical = type != null && type.equals("grid") ? false : true;

        RecyclerView categoryRecyclerView = findViewById(R.id.recyclerView);
        CategoryAdapter categoryAdapter = new CategoryAdapter(categories, 0, circleIcon, vertical);
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        if (vertical == false){
            // Four items per row in grid mode.
            categoryRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        }
        else{
            categoryRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            categoryRecyclerView.setPadding(0, 0, 0,0);
        }

        categoryRecyclerView.setItemAnimator(new DefaultItemAnimator());
        categoryRecyclerView.setAdapter(categoryAdapter);

        categoryAdapter.setListener(new CategoryAdapter.OnCategoryActionListener(){
            @Override
            public void onCategorySelected(int position){
                // The position indexes the same categories list handed to the adapter.
                MenuHandler.openCategoryItem(SubcategoryActivity.this, circleIcon, categories.get(position));
            }

            @Override
            public void onOtherSelected(int position){
            }
        });
    }

    private void onToolbarBack(View v) {
        onBackPressed();
    }


    @Override
    public void onBackPressed() {
        // The right-slide transition is applied after super, for both toolbar and system back.
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    private void onToolbarNavigate(View v) {
        onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m){

        // The home button is added only when the configured host equals this value, and it is
        // always shown in the toolbar.
        if (appPreferences.getHost().equals("shop.example")){
            MenuItem home = m.add(R.string.home);
            home.setIcon(R.drawable.ic_baseline_home_24_w);
            home.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            home.setOnMenuItemClickListener(this::onHomeMenuClick);
        }

        return super.onCreateOptionsMenu(m);
    }

    private boolean onHomeMenuClick(MenuItem menuItem){

        // Opens home and closes this screen.
        startActivity(new Intent(context, HomeActivity.class));
        finish();


        return true;
    }


}
