/*
 * Runs the client loop of a GameApplet. onLoad builds the surface and panel, loads the chat
 * filter, lists each script's commands and logs in. onUpdate then reads packets into the world
 * fields and turns panel clicks into script starts or stops, and onRender draws the panel and
 * copies the image to the window. Scripts run on a separate task thread, reading the volatile
 * world fields and calling send. send, displayMessage, onUpdate and onRender all lock the client,
 * so a script's packet or message never interleaves with the loop's reads, flushes or drawing.
 */
import java.awt.Graphics;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

// The client: a GameApplet in a window of its own, with the bot's panel, connected to the game server.
public class mudclient extends GameApplet {

    // Packets to the server; LOGIN, the first, goes out before the opcodes are scrambled.
    static final int LOGIN = 0, WALK = 1, TAKE_ITEM = 2, USE_ITEM = 3, AT_OBJECT = 4, OPEN_DOOR = 5, TALK_TO_NPC = 6, ANSWER = 7;
    // Packets from the server.
    static final int MESSAGE = 11, PLAYER = 12, INVENTORY = 13, GROUND_ITEMS = 14, NPCS = 15, WALL_OBJECTS = 16, MENU = 17;
    static final int WIDTH = 512, HEIGHT = 346;

    String user;
    String password;
    String host;
    int port;
    Socket socket;
    SocketStream stream;
    /**
     * Holds one incoming packet at a time: processBlock fills it, and handlePacket must finish
     * reading it before the next call fills it again.
     */
    byte[] block = new byte[5000];
    AssetLoader surface;
    WidgetScreen panel;
    int messageList;
    int commandList;
    int paramsField;
    int stopButton;
    int statusLine;
    /**
     * Runs parallel to the command list's lines: line n names commands.get(n), which is run by
     * commandScripts.get(n).
     */
    List<String> commands = new ArrayList<>();
    List<Script> commandScripts = new ArrayList<>();
    volatile boolean scriptRunning;

    // The client's copy of the world, as the server last sent it. Rows: inventory {id}, ground items {x, y, id},
    // NPCs {x, y, type}, wall objects {x, y, direction, id}.
    volatile int playerX;
    volatile int playerY;
    volatile int fatigue;
    volatile boolean sleeping;
    volatile int[][] inventory = new int[0][];
    volatile int[][] groundItems = new int[0][];
    volatile int[][] npcs = new int[0][];
    volatile int[][] wallObjects = new int[0][];
    volatile boolean menuOpen;

    // Arguments: user name, password, server host (localhost) and port (40000).
    public static void main(String[] args) {
        mudclient client = new mudclient();
        client.user = args.length > 0 ? args[0] : "";
        client.password = args.length > 1 ? args[1] : "";
        client.host = args.length > 2 ? args[2] : "localhost";
        client.port = args.length > 3 ? Integer.parseInt(args[3]) : 40000;
        client.createWindow(WIDTH, HEIGHT, "mudclient", false);
    }

    // A window has no code base of its own: the server's address stands in for it.
    public URL getCodeBase() {
        try {
            return new URL("http", host, port, "/");
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    protected void onLoad() {
        surface = new AssetLoader(WIDTH, HEIGHT, 10);
        panel = new WidgetScreen(surface, 20);
        panel.addFrame(176, 150, 340, 290);
        messageList = panel.addList(10, 8, 332, 284, 1, 100, true);
        panel.addFrame(431, 100, 150, 190);
        commandList = panel.addListBox(360, 8, 142, 184, 1, 20, true);
        panel.addFrame(431, 215, 150, 24);
        paramsField = panel.addTextField(362, 215, 140, 20, 1, 40, false, true);
        panel.addBox(431, 260, 120, 30);
        stopButton = panel.addHitBox(431, 260, 120, 30);
        panel.addLabel(431, 260, "Stop", 1, false);
        statusLine = panel.addLabel(256, 320, "", 1, true);
        loadChatFilter();
        AppletConnector.applet = this;
        startDaemon(new AppletConnector());
        // The list line and both lists are appended together, which keeps a clicked line's index
        // valid in both lists.
        for (Script script : new Script[] {new BoneBury(this), new GuildFish(this), new GuildFisher(this)}) {
            for (String command : script.getCommands()) {
                panel.setLine(commandList, commands.size(), command);
                commands.add(command);
                commandScripts.add(script);
            }
        }
        login();
    }

    void loadChatFilter() {
        // The static URL outlives this client, so a later client sees the one set here until it
        // sets its own.
        FileArchive.baseUrl = mudclient.class.getResource("filter.dat");
        byte[] data = loadResource("filter.dat", "chat filter", 10);
        // Each of the four entries is read from its start and handed over in this fixed order.
        LeetNormalizer.loadAll(new PacketBuffer(FileArchive.getFile("codes", 0, data)),
                new PacketBuffer(FileArchive.getFile("first", 0, data)),
                new PacketBuffer(FileArchive.getFile("second", 0, data)),
                new PacketBuffer(FileArchive.getFile("patterns", 0, data)));
    }

    void login() {
        try {
            socket = openSocket(host, port);
            stream = new SocketStream(socket);
            SecureRandom random = new SecureRandom();
            int[] seed = new int[4];
            // The login block carries the hashed user name, the four seed ints and the password.
            // An empty name hashes to 0.
            stream.beginBlock(LOGIN);
            stream.writeLong(FileArchive.hashName(user));
            for (int i = 0; i < seed.length; i++) {
                seed[i] = random.nextInt();
                stream.writeInt(seed[i]);
            }
            stream.writeString(password);
            stream.finish();
            // Comes only after the login block is finished, so that block goes out plain. The same
            // seeds, sent within it, then start the opcode scrambling for every later packet.
            stream.initIsaac(seed);
        } catch (IOException ex) {
            displayMessage("@red@" + ex.getMessage());
            // A null stream makes onUpdate read nothing and send drop every packet, and nothing
            // reconnects.
            stream = null;
        }
    }

    protected synchronized void onUpdate() {
        try {
            int length;
            // Each call leaves one packet in block and returns its length, and a length of 0 or
            // less ends the loop, so all waiting packets are drained each tick.
            while (stream != null && (length = stream.processBlock(block)) > 0)
                handlePacket(length);
            if (stream != null)
                stream.flushBuffer(0);
        } catch (IOException ex) {
            displayMessage("@red@" + ex.getMessage());
            stream = null;
        }
        panel.handleMouse(mouseX, mouseY, lastButton, mouseButton);
        // Zeroed once passed on, so one click reaches the panel only once.
        lastButton = 0;
        if (panel.consumeClick(commandList))
            startScript(panel.selectedIndex[commandList]);
        if (panel.consumeClick(stopButton))
            scriptRunning = false;
    }

    void handlePacket(int length) {
        PacketBuffer in = new PacketBuffer(block);
        int opcode = stream.decodeOpcode(in.readUnsignedByte());
        if (opcode == MESSAGE) {
            // The bytes after the opcode are read as Latin-1 and passed through the chat filter
            // before they are shown.
            displayMessage(LeetNormalizer.normalize(new String(block, 1, length - 1, StandardCharsets.ISO_8859_1)));
        } else if (opcode == PLAYER) {
            playerX = in.readUnsignedShort();
            playerY = in.readUnsignedShort();
            fatigue = in.readUnsignedByte();
            sleeping = in.readUnsignedByte() == 1;
        } else if (opcode == MENU) {
            menuOpen = in.readUnsignedByte() > 0;
        } else {
            // Java evaluates array sizes left to right, so the first byte is the row count and the
            // second the column count. An NPCS packet of 2 rows of 3 takes 1 + 2 + 12 = 15 bytes.
            int[][] rows = new int[in.readUnsignedByte()][in.readUnsignedByte()];
            for (int[] row : rows)
                for (int i = 0; i < row.length; i++)
                    row[i] = in.readUnsignedShort();
            // Any other opcode is read in this table form and then discarded.
            if (opcode == INVENTORY)
                inventory = rows;
            else if (opcode == GROUND_ITEMS)
                groundItems = rows;
            else if (opcode == NPCS)
                npcs = rows;
            else if (opcode == WALL_OBJECTS)
                wallObjects = rows;
        }
    }

    void startScript(int line) {
        Script script = commandScripts.get(line);
        String command = commands.get(line);
        String params = panel.getText(paramsField);
        // Set before the task is queued, so the script's first Running() check already sees true.
        scriptRunning = true;
        AppletConnector.submitTask(() -> script.start(command, params));
    }

    // Queues a packet for the server; the loop flushes it.
    synchronized void send(int opcode, int... values) {
        // Without a connection the packet is dropped silently.
        if (stream == null)
            return;
        stream.beginBlock(opcode);
        // Every value goes out as a short: send(WALK, 600, 503) writes the opcode, then 600, then
        // 503.
        for (int value : values)
            stream.writeShort(value);
        stream.finishBlock();
    }

    synchronized void displayMessage(String text) {
        panel.appendLine(messageList, text, true);
    }

    protected synchronized void onRender() {
        surface.fillRect(0, 0, WIDTH, HEIGHT, 0);
        panel.setText(statusLine, "Position " + playerX + "," + playerY + "   Fatigue " + fatigue + "%   "
                + (sleeping ? "Asleep" : "Awake") + "   Inventory " + inventory.length + "/30");
        panel.drawAll();
        onFrame();
    }

    protected void onFrame() {
        Graphics graphics = getGraphics();
        graphics.drawImage(surface.image, 0, 0, this);
        graphics.dispose();
    }

    protected void onKey(int key) {
        // Keys can arrive before onLoad has built the panel.
        if (panel != null)
            panel.handleKey(key);
    }

    protected void onShutdown() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ex) {
        }
    }
}
