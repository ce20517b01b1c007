/*
 * Reads one deposit from a JSON object, once in the constructor, and exposes it read-only along
 * with five status checks. Missing fields become 0 or an empty string.
 */
package app.settings2;

import org.json.JSONObject;

/**
 * One deposit (a balance top-up) as the server lists it: {id, amount, payment, status, date}.
 */
public class DepositItem {

    /**
     * All fields are final, so an item never changes after it is constructed.
     */
    private final int id;
    private final String amount, payment, status, date;

    public DepositItem(JSONObject json) {
        id = json.optInt("id");
        amount = json.optString("amount");
        payment = json.optString("payment");
        status = json.optString("status");
        date = json.optString("date");
    }

    public int getId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public String getPayment() {
        return payment;
    }

    public String getStatus() {
        return status;
    }

    public String getDate() {
        return date;
    }

    /**
     * The status checks ignore case, so "Pending" matches; an empty or unknown status makes all
     * five checks false.
     */
    public boolean isPending() {
        return status.equalsIgnoreCase("pending");
    }

    public boolean isProcessing() {
        return status.equalsIgnoreCase("processing");
    }

    public boolean isSuccess() {
        return status.equalsIgnoreCase("success");
    }

    public boolean isFailed() {
        return status.equalsIgnoreCase("failed");
    }

    public boolean isCanceled() {
        return status.equalsIgnoreCase("canceled");
    }
}
