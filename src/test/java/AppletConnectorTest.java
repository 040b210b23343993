/*
 * Exercises AppletConnector's static services with one client whose host is localhost. That client
 * is installed, and its daemon started, once for the whole class, and each test then calls one
 * service and checks what comes back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AppletConnectorTest {

    @BeforeAll
    static void startTheServingThread() {
        mudclient client = new mudclient();
        client.host = "localhost";
        AppletConnector.applet = client;
        client.startDaemon(new AppletConnector());
    }

    @Test
    void waitForSocketConnectsToTheCodeBaseHost() throws Exception {
        // Port 0 picks a free loopback port with a backlog of one. The accepted socket's remote
        // port matching the connector's local port shows that the two ends belong to one
        // connection.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket socket = AppletConnector.waitForSocket(listener.getLocalPort());
            try (Socket accepted = listener.accept()) {
                assertEquals(socket.getLocalPort(), accepted.getPort());
            }
            socket.close();
        }
    }

    @Test
    void submitTaskRunsTheTask() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        // The latch counts down only inside the task, so a true await proves the task ran within 5
        // seconds.
        AppletConnector.submitTask(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    void requestNameAnswersTheResolvedName() {
        assertEquals("localhost", AppletConnector.requestName("localhost"));
    }

    @Test
    void getEntryFindsWhatAddEntryStored() {
        byte[] data = {1, 2, 3};
        AppletConnector.addEntry("stored", data);
        assertSame(data, AppletConnector.getEntry("stored"));
        assertNull(AppletConnector.getEntry("never stored"));
    }
}
