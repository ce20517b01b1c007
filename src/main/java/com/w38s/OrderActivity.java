/*
 * Lists the vouchers of one product category, chosen by intent extras, and lets the user pick a
 * provider by hand, through a preset in the intent, or by matching a typed phone number against
 * validator regexes. onCreate reads the cached vouchers and validators from preferences and finds
 * the views. About 200 ms later loadInitialData wires up the list, inputs and search, shows the
 * cached providers, and calls fetchData, which asks the API only when forced or when a cache is
 * empty. The methods share products, providerNames, selectedProviderId, hasProviderPreset and
 * lastSearch, so any rebuild of the provider dropdown must clear providerNames first. Tapping a
 * voucher opens its details, and buying starts an OrderFlow. The customer ID can come from a QR
 * scanner bottom sheet, a date picker or the contact picker.
 */
package com.w38s;

import android.Manifest;
import android.app.Dialog;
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
import android.view.Menu;
import android.view.MenuItem;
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
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.onyizreload.w38s.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.adapter.ProductListAdapter;
import com.google.zxing.Result;
import app.settings2.CategoryItem;
import app.settings2.Voucher;
import app.dialog.ErrorDialog;
import app.dialog.OrderFlow;
import app.dialog.ThemedAlertBuilder;

import loading.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import app.web.ApiClient;
import app.util.DatabaseHelper;
import app.web.ToastHelper;

/**
 * Voucher order/product list screen.
 */
public class OrderActivity extends BaseActivity implements ZXingScannerView.ResultHandler
{
    /**
     * Backs the provider autocomplete dropdown from its own items list. Count, row text and row id
     * all come from ProviderItem, while ArrayAdapter still inflates order_provider_list and puts
     * getItem's value into R.id.name.
     */
    class ProviderAdapter extends ArrayAdapter
    {
        private final ArrayList<ProviderItem> items = new ArrayList<>();

        ProviderAdapter()
        {
            // No object list is passed, so the superclass list stays empty and the overrides below
            // read items instead.
            super(OrderActivity.this.context, R.layout.order_provider_list, R.id.name);
        }

        /**
         * Appends without checking for duplicates, because callers already skip provider ids they
         * have seen. The notify call refreshes an open dropdown.
         */
        private void addItem(ProviderItem item)
        {
            items.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            // The provider name is the row text, and its toString is what AutoCompleteTextView
            // writes into the field when a row is picked.
            return items.get(position).getName();
        }

        @Override
        public long getItemId(int position)
        {
            // The provider id serves as the row id, which onProviderPicked and onProviderSelected
            // read back by position.
            return items.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);
            // Only the first row shows its divider. Both branches set visibility because
            // convertView may be a recycled first row that still has its divider showing.
            if (position == 0)
                view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            else
                view.findViewById(R.id.divider).setVisibility(View.GONE);
            return view;
        }
    }

    /**
     * Holds the id and display name of one provider entry in the dropdown.
     */
    private static class ProviderItem
    {
        private int id;
        private String name;
        private boolean checked;

        private void setChecked(boolean b)
        {
            checked = b;
        }

        public int getId()
        {
            return id;
        }

        public void setId(int id)
        {
            this.id = id;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

    }

    // View references
    TextInputEditText customerIdInput, phoneInput;
    TextInputLayout customerIdLayout, phoneLayout;
    /**
     * The field that the next scanned QR text is written into. It is set just before each scan,
     * because handleResult has no other way to know the target.
     */
    EditText pendingInput;

    // Customer ID input mode
    boolean qrCodeEnabled, dateEnabled;

    // Search
    Timer searchTimer;
    /**
     * Hidden while the search field is open and shown again by resetSearch.
     */
    TextView voucherLabel;
    TextInputEditText searchInput;
    LinearLayout tools;
    ImageButton searchButton;
    /**
     * Attached only while the search field is visible. showSearch adds it and resetSearch removes
     * it.
     */
    TextWatcher searchWatcher;

    // Product list
    RecyclerView recyclerView;
    ProductListAdapter productAdapter;
    GridLayoutManager layoutManager;

    TabLayout tabs;

    // Provider selection
    ProviderAdapter providerAdapter;
    AutoCompleteTextView providerInput;
    /**
     * A value of 0 means no provider is selected, and refreshFilteredProducts then does nothing.
     */
    int selectedProviderId = 0;
    /**
     * True when the intent carries a nonzero provider_id. It locks the provider field and stops
     * phone typing from changing the provider.
     */
    boolean hasProviderPreset = false;

    // Scanner
    ZXingScannerView scanner;
    BottomSheetDialog scannerSheet;

    // Data
    SQLiteDatabase database;
    /**
     * A whitelist of provider ids parsed from the provider_ids extra. When it is null,
     * filterByProviders passes every voucher through.
     */
    LinkedHashMap<String, String> providerIds;
    /**
     * Maps provider id strings to names for providers already in the dropdown. populateProviders
     * also uses it as its seen-set.
     */
    HashMap<String, String> providerNames;
    ArrayList<Voucher> products;
    CategoryItem product;
    /**
     * Each entry holds a "regex" string and a "providers" id array, and filterByPhone reads both.
     */
    JSONArray validators;
    /**
     * The phone number that last matched a validator. Longer input that starts with it skips
     * matching again.
     */
    String lastSearch;

    /**
     * Sorts ascending by price: prices 5000 and 10000 give -5000, so the 5000 voucher comes first.
     */
    private static int compareByAmount(Voucher o1, Voucher o2)
    {
        return o1.getPrice() - o2.getPrice();
    }

    private static int compareByName(Voucher o1, Voucher o2)
    {
        // String.compareTo is lexicographic and case-sensitive, so "Zeta" sorts before "alpha".
        return o1.getTitle().compareTo(o2.getTitle());
    }

    /**
     * Builds a zero-padded day/month/year text. CalendarView months start at 0, so day 5 with
     * month index 2 gives "05" and "03". The dialog is dismissed so one tap both fills the field
     * and closes the picker.
     */
    private static void setDateInField(EditText input, DialogInterface dialog, CalendarView view, int year, int month, int dayOfMonth)
    {
        String day = String.valueOf(dayOfMonth);
        String monthStr = String.valueOf(month + 1); // month starts from 0
        String yearStr = String.valueOf(year);
        if (day.length() == 1)
            day = "0" + day;

        if (monthStr.length() == 1)
            monthStr = "0" + monthStr;

        String toInsert = day + "/" + monthStr + "/" + yearStr;
        input.setText(toInsert);
        dialog.dismiss();
    }

    /**
     * Called from the dialog's show callback so the DialogInterface to dismiss is available when a
     * date is tapped.
     */
    private static void bindDatePicker(CalendarView calendarView, EditText input, DialogInterface dialog)
    {
        calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> setDateInField(input, dialog, view, year, month, dayOfMonth));
    }

    /**
     * Tries every validator regex with find(), which matches anywhere in the number, not only the
     * whole string. From each matching validator it collects the provider ids that are in
     * providerNames, in order and without duplicates, and the first of these becomes selected.
     * Example: after "0812" matched, typing "08123" returns at once, but deleting back to "081"
     * runs the matching again.
     */
    private void filterByPhone(String phone)
    {
        if (lastSearch != null && phone.startsWith(lastSearch))
            return;

        try
        {
            List<String> phoneProviderIds = new ArrayList<>();
            int phoneProviderId = 0;
            for (int i = 0; i < validators.length(); i++)
            {
                JSONObject validator = validators.getJSONObject(i);
                Pattern pattern = Pattern.compile(validator.getString("regex"));
                Matcher matcher = pattern.matcher(phone);
                if (matcher.find())
                {
                    // lastSearch is set on any regex match, even one with no known provider. The
                    // no-match branch below resets it in that case.
                    lastSearch = phone;
                    JSONArray providers = validator.getJSONArray("providers");
                    for (int j = 0; j < providers.length(); j++)
                    {
                        // Converted to a string because providerNames keys are String.valueOf ids.
                        String providerId = String.valueOf(providers.getInt(j));
                        if (providerNames.containsKey(providerId))
                        {
                            if (!phoneProviderIds.contains(providerId))
                                phoneProviderIds.add(providerId);

                            if (phoneProviderId == 0)
                                phoneProviderId = providers.getInt(j);
                        }
                    }
                }
            }

            if (phoneProviderId != 0)
            {
                // For one configured host, the dropdown is narrowed to just the providers that
                // matched the number.
                if (appPreferences.getHost().equals("boospulsa.com"))
                    populateProvidersFromSearch(phoneProviderIds);

                // Selecting the first matched provider fills the field and reloads the list with
                // only its vouchers.
                selectedProviderId = phoneProviderId;
                providerInput.setText(providerNames.get(String.valueOf(phoneProviderId)));
                refreshProducts(selectedProviderId);
                tabs.setVisibility(View.GONE);
            }
            else
            {
                // With no usable match, lastSearch is cleared so the next keystroke runs the
                // lookup again, and both the provider text and the product list are emptied.
                lastSearch = null;
                if (appPreferences.getHost().equals("boospulsa.com"))
                {
                    // The names are cleared so the full list is rebuilt, not skipped as known.
                    providerNames = new HashMap<>();
                    populateProviders(false);
                }

                providerInput.setText("");
                productAdapter.clearProducts();
                tabs.setVisibility(View.GONE);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends a request only when forced or when the cached vouchers or validators are empty;
     * otherwise it does nothing. The non-cancelable loading dialog is dismissed in both callbacks.
     * On success, validators are replaced and saved if present. Vouchers are saved to preferences
     * and read back through filterByProviders, and then the provider state is reset and the
     * dropdown rebuilt. A false "success" shows the server's message.
     */
    private void fetchData(boolean isForce)
    {
        if (isForce || products.size() == 0 || validators.length() == 0)
        {
            LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false).build();

            loadingDialog.show();

            Map<String, String> params = appPreferences.buildRequestParams();
            // Asks in one call for the balance, the validators and the vouchers of this product's
            // id.
            params.put("requests[0]", "balance");
            params.put("requests[2]", "validators");
            params.put("requests[vouchers][product]", product.getId());
            new ApiClient(this).fetch(appPreferences.buildApiUrl("get"), params, new ApiClient.ApiCallback()
            {
                @Override
                public void onError(String error)
                {
                    loadingDialog.dismiss();
                    ErrorDialog.showError(context, error, false);
                }

                @Override
                public void onSuccess(String response)
                {
                    loadingDialog.dismiss();
                    try
                    {
                        JSONObject jsonObject = new JSONObject(response);
                        boolean success = jsonObject.getBoolean("success");
                        if (success)
                        {
                            if (jsonObject.has("validators"))
                            {
                                JSONObject validatorJsonObject = jsonObject.getJSONObject("validators");
                                validators = validatorJsonObject.getJSONArray("results");
                                appPreferences.setValidators(validators);
                            }

                            if (jsonObject.has("vouchers"))
                            {
                                JSONObject vouchersJsonObject = jsonObject.getJSONObject("vouchers");
                                appPreferences.saveVouchers(product.getId(), vouchersJsonObject.getJSONArray("results"));
                                products = filterByProviders(appPreferences.getVouchers(product.getId()));

                                // Restores the intent's preset before the rebuild, so
                                // populateProviders can select that provider again.
                                if (getIntent().getIntExtra("provider_id", 0) != 0)
                                {
                                    hasProviderPreset = true;
                                    selectedProviderId = getIntent().getIntExtra("provider_id", 0);
                                }

                                // Clears providerNames so populateProviders treats every provider
                                // as new and lists it again. The old adapter and text are dropped
                                // meanwhile.
                                providerNames = new HashMap<>();
                                lastSearch = null;
                                providerInput.setAdapter(null);
                                providerInput.setText("");

                                if (productAdapter != null)
                                    productAdapter.clearProducts();

                                // isForce is passed through, so after a refresh, picking the same
                                // provider as before still reloads its vouchers.
                                populateProviders(isForce);
                                // The first load looks up the intent's phone against the fresh
                                // provider names, as loadInitialData does for cached ones.
                                if (!isForce && getIntent().getStringExtra("phone") != null && !hasProviderPreset)
                                    filterByPhone(normalizePhone(getIntent().getStringExtra("phone")));
                            }
                        }
                        else
                        {
                            ErrorDialog.showError(context, jsonObject.getString("message"), false);
                        }
                    }
                    catch (JSONException e)
                    {
                        ErrorDialog.showError(context, Objects.requireNonNull(e.getMessage()), false);
                    }
                }
            });
        }
    }

    /**
     * Returning false lets the click go on to the activity's usual menu handling.
     */
    private boolean onRefreshMenuClick(MenuItem menuItem)
    {
        fetchData(true);

        return false;
    }

    /**
     * The swipe spinner stops at once, and the loading dialog shown by fetchData reports progress
     * instead.
     */
    private void onRefresh(SwipeRefreshLayout swipeRefresh)
    {
        fetchData(true);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Order matters here. setupRecyclerView creates productAdapter, setupInputs sets voucherLabel,
     * and setupSearchControls sets searchInput. All of these are used by populateProviders,
     * filterByPhone and refreshFilteredProducts. fetchData(false) runs last and only asks the
     * server when a cache is empty.
     */
    private void loadInitialData()
    {
        setupRecyclerView();
        setupInputs();
        setupSearchControls();

        // Skipped on an empty cache; fetchData then loads the vouchers and builds the providers
        // itself.
        if (products.size() != 0)
            populateProviders(false);

        // A phone from the intent is filtered unless a provider was preset, so the preset is not
        // overridden. It runs after populateProviders, since the lookup selects only known
        // providers.
        if (getIntent().getStringExtra("phone") != null && !hasProviderPreset)
            filterByPhone(normalizePhone(getIntent().getStringExtra("phone")));

        fetchData(false);
    }

    private void setupSearchControls()
    {
        // searchInput is assigned here. Its TextInputLayout sits two parents up, above the
        // layout's inner frame.
        final TextInputLayout searchLayout = (TextInputLayout) ((searchInput = findViewById(R.id.search))).getParent().getParent();

        searchButton.setOnClickListener(view -> showSearch(searchLayout, view));

        // The image toggle button appears only when the preferences allow it, and is otherwise
        // removed from the layout.
        if (appPreferences.isProductImageButtonShown())
            findViewById(R.id.showHideImage).setOnClickListener(this::toggleImages);
        else
            findViewById(R.id.showHideImage).setVisibility(View.GONE);

        findViewById(R.id.sort).setOnClickListener(this::toggleSort);
    }

    /**
     * The watcher is removed before the text is cleared, so setText("") does not run one more
     * adapter filter.
     */
    private void resetSearch()
    {
        searchInput.removeTextChangedListener(searchWatcher);
        voucherLabel.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        ((TextInputLayout) searchInput.getParent().getParent()).setVisibility(View.GONE);
        searchInput.setText("");
        tools.setVisibility(View.VISIBLE);
    }

    /**
     * The layout manager depends on the image preference, and toggleImages swaps it later.
     */
    private void setupRecyclerView()
    {
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = appPreferences.getProductLayoutManager(appPreferences.isProductImageShown());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        productAdapter = new ProductListAdapter(this);
        // A plain tap opens the details screen, and the buy action runs an OrderFlow. Both pass
        // along whatever phone and customer ID are typed.
        productAdapter.setProductActionListener(new ProductListAdapter.OnProductActionListener()
        {
            @Override
            public void onItemClick(int position)
            {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                if (phoneInput.getText() != null)
                    intent.putExtra("phoneNumber", phoneInput.getText().toString());

                if (customerIdInput.getText() != null)
                    intent.putExtra("customerId", customerIdInput.getText().toString());

                intent.putExtra("productModel", productAdapter.getProduct(position));
                startActivity(intent);
            }

            @Override
            public void onBuyClick(int position)
            {
                final OrderFlow orderFlow = new OrderFlow(OrderActivity.this);
                orderFlow.setVoucher(productAdapter.getProduct(position));

                if (phoneInput.getText() != null)
                    orderFlow.setPhone(phoneInput.getText().toString());

                if (customerIdInput.getText() != null)
                {
                    orderFlow.setCustomerId(customerIdInput.getText().toString());

                    // The customer ID field inside the flow gets the same end icon as the screen's
                    // own field for the active input mode.
                    if (qrCodeEnabled)
                        orderFlow.setEndIconDrawable(ContextCompat.getDrawable(context, R.drawable.ic_crop_free_primary_24dp));
                    else if (dateEnabled)
                        orderFlow.setEndIconDrawable(ContextCompat.getDrawable(context, R.drawable.ic_date_range_primary_24dp));
                }

                orderFlow.setListener(new OrderFlow.OrderListener()
                {
                    @Override
                    public void onTransactionFinished(int id, String data)
                    {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", id);

                        if (data != null)
                            intent.putExtra("data", data);

                        startActivity(intent);
                        // This screen finishes so that going back from the transaction details
                        // skips the voucher list.
                        finish();
                    }

                    @Override
                    public void pickPhone(TextInputEditText v)
                    {
                        OrderActivity.this.setContactTarget(v);
                        OrderActivity.this.openContactPicker();
                    }

                    @Override
                    public void pickCustomerId(final TextInputEditText v)
                    {
                        OrderActivity.this.setContactTarget(v);

                        if (qrCodeEnabled)
                        {
                            // The flow's own field becomes the scan target, so handleResult writes
                            // the code into the dialog instead of the screen.
                            pendingInput = v;
                            requestCameraScan();
                        }
                        else if (dateEnabled)
                        {
                            showDatePicker(v);
                        }
                        else
                        {
                            OrderActivity.this.openContactPicker();
                        }
                    }

                    @Override
                    public void showError(String message)
                    {
                        ErrorDialog.showError(context, message, false);
                    }
                });
                // Starts the flow at its first dialog.
                orderFlow.showNextDialog();
            }
        });

        recyclerView.setAdapter(productAdapter);
    }

    /**
     * Builds a fresh adapter holding only the providers in phoneProviderIds that have vouchers, in
     * voucher order, deduplicated through a local list. providerNames is left as it was, so name
     * lookups in filterByPhone still work.
     */
    private void populateProvidersFromSearch(List<String> phoneProviderIds)
    {
        providerAdapter = new ProviderAdapter();
        providerInput.setAdapter(providerAdapter);

        List<String> providerIds = new ArrayList<>();
        for (int i = 0; i < products.size(); i++)
        {
            String id = String.valueOf(products.get(i).getProviderId());
            if (phoneProviderIds.contains(id) && !providerIds.contains(id))
            {
                providerIds.add(id);
                ProviderItem providerItem = new ProviderItem();
                providerItem.setId(products.get(i).getProviderId());
                providerItem.setName(products.get(i).getProviderName());
                providerItem.setChecked(false);
                providerAdapter.addItem(providerItem);
            }
        }

        // Picking the provider that is already selected does not reload the list.
        providerInput.setOnItemClickListener(this::onProviderPicked);
    }

    /**
     * Builds a fresh adapter. Any provider id already in providerNames is skipped, so calling this
     * twice without clearing providerNames leaves the second dropdown empty. That is why fetchData
     * and filterByPhone reset the map before calling it.
     */
    private void populateProviders(boolean isForced)
    {
        providerAdapter = new ProviderAdapter();
        providerInput.setAdapter(providerAdapter);
        for (int i = 0; i < products.size(); i++)
        {
            String id = String.valueOf(products.get(i).getProviderId());
            if (!providerNames.containsKey(id))
            {
                providerNames.put(id, products.get(i).getProviderName());
                ProviderItem providerItem = new ProviderItem();
                providerItem.setId(products.get(i).getProviderId());
                providerItem.setName(products.get(i).getProviderName());
                providerItem.setChecked(false);
                providerAdapter.addItem(providerItem);
            }
        }

        // isForced is captured here, so after a forced refresh even the current provider reloads
        // when picked.
        providerInput.setOnItemClickListener((adapterView, view, i, l) -> onProviderSelected(isForced, adapterView, view, i, l));

        // Show the provider passed in the intent, if any
        if (hasProviderPreset && providerNames.containsKey(String.valueOf(selectedProviderId)))
        {
            providerInput.setText(providerNames.get(String.valueOf(selectedProviderId)));
            refreshProducts(selectedProviderId);
        }
    }

    /**
     * Every provider change also closes and clears the search field.
     */
    private void refreshProducts(int selectedProviderId)
    {
        refreshFilteredProducts(selectedProviderId, true);
    }

    private void onProviderPicked(AdapterView<?> parent, View view, int position, long id)
    {
        // Reads the provider id from the row id; repeat picks of the current provider are ignored.
        int providerId = (int) providerAdapter.getItemId(position);
        if (selectedProviderId != providerId)
        {
            selectedProviderId = providerId;
            refreshProducts(selectedProviderId);
        }
    }

    private void onProviderSelected(boolean isForced, AdapterView<?> list, View view, int position, long id)
    {
        // Same as onProviderPicked, except that a forced build reloads even when the provider is
        // unchanged.
        int providerId = (int) providerAdapter.getItemId(position);
        if (isForced || selectedProviderId != providerId)
        {
            selectedProviderId = providerId;
            refreshProducts(selectedProviderId);
        }
    }

    private void requestCameraScan()
    {
        // On Android 6 and later the camera permission is asked at runtime with code 101, which
        // onRequestPermissionsResult checks. Earlier versions open the scanner right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
        else
            startScanner();
    }

    /**
     * Stops the camera and drops the reference, so onResume and onPause leave a closed scanner
     * alone.
     */
    private void onScannerDismiss(DialogInterface dialog)
    {
        if (scanner != null)
        {
            scanner.stopCamera();
            scanner = null;
        }
    }

    /**
     * Flips the stored preference, then rebuilds the layout manager and the adapter's image flag
     * from the stored value, so both follow it.
     */
    private void toggleImages(View v)
    {
        if (appPreferences.isProductImageShown())
        {
            appPreferences.saveShowProductImage(false);
            ToastHelper.makeCustomToast(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.TYPE_INFO).show();
        }
        else
        {
            appPreferences.saveShowProductImage(true);
            ToastHelper.makeCustomToast(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.TYPE_INFO).show();
        }

        layoutManager = appPreferences.getProductLayoutManager(appPreferences.isProductImageShown());
        recyclerView.setLayoutManager(layoutManager);
        productAdapter.setShowImages(appPreferences.isProductImageShown());
    }

    /**
     * Sets the peek height to the full screen height so the sheet opens fully. The camera starts
     * only after the sheet is shown, and only if its container view is found.
     */
    private void onScannerShow(DialogInterface dialog)
    {
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null)
        {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(displayMetrics.heightPixels);
            scanner.setResultHandler(this);
            scanner.startCamera();
        }
    }

    /**
     * A new scanner view is made for each scan. onScannerShow starts its camera and
     * onScannerDismiss stops it.
     */
    private void startScanner()
    {
        View bottomSheetView = View.inflate(context, R.layout.barcode_scanner, null);
        ViewGroup contentFrame = bottomSheetView.findViewById(R.id.content_frame);
        scanner = new ZXingScannerView(OrderActivity.this);
        contentFrame.addView(scanner);
        scannerSheet = new BottomSheetDialog(context);
        scannerSheet.setContentView(bottomSheetView);
        scannerSheet.setOnShowListener(this::onScannerShow);
        scannerSheet.setOnDismissListener(this::onScannerDismiss);
        scannerSheet.show();
    }

    /**
     * The dialog contains only the calendar, and the date listener is bound once the dialog is
     * shown.
     */
    private void showDatePicker(EditText input)
    {
        CalendarView calendarView = new CalendarView(context);
        Dialog dialog = new ThemedAlertBuilder(context).setView(calendarView).create();
        dialog.setOnShowListener(d -> bindDatePicker(calendarView, input, d));
        dialog.show();
    }

    /**
     * Does nothing for provider 0. Otherwise it sorts the whole shared products list in place, by
     * price or by title according to the preference, which also changes the order later dropdown
     * builds see. It then lists only the chosen provider's vouchers: provider 7 with 3 vouchers
     * gives 3 rows.
     */
    private void refreshFilteredProducts(int providerId, boolean shouldClearSearch)
    {
        if (providerId == 0)
            return;

        Comparator<Voucher> comparator;

        if (appPreferences.isSortEnabled())
            comparator = OrderActivity::compareByAmount;
        else
            comparator = OrderActivity::compareByName;

        Collections.sort(products, comparator);

        if (shouldClearSearch)
            resetSearch();

        providerInput.setAdapter(providerAdapter);
        productAdapter.clearProducts();

        for (int i = 0; i < products.size(); i++)
        {
            if (products.get(i).getProviderId() == providerId)
                productAdapter.addProduct(products.get(i));
        }

        // Updated only while the search field is closed, because showSearch hides tools while it
        // is open.
        if (searchButton.getVisibility() == View.VISIBLE)
            tools.setVisibility(productAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Swaps the label, search button and tools for the search field. It attaches the filtering
     * watcher and makes the end icon close the search.
     */
    private void showSearch(TextInputLayout layout, View v)
    {
        searchButton.setVisibility(View.GONE);
        tools.setVisibility(View.GONE);

        layout.setVisibility(View.VISIBLE);

        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);

        voucherLabel.setVisibility(View.GONE);

        searchInput.addTextChangedListener(searchWatcher);
        layout.setEndIconOnClickListener(this::onClearClick);
    }

    /**
     * Closing the search reloads the provider's full, unfiltered list.
     */
    private void onClearClick(View v)
    {
        resetSearch();
        refreshProducts(selectedProviderId);
    }

    /**
     * Flips the sort preference and sorts again through refreshProducts. With no provider
     * selected, nothing is re-sorted until one is picked.
     */
    private void toggleSort(View v)
    {
        if (appPreferences.isSortEnabled())
        {
            appPreferences.saveSort(false);
            ToastHelper.makeCustomToast(context, getString(R.string.sort_by_name), Toast.LENGTH_SHORT, ToastHelper.TYPE_INFO).show();
        }
        else
        {
            appPreferences.saveSort(true);
            ToastHelper.makeCustomToast(context, getString(R.string.sort_by_low_price), Toast.LENGTH_SHORT, ToastHelper.TYPE_INFO).show();
        }
        refreshProducts(selectedProviderId);
    }

    /**
     * The customer ID field appears only when the product has a label. A label containing
     * "qrcode", in any case, switches its icon to the scanner; otherwise the icon opens contacts.
     * Phone typing is debounced before it drives the provider lookup.
     */
    private void setupInputs()
    {
        if (product.getCustomerIdLabel() != null)
        {
            customerIdLayout.setHint(product.getCustomerIdLabel());
            customerIdLayout.setVisibility(View.VISIBLE);

            if (product.getCustomerIdLabel().toLowerCase().contains("qrcode"))
            {
                qrCodeEnabled = true;
                customerIdLayout.setEndIconDrawable(R.drawable.ic_crop_free_primary_24dp);
                customerIdLayout.setEndIconOnClickListener(this::onScanIconClick);
            }
            else
            {
                customerIdLayout.setEndIconOnClickListener(this::onCustomerIconClick);
            }
        }
        // The provider field's TextInputLayout sits two parents up.
        TextInputLayout textInputLayout = (TextInputLayout) providerInput.getParent().getParent();
        textInputLayout.setHint(product.getProviderLabel());

        // A preset provider cannot be changed by the user.
        if (hasProviderPreset && selectedProviderId != 0)
            textInputLayout.setEnabled(false);

        ((TextView) findViewById(R.id.voucherLabel)).setText(product.getVoucherLabel());
        voucherLabel = findViewById(R.id.voucherLabel);
        voucherLabel.setText(product.getVoucherLabel());

        // The phone field is hidden when the product needs no phone, but its icon listener is
        // still bound.
        phoneLayout.setVisibility(product.isPhoneRequired() ? View.VISIBLE : View.GONE);
        phoneLayout.setEndIconOnClickListener(this::onPhoneIconClick);

        // A phone from the intent is filled in here; loadInitialData looks it up once the provider
        // names exist.
        if (getIntent().getStringExtra("phone") != null)
            phoneInput.setText(getIntent().getStringExtra("phone"));

        if (getIntent().getStringExtra("customer_id") != null)
            customerIdInput.setText(getIntent().getStringExtra("customer_id"));

        phoneInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Each keystroke cancels the pending lookup, so only the last change in a 400 ms
                // pause runs it. Typing "0812" quickly triggers one lookup.
                if (searchTimer != null)
                    searchTimer.cancel();
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                // With a preset provider, the phone never changes the selection.
                if (hasProviderPreset && selectedProviderId != 0)
                    return;

                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // TimerTask runs on a background thread, so the lookup is posted to the UI
                        // thread because it updates views.
                        runOnUiThread(() -> filterByPhone(normalizePhone(s.toString())));
                    }
                }, 400);
            }
        });
    }

    /**
     * Scans from the screen's own customer ID icon write into the screen's field.
     */
    private void onScanIconClick(View v)
    {
        pendingInput = customerIdInput;
        requestCameraScan();
    }

    private void onCustomerIconClick(View v)
    {
        setContactTarget(customerIdInput);
        openContactPicker();
    }

    private void onPhoneIconClick(View v)
    {
        setContactTarget(phoneInput);
        openContactPicker();
    }

    private void onNavigationClick(View view)
    {
        onBackPressed();
    }

    /**
     * Plays the slide-out animation after the normal back handling.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * For one configured host, every extra is handed to a host-specific order activity and this
     * one finishes. The product id comes from the first non-null extra among product_id, key and
     * id. A missing id or an unknown product leaves the screen. A nonzero provider_id preset takes
     * priority over the provider_ids whitelist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (appPreferences.getHost().equals("konterpay.com"))
        {
            startActivity(new Intent(OrderActivity.this, OrderActivityKonterPay.class)
                    .putExtra("product_id", getIntent().getStringExtra("product_id"))
                    .putExtra("key", getIntent().getStringExtra("key"))
                    .putExtra("id", getIntent().getStringExtra("id"))
                    .putExtra("provider_id", getIntent().getIntExtra("provider_id", 0))
                    .putExtra("provider_ids", getIntent().getStringExtra("provider_ids"))
                    .putExtra("phone", getIntent().getStringExtra("phone"))
                    .putExtra("customer_id", getIntent().getStringExtra("customer_id")));
            finish();
            return;
        }

        String productId = null;

        if (getIntent().getStringExtra("product_id") != null)
            productId = getIntent().getStringExtra("product_id");
        else if (getIntent().getStringExtra("key") != null)
            productId = getIntent().getStringExtra("key");
        else if (getIntent().getStringExtra("id") != null)
            productId = getIntent().getStringExtra("id");

        if (productId == null)
        {
            onBackPressed();
            return;
        }

        product = appPreferences.findProduct(productId);
        if (product == null)
        {
            onBackPressed();
            return;
        }

        if (getIntent().getIntExtra("provider_id", 0) != 0)
        {
            hasProviderPreset = true;
            selectedProviderId = getIntent().getIntExtra("provider_id", 0);
        }
        else if (getIntent().hasExtra("provider_ids"))
        {
            // The format is "id|name" entries joined by ";", with the name optional: "5|A;9" gives
            // {5:"A", 9:""}.
            String[] ids = getIntent().getStringExtra("provider_ids").split(";");
            String[] parts;
            providerIds = new LinkedHashMap<>();
            for (String id : ids)
            {
                parts = id.split("\\|", 2);
                providerIds.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.order_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(this::onNavigationClick);
        }
        toolbar.setTitle(product.getName());

        // Opened here and closed in onDestroy.
        database = new DatabaseHelper(context).getReadableDatabase();
        // Must exist before populateProviders or filterByPhone run.
        providerNames = new HashMap<>();

        providerAdapter = new ProviderAdapter();
        // Starts from cached vouchers, narrowed to the provider_ids whitelist if one was given.
        products = filterByProviders(appPreferences.getVouchers(product.getId()));
        validators = appPreferences.getValidators();
        customerIdLayout = (TextInputLayout) (customerIdInput = findViewById(R.id.customerID)).getParent().getParent();
        phoneLayout = (TextInputLayout) (phoneInput = findViewById(R.id.phoneNumber)).getParent().getParent();
        providerInput = findViewById(R.id.provider);
        tools = findViewById(R.id.tools);
        searchButton = findViewById(R.id.btnSearch);
        tabs = findViewById(R.id.tabs);
        // Hidden until the first provider load, whose resetSearch shows it.
        searchButton.setVisibility(View.GONE);
        searchWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                // Filters the product list by the search text through the adapter's Filter.
                if (productAdapter != null)
                    productAdapter.getFilter().filter(s.toString());
            }
        };

        // loadInitialData runs 200 ms later on the main thread, after the views and caches set up
        // here.
        new Handler().postDelayed(this::loadInitialData, 200);

        final SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(() -> onRefresh(swipeRefresh));
    }

    /**
     * A null whitelist returns the same list object unchanged. Otherwise it returns a new list, in
     * the same order, with only the vouchers whose provider id is a whitelist key. With whitelist
     * {5, 9} and providers 5, 7, 9, the vouchers for 5 and 9 are kept.
     */
    public ArrayList<Voucher> filterByProviders(ArrayList<Voucher> products)
    {
        if (providerIds == null)
            return products;

        ArrayList<Voucher> filteredProducts = new ArrayList<>();

        for (int i = 0; i < products.size(); i++)
        {
            if (providerIds.containsKey(String.valueOf(products.get(i).getProviderId())))
                filteredProducts.add(products.get(i));
        }
        return filteredProducts;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only three configured hosts get a refresh button in the toolbar.
        if (appPreferences.getHost().equals("arenakuota.com") || appPreferences.getHost().equals("konterpintar.com") || appPreferences.getHost().equals("kimnoon.com"))
        {
            MenuItem menuItem = menu.add(R.string.refresh);
            menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_baseline_refresh_white_24);
            menuItem.setOnMenuItemClickListener(this::onRefreshMenuClick);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels a pending phone lookup so it cannot touch the views after the screen is
        // destroyed.
        if (searchTimer != null)
            searchTimer.cancel();
        if (database != null)
            database.close();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Releases the camera while the screen is in the background; onResume restarts it.
        if (scanner != null)
            scanner.stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The scanner opens only if the first permission in the result was granted; a denial does
        // nothing.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startScanner();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Restarts the camera only if a scanner sheet is still open, since onScannerDismiss sets
        // scanner to null.
        if (scanner != null)
        {
            scanner.setResultHandler(this);
            scanner.startCamera();
        }
    }

    /**
     * pendingInput is set before every scan by onScanIconClick or by the order flow's pickCustomerId.
     */
    @Override
    public void handleResult(final Result result)
    {
        pendingInput.setText(result.getText());

        // Dismissing the sheet triggers onScannerDismiss, which stops the camera.
        if (scannerSheet != null)
            scannerSheet.dismiss();
    }
}
