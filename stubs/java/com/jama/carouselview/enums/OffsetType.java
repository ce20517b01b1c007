package com.jama.carouselview.enums;

/** Stand-in for the carousel library's offset type (see com.jama.carouselview.CarouselView): where the current item sits. */
public enum OffsetType {
    START, CENTER
}
