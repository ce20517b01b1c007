/*
 * Launch screen that prepares the app and routes the user to the next screen. It first shows a
 * packaged splash image if there is one, resets some preference flags and works out a deep-link
 * target from the intent extras. It then makes sure an FCM token is stored. Without a saved
 * username and token it goes to login. With a saved PIN it shows a PIN pad. Otherwise, and after a
 * correct PIN, it waits for the layout to be measured, fetches startup data with the screen size,
 * caches the response in preferences and calls navigateToNext. That opens a detail screen, opens
 * home with extras, or shows a server splash image for a timeout before opening home.
 */
package com.w38s;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mukesh.OtpView;
import com.onyizreload.w38s.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.w38s.services.W38sService;

import java.util.Map;

import app.dialog.ThemedAlertBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import app.web.ApiClient;
import app.web.ToastHelper;

public class StartupActivity extends BaseActivity {


    ProgressBar progressBar;
    RelativeLayout splashLayout,pinLayout;
    LinearLayout linearLayout;
    ImageView imageView;

    /**
     * Deep-link target resolved in onCreate and read in navigateToNext; both must be non-null for
     * it to override the normal home or splash path.
     */
    String action,data;
    /**
     * Held as a field so the SplashLoader, and the Picasso target it keeps, stay reachable while
     * the image downloads.
     */
    SplashLoader loader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup_activity);

        if (getSupportActionBar() != null) getSupportActionBar().hide();


        progressBar = findViewById(R.id.progressBar);
        splashLayout = findViewById(R.id.splashLayout);
        pinLayout = findViewById(R.id.pinLayout);

        imageView = findViewById(R.id.imageView);
        linearLayout = findViewById(R.id.linear);

        // getIdentifier returns 0 when no drawable named splash is packaged; in that case the
        // progress bar stays as the visible loading state.
        int resId = getResources().getIdentifier("splash", "drawable", getPackageName());
        if (resId != 0) {
            Drawable drawable = ContextCompat.getDrawable(context,resId);
            imageView.setImageDrawable(drawable);

            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.VISIBLE);
        }

        // Explicit action/data extras take priority; the notification keys below are consulted
        // only when action is null.
        action = getIntent().getStringExtra("action");
        data = getIntent().getStringExtra("data");


        // Runs on every launch: the PIN lock flag is cleared, location sharing is marked rejected
        // and disabled_restart is removed.
        appPreferences.getPrefs().edit()
                .putBoolean("share_location_rejected", true)
                .putBoolean("pin_locked", false)
                .remove("disabled_restart")
                .apply();

        // Dropping these two keys makes the testimonial alert and contact list start from nothing
        // in this session.
        appPreferences.getPrefs().edit().remove("testimonial_alert").remove("contact_list").apply();

        // Notification extras select the screen to open
        if (action == null && getIntent().getExtras() != null){
            // The first matching key wins in this order, e.g. an intent carrying both
            // transaction_id and deposit_id opens the transaction.
            if (getIntent().hasExtra("transaction_id")){
                action = "transaction_details";
                data = getIntent().getStringExtra("transaction_id");
            }
            else if (getIntent().hasExtra("deposit_id")){
                action = "deposit_details";
                data = getIntent().getStringExtra("deposit_id");
            }
            else if (getIntent().hasExtra("webview")){
                action = "webview";
                data = getIntent().getStringExtra("webview");
            }
            else if (getIntent().hasExtra("popup_webview")){
                action = "popup_webview";
                data = getIntent().getStringExtra("popup_webview");
            }
            else if (getIntent().hasExtra("popup")){
                action = "popup";
                data = getIntent().getStringExtra("popup");
            }
        }



        // A token is requested only when none is stored; success and failure both continue into
        // checkSessionAndPin, so a failed FCM call does not block startup.
        if ((appPreferences.getFcmToken()).isEmpty()){
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(this::onFcmTokenReceived)
                    .addOnFailureListener(this::onFcmTokenFailed);
        }
        else checkSessionAndPin();
    }

    /**
     * Stores the token, then continues exactly as when a token was already saved.
     */
    private void onFcmTokenReceived(String token){
        appPreferences.saveFcmToken(token);
        checkSessionAndPin();
    }

    private void onFcmTokenFailed(Exception e){
        checkSessionAndPin();
    }

    private void checkSessionAndPin(){
        showPinOrLogin();
    }

    /**
     * finish() first removes this screen, so backing out of login does not return here.
     */
    private void goToLogin(){
        finish();
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Re-login is the only way offered past a forgotten PIN; cancel closes the dialog and leaves
     * the PIN pad showing.
     */
    private void showForgotPinDialog(View v){
        new ThemedAlertBuilder(context)
                .setMessageById(R.string.forgot_pin)
                .setTitle(getString(R.string.reset_pin_message))
                .setNeutralButtonById(R.string.relogin, this::onReloginClick)
                .setNegativeButtonById(R.string.cancel, StartupActivity::onCancelClick)
                .show();


    }

    private void onReloginClick(DialogInterface dialogInterface, int i) {
        this.finish();
        startActivity(new Intent(context, LoginActivity.class));
    }

    private static void onCancelClick(DialogInterface dialogInterface, int i) {
    }

    private void showPinOrLogin(){
        // Both username and token are required; if either is empty the user goes to login and
        // nothing else here runs.
        if (appPreferences.getUsername().isEmpty() || appPreferences.getToken().isEmpty()){
            goToLogin();
            return;
        }

        final String pinCode = appPreferences.getPinApp();
        // A non-empty stored PIN shows the PIN pad and returns; data loading begins only after a
        // correct PIN, through resetToLoading.
        if (!pinCode.isEmpty()
        ){

            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.GONE);
            pinLayout.setVisibility(View.VISIBLE);

            TextView error = findViewById(R.id.error);
            OtpView otpView = findViewById(R.id.otp_view);
            // The box count follows the stored PIN length, e.g. a 4-digit PIN shows 4 boxes, so
            // completion fires once that many digits are entered.
            otpView.setItemCount(pinCode.length());
            otpView.requestFocus();
            otpView.setOtpCompletionListener(code -> {
                // On a match the keyboard is hidden and loading starts 200 ms later.
                if (code.equals(pinCode)){

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) imm.hideSoftInputFromWindow(otpView.getWindowToken(), 0);
                    new Handler().postDelayed(this::resetToLoading, 200);

                }
                else{
                    // Wrong PIN: boxes turn red and are cleared after 500 ms by resetOtpView,
                    // while the error text shakes and hides after 1500 ms.
                    otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view_error));
                    new Handler().postDelayed(() -> resetOtpView(otpView), 500);

                    error.setVisibility(View.VISIBLE);
                    error.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
                    new Handler().postDelayed(() -> hideErrorText(error), 1500);
                }

            });

            MaterialButton maskButton = findViewById(R.id.maskButton);
            maskButton.setOnClickListener(view -> toggleMaskVisibility(maskButton, otpView, view));

            // Keeps the keyboard open and resizes the window so the PIN pad stays visible above
            // it.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            findViewById(R.id.close).setOnClickListener(this::onCloseClick);

            findViewById(R.id.forgot_pin).setOnClickListener(this::showForgotPinDialog);
            return;
        }

        loadWhenLaidOut();
    }

    /**
     * Puts the progress bar back before the network request, hiding both the splash and PIN
     * layouts.
     */
    private void resetToLoading() {
        progressBar.setVisibility(View.VISIBLE);
        splashLayout.setVisibility(View.GONE);
        pinLayout.setVisibility(View.GONE);

        loadWhenLaidOut();
    }

    private void resetOtpView(OtpView otpView) {
        otpView.setText("");
        otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
        otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view));
    }

    private static void hideErrorText(TextView error){
        error.clearAnimation();
        error.setVisibility(View.GONE);
    }

    private void toggleMaskVisibility(MaterialButton maskButton, OtpView otpView, View view){
        // The button label holds the state: when it reads the "show" string (case ignored),
        // masking is removed and the label flips to "hide".
        if (maskButton.getText().toString().equalsIgnoreCase(getString(R.string.show))){
            otpView.setMaskingChar(null);
            maskButton.setText(R.string.hide);
        }
        else{
            otpView.setMaskingChar("●");
            maskButton.setText(R.string.show);
        }
    }

    private void onCloseClick(View v){
        ExitActivity.exit(context);
    }

    /**
     * getWidth is 0 until the first layout pass. In that case a global layout listener waits for a
     * nonzero width and removes itself before requesting, so the request is sent once.
     */
    private void loadWhenLaidOut(){
        int width = linearLayout.getWidth();
        int height = linearLayout.getHeight();
        if (width != 0) requestStartupData(width, height);
        else{
            linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int finalWidth = linearLayout.getWidth();
                    int finalHeight = linearLayout.getHeight();
                    if (finalWidth != 0){
                        linearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        requestStartupData(finalWidth, finalHeight);
                    }
                }
            });
        }
    }

    private void requestStartupData(int width, int height) {

        // Base parameters come from preferences; each data set is asked for as an indexed
        // requests[n] entry.
        Map<String,String> params = appPreferences.buildRequestParams();

        params.put("requests[0]", "products");

        params.put("requests[1]", "main_page");

        // Regions are requested only when none are cached, and onSuccess uses the presence of
        // requests[2] to decide whether to clear the regional cache.
        if (appPreferences.getRegions().size() == 0) {
            params.put("requests[2]", "regional");
        }
        params.put("requests[3]", "product_layout");
        params.put("requests[4]", "payments");
        params.put("requests[6]", "max_cart_item");
        params.put("requests[7]", "config");

        // The measured container size is sent with the splash request, e.g. 1080 and 1920 for a
        // full-height portrait container.
        params.put("requests[splash_screen][screen_width]", String.valueOf(width));
        params.put("requests[splash_screen][screen_height]", String.valueOf(height));


        new ApiClient(this).fetch(appPreferences.buildApiUrl("get"), params, new ApiClient.ApiCallback(){

            @Override
            public void onError(String message){
                ThemedAlertBuilder alert = new ThemedAlertBuilder(context);
                alert.setMessageById(R.string.error);
                alert.setTitle(message);
                alert.setNegativeButtonById(R.string.exit, this::onExitDialogClick);
                // Keep logged in is offered only when regions are already cached; it calls
                // navigateToNext(null), using whatever the caches hold.
                if (appPreferences.getRegions().size() > 0) alert.setNeutralButtonById(R.string.keep_logged_in, this::onKeepLoggedInClick);
                // Not cancelable, so the user has to pick one of the buttons.
                alert.setCancelable(false);
                alert.create().show();
            }

            private void onExitDialogClick(DialogInterface alert, int i){
                ExitActivity.exit(context);
            }

            private void onKeepLoggedInClick(DialogInterface alert, int i){
                navigateToNext(null);
            }

            @Override
            public void onSuccess(String response){
                // Cached data is cleared before parsing, so a failed or error response leaves
                // these caches empty rather than stale; regionals only when they were requested.
                appPreferences.clearMainPage();
                appPreferences.clearProducts();
                if (params.containsKey("requests[2]")) appPreferences.clearRegionals();
                appPreferences.clearPayments();

                try{
                    JSONObject result = new JSONObject(response);
                    // When success is true, main_page, products and payments must be present. A
                    // missing one throws JSONException, which is caught below and leads to
                    // navigateToNext(null) with those caches left cleared.
                    if (result.getBoolean("success")){
                        appPreferences.saveMainPage(result.getJSONObject("main_page").getJSONArray("results"));
                        appPreferences.saveProducts(result.getJSONObject("products").getJSONArray("results"));
                        if (result.has("regional")) appPreferences.saveRegions(result.getJSONObject("regional").getJSONArray("results"));
                        // other_menu is stored as the raw JSON array text; when absent, the
                        // previously stored value is kept.
                        if (result.has("other_menu")) appPreferences.getPrefs().edit().putString("other_menu", result.getJSONObject("other_menu").getJSONArray("results").toString()).apply();

                        // Custom top and bottom menus are dropped on every successful response.
                        appPreferences.getPrefs().edit().remove("custom_top_menu").apply();
                        appPreferences.getPrefs().edit().remove("custom_bottom_menu").apply();

                        if (result.has("config")){
                            JSONObject config = result.getJSONObject("config").getJSONObject("results");
                            // custom_contact_list defaults to true when the server omits it;
                            // navigateToNext reads it to decide whether to start W38sService.
                            if (!config.has("custom_contact_list")) config.put("custom_contact_list", true);

                            appPreferences.getPrefs().edit().putString("config", config.toString()).apply();

                            // A missing or empty background color is saved as null.
                            if (config.has("main_page_bgcolor") && !config.getString("main_page_bgcolor").isEmpty()) appPreferences.saveMainPageBgColor(config.getString("main_page_bgcolor"));
                            else appPreferences.saveMainPageBgColor(null);
                        }
                        else{
                            JSONObject config = new JSONObject().put("custom_contact_list", true);
                            appPreferences.getPrefs().edit().putString("config", config.toString()).apply();

                            appPreferences.saveMainPageBgColor(null);
                        }

                        // The server's product layout is used only on Android N (API 24) and
                        // newer; older devices always get "list".
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            if (result.has("product_layout")){
                                appPreferences.saveProductLayout(result.getJSONObject("product_layout").getString("result"));

                            }
                            else appPreferences.saveProductLayout("list");
                        }
                        else appPreferences.saveProductLayout("list");


                        SplashConfig splashConfig = null;
                        // A splash is set up only when splash_screen is present and its own
                        // success flag is true; image_url is made absolute before use.
                        if (result.has("splash_screen") && result.getJSONObject("splash_screen").getBoolean("success")) {

                            JSONObject splash = result.getJSONObject("splash_screen").getJSONObject("results");

                            splashConfig = new SplashConfig();
                            splashConfig.setImageUrl(appPreferences.toAbsoluteUrl(splash.getString("image_url")));
                            splashConfig.setTimeoutSeconds(splash.getInt("timeout"));
                            // Stored as a Unix time in seconds and compared with the current time
                            // in SplashLoader.load.
                            splashConfig.setExpiresAt(splash.getInt("expired"));
                        }

                        appPreferences.savePayments(result.getJSONObject("payments").getJSONArray("results"));
                        navigateToNext(splashConfig);
                    }
                    else{
                        // An unverified account gets a warning toast and the verification screen;
                        // this screen is not finished.
                        if (result.has("error_code") && result.getString("error_code").equals("unverified")){
                            ToastHelper.makeCustomToast(context, result.getString("message"), Toast.LENGTH_SHORT, ToastHelper.TYPE_WARNING).show();
                            startActivity(new Intent(context, VerificationsActivity.class));
                        }
                        else if (result.getString("message").startsWith("Token tidak benar")){

                            appPreferences.setToken("");

                            goToLogin();
                            return;
                        }
                        else{
                            // Any other failure shows a non-cancelable dialog offering exit or
                            // re-login.
                            new ThemedAlertBuilder(context)
                                    .setTitle(result.getString("message"))
                                    .setCancelable(false)
                                    .setNegativeButtonById(R.string.exit, StartupActivity.this::onExitChoiceClick)
                                    .setNeutralButtonById(R.string.relogin, StartupActivity.this::onGoToLoginClick)
                                    .setMessageById(R.string.error)
                                    .show();
                        }

                    }

                }
                catch(JSONException e){
                    // Malformed or incomplete JSON still moves on, without a splash.
                    navigateToNext(null);
                }


            }
        });
    }

    private void onExitChoiceClick(DialogInterface dialogInterface, int i) {
        ExitActivity.exit(context);
    }

    private void onGoToLoginClick(DialogInterface dialogInterface, int i) {

        goToLogin();
    }

    private void navigateToNext(final SplashConfig splashConfig){
        // The contact service starts only when the cached config flag is true; the default is
        // false when no config is cached.
        if ((boolean) appPreferences.getConfigValue("custom_contact_list", false)) startService(new Intent(context, W38sService.class));

        Intent i;
        // A deep link is used only when both action and data are set; for the detail screens data
        // must be a decimal integer such as "42".
        if (action != null && data != null){
            switch (action){
                case "transaction_details":
                    finish();
                    i = new Intent(context, TransactionDetailsActivity.class).putExtra("id", Integer.parseInt(data));
                    break;
                case "deposit_details":
                    finish();
                    i = new Intent(context, DepositDetailsActivity.class).putExtra("id", Integer.parseInt(data));
                    break;
                case "webview":
                    // The webview and popup cases start home with their extra and return, skipping
                    // the shared startActivity at the end.
                    startActivity(new Intent(context, HomeActivity.class).putExtra("startup", true).putExtra("webview", data));
                    finish();
                    return;
                case "popup_webview":
                    startActivity(new Intent(context, HomeActivity.class).putExtra("startup", true).putExtra("popup_webview", data));
                    finish();
                    return;
                case "popup":
                    startActivity(new Intent(context, HomeActivity.class).putExtra("startup", true).putExtra("popup", data));
                    finish();
                    return;
                // An unknown action opens plain home with the startup extra.
                default:
                    finish();
                    i = new Intent(context, HomeActivity.class).putExtra("startup", true);
                    break;
            }
        }
        else{
            // With a splash, the loader's listener takes over navigation, hence the early return.
            if (splashConfig != null){
                loader = new SplashLoader(splashConfig);
                loader.setListener(new SplashListener(){

                    @Override
                    public void onLoaded(Bitmap result, int timeoutSeconds, long expiredTimestamp){

                        imageView.setImageBitmap(result);
                        splashLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        splashLayout.setVisibility(View.VISIBLE);
                        imageView.animate().setDuration(300).alpha(1.00f).start();
                        progressBar.setVisibility(View.GONE);
                        pinLayout.setVisibility(View.GONE);
                        // The timeout is in seconds, e.g. 3 gives a 3000 ms delay; the 1000L keeps
                        // the multiplication in long.
                        new Handler().postDelayed(this::openHome, timeoutSeconds * 1000L);
                    }

                    @Override
                    public void onSkip(){
                        openHome();
                    }

                    private void openHome(){
                        finish();
                        // NEW_TASK with CLEAR_TASK empties the back stack, so back from home
                        // leaves the app rather than returning here.
                        startActivity(new Intent(context, HomeActivity.class)
                                .putExtra("startup", true)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                });

                loader.load();


                return;
            }
            // Without a splash, home opens straight away with the task cleared.
            finish();
            i = new Intent(context, HomeActivity.class)
                    .putExtra("startup", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }


        startActivity(i);
    }


    /**
     * Loads the splash image and reports to the listener; setListener must be called before load()
     * or the callbacks fail on null. Picasso holds its target weakly, so the loader keeps it, and
     * the screen keeps the loader.
     */
    static class SplashLoader{

        private final SplashConfig config;
        private Target target;

        SplashLoader(SplashConfig config){
            this.config = config;
        }

        void load(){
            // An empty image URL skips straight to onSkip.
            if (!config.getImageUrl().isEmpty()){
                // Current time in seconds, the same unit as expiresAt.
                long unix = System.currentTimeMillis() / 1000L;
                // an expiry of 0 means the splash never expires
                if (config.getExpiresAt() == 0 || config.getExpiresAt() >= unix){
                    // e.g. expiresAt 100 with a current time of 101 skips; 100 with a current time
                    // of 99 downloads the image.
                    Picasso.get()
                            .load(config.getImageUrl())
                            .into(target = new Target(){

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable){
                                }

                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from){
                                    // Passes the configured timeout and expiry through with the
                                    // bitmap.
                                    listener.onLoaded(bitmap, config.getTimeoutSeconds(), config.getExpiresAt());
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable){
                                    // A failed download skips the splash and opens home.
                                    listener.onSkip();
                                }
                            });

                    return;
                }
            }
            // Reached for an empty URL or an expired splash.
            listener.onSkip();
        }

        private SplashListener listener;
        void setListener(SplashListener listener){
            this.listener = listener;
        }

    }

    /**
     * Plain holder filled in onSuccess from the splash_screen results and read by SplashLoader.
     */
    private static class SplashConfig{
        private String imageUrl;
        private int timeoutSeconds;
        /**
         * Unix time in seconds; 0 means no expiry.
         */
        private long expiresAt;

        String getImageUrl(){
            return imageUrl;
        }

        void setImageUrl(String imageUrl){
            this.imageUrl = imageUrl;
        }

        int getTimeoutSeconds(){
            return timeoutSeconds;
        }

        void setTimeoutSeconds(int timeoutSeconds){
            this.timeoutSeconds = timeoutSeconds;
        }

        long getExpiresAt(){
            return expiresAt;
        }

        void setExpiresAt(long expiresAt){
            this.expiresAt = expiresAt;
        }
    }

    /**
     * onLoaded receives the decoded image and its timing; onSkip is used when no image will be
     * shown.
     */
    interface SplashListener{
        void onLoaded(Bitmap result, int timeoutSeconds, long expiredTimestamp);
        void onSkip();
    }

}
