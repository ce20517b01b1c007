/*
 * Collects the fields of one transaction through setters, mostly as the server's strings. It also
 * keeps independent status flags and the extra billing, shipping and courier objects. Java
 * serialization writes every field except the transient ones, so a Transaction read back from a
 * stream has null billing details, shipping addresses and courier, even if they were set before.
 * Code that passes a Transaction on must fetch or set those again where they are needed.
 */
package app.settings2;

import org.json.JSONArray;

import java.io.Serializable;

/**
 * One transaction as the details screen reads it from transaction_details. The price is kept as
 * the server's texts: getPrice is the unit amount (original_amount), getTotalAmount the total
 * (price_str). Billing details, shipping and courier stay out of the serialized form.
 */
public class Transaction implements Serializable {
    /**
     * Numeric and string ids sit side by side: id, voucherId and providerId are ints, while
     * productId and paymentId are strings.
     */
    private int id;
    private int voucherId;
    private int providerId;
    private int quantity;
    private String productId;
    private String productName;
    private String providerName;
    private String voucherName;
    private String weight;
    private String paymentId;
    private String paymentLogo;
    private String paymentName;
    /**
     * Starts as an empty string rather than null, so getCustomerId returns non-null unless
     * setCustomerId is given null.
     */
    private String customerId = "";
    private String phone;
    /**
     * Both amounts are stored as texts and never parsed here; the two price getters return them
     * exactly as given.
     */
    private String originalAmount;
    private String priceStr;
    private String date;
    private String status;
    private String sn;
    private String statusInfo;
    private String expiredTime;
    private String awbNumber;
    private String deliveryStatus;
    private String image;
    /**
     * Each state is a separate flag set on its own, so nothing in this class stops two of them
     * from being true at once.
     */
    private boolean success;
    private boolean inProcess;
    private boolean waitingPayment;
    private boolean refund;
    private boolean expired;
    /**
     * JSONArray does not implement Serializable, and neither do ShippingAddress nor CourierInfo,
     * so these fields are marked transient to keep serialization from failing on them.
     */
    private transient JSONArray billingDetails;
    private transient ShippingAddress shippingFrom, shippingTo;
    private transient CourierInfo courier;

    public void setId(int id) { this.id = id; }
    public int getId() { return id; }
    public void setVoucherId(int voucherId) { this.voucherId = voucherId; }
    public int getVoucherId() { return voucherId; }
    /**
     * providerId, image, refund and expired have only setters; nothing in this class reads them
     * back.
     */
    public void setProviderId(int providerId) { this.providerId = providerId; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public int getQuantity() { return quantity; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getProductId() { return productId; }
    public void setProductName(String productName) { this.productName = productName; }
    public String getProductName() { return productName; }
    public void setProviderName(String providerName) { this.providerName = providerName; }
    public String getProviderName() { return providerName; }
    public void setVoucherName(String voucherName) { this.voucherName = voucherName; }
    public String getVoucherName() { return voucherName; }
    public void setWeight(String weight) { this.weight = weight; }
    public String getWeight() { return weight; }
    public void setPaymentId(String paymentId) { this.paymentId = paymentId; }
    public String getPaymentId() { return paymentId; }
    public void setPaymentLogo(String paymentLogo) { this.paymentLogo = paymentLogo; }
    public String getPaymentLogo() { return paymentLogo; }
    public void setPaymentName(String paymentName) { this.paymentName = paymentName; }
    public String getPaymentName() { return paymentName; }
    public void setCustomerId(String customerId) { this.customerId = customerId; }
    public String getCustomerId() { return customerId; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getPhone() { return phone; }
    public void setOriginalAmount(String originalAmount) { this.originalAmount = originalAmount; }
    public void setPriceStr(String priceStr) { this.priceStr = priceStr; }
    public void setDate(String date) { this.date = date; }
    public String getDate() { return date; }
    public void setStatus(String status) { this.status = status; }
    public String getStatus() { return status; }
    public void setSn(String sn) { this.sn = sn; }
    public String getSn() { return sn; }
    public void setStatusInfo(String statusInfo) { this.statusInfo = statusInfo; }
    public String getStatusInfo() { return statusInfo; }
    /**
     * The expiry time is kept as the server's text and is not compared against the clock here.
     */
    public void setExpiredTime(String expiredTime) { this.expiredTime = expiredTime; }
    public String getExpiredTime() { return expiredTime; }
    public void setAwbNumber(String awbNumber) { this.awbNumber = awbNumber; }
    public String getAwbNumber() { return awbNumber; }
    public void setDeliveryStatus(String deliveryStatus) { this.deliveryStatus = deliveryStatus; }
    public String getDeliveryStatus() { return deliveryStatus; }
    public void setImage(String image) { this.image = image; }
    public void setSuccess(boolean success) { this.success = success; }
    public boolean isSuccess() { return success; }
    public void setInProcess(boolean inProcess) { this.inProcess = inProcess; }
    public boolean isInProcess() { return inProcess; }
    public void setWaitingPayment(boolean waitingPayment) { this.waitingPayment = waitingPayment; }
    public boolean isWaitingPayment() { return waitingPayment; }
    public void setRefund(boolean refund) { this.refund = refund; }
    public void setExpired(boolean expired) { this.expired = expired; }
    public String getPrice() { return originalAmount; }
    public String getTotalAmount() { return priceStr; }
    public void setBillingDetails(JSONArray billingDetails) { this.billingDetails = billingDetails; }
    public JSONArray getBillingDetails() { return billingDetails; }
    public void setShippingFrom(ShippingAddress shippingFrom) { this.shippingFrom = shippingFrom; }
    public ShippingAddress getShippingFrom() { return shippingFrom; }
    public void setShippingTo(ShippingAddress shippingTo) { this.shippingTo = shippingTo; }
    public ShippingAddress getShippingTo() { return shippingTo; }
    public void setCourier(CourierInfo courier) { this.courier = courier; }
    public CourierInfo getCourier() { return courier; }
}
