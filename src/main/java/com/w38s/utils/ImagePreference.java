package com.w38s.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.preference.Preference;

/**
 * A preference that shows an image (as its icon) and a label (as its summary), e.g. the print logo.
 */
public class ImagePreference extends Preference {

    public ImagePreference(Context context) {
        super(context);
    }

    public void setLabel(CharSequence label, boolean visible) {
        setSummary(visible ? label : null);
    }

    public void setImage(Bitmap image, boolean visible) {
        setIcon(visible && image != null ? new BitmapDrawable(getContext().getResources(), image) : null);
    }
}
