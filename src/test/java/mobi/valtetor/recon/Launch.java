/*
 * Runs the app once, as a launcher would. It starts the local server, resolves the manifest's
 * launcher activity and brings it up. It then prints the title, the issued token, the visible
 * texts, any showing dialog and toast, and the next started service. Finally it renders the window
 * to a PNG under target/. Native graphics mode makes the drawing produce real pixels. The server
 * is stopped in a finally block even when a step throws.
 */
package mobi.valtetor.recon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import server.ReconServer;

/** Starts the app as a user does: the server replacement, then the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Started before the activity so that the registration done during creation can reach it.
        ReconServer server = ReconServer.start("127.0.0.1", 80, ReconServer.DATA);
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher class is known only at run time, so it is loaded by name; asSubclass
            // throws ClassCastException if it is not an Activity.
            Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
            // Idling runs posted work, such as a dialog being shown, before anything is printed.
            ShadowLooper.idleMainLooper();
            System.out.println("Title: " + activity.getTitle());
            System.out.println("Auth token from the server: " + UNF.authToken);
            // android.R.id.content holds only the activity's own layout, so the action bar title
            // is not printed twice.
            print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView());
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            // peek leaves the service queued, unlike getNextStartedService.
            System.out.println("Started service: " + shadowOf(app).peekNextStartedService());
            View root = activity.getWindow().getDecorView();
            // The decor view's size comes from the layout that setup() performed; a zero width or
            // height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws if the
            // target folder is missing.
            try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/dashboard.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the views depth first and prints each visible TextView, buttons included, with its
     * class name. Visibility is checked only on the TextView itself, so text inside a hidden
     * parent still prints. Views that are neither a TextView nor a group are skipped.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
