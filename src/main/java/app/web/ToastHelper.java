/*
 * Builds custom toasts from an inflated layout whose background shape and icon are chosen by an
 * integer type code. makeCustomToast is static and returns a plain Toast with the caller's
 * duration; JsBridge maps its type strings onto the TYPE constants.
 */
package app.web;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.onyizreload.w38s.R;

/**
 * Serves as a holder for the type codes and the factory; makeCustomToast creates a plain Toast,
 * not an instance of this class.
 */
public class ToastHelper extends Toast {

    /**
     * makeCustomToast compares these codes with ==, so callers must pass one of these values;
     * JsBridge does so through its string mapping.
     */
    public static int TYPE_SUCCESS = 1;
    public static int TYPE_WARNING = 2;
    public static int TYPE_ERROR   = 3;
    public static int TYPE_INFO    = 4;
    public static int TYPE_DEFAULT = 5;

    protected ToastHelper() {
        super(null);
    }

    // type: 1 success, 2 warning, 3 error, 4 info, 5 default
    public static Toast makeCustomToast(
            Context context, String message, int length, int type) {

        Toast toast = new Toast(context);
        toast.setDuration(length);

        View layout = View.inflate(context, R.layout.toast_layout, null);

        TextView  textView = layout.findViewById(R.id.toast_text);
        LinearLayout backgroundView = layout.findViewById(R.id.toast_type);
        ImageView icon     = layout.findViewById(R.id.toast_icon);

        textView.setText(message);

        // A type outside 1 to 5 matches no branch, so the layout keeps its inflated background and
        // icon.
        if (type == TYPE_SUCCESS) {
            backgroundView.setBackgroundResource(R.drawable.success_shape);
            icon.setImageResource(R.drawable.ic_check_black_24dp);
        } else if (type == TYPE_WARNING) {
            backgroundView.setBackgroundResource(R.drawable.warning_shape);
            icon.setImageResource(R.drawable.ic_warning_black_24dp);
        } else if (type == TYPE_ERROR) {
            backgroundView.setBackgroundResource(R.drawable.error_shape);
            icon.setImageResource(R.drawable.ic_close_black_24dp);
        } else if (type == TYPE_INFO) {
            backgroundView.setBackgroundResource(R.drawable.info_shape);
            icon.setImageResource(R.drawable.ic_info_outline_black_24dp);
        } else if (type == TYPE_DEFAULT) {
            backgroundView.setBackgroundResource(R.drawable.default_shape);
            // TYPE_DEFAULT is the only type that hides the icon; each other type replaces the
            // icon's image.
            icon.setVisibility(View.GONE);
        }

        toast.setDuration(length);
        // setView replaces the standard toast view, so the toast shows the inflated text,
        // background and icon.
        toast.setView(layout);

        return toast;
    }
}
