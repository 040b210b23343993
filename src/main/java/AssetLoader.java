/*
 * Renders the client's screen into an in-memory RGB image through a single Graphics2D: text with
 * inline colour codes, plain, outlined and gradient rectangles, clipping, and scaled sprites.
 * Fonts sit in a static table shared by every instance. Colours are 0xRRGGBB ints, and every
 * drawing call sets its own colour or paint first, so calls can come in any order. The public
 * image holds the result.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

// The 2D surface that the panel draws through: an image in memory, drawn with AWT.
public class AssetLoader {

    /**
     * Indexed by the font number that the text calls take. An index past 7 throws, and an empty
     * slot falls back to defaultFont.
     */
    private static Font[] fonts = new Font[8];
    private static Font defaultFont = new Font(Font.DIALOG, Font.PLAIN, 12);
    private static List<String> colourCodes = List.of("red", "gre", "whi");
    private static int[] colours = {0xff0000, 0x00ff00, 0xffffff};
    // No archive supplies the sprites: each is a blank placeholder of this size.
    private static final int SPRITE_SIZE = 12;
    public int[] spriteWidths;
    public int[] spriteHeights;
    public BufferedImage image;
    private BufferedImage placeholder = new BufferedImage(SPRITE_SIZE, SPRITE_SIZE, BufferedImage.TYPE_INT_ARGB);
    private Graphics2D graphics;

    public AssetLoader(int width, int height, int spriteCount) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        graphics = image.createGraphics();
        spriteWidths = new int[spriteCount];
        spriteHeights = new int[spriteCount];
        Arrays.fill(spriteWidths, SPRITE_SIZE);
        Arrays.fill(spriteHeights, SPRITE_SIZE);
    }

    public static void load(String name, int fontIndex, GameApplet applet) {
        fonts[fontIndex] = Font.decode(name);
    }

    public static int rgb(int red, int green, int blue) {
        // Components are added unmasked, so each must be 0 to 255 to stay in its own byte:
        // rgb(255, 128, 0) is 0xff8000.
        return (red << 16) + (green << 8) + blue;
    }

    private Font font(int index) {
        return fonts[index] == null ? defaultFont : fonts[index];
    }

    public int textWidth(String text, int font) {
        return graphics.getFontMetrics(font(font)).stringWidth(text);
    }

    public int textHeight(int font) {
        return graphics.getFontMetrics(font(font)).getHeight();
    }

    // Draws the text, switching colour at each known code such as @red@.
    public void drawString(String text, int x, int y, int font, int color) {
        graphics.setFont(font(font));
        int start = 0;
        // Stopping four characters short keeps charAt(i + 4) in range. A code must fit whole in
        // the text, and an unlisted code such as @xyz@ is drawn as plain text.
        for (int i = 0; i + 4 < text.length(); i++) {
            int code = text.charAt(i) == '@' && text.charAt(i + 4) == '@' ? colourCodes.indexOf(text.substring(i + 1, i + 4)) : -1;
            if (code >= 0) {
                // Draws what came before the code in the old colour and moves x past it. For
                // "@gre@green @red@red" the runs are "", "green " and "red", the last two in green
                // and red.
                x += drawRun(text.substring(start, i), x, y, color);
                color = colours[code];
                i += 4;
                start = i + 1;
            }
        }
        drawRun(text.substring(start), x, y, color);
    }

    private int drawRun(String text, int x, int y, int color) {
        graphics.setColor(new Color(color));
        graphics.drawString(text, x, y);
        return graphics.getFontMetrics().stringWidth(text);
    }

    public void fillRect(int x, int y, int width, int height, int color) {
        graphics.setColor(new Color(color));
        graphics.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height, int color) {
        graphics.setColor(new Color(color));
        // AWT outlines cover one pixel more than the size given, so width - 1 and height - 1 keep
        // the outline within width by height pixels.
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public void drawHorizontalLine(int x, int y, int width, int color) {
        fillRect(x, y, width, 1, color);
    }

    public void drawVerticalLine(int x, int y, int height, int color) {
        fillRect(x, y, 1, height, color);
    }

    public void drawGradient(int x, int y, int width, int height, int top, int bottom) {
        // A vertical gradient from top at y to bottom at y + height. The next setColor replaces
        // this paint, so later fills come out solid.
        graphics.setPaint(new GradientPaint(x, y, new Color(top), x, y + height, new Color(bottom)));
        graphics.fillRect(x, y, width, height);
    }

    public void setBounds(int x1, int y1, int x2, int y2) {
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    public void resetBounds() {
        graphics.setClip(null);
    }

    public void drawSprite(int x, int y, int sprite) {
        graphics.drawImage(placeholder, x, y, spriteWidths[sprite], spriteHeights[sprite], null);
    }

    public void drawSpriteTranslucent(int x, int y, int sprite, int alpha) {
        Composite composite = graphics.getComposite();
        // alpha runs from 0 to 256, with 256 opaque and 128 half see-through. The old composite is
        // restored afterwards, so later drawing isn't translucent.
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 256f));
        drawSprite(x, y, sprite);
        graphics.setComposite(composite);
    }
}
