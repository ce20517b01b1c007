/*
 * Holds the fields of a transaction search as strings. Each setter passes its argument through
 * orEmpty, so a null is never stored and every getter returns a non-null string.
 */
package settings2;

/**
 * The transaction search: product key and its shown name, customer number (sid) and date range
 * ("dd-MM-yyyy"). Every field is "" when unset.
 */
public class SearchFilter {

    private String key = "";
    private String name = "";
    private String sid = "";
    private String fromDate = "";
    private String toDate = "";

    /**
     * Maps null to "" and returns any other value unchanged, including blank or untrimmed text.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = orEmpty(key);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = orEmpty(name);
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = orEmpty(sid);
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = orEmpty(fromDate);
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = orEmpty(toDate);
    }
}
