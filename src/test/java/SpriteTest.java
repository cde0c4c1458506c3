/*
 * AnimCursor steps through a Sprite's frame sequences by elapsed milliseconds and maps transform
 * indices to MIDP values; SpriteView draws an image clipped to one frame cell on
 * Settings.graphics. Phone.start runs first so that the MIDP image classes work inside the
 * emulated device.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest
{
    private static Sprite sprite() throws Exception
    {
        Phone.start();
        // A 60x20 image of three 20x20 frames; sequence 0 shows frames 0, 1 and 2 for 100 ms each,
        // and sequence 1 shows frame 2 for 50 ms. getFrame gives the index within the sequence,
        // not the frame number.
        return new Sprite(Image.createRGBImage(new int[60 * 20], 60, 20, true), 20, 20, new int[][] {
            { 0, 1, 2 }, { 2 }
        }, new int[][] {
            { 100, 100, 100 }, { 50 }
        });
    }

    @Test
    public void aSequencePlaysItsCountThenFinishesCarryingLeftoverTime() throws Exception
    {
        AnimCursor cursor = new AnimCursor(sprite(), 0, 0);
        cursor.setSequence(0, 2);
        // 150 ms uses up frame 0's 100 ms and leaves 50 ms spent in frame 1.
        cursor.advance(150);
        assertEquals(1, cursor.getFrame());
        assertEquals(50, cursor.elapsed);
        // 50 + 200 = 250 ms uses up frame 1 and frame 2 (200 ms) and wraps to index 0 with 50 ms
        // left, the second of two plays.
        cursor.advance(200);
        assertEquals(0, cursor.getFrame());
        assertFalse(cursor.isFinished());

        // The same sequence, still running, is not restarted.
        cursor.setSequence(0, 2);
        assertEquals(0, cursor.getFrame());
        assertEquals(50, cursor.elapsed);

        // 50 + 250 = 300 ms covers the three frames of the second play, so the cursor finishes and
        // stays on the last index, 2.
        cursor.advance(250);
        assertTrue(cursor.isFinished());
        assertEquals(2, cursor.getFrame());
        // Once finished, the same sequence starts again.
        cursor.setSequence(0, 1);
        assertEquals(0, cursor.getFrame());
        assertFalse(cursor.isFinished());
    }

    @Test
    public void aPlayCountOfZeroLoopsForever() throws Exception
    {
        AnimCursor cursor = new AnimCursor(sprite(), 0, 0);
        cursor.setSequence(1, 0);
        // With a count of 0 the cursor never finishes, and the single-frame sequence stays at
        // index 0 however much time passes.
        cursor.advance(5000);
        assertFalse(cursor.isFinished());
        assertEquals(0, cursor.getFrame());
    }

    @Test
    public void transformsMapToMidpValues() throws Exception
    {
        AnimCursor cursor = new AnimCursor();
        int expected[] = { 0, 2, 1, 3, 5, 4, 7, 6 };
        for(int i = 0; i < expected.length; i++)
        {
            cursor.setTransform(i);
            assertEquals(expected[i], cursor.transform);
        }
        // Index 9, past the table, is not rejected and gives 6, the same value as index 7.
        cursor.setTransform(9);
        assertEquals(6, cursor.transform);
    }

    @Test
    public void theImageIsClippedToTheFrameAndTheClipRestored() throws Exception
    {
        Sprite frame = sprite();
        Image screen = Image.createImage(100, 100);
        Graphics saved = Settings.graphics;
        Settings.graphics = screen.getGraphics();
        try
        {
            // The clip is set beforehand so that the checks after drawing can show it was
            // restored.
            Settings.setClip(5, 5, 90, 90);
            Image picture = Image.createRGBImage(new int[40 * 40], 40, 40, false);
            SpriteView view = new SpriteView(frame, 10, 10);
            view.setSequence(0, 1);
            // The 40x40 black picture is larger than the 20x20 frame cell, so the pixel checks
            // show where the cell's clip cuts it off on the white screen.
            view.setImage(picture, 12, 12);
            view.drawFrame(0);
            view.update();

            assertEquals(5, Settings.getClipX());
            assertEquals(90, Settings.getClipWidth());
            // Drawn inside the frame's 20x20 cell, not past it.
            assertEquals(0, pixel(screen, 20, 20));
            assertEquals(0xffffff, pixel(screen, 35, 35));
        }
        finally
        {
            Settings.graphics = saved;
        }
    }

    private static int pixel(Image image, int x, int y)
    {
        int rgb[] = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so only RGB is compared.
        return rgb[0] & 0xffffff;
    }
}
