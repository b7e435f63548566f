/*
 * Receives the result of an item image upload on the main thread, where ServiceLocator's callback
 * executor runs Retrofit callbacks. That lets it work with the dialog, toasts and the WebView
 * directly.
 */
package common;

import android.app.Dialog;
import android.util.Log;
import android.widget.Toast;

import com.melravan.delivery.ui.MainActivity;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Ends an item image upload: closes the loading dialog, tells the user the outcome and, when the
 * API took the image, reloads the page so that it shows.
 */
public final class UploadCallback implements Callback<ResponseBody> {
    public final MainActivity activity;
    public final int kind;
    public final Dialog dialog;

    public UploadCallback(MainActivity activity, int kind, Dialog dialog) {
        this.activity = activity;
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Dismissed first on both paths, so the loading dialog never stays up.
        dialog.dismiss();
        Log.d("MainActivity", "item image upload response=" + response.code());
        // An HTTP error such as 413 still arrives here rather than in onFailure, and its code goes
        // into the message.
        if (!response.isSuccessful()) {
            Toast.makeText(activity, "Échec de l'envoi de l'image (" + response.code() + ")", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(activity, "Image mise à jour", Toast.LENGTH_SHORT).show();
        // The WebView can be null, in which case the reload is skipped.
        if (activity.webView != null) {
            activity.webView.reload();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        dialog.dismiss();
        Log.w("MainActivity", "item image upload failed", t);
        Toast.makeText(activity, "Échec de l'envoi de l'image", Toast.LENGTH_LONG).show();
    }
}
