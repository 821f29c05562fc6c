import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of a strip image whose frames of the given size lie left to right: the digits 0..9,
 * or the wildcard tile's animation.
 */
public class DigitFont {
    private final Image strip;
    private final int frameWidth;
    private final int frameHeight;
    private int frame;

    public DigitFont(Image strip, int frameWidth, int frameHeight) {
        this.strip = strip;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void draw(Graphics graphics, int x, int y) {
        graphics.drawRegion(strip, frame * frameWidth, 0, frameWidth, frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
