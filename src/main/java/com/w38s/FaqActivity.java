package com.w38s;

import android.os.Bundle;

/**
 * Shows the frequently asked questions page of the site ("/faq") in WebViewActivity, signed in.
 */
public class FaqActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewActivity.show(this, "/faq");
    }
}
