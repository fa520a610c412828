/*
 * Drives AlertActivity against the local server through the fresh state and registered token that
 * ServerTest sets up. Each test opens the activity with an "r_alert_id" extra and checks the
 * fields filled from the server's alert record. It also submits a rule and reads the stored values
 * back from the server's rules page. Other cases cover an alert with no path, an id with no
 * record, negative or missing ids, and the VPN check that runs during creation.
 */
package mobi.valtetor.recon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AlertActivityTest extends ServerTest {

    /**
     * setup() runs create, start and resume, so the alert has already been fetched when this
     * returns.
     */
    private AlertActivity open(int alertId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertActivity.class).putExtra("r_alert_id", alertId);
        return Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
    }

    private static String text(AlertActivity alert, int id) {
        return ((TextView) alert.findViewById(id)).getText().toString();
    }

    @Test
    public void alertIsShownAndRuleReachesServer() {
        AlertActivity alert = open(1);
        assertEquals("ads.tracker.example", text(alert, R.id.toInfo));
        assertEquals("email=jane.doe@mail.example,\n which is an emaill address", text(alert, R.id.leakedInfo));
        assertEquals("/collect", text(alert, R.id.pathInfo));
        // The threat text comes from UNF.threatDesc keyed by the alert's type, so the expectation
        // follows that table.
        assertEquals(UNF.threatDesc.get("recon_email"), text(alert, R.id.threat_content));
        // Opening an alert makes it the current one, the same static that the dashboard's Current
        // Alert button reads.
        assertEquals(1, UNF.currentAlertId);

        Spinner actions = (Spinner) alert.findViewById(R.id.spinner_actions);
        Spinner range = (Spinner) alert.findViewById(R.id.spinner_range);
        Spinner protocol = (Spinner) alert.findViewById(R.id.spinner_protocol);
        assertEquals(3, actions.getCount());
        assertEquals(3, range.getCount());
        assertEquals(2, protocol.getCount());
        // These indexes map to the stored values checked below: action index 2 is stored as
        // r_action 2, range index 1 as "tk", and protocol index 1 as -1.
        actions.setSelection(2);
        range.setSelection(1);
        protocol.setSelection(1);
        click(alert, "Set the rule");
        assertEquals("Rule applied.", toast());
        // The rules are read over HTTP with the same token, so the check covers what the server
        // kept, not what the screen shows.
        String rules = UNF.requestByLink(SERVER + "/app?event=getrules&auth=" + UNF.authToken);
        assertTrue(rules, rules.contains("<th>r_action</th><td>2</td></tr><tr><th>r_range</th><td>tk</td></tr>"
                + "<tr><th>r_protocol</th><td>-1</td>"));
    }

    @Test
    public void alertWithoutPathOrUnknownLeavesFieldsEmpty() {
        // Alert 3 has no path, and the path field is left empty.
        AlertActivity noPath = open(3);
        assertEquals("device_id=356938035643809,\n which is an IMEI number", text(noPath, R.id.leakedInfo));
        assertEquals("", text(noPath, R.id.pathInfo));
        // Id 99 has no record, so both fields stay empty and "Set the rule" refuses with a toast
        // instead of posting.
        AlertActivity unknown = open(99);
        assertEquals("", text(unknown, R.id.toInfo));
        assertEquals("", text(unknown, R.id.leakedInfo));
        click(unknown, "Set the rule");
        assertEquals("No alert.", toast());
    }

    @Test
    public void negativeOrMissingIdSaysNoAlert() {
        // With a negative id the activity toasts and finishes during setup.
        assertTrue(open(-1).isFinishing());
        assertEquals("No alert.", toast());
        // With no extra at all, the outcome is the same as with a negative id.
        assertTrue(Robolectric.buildActivity(AlertActivity.class).setup().get().isFinishing());
        assertEquals("No alert.", toast());
    }

    @Test
    public void notConnectedClosesAlert() {
        // resetApp's connection test set this true; forcing it false simulates the VPN being down.
        UNF.connectToMeddle = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertActivity.class).putExtra("r_alert_id", 1);
        // Only create() runs, because the connection check and finish happen during creation.
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, intent).create().get();
        assertTrue(ShadowToast.showedToast("VPN not connected"));
        assertTrue(alert.isFinishing());
    }
}
