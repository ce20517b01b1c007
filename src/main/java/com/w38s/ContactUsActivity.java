package com.w38s;

import android.os.Bundle;

/**
 * Shows the contact page page of the site ("/akun/contact-us") in WebViewActivity, signed in.
 */
public class ContactUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewActivity.show(this, "/akun/contact-us");
    }
}
