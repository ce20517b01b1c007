/*
 * Asks the user to confirm logout. On confirmation, the stored session data is wiped: preference
 * values, the favorites table and the shipping_address table. Then the login screen starts in a
 * fresh task.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.onyizreload.w38s.R;
import com.w38s.LoginActivity;

import org.json.JSONArray;

import app.settings2.AppPreferences;

import app.util.DatabaseHelper;

public class LogoutDialog {

    private static void logoutUser(Context context, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();

        // clear stored user session data
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // The token, the app PIN and the FCM token are overwritten with empty strings. The
        // balance, name and email keys are removed outright.
        appPreferences.setToken("");
        appPreferences.setPinApp("");
        appPreferences.saveFcmToken("");
        appPreferences.getPrefs().edit().remove("balance_str").remove("user_name").remove("user_email").apply();
        appPreferences.saveRegions(new JSONArray());

        // clear local user tables
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // A null where clause deletes all rows from each table.
        db.delete("favorites", null, null);
        db.delete("shipping_address", null, null);
        db.close();

        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from login does not go back
        // into the signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private static void onCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    public static void showLogoutConfirm(Context context) {
        ThemedAlertBuilder dialog = new ThemedAlertBuilder(context);
        dialog.setTitle(context.getResources().getString(R.string.confirm));
        dialog.setMessage(context.getResources().getString(R.string.logout_confirm_message));
        // The confirming "yes" is placed on the neutral button slot.
        dialog.setNeutralButtonById(android.R.string.yes, (dialog1, which) -> logoutUser(context, dialog1, which));
        dialog.setNegativeButtonById(android.R.string.no, (dialog1, which) -> onCancel(dialog1, which));
        dialog.show();
    }
}
