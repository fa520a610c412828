/*
 * Tests the settings screen as reached from the dashboard. The switches start from the values kept
 * in "sharedStatuses". Each tap saves the value locally and posts it to the server, and the test
 * reads the result back from the server's /dyn/viewConfigs page. A failed update must revert the
 * switch, and the screen closes when the VPN is off.
 */
package mobi.valtetor.recon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SettingsActivityTest extends ServerTest {
    private final SharedPreferences statuses =
            RuntimeEnvironment.getApplication().getSharedPreferences("sharedStatuses", Context.MODE_PRIVATE);

    /**
     * Opening through the dashboard gives SettingsActivity the intent that the dashboard builds,
     * not a bare one.
     */
    private SettingsActivity openFromDashboard() {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(dashboard, "Settings");
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
    }

    @Test
    public void switchesShowKeptStateAndUpdateServer() {
        // Seeded true before opening, so the coarse switch must show it checked.
        statuses.edit().putBoolean("r_coarse", true).apply();
        SettingsActivity settings = openFromDashboard();
        assertTrue(((Switch) settings.findViewById(R.id.switch_setting_coarse_loc)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.switch_setting_randDeviceId)).isChecked());

        // Each tap flips one switch: insecure goes from false to true, coarse from true to false,
        // and device randomizing from false to true. The server page must then list all three new
        // values.
        click(settings, "Hold insecure connections");
        assertEquals("Setting updated!", toast());
        assertTrue(statuses.getBoolean("r_insecure", false));
        click(settings, "Coarsen location");
        assertFalse(statuses.getBoolean("r_coarse", true));
        click(settings, "Randomize device identifiers");
        String kept = UNF.requestByLink(SERVER + "/dyn/viewConfigs");
        assertTrue(kept.contains("<th>r_coarse</th><td>false</td>"));
        assertTrue(kept.contains("<th>r_insecure</th><td>true</td>"));
        assertTrue(kept.contains("<th>r_rand_device</th><td>true</td>"));

        click(settings, "Block all trackers");
        assertEquals("Setting updated!", toast());
        assertTrue(UNF.requestByLink(SERVER + "/dyn/viewConfigs").contains("<th>r_block_all</th><td>true</td>"));
        // This opens an external browser with ACTION_VIEW, not WebViewActivity, and the address
        // carries no auth token.
        click(settings, "View my settings on the server");
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(SERVER + "/dyn/viewConfigs", browser.getDataString());
    }

    @Test
    public void switchRevertsWhenServerIsGone() throws Exception {
        // Opened before the outage so that the screen loads normally.
        SettingsActivity settings = openFromDashboard();
        withServerGone(() -> {
            click(settings, "Randomize device identifiers");
            assertEquals("Bad response:Unknown", toast());
            // After the failed update the switch is unchecked again, so the screen does not show a
            // value the server never received.
            assertFalse(((Switch) settings.findViewById(R.id.switch_setting_randDeviceId)).isChecked());
        });
    }

    @Test
    public void notConnectedClosesSettings() {
        UNF.connectToMeddle = false;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).create().get();
        assertEquals("VPN not connected", toast());
        assertTrue(settings.isFinishing());
    }
}
