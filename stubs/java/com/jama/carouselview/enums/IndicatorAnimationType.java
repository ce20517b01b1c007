package com.jama.carouselview.enums;

/** Stand-in for the carousel library's indicator animation type (see com.jama.carouselview.CarouselView). */
public enum IndicatorAnimationType {
    THIN_WORM
}
