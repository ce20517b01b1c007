/*
 * Runs the sign-up screen. On creation it fetches the register-terms endpoint, shows the terms in
 * a bottom sheet that cannot be cancelled, and keeps the captcha site key from the same response.
 * setupForm then prepares the form. A register tap goes through validateAndSubmit, then
 * verifyRecaptcha, then submitWithToken, then submitRegistration. The fields recaptchaKey,
 * emailToken, phoneToken and prefillEmail are read at submit time. recaptchaKey is assigned only
 * in the terms success callback, so a submit before that response arrives skips the captcha and
 * sends an empty token. A successful registration opens LoginActivity with the new username and
 * the typed password.
 */
package com.w38s;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.onyizreload.w38s.R;

import app.dialog.ErrorDialog;
import app.dialog.TermsDialog;

import loading.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi.RecaptchaTokenResponse;

import app.web.ApiClient;
import app.web.ToastHelper;

import com.google.android.gms.common.api.ApiException;

import java.util.Map;

public class RegisterActivity extends BaseActivity
{
    TextInputEditText usernameInput, addressInput, phoneInput, emailInput, passwordInput, refInput;
    TextInputLayout usernameLayout, emailLayout, phoneLayout, passwordLayout, addressLayout, refLayout;
    MaterialButton registerButton;
    LoadingDialog progressDialog;
    BottomSheetDialog termsDialog;
    /**
     * Read only by setupForm: when non-empty it fills the email field and locks it against
     * editing.
     */
    String prefillEmail;
    WebView termsWebView;
    ApiClient apiClient;
    /**
     * Captcha site key from the register-terms response. While it is null or empty,
     * verifyRecaptcha submits straight away with an empty token.
     */
    String recaptchaKey;
    /**
     * Each token is posted under two names (etoken and email_token, ptoken and phone_token), and a
     * null token is sent as an empty string.
     */
    String emailToken;
    String phoneToken;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created first because the terms fetch below and every later submission go through this
        // one client.
        apiClient = new ApiClient(this);

        setContentView(R.layout.register_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // The agree button starts disabled and is only enabled once the terms page finishes
        // loading, on the success path and on the error path alike.
        final View sheetView = View.inflate(context, R.layout.tos_bottomsheetdialog, null);
        sheetView.findViewById(R.id.agree).setEnabled(false);
        termsWebView = sheetView.findViewById(R.id.webView);
        usernameInput = findViewById(R.id.username);
        // Each TextInputLayout is reached as the grandparent of its edit text, because the edit
        // text sits inside an inner frame of the layout. A layout file that changes this nesting
        // breaks these casts.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        addressInput = findViewById(R.id.address);
        addressLayout = (TextInputLayout) addressInput.getParent().getParent();
        phoneInput = findViewById(R.id.phoneNumber);
        phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();
        emailInput = findViewById(R.id.email);
        emailLayout = (TextInputLayout) emailInput.getParent().getParent();
        passwordInput = findViewById(R.id.password);
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();
        refInput = findViewById(R.id.ref);
        refLayout = (TextInputLayout) refInput.getParent().getParent();
        registerButton = findViewById(R.id.button);
        
        // setDefaultFocusHighlightEnabled exists only from API 26 (Android O), so older devices
        // skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            phoneInput.setDefaultFocusHighlightEnabled(false);
            passwordInput.setDefaultFocusHighlightEnabled(false);
        }

        // On error there is no captcha key, so later submissions skip the captcha, and the sheet
        // falls back to the hosted tos page.
        apiClient.fetch(appPreferences.buildApiUrl("register-terms"), appPreferences.buildRequestParams(), new ApiClient.ApiCallback() {
            @Override
            public void onError(final String errorMessage)
            {
                sheetView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                // Padding is cleared whenever the hosted tos page is loaded in place of inline
                // HTML content.
                termsWebView.setPadding(0, 0, 0, 0);
                termsWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(final WebView view, final String url) {
                        sheetView.findViewById(R.id.agree).setEnabled(true);
                    }
                });
                termsWebView.loadUrl(appPreferences.buildWebUrl("tos"));
            }

            @Override
            public void onSuccess(final String result)
            {
                sheetView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                termsWebView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(final WebView view, final String url)
                    {
                        sheetView.findViewById(R.id.agree).setEnabled(true);
                    }

                    // A failed load hides the WebView instead of leaving the browser error page in
                    // the sheet.
                    @Override
                    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                        termsWebView.setVisibility(View.GONE);
                    }

                    // Returning true cancels every link navigation, so the sheet stays on the
                    // terms content.
                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final String url)
                    {
                        return true;
                    }
                });
                appPreferences.configureWebView(RegisterActivity.this, termsWebView);
                try {
                    JSONObject jo = new JSONObject(result);
                    // If recaptcha_key is missing, the catch loads the hosted page and
                    // recaptchaKey stays null. If only tos or content is missing, the key is
                    // already stored before the throw.
                    recaptchaKey = jo.getString("recaptcha_key");
                    JSONObject termsObject = jo.getJSONObject("tos");
                    String content = termsObject.getString("content");
                    // Android's org.json getString returns a JSON null as the text "null", so that
                    // text is handled like empty content and the hosted page is loaded.
                    if (!content.isEmpty() && !content.equals("null")) {
                        appPreferences.loadHtmlContent(RegisterActivity.this, termsWebView, content);
                    } else {
                        termsWebView.setPadding(0, 0, 0, 0);
                        termsWebView.loadUrl(appPreferences.buildWebUrl("tos"));
                    }
                } catch (final JSONException e) {
                    termsWebView.setPadding(0, 0, 0, 0);
                    termsWebView.loadUrl(appPreferences.buildWebUrl("tos"));
                }
            }
        });

        // Shown at once and not cancelable, so the user must choose agree or disagree before
        // reaching the form.
        termsDialog = new BottomSheetDialog(context);
        termsDialog.setContentView(sheetView);
        termsDialog.setCancelable(false);
        // The buttons and sheet behavior are wired in the show listener, because the dialog's
        // window and design_bottom_sheet view exist by then.
        termsDialog.setOnShowListener(di -> setupTermsSheet(sheetView, di));
        termsDialog.show();

        findViewById(R.id.helpBtn).setOnClickListener(view -> openHelp(view));
        findViewById(R.id.btn_login).setOnClickListener(view -> openLogin(view));

        setupForm();
    }

    private void setupTermsSheet(final View sheetView, final DialogInterface dialogInterface)
    {
        sheetView.findViewById(R.id.disagree).setOnClickListener(view -> onDisagree(dialogInterface, view));
        sheetView.findViewById(R.id.agree).setOnClickListener(view -> dismissDialog(dialogInterface, view));
        // Clearing the dim flag keeps the form behind the sheet fully visible.
        if (((BottomSheetDialog) dialogInterface).getWindow() != null)
        {
            ((BottomSheetDialog) dialogInterface).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        // A peek height equal to the content height makes the sheet open showing all of its
        // content instead of a partial peek.
        if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(sheetView.getHeight());
    }

    private static void dismissDialog(final DialogInterface dialog, final View view)
    {
        dialog.dismiss();
    }

    private void openHelp(final View view)
    {
        TermsDialog helpDialog = new TermsDialog(this);
        helpDialog.showTerms(
                getString(R.string.help),
                appPreferences.toAbsoluteUrl(appPreferences.getHost().equals("shop.example") ? "/customer-service" : "/help/register")
        );
    }

    private void openLogin(final View view)
    {
        // finish() removes this screen, so going back from login does not return to the form.
        startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
        finish();
    }

    /**
     * Reuses one progress dialog, built on the first call, and keeps the register button disabled
     * during the request. The error callback and the failure branches of the success callback turn
     * it back on so the user can retry.
     */
    private void submitRegistration(String token) {
        registerButton.setEnabled(false);

        if (progressDialog == null) {
            progressDialog = new LoadingDialog.LoadingDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        }
        if (!progressDialog.isShowing()) progressDialog.show();
        Map<String, String> params = appPreferences.buildRequestParams();
        // A null Editable is sent as an empty string. The phone text also goes through
        // normalizePhone before it is sent.
        params.put("username", usernameInput.getText() != null ? usernameInput.getText().toString() : "");
        params.put("email", emailInput.getText() != null ? emailInput.getText().toString() : "");
        params.put("phone", normalizePhone(phoneInput.getText() != null ? phoneInput.getText().toString() : ""));
        params.put("password", passwordInput.getText() != null ? passwordInput.getText().toString() : "");
        params.put("address", addressInput.getText() != null ? addressInput.getText().toString() : "");
        // ref is always sent empty, whatever refInput holds; its layout is hidden in setupForm.
        params.put("ref", "");
        params.put("etoken", emailToken != null ? emailToken : "");
        params.put("email_token", emailToken != null ? emailToken : "");
        params.put("ptoken", phoneToken != null ? phoneToken : "");
        params.put("phone_token", phoneToken != null ? phoneToken : "");
        // Empty when no captcha key was available; otherwise the reCAPTCHA token from
        // onRecaptchaToken.
        params.put("token", token);
        apiClient.fetch(appPreferences.buildApiUrl("register"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {
                progressDialog.dismiss();
                registerButton.setEnabled(true);
                ErrorDialog.showError(context, errorMessage, false);
            }

            @Override
            public void onSuccess(String result) {
                progressDialog.dismiss();
                try {
                    JSONObject jo = new JSONObject(result);
                    if (jo.getBoolean("success")) {
                        // On success the show_privacy_policy preference is removed. Login is then
                        // opened with the server's results.username and the locally typed
                        // password.
                        appPreferences.getPrefs().edit().remove("show_privacy_policy").apply();
                        ToastHelper.makeCustomToast(context, getString(R.string.registration_successfull), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
                        startActivity(
                            new Intent(context, LoginActivity.class)
                            .putExtra("username", jo.getJSONObject("results").getString("username"))
                            .putExtra("password", passwordInput.getText().toString())
                        );
                        finish();
                    } else {
                        registerButton.setEnabled(true);
                        ErrorDialog.showError(context, jo.getString("message"), false);
                    }
                } catch (final JSONException e) {
                    registerButton.setEnabled(true);
                    ErrorDialog.showError(context, e.getMessage() != null ? e.getMessage() : getString(R.string.cannot_verify_request), false);
                }
            }
        });
    }

    private void submitWithToken(String token) {
        submitRegistration(token);
    }

    /**
     * The success and failure listeners are registered with this activity, so Play services
     * removes them when the activity stops.
     */
    private void verifyRecaptcha() {
        if (recaptchaKey != null && !recaptchaKey.isEmpty()) {
            SafetyNet.getClient(context)
                .verifyWithRecaptcha(recaptchaKey)
                .addOnSuccessListener(this, result -> onRecaptchaToken(result))
                .addOnFailureListener(this, e -> onRecaptchaError(e));
        } else {
            submitWithToken("");
        }
    }

    private void setupForm() {
        usernameLayout.setVisibility(View.VISIBLE);
        phoneLayout.setHint(R.string.phone_number);
        phoneLayout.setStartIconDrawable(R.drawable.ic_phone_black_24dp);
        TextView message = findViewById(R.id.message);
        message.setText(R.string.register_help);
        // A register entry in custom_messages replaces the default help text. If it cannot be
        // read, the default text stays.
        JSONObject customMessages = (JSONObject) appPreferences.getConfigValue("custom_messages", new JSONObject());
        if (customMessages.has("register")) {
            try {
                message.setText(customMessages.getString("register"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        registerButton.setText(R.string.register);
        emailLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.VISIBLE);
        addressLayout.setVisibility(View.GONE);
        refLayout.setVisibility(View.GONE);
        if (prefillEmail != null && !prefillEmail.isEmpty()) {
            emailInput.setText(prefillEmail);
            emailInput.setEnabled(false);
        }
        
        refLayout.setVisibility(View.GONE);
        registerButton.setOnClickListener(v -> validateAndSubmit(v));

        // Text typed into ref is forced to uppercase and cut off at 20 characters.
        refInput.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(20)});
    }

    private void onRecaptchaToken(final RecaptchaTokenResponse result) {
        // An empty or null captcha token stops submission, turns the register button back on and
        // shows a generic error.
        if (result.getTokenResult() != null && !result.getTokenResult().isEmpty()) {
            submitWithToken(result.getTokenResult());
        } else {
            registerButton.setEnabled(true);
            ErrorDialog.showError(context, getString(R.string.cannot_verify_request), false);
        }
    }

    /**
     * An ApiException from Play services gets the generic message. Any other exception shows its
     * own message when it has one.
     */
    private void onRecaptchaError(final Exception e) {
        registerButton.setEnabled(true);
        if (e instanceof ApiException) {
            ErrorDialog.showError(context, getString(R.string.cannot_verify_request), false);
        } else {
            ErrorDialog.showError(context, e.getMessage() != null ? e.getMessage() : getString(R.string.cannot_verify_request), false);
        }
    }

    /**
     * Clears old errors, then checks username (4 to 32 chars), email (at least 4), phone (at least
     * 4) and password (6 to 32), in that order. For example, username "abc" fails on length 3, and
     * a 33-character password fails.
     */
    private void validateAndSubmit(View v) {
        TextInputLayout layoutToFocus = null;
        int errorMessage = 0;
        for (TextInputLayout layout : new TextInputLayout[] {usernameLayout, emailLayout, phoneLayout, passwordLayout}) layout.setError(null);

        if (usernameInput.getText() == null || usernameInput.getText().length() < 4 || usernameInput.getText().length() > 32) {
            layoutToFocus = usernameLayout;
            errorMessage = R.string.error_username_length;
        } 
        else if (emailInput.getText() == null || emailInput.getText().length() < 4) {
            layoutToFocus = emailLayout;
            errorMessage = R.string.error_email;
        } 
        else if (phoneInput.getText() == null || phoneInput.getText().length() < 4) {
            layoutToFocus = phoneLayout;
            errorMessage = R.string.error_phone;
        } 
        else if (passwordInput.getText() == null || passwordInput.getText().length() < 6 || passwordInput.getText().length() > 32) {
            layoutToFocus = passwordLayout;
            errorMessage = R.string.password_length_helper;
        }

        // Only the first failing field gets an error; the fields after it are not checked until it
        // passes.
        if (layoutToFocus != null) {
            layoutToFocus.setErrorEnabled(true);
            layoutToFocus.setError(getString(errorMessage));
            return;
        }

        // Disabled before the captcha runs, so a second tap cannot start a second verification.
        registerButton.setEnabled(false);
        verifyRecaptcha();
    }

    /**
     * Disagreeing closes the sheet, opens login with the right-slide animation extra and finishes
     * this screen.
     */
    private void onDisagree(final DialogInterface dialogInterface, final View view)
    {
        dialogInterface.dismiss();
        startActivity(
                new Intent(context, LoginActivity.class)
                        .putExtra("animation", "right")
        );
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same fade as the opening transition in onCreate.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
