// The start command's launcher: Robolectric is the Android host here. It does the host's part and
// no more (the stub server on 127.0.0.1, a MediaPlayer that can play), starts MainActivity as Android would, lets the main looper settle and prints the screen.
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melravan.delivery.TestSupport;
import com.melravan.delivery.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import stubserver.DeliveryStubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (DeliveryStubServer stub = TestSupport.startStub()) {
            System.out.println("stub API server: " + stub.apiUrl() + "  socket: " + stub.socketUrl());
            MainActivity activity = TestSupport.startMainActivity().get();
            WebView webView = activity.webView;
            String url = shadowOf(webView).getLastLoadedUrl();
            // The delivery web app is not reachable here, so the page never finishes: the start screen
            // (logo and progress bar) stays over the WebView. Let a few frames pass for layout.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            View root = activity.getWindow().getDecorView();
            System.out.println("== MainActivity started; WebView loaded " + url);
            print(root, "");
            Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + png.getAbsolutePath());
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
