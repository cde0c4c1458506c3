/*
 * Drives the MIDlet's lifecycle against the live game thread. After reset, startApp lets that
 * thread act on key presses, pauseApp holds it while the selection stays where it was, and the
 * exit entry ends the MIDlet, so that Phone.start has to build a new Game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theMidletShowsTheMenuPausesResumesAndExits() throws Exception
    {
        Game game = Phone.reset();
        assertSame(game, Game.getInstance());
        assertEquals(Game.bluetooth.maxConnections, Game.bluetooth.connections.length);
        assertEquals(0, Game.multiplayer.playerCount);
        assertEquals(4, Game.menuEntries.length);

        // The game thread, resumed by the MIDlet, moves through the menu.
        GloftMHM2.instance.startApp();
        game.keyPressed(game.getKeyCode(Settings.DOWN));
        for(int i = 0; i < 100 && game.selection != 1; i++)
            Thread.sleep(10);
        assertEquals(1, game.selection);

        // Paused, the game keeps its screen; resumed, it goes on from there.
        GloftMHM2.instance.pauseApp();
        // The UP pressed while paused changes nothing until startApp; the thread then acts on it
        // and moves the selection back to 0.
        Thread.sleep(2 * Settings.FRAME_TIME);
        game.keyPressed(game.getKeyCode(Settings.UP));
        Thread.sleep(4 * Settings.FRAME_TIME);
        assertEquals(1, game.selection);
        GloftMHM2.instance.startApp();
        for(int i = 0; i < 100 && game.selection != 0; i++)
            Thread.sleep(10);
        assertEquals(0, game.selection);
        assertEquals(Game.STATE_MENU, game.state);

        GloftMHM2.instance.pauseApp();
        // Entry 3 exits, which clears the static game and its thread.
        Phone.choose(3);
        assertNull(GloftMHM2.game);
        assertNull(game.thread);
        assertNotSame(game, Phone.start());
    }
}
