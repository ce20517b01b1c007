/*
 * Shows the account's verification status for phone, email and ktp, loaded from the
 * "my_verification" API endpoint. loadVerifications runs from onCreate and again from onResume,
 * and each successful response replaces verificationData and redraws the cards through
 * populateViews. A card that is not yet verified opens its own verification activity and passes
 * the whole results object as a JSON string. Back navigation restarts StartupActivity as a fresh
 * task instead of returning to the previous screen.
 */
package com.w38s;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;
import com.onyizreload.w38s.R;

import java.util.Objects;

import app.dialog.ErrorDialog;
import app.dialog.TermsDialog;

import org.json.JSONException;
import org.json.JSONObject;

import app.web.ApiClient;

public class VerificationsActivity extends BaseActivity
{
    /**
     * The "results" object from the latest successful load; the card click handlers read it and
     * are registered only after it is set.
     */
    JSONObject verificationData;

    /**
     * A response with success false shows the server message. A JSONException, including a missing
     * key thrown from populateViews, shows its message instead and leaves the progress bar
     * visible.
     */
    private void loadVerifications()
    {
        ApiClient apiClient = new ApiClient(this);
        apiClient.fetch(appPreferences.buildApiUrl("my_verification"), appPreferences.buildRequestParams(), new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(String response)
            {
                try
                {
                    JSONObject res = new JSONObject(response);
                    if (!res.getBoolean("success"))
                    {
                        ErrorDialog.showError(context, res.getString("message"), true);
                        return;
                    }

                    verificationData = res.getJSONObject("results");
                    populateViews();
                }
                catch (JSONException e)
                {
                    ErrorDialog.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String message)
            {
                ErrorDialog.showError(context, message, true);
            }
        });
    }

    /**
     * On one configured host this opens a messaging link built from the "trx_help_wa" config
     * value; other hosts show a TermsDialog whose path depends on the host.
     */
    private void onHelpClick(View v)
    {
        if (appPreferences.getHost().equals("client-one.example"))
        {
            appPreferences.openLink("https://wa.me/" + appPreferences.getConfigValue("trx_help_wa",""));
        }
        else
        {
            TermsDialog termsDialog = new TermsDialog(this);
            String uri = appPreferences.getHost().equals("client-two.example") ? "/customer-service":"/help/account-verification";
            termsDialog.showTerms(getString(R.string.help), appPreferences.toAbsoluteUrl(uri));
        }
    }

    /**
     * Passes the current results as a string extra; verificationData is non-null here because the
     * handler is attached only after a load.
     */
    private void onPhoneVerifyClick(View v)
    {
        startActivity(new Intent(context, PhoneVerificationActivity.class)
                .putExtra("verification_data", verificationData.toString()));
    }

    private void onEmailVerifyClick(View v)
    {
        startActivity(new Intent(context, EmailVerificationActivity.class)
                .putExtra("verification_data", verificationData.toString()));
    }

    private void onKtpVerifyClick(View v)
    {
        startActivity(new Intent(context, KtpVerificationActivity.class)
                .putExtra("verification_data", verificationData.toString()));
    }

    private void onHomeClick(View v)
    {
        onBackPressed();
    }

    /**
     * Expects "required" and "verifications" objects that both have phone, email and ktp entries,
     * with each verification holding "data" and "verified". A missing key throws before the layout
     * is revealed at the end.
     */
    private void populateViews() throws JSONException
    {
        ProgressBar progressBar = findViewById(R.id.progressBar);
        NestedScrollView verificationLayout = findViewById(R.id.verificationLayout);
        MaterialCardView cardPhone = findViewById(R.id.phoneNumberCard);
        TextView textPhone = findViewById(R.id.phoneNumber);
        TextView infoPhone = findViewById(R.id.phoneNumberInfo);
        MaterialCardView cardEmail = findViewById(R.id.emailCard);
        TextView textEmail = findViewById(R.id.email);
        TextView infoEmail = findViewById(R.id.emailInfo);
        MaterialCardView cardKTP = findViewById(R.id.ktpCard);
        TextView infoKTP = findViewById(R.id.ktpInfo);

        if (((boolean) appPreferences.getConfigValue("hide_ktp_verification_button", false)))
        {
            cardKTP.setVisibility(View.GONE);
        }

        // Config can hide the ktp card before any JSON is read; the host check further down can
        // also hide the email and ktp cards, whatever their status.
        JSONObject requiredObject = verificationData.getJSONObject("required");
        JSONObject verifications = verificationData.getJSONObject("verifications");

        String phone = verifications.getJSONObject("phone").getString("data");
        textPhone.setText(phone);
        infoPhone.setText(requiredObject.getBoolean("phone") ? getString(R.string.required):getString(R.string.option));
        // A verified item shows a check icon with its tint cleared so the drawable keeps its own
        // colours. Only unverified items get a click handler; a verified one drops the handler of an
        // earlier load.
        if (verifications.getJSONObject("phone").getBoolean("verified"))
        {
            ImageView img = findViewById(R.id.chevron1);
            img.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_success_24dp));
            img.setImageTintList(null);
            cardPhone.setOnClickListener(null);
        }
        else
        {
            cardPhone.setOnClickListener(this::onPhoneVerifyClick);
        }

        String email = verifications.getJSONObject("email").getString("data");
        textEmail.setText(email);
        infoEmail.setText(requiredObject.getBoolean("email") ? getString(R.string.required):getString(R.string.option));
        if (verifications.getJSONObject("email").getBoolean("verified"))
        {
            ImageView img = findViewById(R.id.chevron2);
            img.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_success_24dp));
            img.setImageTintList(null);
            cardEmail.setOnClickListener(null);
        }
        else
        {
            cardEmail.setOnClickListener(this::onEmailVerifyClick);
        }

        // The ktp info shows "required" when the server requires it; otherwise the text is
        // "option" or "not required" depending on the host.
        infoKTP.setText(requiredObject.getBoolean("ktp") ?
                getString(R.string.required):
                getString(appPreferences.getHost().equals("client-one.example") ? R.string.option:R.string.not_required));
        if (verifications.getJSONObject("ktp").getBoolean("verified"))
        {
            ImageView img = findViewById(R.id.chevron3);
            img.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_success_24dp));
            img.setImageTintList(null);
            cardKTP.setOnClickListener(null);
        }
        else
        {
            cardKTP.setOnClickListener(this::onKtpVerifyClick);
        }

        if (appPreferences.getHost().equals("client-three.example") || appPreferences.getHost().equals("client-four.example"))
        {
            cardEmail.setVisibility(View.GONE);
            cardKTP.setVisibility(View.GONE);
        }

        findViewById(R.id.buttonHome).setOnClickListener(this::onHomeClick);

        progressBar.setVisibility(View.GONE);
        verificationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * super is not called; StartupActivity is started with clear-task and new-task flags, so back
     * always leaves through the startup screen and discards this task.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent(context, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.verifications_activity);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }

        // An optional HTML message from config is rendered with the legacy mode on API 24 and
        // above and the deprecated single-argument call on older versions; LinkMovementMethod
        // makes its links tappable.
        JSONObject messages = (JSONObject) appPreferences.getConfigValue("custom_messages", new JSONObject());
        if (messages.has("verification"))
        {
            try
            {
                TextView message = findViewById(R.id.message);
                message.setText(
                        android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ?
                                Html.fromHtml(messages.getString("verification"), Html.FROM_HTML_MODE_LEGACY):
                                Html.fromHtml(messages.getString("verification")));
                message.setMovementMethod(LinkMovementMethod.getInstance());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        loadVerifications();

        // The help layout is shown only on one host, but the button listener is always attached.
        if (appPreferences.getHost().equals("client-one.example"))
        {
            findViewById(R.id.helpLayout).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.helpBtn).setOnClickListener(this::onHelpClick);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloading on resume refreshes the card states after a verification activity returns.
        loadVerifications();
    }
}
