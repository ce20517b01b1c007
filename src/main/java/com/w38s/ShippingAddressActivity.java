/*
 * One screen serves two modes, chosen once by the boolean add extra. List mode shows the rows of
 * the local shipping_address table, and form mode inserts a new row. In list mode, onResume
 * reloads the table each time the screen comes back, so an address saved from the add screen it
 * started appears on return. The form fills the province spinner from the stored regions and
 * rebuilds the city spinner whenever a province is picked. Picking a city copies its postal code
 * into the form. Save checks the four text fields and the city, stores both ids and names, and
 * finishes.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.onyizreload.w38s.R;

import java.util.ArrayList;

import app.settings2.City;
import app.settings2.Region;
import app.settings2.ShippingAddress;
import app.util.DatabaseHelper;
import app.web.ToastHelper;

/**
 * The saved shipping addresses (local shipping_address table). With extra "add" it shows the form
 * for a new address: name, phone, province and city from the regions startup stored, postal code
 * (filled from the city) and address.
 */
public class ShippingAddressActivity extends BaseActivity {

    /**
     * Opened in onCreate and used by both the list query and the form's insert.
     */
    private SQLiteDatabase database;
    /**
     * Set only in form mode. The province spinner's position indexes this list, and the city
     * spinner's position indexes the chosen region's cities.
     */
    private ArrayList<Region> regions;
    /**
     * These fields are bound only in showForm, so they stay null in list mode.
     */
    private TextInputEditText name, phone, postalCode, address;
    private Spinner province, city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shipping_address_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The navigation icon finishes the screen in both modes.
        toolbar.setNavigationOnClickListener(v -> finish());
        database = new DatabaseHelper(this).getWritableDatabase();

        // In add mode the list is never loaded: onResume checks the same extra.
        if (getIntent().getBooleanExtra("add", false)) {
            toolbar.setTitle(R.string.add_shipping_address);
            showForm();
        } else {
            toolbar.setTitle(R.string.shipping_address);
            // Opens a second instance of this screen in add mode on top of this one. This instance
            // reloads its list when it resumes.
            findViewById(R.id.addButton).setOnClickListener(v ->
                    startActivity(new Intent(this, ShippingAddressActivity.class).putExtra("add", true)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is loaded here rather than in onCreate, so it refreshes after returning from
        // the form.
        if (!getIntent().getBooleanExtra("add", false)) showList();
    }

    /**
     * getColumnIndex returns -1 for an unknown column, so these names must match the table's
     * columns.
     */
    @SuppressLint("Range")
    private void showList() {
        final ArrayList<ShippingAddress> addresses = new ArrayList<>();
        // Ordering by id descending puts the newest address first.
        Cursor cursor = database.rawQuery("select * from shipping_address order by id desc", null);
        while (cursor.moveToNext()) {
            ShippingAddress a = new ShippingAddress();
            a.setName(cursor.getString(cursor.getColumnIndex("name")));
            a.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            a.setProvince(cursor.getString(cursor.getColumnIndex("province")));
            a.setCity(cursor.getString(cursor.getColumnIndex("city")));
            a.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
            a.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            addresses.add(a);
        }
        cursor.close();

        findViewById(R.id.empty).setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Each call builds a new adapter over a freshly read list. The anonymous ViewHolder only
        // holds the inflated row.
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.shipping_address_list, parent, false)) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ShippingAddress a = addresses.get(position);
                View v = holder.itemView;
                // Only the first row shows the divider.
                v.findViewById(R.id.divider).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                ((TextView) v.findViewById(R.id.shippingReceiver)).setText(a.getName());
                ((TextView) v.findViewById(R.id.shippingPhone)).setText(a.getPhone());
                ((TextView) v.findViewById(R.id.shippingAddress)).setText(a.getAddress() + ", " + a.getCity()
                        + ", " + a.getProvince() + " " + a.getPostalCode());
            }

            @Override
            public int getItemCount() {
                return addresses.size();
            }
        });
    }

    private void showForm() {
        findViewById(R.id.listLayout).setVisibility(View.GONE);
        findViewById(R.id.formLayout).setVisibility(View.VISIBLE);
        name = findViewById(R.id.name);
        phone = findViewById(R.id.phone);
        postalCode = findViewById(R.id.postalCode);
        address = findViewById(R.id.address);
        province = findViewById(R.id.province);
        city = findViewById(R.id.city);

        // The order of the regions sets the spinner positions that selectedCity and save index
        // back into.
        regions = appPreferences.getRegions();
        ArrayList<String> names = new ArrayList<>();
        for (Region r : regions) names.add(r.getName());
        province.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<String> cities = new ArrayList<>();
                // Replacing the adapter drops the previous province's cities. A region with no
                // cities leaves nothing to select, and selectedCity then returns null.
                for (City c : regions.get(position).getCities()) cities.add(c.getName());
                city.setAdapter(new ArrayAdapter<>(ShippingAddressActivity.this, android.R.layout.simple_spinner_dropdown_item, cities));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                City c = selectedCity();
                // The postal code field is overwritten on every city pick, replacing any value
                // typed earlier.
                if (c != null) postalCode.setText(String.valueOf(c.getPostalCode()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        findViewById(R.id.save).setOnClickListener(v -> save());
    }

    /**
     * Returns null when either spinner has no selection (position -1). It also returns null when
     * the city position is outside the current province's cities, which can happen while the city
     * adapter is being swapped.
     */
    private City selectedCity() {
        int p = province.getSelectedItemPosition(), c = city.getSelectedItemPosition();
        if (p < 0 || p >= regions.size() || c < 0 || c >= regions.get(p).getCities().size()) return null;
        return regions.get(p).getCities().get(c);
    }

    /**
     * Text made only of whitespace counts as empty. The error message has {FIELD} replaced by the
     * field's hint.
     */
    private boolean isEmpty(TextInputEditText field) {
        if (field.getText() == null || field.getText().toString().trim().isEmpty()) {
            field.setError(getString(R.string.error_field_empty).replace("{FIELD}", String.valueOf(field.getHint())));
            return true;
        }
        return false;
    }

    private void save() {
        City c = selectedCity();
        // The non-short-circuit | calls isEmpty on all four fields, so every empty one gets its
        // error in one tap, not just the first.
        if (isEmpty(name) | isEmpty(phone) | isEmpty(postalCode) | isEmpty(address)) return;
        // The city is checked only after all the text fields are filled.
        if (c == null) {
            ToastHelper.makeCustomToast(this, getString(R.string.select_city), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            return;
        }
        // The province position is in range here, because selectedCity has just succeeded with it.
        Region r = regions.get(province.getSelectedItemPosition());
        ContentValues values = new ContentValues();
        values.put("name", name.getText().toString().trim());
        // The phone is stored through normalizePhone rather than as typed.
        values.put("phone", normalizePhone(phone.getText().toString().trim()));
        values.put("province_id", r.getId());
        values.put("province", r.getName());
        values.put("city_id", c.getId());
        values.put("city", c.getName());
        values.put("postal_code", postalCode.getText().toString().trim());
        values.put("address", address.getText().toString().trim());
        // The row stores both ids and names, but the list reads only the names.
        database.insert("shipping_address", null, values);
        ToastHelper.makeCustomToast(this, getString(R.string.shipping_address_saved), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
        // Finishing returns to the list screen, whose onResume reloads and shows the new row.
        finish();
    }
}
