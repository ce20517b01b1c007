package com.w38s;

import android.os.Bundle;

/**
 * Shows one blog post ("/blog/<slug>", or "/blog/<id>" from the web bridge) in WebViewActivity,
 * signed in.
 */
public class BlogSinglePostActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String post = getIntent().hasExtra("slug") ? getIntent().getStringExtra("slug")
                : String.valueOf(getIntent().getIntExtra("id", 0));
        WebViewActivity.show(this, "/blog/" + (post != null ? post : ""));
    }
}
