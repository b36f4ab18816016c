import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Simple sprite clipping utility for a 128x128 screen

public final class ClippedSprite {
    public Image image;
    public int width;
    public int height;

    public ClippedSprite(String path, int width, int height) {
        this.width = width;
        this.height = height;
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            // Image will remain null
        }
    }

    // Draw a frame from a horizontal strip sprite
    // frameX = x to draw at, frameY = y to draw at
    // frameIdx = frame index in the horizontal strip
    public final void drawFrame(Graphics g, int frameX, int frameY, int frameIdx) {
        if (image == null) return;
        if (frameX >= 128 || frameX <= -width) return;

        // Shifts the strip left so the chosen frame lands at frameX. With width 16, frame 2 and x
        // 40, srcX is 8.
        int srcX = frameX - frameIdx * width;

        g.setClip(frameX, frameY, width, height);
        g.drawImage(image, srcX, frameY, 0);
        g.setClip(0, 0, 128, 128);
    }

    // Draw a frame cut off at the given bottom y
    public final void drawClipped(Graphics g, int frameX, int frameY, int frameIdx, int clipBottom) {
        if (image == null) return;

        int cliph = height;
        // Cuts the height at clipBottom. With y 100, height 16 and bottom 110, 10 rows are drawn.
        if (frameY + cliph > clipBottom) cliph = clipBottom - frameY;
        // Nothing shows when off the 128-wide screen or starting at or below clipBottom.
        if (frameX >= 128 || frameX <= -width || cliph <= 0) return;

        int srcX = frameX - frameIdx * width;

        g.setClip(frameX, frameY, width, cliph);
        g.drawImage(image, srcX, frameY, 0);
        g.setClip(0, 0, 128, 128);
    }
}
