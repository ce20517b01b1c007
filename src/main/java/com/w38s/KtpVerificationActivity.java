/*
 * Reads the KTP status from the `verification_data` JSON extra to choose the intro message, then
 * adds a number field and a photo-picker button. A picked image is decoded, scaled down,
 * compressed to JPEG and kept in `photo` as Base64 text. The send button posts the photo with the
 * number, and a successful reply closes the screen.
 */
package com.w38s;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.textfield.TextInputEditText;
import com.onyizreload.w38s.R;
import com.w38s.settings.FormActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the KTP (ID card) number and a photo of it to "verify-ktp"; the server then reviews it and
 * the `verification_data` extra shows it as pending.
 */
public class KtpVerificationActivity extends FormActivity {
    /**
     * Starts empty, so sending before any photo is picked posts an empty photo value.
     */
    String photo = "";
    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches the started state.
     */
    final ActivityResultLauncher<String> photoPicker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onPhotoPicked);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ktp_verification);
        String status;
        try {
            // A missing extra or missing nested key falls back to an empty status, which selects
            // the general message. optString also gives an empty string when "status" is absent.
            status = new JSONObject(getIntent().getStringExtra("verification_data"))
                    .getJSONObject("verifications").getJSONObject("ktp").optString("status");
        } catch (JSONException | NullPointerException e) {
            status = "";
        }
        message.setText(status.equals("pending") ? R.string.ktp_pending : R.string.ktp_message);
        TextInputEditText number = field(1, R.string.ktp_number, InputType.TYPE_CLASS_NUMBER);
        button2.setVisibility(View.VISIBLE);
        button2.setText(R.string.pick_photo);
        button2.setOnClickListener(v -> photoPicker.launch("image/*"));
        button.setText(R.string.send);
        // photo is read at tap time, so the most recent pick is sent.
        button.setOnClickListener(v -> submit(button, "verify-ktp", Map.of("number", text(number), "photo", photo), json -> finish()));
    }

    /** Keeps the picked photo, at most 640 px wide, as Base64 JPEG and shows it. */
    private void onPhotoPicked(Uri uri) {
        // Null when the picker is cancelled.
        if (uri == null) return;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // Content that does not decode as an image gives null and leaves the previous photo in
            // place.
            if (bitmap == null) return;
            if (bitmap.getWidth() > 640) {
                // The height keeps the aspect ratio. For example, a 1280x960 image becomes
                // 640x480, since 640*960/1280 = 480.
                bitmap = Bitmap.createScaledBitmap(bitmap, 640, Math.round(640f * bitmap.getHeight() / bitmap.getWidth()), true);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            // NO_WRAP keeps the Base64 text on one line with no line breaks.
            photo = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            ImageView image = findViewById(R.id.image);
            image.setImageBitmap(bitmap);
            image.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            // A stream that cannot be opened or read leaves the previous photo and preview
            // unchanged.
            e.printStackTrace();
        }
    }
}
