/*
 * Wraps AlertDialog.Builder with short-named methods that each forward to one of the builder's own
 * setters through super. Because each call is bound to AlertDialog.Builder's implementation, a
 * subclass can override setMessage, setIcon, setPositiveButton and the others and still reach the
 * plain setter from inside its override through these names, without recursing into itself. Each
 * method returns what the builder's setter returns, which is the same builder, so calls can be
 * chained.
 */
package alert;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

/**
 * The AlertDialog builder under ThemedAlertBuilder. Its short names call the builder's own setters
 * through super, so ThemedAlertBuilder's overrides of those setters don't call back into themselves.
 */
public class BaseAlertBuilder extends AlertDialog.Builder {

    /**
     * The theme resource is passed to AlertDialog.Builder, which styles every dialog this builder
     * creates with it.
     */
    public BaseAlertBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }

    public AlertDialog.Builder cancelable(boolean cancelable) {
        return super.setCancelable(cancelable);
    }

    public AlertDialog.Builder messageRes(int messageId) {
        return super.setMessage(messageId);
    }

    public AlertDialog.Builder iconRes(int iconId) {
        return super.setIcon(iconId);
    }

    public AlertDialog.Builder positiveButtonRes(int textId, DialogInterface.OnClickListener listener) {
        return super.setPositiveButton(textId, listener);
    }

    public AlertDialog.Builder negativeButtonRes(int textId, DialogInterface.OnClickListener listener) {
        return super.setNegativeButton(textId, listener);
    }

    public AlertDialog.Builder negativeButtonText(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setNegativeButton(text, listener);
    }

    public AlertDialog.Builder neutralButtonRes(int textId, DialogInterface.OnClickListener listener) {
        return super.setNeutralButton(textId, listener);
    }

    public AlertDialog.Builder dismissListener(DialogInterface.OnDismissListener listener) {
        return super.setOnDismissListener(listener);
    }

    /**
     * Unlike the other methods this one keeps the set-prefix; it forwards to the adapter-based
     * setSingleChoiceItems, with checkedItem as the preselected row.
     */
    public AlertDialog.Builder setSingleChoiceAdapterItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
        return super.setSingleChoiceItems(adapter, checkedItem, listener);
    }
}
