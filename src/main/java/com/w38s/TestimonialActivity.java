package com.w38s;

import android.os.Bundle;

/**
 * Shows the testimonials page of the site ("/testimonial") in WebViewActivity, signed in.
 */
public class TestimonialActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewActivity.show(this, "/testimonial");
    }
}
