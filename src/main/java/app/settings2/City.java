/*
 * Stores a city's numeric id, name and postal code for listing under its Region. Here the postal
 * code is an int, while ShippingAddress keeps its postal code as a String.
 */
package app.settings2;

/**
 * A city of a Region.
 */
public class City {

    private int id;
    private String name;
    private int postalCode;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(int postalCode) {
        this.postalCode = postalCode;
    }
}
