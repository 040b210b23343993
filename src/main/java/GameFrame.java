/*
 * Shows a GameApplet in its own window and shifts everything by the title bar's height, so the
 * applet's coordinates start just below it. Events have that height taken off y, and the graphics
 * handed out are translated down by it.
 */
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;

// The window of a GameApplet that runs on its own: it shows the applet's paint and hands it its events.
public class GameFrame extends Frame {

    GameApplet applet;
    int titleHeight;

    public GameFrame(GameApplet applet, int width, int height, String title, boolean resizable, boolean flag) {
        this.applet = applet;
        setTitle(title);
        setResizable(resizable);
        // Insets are known only once the window is shown, so it is made visible before they are
        // read and the size is set to fit width by height inside the borders.
        setVisible(true);
        titleHeight = getInsets().top;
        setSize(width + getInsets().left + getInsets().right, height + titleHeight + getInsets().bottom);
        toFront();
    }

    public boolean handleEvent(Event event) {
        if (event.id == Event.WINDOW_DESTROY)
            applet.stop();
        event.y -= titleHeight;
        return applet.handleEvent(event);
    }

    public Graphics getGraphics() {
        Graphics graphics = super.getGraphics();
        graphics.translate(0, titleHeight);
        return graphics;
    }

    public void update(Graphics graphics) {
        paint(graphics);
    }

    public void paint(Graphics graphics) {
        applet.paint(graphics);
    }
}
