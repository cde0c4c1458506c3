import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation frames cut from one image in cells of equal size, numbered row by row. Each sequence
 * lists its cells and how long each is shown, in milliseconds.
 */
final class Sprite
{
    Sprite(Image imageIN, int cellWidthIN, int cellHeightIN, int sequencesIN[][], int durationsIN[][])
    {
        image = imageIN;
        cellWidth = cellWidthIN;
        cellHeight = cellHeightIN;
        sequences = sequencesIN;
        durations = durationsIN;
    }

    final int getFrameCount(int seq)
    {
        return sequences[seq].length;
    }

    final int getFrameDuration(int seq, int frame)
    {
        return durations[seq][frame];
    }

    /**
     * The frame's corners placed at (x, y): left, top, right, bottom. Every caller passes flags 0.
     */
    final void getFrameRect(int rect[], int seq, int frame, int x, int y, int flags)
    {
        rect[0] = x;
        rect[1] = y;
        // Right and bottom are exclusive; rect must hold at least 4 entries.
        rect[2] = x + cellWidth;
        rect[3] = y + cellHeight;
    }

    /**
     * transform holds a MIDP Sprite.TRANS_* value, as AnimCursor stores it.
     */
    final void paintFrame(Graphics graphics, int seq, int frame, int x, int y, int transform, int offsetX, int offsetY)
    {
        int cell = sequences[seq][frame];
        // Example: an 88-wide image with 44-wide cells has 2 columns, so cell 1 is at (44, 0).
        int columns = image.getWidth() / cellWidth;
        graphics.drawRegion(image, (cell % columns) * cellWidth, (cell / columns) * cellHeight, cellWidth, cellHeight,
                transform, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    private Image image;
    private int cellWidth;
    private int cellHeight;
    private int sequences[][];
    private int durations[][];
}
