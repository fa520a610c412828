package mobi.valtetor.recon;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import server.ReconServer;

/** Runs each test class against the server replacement on this machine, from a fresh app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    static ReconServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = ReconServer.start("127.0.0.1", 80, ReconServer.DATA);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetApp() {
        UNF.init("127.0.0.1", "80");
        UNF.authToken = "unknown";
        UNF.tokenRetrieved = false;
        UNF.currentAlertId = -1;
        UNF.testConnection();
    }
}
