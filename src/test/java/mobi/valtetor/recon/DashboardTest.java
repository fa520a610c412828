package mobi.valtetor.recon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DashboardTest extends ServerTest {

    @Test
    public void startRegistersAndKeepsToken() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("ReCon Dashboard", activity.getTitle().toString());
        String kept = activity.getSharedPreferences("sharedStatuses", Context.MODE_PRIVATE).getString("authToken", null);
        assertEquals(32, kept.length());
        assertEquals(UNF.authToken, kept);
        assertTrue(UNF.connectToMeddle);
    }
}
