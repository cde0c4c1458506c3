/**
 * Per-slot Bluetooth game state for up to 9 seats. Every send is a no-op unless state is 1.
 */
public final class BtPeer
{
    public BtPeer()
    {
        state = -1;
        maxPending = 0;
        scanning = false;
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

    /**
     * The broadcast methods only send to connection indices whose connection is non-null.
     */
    public final void broadcastHoleCards(byte cards[])
    {
        if(state == 1)
        {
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

    /**
     * Assigns seats, then sends each client every other occupied slot and starts the game. Any
     * exception is swallowed, but computeRequiredMask is skipped when one occurs.
     */
    public final void startGame()
    {
        try
        {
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

                Game.bluetooth.stopDiscoverable();
            }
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

    /**
     * With no connections, requiredMask is 0 and this is always true.
     */
    public final boolean hasAllReady()
    {
        if((readyMask & requiredMask) == requiredMask)
            return true;
        else
            return false;
    }

    public final void clearReady()
    {
        readyMask = 0;
    }

    /**
     * Sets one bit per live connection index. For example, connections 0 and 2 give mask 0b101.
     */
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

            long l = System.currentTimeMillis();
            for(int j = 0; j < Game.bluetooth.maxConnections; j++)
            {
                pendingKinds[j] = 0;
                pendingTimes[j] = l;
            }

        }
    }

    /**
     * On the host, this sends picture offers to each idle connection at most once per 2000 ms
     * while under maxPending. On a client, it repeats its request every 1000 ms.
     */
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
                    for(int k1 = 0; k1 < 9; k1++)
                        if(Game.gameState.players[k1] != null && positions[k1] > 0)
                        {
                            int i = positions[k1] - 1;
                            Player2 player;
                            if(((player = Game.gameState.players[k1]).status == 3 || player.status == 5) && player.timeout < System.currentTimeMillis()
                                    && Game.bluetooth.connections[i] == null)
                                game.localPlayer.peerLost = true;
                        }

                }
                if(scanning && Game.bluetooth.connections != null)
                {
                    for(int j1 = 0; j1 < Game.bluetooth.maxConnections; j1++)
                    {
                        if(Game.bluetooth.connections[j1] == null || pendingKinds[j1] != 0)
                            continue;
                        int l = 0;
                        for(int l1 = 0; l1 < 9; l1++)
                            if(pendingStates[j1 * 9 + l1] == 6)
                                l++;

                        // A pending state of 6 counts toward the per-connection limit maxPending.
                        if(l >= maxPending || pendingTimes[j1] >= System.currentTimeMillis())
                            continue;
                        pendingTimes[j1] = System.currentTimeMillis() + 2000L;
                        for(int k2 = 0; k2 < 9; k2++)
                            if(Game.gameState.players[k2] != null && pendingStates[j1 * 9 + positions[Game.gameState.players[k2].seat]] == 0)
                            {
                                byte byte0 = positions[Game.gameState.players[k2].seat];
                                if(Game.gameState.players[k2].picture != null)
                                    sendPictureSize(j1, byte0, Game.gameState.players[k2].pictureChunkSize);
                            }

                    }

                }
            } else
            {
                switch(game.localPlayer.requestMode)
                {
                case 0: // '\0'
                default:
                    break;

                case 1: // '\001'
                    if(game.localPlayer.nextRequestTime < System.currentTimeMillis())
                    {
                        sendPictureSize(0, playerId, -1);
                        game.localPlayer.nextRequestTime = System.currentTimeMillis() + 1000L;
                    }
                    break;

                case 2: // '\002'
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
                String s = (new StringBuffer()).append("btl2cap://").append(Game.bluetooth.hostAddress).append(":").append(Integer.toHexString(Game.bluetooth.psmPort)).append(";ReceiveMTU=512;TransmitMTU=512").append(";authenticate=false").append(";encrypt=false").append(";master=false").toString();
                Game.bluetooth.connectToUrl(s);
            }
            catch(Exception exception)
            {
                Game.bluetooth.reconnect();
            }
        }
    }

    /**
     * Retries a direct L2CAP connect up to 3 times while a PSM is known, then falls back to a
     * device search. The PSM is written in hex in the URL.
     */
    public final boolean connectRetry()
    {
        if(state == 1)
        {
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
                retryCount++;
                Game.searching = false;
                Game.bluetooth.startSearch(10390290);
            }
        }
        return false;
    }

    /**
     * Slot 0 is always the local side, kind 0. Each connection gets a random free slot among 1..8,
     * stored as connection index plus 1. j tracks how many slots are still free.
     */
    private void assignSlots()
    {
        positions[0] = 0;
        int j = positions.length - 1;
        for(int i = 1; i < positions.length; i++)
            positions[i] = -1;

        if(state == 1)
        {
            // Place each connected peer into a random free slot.
            for(byte byte0 = 0; byte0 < Game.bluetooth.maxConnections; byte0++)
                if(Game.bluetooth.connections[byte0] != null)
                {
                    int k = Settings.random(0, j);
                    int byte1 = 0;
                    // Walks forward to the (k+1)-th free slot after slot 0.
                    while(k > -1)
                    {
                        byte1++;
                        if(positions[byte1] == -1)
                            k--;
                    }
                    positions[byte1] = (byte)(byte0 + 1);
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
        dealerId = positions[l];
    }

    public final Player2 getPlayer(int kind)
    {
        for(int i = 0; i < positions.length; i++)
            if(positions[i] == kind)
                return Game.gameState.players[i];

        return null;
    }

    /**
     * Packet layout is id - 11, level, health, data, and then the name bytes in the platform
     * default encoding. The slot's name must be non-null.
     */
    public final byte[] buildSlotPacket(int i)
    {
        byte abyte0[] = new byte[4 + slotNames[i].getBytes().length];
        abyte0[0] = (byte)(slotIds[i] - 11);
        abyte0[1] = slotLevels[i];
        abyte0[2] = slotHealth[i];
        abyte0[3] = slotData[i];
        System.arraycopy(slotNames[i].getBytes(), 0, abyte0, 4, slotNames[i].getBytes().length);

        return abyte0;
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
                byte byte0 = positions[gameStateIN.players[i].seat];
                // 0x493e0 is 300000 ms. A seat blocks while it is connected, or for 5 minutes
                // after its recorded time once it is disconnected.
                if(isConnected(byte0 - 1) || !isConnected(byte0 - 1) && System.currentTimeMillis() - playerTimes[byte0] < 0x493e0L)
                    return false;
            }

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
    public static long startTime = 0L;
    public static int retryCount = 0;

}
