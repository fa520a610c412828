/*
 * Exercises the MainActivity dashboard against the local server. On start it registers, keeps the
 * auth token and its time in the "sharedStatuses" preferences, restores the current alert id and
 * queues push registration. Further tests cover the connect dialog and the button gating when the
 * server is unreachable, network-change toasts, the about menu, and the buttons that open server
 * pages in WebViewActivity. They also cover renewing an expired token before a page opens. Most
 * page checks go through urlOpenedBy, which clicks a button and returns the "url" extra of the
 * activity it started.
 */
package mobi.valtetor.recon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

public class DashboardTest extends ServerTest {

    /**
     * This is the same preferences file the app keeps its status in; tests seed it before start
     * and read it afterwards.
     */
    private SharedPreferences statuses() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sharedStatuses", Context.MODE_PRIVATE);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Asserting the target class first means a button that opens another screen fails here instead
     * of yielding a misleading null url.
     */
    private String urlOpenedBy(MainActivity activity, String button) {
        click(activity, button);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getStringExtra("url");
    }

    @Test
    public void startRegistersKeepsTokenAndStartsPushRegistration() {
        // Seeded before start so the dashboard's restore of the current alert can be checked at
        // the end of this test.
        statuses().edit().putInt("r_alert_id", 3).apply();
        MainActivity activity = start();
        assertEquals("ReCon Dashboard", activity.getTitle().toString());
        // The kept token must equal UNF's static, and authTime must fall within the last minute,
        // which shows it was written by this start.
        String kept = statuses().getString("authToken", null);
        assertEquals(UNF.authToken, kept);
        assertTrue(statuses().getLong("authTime", -1) > System.currentTimeMillis() - 60000);
        // Appending "x" turns the token into one the server never issued, which gets an empty
        // answer. The unchanged token gets an alert record, which proves the kept token is
        // genuine.
        assertEquals("", UNF.requestInfoFromServer("alert", "authToken=" + kept + "x&r_alert_id=1"));
        assertTrue(UNF.requestInfoFromServer("alert", "authToken=" + kept + "&r_alert_id=1").contains("r_dst_host"));
        assertEquals(3, UNF.currentAlertId);
        // No dialog means the dashboard reached the server.
        assertNull(ShadowDialog.getLatestDialog());
        // The shadow only records the started service without running it; PushTest runs it.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void unreachableServerAsksToConnectAndGatesButtons() throws Exception {
        // With the server stopped, registration fails, so no token is kept and the dashboard shows
        // the connect dialog.
        withServerGone(() -> {
            MainActivity activity = start();
            assertFalse(statuses().contains("authToken"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            AlertDialog alert = (AlertDialog) dialog;
            // The positive button opens a store page for a VPN client. Idling the looper lets the
            // queued click handling run before the started activity is read.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("market://details?id=org.strongswan.android",
                    shadowOf(activity).getNextStartedActivity().getDataString());
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(dialog.isShowing());

            // Each button has its own gate. Settings toasts one message, Your Rules another, and
            // History silently starts nothing.
            click(activity, "Settings");
            assertEquals("VPN not connected", toast());
            click(activity, "Your Rules");
            assertEquals("ReCon VPN NOT Connected.", toast());
            click(activity, "History");
            assertNull(shadowOf(activity).getNextStartedActivity());
        });
    }

    @Test
    public void networkChangeShowsToast() {
        start();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The same intent is reused; the second putExtra below replaces this network info.
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        // Broadcast delivery is queued on the main looper, so it must be idled before the toast is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("Connected", toast());
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        ShadowLooper.idleMainLooper();
        assertEquals("Not Connected", toast());
    }

    @Test
    public void aboutMenuShowsAboutDialog() {
        MainActivity activity = start();
        // The menu item with this id opens the about dialog, whose message is checked for a fixed
        // phrase.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().contains("Northeastern"));
        about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(about.isShowing());
    }

    @Test
    public void profileHistoryRulesAndLinkOpenServerPages() {
        MainActivity activity = start();
        String token = UNF.authToken;
        // Each page address is SERVER plus a path plus "auth=" and the current token. The server
        // button passes no url, so WebViewActivity falls back to the root.
        assertEquals(SERVER + "/mock.html?auth=" + token, urlOpenedBy(activity, "Profile"));
        assertEquals(SERVER + "/app?event=history&auth=" + token, urlOpenedBy(activity, "History"));
        assertEquals(SERVER + "/app?event=getrules&auth=" + token, urlOpenedBy(activity, "Your Rules"));
        assertNull(urlOpenedBy(activity, "ReCon Server"));
    }

    @Test
    public void currentAlertOpensItsPageOrSaysNoAlert() {
        MainActivity activity = start();
        // resetApp set currentAlertId to -1, so there is nothing to open. Setting it to 2 yields
        // the pullhistory address with alert_id=2.
        click(activity, "Current Alert");
        assertEquals("No Alert", toast());
        UNF.currentAlertId = 2;
        assertEquals(SERVER + "/app?event=pullhistory&auth=" + UNF.authToken + "&alert_id=2",
                urlOpenedBy(activity, "Current Alert"));
    }

    @Test
    public void expiredTokenIsRenewedBeforeOpeningAPage() {
        MainActivity activity = start();
        String old = UNF.authToken;
        // Backdating authTime by two hours (2 × 3,600,000 ms) makes the dashboard register a new
        // token before building the address. It stores the new token both in UNF and in the
        // preferences.
        statuses().edit().putLong("authTime", System.currentTimeMillis() - 2 * 3600000L).apply();
        String url = urlOpenedBy(activity, "History");
        assertNotEquals(old, UNF.authToken);
        assertEquals(UNF.authToken, statuses().getString("authToken", null));
        assertTrue(url.endsWith("auth=" + UNF.authToken));
    }

    @Test
    public void webViewLoadsTheGivenAddressOrTheServerRoot() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", SERVER + "/app?event=history&auth=abc");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Uses the address given in the extra.
        assertEquals(SERVER + "/app?event=history&auth=abc",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        WebViewActivity root = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // The expected root is SERVER plus "/", so the host and port resources must name this same
        // local server.
        assertEquals(SERVER + "/", shadowOf((WebView) root.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
