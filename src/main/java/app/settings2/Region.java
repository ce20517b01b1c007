/*
 * Stores a province's id, name and list of City entries. The cities list is held as given and
 * stays null until setCities is called, so callers must check it before iterating.
 */
package app.settings2;

import java.util.ArrayList;

/**
 * A province with its cities, from the cached "regional" list.
 */
public class Region {

    private int id;
    private String name;
    private ArrayList<City> cities;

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

    public ArrayList<City> getCities() {
        return cities;
    }

    public void setCities(ArrayList<City> cities) {
        this.cities = cities;
    }
}
