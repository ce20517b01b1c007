package app.settings2;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A receipt as printed and shared: date, title, subtitle, label/value body rows, the serial
 * number block (label, value, style "normal" | "2h" | "2wh") and the receipt's own footer.
 */
public class Receipt implements Serializable {
    private String date, title, subtitle = "", snLabel = "", snValue = "", snStyle = "normal", footer = "";
    private ArrayList<String[]> body = new ArrayList<>();

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public ArrayList<String[]> getBody() { return body; }
    public void setBody(ArrayList<String[]> body) { this.body = body; }
    public String getSnLabel() { return snLabel; }
    public void setSnLabel(String snLabel) { this.snLabel = snLabel; }
    public String getSnValue() { return snValue; }
    public void setSnValue(String snValue) { this.snValue = snValue; }
    public String getSnStyle() { return snStyle; }
    public void setSnStyle(String snStyle) { this.snStyle = snStyle; }
    public String getFooter() { return footer; }
    public void setFooter(String footer) { this.footer = footer; }
}
