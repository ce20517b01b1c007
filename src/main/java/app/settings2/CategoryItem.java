/*
 * Holds one category's identity, image, link, and the labels and input types its order form uses,
 * all filled through setters. Only isPhoneRequired derives anything: it turns the presence of a
 * phone-number label into whether the form asks for a phone number. The class is Serializable, so
 * a category can be written out with Java serialization together with all its labels.
 */
package app.settings2;

import java.io.Serializable;

/**
 * A product category (a "product" of the server's products list) with its order-form labels.
 */
public class CategoryItem implements Serializable {

    /**
     * The id is a String, unlike the int ids of City and Region.
     */
    private String id;
    private String name;
    private String image;
    private String url;
    private String subtitle;
    private String description;
    private String providerLabel;
    private String voucherLabel;
    private String phoneNumberLabel;
    /**
     * Input types are kept as the server's strings; this class has setters for the two input types
     * but no getters.
     */
    private String phoneNumberInputType;
    private String customerIdInputType;
    private String customerIdLabel;
    /**
     * Set only through setActive; nothing in this class reads it.
     */
    private boolean active;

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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getProviderLabel() {
        return providerLabel;
    }

    public void setProviderLabel(String providerLabel) {
        this.providerLabel = providerLabel;
    }

    public String getVoucherLabel() {
        return voucherLabel;
    }

    public void setVoucherLabel(String voucherLabel) {
        this.voucherLabel = voucherLabel;
    }

    public void setPhoneNumberLabel(String phoneNumberLabel) {
        this.phoneNumberLabel = phoneNumberLabel;
    }

    /** The phone field is asked for when the product has a phone-number label. */
    public boolean isPhoneRequired() {
        return phoneNumberLabel != null;
    }

    public void setPhoneNumberInputType(String phoneNumberInputType) {
        this.phoneNumberInputType = phoneNumberInputType;
    }

    public void setCustomerIdInputType(String customerIdInputType) {
        this.customerIdInputType = customerIdInputType;
    }

    public String getCustomerIdLabel() {
        return customerIdLabel;
    }

    public void setCustomerIdLabel(String customerIdLabel) {
        this.customerIdLabel = customerIdLabel;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
