/*
 * Shows the vouchers of one product grouped by provider, and lets the user pick a provider, enter
 * a phone number or customer ID, and start an order. onCreate reads the product from the intent
 * and loads cached vouchers and validators. A delayed setupContent then builds the list, inputs
 * and search bar, and fetches from the API when the cache is empty or on a refresh. A typed phone
 * number is matched against the validator regexes to narrow the provider dropdown and select a
 * provider. Selecting a provider sorts the shared products list and copies that provider's
 * vouchers into the product adapter.
 */
package com.w38s;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.onyizreload.w38s.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import app.adapter.ProductListAdapter;

import app.dialog.ErrorDialog;
import app.dialog.OrderFlow;
import app.dialog.ThemedAlertBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings2.CategoryItem;
import app.settings2.Voucher;

import app.web.ApiClient;
import app.util.DatabaseHelper;
import app.web.ToastHelper;

import loading.LoadingDialog;

import com.google.zxing.Result;

/**
 * Implements the ZXing result handler so that handleResult receives the codes decoded by the
 * scanner view that showScanner creates. The fields below are state shared by the setup, search
 * and fetch steps.
 */
public class OrderActivityKonterPay extends BaseActivity implements ZXingScannerView.ResultHandler {
    /**
     * Non-null only while a scanner sheet exists. onScannerDismissed clears it, and onPause and
     * onResume check it before stopping or restarting the camera.
     */
    ZXingScannerView scanner;
    BottomSheetDialog scannerSheet;
    SQLiteDatabase database;
    CategoryItem product;
    /**
     * Field that receives the next decoded code in handleResult. onQrIconClick and pickCustomerId
     * set it before the camera is requested.
     */
    EditText targetField;
    /**
     * Vouchers of this product after filterProviders. fetchData replaces the list, and
     * reloadProductsSorted sorts it in place, so its order follows the last sort applied.
     */
    ArrayList<Voucher> products;
    /**
     * 0 means no provider is chosen, and reloadProductsSorted does nothing for 0.
     */
    int selectedProviderId = 0;
    ProviderAdapter providerAdapter;
    /**
     * setupInputs sets qrMode when the customer ID label contains "qrcode", and it routes customer
     * ID picks to the camera.
     */
    boolean qrMode, dateMode;
    /**
     * True when the intent carries a nonzero provider_id. It disables the provider field and stops
     * a typed phone number from changing the provider.
     */
    boolean presetProvider = false;
    /**
     * Maps a provider id, as a string, to its name. populateAllProviders fills it, and
     * searchProviders accepts only the ids found here, which are the providers that have vouchers.
     */
    HashMap<String, String> providerNames;
    /**
     * Debounce timer for the phone field. It is cancelled on every text change and in onDestroy.
     */
    Timer searchTimer;
    RecyclerView recyclerView;
    ProductListAdapter productAdapter;
    /**
     * Array of objects, each holding a "regex" string and a "providers" array of ids, as
     * searchProviders reads them.
     */
    JSONArray validators;
    AutoCompleteTextView providerView;
    TextInputLayout customerLayout, phoneLayout;
    TextView voucherLabel;
    TextInputEditText phoneField, customerIdField;
    TextInputEditText searchField;
    ImageButton searchButton;
    /**
     * Phone text of the last regex match. searchProviders skips any input that starts with it.
     */
    String lastSearchText;
    /**
     * Null unless the intent has provider_ids. Its keys are the provider ids that filterProviders
     * keeps, and the linked map keeps them in intent order.
     */
    LinkedHashMap<String, String> providerFilter;
    LinearLayout toolsLayout;
    GridLayoutManager layoutManager;
    /**
     * Filters the product list by the search text. It is attached only while the search bar is
     * open: openSearch adds it and closeSearch removes it.
     */
    TextWatcher searchWatcher;

    /**
     * One row of the provider dropdown. The adapter shows the name and reports the id as the item
     * id, which the selection handlers cast back to int.
     */
    private static class ProviderItem {
        private int id;
        private String name;
        private boolean selected;

        private void setSelected(boolean selected) {
            this.selected = selected;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Plays the right-slide transition after the default back handling, mirroring the left-slide
     * transition in onCreate.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // The product id comes from the first present extra among product_id, key and id. If there
        // is none, or no cached product matches, the activity backs out before any layout is set.
        String productId;
        if (getIntent().getStringExtra("product_id") != null) {
            productId = getIntent().getStringExtra("product_id");
        } else if (getIntent().getStringExtra("key") != null) {
            productId = getIntent().getStringExtra("key");
        } else {
            productId = getIntent().getStringExtra("id");
        }

        if (productId == null) {
            onBackPressed();
            return;
        }

        this.product = appPreferences.findProduct(productId);

        if (this.product == null) {
            onBackPressed();
            return;
        }

        // provider_id takes priority over provider_ids: when both are present, no filter is built
        // and the preset provider is locked in.
        if (getIntent().getIntExtra("provider_id", 0) != 0) {
            presetProvider = true;
            selectedProviderId = getIntent().getIntExtra("provider_id", 0);
        } else if (getIntent().getStringExtra("provider_ids") != null) {
            // entries are separated by ';', each one is "id|name" (the name part is optional)
            String[] providerIds = getIntent().getStringExtra("provider_ids").split(";");
            providerFilter = new LinkedHashMap<>();
            for (String entry: providerIds) {
                // A limit of 2 keeps any later '|' inside the name. For example, "5|Foo;7" gives
                // the map entries 5 to Foo and 7 to an empty name.
                String[] providerData = entry.split("\\|", 2);
                providerFilter.put(providerData[0], providerData.length > 1 ? providerData[1]: "");
            }
        }

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.order_activity_konterpay);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(this::onBackClick);
        }

        toolbar.setTitle(this.product.getName());

        // The database stays open for the life of the activity and is closed in onDestroy.
        database = new DatabaseHelper(this.context).getReadableDatabase();

        providerNames = new HashMap<>();
        providerAdapter = new ProviderAdapter();
        // Cached vouchers fill the list first. fetchData later skips the network when both these
        // vouchers and the validators are non-empty.
        products = filterProviders(appPreferences.getVouchers(this.product.getId()));
        validators = appPreferences.getValidators();
        customerIdField = findViewById(R.id.customerID);
        // The edit text sits in an inner frame of its TextInputLayout, so the layout is its
        // grandparent. The same lookup is used for the phone, provider and search fields.
        customerLayout = (TextInputLayout) customerIdField.getParent().getParent();
        phoneField = findViewById(R.id.phoneNumber);
        phoneLayout = (TextInputLayout) phoneField.getParent().getParent();
        providerView = findViewById(R.id.provider);
        toolsLayout = findViewById(R.id.tools);
        searchButton = findViewById(R.id.btnSearch);
        // Stays hidden until the first reloadProductsSorted calls closeSearch, so search is
        // offered only once a provider's list has been shown.
        searchButton.setVisibility(View.GONE);

        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (null != productAdapter) {
                    productAdapter.getFilter().filter(s.toString());
                }
            }
        };

        // setupContent runs 200 ms later on the current looper, after onCreate has set every field
        // it uses. The swipe listener below is attached before it runs.
        new Handler().postDelayed(this::setupContent, 200);

        final SwipeRefreshLayout swipeLayout = findViewById(R.id.swipeRefreshLayout);
        swipeLayout.setOnRefreshListener(() -> {
            onRefresh(swipeLayout);
        });
    }

    /**
     * The recycler comes first because populateAllProviders and searchProviders can call
     * reloadProducts, which needs productAdapter. Inputs and search must also come before them,
     * because closeSearch uses voucherLabel and searchField.
     */
    private void setupContent() {
        setupRecycler();
        setupInputs();
        setupSearch();

        // With an empty cache the provider list is built later by fetchData.
        if (products.size() != 0) {
            populateAllProviders(false);
        }
        // A phone number passed in triggers a provider search, unless the provider is preset. It
        // runs after populateAllProviders, since the search selects only known providers.
        if (getIntent().getStringExtra("phone") != null && !presetProvider) {
            searchProviders(normalizePhone(getIntent().getStringExtra("phone")));
        }

        // This returns at once when both vouchers and validators were already cached.
        fetchData(false);
    }

    /**
     * The swipe spinner is stopped right away; the loading dialog from fetchData shows progress
     * instead.
     */
    private void onRefresh(SwipeRefreshLayout swipeLayout) {
        fetchData(true);
        swipeLayout.setRefreshing(false);
    }

    /**
     * Flips the image preference, then rebuilds the layout manager for the new value and tells the
     * adapter, so the grid and the rows change together.
     */
    private void toggleImageVisibility(View v) {
        boolean show = appPreferences.isProductImageShown();
        if (show) {
            // hide the image
            appPreferences.saveShowProductImage(false);
            ToastHelper.makeCustomToast(this.context, this.getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.TYPE_INFO).show();
        } else {
            // show the image
            appPreferences.saveShowProductImage(true);
            ToastHelper.makeCustomToast(this.context, this.getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.TYPE_INFO).show();
        }
        layoutManager = appPreferences.getProductLayoutManager(appPreferences.isProductImageShown());
        recyclerView.setLayoutManager(layoutManager);
        productAdapter.setShowImages(appPreferences.isProductImageShown());
    }

    /**
     * Flips between price and name order, then reloads to re-sort. With no provider selected (id
     * 0) nothing reloads, and the new order applies at the next selection.
     */
    private void toggleSortOrder(View v) {
        boolean sorted = appPreferences.isSortEnabled();
        if (sorted) {
            // sort by name
            appPreferences.saveSort(false);
            ToastHelper.makeCustomToast(this.context, this.getString(R.string.sort_by_name), Toast.LENGTH_SHORT, ToastHelper.TYPE_INFO).show();
        } else {
            // sort by price
            appPreferences.saveSort(true);
            ToastHelper.makeCustomToast(this.context, this.getString(R.string.sort_by_low_price), Toast.LENGTH_SHORT, ToastHelper.TYPE_INFO).show();
        }
        reloadProducts(selectedProviderId);
    }

    /**
     * Sets the peek height to the full display height so the sheet opens at full size. The camera
     * starts only once the sheet is shown and its view exists.
     */
    private void onScannerShown(DialogInterface dialogInterface) {
        BottomSheetDialog sheetDialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(displayMetrics.heightPixels);
            scanner.setResultHandler(this);
            scanner.startCamera();
        }
    }

    /**
     * Dropping the reference stops onResume from restarting the camera after the sheet has closed.
     */
    private void onScannerDismissed(DialogInterface dialogInterface) {
        if (null != scanner) {
            scanner.stopCamera();
            scanner = null;
        }
    }

    /**
     * isRefresh is true after a refresh. The same provider is then reloaded even if it is already
     * selected, because the product list was replaced.
     */
    private void onProviderSelected(boolean isRefresh, AdapterView adapterView, View view, int i, long l) {
        // getItemId returns the provider id stored in the clicked row, not the row position.
        int providerId = (int) providerAdapter.getItemId(i);
        if (!isRefresh && selectedProviderId == providerId) {
            return;
        }
        selectedProviderId = providerId;

        reloadProducts(providerId);
    }

    /**
     * Click handler for the narrowed list from a phone search. Reselecting the current provider is
     * always ignored here, because there is no refresh flag.
     */
    private void onProviderItemClick(AdapterView adapterView, View view, int i, long l) {
        int providerId = (int) providerAdapter.getItemId(i);
        if (selectedProviderId == providerId) {
            return;
        }
        selectedProviderId = providerId;

        reloadProducts(providerId);
    }

    /**
     * CalendarView months are zero-based, so 1 is added. Day and month are padded to two digits;
     * for example, day 5 and month 0 give "05/01/" followed by the year.
     */
    private static void onDateSelected(EditText targetField, DialogInterface dialogInterface, CalendarView calendarView, int year, int month, int day) {
        String dayText = String.valueOf(day);
        if (dayText.length() == 1) {
            dayText = "0" + dayText;
        }
        String monthText = String.valueOf(month + 1);
        if (monthText.length() == 1) {
            monthText = "0" + monthText;
        }

        String yearText = String.valueOf(year);
        targetField.setText(dayText + "/" + monthText + "/" + yearText);
        dialogInterface.dismiss();
    }

    /**
     * The listener is bound when the dialog shows so that it can dismiss that dialog. Any date
     * change fills the field and closes the picker.
     */
    private static void bindCalendar(CalendarView calendarView, EditText targetField, DialogInterface dialogInterface) {
        calendarView.setOnDateChangeListener((view, year, month, day) -> OrderActivityKonterPay.onDateSelected(targetField, dialogInterface, view, year, month, day));
    }

    /**
     * Orders by ascending price. It is used when the price sort preference is on.
     */
    private static int compareByPrice(Voucher a, Voucher b) {
        return a.getPrice() - b.getPrice();
    }

    /**
     * String.compareTo is case-sensitive, so titles starting with uppercase letters sort before
     * those starting with lowercase letters.
     */
    private static int compareByName(Voucher a, Voucher b) {
        return a.getTitle().compareTo(b.getTitle());
    }

    /**
     * Returns the same list when there is no filter. Otherwise it returns a new list holding only
     * the vouchers whose provider id, as a string, is a filter key, in their original order.
     */
    public ArrayList<Voucher> filterProviders(ArrayList<Voucher> products) {
        if (providerFilter == null) {
            return products;
        }

        ArrayList<Voucher> result = new ArrayList<>();
        for (int i = 0; i < products.size(); i++) {
            String providerId = String.valueOf(products.get(i).getProviderId());
            if (providerFilter.containsKey(providerId)) {
                result.add(products.get(i));
            }
        }
        return result;
    }

    /**
     * Typing more characters after a match keeps the current providers. For example, with
     * lastSearchText "0812", the value "08123" returns at once. Deleting characters gives a string
     * that no longer starts with the old text, so the search runs again.
     */
    private void searchProviders(String value) {
        if (null != lastSearchText && value.startsWith(lastSearchText)) {
            return;
        }

        try {
            List<String> matchedProviders = new ArrayList<>();
            int selected = 0;
            // Each regex is compiled and tested with find, so it may match any part of the value.
            // Matched ids are collected in validator order without duplicates, and the first known
            // id from the first matching validator becomes the selection.
            for (int n = 0; n < validators.length(); n++) {
                JSONObject validator = validators.getJSONObject(n);
                Matcher matchProvider = Pattern.compile(validator.getString("regex")).matcher(value);
                if (matchProvider.find()) {
                    // This is set on any regex match, even when none of the validator's providers
                    // are known. The no-selection branch below resets it.
                    lastSearchText = value;
                    JSONArray providers = validator.getJSONArray("providers");
                    for (int u = 0; u < providers.length(); u++) {
                        String providerId = String.valueOf(providers.getInt(u));
                        if (providerNames.containsKey(providerId)) {
                            if (!matchedProviders.contains(providerId)) {
                                matchedProviders.add(providerId);
                            }
                            if (0 == selected) {
                                selected = providers.getInt(u);
                            }
                        }
                    }
                }
            }

            // No known provider matched. providerNames is emptied first because
            // populateAllProviders only adds ids it has not seen, and the full list is then
            // rebuilt with an empty provider and product list.
            if (0 == selected) {
                lastSearchText = null;
                providerNames = new HashMap<>();
                populateAllProviders(false);
                providerView.setText("");
                productAdapter.clearProducts();
            } else {
                // Narrows the dropdown to the matched providers. providerNames is left whole, so
                // the selected id still resolves to a name.
                populateMatchedProviders(matchedProviders);
                selectedProviderId = selected;
                providerView.setText(providerNames.get(String.valueOf(selectedProviderId)));
                reloadProducts(selectedProviderId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scanner reference is kept so that onResume can restart the camera.
        if (null != scanner) {
            scanner.stopCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        if (database != null) {
            database.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 is the request code used in requestCameraPermission. A denial leaves the scanner
        // closed.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showScanner();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != scanner) {
            scanner.setResultHandler(this);
            scanner.startCamera();
        }
    }

    @Override
    public void handleResult(Result result) {
        // Dismissing the sheet triggers onScannerDismissed, which stops the camera and clears the
        // scanner.
        this.targetField.setText(result.getText());
        if (this.scannerSheet != null) {
            this.scannerSheet.dismiss();
        }
    }


    private void requestCameraPermission() {
        // Below Android M the camera permission is granted at install, so the scanner opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
            } else {
                showScanner();
            }
        } else {
            showScanner();
        }
    }

    /**
     * Builds a new scanner view each time. The camera starts in onScannerShown, not here, because
     * the sheet's view must exist first.
     */
    private void showScanner() {
        View view = View.inflate(this.context, R.layout.barcode_scanner, null);

        ViewGroup content = view.findViewById(R.id.content_frame);
        scanner = new ZXingScannerView(this);
        content.addView(scanner);
        scannerSheet = new BottomSheetDialog(this.context);
        scannerSheet.setContentView(view);
        scannerSheet.setOnShowListener(this::onScannerShown);
        scannerSheet.setOnDismissListener(this::onScannerDismissed);
        scannerSheet.show();
    }

    /**
     * Keeps its own item list and overrides count, item and id. getItem returns the name, which
     * the base view binding shows in R.id.name, while getItemId carries the provider id.
     */
    class ProviderAdapter extends ArrayAdapter {
        private final ArrayList<ProviderItem> items = new ArrayList<>();

        ProviderAdapter() {
            super(OrderActivityKonterPay.this.context, R.layout.order_provider_list, R.id.name);
        }

        /**
         * Notifies the dropdown after every single add.
         */
        private void addItem(ProviderItem providerItem) {
            this.items.add(providerItem);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int index) {
            return this.items.get(index).getName();
        }

        @Override
        public long getItemId(int position) {
            return this.items.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            if (position == 0) {
                // only the first row shows its divider
                v.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            return v;
        }
    }

    /**
     * Walks products rather than the matched list, so dropdown order follows voucher order and
     * only providers that have vouchers appear. Each id is added once.
     */
    private void populateMatchedProviders(List<String> matchedProviders) {
        providerAdapter = new ProviderAdapter();
        providerView.setAdapter(providerAdapter);

        List<String> providers = new ArrayList<>();
        for (int i = 0; i < products.size(); i++) {
            String pId = String.valueOf(products.get(i).getProviderId());
            if (matchedProviders.contains(pId) && !providers.contains(pId)) {
                providers.add(pId);
                ProviderItem providerItem = new ProviderItem();
                providerItem.setId(products.get(i).getProviderId());
                providerItem.setName(products.get(i).getProviderName());
                providerItem.setSelected(false);
                providerAdapter.addItem(providerItem);
            }
        }

        providerView.setOnItemClickListener(this::onProviderItemClick);
    }

    /**
     * Adds only ids missing from providerNames, so callers empty providerNames first when they
     * want every provider listed. Each id is recorded as it is added.
     */
    private void populateAllProviders(boolean isRefresh) {
        providerAdapter = new ProviderAdapter();
        providerView.setAdapter(providerAdapter);

        for (int i = 0; i < products.size(); i++) {
            String pId = String.valueOf(products.get(i).getProviderId());
            if (!providerNames.containsKey(pId)) {
                providerNames.put(pId, products.get(i).getProviderName());
                ProviderItem providerItem = new ProviderItem();
                providerItem.setId(products.get(i).getProviderId());
                providerItem.setName(products.get(i).getProviderName());
                providerItem.setSelected(false);
                providerAdapter.addItem(providerItem);
            }
        }

        // isRefresh is captured here, so after a refresh, picking the same provider again still
        // reloads its products.
        providerView.setOnItemClickListener((parent, view, position, id) -> this.onProviderSelected(isRefresh, parent, view, position, id));

        // A preset provider is shown and loaded only if it has vouchers in the current list.
        if (this.presetProvider && providerNames.containsKey(String.valueOf(selectedProviderId))) {
            providerView.setText(providerNames.get(String.valueOf(selectedProviderId)));
            reloadProducts(selectedProviderId);
        }
    }

    private void showDatePicker(EditText targetField) {
        CalendarView calendarView = new CalendarView(this.context);

        Dialog dialog = new ThemedAlertBuilder(this.context)
                .setView(calendarView)
                .create();
        dialog.setOnShowListener(dialogInterface -> bindCalendar(calendarView, targetField, dialogInterface));

        dialog.show();
    }

    private void reloadProducts(int providerId) {
        reloadProductsSorted(providerId, true);
    }

    /**
     * Sorts the whole shared list in place, then copies in only the vouchers of the given
     * provider. The search bar is closed when closeSubview is true.
     */
    private void reloadProductsSorted(int providerId, boolean closeSubview) {
        // 0 means no provider is chosen, so the list and views are left untouched.
        if (providerId == 0) {
            return;
        }
        if (appPreferences.isSortEnabled()) {
            Collections.sort(products, (a, b) -> compareByPrice(a, b));
        } else {
            Collections.sort(products, (a, b) -> compareByName(a, b));
        }

        if (closeSubview) {
            closeSearch();
        }
        providerView.setAdapter(providerAdapter);

        productAdapter.clearProducts();
        for (int n = 0; n < products.size(); n++) {
            if (products.get(n).getProviderId() == providerId) {
                productAdapter.addProduct(products.get(n));
            }
        }

        // The sort and image tools appear only while search is closed (the search button is
        // visible) and the provider has at least one voucher.
        if (searchButton.getVisibility() == View.VISIBLE) {
            toolsLayout.setVisibility(productAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void setupInputs() {
        // The customer ID field is shown only when the product has a label. Its end icon opens the
        // scanner if the label contains "qrcode" in any case, and contacts otherwise.
        if (product.getCustomerIdLabel() != null) {
            customerLayout.setHint(product.getCustomerIdLabel());
            customerLayout.setVisibility(View.VISIBLE);
            if (product.getCustomerIdLabel().toLowerCase().contains("qrcode")) {
                qrMode = true;
                customerLayout.setEndIconDrawable(R.drawable.ic_crop_free_primary_24dp);
                customerLayout.setEndIconOnClickListener(this::onQrIconClick);
            } else {
                customerLayout.setEndIconOnClickListener(this::onCustomerIconClick);
            }
        }
        TextInputLayout providerLayout = (TextInputLayout) providerView.getParent().getParent();
        providerLayout.setHint(product.getProviderLabel());

        // A preset provider cannot be changed by hand.
        if (this.presetProvider && this.selectedProviderId != 0) {
            providerLayout.setEnabled(false);
        }

        TextView tv = findViewById(R.id.voucherLabel);
        tv.setText(product.getVoucherLabel());
        // voucherLabel must be set here because openSearch and closeSearch toggle its visibility.
        voucherLabel = findViewById(R.id.voucherLabel);
        voucherLabel.setText(product.getVoucherLabel());
        phoneLayout.setVisibility(product.isPhoneRequired() ? View.VISIBLE : View.GONE);
        phoneLayout.setEndIconOnClickListener(this::onPhoneIconClick);

        // A phone number passed in is filled in here; setupContent searches it once the provider
        // names exist.
        if (getIntent().getStringExtra("phone") != null) {
            // This text is set before the listener below is attached, so it starts no debounce
            // timer.
            phoneField.setText(getIntent().getStringExtra("phone"));
        }
        if (getIntent().getStringExtra("customer_id") != null) {
            customerIdField.setText(getIntent().getStringExtra("customer_id"));
        }
        // Debounce: onTextChanged runs before afterTextChanged and cancels the pending timer, then
        // afterTextChanged schedules a new one. A search therefore runs only after 400 ms without
        // a change.
        phoneField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable e) {
                // user typed: start the timer
                if (!presetProvider || selectedProviderId == 0) { // don't search and change provider when it's pre-selected
                    searchTimer = new Timer();
                    searchTimer.schedule(new TimerTask() {

                        private void search(Editable e) {
                            searchProviders(normalizePhone(e.toString()));
                        }

                        public void run() {
                            // The timer runs on its own thread, and searchProviders touches views,
                            // so the search is posted to the UI thread.
                            runOnUiThread(() -> search(e));
                        }

                    }, 400);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchTimer != null) {
                    // user is still typing, cancel the timer
                    searchTimer.cancel();
                }
            }

        });
    }

    /**
     * The adapter is created before any reload can add products to it.
     */
    private void setupRecycler() {
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = appPreferences.getProductLayoutManager(appPreferences.isProductImageShown());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        productAdapter = new ProductListAdapter(this);

        productAdapter.setProductActionListener(new ProductListAdapter.OnProductActionListener() {
            @Override
            public void onItemClick(int position) {
                // Passes the current phone and customer text with the chosen voucher, so the
                // details screen starts with the same inputs.
                Intent detailIntent = new Intent(context, ProductDetailsActivity.class);
                if (phoneField.getText() != null) {
                    detailIntent.putExtra("phoneNumber", phoneField.getText().toString());
                }
                if (customerIdField.getText() != null) {
                    detailIntent.putExtra("customerId", customerIdField.getText().toString());
                }
                detailIntent.putExtra("productModel", productAdapter.getProduct(position));
                startActivity(detailIntent);
            }

            @Override
            public void onBuyClick(int position) {
                // OrderFlow receives the voucher and the current inputs. The end icon matches the
                // input mode so its picker behaves like the one on this screen.
                OrderFlow orderFlow = new OrderFlow(OrderActivityKonterPay.this);
                orderFlow.setVoucher(productAdapter.getProduct(position));

                if (phoneField.getText() != null) {
                    orderFlow.setPhone(phoneField.getText().toString());
                }

                if (customerIdField.getText() != null) {
                    orderFlow.setCustomerId(customerIdField.getText().toString());
                    if (qrMode) {
                        orderFlow.setEndIconDrawable(ContextCompat.getDrawable(context, R.drawable.ic_crop_free_primary_24dp));
                    } else if (dateMode) {
                        orderFlow.setEndIconDrawable(ContextCompat.getDrawable(context, R.drawable.ic_date_range_primary_24dp));
                    }
                }

                orderFlow.setListener(new OrderFlow.OrderListener() {
                    @Override
                    public void onTransactionFinished(int transactionId, String extraData) {
                        // Opens the transaction details and finishes, so back does not return to
                        // this order screen.
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", transactionId);
                        if (extraData != null) {
                            intent.putExtra("data", extraData);
                        }
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void pickPhone(TextInputEditText targetField) {
                        setContactTarget(targetField);
                        openContactPicker();
                    }

                    @Override
                    public void pickCustomerId(TextInputEditText targetField) {
                        // Scan, date picker or contact pick, chosen by mode. In QR mode the field
                        // must be stored as targetField, because handleResult writes there.
                        setContactTarget(targetField);
                        if (qrMode) {
                            OrderActivityKonterPay.this.targetField = targetField;
                            requestCameraPermission();
                        } else if (dateMode) {
                            showDatePicker(targetField);
                        } else {
                            openContactPicker();
                        }
                    }

                    @Override
                    public void showError(String message) {
                        ErrorDialog.showError(OrderActivityKonterPay.this.context, message, false);
                    }
                });
                orderFlow.showNextDialog();
            }
        });

        recyclerView.setAdapter(productAdapter);
    }

    /**
     * The image toggle is wired only when the preference allows the button; otherwise the button
     * is hidden.
     */
    private void setupSearch() {
        searchField = findViewById(R.id.search);
        TextInputLayout searchLayout = (TextInputLayout) searchField.getParent().getParent();
        searchButton.setOnClickListener(v -> openSearch(searchLayout, v));

        if (appPreferences.isProductImageButtonShown()) {
            findViewById(R.id.showHideImage).setOnClickListener(this::toggleImageVisibility);
        } else {
            findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }
        findViewById(R.id.sort).setOnClickListener(this::toggleSortOrder);
    }

    private void closeSearch() {
        // Removing the watcher before clearing the text stops the clear from refiltering, and
        // keeps openSearch from adding it a second time.
        searchField.removeTextChangedListener(searchWatcher);

        voucherLabel.setVisibility(View.VISIBLE);

        searchButton.setVisibility(View.VISIBLE);
        TextInputLayout searchLayout = (TextInputLayout) searchField.getParent().getParent();
        searchLayout.setVisibility(View.GONE);
        searchField.setText("");
        toolsLayout.setVisibility(View.VISIBLE);
    }

    private void fetchData(boolean isRefresh) {
        // Without a refresh, the network is skipped only when both vouchers and validators are
        // already cached.
        if (!isRefresh && products.size() != 0 && validators.length() != 0) {
            return;
        }

        LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        loadingDialog.show();
        ApiClient api = new ApiClient(this);
        // The request asks for balance, validators and this product's vouchers in one call.
        final Map<String, String> params = appPreferences.buildRequestParams();
        params.put("requests[0]", "balance");
        params.put("requests[2]", "validators");
        params.put("requests[vouchers][product]", this.product.getId());
        api.fetch(appPreferences.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseString) {
                loadingDialog.dismiss();
                try {
                    JSONObject response = new JSONObject(responseString);
                    boolean success = response.getBoolean("success");
                    if (success) {
                        if (response.has("validators")) {
                            // Validators are replaced and cached only when the response includes
                            // them.
                            validators = response.getJSONObject("validators").getJSONArray("results");
                            appPreferences.setValidators(validators);
                        }

                        if (response.has("vouchers")) {
                            // Vouchers are saved first, then read back through the cache and the
                            // provider filter.
                            appPreferences.saveVouchers(product.getId(), response.getJSONObject("vouchers").getJSONArray("results"));
                            products = filterProviders(appPreferences.getVouchers(product.getId()));

                            // presetProvider is re-read from the intent so a preset provider is
                            // selected again after new data arrives.
                            if (getIntent().getIntExtra("provider_id", 0) != 0) {
                                presetProvider = true;
                                selectedProviderId = getIntent().getIntExtra("provider_id", 0);
                            }

                            // Clears names, the last match, the dropdown and the products so that
                            // populateAllProviders rebuilds every provider from the new list.
                            providerNames = new HashMap<>();
                            lastSearchText = null;
                            providerView.setAdapter(null);
                            providerView.setText("");
                            if (productAdapter != null) {
                                productAdapter.clearProducts();
                            }

                            populateAllProviders(isRefresh);
                            // The first load searches the phone passed in against the fresh
                            // provider names, as setupContent does for cached ones.
                            if (!isRefresh && getIntent().getStringExtra("phone") != null && !presetProvider) {
                                searchProviders(normalizePhone(getIntent().getStringExtra("phone")));
                            }
                        }
                    } else {
                        ErrorDialog.showError(context, response.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // Parse failures, such as a missing "success" key, are shown with the
                    // exception message.
                    ErrorDialog.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                ErrorDialog.showError(context, message, false);
            }
        });
    }

    private void onQrIconClick(View view) {
        // The target is set before asking for permission, so the code can reach this field even if
        // the scanner opens later from onRequestPermissionsResult.
        targetField = customerIdField;
        requestCameraPermission();
    }

    private void onCustomerIconClick(View view) {
        setContactTarget(customerIdField);
        openContactPicker();
    }

    private void onPhoneIconClick(View view) {
        setContactTarget(phoneField);
        openContactPicker();
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * closeSearch clears the text with the watcher detached, so reloading is what restores the
     * provider's full list after filtering.
     */
    private void onSearchCloseClick(View v) {
        closeSearch();
        reloadProducts(selectedProviderId);
    }

    private void openSearch(TextInputLayout searchLayout, View v) {
        // Hides the search button and tools while the search bar is open; closeSearch shows them
        // again.
        searchButton.setVisibility(View.GONE);
        toolsLayout.setVisibility(View.GONE);

        searchLayout.setVisibility(View.VISIBLE);
        searchField.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        }

        voucherLabel.setVisibility(View.GONE);

        // Attached after the bar opens so only typed text filters the list; closeSearch removes
        // it.
        searchField.addTextChangedListener(searchWatcher);

        searchLayout.setEndIconOnClickListener(this::onSearchCloseClick);
    }
}
