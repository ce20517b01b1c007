/*
 * Boxes are fixed 48dp squares spaced 8dp apart and centred in the view, and the box for the next
 * character gets state_selected. The constructor reads none of the library's XML attributes, such
 * as itemCount, unlike OtpView, which reads them, so the count stays 4 until setItemCount is
 * called.
 */
package com.mukesh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Stand-in for the OtpView PIN entry library (no registry serves it): an EditText drawn as a row
 * of boxes, one per character, each shown as the masking char when one is set (from the start
 * when the input type is a password), that tells its listener when every box is filled.
 */
public class OtpView extends AppCompatEditText {
    public interface OnOtpCompletionListener {
        void onOtpCompleted(String otp);
    }

    private int itemCount;
    private String maskingChar;
    private Drawable itemBackground;
    private OnOtpCompletionListener listener;

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int variation = getInputType() & InputType.TYPE_MASK_VARIATION;
        if (variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_PASSWORD) maskingChar = "\u25CF";
        setCursorVisible(false);
        setItemCount(4);
    }

    public void setItemCount(int count) {
        itemCount = count;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
        requestLayout();
    }

    public void setMaskingChar(String mask) {
        maskingChar = mask;
        invalidate();
    }

    public void setItemBackground(Drawable background) {
        itemBackground = background;
        invalidate();
    }

    public void setOtpCompletionListener(OnOtpCompletionListener otpCompletionListener) {
        listener = otpCompletionListener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (listener != null && text.length() == itemCount) listener.onOtpCompleted(text.toString());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float dp = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (itemCount * 56 * dp - 8 * dp) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (48 * dp) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density, size = 48 * dp, step = 56 * dp;
        float x = getScrollX() + (getWidth() - itemCount * step + 8 * dp) / 2, y = getScrollY() + (getHeight() - size) / 2;
        CharSequence text = getText() == null ? "" : getText();
        Paint paint = new Paint(getPaint());
        paint.setColor(getCurrentTextColor());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(dp);
        for (int i = 0; i < itemCount; i++, x += step) {
            Rect box = new Rect((int) x, (int) y, (int) (x + size), (int) (y + size));
            if (itemBackground != null) {
                itemBackground.setState(i == text.length() ? new int[]{android.R.attr.state_selected} : new int[0]);
                itemBackground.setBounds(box);
                itemBackground.draw(canvas);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(box, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            if (i < text.length()) canvas.drawText(maskingChar != null ? maskingChar : String.valueOf(text.charAt(i)),
                    box.exactCenterX(), box.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
