/*
 * Opens the camera or the gallery from onCreate and waits for onActivityResult. It then decodes
 * the picked image, recompresses it into the cache and finishes with the new file's Uri. The
 * camera's target Uri lives in cameraUri and is saved with the instance state, because the camera
 * writes to that Uri instead of returning data.
 */
package com.melravan.delivery.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets an item's new image from the camera (option 0) or the gallery (any other option), writes
 * it to the cache as a JPEG at "compression_quality" (cropped to a centred square when
 * "lock_aspect_ratio") and returns RESULT_OK with "ITEM_ID" and the file's Uri as "path".
 */
public class ImagePickerActivity extends Activity {
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    /**
     * The content Uri that the camera writes its photo to; it is null for a gallery pick.
     */
    private Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the picker was already launched before the activity was recreated.
        // Launching again would open a second camera or gallery.
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("camera_uri");
            return;
        }
        // A missing option defaults to 1, which means the gallery.
        if (getIntent().getIntExtra("image_picker_option", 1) == 0) {
            File photo = new File(getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws.
            cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // Lets the camera app write to the content Uri.
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(capture, REQUEST_CAMERA);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("camera_uri", cameraUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A camera result carries no data Uri because the photo went to EXTRA_OUTPUT, so the saved
        // cameraUri is used instead.
        Uri source = requestCode == REQUEST_CAMERA ? cameraUri : (data == null ? null : data.getData());
        // A cancelled pick, a missing source and a failed compress all end as RESULT_CANCELED.
        File out = resultCode == RESULT_OK && source != null ? compress(source) : null;
        if (out == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putExtra("ITEM_ID", getIntent().getStringExtra("item_id"));
            // A file Uri of the cache copy, not the Uri the image was read from.
            result.putExtra("path", Uri.fromFile(out));
            setResult(RESULT_OK, result);
        }
        finish();
    }

    private File compress(Uri source) {
        try (InputStream input = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) {
                return null;
            }
            if (getIntent().getBooleanExtra("lock_aspect_ratio", false)) {
                // Crops a centred square. For example, a 4000x3000 image gives side 3000, an x
                // offset of (4000-3000)/2 = 500 and a y offset of 0.
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            }
            File out = new File(getCacheDir(), "item_image_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream output = new FileOutputStream(out)) {
                // Quality runs from 0 to 100 and defaults to 80. The output is a JPEG even when
                // the source was a PNG.
                bitmap.compress(Bitmap.CompressFormat.JPEG, getIntent().getIntExtra("compression_quality", 80), output);
            }
            return out;
        } catch (Exception e) {
            Log.w("ImagePickerActivity", "unable to read the picked image", e);
            return null;
        }
    }
}
