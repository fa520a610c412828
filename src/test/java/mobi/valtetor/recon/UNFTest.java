/*
 * Tests UNF's helpers directly against the local server. It covers form bodies built from a map or
 * a JSON object and sent to an event, plain GETs through requestByLink, and the empty answer for
 * an unknown token. It also checks the "Unknown" answer and the false connectToMeddle while the
 * server is down, and initToken keeping the issued token in a file.
 */
package mobi.valtetor.recon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class UNFTest extends ServerTest {

    @Test
    public void requestsCarryFormBodiesAndReadAnswers() throws Exception {
        HashMap<String, String> form = new HashMap<>();
        form.put(IASP.authTokenName, UNF.authToken);
        form.put(IASP.alertID, "1");
        // Both body builders produce forms that the server accepts; alert 1 comes from the map
        // form and alert 3 from the JSON form.
        JSONObject alert = new JSONObject(UNF.requestInfoFromServer("alert", UNF.populatePOSTBodyFromHashMap(form)));
        assertEquals("ads.tracker.example", alert.getString(IASP.dstHost));

        JSONObject json = new JSONObject().put(IASP.authTokenName, UNF.authToken).put(IASP.alertID, "3");
        alert = new JSONObject(UNF.requestInfoFromServer("alert", UNF.populatePOSTBodyFromJson(json)));
        assertEquals("recon_imei", alert.getString(IASP.reconType));
        // An empty JSON object yields an empty body.
        assertEquals("", UNF.populatePOSTBodyFromJson(new JSONObject()));

        assertTrue(UNF.requestByLink(SERVER + "/app?event=history&auth=" + UNF.authToken).contains("analytics.example"));
    }

    @Test
    public void unknownTokenGetsEmptyAnswer() {
        // An unknown token gets an empty string from both helpers, not an error text.
        assertEquals("", UNF.requestInfoFromServer("alert", "authToken=forged&r_alert_id=1"));
        assertEquals("", UNF.requestByLink(SERVER + "/app?event=getrules&auth=forged"));
    }

    @Test
    public void unreachableServerAnswersUnknown() throws Exception {
        // resetApp's connection test set this true while the server was running.
        assertTrue(UNF.connectToMeddle);
        withServerGone(() -> {
            // Re-testing during the outage flips the flag to false.
            UNF.testConnection();
            assertFalse(UNF.connectToMeddle);
            // Both helpers answer "Unknown", which callers then fail to parse as JSON.
            assertEquals("Unknown", UNF.requestInfoFromServer("register", null));
            assertEquals("Unknown", UNF.requestByLink(SERVER + "/"));
        });
    }

    @Test
    public void initTokenKeepsServerTokenInFolder() throws Exception {
        File folder = Files.createTempDirectory("recon").toFile();
        // With an empty folder, initToken registers and writes token.txt containing exactly the
        // issued token.
        UNF.initToken(folder.getPath());
        String issued = UNF.authToken;
        File file = new File(folder, "token.txt");
        assertEquals(issued, new String(Files.readAllBytes(file.toPath())));
        assertTrue(UNF.requestInfoFromServer("alert", "authToken=" + issued + "&r_alert_id=1").contains("r_value"));

        // The second call reads the file back, replacing the static even though it held another
        // value.
        UNF.authToken = "unknown";
        UNF.initToken(folder.getPath());
        assertEquals(issued, UNF.authToken);
    }
}
