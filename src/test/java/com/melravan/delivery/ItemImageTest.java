/*
 * Drives the item-photo flow in Robolectric and checks each step. First, ImagePickerActivity is
 * run against a generated PNG, and the test checks that it returns a JPEG for the item it was
 * opened for. Second, MainActivity receives that result and uploads it to the stub server. The
 * pick helper stands in for the gallery or camera app: it checks the intent the picker launched,
 * writes the image where a camera would, and feeds the result back. Tests then check the loading
 * dialog, the bytes the stub stored, WebView reloads, and the toast or snackbar text shown to the
 * user.
 */
package com.melravan.delivery;

import static com.melravan.delivery.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.melravan.delivery.ui.ImagePickerActivity;
import com.melravan.delivery.ui.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import app.webbridge.WebAppBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import prefs.PreferenceStore;

/**
 * Native graphics mode makes Bitmap.compress and BitmapFactory write and decode real image bytes,
 * and assertJpeg relies on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemImageTest extends StubServerTest {
    /** A 40x30 PNG the user could pick. */
    private static Uri image() throws Exception {
        // Each call overwrites the same cache file, so every call returns the same Uri.
        File file = new File(app().getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 0 is ignored. The 40-pixel width is what
            // assertJpeg later expects to survive the picker's conversion.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out);
        }
        return Uri.fromFile(file);
    }

    private static byte[] read(Uri uri) throws Exception {
        // Reading through the content resolver works for both the file Uri made by image() and the
        // Uri the picker returns.
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private static void assertJpeg(byte[] bytes) {
        // A JPEG starts with the marker bytes FF D8. Masking each byte with 0xFF stops sign
        // extension, so bytes 0xFF, 0xD8 give (255 << 8) | 216 = 0xFFD8.
        assertEquals(0xFFD8, (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
        // Decoding the whole image and getting width 40 shows the bytes form a complete image of
        // the original size, not just a valid header.
        assertEquals(40, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
    }

    /** Runs ImagePickerActivity; its gallery or camera answers with a PNG. */
    private static ShadowActivity pick(Intent intent, int resultCode) throws Exception {
        // setup() runs create, start and resume, and that is when the picker launches its gallery
        // or camera request.
        Activity activity = Robolectric.buildActivity(ImagePickerActivity.class, intent).setup().get();
        ShadowActivity picker = shadowOf(activity);
        Intent asked = picker.getNextStartedActivityForResult().intent, data = new Intent().setData(image());
        // An option extra of 0 means camera. When the extra is absent it defaults to 1, which the
        // assertion below treats as the gallery.
        boolean camera = intent.getIntExtra("image_picker_option", 1) == 0;
        assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_GET_CONTENT, asked.getAction());
        if (camera) { // the camera app writes to the FileProvider Uri it was handed
            // The camera path returns no data Intent, so the output Uri the picker passed is the
            // only way the image gets back. That is why data is set to null afterwards.
            try (OutputStream out = app().getContentResolver().openOutputStream(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                out.write(read(data.getData()));
            }
            data = null;
        }
        picker.receiveResult(asked, resultCode, data);
        // The picker must finish after every result, whether OK or cancelled.
        assertTrue(activity.isFinishing());
        return picker;
    }

    @Test
    public void pickerReturnsCompressedJpegFromGalleryOrCameraAndCancels() throws Exception {
        // The item id goes in under "item_id" and is expected back under "ITEM_ID".
        Intent gallery = new Intent(app(), ImagePickerActivity.class).putExtra("item_id", "7");
        // The second Intent copies the gallery extras and adds option 0, so the loop covers the
        // gallery and then the camera with the same item id.
        for (Intent intent : new Intent[]{gallery, new Intent(gallery).putExtra("image_picker_option", 0)}) {
            ShadowActivity picked = pick(intent, Activity.RESULT_OK);
            assertEquals(Activity.RESULT_OK, picked.getResultCode());
            assertEquals("7", picked.getResultIntent().getStringExtra("ITEM_ID"));
            assertJpeg(read(picked.getResultIntent().getParcelableExtra("path")));
        }
        // On a cancelled pick, the picker passes RESULT_CANCELED back.
        assertEquals(Activity.RESULT_CANCELED, pick(gallery, Activity.RESULT_CANCELED).getResultCode());
    }

    @Test
    public void chosenImageIsUploadedThenDialogClosesAndPageReloads() throws Exception {
        // Storing an auth token makes the upload authorized, unlike the refused case in the last
        // test.
        PreferenceStore.putString("auth_token", "courier-token");
        MainActivity activity = TestSupport.startMainActivity().get();
        ((WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("Android")).changeItemImage("42");
        // Pending main-thread work runs before WebAppBridge.activeDialog is read.
        ShadowLooper.idleMainLooper();
        AlertDialog chooser = WebAppBridge.activeDialog;
        // Choosing the second entry closes the chooser and launches the picker for a result from
        // MainActivity.
        chooser.getListView().performItemClick(null, 1, 1);
        assertFalse(chooser.isShowing());

        // The Intent MainActivity launched is replayed through pick, and its result is then handed
        // back to MainActivity.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity picker = pick(asked.intent, Activity.RESULT_OK);
        // The reload count is taken before the result arrives, so the later check expects exactly
        // one more reload.
        int reloads = shadowOf(activity.webView).getReloadInvocations();
        shadowOf(activity).receiveResult(asked.intent, picker.getResultCode(), picker.getResultIntent());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The upload finishes asynchronously, so this polls for up to 10 seconds until the loading
        // dialog is gone.
        TestSupport.idleUntil(() -> !loading.isShowing(), 10_000);
        // The stub keeps uploaded bytes keyed by item id, here the "42" passed to changeItemImage.
        assertJpeg(stub.itemImages.get("42"));
        assertEquals(reloads + 1, shadowOf(activity.webView).getReloadInvocations());
        assertEquals("Image mise à jour", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedUploadAndUnreadableImageTellTheUser() throws Exception {
        // Not logged in: no Authorization header, the API refuses.
        MainActivity activity = TestSupport.startMainActivity().get();
        // This builds the picker's result directly and skips the picker. It is delivered under
        // request code 200.
        Intent picked = new Intent().putExtra("ITEM_ID", "42").putExtra("path", image());
        shadowOf(activity).callOnActivityResult(200, Activity.RESULT_OK, picked);
        Dialog loading = ShadowDialog.getLatestDialog();
        TestSupport.idleUntil(() -> !loading.isShowing(), 10_000);
        // The HTTP status appears in the toast. Nothing is stored and the page is not reloaded.
        assertEquals("Échec de l'envoi de l'image (401)", ShadowToast.getTextOfLatestToast());
        assertTrue(stub.itemImages.isEmpty());
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());

        // This file does not exist, so reading the image fails and the failure is reported in a
        // snackbar instead.
        picked.putExtra("path", Uri.fromFile(new File(app().getCacheDir(), "gone.jpg")));
        shadowOf(activity).callOnActivityResult(200, Activity.RESULT_OK, picked);
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        TextView bar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Unable to read selected image", bar.getText().toString());
    }
}
