package com.jama.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;

/**
 * Stand-in for the CarouselView library (no registry serves it): a horizontal row that inflates
 * the item layout once per position and hands each view to the listener, with a dot indicator,
 * start or centre offset, snapping to the nearest item, scale on scroll and auto play.
 */
public class CarouselView extends LinearLayout {
    private static final long AUTO_PLAY_DELAY = 4000;
    private final LinearLayout row;
    private final HorizontalScrollView scroller;
    private final TextView indicator;
    private final Runnable autoPlayStep = new Runnable() {
        @Override
        public void run() {
            if (size > 0) scrollToItem((current + 1) % size, true);
            postDelayed(this, AUTO_PLAY_DELAY);
        }
    };
    private int size, resource, spacing, current, pending = -1;
    private boolean autoPlay, snapping, scaleOnScroll, flung;
    private OffsetType offset = OffsetType.CENTER;
    private CarouselViewListener listener;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        row = new LinearLayout(context);
        scroller = new HorizontalScrollView(context) {
            @Override
            public void fling(int velocityX) {
                if (!snapping) super.fling(velocityX);
                else {
                    flung = true;
                    scrollToItem(Math.max(0, Math.min(size - 1, current + (velocityX > 0 ? 1 : -1))), true);
                }
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) flung = false;
                boolean handled = super.onTouchEvent(ev);
                int action = ev.getActionMasked();
                if (snapping && !flung && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) scrollToItem(current, true);
                return handled;
            }

            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                onScrolled();
            }
        };
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.addView(row);
        scroller.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // A centre offset pads the row so the first and last items can sit in the middle.
            int pad = offset == OffsetType.CENTER && row.getChildCount() > 0 ? Math.max(0, (scroller.getWidth() - row.getChildAt(0).getWidth()) / 2) : 0;
            if (row.getPaddingLeft() != pad) row.setPadding(pad, 0, pad, 0);
            else if (pending >= 0) scrollToItem(pending, false);
            else onScrolled();
        });
        addView(scroller, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        indicator = new TextView(context);
        indicator.setGravity(Gravity.CENTER);
        addView(indicator, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    /** The indicator has one style (dots); the type is accepted as given. */
    public void setIndicatorAnimationType(IndicatorAnimationType type) {}

    public void setCarouselOffset(OffsetType offset) {
        this.offset = offset;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        removeCallbacks(autoPlayStep);
        if (autoPlay && isAttachedToWindow()) postDelayed(autoPlayStep, AUTO_PLAY_DELAY);
    }

    /** Hides the dot indicator. */
    public void hideIndicator(boolean hide) {
        indicator.setVisibility(hide ? GONE : VISIBLE);
    }

    /** Turns snapping to the nearest item on or off. */
    public void enableSnapping(boolean snap) {
        snapping = snap;
    }

    public void setScaleOnScroll(boolean scaleOnScroll) {
        this.scaleOnScroll = scaleOnScroll;
    }

    public void setCarouselViewListener(CarouselViewListener listener) {
        this.listener = listener;
    }

    /** Shows the carousel: inflates the item layout for each position and binds it. */
    public void show() {
        row.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < size; i++) {
            View item = inflater.inflate(resource, row, false);
            if (i > 0 && item.getLayoutParams() instanceof MarginLayoutParams) ((MarginLayoutParams) item.getLayoutParams()).leftMargin += spacing;
            if (listener != null) listener.onBindView(item, i);
            row.addView(item);
        }
        current = Math.min(current, Math.max(0, size - 1));
        updateIndicator();
    }

    /** Scrolls to the item now when laid out, else after the next layout. */
    public void setCurrentItem(int item) {
        current = pending = Math.max(0, Math.min(item, size - 1));
        updateIndicator();
        if (scroller.getWidth() > 0 && row.getChildCount() > current && row.getChildAt(current).getWidth() > 0) scrollToItem(current, false);
    }

    /** The scroll position that shows the child at the offset: in the middle, or where the first item starts. */
    private int scrollPosition(View child) {
        return offset == OffsetType.CENTER ? child.getLeft() + child.getWidth() / 2 - scroller.getWidth() / 2 : child.getLeft() - row.getChildAt(0).getLeft();
    }

    private void scrollToItem(int index, boolean smooth) {
        pending = -1;
        if (index < 0 || index >= row.getChildCount()) return;
        int x = scrollPosition(row.getChildAt(index));
        if (smooth) scroller.smoothScrollTo(x, 0);
        else scroller.scrollTo(x, 0);
        onScrolled();
        current = index;
        updateIndicator();
    }

    /** Takes the item nearest the scroll position as current and scales the items when asked. */
    private void onScrolled() {
        if (scroller.getWidth() == 0) return;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            int distance = Math.abs(scrollPosition(child) - scroller.getScrollX());
            if (distance < best) {
                best = distance;
                current = i;
            }
            float scale = scaleOnScroll ? 1 - 0.2f * Math.min(1f, distance / (float) scroller.getWidth()) : 1;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
        updateIndicator();
    }

    private void updateIndicator() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < size; i++) dots.append(i == current ? " \u25CF" : " \u25CB");
        indicator.setText(dots.toString().trim());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setAutoPlay(autoPlay);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(autoPlayStep);
        super.onDetachedFromWindow();
    }
}
