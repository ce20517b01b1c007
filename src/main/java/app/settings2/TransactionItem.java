/*
 * Holds one buyer record that fromJson builds from a single JSON object; after that its values are
 * only read through the getters, since nothing in the class changes them.
 */
package app.settings2;

import org.json.JSONObject;

/**
 * One recent buyer of a voucher: a registered user or a guest, with the number and date.
 */
public class TransactionItem {

    private boolean registered;
    private String userName;
    private String phone;
    private String altPhone;
    private String date;

    public static TransactionItem fromJson(JSONObject json) {
        TransactionItem t = new TransactionItem();
        // When a key is absent, optBoolean gives false and optString gives an empty string, so a
        // missing name or phone reads as "" rather than null.
        t.registered = json.optBoolean("registered");
        t.userName = json.optString("user_name");
        t.phone = json.optString("phone");
        t.altPhone = json.optString("alt_phone");
        t.date = json.optString("date");
        return t;
    }

    public boolean isRegistered() {
        return registered;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhone() {
        return phone;
    }

    public String getAltPhone() {
        return altPhone;
    }

    public String getDate() {
        return date;
    }
}
