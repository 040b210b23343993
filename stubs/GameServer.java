import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

// A plain stand-in for the game server, not the real one: one small world around the scripts' coordinates, for
// one player at a time, changed only by what the client sends. It speaks the client's protocol through the
// project's own SocketStream, and sends the whole state after each packet.
public class GameServer implements Runnable {

    static final int BONES = 20, FISH = 372, SLEEPING_BAG = 1263, CLOSED_DOOR = 1, OPENED_DOOR = 2;
    static final int FISHING_SPOT_X = 589, FISHING_SPOT_Y = 501, INVENTORY_SIZE = 30, SLEEP_MILLIS = 3000;
    // The fisherman's menus; each option of the last one sells that many fish.
    static final String[][] MENUS = {{"Goodbye", "Can I sell you some fish?"}, {"No, thanks", "Yes, please"},
            {"One", "Five", "Ten", "Twenty", "Thirty", "All of them"}};
    static final int[] FISH_SOLD = {1, 5, 10, 20, 30, INVENTORY_SIZE};

    ServerSocket listener;
    volatile Socket waiting;
    Socket socket;
    SocketStream stream;
    boolean loggedIn;
    byte[] block = new byte[5000];
    int x = 593;
    int y = 502;
    int fatigue;
    boolean sleeping;
    long wakeTime;
    int menu = -1;
    List<int[]> inventory = new ArrayList<>();
    List<int[]> groundItems = new ArrayList<>(List.of(new int[] {594, 503, BONES}, new int[] {595, 501, BONES},
            new int[] {592, 504, BONES}));
    List<int[]> npcs = new ArrayList<>(List.of(new int[] {605, 503, 369}));
    List<int[]> wallObjects = new ArrayList<>(List.of(new int[] {603, 506, 3, CLOSED_DOOR}));

    // items: comma-separated ids, each with an optional count, such as "1263,372:28".
    public GameServer(int port, String items, int fatigue) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        for (String item : items.split(",")) {
            String[] parts = item.split(":");
            for (int n = parts.length > 1 ? Integer.parseInt(parts[1]) : 1; n > 0 && !item.isEmpty(); n--)
                inventory.add(new int[] {Integer.parseInt(parts[0])});
        }
        this.fatigue = fatigue;
    }

    // Arguments: port (40000), inventory ("1263", the sleeping bag), fatigue (0).
    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 40000,
                args.length > 1 ? args[1] : "1263", args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("Game server stand-in listening on port " + server.listener.getLocalPort());
        server.run();
    }

    // Accepts connections; the serving thread drops the last player for each new one.
    public void run() {
        Thread serving = new Thread(this::serve);
        serving.setDaemon(true);
        serving.start();
        try {
            while (true)
                waiting = listener.accept();
        } catch (IOException ex) {
        }
    }

    void serve() {
        while (true) {
            try {
                if (waiting != null) {
                    if (socket != null)
                        socket.close();
                    socket = waiting;
                    waiting = null;
                    stream = new SocketStream(socket);
                    loggedIn = false;
                }
                if (stream != null && sleeping && System.currentTimeMillis() >= wakeTime) {
                    sleeping = false;
                    fatigue = 0;
                    message("You wake up rested");
                    sendState();
                }
                int length;
                while (stream != null && (length = stream.processBlock(block)) > 0)
                    handle(length);
                if (stream != null)
                    stream.flushBuffer(0);
                Thread.sleep(10);
            } catch (Exception ex) {
                stream = null;
            }
        }
    }

    void handle(int length) throws IOException {
        if (!loggedIn) {
            long name = FileArchive.readLong(block, 1);
            stream.initIsaac(new int[] {FileArchive.readInt(block, 9), FileArchive.readInt(block, 13),
                    FileArchive.readInt(block, 17), FileArchive.readInt(block, 21)});
            if (name == 0) {
                message("Login refused: the user name is empty");
                stream.flushBuffer(0);
                socket.close();
                stream = null;
                return;
            }
            loggedIn = true;
            message("Welcome, " + FileArchive.unhashName(name));
            sendState();
            return;
        }
        int opcode = stream.decodeOpcode(block[0] & 0xff);
        int a = FileArchive.readUnsignedShort(block, 1);
        int b = FileArchive.readUnsignedShort(block, 3);
        int c = FileArchive.readUnsignedShort(block, 5);
        if (opcode == mudclient.WALK) {
            x = a;
            y = b;
        } else if (opcode == mudclient.TAKE_ITEM) {
            takeItem(a, b, c);
        } else if (opcode == mudclient.USE_ITEM && a < inventory.size()) {
            useItem(a);
        } else if (opcode == mudclient.AT_OBJECT && a == FISHING_SPOT_X && b == FISHING_SPOT_Y) {
            fish();
        } else if (opcode == mudclient.OPEN_DOOR) {
            for (int[] wall : wallObjects)
                if (wall[0] == a && wall[1] == b && wall[2] == c && wall[3] == CLOSED_DOOR) {
                    wall[3] = OPENED_DOOR;
                    message("The door opens");
                }
        } else if (opcode == mudclient.TALK_TO_NPC && a < npcs.size()) {
            menu = 0;
            showMenu();
        } else if (opcode == mudclient.ANSWER && menu >= 0) {
            answer(a);
        }
        sendState();
    }

    void takeItem(int itemX, int itemY, int id) {
        for (int[] item : groundItems) {
            if (item[0] == itemX && item[1] == itemY && item[2] == id && inventory.size() < INVENTORY_SIZE) {
                groundItems.remove(item);
                inventory.add(new int[] {id});
                message("You pick up the item");
                return;
            }
        }
    }

    void useItem(int slot) {
        int id = inventory.get(slot)[0];
        if (id == BONES) {
            inventory.remove(slot);
            fatigue = Math.min(100, fatigue + 1);
            message("You bury the bones");
        } else if (id == SLEEPING_BAG) {
            sleeping = true;
            wakeTime = System.currentTimeMillis() + SLEEP_MILLIS;
            message("You fall asleep");
        } else {
            message("Nothing interesting happens");
        }
    }

    void fish() {
        if (inventory.size() >= INVENTORY_SIZE) {
            message("Your inventory is full");
            return;
        }
        inventory.add(new int[] {FISH});
        fatigue = Math.min(100, fatigue + 1);
        message("You catch a fish");
    }

    void showMenu() {
        String text = "Fisherman:";
        for (int i = 0; i < MENUS[menu].length; i++)
            text += " (" + i + ") " + MENUS[menu][i];
        message(text);
    }

    void answer(int option) {
        if (option >= MENUS[menu].length || option == 0 && menu < MENUS.length - 1) {
            menu = -1;
        } else if (menu < MENUS.length - 1) {
            menu++;
            showMenu();
        } else {
            int sold = 0;
            for (int i = inventory.size() - 1; i >= 0 && sold < FISH_SOLD[option]; i--) {
                if (inventory.get(i)[0] == FISH) {
                    inventory.remove(i);
                    sold++;
                }
            }
            message("The fisherman takes " + sold + " fish");
            menu = -1;
        }
    }

    void message(String text) {
        stream.beginBlock(mudclient.MESSAGE);
        stream.writeString(text);
        stream.finishBlock();
    }

    void sendState() {
        stream.beginBlock(mudclient.PLAYER);
        stream.writeShort(x);
        stream.writeShort(y);
        stream.writeByte(fatigue);
        stream.writeByte(sleeping ? 1 : 0);
        stream.finishBlock();
        sendRows(mudclient.INVENTORY, 1, inventory);
        sendRows(mudclient.GROUND_ITEMS, 3, groundItems);
        sendRows(mudclient.NPCS, 3, npcs);
        sendRows(mudclient.WALL_OBJECTS, 4, wallObjects);
        stream.beginBlock(mudclient.MENU);
        stream.writeByte(menu < 0 ? 0 : MENUS[menu].length);
        stream.finishBlock();
    }

    void sendRows(int opcode, int width, List<int[]> rows) {
        stream.beginBlock(opcode);
        stream.writeByte(rows.size());
        stream.writeByte(width);
        for (int[] row : rows)
            for (int value : row)
                stream.writeShort(value);
        stream.finishBlock();
    }
}
