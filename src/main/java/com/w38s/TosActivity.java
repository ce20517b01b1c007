package com.w38s;

import android.os.Bundle;

/**
 * Shows the terms of service page of the site ("tos") in WebViewActivity, signed in.
 */
public class TosActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewActivity.show(this, "tos");
    }
}
