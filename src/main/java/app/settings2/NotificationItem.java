/*
 * Reads one notification from a JSON object in the constructor into final fields. A missing number
 * becomes 0 and missing text an empty string. A missing is_read or is_security becomes false, so
 * an absent flag reads as unread and not security-related.
 */
package app.settings2;

import org.json.JSONObject;

/**
 * One notification of the account: {id, title, message, date, is_read, is_security}.
 */
public class NotificationItem {

    private final int id;
    private final String title, message, date;
    private final boolean read, security;

    public NotificationItem(JSONObject json) {
        id = json.optInt("id");
        title = json.optString("title");
        message = json.optString("message");
        date = json.optString("date");
        read = json.optBoolean("is_read");
        security = json.optBoolean("is_security");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isSecurity() {
        return security;
    }
}
