package com.w38s;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.onyizreload.w38s.R;

import app.settings2.AppPreferences;

/**
 * Shows a page of the site (extras "url" and "autologin", signed in through the auto-login URL
 * when asked). The screen's own URL, links to the same page and to site pages without a screen
 * stay here; the others go through AppPreferences.openLink.
 */
public class WebViewActivity extends BaseActivity {
    WebView webView;

    /** Opens a site page in this screen with auto-login in place of the calling screen. */
    public static void show(Activity activity, String path) {
        activity.startActivity(new Intent(activity, WebViewActivity.class)
                .putExtra("url", AppPreferences.getInstance(activity).toAbsoluteUrl(path))
                .putExtra("autologin", true));
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String url = getIntent().getStringExtra("url");
        String pagePath = String.valueOf(Uri.parse(url).getPath()).toLowerCase();
        ProgressBar progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        appPreferences.configureWebView(this, webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                Uri uri = Uri.parse(link);
                String path = String.valueOf(uri.getPath()).toLowerCase();
                if (link.equals(url) || String.valueOf(uri.getHost()).replaceFirst("^www\\.", "").equals(appPreferences.getHost())
                        && (path.equals(pagePath) || path.startsWith("/api/") || appPreferences.resolveIntent(link, path) == null)) {
                    return false;
                }
                appPreferences.openLink(link);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String link) {
                progressBar.setVisibility(View.GONE);
                if (view.getTitle() != null && !view.getTitle().isEmpty()) setTitle(view.getTitle());
            }
        });
        webView.loadUrl(getIntent().getBooleanExtra("autologin", false) ? appPreferences.buildAutoLoginUrl(url) : url);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }
}
