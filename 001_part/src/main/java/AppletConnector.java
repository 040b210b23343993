import java.applet.Applet;
import java.net.Socket;

public class AppletConnector {

    private static String[] names = new String[50];
    private static byte[][] datas = new byte[50][];
    static int count;
    public static Applet applet;
    public static int loadCount;
    static int socketState;
    static String defaultName;
    static String pendingName;
    static Runnable pendingTask;
    static Socket socket;

    public static final void addEntry(String name, byte[] data) {
        names[count] = name;
        datas[count] = data;
        count++;
    }

    // Stored entries are not searched here; the result is always null.
    public static final byte[] getEntry(String name) {
        return null;
    }

    // Waits until another thread resets the state to 0 and hands over the socket.
    public static final Socket waitForSocket(int socketState) {
        AppletConnector.socketState = socketState;
        if(FileArchive.appletMode) {
            try {
                Thread.sleep(100L);
            } catch(Exception ex) {
            }
        }
        while(AppletConnector.socketState != 0) {
            try {
                Thread.sleep(100L);
            } catch(Exception ex) {
            }
        }
        return socket;
    }

    // Waits until another thread has taken the task and cleared it.
    public static final void submitTask(Runnable task) {
        if(!FileArchive.appletMode) {
            pendingTask = task;
            if(ClientFlags.busyState != 0) {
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
            if(ClientFlags.busyState != 0) {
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
        return defaultName;
    }

    static {
        pendingName = null;
        pendingTask = null;
    }
}
