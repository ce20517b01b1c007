/*
 * Copies the device's phone contacts into the contact_list preference as a JSON array of name and
 * phone objects sorted by display name. onStartCommand first checks READ_CONTACTS. It then reads
 * the contacts on a new thread, away from the main thread, and stops its own start id when done.
 * START_NOT_STICKY keeps the system from restarting the service after it is killed.
 */
package com.w38s.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings2.AppPreferences;

/**
 * Reads the phone's contacts into the "contact_list" pref (a JSON array of {name, phone}) that
 * the contact picker lists. Started by StartupActivity when config custom_contact_list is set;
 * does nothing without READ_CONTACTS.
 */
public class W38sService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the permission it stops at once, and any earlier contact_list stays as it was.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(() -> {
            loadContacts();
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    private void loadContacts() {
        JSONArray list = new JSONArray();
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " asc");
        // A null cursor returns without writing, so the stored list is kept.
        if (cursor == null) return;
        try {
            while (cursor.moveToNext()) {
                // There is one entry per phone row, so a contact with two numbers appears twice.
                // Indexes 0 and 1 follow the projection's order.
                list.put(new JSONObject().put("name", cursor.getString(0)).put("phone", cursor.getString(1)));
            }
        } catch (JSONException ignored) {
        } finally {
            cursor.close();
        }
        // The whole value is replaced, and apply() writes it asynchronously.
        AppPreferences.getInstance(this).getPrefs().edit().putString("contact_list", list.toString()).apply();
    }
}
