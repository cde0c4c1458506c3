/*
 * Plays whole Bluetooth tables between the game and scripted Peer devices on the emulated air. The
 * game either hosts (hosted, started) or joins a peer's table (joined), and each test checks the
 * numbered messages both sides exchange. Peers read a message body with expect(type) and write
 * with message(type) followed by send, so each test asserts the order of messages as well as their
 * content. Every test starts with Phone.reset, because the game's Bluetooth state is static and
 * shared by all tests.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

/**
 * Bluetooth tables through the game's own BluetoothLink and BtPeer, against test peers on other
 * emulated devices that speak the message bytes.
 */
public class TableTest
{
    /**
     * The game hosts a table; each peer joins, takes its id and sends its info.
     */
    private static Peer[] hosted(int count) throws Exception
    {
        Phone.reset();
        // Entry 0 opens the lobby as host.
        Phone.choose(0);
        Peer peers[] = new Peer[count];
        for(int i = 0; i < count; i++)
        {
            peers[i] = Peer.join();
            // Message 6 gives each joiner its id, counting up from 1 in join order.
            assertEquals(i + 1, peers[i].expect(6).readByte());
            peers[i].sendInfo(i + 1, "peer " + (i + 1), 5);
        }

        return peers;
    }

    private static Peer[] started(int count) throws Exception
    {
        Peer peers[] = hosted(count);
        // FIRE in the lobby starts the table. Each peer then waits for message 4, the start, which
        // comes after the table messages 8, 9 and 7.
        Phone.press(Settings.FIRE);
        for(int i = 0; i < count; i++)
            peers[i].expect(4);

        return peers;
    }

    private static int seatOf(int id)
    {
        return Game.multiplayer.getPlayer(id).seat;
    }

    @Test
    public void aPeerJoinsTheHostedTableUntilItIsFull() throws Exception
    {
        Game game = Phone.reset();
        Phone.choose(0);
        assertEquals(Game.STATE_LOBBY, game.state);
        assertEquals(9, Settings.mode);

        Peer peer = Peer.join();
        // On joining, a peer gets in order the host's PSM (22), its id (6), the host's clock (1,
        // within 5 s of now), the profile as a length and ints (2), and the counts (3).
        assertEquals(Game.bluetooth.psmPort, peer.expect(22).readInt());
        assertEquals(1, peer.expect(6).readByte());
        assertTrue(Math.abs(peer.expect(1).readLong() - System.currentTimeMillis()) < 5000L);
        DataInputStream profile = peer.expect(2);
        assertEquals(game.profile.length, profile.readInt());
        for(int i = 0; i < game.profile.length; i++)
            assertEquals(game.profile[i], profile.readInt());
        DataInputStream counts = peer.expect(3);
        // The counts are the players so far (the host and this peer) and the table's maximum of
        // connections.
        assertEquals(2, counts.readByte());
        assertEquals(Game.bluetooth.maxConnections, counts.readByte());

        peer.sendInfo(1, "peer one", 5);
        // The info fills the name and data slots at index 1, the sender's id.
        assertEquals("peer one", Game.multiplayer.slotNames[1]);
        assertEquals(5, Game.multiplayer.slotData[1]);

        // Further joiners take ids 2 up to maxConnections, which fills every connection slot.
        for(int i = 2; i <= Game.bluetooth.maxConnections; i++)
        {
            peer = Peer.join();
            assertEquals(i, peer.expect(6).readByte());
        }
        // The counts go out once the last player is counted in.
        assertEquals(Game.bluetooth.maxConnections + 1, peer.expect(3).readByte());
        assertEquals(Game.bluetooth.maxConnections + 1, Game.multiplayer.playerCount);
        // One more joiner than there are slots gets message 5, as a joiner at a started table
        // does.
        Peer.join().expect(5);
    }

    @Test
    public void theHostSeatsThePlayersSendsTheTableAndStarts() throws Exception
    {
        Game game = Phone.reset();
        Peer peers[] = hosted(2);
        Phone.press(Settings.FIRE);
        assertEquals(Game.STATE_TABLE, game.state);

        // positions maps seat to player id, with -1 for an empty seat.
        byte positions[] = Game.multiplayer.positions;
        assertEquals(0, positions[0]);
        int seated = 0;
        // A seat counts as having a player exactly when positions holds an id for it, and that
        // player's seat field matches the seat.
        for(int seat = 0; seat < 9; seat++)
        {
            assertEquals(positions[seat] != -1, Game.gameState.hasPlayer(seat));
            if(positions[seat] != -1)
            {
                seated++;
                assertEquals(seat, Game.gameState.players[seat].seat);
            }
        }
        // Three are seated: the host and the two peers.
        assertEquals(3, seated);
        assertSame(game.localPlayer, Game.gameState.players[0]);
        assertEquals(seatOf(Game.multiplayer.dealerId), Game.gameState.dealerSeat);

        for(int i = 0; i < 2; i++)
        {
            // Each peer gets the positions array as a length and bytes (8), the infos of the two
            // other players (9), the dealer id (7) and the start (4).
            DataInputStream in = peers[i].expect(8);
            byte got[] = new byte[in.readInt()];
            in.readFully(got);
            assertArrayEquals(positions, got);
            // The infos of every other player, never its own.
            for(int j = 0; j < 2; j++)
            {
                in = peers[i].expect(9);
                byte info[] = new byte[in.readInt()];
                in.readFully(info);
                int id = info[0];
                assertTrue(id != i + 1);
                // The name starts at byte 5, after the id byte and four more bytes.
                String name = new String(info, 5, info.length - 5);
                assertEquals(id == 0 ? Game.bluetooth.localDevice.getFriendlyName() : "peer " + id, name);
            }
            assertEquals(Game.multiplayer.dealerId, peers[i].expect(7).readByte());
            peers[i].expect(4);
        }

        // A started table takes no one new.
        Peer.join().expect(5);
    }

    @Test
    public void aPlayerJoiningWhileTheHostSendsLeavesBothMessagesWhole() throws Exception
    {
        Phone.reset();
        Peer first = hosted(1)[0];
        final Peer second[] = new Peer[1];
        final Thread host = Thread.currentThread();
        // The real stream is kept so the finally block puts it back even if the send fails.
        DataOutputStream stream = BluetoothLink.sendStream;
        // The host's message to player 1 is held at its first byte while player 2 connects.
        BluetoothLink.sendStream = new DataOutputStream(new OutputStream()
        {
            public void write(int b) throws IOException
            {
                try
                {
                    // Only the host's send on the test thread is held, and only at its first byte:
                    // the join and a 300 ms wait happen while this message is half written, so the
                    // game answers the new joiner in the middle of it.
                    if(Thread.currentThread() == host && second[0] == null)
                    {
                        second[0] = Peer.join();
                        Thread.sleep(300);
                    }
                }
                catch(Exception e)
                {
                    // write may only throw IOException, so any other failure is wrapped.
                    throw new IOException(e.toString());
                }
                // Every byte still reaches sendBuffer, so the held message goes out whole.
                BluetoothLink.sendBuffer.write(b);
            }
        });
        try
        {
            Game.bluetooth.sendTimerStarted(0, 1234L);
        }
        finally
        {
            BluetoothLink.sendStream = stream;
        }
        // Both messages arrive whole: player 1 gets the timer value and player 2 its id.
        assertEquals(1234L, first.expect(19).readLong());
        assertEquals(2, second[0].expect(6).readByte());
    }

    /**
     * The game finds the peer's table, joins it as player 2 of 3, and the peer starts it.
     */
    private static Peer joined() throws Exception
    {
        // The peer's table is advertised before menu entry 1 starts the search.
        Peer host = Peer.host();
        Phone.choose(1);
        // The game is ticked until the search has ended with a service found, for at most 1000
        // rounds of 10 ms.
        for(int i = 0; i < 1000 && (Game.bluetooth.searching || Game.bluetooth.serviceCount == 0); i++)
        {
            Phone.tick();
            Thread.sleep(10);
        }
        assertEquals(1, Game.bluetooth.serviceCount);
        assertTrue(Game.bluetooth.getDeviceNames()[0].endsWith(host.address));
        // FIRE joins the first table found.
        Phone.press(Settings.FIRE);
        for(int i = 0; i < 100 && host.connection == null; i++)
            Thread.sleep(10);

        // The peer then acts as host, in the order the game hosts: id 2, positions, the infos of
        // ids 0 and 1, dealer id 1, and the start.
        host.message(6).writeByte(2);
        host.send();
        DataOutputStream out = host.message(8);
        out.writeInt(9);
        // Host id 0 at seat 0, id 1 at seat 1, and the game's id 2 at seat 3.
        out.write(new byte[] { 0, 1, -1, 2, -1, -1, -1, -1, -1 });
        host.send();
        host.sendInfo(0, "host", 5);
        host.sendInfo(1, "other", 5);
        host.message(7).writeByte(1);
        host.send();
        host.message(4);
        host.send();
        return host;
    }

    @Test
    public void aClientFindsTheTableJoinsAndGetsItTurnedToItself() throws Exception
    {
        Game game = Phone.reset();
        Peer host = joined();
        // The game sends its own info back: id 2, then 0 at byte 1, maxConnections at byte 4, and
        // its device name from byte 5.
        DataInputStream in = host.expect(9);
        byte info[] = new byte[in.readInt()];
        in.readFully(info);
        assertEquals(2, info[0]);
        assertEquals(0, info[1]);
        assertEquals(Game.bluetooth.maxConnections, info[4]);
        assertEquals(Game.bluetooth.localDevice.getFriendlyName(), new String(info, 5, info.length - 5));

        assertEquals(Game.STATE_TABLE, game.state);
        // The table is turned so the game's id sits at seat 0: each host seat s becomes (s + 6)
        // mod 9, so seat 3 goes to 0 and seats 0 and 1 go to 6 and 7. Dealer id 1 therefore sits
        // at seat 7.
        assertArrayEquals(new byte[] { 2, -1, -1, -1, -1, -1, 0, 1, -1 }, Game.multiplayer.positions);
        assertSame(game.localPlayer, Game.gameState.players[0]);
        assertEquals(6, seatOf(0));
        assertEquals(7, Game.gameState.dealerSeat);
        assertEquals(3, Game.gameState.seatCount);
        assertEquals("host", Game.multiplayer.slotNames[0]);

        // At the table the client sends its picture, or says it has none.
        in = host.expect(26);
        assertEquals(2, in.readByte());
        assertEquals(game.localPlayer.picture != null ? game.localPlayer.pictureChunkSize : -1, in.readInt());

        // Exit leaves the table: the host is told, and the MIDlet ends.
        Phone.press(Settings.FIRE);
        host.expect(0);
        assertNull(GloftMHM2.game);
    }

    private static void sendPicture(Peer peer, int id, int rgb565) throws Exception
    {
        // One of eight chunks: 2 bytes per pixel over the whole picture, divided by 8.
        int size = Player2.PICTURE_WIDTH * Player2.PICTURE_HEIGHT * 2 / 8;
        byte data[] = new byte[size];
        // Every pixel gets the same RGB565 value, high byte first.
        for(int i = 0; i < size; i += 2)
        {
            data[i] = (byte)(rgb565 >> 8);
            data[i + 1] = (byte) rgb565;
        }
        // The offer (26) gives the id and the chunk size.
        peer.message(26).writeByte(id);
        peer.out.writeInt(size);
        peer.send();
        // The host asks for chunks 0 to 7 one at a time with message 28, and then sends a request
        // with -1 to end the transfer. Each answer (27) has the length size + 2, covering the id
        // and chunk bytes, followed by the data.
        for(int chunk = 0; chunk <= 8; chunk++)
        {
            DataInputStream in = peer.expect(28);
            assertEquals(id, in.readByte());
            assertEquals(chunk < 8 ? chunk : -1, in.readByte());
            if(chunk < 8)
            {
                peer.message(27).writeInt(size + 2);
                peer.out.writeByte(id);
                peer.out.writeByte(chunk);
                peer.out.write(data);
                peer.send();
            }
        }
    }

    /**
     * Waits for the host's offer of player id's picture and takes it chunk by chunk.
     */
    private static byte[] receivePicture(Peer peer, int id) throws Exception
    {
        int size = -1;
        // Up to five offers are read, because offers for other ids may come first.
        for(int i = 0; i < 5 && size == -1; i++)
        {
            DataInputStream in = peer.expect(26);
            if(in.readByte() == id)
                size = in.readInt();
        }
        assertTrue("no offer of player " + id + "'s picture", size > 0);
        // Eight chunks of size bytes each, each placed by its chunk index.
        byte data[] = new byte[size * 8];
        for(int chunk = 0; chunk < 8; chunk++)
        {
            peer.message(28).writeByte(id);
            peer.out.writeByte(chunk);
            peer.send();
            DataInputStream in = peer.expect(27);
            assertEquals(size + 2, in.readInt());
            assertEquals(id, in.readByte());
            assertEquals(chunk, in.readByte());
            in.readFully(data, chunk * size, size);
        }
        // Chunk -1 tells the host the transfer is done.
        peer.message(28).writeByte(id);
        peer.out.writeByte(-1);
        peer.send();
        return data;
    }

    @Test
    public void picturesCrossInChunksAndReachEveryPlayer() throws Exception
    {
        Game game = Phone.reset();
        // A 320x240 gradient becomes the host's picture through the camera entry.
        Phone.takePicture(Phone.image(320, 240));
        Phone.press(Settings.FIRE);
        Peer peers[] = started(2);

        // Player 2 sits at seat 1, the index that player 1's id has.
        Player2 players[] = Game.gameState.players;
        byte positions[] = Game.multiplayer.positions;
        int seat = seatOf(2);
        Player2 second = players[seat];
        // Whoever is at player 2's seat and the occupant of seat 1 trade places, in both positions
        // and players, with the seat fields updated so all three agree.
        positions[seat] = positions[1];
        players[seat] = players[1];
        if(players[seat] != null)
            players[seat].seat = seat;
        positions[1] = 2;
        players[1] = second;
        second.seat = 1;

        // Pure red (0xf800) comes from player 1 and pure green (0x07e0) from player 2.
        sendPicture(peers[0], 1, 0xf800);
        sendPicture(peers[1], 2, 0x07e0);
        int rgb[] = new int[1];
        Game.multiplayer.getPlayer(1).picture.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // Red 0xf800 in RGB565 expands to 0xf80000: its five bits land at the top of the red byte
        // and the low bits stay zero.
        assertEquals(0xf80000, rgb[0] & 0xffffff);

        // The host passes player 2's picture and its own on to player 1.
        assertArrayEquals(Game.multiplayer.getPlayer(2).pictureData, receivePicture(peers[0], 2));
        assertArrayEquals(game.localPlayer.pictureData, receivePicture(peers[0], 0));
    }

    @Test
    public void handCallsReachThePlayersAndTheirsReachTheHost() throws Exception
    {
        Phone.reset();
        Peer peers[] = started(2);
        BtPeer multiplayer = Game.multiplayer;

        // A move goes to all but the mover.
        multiplayer.broadcastPlayerMove((byte) 1, (byte) 3, 40);
        DataInputStream in = peers[1].expect(17);
        assertEquals(1, in.readByte());
        assertEquals(3, in.readByte());
        assertEquals(40, in.readInt());
        // Mover id 1 is peer 0, which must not get its own move within 200 ms.
        assertFalse(peers[0].gets(17, 200));

        multiplayer.broadcastHoleCards(new byte[] { 1, 10, 0, 11, 1 });
        in = peers[0].expect(15);
        assertEquals(5, in.readInt());
        assertEquals(1, in.readByte());
        // The board cards go out as a length of 3: the index 2, then the two card bytes.
        multiplayer.broadcastBoardCards(2, new byte[] { 12, 3 });
        in = peers[1].expect(16);
        assertEquals(3, in.readInt());
        assertEquals(2, in.readByte());
        assertEquals(12, in.readByte());
        multiplayer.timerStart = 1234L;
        multiplayer.broadcastTimerStarted();
        assertEquals(1234L, peers[0].expect(19).readLong());
        Game.gameState.smallBlind = 25;
        Game.gameState.bigBlind = 50;
        multiplayer.broadcastBlindsInfo();
        in = peers[1].expect(13);
        assertEquals(Game.gameState.blindTime, in.readInt());
        assertEquals(0, in.readByte());
        assertEquals(25, in.readInt());
        assertEquals(50, in.readInt());
        multiplayer.sendPlayerReady(0);
        peers[0].expect(14);

        // A player's move, cards, board and timer; the timer is passed on to the others.
        Player2 player = multiplayer.getPlayer(1);
        DataOutputStream out = peers[0].message(17);
        out.writeByte(1);
        out.writeByte(2);
        out.writeInt(70);
        peers[0].send();
        // A received move is recorded on the player with that id and remembered as the last move.
        assertSame(player, BtPeer.lastMovedPlayer);
        assertEquals(2, player.move);
        assertEquals(70, player.moveAmount);
        peers[0].message(15).writeInt(5);
        peers[0].out.write(new byte[] { 1, 10, 0, 11, 1 });
        peers[0].send();
        assertArrayEquals(new byte[] { 11, 1 }, player.holeCards[1].toBytes());
        peers[0].message(16).writeInt(3);
        peers[0].out.write(new byte[] { 3, 12, 3 });
        peers[0].send();
        assertArrayEquals(new byte[] { 12, 3 }, Game.gameState.boardCards[3].toBytes());
        long start = System.currentTimeMillis();
        peers[0].message(19).writeLong(start);
        peers[0].send();
        assertTrue(Game.timerRunning);
        // The timer ends 30000 ms after the start time the peer sent.
        assertEquals(start + 30000L, Game.timerEnd);
        // The host passes the start on to peer 1 unchanged.
        assertEquals(start, peers[1].expect(19).readLong());

        // Ready once every connection said so.
        multiplayer.clearReady();
        peers[0].message(14);
        peers[0].send();
        assertFalse(multiplayer.hasAllReady());
        peers[1].message(14);
        peers[1].send();
        assertTrue(multiplayer.hasAllReady());
    }

    @Test
    public void aPlayerAsksForTheFullTableInFourBatches() throws Exception
    {
        Phone.reset();
        Peer peer = started(1)[0];
        GameState state = Game.gameState;
        state.phase = 2;
        for(int seat = 0; seat < 9; seat++)
            if(state.hasPlayer(seat))
            {
                // Each seated player gets two cards and money of 100 plus its seat, so values read
                // back can be tied to a seat.
                state.players[seat].addCard(new Card((byte) seat, (byte) 0));
                state.players[seat].addCard(new Card((byte) seat, (byte) 1));
                state.players[seat].money = 100 + seat;
            }
        state.boardCards[0] = new Card((byte) 5, (byte) 2);
        Game.timerRunning = true;
        Game.multiplayer.timerStart = 4321L;

        // A player asks for the table with message 10 and batches 0 to 3, and each batch ends with
        // message 11. Batch 0 is the dealer's id, the PSM and the clock.
        peer.message(10).writeByte(0);
        peer.send();
        assertEquals(Game.multiplayer.positions[state.dealerSeat], peer.expect(7).readByte());
        assertEquals(Game.bluetooth.psmPort, peer.expect(22).readInt());
        peer.expect(1);
        peer.expect(11);

        // Batch 1 is the hole cards as ten bytes and the board card at index 0.
        peer.message(10).writeByte(1);
        peer.send();
        DataInputStream in = peer.expect(15);
        assertEquals(10, in.readInt());
        in = peer.expect(16);
        assertEquals(3, in.readInt());
        assertEquals(0, in.readByte());
        assertEquals(5, in.readByte());
        peer.expect(11);

        // Batch 2 is, for each other player, a move (17) and then its money (18).
        peer.message(10).writeByte(2);
        peer.send();
        for(int i = 0; i < 2; i++)
        {
            int id = peer.expect(17).readByte();
            in = peer.expect(18);
            assertEquals(id, in.readByte());
            assertEquals(100 + seatOf(id), in.readInt());
        }
        peer.expect(11);

        // Batch 3 starts with the timer start.
        peer.message(10).writeByte(3);
        peer.send();
        assertEquals(4321L, peer.expect(19).readLong());
        assertEquals(2, peer.expect(12).readByte());
        peer.expect(11);
    }

    private static String readAddress(DataInputStream in) throws Exception
    {
        // An address is a length byte followed by that many bytes.
        byte address[] = new byte[in.readByte()];
        in.readFully(address);
        return new String(address);
    }

    @Test
    public void aLeavingHostHandsTheTableOver() throws Exception
    {
        final Game game = Phone.reset();
        Peer peers[] = started(2);
        // leaveGame runs on its own thread while holding the game's lock, because it waits for the
        // PSM answer that peer 0 sends below; join gives it at most 6 s.
        Thread leaving = new Thread()
        {
            public void run()
            {
                synchronized(game)
                {
                    Game.multiplayer.leaveGame(true);
                }
            }
        };
        leaving.start();
        // 300 ms gives the leaving thread time to send its first messages.
        Thread.sleep(300);

        // The new host gets the others' addresses, then the change, and answers with its PSM.
        DataInputStream in = peers[0].expect(23);
        assertEquals(1, in.readByte());
        assertEquals(1, in.readByte());
        assertEquals(peers[1].address, readAddress(in));
        in = peers[0].expect(21);
        assertEquals(1, in.readByte());
        // The new host gets -1 where the others later get its PSM, along with its own address.
        assertEquals(-1, in.readInt());
        assertEquals(peers[0].address, readAddress(in));
        peers[0].message(22).writeInt(0x1011);
        peers[0].send();
        leaving.join(6000L);

        in = peers[1].expect(21);
        assertEquals(1, in.readByte());
        assertEquals(0x1011, in.readInt());
        assertEquals(peers[0].address, readAddress(in));
        // The leaving host has closed all its connection slots.
        for(int i = 0; i < Game.bluetooth.maxConnections; i++)
            assertNull(Game.bluetooth.connections[i]);
    }

    private static void sendHostChange(Peer host, int newHostId, int psm, String address) throws Exception
    {
        // A host change (21) carries the new host's id, its PSM and its address.
        host.message(21).writeByte(newHostId);
        host.out.writeInt(psm);
        host.writeAddress(address);
        host.send();
    }

    @Test
    public void aClientReconnectsToTheNewHostAndGetsTheTableBack() throws Exception
    {
        Game game = Phone.reset();
        Peer host = joined();
        Peer newHost = Peer.host();
        sendHostChange(host, 1, newHost.psm, newHost.address);
        assertEquals(Game.STATE_REJOIN, game.state);
        // Ids 0 and 1 trade seats, so the new host, id 1, now sits at seat 6 where the old host
        // sat.
        assertArrayEquals(new byte[] { 2, -1, -1, -1, -1, -1, 1, 0, -1 }, Game.multiplayer.positions);

        // While rejoining, the game asks for batches 0 to 3 in order, each after the previous 11,
        // and only then returns to the table.
        for(int batch = 0; batch < 4; batch++)
        {
            assertEquals(batch, newHost.expect(10).readByte());
            newHost.message(11);
            newHost.send();
        }
        assertEquals(Game.STATE_TABLE, game.state);
    }

    @Test
    public void theNewHostTakesItsPlayersBack() throws Exception
    {
        Game game = Phone.reset();
        Peer host = joined();
        Peer other = Peer.device();
        // Message 23 gives the game another player's address before the change names the game
        // itself, id 2, as the new host, with PSM -1.
        DataOutputStream out = host.message(23);
        out.writeByte(1);
        out.writeByte(0);
        host.writeAddress(other.address);
        host.send();
        sendHostChange(host, 2, -1, host.address);

        // The game answers with its own PSM and starts serving.
        assertEquals(Game.bluetooth.psmPort, host.expect(22).readInt());
        assertEquals(Game.STATE_REJOIN, game.state);
        assertTrue(Game.bluetooth.isServerActive());
        // Ids 0 and 2 trade places: the game, now host, takes id 0 at seat 0, and seat 6 shows id
        // 2.
        assertArrayEquals(new byte[] { 0, -1, -1, -1, -1, -1, 2, 1, -1 }, Game.multiplayer.positions);

        // The other player comes back to its own slot of the started table.
        other.connectToGame();
        other.expect(4);
        // The returning player gets the start and no new id within 200 ms.
        assertFalse(other.gets(6, 200));
        assertNotNull(Game.bluetooth.connections[0]);
        // One tick takes the game from rejoining back to the table.
        Phone.tick();
        assertEquals(Game.STATE_TABLE, game.state);
    }

    @Test
    public void aPlayerWhoLeavesOrIsLostIsCountedOutAndTheOthersAreTold() throws Exception
    {
        Game game = Phone.reset();
        Peer peers[] = started(3);
        Game.gameState.handState = 1;

        // Timed-out players are not lost while each one's own connection stands.
        for(int id = 1; id <= 3; id++)
            Game.multiplayer.getPlayer(id).status = 3;
        Phone.tick();
        assertFalse(game.localPlayer.peerLost);

        // The connection test and its ack, both ways.
        assertTrue(Game.bluetooth.sendConnectionTest(0));
        // The game's connection test reaches peer 0 as message 24, and a peer's own 24 is answered
        // with 25.
        peers[0].expect(24);
        peers[1].message(24);
        peers[1].send();
        peers[1].expect(25);

        // Player 1 leaves: the others get the count, and the table can be found again.
        peers[0].message(0);
        peers[0].send();
        assertNull(Game.bluetooth.connections[0]);
        // The count falls to 3: the host and peers 2 and 3.
        assertEquals(3, peers[2].expect(3).readByte());
        assertTrue(game.localPlayer.peerLost);
        assertEquals(10390289, Game.bluetooth.localDevice.getDiscoverable());

        // Player 2 is lost: it is marked left and the others are told.
        peers[1].connection.close();
        // A test on a closed connection fails, so player 2 is dropped: the count falls to 2 and
        // the others get message 20 with the lost id.
        assertFalse(Game.bluetooth.sendConnectionTest(1));
        assertEquals(2, peers[2].expect(3).readByte());
        assertEquals(2, peers[2].expect(20).readByte());
        assertEquals(8, Game.multiplayer.getPlayer(2).state);
        assertFalse(Game.gameState.isActive(seatOf(2)));
    }
}
