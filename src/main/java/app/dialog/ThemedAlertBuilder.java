/*
 * Alert builder that fixes the dialog theme to R.style.AlertDialogTheme and re-exposes the setters
 * of BaseAlertBuilder with a ThemedAlertBuilder return type. Each setter forwards its arguments to
 * one base method and returns this, so a chain of calls stays typed as this class and can end in
 * create. Where the base method has a different name, such as cancelable, messageRes or
 * dismissListener, the setter here maps onto it.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import alert.BaseAlertBuilder;

import com.onyizreload.w38s.R;

public class ThemedAlertBuilder extends BaseAlertBuilder {

    /**
     * The theme is passed straight to the base constructor, so every builder made through this
     * class uses it and callers cannot choose another.
     */
    public ThemedAlertBuilder(Context context) {
        super(context, R.style.AlertDialogTheme);
    }

    @Override
    public ThemedAlertBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public ThemedAlertBuilder setIcon(Drawable icon) {
        super.setIcon(icon);
        return this;
    }

    /**
     * Not an override: forwards to the base cancelable method and returns this so the chain keeps
     * its type.
     */
    public ThemedAlertBuilder setCancelable(boolean cancelable) {
        super.cancelable(cancelable);
        return this;
    }

    @Override
    public ThemedAlertBuilder setCustomTitle(View customTitleView) {
        super.setCustomTitle(customTitleView);
        return this;
    }

    /**
     * The ById setters take resource ids and forward them to the base methods ending in Res,
     * without resolving the text or drawable here.
     */
    public ThemedAlertBuilder setMessageById(int message_id) {
        super.messageRes(message_id);
        return this;
    }

    @Override
    public ThemedAlertBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    public ThemedAlertBuilder setIconById(int icon_id) {
        super.iconRes(icon_id);
        return this;
    }

    @Override
    public ThemedAlertBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    public ThemedAlertBuilder setPositiveButtonById(int text_id, DialogInterface.OnClickListener listener) {
        super.positiveButtonRes(text_id, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(text, listener);
        return this;
    }

    public ThemedAlertBuilder setNegativeButtonById(int text_id, DialogInterface.OnClickListener listener) {
        super.negativeButtonRes(text_id, listener);
        return this;
    }

    /**
     * Forwards to negativeButtonText rather than to a same-named base method, unlike
     * setPositiveButton and setNeutralButton.
     */
    public ThemedAlertBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.negativeButtonText(text, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        super.setOnKeyListener(onKeyListener);
        return this;
    }

    public ThemedAlertBuilder setNeutralButtonById(int text_id, DialogInterface.OnClickListener listener) {
        super.neutralButtonRes(text_id, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(text, listener);
        return this;
    }

    @Override
    public AlertDialog create() {
        return super.create();
    }

    @Override
    public ThemedAlertBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        super.setSingleChoiceItems(items, checkedItem, listener);
        return this;
    }

    /**
     * Forwards to the base dismissListener method, so the listener is handed to the base builder
     * rather than stored here.
     */
    public ThemedAlertBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.dismissListener(listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
        super.setMultiChoiceItems(items, checkedItems, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        super.setAdapter(adapter, listener);
        return this;
    }

    @Override
    public ThemedAlertBuilder setSingleChoiceAdapterItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
        super.setSingleChoiceAdapterItems(adapter, checkedItem, listener);
        return this;
    }
}
