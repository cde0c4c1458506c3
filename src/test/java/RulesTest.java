/*
 * Every test calls Phone.reset first, because Game, BtPeer and BluetoothLink keep their state in
 * static fields shared by all tests. The tests then write those fields directly, fill connection
 * slots with LINK so that BtPeer sees live links without a device behind them, and call the rule
 * methods on the test thread. Only the last test uses a real Peer, to send a malformed message
 * through the emulated air.
 */
import static org.junit.Assert.*;

import javax.bluetooth.L2CAPConnection;

import org.junit.Test;

/**
 * The rules under the Bluetooth jobs: seating, the ready masks, the wait for lost players, the
 * reconnect, and the checks on received array lengths.
 */
public class RulesTest
{
    /**
     * A connection that takes every send and never has data.
     */
    private static final L2CAPConnection LINK = new L2CAPConnection()
    {
        public int getReceiveMTU()
        {
            return 512;
        }

        public int getTransmitMTU()
        {
            return 512;
        }

        // Sent bytes are discarded, so code that broadcasts to every live connection can run
        // against these slots without failing.
        public void send(byte data[]) { }

        // With receive giving zero bytes and ready giving false, nothing is ever read from this
        // link.
        public int receive(byte buffer[])
        {
            return 0;
        }

        public boolean ready()
        {
            return false;
        }

        public void close() { }
    };

    @Test
    public void everyConnectionGetsOneFreeSeatAndAnyPlayerCanDeal() throws Exception
    {
        Phone.reset();
        BtPeer multiplayer = Game.multiplayer;
        multiplayer.setState(1);
        multiplayer.resetSlots();
        int seatsUsed = 0;
        int dealers = 0;
        // Seating and dealer choice differ from run to run, so 400 runs are made for the union
        // masks below to cover every seat and every dealer; each run refills the slots and sets
        // playerCount to the host plus every connection.
        for(int run = 0; run < 400; run++)
        {
            for(int i = 0; i < Game.bluetooth.maxConnections; i++)
                Game.bluetooth.connections[i] = LINK;
            multiplayer.playerCount = (byte)(Game.bluetooth.maxConnections + 1);
            multiplayer.startGame();

            // The host, id 0, is always at seat 0.
            assertEquals(0, multiplayer.positions[0]);
            int seen = 0;
            for(int seat = 1; seat < 9; seat++)
            {
                int id = multiplayer.positions[seat];
                if(id != -1)
                {
                    // An id found at two seats would already have its bit set in seen.
                    assertEquals(0, seen & 1 << id);
                    seen |= 1 << id;
                    seatsUsed |= 1 << seat;
                }
            }
            // Seats 1 to 8 hold exactly the ids 1 to maxConnections: with 3 connections, for
            // instance, (1 << 4) - 2 = 14, which is bits 1 to 3.
            assertEquals((1 << Game.bluetooth.maxConnections + 1) - 2, seen);
            dealers |= 1 << multiplayer.dealerId;
        }
        // 0x1fe is bits 1 to 8, so across all runs each of the eight non-host seats was used at
        // least once.
        assertEquals(0x1fe, seatsUsed);
        // Ids 0 to maxConnections all appear as dealer, the host included.
        assertEquals((1 << Game.bluetooth.maxConnections + 1) - 1, dealers);
    }

    @Test
    public void allAreReadyWhenEveryLiveConnectionSaidSo() throws Exception
    {
        Phone.reset();
        BtPeer multiplayer = Game.multiplayer;
        // Right after reset no connection is live, so nothing is required and everyone counts as
        // ready.
        multiplayer.computeRequiredMask();
        assertTrue(multiplayer.hasAllReady());
        multiplayer.setState(1);
        Game.bluetooth.connections[0] = LINK;
        Game.bluetooth.connections[2] = LINK;
        // Live connections 0 and 2 give the required mask 5, one bit per connection index.
        multiplayer.computeRequiredMask();
        assertEquals(5, multiplayer.requiredMask);
        multiplayer.readyMask = 1;
        assertFalse(multiplayer.hasAllReady());
        // A ready mask of 7 has bit 1 set for a connection that is not live; the extra bit does
        // not stop the required bits 0 and 2 from being met.
        multiplayer.readyMask = 7;
        assertTrue(multiplayer.hasAllReady());
        multiplayer.clearReady();
        assertFalse(multiplayer.hasAllReady());
    }

    @Test
    public void aLostPlayerHoldsTheTableForFiveMinutes() throws Exception
    {
        Phone.reset();
        BtPeer multiplayer = Game.multiplayer;
        multiplayer.setState(1);
        Game.bluetooth.serverStarted = true;
        Player2 player = new Player2();
        player.seat = 1;
        Game.gameState.players[1] = player;
        // Player id 2 sits at seat 1, and its connection is slot 1.
        multiplayer.positions[1] = 2;

        // A live connection that has not reported ready keeps the table waiting.
        Game.bluetooth.connections[1] = LINK;
        assertFalse(multiplayer.allPeersReady());
        Game.bluetooth.connections[1] = null;
        // Once the connection is gone, the player last seen 299 s ago still holds the table; at
        // 301 s the 300 s wait is over and it no longer does.
        multiplayer.playerTimes[2] = System.currentTimeMillis() - 299000L;
        assertFalse(multiplayer.allPeersReady());
        multiplayer.playerTimes[2] = System.currentTimeMillis() - 301000L;
        assertTrue(multiplayer.allPeersReady());
        // The shared static state is put back, so later tests see no started server and no seated
        // player.
        Game.bluetooth.serverStarted = false;
        Game.gameState.players[1] = null;
    }

    @Test
    public void aReconnectTriesTheHostThreeTimesThenSearches() throws Exception
    {
        Phone.reset();
        Game.multiplayer.setState(1);
        // A host address and PSM give connectRetry a direct target.
        Game.bluetooth.hostAddress = "0B10000000FF";
        Game.bluetooth.psmPort = 0x1001;
        // Each of the first three calls returns false, adds one to retryCount and starts no
        // search.
        for(int i = 1; i <= 3; i++)
        {
            assertFalse(Game.multiplayer.connectRetry());
            assertEquals(i, BtPeer.retryCount);
            assertFalse(Game.bluetooth.searching);
        }
        // After the third retry, connectRetry turns to a device search; these two further calls
        // get it there.
        Game.multiplayer.connectRetry();
        Game.multiplayer.connectRetry();
        assertTrue(Game.bluetooth.searching);
    }

    @Test
    public void anArrayLongerThanItsMessageDropsTheConnections() throws Exception
    {
        Phone.reset();
        // Entry 0 hosts a table, as the lobby tests in TableTest show.
        Phone.choose(0);
        byte positions[] = (byte[]) Game.multiplayer.positions.clone();
        Peer peer = Peer.join();
        // Message 8 carries an int array length and then the bytes; this one announces as many
        // bytes as the whole receive buffer holds, more than the message brings, so the host has
        // to drop the sender.
        peer.message(8).writeInt(BluetoothLink.receiveBuffer.length);
        peer.send();
        Phone.tick();
        assertNull(Game.bluetooth.connections[0]);
        // The positions cloned before the send show that the rejected array was not copied into
        // the table.
        assertArrayEquals(positions, Game.multiplayer.positions);
    }
}
