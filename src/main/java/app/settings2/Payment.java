package app.settings2;

/**
 * A payment method from the server's payments list.
 */
public class Payment {

    private String id;
    private String name;
    private String template;
    private int rate;
    private int round;
    private boolean confirmButton;
    private boolean disabled;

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

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public void setConfirmButton(boolean confirmButton) {
        this.confirmButton = confirmButton;
    }

    /** Whether a waiting transaction paid this way offers the confirm-payment button. */
    public boolean hasConfirmButton() {
        return confirmButton;
    }

    /** A disabled method is listed but cannot be chosen. */
    public boolean isUnavailable() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
