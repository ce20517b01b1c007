package app.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers for the stored logo and receipt printing: Base64 decoding, scaling, black and
 * white conversion and the ESC/POS raster image command.
 */
public class ImageUtil {

    /** Decodes a Base64 image, with or without a "data:image/...;base64," prefix. */
    public static Bitmap decodeBase64(String input) {
        byte[] bytes = Base64.decode(input.substring(input.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Scales to the given width, keeping the aspect ratio. */
    public static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round(bitmap.getHeight() * width / (float) bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Black where a pixel is darker than threshold percent (transparent counts as white), white
     * elsewhere.
     */
    public static Bitmap toMonochrome(Bitmap bitmap, int threshold) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            int darkness = (255 - luminance) * Color.alpha(p) / 255;
            pixels[i] = darkness * 100 / 255 > threshold ? Color.BLACK : Color.WHITE;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /** ESC/POS "GS v 0" raster image, one bit a pixel, set for dark pixels, then a line feed. */
    public static byte[] toEscPosRaster(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int widthBytes = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) widthBytes, (byte) (widthBytes >> 8), (byte) height, (byte) (height >> 8)}, 0, 8);
        for (int y = 0; y < height; y++) {
            for (int xb = 0; xb < widthBytes; xb++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xb * 8 + bit;
                    if (x < width && Color.red(bitmap.getPixel(x, y)) < 128) {
                        b |= 0x80 >> bit;
                    }
                }
                out.write(b);
            }
        }
        out.write('\n');
        return out.toByteArray();
    }
}
