/*
 * Parses the server's account_details object into a Serializable value through fromJson and keeps
 * it together with its nested security settings. The id, username and name are required: fromJson
 * throws JSONException when any of them is missing or has the wrong type. Every other field falls
 * back to the library default of an empty string or zero. Security belongs to the serialized form,
 * which is why it implements Serializable too.
 */
package app.settings2;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The signed-in account as the server's account_details describes it.
 */
public class Account implements Serializable {

    private int id;
    private String username;
    private String name;
    private String email;
    private String phone;
    private String address;
    private long balance;
    private String balanceStr;
    private String status;
    private String level;
    /**
     * Created here so getSecurity never returns null, even for an account whose JSON had no
     * security block.
     */
    private Security security = new Security();

    /** The account's security settings: OTP channel, login notification, order verification. */
    public static class Security implements Serializable {
        private String otp = "none";
        private boolean loginNotify;
        private boolean passwordVerify;

        public String getOtp() {
            return otp;
        }

        public boolean isLoginNotify() {
            return loginNotify;
        }

        public boolean isPasswordVerify() {
            return passwordVerify;
        }
    }

    public static Account fromJson(JSONObject json) throws JSONException {
        Account a = new Account();
        a.id = json.getInt("id");
        a.username = json.getString("username");
        a.name = json.getString("name");
        a.email = json.optString("email");
        a.phone = json.optString("phone");
        a.address = json.optString("address");
        // A missing or unparsable balance reads as 0; the display text comes separately from
        // balance_str.
        a.balance = json.optLong("balance");
        a.balanceStr = json.optString("balance_str");
        a.status = json.optString("status");
        a.level = json.optString("level");
        // optJSONObject gives null when the key is missing or is not an object, and then the
        // defaults stay: OTP "none" and both flags false.
        JSONObject sec = json.optJSONObject("security");
        if (sec != null) {
            // A security block without an otp key also falls back to "none".
            a.security.otp = sec.optString("otp", "none");
            a.security.loginNotify = sec.optBoolean("login_notify");
            a.security.passwordVerify = sec.optBoolean("password_verify");
        }
        return a;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public long getBalance() {
        return balance;
    }

    /**
     * The number and its text are set separately, so a caller that changes one should change the
     * other to keep them in step.
     */
    public void setBalance(long balance) {
        this.balance = balance;
    }

    public String getBalanceStr() {
        return balanceStr;
    }

    public void setBalanceStr(String balanceStr) {
        this.balanceStr = balanceStr;
    }

    public String getStatus() {
        return status;
    }

    public String getLevel() {
        return level;
    }

    public Security getSecurity() {
        return security;
    }
}
