/*
 * Creates the app's local SQLite file with a favorites table and a shipping_address table.
 * SQLiteOpenHelper calls onCreate on the first open and onUpgrade when DATABASE_VERSION is higher
 * than the stored version.
 */
package app.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local SQLite database: saved favorites and shipping addresses.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "w38s.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, and that deletes every saved
     * favorite and address.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // last_order starts at 0 for each new favorite row.
        db.execSQL("create table favorites (id integer primary key autoincrement, product_id text,"
                + " provider_id integer, voucher_id integer, last_order integer default 0)");
        db.execSQL("create table shipping_address (id integer primary key autoincrement, name text,"
                + " phone text, province_id integer, province text, city_id integer, city text,"
                + " postal_code text, address text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No data is migrated: both tables are dropped and then rebuilt empty by onCreate.
        db.execSQL("drop table if exists favorites");
        db.execSQL("drop table if exists shipping_address");
        onCreate(db);
    }
}
