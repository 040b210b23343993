// The bot's API over the client: each call reads the client's copy of the world, or sends an action and returns.
public abstract class Script {

    protected mudclient client;
    protected boolean checkFighters;

    public Script(mudclient client) {
        this.client = client;
    }

    /**
     * Each name becomes one line of the client's command list, and clicking that line calls start
     * on this script with the name.
     */
    public abstract String[] getCommands();

    /**
     * Runs on a task thread rather than the client's loop, so it may block. Loops should check
     * Running() so that Stop takes effect.
     */
    public abstract void start(String command, String params);

    // False once the user has clicked Stop.
    public boolean Running() {
        return client.scriptRunning;
    }

    public void Wait(int millis) {
        try {
            // An interrupt ends the sleep early and is dropped, so the caller carries on as if the
            // time had passed.
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    public void DisplayMessage(String text, int type) {
        client.displayMessage(text);
    }

    public int Fatigue() {
        return client.fatigue;
    }

    public boolean Sleeping() {
        return client.sleeping;
    }

    public int GetY() {
        return client.playerY;
    }

    public int InvCount() {
        return client.inventory.length;
    }

    public int InvCount(int id) {
        int count = 0;
        for (int[] item : client.inventory)
            if (item[0] == id)
                count++;
        return count;
    }

    // The inventory slot that holds the item, or -1.
    public int FindInv(int id) {
        // Read once because the client swaps in a new array whenever the server sends one; a
        // single copy keeps the slot numbers consistent.
        int[][] inventory = client.inventory;
        for (int slot = 0; slot < inventory.length; slot++)
            if (inventory[slot][0] == id)
                return slot;
        return -1;
    }

    public void Use(int slot) {
        client.send(mudclient.USE_ITEM, slot);
    }

    // The index of the row of that id or type (its third value) nearest to the player, or -1.
    private int nearest(int[][] rows, int id) {
        // Squared distances are compared, so no root is needed, and ties keep the earlier row.
        // With the player at (10, 10), rows at (12, 10) and (10, 13) score 4 and 9, so the first
        // wins.
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < rows.length; i++) {
            int dx = rows[i][0] - client.playerX;
            int dy = rows[i][1] - client.playerY;
            if (rows[i][2] == id && dx * dx + dy * dy < bestDistance) {
                best = i;
                bestDistance = dx * dx + dy * dy;
            }
        }
        return best;
    }

    // {x, y} of the nearest ground item of that id, or null.
    public int[] GetNearestItem(int id) {
        int[][] items = client.groundItems;
        int i = nearest(items, id);
        // A new {x, y} pair, so the caller's array is separate from the client's rows.
        return i < 0 ? null : new int[] {items[i][0], items[i][1]};
    }

    public void TakeItem(int x, int y, int id) {
        client.send(mudclient.TAKE_ITEM, x, y, id);
    }

    public void AtObject(int x, int y) {
        client.send(mudclient.AT_OBJECT, x, y);
    }

    // The id of the wall object there (1 is a closed door), or -1.
    public int DoorAt(int x, int y, int direction) {
        for (int[] wall : client.wallObjects)
            if (wall[0] == x && wall[1] == y && wall[2] == direction)
                return wall[3];
        return -1;
    }

    public void OpenDoor(int x, int y, int direction) {
        client.send(mudclient.OPEN_DOOR, x, y, direction);
    }

    public int GetNearestNPC(int type) {
        return nearest(client.npcs, type);
    }

    public void TalkToNPC(int index) {
        client.send(mudclient.TALK_TO_NPC, index);
    }

    // True while a menu is open.
    public boolean QuestMenu() {
        return client.menuOpen;
    }

    public void Answer(int option) {
        // Cleared here so that QuestMenu() turns false at once and stays false until the server
        // reports a menu again.
        client.menuOpen = false;
        client.send(mudclient.ANSWER, option);
    }

    // Walks there and waits until the player stands there.
    public void Walk(int x, int y) {
        WalkNoWait(x, y);
        // Polls the position the server last sent every 50 ms. Stop ends the wait early, and a
        // spot that is never reached waits until Stop.
        while (Running() && (client.playerX != x || client.playerY != y))
            Wait(50);
    }

    public void WalkNoWait(int x, int y) {
        client.send(mudclient.WALK, x, y);
    }

    // Walks to the first tile of the rectangle that no NPC stands on.
    public void WalkEmpty(int x1, int y1, int x2, int y2) {
        // Tiles are tried column by column, lowest y first within each column. If every tile holds
        // an NPC, nothing is sent.
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            tiles:
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                for (int[] npc : client.npcs)
                    if (npc[0] == x && npc[1] == y)
                        continue tiles;
                Walk(x, y);
                return;
            }
        }
    }

    public void CheckFighters(boolean check) {
        checkFighters = check;
    }
}
