/**
 * Keeps table bookkeeping for up to 9 seats and forwards network actions to Game.bluetooth. Every
 * send and every link query goes through only when state is 1; otherwise sends are dropped and
 * queries report false. startGame seats the connected peers at random through assignSlots. It then
 * sends each connection the seat table, the other slot packets, the dealer and a start message,
 * and builds requiredMask, which hasAllReady later checks readyMask against. updatePending is
 * meant to be called repeatedly: while the server is active it watches for lost peers and offers
 * pictures, and otherwise it resends picture requests.
 */
public final class BtPeer
{
    public BtPeer()
    {
        // state starts at -1, so nothing is forwarded until setState(1) is called.
        state = -1;
        maxPending = 0;
        scanning = false;
        // Every per-seat array holds 9 entries, which matches the loop bound of 9 used throughout.
        positions = new byte[9];
        slotIds = new byte[9];
        slotLevels = new byte[9];
        slotHealth = new byte[9];
        slotData = new byte[9];
        slotReady = new boolean[9];
        playerTimes = new long[9];
        playerConnected = new boolean[9];
        slotCodes = new int[9];
        slotNames = new String[9];
    }

    public final void setState(int i)
    {
        state = i;
    }

    public final boolean isState(int stateIN)
    {
        if(state == stateIN)
            return true;
        else
            return false;
    }

    public final void sendPlayerId(int index, int playerId)
    {
        if(state == 1)
            Game.bluetooth.sendPlayerId(index, playerId);
    }

    private void sendDealerId(int index)
    {
        if(state == 1)
            Game.bluetooth.sendDealerId(index);
    }

    public final void sendPlayerLeft(int index, int playerId)
    {
        if(state == 1)
            Game.bluetooth.sendPlayerLeft(index, playerId);
    }

    public final void sendPlayerInfo(int index, int playerId, byte info[])
    {
        if(state == 1)
            Game.bluetooth.sendPlayerInfo(index, playerId, info);
    }

    private void sendPlayerPositions(int index)
    {
        if(state == 1)
            Game.bluetooth.sendPlayerPositions(index);
    }

    public final void sendPlayerReady(int index)
    {
        if(state == 1)
            Game.bluetooth.sendPlayerReady(index);
    }

    private void sendHoleCards(int index, byte cards[])
    {
        if(state == 1)
            Game.bluetooth.sendHoleCards(index, cards);
    }

    private void sendBoardCards(int index, int firstSlot, byte cards[])
    {
        if(state == 1)
            Game.bluetooth.sendBoardCards(index, firstSlot, cards);
    }

    public final void sendTimerStarted(int index, long startTime)
    {
        if(state == 1)
            Game.bluetooth.sendTimerStarted(index, startTime);
    }

    private void sendPictureSize(int index, byte playerId, int chunkSize)
    {
        if(state == 1)
            Game.bluetooth.sendPictureSize(index, playerId, chunkSize);
    }

    public final void sendPlayerMove(int index, byte playerId, byte move, int amount)
    {
        if(state == 1)
            Game.bluetooth.sendPlayerMove(index, playerId, move, amount);
    }

    public final void sendFullInfoRequest(int index, int batch)
    {
        if(state == 1)
            Game.bluetooth.sendFullInfoRequest(index, batch);
    }

    /**
     * An id or code of -1 marks an empty slot, as buildSlotPacket callers and startGame test for
     * it.
     */
    public final void resetSlots()
    {
        for(int i = 0; i < 9; i++)
        {
            slotIds[i] = -1;
            slotReady[i] = false;
            slotCodes[i] = -1;
            // positions, slotLevels, slotHealth, slotData and slotNames keep their values; only
            // ids, ready flags, codes, times and connection flags are cleared.
            playerTimes[i] = 0L;
            playerConnected[i] = false;
        }

    }

    public final boolean isServerActive()
    {
        if(state == 1)
            return Game.bluetooth.isServerActive();
        else
            return false;
    }

    public final void leaveGame(boolean handOver)
    {
        if(state == 1)
            Game.bluetooth.leaveGame(handOver);
    }

    public final void broadcastHoleCards(byte cards[])
    {
        if(state == 1)
        {
            // Sends only to indices below maxConnections that hold an open connection; empty
            // entries are skipped.
            for(int i = 0; i < Game.bluetooth.maxConnections; i++)
                if(Game.bluetooth.connections[i] != null)
                    sendHoleCards(i, cards);

        }
    }

    public final void broadcastBoardCards(int firstSlot, byte cards[])
    {
        if(state == 1)
        {
            for(int j = 0; j < Game.bluetooth.maxConnections; j++)
                if(Game.bluetooth.connections[j] != null)
                    sendBoardCards(j, firstSlot, cards);

        }
    }

    public final void broadcastTimerStarted()
    {
        if(state == 1)
        {
            for(int i = 0; i < Game.bluetooth.maxConnections; i++)
                if(Game.bluetooth.connections[i] != null)
                    sendTimerStarted(i, timerStart);

        }
    }

    /**
     * Slot kinds store the connection index plus 1, so playerId - 1 is the sender's own connection,
     * which is skipped.
     */
    public final void broadcastPlayerMove(byte playerId, byte move, int amount)
    {
        if(state == 1)
        {
            for(int j = 0; j < Game.bluetooth.maxConnections; j++)
                if(j != playerId - 1 && Game.bluetooth.connections[j] != null)
                    sendPlayerMove(j, playerId, move, amount);

        }
    }

    public final void broadcastBlindsInfo()
    {
        if(state == 1)
        {
            for(int i = 0; i < Game.bluetooth.maxConnections; i++)
                if(Game.bluetooth.connections[i] != null)
                    Game.bluetooth.sendBlindsInfo(i);

        }
    }

    public final void startGame()
    {
        // An exception anywhere in this sequence is swallowed, so the steps after it, including
        // computeRequiredMask, are skipped without notice.
        try
        {
            // assignSlots runs even when state is not 1, so positions and dealerId are filled for
            // a game with no link as well.
            assignSlots();
            if(state == 1)
            {
                for(int i = 0; i < Game.bluetooth.maxConnections; i++)
                    if(Game.bluetooth.connections[i] != null)
                    {
                        sendPlayerPositions(i);
                        for(int j = 0; j < slotIds.length; j++)
                            if(j != i + 1 && slotIds[j] != -1)
                                sendPlayerInfo(i, j, buildSlotPacket(j));

                        sendDealerId(i);
                        Game.bluetooth.sendStartGame(i);
                    }

                // stopDiscoverable is called once, after every open connection has been sent the
                // start message.
                Game.bluetooth.stopDiscoverable();
            }
            // requiredMask is rebuilt last, so it covers the connections that are open at this
            // point.
            computeRequiredMask();
        }
        catch(Exception exception) { }
    }

    public final void closeConnections(boolean closeNotifier)
    {
        if(state == 1)
            Game.bluetooth.closeConnections(closeNotifier);
    }

    public final boolean isHostConnected()
    {
        if(state == 1)
            return Game.bluetooth.isConnected(0);
        else
            return false;
    }

    public final boolean isConnected(int i)
    {
        if(state == 1)
            return Game.bluetooth.isConnected(i);
        else
            return false;
    }

    public final boolean hasAllReady()
    {
        // Only bits set in requiredMask count; e.g. requiredMask 0b101 with readyMask 0b111 gives
        // true, while readyMask 0b100 gives false. A requiredMask of 0 always gives true.
        if((readyMask & requiredMask) == requiredMask)
            return true;
        else
            return false;
    }

    public final void clearReady()
    {
        readyMask = 0;
    }

    public final void computeRequiredMask()
    {
        requiredMask = 0;
        if(state == 1)
        {
            for(int i = 0; i < Game.bluetooth.connections.length; i++)
                if(Game.bluetooth.connections[i] != null)
                    requiredMask |= 1 << i;

        }
    }

    public final boolean receiveMessages()
    {
        if(state == 1)
            return Game.bluetooth.receiveMessages();
        else
            return false;
    }

    public final boolean hasReceived(int messageType)
    {
        // Tests bit messageType of receivedMask; e.g. type 3 checks the value 8.
        if((receivedMask & 1 << messageType) == 0)
            return false;
        else
            return true;
    }

    /**
     * pendingStates is flattened as connection * 9 + player id, as BluetoothLink writes it.
     */
    public final void initPending()
    {
        if(state == 1)
        {
            pendingKinds = new byte[Game.bluetooth.maxConnections];
            pendingTimes = new long[Game.bluetooth.maxConnections];
            pendingStates = new byte[Game.bluetooth.maxConnections * 9];
            for(int i = 0; i < Game.bluetooth.maxConnections; i++)
            {
                for(int k = 0; k < 9; k++)
                    pendingStates[i * 9 + k] = 0;

            }

            // Every connection starts with the same current time, so its first picture offer can
            // go out once the clock has moved past this moment.
            long l = System.currentTimeMillis();
            for(int j = 0; j < Game.bluetooth.maxConnections; j++)
            {
                pendingKinds[j] = 0;
                pendingTimes[j] = l;
            }

        }
    }

    public final void updatePending()
    {
        if(state == 1)
        {
            Game game = Game.getInstance();
            if(isServerActive())
            {
                if(!game.localPlayer.peerLost)
                {
                    // A timed-out player whose connection slot (its id less 1) is empty marks the peer as lost.
                    for(int seat = 0; seat < 9; seat++)
                        if(Game.gameState.players[seat] != null && positions[seat] > 0)
                        {
                            int i = positions[seat] - 1;
                            Player2 player;
                            if(((player = Game.gameState.players[seat]).status == 3 || player.status == 5) && player.timeout < System.currentTimeMillis()
                                    && Game.bluetooth.connections[i] == null)
                                game.localPlayer.peerLost = true;
                        }

                }
                // Picture offers go out only while scanning is set, and only to open connections
                // whose pendingKinds entry is 0.
                if(scanning && Game.bluetooth.connections != null)
                {
                    for(int index = 0; index < Game.bluetooth.maxConnections; index++)
                    {
                        if(Game.bluetooth.connections[index] == null || pendingKinds[index] != 0)
                            continue;
                        int offered = 0;
                        for(int id = 0; id < 9; id++)
                            if(pendingStates[index * 9 + id] == 6)
                                offered++;

                        // A connection is skipped while it already has maxPending players in state
                        // 6 or while its next offer time has not passed; with maxPending at 0
                        // nothing is ever offered.
                        if(offered >= maxPending || pendingTimes[index] >= System.currentTimeMillis())
                            continue;
                        // Each round of offers pushes this connection's next round 2000 ms later.
                        pendingTimes[index] = System.currentTimeMillis() + 2000L;
                        for(int seat = 0; seat < 9; seat++)
                            if(Game.gameState.players[seat] != null && pendingStates[index * 9 + positions[Game.gameState.players[seat].seat]] == 0)
                            {
                                byte id = positions[Game.gameState.players[seat].seat];
                                if(Game.gameState.players[seat].picture != null)
                                    sendPictureSize(index, id, Game.gameState.players[seat].pictureChunkSize);
                            }

                    }

                }
            } else
            {
                // When the server is not active, requestMode decides whether to resend a picture
                // request to connection 0. Mode 1 sends chunk size -1, mode 2 sends the local
                // player's pictureChunkSize, and each sends at most once every 1000 ms.
                switch(game.localPlayer.requestMode)
                {
                case 0:
                default:
                    break;

                case 1:
                    if(game.localPlayer.nextRequestTime < System.currentTimeMillis())
                    {
                        sendPictureSize(0, playerId, -1);
                        game.localPlayer.nextRequestTime = System.currentTimeMillis() + 1000L;
                    }
                    break;

                case 2:
                    if(game.localPlayer.nextRequestTime < System.currentTimeMillis())
                    {
                        sendPictureSize(0, playerId, game.localPlayer.pictureChunkSize);
                        game.localPlayer.nextRequestTime = System.currentTimeMillis() + 1000L;
                    }
                    break;
                }
            }
        }
    }

    public final void openLink()
    {
        if(state == 1)
        {
            try
            {
                startTime = System.currentTimeMillis();
                // Builds a JSR-82 L2CAP URL from the host address and the PSM in hex, with receive
                // and transmit MTUs of 512 and authentication, encryption and the master role all
                // turned off.
                String s = (new StringBuffer()).append("btl2cap://").append(Game.bluetooth.hostAddress).append(":").append(Integer.toHexString(Game.bluetooth.psmPort)).append(";ReceiveMTU=512;TransmitMTU=512").append(";authenticate=false").append(";encrypt=false").append(";master=false").toString();
                Game.bluetooth.connectToUrl(s);
            }
            catch(Exception exception)
            {
                // Any failure while connecting falls back to Game.bluetooth.reconnect.
                Game.bluetooth.reconnect();
            }
        }
    }

    public final boolean connectRetry()
    {
        if(state == 1)
        {
            // Up to 3 direct attempts reuse the known PSM; once retryCount reaches 3, or the PSM
            // is -1, the code turns to a service search.
            if(Game.bluetooth.psmPort != -1 && retryCount < 3)
            {
                String s = (new StringBuffer()).append("btl2cap://").append(Game.bluetooth.hostAddress).append(":").append(Integer.toHexString(Game.bluetooth.psmPort)).append(";ReceiveMTU=512;TransmitMTU=512").append(";authenticate=false").append(";encrypt=false").append(";master=false").toString();
                Game.bluetooth.connectToUrl(s);
                if(isHostConnected())
                    return true;
                retryCount++;
            } else
            if(!Game.searching)
            {
                // When continueSearch returns true, the first found service is tried; if the host
                // is still not connected after that, the flag is cleared and a new search starts.
                if(Game.bluetooth.continueSearch())
                {
                    Game.searching = true;
                    if(Game.bluetooth.serviceCount > 0 && Game.bluetooth.connections[0] == null)
                    {
                        if(Game.bluetooth.serviceCount > 0)
                            Game.bluetooth.connectToService(0);
                        if(isHostConnected())
                            return true;
                        Game.searching = false;
                        Game.bluetooth.startSearch(10390290);
                    }
                }
            } else
            {
                // While Game.searching is set, each call counts one retry, clears the flag and
                // starts a new search.
                retryCount++;
                Game.searching = false;
                Game.bluetooth.startSearch(10390290);
            }
        }
        // Reports false whenever this call did not see the host connected, including when state is
        // not 1.
        return false;
    }

    private void assignSlots()
    {
        // Slot 0 always holds 0 and the other slots start empty at -1; j counts the free slots, 8
        // at first.
        positions[0] = 0;
        int j = positions.length - 1;
        for(int i = 1; i < positions.length; i++)
            positions[i] = -1;

        if(state == 1)
        {
            // Place each connected peer into a random free slot.
            for(byte index = 0; index < Game.bluetooth.maxConnections; index++)
                if(Game.bluetooth.connections[index] != null)
                {
                    // The while loop walks forward to the (k+1)-th slot still at -1; e.g. with
                    // slots 1, 2 and 4 free and k = 2, it stops at slot 4.
                    int k = Settings.random(0, j);
                    int slot = 0;
                    while(k > -1)
                    {
                        slot++;
                        if(positions[slot] == -1)
                            k--;
                    }
                    // Stores the connection index plus 1, so connection 0 becomes 1.
                    positions[slot] = (byte)(index + 1);
                    j--;
                }

        }
        // Then picks dealerId as the k-th occupied slot after slot 0, or slot 0 when k is 0.
        int k = Settings.random(0, playerCount);
        int l = 0;
        while(k > 0)
        {
            l++;
            if(positions[l] != -1)
                k--;
        }
        // dealerId takes the value stored in that slot, not the slot number.
        dealerId = positions[l];
    }

    public final Player2 getPlayer(int kind)
    {
        // Returns the player on the first seat whose position value equals kind, or null if no
        // seat matches.
        for(int i = 0; i < positions.length; i++)
            if(positions[i] == kind)
                return Game.gameState.players[i];

        return null;
    }

    public final byte[] buildSlotPacket(int i)
    {
        // Layout: byte 0 is the slot id less 11, bytes 1 to 3 are the level, health and data
        // bytes, and the name's bytes in the platform default encoding follow.
        byte packet[] = new byte[4 + slotNames[i].getBytes().length];
        packet[0] = (byte)(slotIds[i] - 11);
        packet[1] = slotLevels[i];
        packet[2] = slotHealth[i];
        packet[3] = slotData[i];
        System.arraycopy(slotNames[i].getBytes(), 0, packet, 4, slotNames[i].getBytes().length);

        return packet;
    }

    public final boolean allPeersReady()
    {
        if(state == 1)
        {
            if(!isServerActive())
                return false;
            GameState gameStateIN = Game.gameState;
            for(int i = 1; i < gameStateIN.players.length; i++)
            {
                if(!gameStateIN.hasPlayer(i))
                    continue;
                // id is the connection index plus 1 stored for the seat, so id - 1 is its
                // connection, while playerTimes is indexed by id itself.
                byte id = positions[gameStateIN.players[i].seat];
                // A seat blocks while it is connected, or for 5 minutes (300000 ms)
                // after its recorded time once it is disconnected.
                if(isConnected(id - 1) || !isConnected(id - 1) && System.currentTimeMillis() - playerTimes[id] < 300000L)
                    return false;
            }

            // Seat 0 is never checked; true means no other occupied seat was blocking.
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Brings Game.gameState.players in line with positions: a Player2 on each taken seat, the
     * local player at seat 0, none on an empty one.
     */
    public final void refreshPlayers()
    {
        Player2 players[] = Game.gameState.players;
        for(int i = 0; i < positions.length; i++)
            if(positions[i] == -1)
                players[i] = null;
            else
            if(players[i] == null)
            {
                // Seat 0 reuses the local player object and other seats get a new Player2; objects
                // already on taken seats are kept.
                players[i] = i == 0 ? Game.getInstance().localPlayer : new Player2();
                players[i].seat = i;
            }

    }

    public static Player2 lastMovedPlayer;

    public long timerStart;
    public int readyMask;
    public int requiredMask;
    private int state;
    public byte playerId;
    public byte playerCount;
    public byte positions[];
    public byte slotIds[];
    public byte slotLevels[];
    public byte slotHealth[];
    public byte slotData[];
    public boolean slotReady[];
    public long playerTimes[];
    public boolean playerConnected[];
    public int slotCodes[];
    public byte dealerId;
    public String slotNames[];
    public long pingTime;
    public long lastReceived;
    public boolean connected;
    public int receivedMask;
    public byte pendingKinds[];
    public long pendingTimes[];
    public byte pendingStates[];
    public byte maxPending;
    public boolean scanning;
    public long timeOffset;
    public boolean gameStarted;
    public boolean reconnecting;
    public int picturesDone;
    /**
     * startTime and retryCount are static, so their values carry over between BtPeer instances.
     */
    public static long startTime = 0L;
    public static int retryCount = 0;

}
