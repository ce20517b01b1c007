package w5;

/** Stand-in for the carousel library's offset type (see com.jama.carouselview.CarouselView): where the current item sits. */
public enum b_2 {
    START, CENTER
}
