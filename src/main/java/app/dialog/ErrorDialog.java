/*
 * Shows a non-cancelable error alert with a close button. Before building it, the message is
 * checked against two fixed strings. A message containing the verification phrase relabels the
 * extra button and forces it on. That button opens the verification screen for that message and
 * the login screen otherwise. The exact blocked-account message gets its own title and can be
 * swapped for a configured text.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.onyizreload.w38s.R;
import com.w38s.LoginActivity;
import com.w38s.VerificationsActivity;

import app.settings2.AppPreferences;

public class ErrorDialog {

    private static void openLoginScreen(String message, Context context, DialogInterface dialog, int which) {
        // The same phrase test as in showError picks which screen to open.
        Intent intent = message.contains("verifikasi akun kamu terlebih dahulu")
                ? new Intent(context, VerificationsActivity.class)
                : new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    private static void onCancel(DialogInterface dialog, int which) {
        // nothing to do here
    }

    public static void showError(Context context, String errorMessage, boolean forceLogin) {
        // Adds the extra button whenever the caller passes true or the message contains the
        // verification phrase.
        boolean isLoginRequire = forceLogin;

        String neutral = context.getString(R.string.relogin);
        String title = context.getString(R.string.error);

        if(errorMessage.contains("verifikasi akun kamu terlebih dahulu")) {
            neutral = context.getString(R.string.verifications);
            isLoginRequire = true;
        }

        if(errorMessage.equals("Akun anda diblokir")) {
            AppPreferences appPreferences = AppPreferences.getInstance(context);
            // When the account_blocked_message config value is non-empty it replaces the message.
            // An empty value keeps the original text.
            String blockedMessage = (String) appPreferences.getConfigValue("account_blocked_message", "");
            if(!blockedMessage.isEmpty())
                errorMessage = blockedMessage;
            title = "Pemblokiran";
        }

        ThemedAlertBuilder dialog = new ThemedAlertBuilder(context);
        dialog.setTitle(title);
        dialog.setMessage(errorMessage);
        dialog.setCancelable(false);
        if(isLoginRequire) {
            // errorMessage may have been reassigned above, so an effectively final copy is needed
            // before the lambda can capture it.
            String tempMessageString = errorMessage;
            dialog.setNeutralButton(neutral, (dialog1, which) -> openLoginScreen(tempMessageString, context, dialog1, which));
        }
        dialog.setNegativeButtonById(R.string.close, (dialog1, which) -> onCancel(dialog1, which));
        dialog.create().show();
    }
}
