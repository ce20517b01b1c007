/*
 * Builds a transaction receipt view from intent extras, captures it as a PNG, saves it and returns
 * the image location to the caller. onCreate fills the views and posts captureLayout so it runs
 * after layout, when the view has a size. saveBitmap writes through MediaStore on Android 10 and
 * later, and to a package-named folder on external storage before that. On success the activity
 * returns RESULT_OK with an image_uri extra. When saving yields no URI, it finishes without
 * setting a result.
 */
package com.w38s;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.onyizreload.w38s.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.settings2.AppPreferences;
import app.settings2.Receipt;

import app.web.ToastHelper;

public class ShareActivity extends Activity
{
    /**
     * Read from the data extra and used without a null check, so callers must always supply it.
     * footer must also be non-null, because isEmpty is called on it.
     */
    Receipt shareData;
    String header, footer, fileName, price;
    boolean printLogo;

    @Override
		protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        header = getIntent().getStringExtra("header");
        footer = getIntent().getStringExtra("footer");
        fileName = getIntent().getStringExtra("file_name");
        // Replaces every {HARGA} placeholder in the body values.
        price = getIntent().getStringExtra("harga");
        printLogo = getIntent().getBooleanExtra("print_logo", false);
        shareData = (Receipt) getIntent().getSerializableExtra("data");

        setContentView(R.layout.transaction_details_share);

        Bitmap storedLogo = AppPreferences.getInstance(this).getLogo(0);

				// icon
				ImageView logo = findViewById(R.id.logo);
  			// The logo comes from the stored logo at index 0 and is shown only when the print_logo
  			// extra is true (the default is false).
  			if (printLogo)
        {
            logo.setVisibility(View.VISIBLE);
            logo.setImageBitmap(storedLogo);
        }
        else
        {
            logo.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.header)).setText(header);

        ((TextView) findViewById(R.id.date)).setText(shareData.getDate());

        ((TextView) findViewById(R.id.title)).setText(shareData.getTitle());

        if (shareData.getSubtitle() != null && !shareData.getSubtitle().isEmpty()) ((TextView) findViewById(R.id.subtitle)).setText(shareData.getSubtitle());
        else findViewById(R.id.subtitle).setVisibility(View.GONE);

        LinearLayout body = findViewById(R.id.body);
        // Each body entry is a two-element array: index 0 is the label and index 1 the value, with
        // {HARGA} swapped for price. Each entry adds one share_list row.
        for (int i = 0; i < shareData.getBody().size(); i++) {
            View row = View.inflate(this, R.layout.share_list, null);
            ((TextView) row.findViewById(R.id.text)).setText(shareData.getBody().get(i)[0]);
            ((TextView) row.findViewById(R.id.text2)).setText(shareData.getBody().get(i)[1].replace("{HARGA}", price));
            body.addView(row);
        }

        // An empty serial-number value hides the whole row by hiding the label's parent.
        if (!shareData.getSnValue().isEmpty())
        {
            ((TextView) findViewById(R.id.serialNumberLabel)).setText(shareData.getSnLabel());
            ((TextView) findViewById(R.id.sn)).setText(shareData.getSnValue());
        }
        else
        {
            ((LinearLayout) findViewById(R.id.serialNumberLabel).getParent()).setVisibility(View.GONE);
        }

        if (!footer.isEmpty()) {
            ((TextView) findViewById(R.id.footer)).setText(footer);
        } else {
            findViewById(R.id.footer).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.message)).setText(shareData.getFooter());

        final LinearLayout content = findViewById(R.id.content);
        // Posting defers the capture until after the first layout pass; called directly here,
        // width and height would still be 0 and createBitmap would throw.
        content.post(() -> captureLayout(content));
    }

    private void captureLayout(LinearLayout layout) {
        layout.setDrawingCacheEnabled(true);
        // Draws the view into a new ARGB_8888 bitmap of its current measured size.
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        layout.draw(canvas);
        layout.setDrawingCacheEnabled(false);
        Intent intent = new Intent();
        Uri source = saveBitmap(fileName, bitmap);
        if (source == null) {
            finish();
            return;
        }
        intent.putExtra("image_uri", source.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

      private Uri saveBitmap(String name, Bitmap bmp) {
          File file = null;
          Uri uri = null;
          FileOutputStream outputStream = null;

          // On Q and later, a MediaStore row is inserted under Pictures/<package name>, and the
          // PNG goes to the stream that the resolver opens for that content URI.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              // Android 10 or higher
              ContentResolver resolver = getContentResolver();
              ContentValues values = new ContentValues();
              values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
              values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
              values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getPackageName());
          
              uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

              if (uri != null) {
                  try {
                      outputStream = (FileOutputStream) resolver.openOutputStream(uri);
                      if (outputStream != null) {
                          bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                          outputStream.flush();
                          outputStream.close();
                      }
                  } catch (IOException e) {
                      e.printStackTrace();
                  }
              }
          } else {
              // Below Android 10
              file = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName());

              File photo = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/" + name);
          
              // If the folder is missing and cannot be created, a toast is shown and null is
              // returned, which makes captureLayout finish without a result.
              if (!file.exists() && !file.mkdir()) {
                  ToastHelper.makeCustomToast(
                    getApplicationContext(),
                    "Gagal membuat direktori.",
                    Toast.LENGTH_SHORT,
                    ToastHelper.TYPE_ERROR
                  ).show();
                  return null;
              }

              // An existing file with the same name is deleted first, so the new receipt replaces
              // it.
              if (photo.exists()) {
                  photo.delete();
              }

              try {
                  outputStream = new FileOutputStream(photo);
                  // Here the result is a parsed plain file path, not a content URI as on the
                  // MediaStore branch.
                  uri = Uri.parse(photo.toString());
              } catch (IOException e) {
                  e.printStackTrace();
              }
          }

          // Writes the PNG at quality 100 when both a stream and a URI were obtained, then flushes
          // and closes the stream.
          if (outputStream != null && uri != null) {
              bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
              try {
                  outputStream.flush();
                  outputStream.close();
              } catch (IOException e) {
                  e.printStackTrace();
              }
          }
          return uri;
      }
}
