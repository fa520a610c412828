/*
 * Covers push messaging. The registration service that the dashboard queued is run by hand, and
 * its outcome is read from the dashboard's log and the stored flag. A token refresh must queue
 * that same service. Pushes delivered to ActionGcmListenerService produce notifications whose tap
 * intents are checked. Alert pushes carry "r_value" and "r_alert_id", and a push with "message" is
 * an offline notice that opens wireless settings.
 */
package mobi.valtetor.recon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

public class PushTest extends ServerTest {
    /**
     * JUnit creates a new test instance for each test, so this picks up that test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the push registration that the dashboard started, and returns what the dashboard logged of it. */
    private String runRegistration() {
        // handleIntent runs the service's work on the test thread. Idling then delivers the local
        // broadcast to the dashboard, which logs the outcome.
        Robolectric.buildIntentService(RegistrationIntentService.class,
                shadowOf(app).getNextStartedService()).create().handleIntent();
        ShadowLooper.idleMainLooper();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MainActivity");
        // The outcome is the latest MainActivity log line; with none logged, get(-1) throws.
        return logs.get(logs.size() - 1).msg;
    }

    private Notification push(Intent extras) {
        // The payload extras are copied, and a sender value is added under "from".
        Intent intent = new Intent(app, ActionGcmListenerService.class).putExtras(extras).putExtra("from", "1234");
        Robolectric.buildService(ActionGcmListenerService.class, intent).create().startCommand(0, 1);
        // Notifications accumulate within a test, so the newest one is the last in the list.
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        return shown.get(shown.size() - 1);
    }

    @Test
    public void registrationSendsPushTokenAndReportsToDashboard() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(app.getString(R.string.gcm_send_message), runRegistration());
        // The default of false makes a missing flag fail, so the check shows true was actually
        // written.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
    }

    @Test
    public void registrationWithUnknownTokenReportsError() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A token the server never issued makes the update answer not successful.
        UNF.authToken = "not-issued";
        assertEquals(app.getString(R.string.token_error_message), runRegistration());
        // The default of true here makes a missing flag fail, so the check shows false was
        // actually written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", true));
    }

    @Test
    public void tokenRefreshStartsRegistration() {
        // A token refresh only queues the registration service; nothing else is checked here.
        Robolectric.buildService(TokenRefreshInstanceIDListenerService.class).create().startCommand(0, 1);
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void alertPushNotifiesAndOpensTheAlertPage() {
        // The alert id arrives as a string extra, yet it is stored as the int 2 in UNF and in the
        // preferences.
        Intent extras = new Intent().putExtra("r_value", "jane.doe@mail.example").putExtra("r_alert_id", "2");
        Notification notification = push(extras);
        // The text is the alert template with "{r_value}" replaced by the leaked value.
        assertEquals(app.getString(R.string.alert_template).replace("{r_value}", "jane.doe@mail.example"),
                shadowOf(notification).getContentText().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(SERVER + "/app?event=pullhistory&auth=" + UNF.authToken + "&alert_id=2", tap.getStringExtra("url"));
        assertEquals(2, UNF.currentAlertId);
        assertEquals(2, app.getSharedPreferences("sharedStatuses", Context.MODE_PRIVATE).getInt("r_alert_id", -1));
        // The same extras are pushed again with id 3; the new notification's address ends with
        // alert_id=3, so each tap intent carries its own push's id.
        Intent nextTap = shadowOf(push(extras.putExtra("r_alert_id", "3")).contentIntent).getSavedIntent();
        assertTrue(nextTap.getStringExtra("url").endsWith("&alert_id=3"));
    }

    @Test
    public void offlinePushOpensWirelessSettings() {
        Notification notification = push(new Intent().putExtra("message", "VPN disconnected"));
        assertEquals("ReCon Disconnected", shadowOf(notification).getContentTitle().toString());
        assertEquals("VPN disconnected", shadowOf(notification).getContentText().toString());
        // Tapping the offline notice opens the system's wireless settings.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(notification.contentIntent).getSavedIntent().getAction());
    }
}
