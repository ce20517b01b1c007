/*
 * Shows a terms page as a bottom sheet with a web view. showTerms builds a new content view on
 * each call. It hides the header, the footer and the disagree button, and turns the agree button
 * into a full-width close button. It then loads the page URL and shows the sheet. Once the sheet
 * is shown, the show listener sets the resize input mode and a peek height equal to the content
 * height.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.onyizreload.w38s.R;

import app.settings2.AppPreferences;

public class TermsDialog extends BottomSheetDialog {
    Activity activity;

    public TermsDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    private void onCloseClicked(View view) {
        super.dismiss();
    }

    private void onDialogShow(View view, DialogInterface dialogInterface) {
        // With adjust-resize, the window shrinks when the keyboard opens instead of being covered
        // by it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        FrameLayout sheet = ((BottomSheetDialog)dialogInterface).findViewById(R.id.design_bottom_sheet);
        if(sheet != null) {
            // The peek height equals the content height, so the sheet opens fully expanded.
            BottomSheetBehavior.from(sheet).setPeekHeight(view.getHeight());
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void showTerms(String title, String page) {
        View view = View.inflate(getContext(), R.layout.tos_bottomsheetdialog, null);

        View header = view.findViewById(R.id.header);
        header.setVisibility(View.GONE);
        View footer = view.findViewById(R.id.footer);
        footer.setVisibility(View.GONE);
        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(title);
        WebView webView = view.findViewById(R.id.webView);
        View disagreeButton = view.findViewById(R.id.disagree);
        disagreeButton.setVisibility(View.GONE);
        MaterialButton agreeButton = view.findViewById(R.id.agree);
        agreeButton.setText(R.string.close);
        agreeButton.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        agreeButton.setOnClickListener(this::onCloseClicked);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the web view load followed links itself.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {}

            @Override
            public void onPageFinished(WebView loadedView, String url) {
                // Here view is the inflated sheet content, not the web view; that one is named
                // loadedView. The lookup hides the progress layout in the sheet.
                view.findViewById(R.id.progressLayout).setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        AppPreferences appPreferences = AppPreferences.getInstance(this.activity);
        appPreferences.configureWebView(this.activity, webView);
        webView.loadUrl(page);

        super.setContentView(view);
        // The content and the show listener are set before show, so the listener can measure the
        // content.
        super.setOnShowListener(dialogInterface -> TermsDialog.this.onDialogShow(view, dialogInterface));
        super.show();
    }
}
