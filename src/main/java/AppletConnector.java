/*
 * Keeps a small static table of named byte arrays and lets callers hand network and thread work to
 * a serving thread that executes run(). A caller writes socketPort, pendingTask or pendingName,
 * then sleeps in 100 ms steps until run() resets that field. On each pass run() checks all three
 * under the class lock: it opens a socket to the applet's host, starts a task on a daemon thread
 * or resolves a host name, and leaves its results in socket and resolvedName. Callers therefore
 * depend on a thread executing run().
 */
import java.applet.Applet;
import java.net.InetAddress;
import java.net.Socket;

public class AppletConnector implements Runnable {

    /**
     * Parallel arrays form a fixed table of 50 name and data pairs; count is the number of slots
     * in use and the index addEntry writes next.
     */
    private static String[] names = new String[50];
    private static byte[][] datas = new byte[50][];
    static int count;
    public static Applet applet;
    public static int loadCount;
    /**
     * socketPort is 0 when no connection is wanted; waitForSocket sets it and run() resets it to 0
     * after filling socket, which is null if the connection failed.
     */
    static int socketPort;
    static String resolvedName;
    /**
     * pendingName and pendingTask are null when idle; the caller sets one and run() clears it once
     * served, which is the signal the caller polls for.
     */
    static String pendingName;
    static Runnable pendingTask;
    static Socket socket;

    public static final void addEntry(String name, byte[] data) {
        names[count] = name;
        datas[count] = data;
        count++;
    }

    /**
     * Linear search in insertion order, so with duplicate names the earliest entry wins; returns
     * null when nothing matches.
     */
    public static final byte[] getEntry(String name) {
        for(int i = 0; i < count; i++) {
            if(names[i].equals(name))
                return datas[i];
        }
        return null;
    }

    // Waits until another thread has opened a socket to that port, reset the port to 0 and handed over the socket.
    public static final Socket waitForSocket(int socketPort) {
        AppletConnector.socketPort = socketPort;
        if(FileArchive.appletMode) {
            try {
                Thread.sleep(100L);
            } catch(Exception ex) {
            }
        }
        while(AppletConnector.socketPort != 0) {
            try {
                Thread.sleep(100L);
            } catch(Exception ex) {
            }
        }
        return socket;
    }

    // Waits until another thread has taken the task and cleared it.
    public static final void submitTask(Runnable task) {
        // Outside applet mode the task is published, and if busyState is nonzero the caller gives
        // the server one 100 ms pass before re-reading the field, so a task already taken ends the
        // wait at once.
        if(!FileArchive.appletMode) {
            pendingTask = task;
            if(FileArchive.busyState != 0) {
                try {
                    Thread.sleep(100L);
                } catch(Exception ex) {
                }
            }
            task = pendingTask;
        }
        while(task != null) {
            try {
                Thread.sleep(100L);
            } catch(Exception ex) {
            }
            task = pendingTask;
        }
    }

    // Waits until another thread has taken the request and cleared it, then returns its answer.
    public static final String requestName(String name) {
        if(!FileArchive.appletMode) {
            pendingName = name;
            if(FileArchive.busyState != 0) {
                try {
                    Thread.sleep(100L);
                } catch(Exception ex) {
                }
            }
            name = pendingName;
        }
        while(name != null) {
            try {
                Thread.sleep(100L);
            } catch(Exception ex) {
            }
            name = pendingName;
        }
        // run() writes resolvedName before it clears pendingName, so by the time the loop ends the
        // answer is in place; null means the lookup failed.
        return resolvedName;
    }

    // The serving thread: takes each request, serves it and clears it.
    public void run() {
        while(true) {
            synchronized(AppletConnector.class) {
                if(socketPort != 0) {
                    try {
                        // Connects to the host the applet was loaded from; if applet is null or
                        // the connection fails, the exception is caught and socket becomes null.
                        // socket is written before socketPort is reset because the reset is what
                        // releases waitForSocket.
                        socket = new Socket(InetAddress.getByName(applet.getCodeBase().getHost()), socketPort);
                    } catch(Exception ex) {
                        socket = null;
                    }
                    socketPort = 0;
                }
                if(pendingTask != null) {
                    // The task runs on its own daemon thread so a long task does not stall this
                    // loop and does not keep the JVM alive.
                    Thread thread = new Thread(pendingTask);
                    thread.setDaemon(true);
                    thread.start();
                    pendingTask = null;
                }
                if(pendingName != null) {
                    try {
                        // getByName followed by getHostName yields a host name for the given name
                        // or address text.
                        resolvedName = InetAddress.getByName(pendingName).getHostName();
                    } catch(Exception ex) {
                        resolvedName = null;
                    }
                    pendingName = null;
                }
            }
            // Sleeping outside the synchronized block keeps the class lock free between 100 ms
            // passes.
            try {
                Thread.sleep(100L);
            } catch(Exception ex) {
            }
        }
    }

    static {
        pendingName = null;
        pendingTask = null;
    }
}
