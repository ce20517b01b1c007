package com.w38s;

import android.os.Bundle;

/**
 * Shows the blog page of the site ("/blog") in WebViewActivity, signed in.
 */
public class BlogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewActivity.show(this, "/blog");
    }
}
