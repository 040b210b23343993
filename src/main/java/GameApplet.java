/*
 * Hosts a game either as a browser applet (through init) or in its own window (through
 * createWindow), with one loop thread driving everything through run. That thread first draws a
 * splash screen and progress bar while loadAssets fetches a packed archive and onLoad runs. It
 * then calls onUpdate a variable number of times and onRender once per frame, so game updates keep
 * to the target rate even when rendering is slow. AWT 1.0 event callbacks record key, mouse and
 * typed-text state in public fields that subclass hooks read. The phase and state fields
 * coordinate the loop with paint, start, stop and destroy.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

public class GameApplet extends Applet implements Runnable {
    private int width = 512;
    private int height = 384;
    private Thread loopThread;
    /**
     * Target milliseconds per frame; the timing loop measures frame rate against this and stop
     * derives its shutdown countdown from it.
     */
    private int frameDelay = 20;
    private int maxUpdates = 1000;
    /**
     * Ring of the last ten frame timestamps; comparing now with the oldest slot gives the real
     * time taken by ten frames.
     */
    private long[] frameTimes = new long[10];
    public static GameFrame frame = null;
    private boolean inBrowser;
    /**
     * Loop control: 0 runs normally, a positive value counts frames down to shutdown, -1 asks for
     * shutdown and -2 marks it done.
     */
    private int state;
    private int tick;
    public int lastKey;
    public int idleCounter;
    /**
     * 1 before the loop thread starts, 2 while loading (paint redraws the progress bar), 0 once
     * running (paint calls onFrame).
     */
    public int phase = 1;
    public String text;
    private boolean ready = false;
    private int progress;
    private String progressText;
    private Font titleFont;
    private Font labelFont;
    private Font footerFont;
    private Image splashImage;
    private Graphics graphics;
    public boolean leftBracePressed;
    public boolean rightBracePressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean upPressed;
    public boolean downPressed;
    public boolean spacePressed;
    public boolean cheatPressed;
    public int minDelay;
    public int mouseX;
    public int mouseY;
    public int mouseButton;
    public int lastButton;
    public int keyCodeDown;
    public int lastChar;
    public boolean toggled;
    public String keyBuffer;
    public String submittedText;
    public String altKeyBuffer;
    public String submittedAlt;
    public static boolean enabled;

    /**
     * Table of 24 decoded strings used by index for fonts, resource names and console and progress
     * messages; it is filled before keyChars because static initializers run in textual order.
     */
    private static String[] lookupStrings = loadStrings();

    /**
     * Fonts take their family names from the string table; style 0 is plain and 1 is bold.
     */
    public GameApplet() {
        progressText = lookupStrings[12];
        titleFont = new Font(lookupStrings[14], 0, 15);
        labelFont = new Font(lookupStrings[13], 1, 13);
        footerFont = new Font(lookupStrings[13], 0, 12);
        leftBracePressed = false;
        rightBracePressed = false;
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        downPressed = false;
        spacePressed = false;
        cheatPressed = false;
        minDelay = 1;
        toggled = false;
        keyBuffer = "";
        submittedText = "";
        altKeyBuffer = "";
        submittedAlt = "";
    }

    protected void onLoad() {
    }

    protected synchronized void onUpdate() {
    }

    protected void onShutdown() {
    }

    protected synchronized void onRender() {
    }

    protected void onFrame() {
    }

    /**
     * Standalone entry point: unlike init, it opens a GameFrame and starts the loop on a
     * non-daemon thread, so the process stays alive until shutdown calls System.exit.
     */
    protected final void createWindow(int windowWidth, int windowHeight, String title, boolean flag) {
        inBrowser = false;
        width = windowWidth;
        height = windowHeight;

        // Create the frame for rendering.
        frame = new GameFrame(this, windowWidth, windowHeight, title, flag, false);

        phase = 1;
        loopThread = new Thread(this);
        loopThread.start();
        // Priority 1 is Thread.MIN_PRIORITY, so the loop yields to AWT event handling.
        loopThread.setPriority(1);
    }

    protected final boolean isInBrowser() {
        return inBrowser;
    }

    /**
     * fps must be positive; zero throws ArithmeticException. Integer division truncates, so 30 fps
     * gives 33 ms, slightly faster than asked.
     */
    protected final void setFrameRate(int fps) {
        frameDelay = 1000 / fps;
    }

    /**
     * Zeroed slots make run keep its previous ratio and sleep until each slot has a fresh
     * timestamp, so a pause is not read as a long frame.
     */
    protected final void resetFrameTimes() {
        for (int i = 0; i < 10; ++i) {
            frameTimes[i] = 0;
        }
    }

    /**
     * Also maintains two typed-text buffers: accepted characters are appended and Enter publishes
     * their contents without clearing them.
     */
    public synchronized boolean keyDown(Event event, int key) {
        // The subclass hook sees the key before any flags or buffers change.
        onKey(key);
        keyCodeDown = key;
        lastChar = key;
        idleCounter = 0;

        // Handle various key codes.
        if (key == Event.LEFT)
            leftPressed = true;
        if (key == Event.RIGHT)
            rightPressed = true;
        if (key == Event.UP)
            upPressed = true;
        if (key == Event.DOWN)
            downPressed = true;
        if (key == ' ')
            spacePressed = true;

        // Check for special keys.
        if (key == 'n' || key == 'm' || key == 'N' || key == 'M')
            cheatPressed = true;
        if (key == '{')
            leftBracePressed = true;
        if (key == '}')
            rightBracePressed = true;
        if (key == Event.F1)
            toggled = !toggled;

        // Check if key is in the accepted list.
        boolean acceptKey = false;
        // Only characters found in keyChars reach the text buffers; arrow and function keys are
        // filtered out here.
        for (int i = 0; i < keyChars.length(); i++) {
            if (key == keyChars.charAt(i)) {
                acceptKey = true;
                break;
            }
        }

        if (acceptKey) {
            // keyBuffer holds at most 20 characters and altKeyBuffer at most 80; extra keystrokes
            // are dropped, not wrapped.
            if (keyBuffer.length() < 20)
                keyBuffer += (char)key;
            if (altKeyBuffer.length() < 80)
                altKeyBuffer += (char)key;
        }

        // Handle backspace or submitting text.
        if (key == '\b') {
            if (keyBuffer.length() > 0)
                keyBuffer = keyBuffer.substring(0, keyBuffer.length() - 1);
            if (altKeyBuffer.length() > 0)
                altKeyBuffer = altKeyBuffer.substring(0, altKeyBuffer.length() - 1);
        } else if (key == '\n' || key == '\r') {
            // Both buffers keep their text, so a subclass must clear them itself to start a new
            // entry.
            submittedText = keyBuffer;
            submittedAlt = altKeyBuffer;
        }

        return true;
    }

    protected void onKey(int key) {
    }

    public synchronized boolean keyUp(Event event, int key) {
        // Any release clears keyCodeDown, even if another key is still held.
        keyCodeDown = 0;

        // Reset states on key release.
        if (key == Event.LEFT)
            leftPressed = false;
        if (key == Event.RIGHT)
            rightPressed = false;
        if (key == Event.UP)
            upPressed = false;
        if (key == Event.DOWN)
            downPressed = false;
        if (key == ' ')
            spacePressed = false;
        if (key == 'n' || key == 'm' || key == 'N' || key == 'M')
            cheatPressed = false;
        if (key == '{')
            leftBracePressed = false;
        if (key == '}')
            rightBracePressed = false;

        return true;
    }

    /**
     * Any mouse movement, like a key press, resets idleCounter, which subclasses can use to detect
     * inactivity.
     */
    public final synchronized boolean mouseMove(Event event, int x, int y) {
        mouseX = x;
        mouseY = y;
        mouseButton = 0;
        idleCounter = 0;
        return true;
    }

    public final synchronized boolean mouseUp(Event event, int x, int y) {
        mouseX = x;
        mouseY = y;
        mouseButton = 0;
        return true;
    }

    public final synchronized boolean mouseDown(Event event, int x, int y) {
        mouseX = x;
        mouseY = y;

        // Determine button type.
        if (event.metaDown()) {
            // In the AWT 1.0 event model a right click reports the meta modifier, so 2 marks the
            // right button and 1 the left.
            mouseButton = 2;
        } else {
            mouseButton = 1;
        }

        lastButton = mouseButton;
        idleCounter = 0;
        onMouseDown(mouseButton, x, y);

        return true;
    }

    protected void onMouseDown(int button, int x, int y) {
    }

    public final synchronized boolean mouseDrag(Event event, int x, int y) {
        mouseX = x;
        mouseY = y;

        if (event.metaDown()) {
            mouseButton = 2;
        } else {
            mouseButton = 1;
        }

        return true;
    }

    /**
     * Browser entry point: the archive base URL must point at the code base before run starts
     * loading, and the loop runs on a daemon thread.
     */
    public final void init() {
        inBrowser = true;
        width = 512;
        height = 344;
        phase = 1;
        FileArchive.baseUrl = getCodeBase();
        startDaemon(this);
    }

    /**
     * Cancels a pending stop countdown but never revives a destroyed loop, whose state is
     * negative.
     */
    public final void start() {
        if (state >= 0) {
            state = 0;
        }
    }

    public final void stop() {
        if (state >= 0) {
            // Gives the loop about four seconds of frames before shutdown; with a 20 ms delay that
            // is 200 frames.
            state = 4000 / frameDelay;
        }
    }

    /**
     * Waits five seconds for the loop to see state -1 and run shutdown itself, which sets -2.
     */
    public final void destroy() {
        state = -1;
        try {
            Thread.sleep(5000L);
        } catch (Exception ex) {
        }
        // Still -1 means the loop did not react in time, so destroy shuts down and stops the
        // thread itself.
        if (state != -1) {
            return;
        }
        System.out.println(lookupStrings[23]);
        shutdown();
        if (loopThread == null) {
            return;
        }
        loopThread.stop();
        loopThread = null;
    }

    /**
     * Setting -2 first ends the loop's next iteration without a second shutdown call.
     */
    private final void shutdown() {
        state = -2;
        System.out.println(lookupStrings[17]);
        onShutdown();
        try {
            Thread.sleep(1000L);
        } catch (Exception ex) {
        }
        if (frame != null) {
            frame.dispose();
        }
        // Only standalone mode exits the JVM; inside a browser the host owns the process.
        if (!inBrowser) {
            System.exit(0);
        }
    }

    public final void run() {
        // Loading runs once, on the first start; phase 2 meanwhile lets paint redraw the progress
        // bar.
        if (phase == 1) {
            phase = 2;
            graphics = getGraphics();
            loadAssets();
            drawProgress(0, lookupStrings[11]);
            onLoad();
            phase = 0;
        }

        int timeIndex = 0;
        int updateRatio = 256;
        int sleepTime = 1;
        int updateAccumulator = 0;

        // Seeding every slot with the current time makes the first ratios measure from loop start
        // instead of hitting the zero-slot case.
        for (int i = 0; i < 10; ++i) {
            frameTimes[i] = System.currentTimeMillis();
        }

        while (true) {
            // A positive state is a stop countdown; reaching zero shuts down from this thread.
            if (this.state >= 0) {
                if (this.state > 0) {
                    --this.state;
                    if (this.state == 0) {
                        this.shutdown();
                        this.loopThread = null;
                        return;
                    }
                }

                int previousRatio = updateRatio;
                int previousSleep = sleepTime;
                updateRatio = 300;
                sleepTime = 1;
                long now = System.currentTimeMillis();
                if (frameTimes[timeIndex] == 0L) {
                    // No timing history for this slot yet: keep the previous values.
                    updateRatio = previousRatio;
                    sleepTime = previousSleep;
                } else if (now > frameTimes[timeIndex]) {
                    // updateRatio is 256 when ten frames take exactly 10 times frameDelay. With
                    // frameDelay 20 and 400 ms for ten frames, 2560*20/400 gives 128, which means
                    // two updates per render.
                    updateRatio = (int) (2560 * frameDelay / (now - frameTimes[timeIndex]));
                }

                if (updateRatio < 25) {
                    updateRatio = 25;
                }

                // Running ahead of schedule: cap at one update per frame and sleep off the
                // surplus, e.g. 100 ms for ten frames gives 20 - 10 = 10 ms of sleep.
                if (updateRatio > 256) {
                    updateRatio = 256;
                    // sleepTime is set only when the ratio is capped; if now equals the stored
                    // time, the ratio starts at 300 and is capped, giving a full frameDelay of
                    // sleep.
                    sleepTime = (int) (frameDelay - (now - frameTimes[timeIndex]) / 10L);
                    if (sleepTime < minDelay) {
                        sleepTime = minDelay;
                    }
                }

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                }

                // Overwrites the oldest slot, which will again be ten frames old when timeIndex
                // comes back round.
                frameTimes[timeIndex] = now;
                timeIndex = (timeIndex + 1) % 10;
                // Shifting every stored time forward by the sleep keeps that deliberate wait from
                // being counted as lag in later ratios.
                if (sleepTime > 1) {
                    for (int i = 0; i < 10; ++i) {
                        if (frameTimes[i] != 0L) {
                            frameTimes[i] += sleepTime;
                        }
                    }
                }

                int updates = 0;

                // The accumulator counts in 256ths of an update: each pass adds updateRatio until
                // one whole frame is covered, so a ratio of 128 gives two updates and 25 gives up
                // to eleven.
                while (updateAccumulator < 256) {
                    this.onUpdate();
                    updateAccumulator += updateRatio;
                    ++updates;
                    if (updates > this.maxUpdates) {
                        updateAccumulator = 0;
                        this.tick += 6;
                        if (this.tick > 25) {
                            this.tick = 0;
                            this.toggled = true;
                        }
                        break;
                    }
                }

                this.tick--;
                // Keeps the fractional remainder (0..255) so partial updates carry into the next
                // frame.
                updateAccumulator &= 255;

                this.onRender();
            } else {
                // A destroy request (-1) still needs shutdown here; after -2 the loop just clears
                // its thread and exits.
                if (this.state == -1) {
                    this.shutdown();
                }

                this.loopThread = null;
                return;
            }
        }
    }

    public final void update(Graphics graphics) {
        paint(graphics);
    }

    /**
     * Called by AWT for repaints; during loading it redraws the bar only once a splash image
     * exists, since drawProgress draws it as background.
     */
    public final void paint(Graphics graphics) {
        if (phase == 2) {
            if (splashImage != null) {
                drawProgress(progress, progressText);
            }
        } else if (phase == 0) {
            onFrame();
        }
    }

    /**
     * If the first resource fails to load, loading stops here with no splash image and no
     * AssetLoader calls.
     */
    private final void loadAssets() {
        graphics.setColor(Color.black);
        graphics.fillRect(0, 0, width, height);
        byte[] assetData = loadResource(lookupStrings[9], lookupStrings[3], 0);
        if (assetData == null) {
            return;
        }
        // The splash image is one entry of the first archive; each AssetLoader.load call is given
        // a distinct index from 0 to 7.
        byte[] splashData = FileArchive.getFile(lookupStrings[6], 0, assetData);
        splashImage = decodeImage(splashData);
        AssetLoader.load(lookupStrings[5], 0, this);
        AssetLoader.load(lookupStrings[1], 1, this);
        AssetLoader.load(lookupStrings[8], 2, this);
        AssetLoader.load(lookupStrings[10], 3, this);
        AssetLoader.load(lookupStrings[7], 4, this);
        AssetLoader.load(lookupStrings[0], 5, this);
        AssetLoader.load(lookupStrings[4], 6, this);
        AssetLoader.load(lookupStrings[2], 7, this);
    }

    /**
     * Redraws the whole loading screen: splash image centred in a 281x148 area, bar outline, bar
     * fill and three text lines. Any drawing exception is ignored.
     */
    private final void drawProgress(int progressValue, String progressText) {
        try {
            int x = (this.width - 281) / 2;
            int y = (this.height - 148) / 2;

            graphics.setColor(Color.black);
            graphics.fillRect(0, 0, this.width, this.height);
            graphics.drawImage(splashImage, x, y, this);

            x += 2;
            y += 90;

            this.progress = progressValue;
            this.progressText = progressText;

            graphics.setColor(new Color(132, 132, 132));
            graphics.drawRect(x - 2, y - 2, 280, 23);
            // Fill width scales 0..100 to 0..277 pixels, so 50 gives 138.
            graphics.fillRect(x, y, 277 * progressValue / 100, 20);

            graphics.setColor(new Color(198, 198, 198));
            drawCenteredText(graphics, progressText, titleFont, x + 138, y + 10);
            drawCenteredText(graphics, lookupStrings[16], labelFont, x + 138, y + 30);
            drawCenteredText(graphics, lookupStrings[15], labelFont, x + 138, y + 44);
        } catch (Exception ex) {
        }
    }

    /**
     * Cheaper than drawProgress: repaints only the bar and its label, blacking out the unfilled
     * part so a shrinking value clears the old fill.
     */
    protected final void updateProgress(int progressValue, String progressText) {
        try {
            int x = (this.width - 281) / 2;
            int y = (this.height - 148) / 2;

            x += 2;
            y += 90;

            this.progress = progressValue;
            this.progressText = progressText;

            int barWidth = 277 * progressValue / 100;

            graphics.setColor(new Color(132, 132, 132));
            graphics.fillRect(x, y, barWidth, 20);

            graphics.setColor(Color.black);
            graphics.fillRect(x + barWidth, y, 277 - barWidth, 20);

            graphics.setColor(new Color(198, 198, 198));
            drawCenteredText(graphics, progressText, titleFont, x + 138, y + 10);
        } catch (Exception ex) {
        }
    }

    /**
     * Measures with the window's font metrics when a GameFrame exists, otherwise with the
     * applet's.
     */
    protected final void drawCenteredText(Graphics graphics, String text, Font font, int x, int y) {
        Container target = frame;
        if (target == null) {
            target = this;
        }

        FontMetrics metrics = target.getFontMetrics(font);

        graphics.setFont(font);
        // Shifting down a quarter of the font height puts the text roughly centred on y instead of
        // having its baseline there.
        graphics.drawString(text, x - metrics.stringWidth(text) / 2, y + metrics.getHeight() / 4);
    }

    /**
     * Decodes an 8-bit paletted image with little-endian size fields, a 256-entry palette and
     * bottom-up rows into an AWT image.
     */
    private final Image decodeImage(byte[] data) {
        // Low byte first: bytes 0x19 then 0x01 give 1*256 + 25 = 281.
        int width = ((data[13] & 0xff) * 256) + (data[12] & 0xff);
        int height = ((data[15] & 0xff) * 256) + (data[14] & 0xff);

        byte[] redPalette = new byte[256];
        byte[] greenPalette = new byte[256];
        byte[] bluePalette = new byte[256];

        for (int i = 0; i < 256; i++) {
            // Palette entries are three bytes each, stored blue, green, red from offset 18, so the
            // 768 palette bytes end at offset 786 where pixels start.
            redPalette[i] = data[20 + i * 3];
            greenPalette[i] = data[19 + i * 3];
            bluePalette[i] = data[18 + i * 3];
        }

        IndexColorModel colorModel = new IndexColorModel(8, 256, redPalette, greenPalette, bluePalette);
        byte[] imagePixels = new byte[width * height];
        int pixelIndex = 0;

        // Stored rows run bottom to top; reading the last row first turns them top-down for
        // MemoryImageSource.
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                imagePixels[pixelIndex++] = data[x + 786 + y * width];
            }
        }

        MemoryImageSource source = new MemoryImageSource(width, height, colorModel, imagePixels, 0, width);
        return createImage(source);
    }

    /**
     * Downloads a resource with a 6-byte size header, reporting progress as it goes; returns null
     * on any IOException, otherwise the raw or decompressed bytes.
     */
    protected byte[] loadResource(String resourceUrl, String name, int progress) {
        int unpackedSize = 0;
        int packedSize = 0;
        byte[] resourceData = null;

        try {
            updateProgress(progress, lookupStrings[18] + name + lookupStrings[21]);
            DataInputStream dataStream = new DataInputStream(FileArchive.openStream(resourceUrl));
            byte[] headerData = new byte[6];
            dataStream.readFully(headerData, 0, 6);
            // Header holds two 24-bit big-endian sizes, unpacked then packed: bytes 00 10 00 00 08
            // 00 give 4096 and 2048.
            unpackedSize += (headerData[0] & 0xFF) << 16;
            unpackedSize += (headerData[1] & 0xFF) << 8;
            unpackedSize += headerData[2] & 0xFF;

            packedSize += (headerData[3] & 0xFF) << 16;
            packedSize += (headerData[4] & 0xFF) << 8;
            packedSize += headerData[5] & 0xFF;

            updateProgress(progress, lookupStrings[18] + name + lookupStrings[20]);
            int bytesRead = 0;
            resourceData = new byte[packedSize];

            // Reads in chunks of at most 1000 bytes so the bar can advance between them; a packed
            // size of 0 skips the loop.
            while (bytesRead < packedSize) {
                int chunkSize = packedSize - bytesRead;
                if (chunkSize > 1000) {
                    chunkSize = 1000;
                }

                dataStream.readFully(resourceData, bytesRead, chunkSize);
                bytesRead += chunkSize;
                // Percentage runs from 5 to 100: after 1000 of 2048 bytes it is 5 + 95000/2048 =
                // 51.
                updateProgress(progress, lookupStrings[18] + name + lookupStrings[19] + (5 + bytesRead * 95 / packedSize) + "");
            }

            dataStream.close();
        } catch (IOException ex) {
            return null;
        }

        updateProgress(progress, lookupStrings[22] + name);
        // Equal sizes mean the data was stored uncompressed and is returned as read.
        if (packedSize != unpackedSize) {
            byte[] unpackedData = new byte[unpackedSize];
            Decompressor.decompress(unpackedData, unpackedSize, resourceData, packedSize, 0);
            return unpackedData;
        }
        return resourceData;
    }

    /**
     * Drawing and off-screen images go to the GameFrame in standalone mode and to the applet
     * otherwise.
     */
    public Graphics getGraphics() {
        return frame == null ? super.getGraphics() : frame.getGraphics();
    }

    public Image createImage(int width, int height) {
        return frame == null ? super.createImage(width, height) : frame.createImage(width, height);
    }

    public URL getCodeBase() {
        return super.getCodeBase();
    }

    public URL getDocumentBase() {
        return super.getDocumentBase();
    }

    // Gets an applet parameter
    public String getParameter(String name) {
        return super.getParameter(name);
    }

    protected Socket openSocket(String host, int port) throws IOException {
        Socket socket;
        // Inside a browser the host argument is ignored and the code base host is used instead.
        if (isInBrowser()) {
            socket = new Socket(InetAddress.getByName(getCodeBase().getHost()), port);
        } else {
            socket = new Socket(InetAddress.getByName(host), port);
        }
        // Reads block for at most 30 seconds before throwing, and Nagle's algorithm is off so
        // small messages are sent at once.
        socket.setSoTimeout(30000);
        socket.setTcpNoDelay(true);
        return socket;
    }

    /**
     * A daemon thread does not keep the JVM alive on its own.
     */
    protected void startDaemon(Runnable runnable) {
        Thread daemonThread = new Thread(runnable);
        daemonThread.setDaemon(true);
        daemonThread.start();
    }

    /**
     * Strings of two or more characters and empty strings pass through unchanged; a single
     * character is XORed with 63.
     */
    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length >= 2) {
            return chars;
        }

        if (chars.length == 0) {
            return chars;
        }

        chars[0] = (char)(chars[0] ^ 63);
        return chars;
    }

    // XOR each character with a repeating five-value key.
    private static String fromXorChars(char[] chars) {
        // Position selects the key from the cycle 57, 87, 111, 83, 63; index 7 uses 7 % 5 = 2, key
        // 111.
        int index = 0;

        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 63;
                    break;
            }

            char currentChar = chars[index];
            chars[index] = (char)(currentChar ^ key);
            index++;
        }

        // The array is modified in place, then turned into an interned String.
        return new String(chars).intern();
    }

    /**
     * Decodes 24 entries through toXorChars and fromXorChars; loadStrings runs once, from the
     * static initializer of lookupStrings.
     */
    private static String[] loadStrings() {
        return new String[] {
            fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
            fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
        };
    }

    static {
        // Fills the set of characters keyDown accepts into the text buffers; the later declaration
        // has no initializer, so it does not reset this value.
        keyChars = fromXorChars(toXorChars(""));
    }

    private static String keyChars;
}
