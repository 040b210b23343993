/*
 * Starts the whole client through main against a GameServer that runs on a free port in a daemon
 * thread, then drives it as a user would. Synthetic AWT events go through the frame, and the tests
 * poll the client's panel, its world fields and the server's state until they match or a timeout
 * fails. Each test ends by closing the window, which makes the client exit. A security manager set
 * for the class turns that exit into an exception and records whether its status was 0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.security.Permission;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The real client, started as its main starts it, against the game server stand-in.
class ClientTest {

    GameServer server;
    mudclient client;
    static volatile boolean exited;

    // Closing the window ends the program: the exit is refused and noted, so that the tests' own JVM goes on.
    @BeforeAll
    static void catchTheExit() {
        System.setSecurityManager(new SecurityManager() {
            // Every other check is allowed, so only the exit is affected.
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                // Recorded before throwing, so closeTheWindow can see a zero-status exit even
                // though the exit never happens.
                exited = status == 0;
                throw new SecurityException("the program's exit, caught by ClientTest");
            }
        });
    }

    @AfterAll
    static void allowTheExit() {
        System.setSecurityManager(null);
    }

    void start(String user, String items, int fatigue) throws Exception {
        FileArchive.baseUrl = null; // as in a new program: the last client pointed it at its filter data
        exited = false;
        server = new GameServer(0, items, fatigue);
        Thread thread = new Thread(server);
        thread.setDaemon(true);
        thread.start();
        mudclient.main(new String[] {user, "secret", "localhost", String.valueOf(server.listener.getLocalPort())});
        // main returns nothing, so the test takes the client from the window that main opened.
        client = (mudclient) GameApplet.frame.applet;
    }

    @AfterEach
    void closeTheWindow() throws Exception {
        GameFrame frame = GameApplet.frame;
        frame.handleEvent(new Event(frame, Event.WINDOW_DESTROY, null));
        // Waits up to 20 seconds for both the recorded exit and the window's disposal before the
        // server's socket is closed.
        waitFor(() -> exited && !frame.isDisplayable(), 20);
        server.listener.close();
    }

    String messages() {
        // Locked on the client, as displayMessage is, so the lines and their count are read as one
        // state. Before onLoad there is no panel and so no text.
        synchronized (client) {
            return client.panel == null ? "" : String.join("\n",
                    Arrays.copyOf(client.panel.lines[client.messageList], client.panel.lineCounts[client.messageList]));
        }
    }

    void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        // Checked once more after the wait, with the messages as the failure text so a failure
        // shows what the client saw.
        assertTrue(condition.getAsBoolean(), messages());
    }

    void waitForMessage(String text, int seconds) throws InterruptedException {
        waitFor(() -> messages().contains(text), seconds);
    }

    // Window coordinates: the frame takes the title bar off.
    void send(int id, int x, int y, int key) {
        GameFrame frame = GameApplet.frame;
        // handleEvent takes titleHeight off y, so it is added here and the panel receives the y
        // given.
        frame.handleEvent(new Event(frame, 0, id, x, y + frame.titleHeight, key, 0));
    }

    void click(int x, int y) {
        send(Event.MOUSE_DOWN, x, y, 0);
        send(Event.MOUSE_UP, x, y, 0);
    }

    void clickStop() {
        click(431, 260);
    }

    void clickCommand(String command) {
        WidgetScreen panel = client.panel;
        int list = client.commandList;
        int height = client.surface.textHeight(1);
        int spare = panel.heights[list] % height;
        int lineY = panel.ys[list] + height * 5 / 6 + spare / 2 + client.commands.indexOf(command) * height;
        click(panel.xs[list] + 5, lineY - height / 2 + 2);
    }

    @Test
    void loginShowsTheWelcomeAndTheWorld() throws Exception {
        start("alice", "1263,372:3", 7);
        waitForMessage("Welcome, Alice", 15);
        waitFor(() -> client.panel.getText(client.statusLine).equals(
                "Position 593,502   Fatigue 7%   Awake   Inventory 4/30"), 5);
        assertEquals(3, client.groundItems.length);
        assertEquals(1, new BoneBury(client).DoorAt(603, 506, 3));
    }

    @Test
    void anEmptyUserNameIsRefused() throws Exception {
        start("", "1263", 0);
        waitForMessage("Login refused: the user name is empty", 15);
        assertEquals(0, client.inventory.length);
    }

    @Test
    void thePanelTakesClicksAndKeys() throws Exception {
        start("alice", "1263", 0);
        waitForMessage("Welcome", 15);
        // A click inside the text field focuses it, and the four keys that follow must leave it
        // empty.
        click(400, 215);
        waitFor(() -> client.panel.focusedIndex == client.paramsField, 5);
        for (int key : new int[] {'a', 8, 9, 10})
            send(Event.KEY_PRESS, 0, 0, key);
        assertEquals("", client.panel.getText(client.paramsField));

        // The stored line keeps its codes; only drawing turns them into green and red pixels,
        // which hasColour looks for.
        client.displayMessage("@gre@green @red@red");
        waitFor(() -> hasColour(0x00ff00) && hasColour(0xff0000), 5);

        client.scriptRunning = true;
        clickStop();
        waitFor(() -> !client.scriptRunning, 5);
    }

    boolean hasColour(int colour) {
        // Scans the 340 by 300 pixels at the top-left for an exact colour, ignoring the alpha
        // byte.
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 340; x++)
                if ((client.surface.image.getRGB(x, y) & 0xffffff) == colour)
                    return true;
        return false;
    }

    @Test
    void bonesSleepsFirstThenTakesAndBuriesTheBones() throws Exception {
        // Fatigue starts at 96, and the messages must show waking before the first pickup.
        start("alice", "1263", 96);
        waitForMessage("Welcome", 15);
        clickCommand("bones");
        waitFor(() -> messages().contains("You bury the bones") && client.inventory.length == 2, 30);
        clickStop();
        waitForMessage("STOPPED", 10);
        assertTrue(messages().matches("(?s).*You wake up rested.*You pick up.*"), messages());
        assertEquals(0, server.groundItems.size());
        assertEquals(2, server.inventory.size());
    }

    @Test
    void bonesStopsWhenNoBonesAreLeftToBury() throws Exception {
        start("alice", "1263,372:3", 0);
        waitForMessage("Welcome", 15);
        clickCommand("bones");
        waitFor(() -> server.groundItems.isEmpty() && client.inventory.length == 4, 30);
        clickStop();
        waitForMessage("STOPPED", 10);
    }

    @Test
    void guildfishFishesOpensTheDoorSellsTheFishAndWalksBack() throws Exception {
        start("alice", "1263,372:28", 0);
        waitForMessage("Welcome", 15);
        clickCommand("guildfish");
        waitForMessage("You catch a fish", 15);
        clickStop();
        waitForMessage("STOPPED", 60);
        assertTrue(messages().matches("(?s).*The door opens.*The fisherman takes 29 fish.*"), messages());
        assertEquals(1, server.inventory.size());
        // Stopped, the script's last walk doesn't wait for the server.
        waitFor(() -> server.x == 593 && server.y == 502, 5);
    }

    @Test
    void guildfishingWalksToTheFishermanAndAnswersHisMenus() throws Exception {
        start("alice", "1263,372:26", 0);
        waitForMessage("Welcome", 15);
        clickCommand("guildfishing");
        waitForMessage("GuildFisher-ScriptAuthorA", 10);
        waitFor(() -> server.x == 603 && server.y == 503, 10);
        clickStop();
        // The message list keeps the raw @red@ code, so the match has to include it.
        waitForMessage("Guild Miner - @red@STOPPED", 30);
        assertTrue(messages().contains("The fisherman takes 26 fish"), messages());
        assertEquals(1, server.inventory.size());
    }
}
