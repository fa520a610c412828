package mobi.valtetor.recon;

import android.app.Activity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;

import server.ReconServer;

/** Runs each test class against the server replacement on this machine, from a fresh app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    /**
     * Must match the host and port passed to UNF.init and to the server.
     */
    static final String SERVER = "http://127.0.0.1:80";
    static ReconServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = ReconServer.start("127.0.0.1", 80, ReconServer.DATA);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the job while the server is unreachable. */
    static void withServerGone(Runnable job) throws IOException {
        stopServer();
        try {
            job.run();
        } finally {
            startServer();
        }
    }

    @Before
    public void resetApp() throws ReflectiveOperationException {
        // The support library keeps one broadcast manager for the process; each test has an application of its own.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // Clearing the singleton makes the next getInstance build a manager for this test's
        // application.
        broadcasts.set(null, null);
        UNF.init("127.0.0.1", "80");
        // UNF keeps static state, so values a test changed would leak into the next one.
        UNF.tokenRetrieved = false;
        UNF.currentAlertId = -1;
        // Sets connectToMeddle from a real check. Tests that flip it to false rely on this to undo
        // it.
        UNF.testConnection();
        // A token from "register" per test keeps profiles and rules on the server separate per
        // test.
        UNF.authToken = UNF.requestInfoFromServer("register", null);
    }

    /** Clicks the view of the activity that shows the text, as a user taps it. */
    static void click(Activity activity, String text) {
        // A NullPointerException is thrown if no view shows exactly this text. The first match
        // depth-first is clicked.
        find(activity.findViewById(android.R.id.content), text).performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Gives only the latest toast, or null when none was shown.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
