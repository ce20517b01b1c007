/*
 * Holds one courier option, with both the numbers and the server's formatted texts for its cost
 * and payment amount, filled through setters. Only the texts have getters, so a display uses
 * costStr and paymentAmountStr; the int cost and paymentAmount are stored but never read in this
 * class.
 */
package app.settings2;

/**
 * A courier offer for a shipped order: its cost, the delivery estimate and the amount to pay.
 */
public class CourierInfo {

    private String id;
    private String name;
    private int cost;
    private String costStr;
    /**
     * The delivery estimate is kept as a single text, not as a day count.
     */
    private String estimation;
    private int paymentAmount;
    private String paymentAmountStr;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public String getCostStr() {
        return costStr;
    }

    public void setCostStr(String costStr) {
        this.costStr = costStr;
    }

    public String getEstimation() {
        return estimation;
    }

    public void setEstimation(String estimation) {
        this.estimation = estimation;
    }

    public void setPaymentAmount(int paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public String getPaymentAmountStr() {
        return paymentAmountStr;
    }

    public void setPaymentAmountStr(String paymentAmountStr) {
        this.paymentAmountStr = paymentAmountStr;
    }
}
