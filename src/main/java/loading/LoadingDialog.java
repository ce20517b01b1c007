/*
 * Builds a simple progress dialog in code: a spinner beside a message, padded by 24dp, with its
 * cancel behaviour set through the builder. The constructor is private, so dialogs come only from
 * LoadingDialogBuilder. Its setters chain, and build makes a new dialog on each call.
 */
package loading;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A modal progress dialog with a message, made by its builder.
 */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context, String message, boolean cancelable) {
        super(context);
        // Converts 24dp to pixels; at density 2.0 that gives 48 px.
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        // Only left padding, which separates the message from the spinner.
        text.setPadding(pad, 0, 0, 0);
        layout.addView(text);
        setContentView(layout);
        setCancelable(cancelable);
    }

    public static class LoadingDialogBuilder {
        private final Context context;
        private String message;
        /**
         * False unless set, so a built dialog cannot be cancelled with back by default.
         */
        private boolean cancelable;

        public LoadingDialogBuilder(Context context) {
            this.context = context;
        }

        public LoadingDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LoadingDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog build() {
            return new LoadingDialog(context, message, cancelable);
        }
    }
}
