package w5;

/** Stand-in for the carousel library's indicator animation type (see com.jama.carouselview.CarouselView). */
public enum a_2 {
    THIN_WORM
}
