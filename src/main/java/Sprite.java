import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of art from a .hex resource: one byte that gives the number of frames, then a PNG image
 * that holds the frames stacked top to bottom.
 */
public class Sprite {

    public int width;
    public int height;
    private Image image;

    // The flags are taken as the callers pass them; nothing here depends on them.
    public Sprite(int flags, int id) {
        // The id picks the resource: id 0 loads "/k0.hex".
        this("/k" + id + ".hex");
    }

    private Sprite(String path) {
        try {
            InputStream in = Sprite.class.getResourceAsStream(path);
            // The frame count must be at least 1, since the image height is divided by it.
            int frames = in.read();
            image = Image.createImage(in);
            in.close();
            width = image.getWidth();
            // The height of one frame: a 64 pixel high image with 8 frames gives 8.
            height = image.getHeight() / frames;
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    public static Sprite loadById(int id, int flags) {
        return new Sprite(flags, id);
    }

    public static Sprite load(String path, int flags) {
        // The flags are not used when loading by path either.
        return new Sprite(path);
    }

    // Draws one frame with its top left at (x, y), inside the clip already set on g.
    public final void draw(Graphics g, int frame, int x, int y) {
        // frame must be below the frame count, or the region runs past the image and drawRegion
        // throws.
        g.drawRegion(image, 0, frame * height, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

}
