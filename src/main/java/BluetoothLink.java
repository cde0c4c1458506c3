/*
 * Runs a card game over Bluetooth L2CAP. One device hosts and accepts up to maxConnections peers
 * on a background thread; the others find it through an inquiry followed by a service search on
 * each discovered device, one at a time. Every message is one packet: a type byte, then a
 * big-endian payload built in the shared static send buffer, so each send method and its case in
 * receiveMessage must agree field for field. The game loop polls receiveMessages, which drains
 * each ready connection and dispatches on the type, updating the game state, the players and the
 * multiplayer tables. Connection slot i carries player id i+1 and the host is id 0; a leaving host
 * can hand the game to a peer, which reopens a server and sends back its PSM.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * Runnable supplies the host's accept loop in run, started by startServer; DiscoveryListener
 * receives the inquiry and service-search callbacks that drive startSearch and continueSearch.
 */
final class BluetoothLink implements Runnable, DiscoveryListener {
    public LocalDevice localDevice;
    public DeviceClass deviceClass;
    /**
     * Filled by deviceDiscovered; only the first deviceCount entries are valid, and devices beyond
     * ten are discarded.
     */
    public RemoteDevice[] discoveredDevices;
    /**
     * Parallel to serviceRecords: entry n is the device whose service records sit in
     * serviceRecords[n], for n below serviceCount.
     */
    public RemoteDevice[] serviceDevices;
    /**
     * The index into this array is what connectToService receives, and it connects with the first
     * record's URL.
     */
    public ServiceRecord[][] serviceRecords;
    /**
     * Service index of the last successful connect, or -1 after a connect by URL; reconnect reuses
     * it.
     */
    public int connectedIndex;
    /**
     * Transaction id of the service search in progress, or -1; callbacks carrying any other id are
     * ignored by deviceForSearch.
     */
    public int serviceSearchId;
    /**
     * Index of the device being searched; -1 after the inquiry so that continueSearch starts with
     * device 0.
     */
    public int searchDevice;
    /**
     * Number of peer slots, taken from the stack's property and capped at 5.
     */
    public int maxConnections;
    /**
     * On a client this is the second byte of a player-count message; on the host run sets it to
     * maxConnections.
     */
    public int maxHostPlace;
    public int deviceCount;
    public int serviceCount;
    /**
     * Slot i holds player i+1 on the host; a client keeps its single link to the host in slot 0.
     */
    public L2CAPConnection[] connections;
    public L2CAPConnectionNotifier notifier;
    public boolean serverStarted;
    /**
     * Bluetooth addresses by slot; run uses them to give a returning player its former slot, and
     * sendAddressList passes them to a new host.
     */
    public String[] playerAddresses;
    /**
     * Set when a player-id message moves a connection into another slot, so receiveMessages clears
     * the old slot after the packet is processed.
     */
    public boolean connectionMoved;
    /**
     * The PSM the host's server listens on, sent to peers so they can reconnect after a host
     * change; -1 when unknown.
     */
    public int psmPort;
    /**
     * Address of the current host, taken from the connection or from a host-change message.
     */
    public String hostAddress;
    public boolean searching;
    public boolean searchFinished;
    public boolean errorOccurred;
    private Thread serverThread;
    public boolean serverReady;
    /**
     * receiveStream reads straight from this array, so receiveData fills the buffer and the stream
     * then parses those bytes without a copy.
     */
    static byte[] receiveBuffer;
    /**
     * Every send resets this shared buffer before writing, so only one message is built at a time;
     * the writers are synchronized for that reason.
     */
    static ByteArrayOutputStream sendBuffer;
    static DataOutputStream sendStream;
    static DataInputStream receiveStream;
    
    /**
     * Type 0 carries no payload; the receiver closes the slot and marks that player as
     * disconnected.
     */
    private synchronized void sendDisconnect(final int index) {
        System.out.println("SendDisconnectMessage");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(0);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * Type 1 carries this device's clock; the receiver stores the difference as its time offset.
     */
    private synchronized void sendTimeSync(final int index) {
        System.out.println("SendTimeSynchMessage");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(1);
            // The sender acts as the reference clock, so its own offset is zeroed and a timer
            // start it later receives is taken unchanged in case 19.
            Game.multiplayer.timeOffset = 0L;
            BluetoothLink.sendStream.writeLong(System.currentTimeMillis());
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * The boolean return lets the caller learn that the link failed; onSendError has already
     * closed the slot when false comes back.
     */
    public final synchronized boolean sendConnectionTest(final int index) {
        System.out.println("SendConnectionTest");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(24);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
            return true;
        }
        catch (Exception ex) {
            this.onSendError(index);
            return false;
        }
    }
    
    /**
     * Type 25 answers a connection test; the receiver does nothing with it beyond the bit set in
     * receivedMask.
     */
    private synchronized void sendConnectionTestAck(final int index) {
        System.out.println("SendConnectionTestAck");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(25);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * Payload is the current player count and this host's slot count, read back by case 3 into
     * playerCount and maxHostPlace.
     */
    private synchronized void sendNbPlayers(final int index) {
        System.out.println("SendNbPlayers");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(3);
            BluetoothLink.sendStream.writeByte(Game.multiplayer.playerCount);
            BluetoothLink.sendStream.writeByte(this.maxConnections);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    public final synchronized void sendStartGame(final int index) {
        System.out.println("SendStartGame");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(4);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * Works on a connection that was never placed in a slot: it writes the type byte directly and
     * then closes the link. A failure goes to onConnectionError, which closes every connection.
     */
    private synchronized void sendConnectRefused(final L2CAPConnection l2CAPConnection) {
        System.out.println("SendConnectRefused");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(5);
            l2CAPConnection.send(BluetoothLink.sendBuffer.toByteArray());
            l2CAPConnection.close();
        }
        catch (Exception ex) {
            this.onConnectionError();
        }
    }
    
    /**
     * The receiving client stores this byte as its own player id; the host receiving it moves the
     * connection into the slot for that id.
     */
    public final synchronized void sendPlayerId(final int index, final int playerId) {
        System.out.println("SendPlayerId");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(6);
            BluetoothLink.sendStream.writeByte(playerId);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * Sends the dealer id that the caller has already put in Game.multiplayer; case 7 copies it on
     * the receiver.
     */
    public final synchronized void sendDealerId(final int index) {
        System.out.println("SendDealerId");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(7);
            BluetoothLink.sendStream.writeByte(Game.multiplayer.dealerId);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * Type 20 names a player id; a receiving host closes slot id-1.
     */
    public final synchronized void sendPlayerLeft(final int index, final int playerId) {
        System.out.println("SendPlayerLeft");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(20);
            BluetoothLink.sendStream.writeByte(playerId);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * Builds the type-9 payload, a player id byte in front of the info bytes, and passes it to
     * sendByteArray. That method is synchronized, so this wrapper needs no lock of its own.
     */
    public final void sendPlayerInfo(final int index, final int playerId, final byte[] info) {
        System.out.println("SendPlayerInfo");
        // One extra byte for the id; for example, 4 info bytes give a 5-byte message with the id
        // at index 0.
        final byte[] message = new byte[info.length + 1];
        message[0] = (byte)playerId;
        System.arraycopy(info, 0, message, 1, info.length);
        this.sendByteArray(index, 9, message);
    }
    
    /**
     * Asks the host for one of the state batches 0 to 3; the host answers each batch with its data
     * followed by an info-batch-done message.
     */
    public final synchronized void sendFullInfoRequest(final int index, final int batch) {
        System.out.println(new StringBuffer().append("SendFullInfoRequest, batch ").append(batch).toString());
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(10);
            BluetoothLink.sendStream.writeByte(batch);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    private synchronized void sendInfoBatchDone(final int index) {
        System.out.println("SendInfoBatchDone");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(11);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * Field order here must match case 12 exactly, because the receiver reads the fields back by
     * position with no tags.
     */
    private synchronized void sendMiscInfo(final int index) {
        System.out.println("SendMiscInfo");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(12);
            final GameState state = Game.gameState;
            BluetoothLink.sendStream.writeByte(state.phase);
            BluetoothLink.sendStream.writeByte(state.step);
            BluetoothLink.sendStream.writeByte(state.activeCount);
            BluetoothLink.sendStream.writeByte(state.inHandCount);
            BluetoothLink.sendStream.writeByte(state.seatCount);
            // The current player is sent as a player id, found through positions from the seat,
            // because seat numbers differ from device to device; case 12 maps it back with
            // getPlayer.
            BluetoothLink.sendStream.writeByte(Game.multiplayer.positions[state.getCurrentPlayer().seat]);
            BluetoothLink.sendStream.writeInt(state.pot);
            BluetoothLink.sendStream.writeInt(state.currentBet);
            BluetoothLink.sendStream.writeInt(state.minRaise);
            BluetoothLink.sendStream.writeByte(state.raiseCount);
            BluetoothLink.sendStream.writeInt(state.lastBet);
            BluetoothLink.sendStream.writeInt(state.lastRaise);
            BluetoothLink.sendStream.writeByte(state.lastActor);
            BluetoothLink.sendStream.writeByte(state.firstActor);
            BluetoothLink.sendStream.writeInt(state.blindTime);
            BluetoothLink.sendStream.writeByte(state.blindLevel);
            BluetoothLink.sendStream.writeInt(state.smallBlind);
            BluetoothLink.sendStream.writeInt(state.bigBlind);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * Sends the blind fields alone, in the same order as the tail of the misc-info message; case
     * 13 reads them.
     */
    public final synchronized void sendBlindsInfo(final int index) {
        System.out.println("SendBlindsInfo");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(13);
            final GameState state = Game.gameState;
            BluetoothLink.sendStream.writeInt(state.blindTime);
            BluetoothLink.sendStream.writeByte(state.blindLevel);
            BluetoothLink.sendStream.writeInt(state.smallBlind);
            BluetoothLink.sendStream.writeInt(state.bigBlind);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * Positions are sent unrotated; each receiver rotates them in case 8 so that its own id comes
     * first.
     */
    public final void sendPlayerPositions(final int index) {
        System.out.println("SendPlayerPositions");
        this.sendByteArray(index, 8, Game.multiplayer.positions);
    }
    
    public final synchronized void sendPlayerReady(final int index) {
        System.out.println("SendPlayerReady");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(14);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * The card bytes use the 5-bytes-per-player layout built in batch 1 of case 10 and read by
     * case 15.
     */
    public final void sendHoleCards(final int index, final byte[] cards) {
        System.out.println("SendHoleCards");
        this.sendByteArray(index, 15, cards);
    }
    
    /**
     * The leading byte is the board slot of the first card, so case 16 can fill the board from any
     * slot; for example, firstSlot 3 with one card fills boardCards[3].
     */
    public final void sendBoardCards(final int index, final int firstSlot, final byte[] cards) {
        System.out.println("SendBoardCards");
        final byte[] message = new byte[cards.length + 1];
        message[0] = (byte)firstSlot;
        System.arraycopy(cards, 0, message, 1, cards.length);
        this.sendByteArray(index, 16, message);
    }
    
    /**
     * The start time is in the sender's clock; receivers correct it with their time offset in case
     * 19.
     */
    public final synchronized void sendTimerStarted(final int index, final long startTime) {
        System.out.println("SendTimerStartedMessage");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(19);
            BluetoothLink.sendStream.writeLong(startTime);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * Sends the money fields and the state of one player, looked up by player id, in the order
     * case 18 reads them.
     */
    private synchronized void sendPlayerMoney(final int index, final int playerId) {
        System.out.println("SendPlayerMoney");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(18);
            BluetoothLink.sendStream.writeByte(playerId);
            final Player2 player = Game.multiplayer.getPlayer(playerId);
            BluetoothLink.sendStream.writeInt(player.money);
            BluetoothLink.sendStream.writeInt(player.bet);
            BluetoothLink.sendStream.writeInt(player.totalBet);
            BluetoothLink.sendStream.writeInt(player.winnings);
            BluetoothLink.sendStream.writeInt(player.lastBet);
            BluetoothLink.sendStream.writeByte(player.state);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * Announces a picture of eight chunks of chunkSize bytes; a chunkSize of -1 tells the host
     * that the picture is already complete.
     */
    public final synchronized void sendPictureSize(final int index, final byte playerId, final int chunkSize) {
        System.out.println("SendPictureSize");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(26);
            BluetoothLink.sendStream.writeByte(playerId);
            BluetoothLink.sendStream.writeInt(chunkSize);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * Message layout is player id, chunk index, then the chunk bytes, so the array is two bytes
     * longer than the chunk.
     */
    private void sendPictureData(final int index, final byte playerId, final byte[] chunk, final byte chunkIndex) {
        System.out.println("SendPictureData");
        final byte[] message = new byte[chunk.length + 1 + 1];
        message[0] = playerId;
        message[1] = chunkIndex;
        System.arraycopy(chunk, 0, message, 2, chunk.length);
        this.sendByteArray(index, 27, message);
    }
    
    /**
     * Asks the sender for the given chunk of a player's picture; chunk index -1 means the transfer
     * is finished.
     */
    private synchronized void sendPictureAllowSend(final int index, final byte playerId, final byte chunkIndex) {
        System.out.println("SendPictureAllowSend");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(28);
            BluetoothLink.sendStream.writeByte(playerId);
            BluetoothLink.sendStream.writeByte(chunkIndex);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * Case 17 reads the player id, the move byte and the amount in this order.
     */
    public final synchronized void sendPlayerMove(final int index, final byte playerId, final byte move, final int amount) {
        System.out.println("SendPlayerMove");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(17);
            BluetoothLink.sendStream.writeByte(playerId);
            BluetoothLink.sendStream.writeByte(move);
            BluetoothLink.sendStream.writeInt(amount);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * Payload is the new host's id, a PSM, then the new host's address as a length byte followed
     * by its bytes; case 21 reads it.
     */
    private synchronized void sendHostChange(final int index, final byte newHostId, final int psm) {
        System.out.println("SendHostChangeMessage");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(21);
            BluetoothLink.sendStream.writeByte(newHostId);
            BluetoothLink.sendStream.writeInt(psm);
            // The address comes from the slot of the new host, newHostId-1, because slot i belongs
            // to player i+1.
            BluetoothLink.sendStream.writeByte(this.playerAddresses[newHostId - 1].length());
            BluetoothLink.sendStream.write(this.playerAddresses[newHostId - 1].getBytes(), 0, this.playerAddresses[newHostId - 1].length());
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    private synchronized void sendPSMInfo(final int index) {
        System.out.println("SendPSMInfo");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(22);
            BluetoothLink.sendStream.writeInt(this.psmPort);
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * Sends the recipient every known address except its own, each as slot, length byte and bytes.
     * A new host uses this list to recognise players who reconnect.
     */
    private synchronized void sendAddressList(final int index) {
        System.out.println("SendAddressList");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(23);
            byte count = 0;
            // first pass counts the addresses, second pass writes them
            for (int pass = 0; pass < 2; ++pass) {
                if (pass == 1) {
                    BluetoothLink.sendStream.writeByte(count);
                }
                for (int j = 0; j < this.playerAddresses.length; ++j) {
                    if (j != index && this.playerAddresses[j] != null) {
                        if (pass == 0) {
                            ++count;
                        }
                        else {
                            BluetoothLink.sendStream.writeByte(j);
                            BluetoothLink.sendStream.writeByte(this.playerAddresses[j].length());
                            BluetoothLink.sendStream.write(this.playerAddresses[j].getBytes(), 0, this.playerAddresses[j].length());
                        }
                    }
                }
            }
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * Frames an array as type byte, int length and the elements; three bytes become 1+4+3 = 8
     * bytes on the wire.
     */
    private synchronized void sendByteArray(final int index, final int messageType, final byte[] data) {
        System.out.println("SendArray([B)");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(messageType);
            BluetoothLink.sendStream.writeInt(data.length);
            for (int i = 0; i < data.length; ++i) {
                BluetoothLink.sendStream.writeByte(data[i]);
            }
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * Same framing with 4-byte elements, so n ints take 5+4n bytes; run uses it for the game
     * profile as type 2.
     */
    private synchronized void sendIntArray(final int index, final int messageType, final int[] data) {
        System.out.println("SendArray([I)");
        try {
            BluetoothLink.sendBuffer.reset();
            BluetoothLink.sendStream.writeByte(messageType);
            BluetoothLink.sendStream.writeInt(data.length);
            for (int i = 0; i < data.length; ++i) {
                BluetoothLink.sendStream.writeInt(data[i]);
            }
            this.sendData(index, BluetoothLink.sendBuffer.toByteArray());
        }
        catch (Exception ex) {
            this.onSendError(index);
        }
    }
    
    /**
     * The length must fit in the bytes still available at four per int. Otherwise it throws an
     * IOException, which receiveMessage turns into a connection error, so no oversized array is
     * allocated.
     */
    private static int[] readIntArray(final DataInputStream dataInputStream) throws IOException {
        final int length = dataInputStream.readInt();
        if (length < 0 || length > dataInputStream.available() / 4) {
            throw new IOException("array length out of range");
        }
        final int[] values = new int[length];
        for (int i = 0; i < values.length; ++i) {
            values[i] = dataInputStream.readInt();
        }
        return values;
    }
    
    /**
     * Same bound at one byte per element; readByteArray is shared by the position, player-info,
     * card and picture messages.
     */
    private static byte[] readByteArray(final DataInputStream dataInputStream) throws IOException {
        final int length = dataInputStream.readInt();
        if (length < 0 || length > dataInputStream.available()) {
            throw new IOException("array length out of range");
        }
        final byte[] values = new byte[length];
        for (int i = 0; i < values.length; ++i) {
            values[i] = dataInputStream.readByte();
        }
        return values;
    }
    
    /**
     * Handles one message whose type byte the caller has already read. Each case must consume
     * exactly its payload so that the next message in the packet starts at the right byte, and any
     * exception closes every connection through onConnectionError.
     */
    private void receiveMessage(final int index, final byte messageType, final DataInputStream stream) {
        System.out.println("ReceiveMessage");
        // Marks the type as seen during this poll; leaveGame waits on these bits through
        // hasReceivedFrom. Types run up to 28, so every bit fits in the int.
        Game.multiplayer.receivedMask |= 1 << messageType;
        try {
            switch (messageType) {
                case 0: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_CONNECTION_CLOSED");
                    if (this.connections[index] != null) {
                        this.connections[index].close();
                        this.connections[index] = null;
                        // Player flags are indexed by player id, which is the slot plus one.
                        Game.multiplayer.playerConnected[index + 1] = false;
                        Game.multiplayer.playerTimes[index + 1] = System.currentTimeMillis();
                    }
                    if (this.isServerActive()) {
                        this.updatePlayerCount();
                        // When Settings.mode is 9 and the device is no longer discoverable, the
                        // host makes itself discoverable again because a slot has just been freed.
                        if (Settings.mode == 9 && this.localDevice.getDiscoverable() == 0) {
                            this.makeDiscoverable(10390289);
                        }
                        // Every remaining peer gets the new count, so all devices agree on how
                        // many players are present.
                        for (int i = 0; i < this.maxConnections; ++i) {
                            if (this.connections[i] != null) {
                                this.sendNbPlayers(i);
                            }
                        }
                        Game.multiplayer.refreshPlayers();
                        break;
                    }
                    break;
                }
                case 1: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_TIME_SYNC");
                    // Example: a sender clock of 100000 read at a local time of 99000 gives an
                    // offset of 1000, which case 19 subtracts from timer starts.
                    Game.multiplayer.timeOffset = stream.readLong() - System.currentTimeMillis();
                    break;
                }
                case 2: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_GAME_PROFILE");
                    final int[] profile = readIntArray(stream);
                    // Copies only as many ints as the local profile holds, so the local array
                    // keeps its size.
                    System.arraycopy(profile, 0, Game.getInstance().profile, 0, Game.getInstance().profile.length);
                    break;
                }
                case 3: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_NB_PLAYERS");
                    Game.multiplayer.playerCount = stream.readByte();
                    this.maxHostPlace = stream.readByte();
                    break;
                }
                case 4: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_START_GAME");
                    Game.multiplayer.gameStarted = true;
                    break;
                }
                case 5: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_CONNECT_REFUSED");
                    // A client holds only slot 0, its link to the host, so a refusal ends that
                    // link.
                    this.connections[0].close();
                    this.connections[0] = null;
                    break;
                }
                case 6: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_PLAYER_ID");
                    final byte playerId = stream.readByte();
                    if (this.isServerActive()) {
                        // The host gave this connection slot index, but the peer reports a
                        // different id, as a returning player does. The connection is moved to
                        // slot id-1, closing whatever was there.
                        if (index != playerId - 1) {
                            if (this.connections[playerId - 1] != null) {
                                this.connections[playerId - 1].close();
                            }
                            this.connections[playerId - 1] = this.connections[index];
                            // The old slot is not cleared here because receiveMessages is still
                            // reading from it; the flag defers that step until the packet is
                            // finished.
                            this.connectionMoved = true;
                            break;
                        }
                        break;
                    }
                    else {
                        // On a client the byte is the id the host assigned, which later position
                        // rotations depend on.
                        Game.multiplayer.playerId = playerId;
                        break;
                    }
                }
                case 7: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_DEALER_ID");
                    Game.multiplayer.dealerId = stream.readByte();
                    break;
                }
                case 8: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_PLAYER_POSITIONS");
                    final byte[] received = readByteArray(stream);
                    byte[] positions;
                    if (Game.multiplayer.playerId == -1) {
                        System.out.println("WARNING: m_playerId NOT SET! position array will not be cycled");
                        positions = received;
                    }
                    else {
                        // rotate so that the local player comes first
                        positions = new byte[received.length];
                        int offset;
                        // Scans for the local id; that id has to appear in the array for the scan
                        // to stop inside it.
                        for (offset = 0; received[offset] != Game.multiplayer.playerId; ++offset) {}
                        // Each element moves back by offset, wrapping around. Example: received
                        // {0,2,1,3} with local id 1 gives offset 2 and positions {1,3,0,2}.
                        for (int k = 0; k < received.length; ++k) {
                            int target;
                            if ((target = k - offset) < 0) {
                                target = received.length + target;
                            }
                            positions[target] = received[k];
                        }
                    }
                    System.arraycopy(positions, 0, Game.multiplayer.positions, 0, Game.multiplayer.positions.length);
                    break;
                }
                case 9: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_PLAYER_INFO");
                    // Layout is player id, four single-byte fields, then the name bytes filling
                    // the rest of the array.
                    final byte[] info = readByteArray(stream);
                    final int playerId = info[0];
                    // The id byte is stored with 11 added, as the local slot tables use it.
                    Game.multiplayer.slotIds[playerId] = (byte)(info[1] + 11);
                    Game.multiplayer.slotLevels[playerId] = info[2];
                    Game.multiplayer.slotHealth[playerId] = info[3];
                    Game.multiplayer.slotData[playerId] = info[4];
                    // The name takes every byte after the fifth; five bytes of info give an empty
                    // name.
                    final byte[] name = new byte[info.length - 5];
                    System.arraycopy(info, 5, name, 0, name.length);
                    Game.multiplayer.slotNames[playerId] = new String(name);
                    break;
                }
                case 10: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_REQUEST_FULL_INFO");
                    // Only the host answers; a client receiving this type ignores the batch byte.
                    if (this.isServerActive()) {
                        final byte batch = stream.readByte();
                        final GameState state = Game.gameState;
                        System.out.println(new StringBuffer().append("BATCH: ").append(batch).toString());
                        switch (batch) {
                            case 0: {
                                // Batch 0 refreshes the dealer id from the dealer's seat before
                                // sending it, then the PSM and a clock sync.
                                Game.multiplayer.dealerId = Game.multiplayer.positions[state.dealerSeat];
                                this.sendDealerId(index);
                                this.sendPSMInfo(index);
                                this.sendTimeSync(index);
                                this.sendInfoBatchDone(index);
                                break;
                            }
                            case 1: {
                                byte[] holeCards = null;
                                // Hole cards are sent only once the phase is 2 or later.
                                if (state.phase >= 2) {
                                    // first pass counts active players, second pass fills their cards
                                    for (int count = 0, pass = 0; pass < 2; ++pass) {
                                        int pos = 0;
                                        for (int seat = 0; seat < state.players.length; ++seat) {
                                            if (state.isActive(seat)) {
                                                if (pass == 0) {
                                                    ++count;
                                                }
                                                else {
                                                    final Card[] cards = state.players[seat].holeCards;
                                                    holeCards[pos++] = Game.multiplayer.positions[seat];
                                                    final byte[] first = cards[0].toBytes();
                                                    holeCards[pos++] = first[0];
                                                    holeCards[pos++] = first[1];
                                                    final byte[] second = cards[1].toBytes();
                                                    holeCards[pos++] = second[0];
                                                    holeCards[pos++] = second[1];
                                                }
                                            }
                                        }
                                        if (pass == 0) {
                                            // Five bytes per active seat: player id, then two
                                            // bytes for each of the two cards; three active seats
                                            // give 15 bytes.
                                            holeCards = new byte[count * 5];
                                        }
                                    }
                                    this.sendHoleCards(index, holeCards);
                                }
                                int boardCount;
                                // Counts the leading dealt board cards, stopping at the first
                                // empty slot or at the end of the array.
                                for (boardCount = 0; boardCount < state.boardCards.length && state.boardCards[boardCount] != null; ++boardCount) {}
                                if (boardCount > 0) {
                                    final byte[] boardCards = new byte[boardCount * 2];
                                    for (int c = 0; c < boardCount; ++c) {
                                        final byte[] cardBytes = state.boardCards[c].toBytes();
                                        boardCards[c * 2] = cardBytes[0];
                                        boardCards[c * 2 + 1] = cardBytes[1];
                                    }
                                    // Sent with first slot 0, so the receiver rewrites the board
                                    // from the start.
                                    this.sendBoardCards(index, 0, boardCards);
                                }
                                this.sendInfoBatchDone(index);
                                break;
                            }
                            case 2: {
                                // Batch 2 sends each seated player's last move and money, keyed by
                                // player id rather than seat.
                                for (int seat = 0; seat < state.players.length; ++seat) {
                                    if (state.players[seat] != null) {
                                        final byte playerId = Game.multiplayer.positions[state.players[seat].seat];
                                        this.sendPlayerMove(index, playerId, state.players[seat].move, state.players[seat].moveAmount);
                                        this.sendPlayerMoney(index, playerId);
                                    }
                                }
                                this.sendInfoBatchDone(index);
                                break;
                            }
                            case 3: {
                                // Batch 3 resends the turn timer only while it runs, then the misc
                                // info that closes the state sync.
                                if (Game.timerRunning) {
                                    this.sendTimerStarted(index, Game.multiplayer.timerStart);
                                }
                                this.sendMiscInfo(index);
                                this.sendInfoBatchDone(index);
                                break;
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    // Info-batch-done carries no payload; its effect is the bit already set in
                    // receivedMask.
                    break;
                }
                case 12: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_MISC_INFO");
                    final GameState state = Game.gameState;
                    state.phase = stream.readByte();
                    state.step = stream.readByte();
                    state.activeCount = stream.readByte();
                    state.inHandCount = stream.readByte();
                    state.seatCount = stream.readByte();
                    // The sender writes a player id, which is converted back to this device's seat
                    // for that player.
                    state.currentSeat = Game.multiplayer.getPlayer(stream.readByte()).seat;
                    state.pot = stream.readInt();
                    state.currentBet = stream.readInt();
                    state.minRaise = stream.readInt();
                    state.raiseCount = stream.readByte();
                    state.lastBet = stream.readInt();
                    state.lastRaise = stream.readInt();
                    state.lastActor = stream.readByte();
                    state.firstActor = stream.readByte();
                    state.blindTime = stream.readInt();
                    state.blindLevel = stream.readByte();
                    state.smallBlind = stream.readInt();
                    state.bigBlind = stream.readInt();
                    break;
                }
                // Mirrors sendBlindsInfo: four fields with no prefix.
                case 13: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_MISC_INFO");
                    final GameState state = Game.gameState;
                    state.blindTime = stream.readInt();
                    state.blindLevel = stream.readByte();
                    state.smallBlind = stream.readInt();
                    state.bigBlind = stream.readInt();
                    break;
                }
                case 14: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_READY");
                    // Bit index is the slot, so the host tracks which peers have reported ready.
                    Game.multiplayer.readyMask |= 1 << index;
                    break;
                }
                case 15: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_HOLE_CARDS");
                    final byte[] cards = readByteArray(stream);
                    // Walks the 5-byte groups built in batch 1: player id, then rank and suit
                    // bytes for two cards.
                    for (int pos = 0; pos < cards.length; pos += 5) {
                        final Player2 player = Game.multiplayer.getPlayer(cards[pos]);
                        player.addCard(new Card(cards[pos + 1], cards[pos + 2]));
                        player.addCard(new Card(cards[pos + 3], cards[pos + 4]));
                    }
                    break;
                }
                case 16: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_BOARD_CARDS");
                    final byte[] cards = readByteArray(stream);
                    int slot = cards[0];
                    // Cards are in 2-byte pairs after the slot byte; a 5-byte message places two
                    // cards in consecutive slots from the first one.
                    for (int pos = 1; pos < cards.length; pos += 2) {
                        Game.gameState.boardCards[slot++] = new Card(cards[pos], cards[pos + 1]);
                    }
                    break;
                }
                case 17: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_PLAYER_MOVE");
                    final Player2 player = Game.multiplayer.getPlayer(stream.readByte());
                    // Remembered for other code through BtPeer.lastMovedPlayer.
                    BtPeer.lastMovedPlayer = player;
                    player.move = stream.readByte();
                    player.moveAmount = stream.readInt();
                    // Only moves 0, 1 and 5 seen by a local player who is still in trigger a
                    // repaint; if the game is in state 6, it also returns to the table view with
                    // no selection.
                    if (!Game.getInstance().localPlayer.isOut() && (player.move == 0 || player.move == 1 || player.move == 5)) {
                        Game.getInstance().repaintNeeded = true;
                        if (Game.getInstance().state == 6) {
                            Game.getInstance().state = Game.STATE_TABLE;
                            Game.getInstance().selection = -1;
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                case 18: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_PLAYER_MONEY_AND_STATE");
                    final Player2 player = Game.multiplayer.getPlayer(stream.readByte());
                    player.money = stream.readInt();
                    player.bet = stream.readInt();
                    player.totalBet = stream.readInt();
                    player.winnings = stream.readInt();
                    player.lastBet = stream.readInt();
                    player.state = stream.readByte();
                    break;
                }
                case 19: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_TIMER_STARTED");
                    // Converts the sender's start time to the local clock with the offset from
                    // case 1.
                    Game.multiplayer.timerStart = stream.readLong();
                    Game.multiplayer.timerStart -= Game.multiplayer.timeOffset;
                    long timerEnd = Game.multiplayer.timerStart + 30000L;
                    // The end is clamped to at most 30 seconds from now. Example: a start 5
                    // seconds in the future would end 35 seconds away, so the end becomes now plus
                    // 30000.
                    if ((int)(timerEnd - System.currentTimeMillis()) > 30000) {
                        timerEnd = System.currentTimeMillis() + 30000L;
                    }
                    Game.timerRunning = true;
                    Game.timerEnd = timerEnd;
                    // The host passes the start on to every other peer; its own offset is 0 after
                    // a time sync, so the value sent matches its clock.
                    if (this.isServerActive()) {
                        for (int i = 0; i < this.maxConnections; ++i) {
                            if (i != index && this.connections[i] != null) {
                                this.sendTimerStarted(i, Game.multiplayer.timerStart);
                            }
                        }
                        break;
                    }
                    break;
                }
                case 20: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_PLAYER_LEFT");
                    final byte playerId = stream.readByte();
                    if (this.isServerActive()) {
                        // The leaving player's slot is id-1; the player tables are indexed by the
                        // id itself.
                        this.connections[playerId - 1].close();
                        this.connections[playerId - 1] = null;
                        Game.multiplayer.playerTimes[playerId] = System.currentTimeMillis();
                        Game.multiplayer.playerConnected[playerId] = false;
                        Game.multiplayer.refreshPlayers();
                        break;
                    }
                    break;
                }
                case 21: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_HOST_CHANGE");
                    final byte newHostId = stream.readByte();
                    final int psm = stream.readInt();
                    // The length is a signed byte and must be read before the address bytes that
                    // follow it.
                    final byte[] address = new byte[stream.readByte()];
                    stream.read(address, 0, address.length);
                    this.hostAddress = new String(address);
                    Game.multiplayer.reconnecting = false;
                    // This device is the new host: it flags itself as a server, opens a notifier
                    // unless one already exists, and reports the PSM back to the old host on slot
                    // 0.
                    if (newHostId == Game.multiplayer.playerId) {
                        this.serverStarted = true;
                        if (this.notifier != null) {
                            break;
                        }
                        try {
                            this.notifier = (L2CAPConnectionNotifier)Connector.open("btl2cap://localhost:05e46f4f160d4640bcba0a5aa0b4359b;ReceiveMTU=512;TransmitMTU=512;authenticate=false;authorize=false;encrypt=false;name=MHPOKER2");
                            // read the PSM from the L2CAP entry of the protocol descriptor list
                            final Enumeration enumeration = (Enumeration)((DataElement)((Enumeration)this.localDevice.getRecord(this.notifier).getAttributeValue(4).getValue()).nextElement()).getValue();
                            enumeration.nextElement();
                            this.psmPort = (int)((DataElement)enumeration.nextElement()).getLong();
                        }
                        catch (Exception ex) {
                            // -1 tells the old host, and through it the peers, that no PSM is
                            // known.
                            this.psmPort = -1;
                        }
                        this.sendPSMInfo(0);
                        // Swaps ids 0 and newHostId in the positions, so the new host becomes
                        // player 0 and the old host takes the new host's former id; {0,2,1} with
                        // new host 2 becomes {2,0,1}.
                        for (int i = 0; i < Game.multiplayer.positions.length; ++i) {
                            if (Game.multiplayer.positions[i] == 0) {
                                Game.multiplayer.positions[i] = newHostId;
                            }
                            else if (Game.multiplayer.positions[i] == newHostId) {
                                Game.multiplayer.positions[i] = 0;
                            }
                            // Resets every player's time so that no one counts as absent right
                            // after the switch.
                            Game.multiplayer.playerTimes[i] = System.currentTimeMillis();
                        }
                        // Passing false keeps playerAddresses, so players who reconnect get their
                        // former slots. startServer closes slot 0 but keeps the notifier just
                        // opened.
                        this.startServer(10390290, false);
                        Game.gameState.reset();
                        Game.gameState.resume();
                        Game.getInstance().changeState(Game.STATE_REJOIN);
                        break;
                    }
                    else {
                        // Other peers apply the same id swap so that all devices agree on who is
                        // player 0.
                        for (int i = 0; i < Game.multiplayer.positions.length; ++i) {
                            if (Game.multiplayer.positions[i] == 0) {
                                Game.multiplayer.positions[i] = newHostId;
                            }
                            else if (Game.multiplayer.positions[i] == newHostId) {
                                Game.multiplayer.positions[i] = 0;
                            }
                        }
                        Game.hostConnected = false;
                        // Keeps the new host's PSM for the reconnect made from the rejoin state.
                        this.psmPort = psm;
                        this.closeConnections(true);
                        Game.getInstance().changeState(Game.STATE_REJOIN);
                        break;
                    }
                }
                case 22: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_PSM_INFO");
                    this.psmPort = stream.readInt();
                    break;
                }
                case 23: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_ADDRESS_LIST");
                    // Count first, then per entry the slot, the address length and the address
                    // bytes, as sendAddressList writes them.
                    for (int count = stream.readByte(), i = 0; i < count; ++i) {
                        final int slot = stream.readByte();
                        final byte[] address = new byte[stream.readByte()];
                        stream.read(address, 0, address.length);
                        this.playerAddresses[slot] = new String(address);
                    }
                    break;
                }
                case 24: {
                    this.sendConnectionTestAck(index);
                    break;
                }
                case 25: {
                    break;
                }
                case 26: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_PICTURE_SIZE");
                    final int playerId = stream.readByte();
                    final int chunkSize = stream.readInt();
                    final Player2 player = Game.multiplayer.getPlayer(playerId);
                    final Player2 localPlayer = Game.getInstance().localPlayer;
                    // -1 means the sender's picture is already complete; the host marks it as done
                    // for every connection and confirms with an allow-send of -1.
                    if (chunkSize == -1) {
                        if (this.isServerActive()) {
                            Game.multiplayer.picturesDone++;
                            for (int i = 0; i < this.maxConnections; ++i) {
                                // pendingStates keeps nine entries per connection, one per player
                                // id, at connection*9+id.
                                Game.multiplayer.pendingStates[i * 9 + playerId] = 6;
                            }
                            player.pictureState = 6;
                            this.sendPictureAllowSend(index, (byte)playerId, (byte)(-1));
                            break;
                        }
                    }
                    else if (chunkSize >= 0 && chunkSize <= BluetoothLink.receiveBuffer.length && player.pictureChunkSize == -1 && localPlayer.pictureReceiveReady) {
                        player.pictureChunkSize = chunkSize;
                        // Eight chunks per picture, hence the shift by 3; a chunk size of 100
                        // allocates 800 bytes.
                        player.pictureData = new byte[player.pictureChunkSize << 3];
                        for (int i = 0; i < 8; ++i) {
                            player.pictureChunks[i] = 0;
                        }
                        localPlayer.pictureReceiveReady = false;
                        // Accepting starts the transfer by asking for chunk 0, with a one-second
                        // receive timeout.
                        this.sendPictureAllowSend(index, (byte)playerId, (byte)0);
                        localPlayer.pictureReceiveTimeout = System.currentTimeMillis() + 1000L;
                        player.pictureState = 3;
                        break;
                    }
                    break;
                }
                case 27: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_PICTURE_DATA");
                    final byte[] data = readByteArray(stream);
                    final Player2 player = Game.multiplayer.getPlayer(data[0]);
                    final Player2 localPlayer = Game.getInstance().localPlayer;
                    // Each chunk lands at its index times the chunk size; data[1] is the chunk
                    // index and the bytes start at offset 2.
                    System.arraycopy(data, 2, player.pictureData, data[1] * player.pictureChunkSize, player.pictureChunkSize);
                    player.pictureChunks[data[1]] = 1;
                    // Chunk 7 is the last of eight: the sender is told that the transfer is
                    // finished, receiving is re-enabled and the image is built.
                    if (data[1] + 1 == 8) {
                        this.sendPictureAllowSend(index, data[0], (byte)(-1));
                        if (this.isServerActive()) {
                            Game.multiplayer.picturesDone++;
                            player.pictureState = 6;
                            Game.multiplayer.pendingStates[index * 9 + data[0]] = 6;
                        }
                        localPlayer.pictureReceiveReady = true;
                        player.buildPicture();
                        break;
                    }
                    // Otherwise the next chunk is requested, which paces the sender one chunk at a
                    // time.
                    this.sendPictureAllowSend(index, data[0], (byte)(data[1] + 1));
                    player.pictureState = 5;
                    if (this.isServerActive()) {
                        localPlayer.pictureReceiveTimeout = System.currentTimeMillis() + 2000L;
                        break;
                    }
                    break;
                }
                case 28: {
                    System.out.println("MULTIPLAYER.MESSAGE_TYPE_PICTURE_ALLOW_SEND");
                    final byte playerId = stream.readByte();
                    final byte chunkIndex = stream.readByte();
                    final Player2 localPlayer = Game.getInstance().localPlayer;
                    localPlayer.pictureSendState = 4;
                    // -1 confirms that the whole picture arrived; the host then offers that peer
                    // the size of every picture it holds.
                    if (chunkIndex == -1) {
                        if (this.isServerActive()) {
                            Game.multiplayer.pendingKinds[index] = 0;
                            Game.multiplayer.pendingStates[index * 9 + playerId] = 6;
                            for (int seat = 0; seat < 9; ++seat) {
                                final Player2 player;
                                if ((player = Game.gameState.players[seat]) != null && player.picture != null) {
                                    this.sendPictureSize(index, Game.multiplayer.positions[player.seat], player.pictureChunkSize);
                                }
                            }
                            break;
                        }
                        localPlayer.pictureSendState = 6;
                        break;
                    }
                    else {
                        if (this.isServerActive()) {
                            // The host records that a transfer to this slot is under way and arms
                            // a two-second send timeout.
                            Game.multiplayer.pendingKinds[index] = 7;
                            localPlayer.pictureSendTimeout = System.currentTimeMillis() + 2000L;
                        }
                        final Player2 player = Game.multiplayer.getPlayer(playerId);
                        final byte[] chunk = new byte[player.pictureChunkSize];
                        // Copies the requested chunk out of the stored picture at chunkIndex times
                        // the chunk size.
                        System.arraycopy(player.pictureData, chunkIndex * player.pictureChunkSize, chunk, 0, player.pictureChunkSize);
                        this.sendPictureData(index, playerId, chunk, chunkIndex);
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            this.onConnectionError();
        }
    }
    
    /**
     * Polls every slot once and drains any pending packet. It returns true if at least one packet
     * arrived, and receivedMask then reflects the types seen during this call.
     */
    public final boolean receiveMessages() {
        boolean received = false;
        Game.multiplayer.receivedMask = 0;
        for (int i = 0; i < this.maxConnections; ++i) {
            try {
                if (this.isConnected(i) && this.hasData(i)) {
                    received = true;
                    System.out.println("Got message");
                    // One receive yields one L2CAP packet; receiveStream reads the same array.
                    final int length = this.receiveData(i, BluetoothLink.receiveBuffer);
                    // The unused tail of the buffer marks where the packet ends; for a 10-byte
                    // packet that is 1014 bytes.
                    final int unused = BluetoothLink.receiveBuffer.length - length;
                    // Rewinds the stream to the start of the buffer, where the new packet was
                    // written.
                    BluetoothLink.receiveStream.reset();
                    // Reads messages until only the unused tail is left, so several messages
                    // packed into one packet are all handled.
                    while (BluetoothLink.receiveStream.available() > unused) {
                        this.receiveMessage(i, BluetoothLink.receiveStream.readByte(), BluetoothLink.receiveStream);
                    }
                    // Finishes a move from case 6: the connection now lives in its new slot, so
                    // the old reference is dropped.
                    if (this.connectionMoved) {
                        this.connections[i] = null;
                        this.connectionMoved = false;
                    }
                }
            }
            catch (Exception ex) {
                // Any read failure is handled like a send failure on that slot, which disconnects
                // that one player.
                this.onSendError(i);
            }
        }
        return received;
    }
    
    private static boolean hasReceivedFrom(final int messageType) {
        return (Game.multiplayer.receivedMask & 1 << messageType) != 0x0;
    }
    
    public BluetoothLink() {
        // Ten slots each for discovered devices and for devices with matching services.
        this.discoveredDevices = new RemoteDevice[10];
        this.serviceDevices = new RemoteDevice[10];
        this.serviceRecords = new ServiceRecord[10][];
        this.connectedIndex = -1;
        this.maxHostPlace = -1;
        this.serverStarted = false;
        this.playerAddresses = new String[9];
        this.connectionMoved = false;
        this.hostAddress = "";
        this.searching = false;
        this.searchFinished = false;
        this.errorOccurred = false;
        this.serverThread = null;
        this.serverReady = false;
        try {
            this.localDevice = LocalDevice.getLocalDevice();
            this.deviceClass = this.localDevice.getDeviceClass();
            try {
                // The stack's connection limit is capped at 5; a missing or unparsable value also
                // gives 5.
                this.maxConnections = Integer.parseInt(LocalDevice.getProperty("bluetooth.connected.devices.max"));
                if (this.maxConnections > 5) {
                    this.maxConnections = 5;
                }
            }
            catch (Exception ex) {
                this.maxConnections = 5;
            }
            this.connections = new L2CAPConnection[this.maxConnections];
        }
        catch (BluetoothStateException ex) {}
        this.serviceSearchId = -1;
        // Starts from a clean state: no links, no notifier, counters at zero and not discoverable.
        this.closeConnections(true);
    }
    
    public final void deviceDiscovered(final RemoteDevice remoteDevice, final DeviceClass deviceClass) {
        try {
            System.out.println(new StringBuffer().append("deviceDiscovered (").append(remoteDevice.getBluetoothAddress()).append(") ").append(remoteDevice.getFriendlyName(false)).toString());
        }
        catch (Exception ex) {}
        // Keeps only devices whose major and minor classes match this device's own, and only while
        // room is left.
        if (deviceClass.getMajorDeviceClass() == this.deviceClass.getMajorDeviceClass() && deviceClass.getMinorDeviceClass() == this.deviceClass.getMinorDeviceClass() && this.deviceCount < this.discoveredDevices.length) {
            this.discoveredDevices[this.deviceCount++] = remoteDevice;
        }
        else {
            System.out.println("discarded");
        }
    }
    
    public final void inquiryCompleted(final int discType) {
        System.out.println(new StringBuffer().append("inquiryCompleted : ").append(this.deviceCount).append(" discovered").toString());
        // With no candidates the search ends at once; otherwise searchFinished lets continueSearch
        // start the service search on device 0.
        if (this.deviceCount == 0) {
            this.stopSearch();
        }
        else {
            this.searchDevice = -1;
            this.searchFinished = true;
        }
    }
    
    /**
     * Starts a service search for this service's UUID on one device and remembers which device the
     * transaction id belongs to. A failure closes every connection.
     */
    private synchronized void searchServicesOn(final int device) {
        try {
            System.out.println(new StringBuffer().append("Searching services on:").append(this.discoveredDevices[device].getBluetoothAddress()).toString());
            this.searchFinished = false;
            // The same UUID as the one the server registers, so only devices running this service
            // report records.
            final UUID[] uuids = { new UUID("05e46f4f160d4640bcba0a5aa0b4359b", false) };
            this.searchDevice = device;
            this.serviceSearchId = this.localDevice.getDiscoveryAgent().searchServices(null, uuids, this.discoveredDevices[device], this);
        }
        catch (Exception ex) {
            System.out.println("searchService exception");
            this.onConnectionError();
        }
    }
    
    /**
     * Only the latest transaction id is known; results from a cancelled or older search return -1
     * and are dropped.
     */
    private int deviceForSearch(final int transId) {
        if (transId == this.serviceSearchId) {
            return this.searchDevice;
        }
        return -1;
    }
    
    public final synchronized void servicesDiscovered(final int transId, final ServiceRecord[] records) {
        System.out.println("servicesDiscovered");
        final int deviceForSearch;
        if ((deviceForSearch = this.deviceForSearch(transId)) == -1) {
            return;
        }
        try {
            // Records are stored in discovery order at serviceCount; going past the ten slots
            // throws and ends in onConnectionError.
            this.serviceRecords[this.serviceCount] = records;
            this.serviceDevices[this.serviceCount] = this.discoveredDevices[deviceForSearch];
            ++this.serviceCount;
        }
        catch (Exception ex) {
            System.out.println("servicesDiscovered error : not normal");
            this.onConnectionError();
        }
    }
    
    public final synchronized void serviceSearchCompleted(final int transId, final int respCode) {
        System.out.println("serviceSearchCompleted");
        System.out.println(new StringBuffer().append("Response code:").append(respCode).toString());
        final int deviceForSearch;
        if ((deviceForSearch = this.deviceForSearch(transId)) == -1) {
            return;
        }
        // Lets continueSearch move on to the next device whatever the response code was.
        this.searchFinished = true;
    }
    
    /**
     * Turns this device into the host. It clears links but keeps any open notifier, sets
     * discoverability with the given access code, and starts run on a new thread. Players that the
     * caller should not forget are kept by passing false.
     */
    public final boolean startServer(final int discoverable, final boolean clearAddresses) {
        try {
            this.serverReady = false;
            this.errorOccurred = false;
            this.closeConnections(false);
            if (clearAddresses) {
                this.clearAddresses();
            }
            System.out.println("Setting discoverable");
            this.localDevice.setDiscoverable(discoverable);
            (this.serverThread = new Thread(this)).start();
            // The host counts itself as the only player and always takes id 0 until peers connect.
            Game.multiplayer.playerCount = 1;
            Game.multiplayer.playerId = 0;
            // Gives the accept thread a chance to start; callers can watch serverReady.
            Thread.yield();
            return true;
        }
        catch (Exception ex) {
            System.out.println("create server error");
            this.onConnectionError();
            return false;
        }
    }
    
    private void clearAddresses() {
        for (int i = 0; i < this.playerAddresses.length; ++i) {
            this.playerAddresses[i] = null;
        }
    }
    
    public final void stopDiscoverable() {
        if (this.isServerActive()) {
            try {
                this.localDevice.setDiscoverable(0);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Only a running server changes discoverability; errors from the stack are ignored.
     */
    private void makeDiscoverable(final int discoverable) {
        if (this.isServerActive()) {
            try {
                this.localDevice.setDiscoverable(discoverable);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Polled during the search: once a device's service search finishes, it starts the next one,
     * and after the last device it stops the search. It returns true when no search is running.
     */
    public final boolean continueSearch() {
        if (this.searching && this.deviceCount > 0 && this.searchFinished) {
            System.out.println("Finding device to search on");
            if (this.searchDevice < this.deviceCount - 1) {
                this.searchServicesOn(this.searchDevice + 1);
            }
            else {
                System.out.println("Finished to search on all devices");
                this.stopSearch();
            }
        }
        return !this.searching;
    }
    
    /**
     * The array has deviceCount entries but only the first serviceCount are filled; slots past
     * that, or whose name lookup failed, stay null.
     */
    public final String[] getDeviceNames() {
        final String[] names = new String[this.deviceCount];
        for (int i = 0; i < this.serviceCount; ++i) {
            try {
                names[i] = this.serviceDevices[i].getFriendlyName(false);
            }
            catch (IOException ex) {}
        }
        return names;
    }
    
    public final void stopSearch() {
        System.out.println("StopResearch");
        // Cancels both the inquiry and any service search in progress, and clears the search id so
        // that late callbacks are ignored.
        if (this.searching) {
            this.searching = false;
            this.searchFinished = false;
            this.localDevice.getDiscoveryAgent().cancelInquiry(this);
            this.searchDevice = -1;
            final int serviceSearchId;
            if ((serviceSearchId = this.serviceSearchId) != -1) {
                this.serviceSearchId = -1;
                this.localDevice.getDiscoveryAgent().cancelServiceSearch(serviceSearchId);
            }
        }
    }
    
    /**
     * Clears links, hides this device and starts an inquiry with the given access code; results
     * arrive through deviceDiscovered and inquiryCompleted.
     */
    public final void startSearch(final int accessCode) {
        try {
            this.errorOccurred = false;
            this.closeConnections(true);
            System.out.println("Searching remote devices");
            this.searching = true;
            this.searchFinished = false;
            this.localDevice.setDiscoverable(0);
            this.localDevice.getDiscoveryAgent().startInquiry(accessCode, this);
        }
        catch (Exception ex) {
            System.out.println("exception : Inquiry not started");
            this.onConnectionError();
        }
    }
    
    public final void connectToService(final int serviceIndex) {
        this.connectInternal(serviceIndex, null);
    }
    
    public final void connectToUrl(final String url) {
        this.connectInternal(-1, url);
    }
    
    /**
     * Connects as a client to a found service, or to a given URL when the index is -1. The link
     * always goes into slot 0, since a client talks only to the host.
     */
    private void connectInternal(final int connectedIndex, String connectionURL) {
        try {
            this.serverStarted = false;
            Game.multiplayer.reconnecting = false;
            this.stopSearch();
            if (connectedIndex != -1) {
                // Uses the first record's URL, with no security requirement and no master role
                // demanded.
                connectionURL = this.serviceRecords[connectedIndex][0].getConnectionURL(0, false);
            }
            System.out.println(new StringBuffer().append("Connection url: ").append(connectionURL).toString());
            if ((this.connections[0] = (L2CAPConnection)Connector.open(connectionURL)) != null) {
                System.out.println("Success");
                Game.multiplayer.gameStarted = false;
                this.connectedIndex = connectedIndex;
                try {
                    // Remembers the host's address; failing to read it leaves the previous value.
                    this.hostAddress = RemoteDevice.getRemoteDevice(this.connections[0]).getBluetoothAddress();
                }
                catch (Exception ex) {}
            }
            else {
                System.out.println("Failed");
            }
        }
        catch (Exception ex) {
            System.out.println("ConnectToServer exception");
            this.onConnectionError();
        }
    }
    
    public final void reconnect() {
        this.connectToService(this.connectedIndex);
    }
    
    /**
     * A host counts itself plus each occupied slot; a client always reports 1. Example: two
     * connected peers give 3.
     */
    private int updatePlayerCount() {
        byte count = 1;
        if (this.isServerActive()) {
            for (int i = 0; i < this.connections.length; ++i) {
                if (this.connections[i] != null) {
                    ++count;
                }
            }
        }
        Game.multiplayer.playerCount = count;
        return count;
    }
    
    public final boolean isServerActive() {
        // serverStarted covers the moment after a host change, before the accept thread has opened
        // a notifier.
        return this.notifier != null || this.serverStarted;
    }
    
    public final boolean isConnected(final int index) {
        return index >= 0 && index < this.maxConnections && this.connections[index] != null;
    }
    
    /**
     * ready() reports whether a packet can be received without blocking, so the poll never stalls
     * on an idle link.
     */
    private boolean hasData(final int index) throws IOException {
        return this.connections[index] != null && this.connections[index].ready();
    }
    
    private void sendData(final int index, final byte[] data) throws IOException {
        System.out.println(new StringBuffer().append("SendData: ").append(data.length).append(" bytes").toString());
        this.connections[index].send(data);
    }
    
    private int receiveData(final int index, final byte[] buffer) throws IOException {
        return this.connections[index].receive(buffer);
    }
    
    /**
     * Leaves the game, optionally passing the host role to the first connected player whose
     * slotData entry is at least maxConnections. The candidate gets the address list and a host
     * change; then every peer is told the new host, or told to disconnect, and all links close.
     */
    public final void leaveGame(final boolean handOver) {
        int newHostId = -1;
        if (handOver && this.isServerActive()) {
            for (int i = 0; i < this.connections.length; ++i) {
                if (this.connections[i] != null && Game.multiplayer.slotData[i + 1] >= this.maxConnections) {
                    newHostId = i + 1;
                    break;
                }
            }
            System.out.println(new StringBuffer().append("newHostId: ").append(newHostId).toString());
        }
        // Cleared so that, if the new host never answers, the peers are sent -1 as the PSM.
        this.psmPort = -1;
        try {
            this.localDevice.setDiscoverable(0);
        }
        catch (Exception ex) {}
        if (this.isServerActive() && newHostId > -1) {
            this.sendAddressList(newHostId - 1);
            this.sendHostChange(newHostId - 1, (byte)newHostId, -1);
            // wait up to five seconds for the new host's PSM
            for (long deadline = System.currentTimeMillis() + 5000L; !hasReceivedFrom(22) && System.currentTimeMillis() < deadline; this.receiveMessages()) {}
        }
        for (int j = 0; j < this.connections.length; ++j) {
            if (this.connections[j] != null) {
                if (this.isServerActive() && newHostId > -1) {
                    // Each peer, the new host included, learns the new host's id and PSM so that
                    // it can reconnect.
                    this.sendHostChange(j, (byte)newHostId, this.psmPort);
                }
                else {
                    this.sendDisconnect(j);
                }
            }
        }
        this.closeConnections(true);
    }
    
    /**
     * Closes every slot and, when asked, the notifier too; it then hides the device, zeroes the
     * counters and stops any search. An exception in the middle leaves the remaining steps undone.
     */
    public final void closeConnections(final boolean closeNotifier) {
        System.out.println("CloseConnection");
        try {
            for (int i = 0; i < this.connections.length; ++i) {
                if (this.connections[i] != null) {
                    this.connections[i].close();
                    this.connections[i] = null;
                }
            }
            if (closeNotifier && this.notifier != null) {
                this.notifier.close();
                this.notifier = null;
            }
            this.localDevice.setDiscoverable(0);
            this.deviceCount = 0;
            this.serviceCount = 0;
            Game.multiplayer.playerCount = 0;
            this.stopSearch();
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }
    
    /**
     * Drops the client link reference without closing it.
     */
    public static void clearLastConnection() {
        Game.bluetooth.connections[0] = null;
    }
    
    private void onConnectionError() {
        this.handleConnectionError(0, true);
    }
    
    /**
     * The source argument is not used; the error flag stays set until startServer or startSearch
     * clears it.
     */
    private void handleConnectionError(final int source, final boolean close) {
        System.out.println("btConnectionErrorOccured");
        if (close) {
            this.closeConnections(true);
        }
        if (!this.errorOccurred) {
            this.errorOccurred = true;
        }
    }
    
    /**
     * Drops one peer after a failed send or receive. The host then recounts, updates the others,
     * and during a hand takes the player out and tells everyone that the player left.
     */
    public final void onSendError(final int index) {
        System.out.println("SendErrorOccured");
        try {
            this.connections[index].close();
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        this.connections[index] = null;
        // Player tables are indexed by id, the slot plus one.
        Game.multiplayer.playerTimes[index + 1] = System.currentTimeMillis();
        Game.multiplayer.playerConnected[index + 1] = false;
        if (this.isServerActive()) {
            this.updatePlayerCount();
            for (int i = 0; i < this.maxConnections; ++i) {
                if (this.connections[i] != null) {
                    this.sendNbPlayers(i);
                }
            }
            Game.multiplayer.refreshPlayers();
            final int playerId = index + 1;
            final Player2 player;
            if ((player = Game.multiplayer.getPlayer(playerId)) != null) {
                if (Game.gameState.handState != 0) {
                    // State 8 marks the dropped player, who also leaves the active and in-hand
                    // counts.
                    player.state = 8;
                    Game.gameState.activeCount--;
                    Game.gameState.inHandCount--;
                    for (int j = 0; j < this.maxConnections; ++j) {
                        if (this.isConnected(j)) {
                            this.sendPlayerLeft(j, playerId);
                        }
                    }
                }
                // If the seat to act is no longer active, the game is flagged so that the turn
                // moves on.
                if (!Game.gameState.isActive(Game.gameState.currentSeat)) {
                    Game.getInstance().turnChanged = true;
                }
            }
        }
    }
    
    /**
     * The host's accept loop: it registers the service, reads its PSM, then accepts peers forever,
     * placing each in a slot and sending it the start-up messages. Any exception ends the loop.
     */
    public final void run() {
        this.serverStarted = true;
        try {
            if (this.notifier == null) {
                this.notifier = (L2CAPConnectionNotifier)Connector.open("btl2cap://localhost:05e46f4f160d4640bcba0a5aa0b4359b;ReceiveMTU=512;TransmitMTU=512;authenticate=false;authorize=false;encrypt=false;name=MHPOKER2");
                try {
                    // read the PSM from the L2CAP entry of the protocol descriptor list
                    final Enumeration enumeration = (Enumeration)((DataElement)((Enumeration)this.localDevice.getRecord(this.notifier).getAttributeValue(4).getValue()).nextElement()).getValue();
                    enumeration.nextElement();
                    this.psmPort = (int)((DataElement)enumeration.nextElement()).getLong();
                    // Peers on slot 0 learn the PSM right away; after a host change, slot 0 is the
                    // link to the old host.
                    this.sendPSMInfo(0);
                }
                catch (Exception ex) {
                    this.psmPort = -1;
                }
            }
            this.maxHostPlace = this.maxConnections;
            System.out.println(new StringBuffer().append("server run. m_nMaxHostPlace = ").append(this.maxHostPlace).toString());
            // Signals waiting code that accepting has begun.
            this.serverReady = true;
            while (true) {
                final L2CAPConnection acceptAndOpen;
                if ((acceptAndOpen = this.notifier.acceptAndOpen()) != null) {
                    System.out.println("Success");
                    // maxConnections means no slot yet; a match in playerAddresses or a free slot
                    // replaces it.
                    int slot = this.maxConnections;
                    try {
                        // a returning player gets back its former slot
                        final String bluetoothAddress = RemoteDevice.getRemoteDevice(acceptAndOpen).getBluetoothAddress();
                        for (int i = 0; i < this.maxConnections; ++i) {
                            if (this.playerAddresses[i] != null && this.playerAddresses[i].compareTo(bluetoothAddress) == 0) {
                                slot = i;
                                break;
                            }
                        }
                    }
                    catch (Exception ex) {}
                    // Unknown devices are refused once the game has started; only returning
                    // players get back in.
                    if (slot == this.maxConnections && Game.multiplayer.gameStarted) {
                        this.sendConnectRefused(acceptAndOpen);
                    }
                    else {
                        if (slot == this.maxConnections) {
                            for (int j = 0; j < this.maxConnections; ++j) {
                                if (this.connections[j] == null) {
                                    slot = j;
                                    break;
                                }
                            }
                        }
                        if (slot >= this.maxConnections) {
                            this.sendConnectRefused(acceptAndOpen);
                        }
                        else {
                            this.connections[slot] = acceptAndOpen;
                            try {
                                this.playerAddresses[slot] = RemoteDevice.getRemoteDevice(acceptAndOpen).getBluetoothAddress();
                            }
                            catch (Exception ex) {}
                            // A returning player joining a started game is told so first and keeps
                            // its id; new players receive id slot+1.
                            if (Game.multiplayer.gameStarted) {
                                this.sendStartGame(slot);
                            }
                            this.sendPSMInfo(slot);
                            if (!Game.multiplayer.gameStarted) {
                                this.sendPlayerId(slot, slot + 1);
                            }
                            this.sendTimeSync(slot);
                            // Sends the game profile as an int array of type 2, then the new count
                            // to every peer.
                            this.sendIntArray(slot, 2, Game.getInstance().profile);
                            this.updatePlayerCount();
                            for (int k = 0; k < this.maxConnections; ++k) {
                                if (this.connections[k] != null) {
                                    this.sendNbPlayers(k);
                                }
                            }
                            int free;
                            for (free = 0; free < this.maxConnections && this.connections[free] != null; ++free) {}
                            // With all slots taken, the host stops being discoverable.
                            if (free == this.maxConnections) {
                                this.stopDiscoverable();
                            }
                        }
                    }
                }
                else {
                    System.out.println("Failed");
                }
            }
        }
        catch (Exception ex) {
            this.handleConnectionError(1, false);
            // Set so that code waiting for the server does not wait forever; serverStarted false
            // shows that no server is running.
            this.serverReady = true;
            this.serverStarted = false;
        }
    }
    
    static {
        // 1024 bytes bounds one received packet and, through the check in case 26, a picture chunk
        // size.
        BluetoothLink.receiveBuffer = new byte[1024];
        BluetoothLink.sendBuffer = new ByteArrayOutputStream(1024);
        BluetoothLink.sendStream = new DataOutputStream(BluetoothLink.sendBuffer);
        BluetoothLink.receiveStream = new DataInputStream(new ByteArrayInputStream(BluetoothLink.receiveBuffer));
    }
}
