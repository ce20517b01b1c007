/*
 * Shows the user's transactions in a tab pager with one TransactionsFragment per status code
 * ("all", "ok", "ip", "wp", "cl"), and every tab shares one SearchFilter built from the launching
 * intent's extras. A bottom-sheet search dialog edits that filter through text watchers and
 * calendar pickers. Applying or resetting the filter writes the values back into the intent as
 * extras and restarts the activity, so the filter survives only through the intent. The options
 * menu holds a search action, whose badge shows while a filter field is set, and an optional
 * product-image toggle that also restarts the activity.
 */
package com.w38s;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.onyizreload.w38s.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import app.adapter.TabFragmentAdapter;

import app.dialog.ThemedAlertBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import settings.TransactionsFragment;

import app.settings2.CategoryItem;
import settings2.SearchFilter;

import app.web.MenuHandler;
import app.web.ToastHelper;

public class TransactionsActivity extends BaseActivity
{
    /**
     * Products loaded from preferences that feed the product dropdown; the dropdown puts an "all"
     * entry first, so dropdown position p maps to index p-1 here.
     */
    ArrayList<CategoryItem> filterList;
    SearchFilter filter;
    /**
     * These extra names are repeated as string literals in the FilterTextWatcher keys in
     * initSearchDialog, so renaming one means changing both.
     */
    final String keyExtra     = "s_key";
    final String nameExtra    = "s_name";
    final String sidExtra     = "s_sid";
    final String fromDateExtra= "s_from_date";
    final String toDateExtra  = "s_to_date";

    /**
     * Parses a "dd-MM-yyyy" string in the current configuration locale and returns epoch millis,
     * or 0 when parsing fails. Callers treat 0 as "no date", which covers an empty filter field.
     */
    private long parseDate(String dateStr)
    {
        DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
        long timeInMillis = 0;
        try
        {
            Date date = formatter.parse(dateStr);
            timeInMillis = Objects.requireNonNull(date).getTime();
        }
        catch (ParseException ignored) {}

        return timeInMillis;
    }

    private void onBackClick(View v)
    {
        onBackPressed();
    }

    /**
     * Receives responses from the "all" tab's fragment; when the JSON has success true, the cached
     * "custom_bottom_menu" preference is removed. Malformed JSON is only logged.
     */
    private void onMenuResponse(BottomNavigationView navigation, String response)
    {
        try
        {
            JSONObject res = new JSONObject(response);
            if (!res.getBoolean("success")) return;
            appPreferences.getPrefs().edit().remove("custom_bottom_menu").apply();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private static void setTabTitle(TabFragmentAdapter tabAdapter, TabLayout.Tab tab, int position)
    {
        tab.setText(tabAdapter.getTitle(position));
    }

    private void onSearchClick(View view)
    {
        showSearchDialog();
    }

    /**
     * Saves the setting, then relaunches this activity's own intent and finishes, so the menu and
     * fragments are rebuilt with the new setting. The filter extras ride along unchanged; the
     * empty "animation" extra is set the same way in every relaunch here.
     */
    private boolean onHideImagesClick(MenuItem item)
    {
        appPreferences.saveShowProductImage(false);
        ToastHelper.makeCustomToast(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.TYPE_INFO).show();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        startActivity(intent);
        finish();
        return true;
    }

    private boolean onShowImagesClick(MenuItem item)
    {
        appPreferences.saveShowProductImage(true);
        ToastHelper.makeCustomToast(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.TYPE_INFO).show();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * Runs from the dialog's show listener, so searchLayout is already measured and its height can
     * be used as the peek height, letting the sheet open showing the whole form.
     */
    private void initSearchDialog(View searchLayout, DialogInterface dialogInterface)
    {
        FrameLayout bottomSheet = ((BottomSheetDialog)dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null)
        {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(searchLayout.getHeight());
        }

        AutoCompleteTextView productField = searchLayout.findViewById(R.id.sProduk);
        TextInputEditText numberField = searchLayout.findViewById(R.id.sNomor);
        TextInputEditText fromDateField = searchLayout.findViewById(R.id.sDate1);
        TextInputEditText toDateField = searchLayout.findViewById(R.id.sDate2);
        // The number field's TextInputLayout sits two parents above the edit text; its end icon
        // clears the field and hides the keyboard.
        TextInputLayout numberLayout = (TextInputLayout) numberField.getParent().getParent();
        numberLayout.setEndIconOnClickListener(v -> clearField(numberField, v));

        // Fields are prefilled before the text watchers are attached further down, so prefilling
        // does not write back into the filter.
        productField.setText(filter.getName());
        numberField.setText(filter.getSid());
        fromDateField.setText(filter.getFromDate());
        toDateField.setText(filter.getToDate());

        // With no products the dropdown is not built, and its whole row (three parents up) is
        // hidden.
        if (filterList.size() != 0)
        {
            // The array is one longer than the list; for 3 products it holds 4 entries, with the
            // "all" label at index 0.
            String[] values = new String[filterList.size()+1];
            values[0] = getString(R.string.__all__);
            for (int i = 0; i < filterList.size(); i++) values[i+1] = filterList.get(i).getName();

            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, values);
            productField.setAdapter(adapter);
            productField.setOnItemClickListener(this::onProductSelected);
        }
        else
        {
            LinearLayout linearLayout = (LinearLayout) productField.getParent().getParent().getParent();
            linearLayout.setVisibility(View.GONE);
        }

        // Each date field opens a calendar on click; the label passed in also tells the listener
        // whether it is the from or to field.
        fromDateField.setOnClickListener(new DatePickerClickListener(fromDateField, getResources().getString(R.string.from_date)));
        toDateField.setOnClickListener(new DatePickerClickListener(toDateField, getResources().getString(R.string.to_date)));

        View searchButton = searchLayout.findViewById(R.id.sButton1);
        searchButton.setOnClickListener(v -> onApplyFilter(dialogInterface, v));

        View resetButton = searchLayout.findViewById(R.id.sButton2);
        resetButton.setOnClickListener(v -> onResetFilter(dialogInterface, v));

        productField.addTextChangedListener(new FilterTextWatcher("s_name"));
        numberField.addTextChangedListener(new FilterTextWatcher("s_sid"));
        fromDateField.addTextChangedListener(new FilterTextWatcher("s_from_date"));
        toDateField.addTextChangedListener(new FilterTextWatcher("s_to_date"));
    }

    private void clearField(TextInputEditText field, View v)
    {
        clearTextInput(field);
        hideKeyboard();
    }

    /**
     * Position 0 ("all") clears the key; any other position takes the id of
     * filterList[position-1], e.g. position 2 uses the second product. The name is set separately
     * by the text watcher.
     */
    private void onProductSelected(AdapterView parent, View view, int position, long id)
    {
        filter.setKey(position == 0 ? "":filterList.get(position-1).getId());
    }

    /**
     * Copies every filter field into the current intent's extras and restarts the activity, and
     * onCreate rebuilds the filter from them.
     */
    private void onApplyFilter(DialogInterface dialogInterface, View view)
    {
        dialogInterface.dismiss();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra(keyExtra, filter.getKey());
        intent.putExtra(nameExtra, filter.getName());
        intent.putExtra(sidExtra, filter.getSid());
        intent.putExtra(fromDateExtra, filter.getFromDate());
        intent.putExtra(toDateExtra, filter.getToDate());
        startActivity(intent);
        finish();
    }

    /**
     * Same restart as applying a filter, but with every filter extra set to an empty string.
     */
    private void onResetFilter(DialogInterface dialogInterface, View view)
    {
        dialogInterface.dismiss();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra(keyExtra, "");
        intent.putExtra(nameExtra, "");
        intent.putExtra(sidExtra, "");
        intent.putExtra(fromDateExtra, "");
        intent.putExtra(toDateExtra, "");
        startActivity(intent);
        finish();
    }

    /**
     * A new sheet and layout are inflated on each call, so every field setup happens again in
     * initSearchDialog when the sheet is shown.
     */
    private void showSearchDialog()
    {
        View searchLayout = View.inflate(context, R.layout.transactions_search_dialog, null);
        TextView title = searchLayout.findViewById(R.id.title);
        title.setText(R.string.search);

        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(searchLayout);
        dialog.setOnShowListener(dialogInterface -> initSearchDialog(searchLayout, dialogInterface));
        dialog.show();
    }

    public void menuClickListener(MenuItem menuItem)
    {
        MenuHandler.handleMenuItem(context, menuItem);
    }

    @Override
    public void onBackPressed()
    {
        // The transition animation is disabled here and in onCreate so that restarts and exits
        // happen without visible animation.
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactions_activity);

        // Both username and token must be present; otherwise the user is sent to LoginActivity,
        // and the return skips the rest of the setup.
        if (appPreferences.getUsername().isEmpty() || appPreferences.getToken().isEmpty())
        {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        overridePendingTransition(0, 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        filterList = appPreferences.getProducts();

        // The filter is rebuilt from extras on every creation, which is how the search dialog
        // passes its result across a restart.
        filter = new SearchFilter();
        filter.setKey(getIntent().getStringExtra(keyExtra));
        filter.setName(getIntent().getStringExtra(nameExtra));
        filter.setSid(getIntent().getStringExtra(sidExtra));
        filter.setFromDate(getIntent().getStringExtra(fromDateExtra));
        filter.setToDate(getIntent().getStringExtra(toDateExtra));

        BottomNavigationView navigation = findViewById(R.id.navigation_bottom);
        // When the bottom menu is shown, the transactions item is checked and each item is set up;
        // when the config hides it, the toolbar gets an up arrow that goes back, and the container
        // padding is cleared.
        if (!((boolean)appPreferences.getConfigValue("hide_bottom_menu", false)))
        {
            Menu menu = navigation.getMenu();
            MenuItem menuPesanan = menu.findItem(R.id.navb_transaksi);
            menuPesanan.setChecked(true);

            for (int i = 0; i < menu.size(); i++)
            {
                MenuItem menuItem = menu.getItem(i);
                setupMenuItem(menuItem);
            }
        }
        else
        {
            toolbar.setNavigationOnClickListener(this::onBackClick);
            if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            findViewById(R.id.constraint).setPadding(0,0,0,0);
            navigation.setVisibility(View.GONE);
        }

        ViewPager2 viewPager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabs);

        TabFragmentAdapter tabAdapter = new TabFragmentAdapter(getSupportFragmentManager(), getLifecycle());
        // Only the "all" tab gets a response callback; the other tabs receive null.
        tabAdapter.addFragment(new TransactionsFragment("all", filter, response -> onMenuResponse(navigation, response)), getString(R.string.all));
        tabAdapter.addFragment(new TransactionsFragment("ok", filter, null), getString(R.string.status_ok));
        tabAdapter.addFragment(new TransactionsFragment("ip", filter, null), getString(R.string.status_ip));
        tabAdapter.addFragment(new TransactionsFragment("wp", filter, null), getString(R.string.status_wp));
        tabAdapter.addFragment(new TransactionsFragment("cl", filter, null), getString(R.string.status_cl));

        viewPager.setAdapter(tabAdapter);
        // Tab titles come from the adapter by position, in the order the fragments were added.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> setTabTitle(tabAdapter, tab, position)).attach();

        // The first child of the TabLayout holds one view per tab, which exist once the mediator
        // is attached. Each TextView inside one is set to the app typeface in bold.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabCount = vg.getChildCount();
        for (int j = 0; j < tabCount; j++)
        {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++)
            {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) ((TextView) tabViewChild).setTypeface(getAppTypeface(), Typeface.BOLD);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The search item uses a custom action view, so clicks are handled by the view's listener
        // rather than the menu callback.
        MenuItem searchItem = menu.add(R.string.search);
        searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        View view = View.inflate(context, R.layout.search_menu_item, null);

        // No active filter: hide the badge
        if (
                filter.getName().isEmpty() &&
                        filter.getSid().isEmpty() &&
                        filter.getFromDate().isEmpty() &&
                        filter.getToDate().isEmpty()
        )
        {
            view.findViewById(R.id.badge).setVisibility(View.GONE);
        }
        searchItem.setActionView(view);
        view.setOnClickListener(this::onSearchClick);

        // The image toggle appears only when its button is enabled, and it offers the opposite of
        // the current state: hide while images show, show while hidden.
        if (appPreferences.isProductImageButtonShown())
        {
            MenuItem imageItem;
            if (appPreferences.isProductImageShown())
            {
                imageItem = menu.add(getString(R.string.hide_images));
                imageItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                imageItem.setOnMenuItemClickListener(this::onHideImagesClick);
            }
            else
            {
                imageItem = menu.add(getString(R.string.show_images));
                imageItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                imageItem.setOnMenuItemClickListener(this::onShowImagesClick);
            }
        }

        return true;
    }

    /**
     * Mirrors each edit into the shared filter by key. Text equal to the "all" label becomes an
     * empty name, so picking "all" clears the name while onProductSelected clears the key.
     * Unmatched keys are ignored.
     */
    class FilterTextWatcher implements TextWatcher
    {
        String key;
        FilterTextWatcher(String key)
        {
            this.key = key;
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            switch (key)
            {
                case "s_name": if (s.toString().equals(getResources().getString(R.string.__all__))) filter.setName("");
                               else filter.setName(s.toString()); break;
                case "s_from_date": filter.setFromDate(s.toString()); break;
                case "s_to_date": filter.setToDate(s.toString()); break;
                case "s_sid": filter.setSid(s.toString()); break;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }
    }

    class DatePickerClickListener implements View.OnClickListener
    {
        TextInputEditText target;
        String label;

        DatePickerClickListener(TextInputEditText target, String label)
        {
            this.target = target;
            this.label = label;
        }

        /**
         * CalendarView months are zero-based, so one is added, and day and month are zero-padded;
         * day 7 at month index 2 gives "07-03-" plus the year. Setting the text fires the field's
         * watcher, which updates the filter.
         */
        private void onDateSet(DialogInterface dialogInterface, CalendarView calendarView, int year, int month, int dayOfMonth)
        {
            String day = String.valueOf(dayOfMonth);
            String mnth = String.valueOf(month+1);

            day = day.length() == 1 ? "0"+day:day;
            mnth= mnth.length()== 1 ? "0"+mnth:mnth;

            String y = String.valueOf(year);
            String date = day+"-"+mnth+"-"+y;
            target.setText(date);
            dialogInterface.dismiss();
        }

        /**
         * The date-change listener is set only once the dialog is showing, so the first date
         * tapped fills the field and closes the dialog.
         */
        private void setDateListener(CalendarView calendarView, DialogInterface dialogInterface)
        {
            calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
                onDateSet(dialogInterface, view, year, month, dayOfMonth);
            });
        }

        @Override
        public void onClick(View v)
        {
            CalendarView calendarView = new CalendarView(context);
            long date;
            // The maximum date is now, so future dates cannot be chosen.
            calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());
            if (label.equals(getResources().getString(R.string.from_date)))
            {
                if (!filter.getFromDate().isEmpty())
                {
                    date = parseDate(filter.getFromDate());
                    if (date != 0) calendarView.setDate(date);
                }
            }
            else
            {
                // For the to-date, a parseable from-date becomes the minimum, so the range cannot
                // be reversed; an empty from-date parses to 0 and sets no minimum.
                date = parseDate(filter.getFromDate());
                if (date != 0) calendarView.setMinDate(date);

                if (!filter.getToDate().isEmpty())
                {
                    date = parseDate(filter.getToDate());
                    if (date != 0) calendarView.setDate(date);
                }
            }
            // The field is cleared once its date is preselected, so cancelling the picker leaves
            // this date empty.
            target.setText("");

            // The label is shown as the dialog message above the calendar.
            Dialog alertDialog = new ThemedAlertBuilder(context)
                    .setMessage(label)
                    .setView(calendarView)
                    .create();

            alertDialog.setOnShowListener(dialogInterface -> setDateListener(calendarView, dialogInterface));
            alertDialog.show();
        }
    }
}
