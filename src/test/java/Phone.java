import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import org.microemu.app.Headless;

/**
 * Test helper: one phone in this JVM, as MicroEmulator starts it (a headless device), on BlueCove's
 * emulated air, which it holds in-process. Tests pause the game thread and tick the game
 * themselves.
 */
final class Phone
{
    /**
     * Starts the MIDlet at most once while its game lives; later calls reuse it. Synchronized so
     * two callers cannot both launch it. The app is paused before returning so only the test
     * drives the game.
     */
    static synchronized Game start() throws Exception
    {
        if(GloftMHM2.game == null)
        {
            // The emulated air outlives the MIDlet, so a restart after the game exits reuses the
            // same in-process server.
            if(!airStarted)
            {
                EmulatorTestsHelper.startInProcessServer();
                EmulatorTestsHelper.useThreadLocalEmulator();
                // Threads that set no stack of their own, such as those the MIDlet starts, then
                // use this thread's emulated stack.
                BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
                airStarted = true;
            }
            Headless.main(new String[] {
                "--usesystemclassloader", "--resizableDevice", "240", "320", "GloftMHM2"
            });
            // Waits at most 100 × 50 ms = 5 s; if the MIDlet is not up by then, this carries on
            // and may return null.
            for(int i = 0; i < 100 && (GloftMHM2.game == null || Settings.graphics == null); i++)
                Thread.sleep(50);
        }
        game = GloftMHM2.game;
        GloftMHM2.instance.pauseApp();
        return game;
    }

    /**
     * Back to the menu with no connection, as a phone just started.
     */
    static Game reset() throws Exception
    {
        start();
        Peer.closeAll();
        Game.bluetooth.closeConnections(true);
        // Up to 100 × 20 ms = 2 s for the server to stop; the loop does not fail if it is still
        // active.
        for(int i = 0; i < 100 && Game.bluetooth.isServerActive(); i++)
            Thread.sleep(20);
        // Clears the addresses left by the last test so none carries into the next one.
        for(int i = 0; i < Game.bluetooth.playerAddresses.length; i++)
            Game.bluetooth.playerAddresses[i] = null;
        Game.multiplayer.setState(-1);
        Game.multiplayer.gameStarted = false;
        Game.multiplayer.scanning = false;
        Game.timerRunning = false;
        game.localPlayer.peerLost = false;
        Game.searching = false;
        BtPeer.retryCount = 0;
        game.changeState(Game.STATE_MENU);
        return game;
    }

    /**
     * One frame as the game thread would run it: update, prepare repaint, draw, in that order.
     */
    static void tick()
    {
        game.updateScreen();
        Settings.prepareRepaint();
        game.drawScreen();
    }

    static void press(int action)
    {
        game.keyPressed(game.getKeyCode(action));
        tick();
    }

    /**
     * Presses DOWN entry times from the current selection, so it reaches menu entry number entry
     * only when the selection starts at the top.
     */
    static void choose(int entry)
    {
        for(int i = 0; i < entry; i++)
            press(Settings.DOWN);
        press(Settings.FIRE);
    }

    static File image(int width, int height) throws Exception
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Red rises left to right and green top to bottom, over a fixed blue of 0x40. At width
        // 320, x = 160 gives 160 * 255 / 320 = 127. Shifts bind looser than the arithmetic, so
        // each channel is computed before it is shifted.
        for(int y = 0; y < height; y++)
            for(int x = 0; x < width; x++)
                image.setRGB(x, y, x * 255 / width << 16 | y * 255 / height << 8 | 0x40);

        File file = File.createTempFile("scene", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * The menu's camera entry with the camera stand-in filming file (none when null), then fire
     * once the camera is done starting.
     */
    static void takePicture(File file) throws Exception
    {
        // Cleared when null so a file set by an earlier test does not carry over.
        if(file == null)
            System.clearProperty("camera.image");
        else
            System.setProperty("camera.image", file.getPath());
        choose(2);
        // Waits up to 200 × 10 ms = 2 s for the camera.
        for(int i = 0; i < 200 && !game.cameraDone; i++)
            Thread.sleep(10);
        // VideoCapture sets the preview size just after cameraDone.
        Thread.sleep(100);
        press(Settings.FIRE);
    }

    static Game game;
    private static boolean airStarted;
}
