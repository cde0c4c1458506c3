import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas under Game and its game thread. Everything draws on an off-screen buffer
 * through graphics, so other threads can draw too; paint only copies the buffer to the screen.
 */
abstract class Settings extends Canvas implements Runnable
{
    Settings(Display displayIN)
    {
        display = displayIN;
    }

    /**
     * Called once after the Game is built: the canvas goes full screen, is shown, and the game
     * thread starts.
     */
    final void init()
    {
        setFullScreenMode(true);
        // The buffer is made after full-screen mode is set, so it has the full screen size.
        buffer = Image.createImage(getWidth(), getHeight());
        graphics = buffer.getGraphics();
        display.setCurrent(this);
        // The thread starts last because each tick draws on buffer and graphics.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * One tick every FRAME_TIME ms while the game is not paused: the game's logic, then its
     * drawing, then the buffer to the screen.
     */
    public final void run()
    {
        // Setting thread to null stops the loop after the current tick.
        while(thread != null)
        {
            long start = System.currentTimeMillis();
            if(!paused)
            {
                updateScreen();
                prepareRepaint();
                drawScreen();
                repaint();
                serviceRepaints();
            }
            // Example: a 30 ms tick sleeps 20 ms. A 70 ms tick still sleeps 10 ms, so slow ticks
            // slow the game down instead of catching up.
            long wait = FRAME_TIME - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 10 ? wait : 10);
            }
            catch(InterruptedException e) { }
        }
    }

    abstract void updateScreen();

    abstract void drawScreen();

    protected final void paint(Graphics g)
    {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    static final void prepareRepaint()
    {
        // The clip is reset every tick so a clip set during drawing does not carry over.
        graphics.setClip(0, 0, screenWidth(), screenHeight());
    }

    static final int screenWidth()
    {
        return buffer.getWidth();
    }

    static final int screenHeight()
    {
        return buffer.getHeight();
    }

    static final int getClipX()
    {
        return graphics.getClipX();
    }

    static final int getClipY()
    {
        return graphics.getClipY();
    }

    static final int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    static final int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    static final void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    /**
     * min <= r < max; min when the range is empty.
     */
    static final int random(int min, int max)
    {
        if(max <= min)
            return min;
        // The mask clears the sign bit, so % gives 0 to max - min - 1. Example: random(3, 7)
        // returns 3 to 6.
        return min + (random.nextInt() & 0x7fffffff) % (max - min);
    }

    static final int FRAME_TIME = 50;

    static Graphics graphics;
    static int mode;
    private static Image buffer;
    private static final Random random = new Random();

    Display display;
    Thread thread;
    boolean paused;
}
