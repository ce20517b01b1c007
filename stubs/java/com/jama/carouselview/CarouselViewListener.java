package com.jama.carouselview;

import android.view.View;

/** Stand-in (see CarouselView): binds the item view inflated for one position. */
public interface CarouselViewListener {
    void onBindView(View view, int position);
}
