/*
 * Game runs the game as a state machine over screens: the menu, hosting a table, joining one, the
 * camera, reconnecting after a host change, and the table itself. Each tick of the thread
 * inherited from Settings calls updateScreen and then drawScreen. updateScreen first lets the
 * Bluetooth peer read its messages and move the pending picture transfers on. It then takes the
 * one key that keyPressed stored and acts on the current state. drawScreen paints the same state
 * on the shared off-screen graphics. The constructor builds the static bluetooth, multiplayer and
 * gameState parts, and other classes reach them through Game or getInstance.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game: its menu, the Bluetooth tables between phones and the camera picture. It creates the
 * Bluetooth parts and the table, and runs one step of whatever screen is up every tick.
 */
final class Game extends Settings implements ScreenLayout
{
    Game(MIDlet midletIN, Display displayIN)
    {
        super(displayIN);
        // Set before anything else, so getInstance returns this Game from here on; GameState.reset
        // reads the blind profile through it.
        instance = this;
        midlet = midletIN;
        // BluetoothLink's constructor already writes multiplayer.playerCount.
        multiplayer = new BtPeer();
        bluetooth = new BluetoothLink();
        gameState = new GameState();
        localPlayer = new Player2();
        // Indexed by the PROFILE_ constants: small blind 10, big blind 20, blind time 600.
        // GameState.reset copies these into each new table.
        profile = new int[] {
            10, 20, 600
        };
        try
        {
            // One sequence shows cells 0 and 1 of the frame image for 500 ms each. Each cell is
            // FRAME_WIDTH x FRAME_HEIGHT, the picture size plus a 2-pixel border on every side.
            frame = new Sprite(Image.createImage("/frame.png"), FRAME_WIDTH, FRAME_HEIGHT, new int[][] {
                { 0, 1 }
            }, new int[][] {
                { 500, 500 }
            });
        }
        catch(IOException e)
        {
            // A missing or unreadable frame image stops construction, so every later draw can rely
            // on frame being set.
            throw new RuntimeException(e.toString());
        }
        cameraView = newFrameView();
        // Nine seats, the same count as GameState.players; openTable fills both arrays.
        seatViews = new SpriteView[9];
        seatNames = new String[9];
        changeState(STATE_MENU);
    }

    static Game getInstance()
    {
        return instance;
    }

    final void pause()
    {
        paused = true;
    }

    final void resume()
    {
        paused = false;
    }

    protected final void keyPressed(int keyCode)
    {
        // Only the last game action before a tick is kept, because a later press overwrites an
        // earlier one. updateScreen reads it and clears it, so each press acts once.
        key = getGameAction(keyCode);
    }

    final void changeState(byte stateIN)
    {
        state = stateIN;
        // Clearing selection makes every list screen open on its first entry.
        selection = 0;
    }

    final void setCameraState(int cameraStateIN)
    {
        cameraState = cameraStateIN;
    }

    /**
     * Nearest-neighbour scaling of ARGB pixels from w x h to dw x dh.
     */
    final void scaleImage(int src[], int w, int h, int dst[], int dw, int dh)
    {
        // The source row is y*h/dh and the source column is x*w/dw, both truncated. For example,
        // 140x105 scaled to 40x48 maps target (20,24) to source column 20*140/40 = 70 and row
        // 24*105/48 = 52. The row index is truncated before it is multiplied by w, so rows never
        // bleed into each other.
        for(int y = 0; y < dh; y++)
            for(int x = 0; x < dw; x++)
                dst[y * dw + x] = src[(y * h / dh) * w + x * w / dw];

    }

    /**
     * One tick: this tick's Bluetooth messages, the picture exchange, then the key pressed since
     * the last tick on the screen that is up.
     */
    final synchronized void updateScreen()
    {
        // Messages are handled before the screen logic, so this tick's state checks see what
        // arrived this tick.
        multiplayer.receiveMessages();
        multiplayer.updatePending();
        // Taken and cleared together, so a key pressed during the tick is left for the next one.
        int action = key;
        key = 0;
        switch(state)
        {
        case STATE_MENU:
            // moveSelection handles UP and DOWN and returns the action, so only FIRE goes on to
            // choose an entry. Host and Join do nothing without a local Bluetooth device, because
            // setLocalInfo reads its friendly name.
            if(moveSelection(action, menuEntries.length) != FIRE)
                break;
            if(selection == 0 && bluetooth.localDevice != null)
                host();
            else if(selection == 1 && bluetooth.localDevice != null)
                join();
            else if(selection == 2)
                startCamera();
            else if(selection == 3)
                exit();
            break;

        case STATE_LOBBY:
            // A table needs the host and at least one other player. The lobby draws its "Fire:
            // start" hint under the same count.
            if(action == FIRE && multiplayer.playerCount >= 2)
            {
                multiplayer.startGame();
                multiplayer.gameStarted = true;
                openTable();
            }
            break;

        case STATE_JOIN:
            // The found services form the list, so selection indexes into them; updateJoin gets
            // the action after selection has moved.
            updateJoin(moveSelection(action, bluetooth.serviceCount));
            break;

        case STATE_CAMERA:
            updateCamera(action);
            break;

        case STATE_REJOIN:
            updateRejoin();
            break;

        case STATE_TABLE:
            // Once pictureSendState reaches 6, requestMode goes back to 0.
            if(localPlayer.requestMode != 0 && localPlayer.pictureSendState == 6)
                localPlayer.requestMode = 0;
            // timerEnd is a currentTimeMillis time. The countdown hint is drawn only while
            // timerRunning is set, and this check clears it once that time has passed.
            if(timerRunning && timerEnd < System.currentTimeMillis())
                timerRunning = false;
            if(action == FIRE)
                exit();
            break;
        }
    }

    private int moveSelection(int action, int count)
    {
        // Adding count before the modulo keeps the result non-negative: UP from 0 with 4 entries
        // gives (0+4-1)%4 = 3. With count 0 the selection is left as it is.
        if(count > 0 && action == UP)
            selection = (selection + count - 1) % count;
        else if(count > 0 && action == DOWN)
            selection = (selection + 1) % count;
        return action;
    }

    private void host()
    {
        // The slots are cleared before the server starts, and setLocalInfo then fills the host's
        // own slot for the lobby list.
        multiplayer.resetSlots();
        multiplayer.setState(1);
        bluetooth.startServer(10390290, true);
        Settings.mode = 9;
        setLocalInfo();
        changeState(STATE_LOBBY);
    }

    private void join()
    {
        multiplayer.setState(1);
        // -1 means the host has not yet given this phone an id; updateJoin waits for a real id
        // before sending the local info.
        multiplayer.playerId = -1;
        infoSent = false;
        Settings.mode = 9;
        bluetooth.startSearch(10390290);
        changeState(STATE_JOIN);
    }

    /**
     * The local player's slot: name from the Bluetooth friendly name, avatar 11, and how many
     * connections it could host.
     */
    private void setLocalInfo()
    {
        // This needs bluetooth.localDevice, which host and join check before they get here.
        // maxConnections is narrowed to a byte for the slot.
        int id = multiplayer.playerId;
        multiplayer.slotIds[id] = 11;
        multiplayer.slotNames[id] = bluetooth.localDevice.getFriendlyName();
        multiplayer.slotData[id] = (byte) bluetooth.maxConnections;
    }

    /**
     * Searching, then the tables found by name (fire connects, or searches again when none was
     * found), then the local info sent once the host gave an id, then the table once it starts.
     */
    private void updateJoin(int action)
    {
        // While there is no connection to the host, a FIRE acts only when continueSearch returns
        // true. A selection beyond the found services, such as 0 when none was found, starts a new
        // search.
        if(bluetooth.connections[0] == null)
        {
            if(bluetooth.continueSearch() && action == FIRE)
            {
                if(selection < bluetooth.serviceCount)
                    bluetooth.connectToService(selection);
                else
                    bluetooth.startSearch(10390290);
            }
        }
        else if(!infoSent && multiplayer.playerId != -1)
        {
            setLocalInfo();
            // Sent on connection 0, the one to the host. infoSent makes sure it goes only once.
            multiplayer.sendPlayerInfo(0, multiplayer.playerId, multiplayer.buildSlotPacket(multiplayer.playerId));
            infoSent = true;
        }
        else if(multiplayer.gameStarted)
        {
            openTable();
        }
    }

    /**
     * Seats one Player2 for each taken position, the local player at seat 0, and starts the
     * picture exchange: the host offers pictures, a client sends its own.
     */
    private void openTable()
    {
        // Every seat is emptied and given a fresh frame view, so pictures and animations from an
        // earlier table do not carry over.
        for(int i = 0; i < 9; i++)
        {
            gameState.players[i] = null;
            seatViews[i] = newFrameView();
        }

        // The seats were all emptied above, so only the seats filled from here on get a name.
        multiplayer.refreshPlayers();
        // Names by seat: a host change swaps the ids in positions, not the names.
        for(int i = 0; i < 9; i++)
            if(gameState.players[i] != null)
                seatNames[i] = multiplayer.slotNames[multiplayer.positions[i]];

        // The hand starts with the dealer as the current seat. reset clears the hand and sets the
        // blinds; resume then counts the seats.
        gameState.dealerSeat = multiplayer.getPlayer(multiplayer.dealerId).seat;
        gameState.currentSeat = gameState.dealerSeat;
        gameState.reset();
        gameState.resume();
        if(bluetooth.isServerActive())
        {
            multiplayer.scanning = true;
            // This reads seatCount, so it must come after gameState.resume.
            multiplayer.maxPending = (byte) gameState.seatCount;
            multiplayer.initPending();
        }
        else
        {
            localPlayer.pictureSendState = 0;
            // A client with a picture starts in request mode 2, and one without a picture starts
            // in mode 1.
            localPlayer.requestMode = localPlayer.picture != null ? 2 : 1;
        }
        changeState(STATE_TABLE);
    }

    /**
     * After a host change: a client reconnects, then asks for the table in batches 0..3, each
     * after the last one's INFO_BATCH_DONE. The new host waits until every player it has an
     * address for is connected again.
     */
    private void updateRejoin()
    {
        if(bluetooth.isServerActive())
        {
            // Seat 0 is skipped. For seat i, an id of k > 0 uses address and connection index k-1:
            // positions[3] = 2 checks playerAddresses[1] and isConnected(1). One missing player is
            // enough to wait another tick.
            for(int i = 1; i < 9; i++)
            {
                int id = multiplayer.positions[i];
                if(id > 0 && bluetooth.playerAddresses[id - 1] != null && !multiplayer.isConnected(id - 1))
                    return;
            }

            changeState(STATE_TABLE);
        }
        else if(!hostConnected)
        {
            // connectRetry is called on every tick until it returns true. Only then is batch 0
            // requested from the host.
            if(multiplayer.connectRetry())
            {
                hostConnected = true;
                batch = 0;
                multiplayer.sendFullInfoRequest(0, batch);
            }
        }
        else if(multiplayer.hasReceived(11))
        {
            // Batches 0 to 3 are requested. The done message for batch 3 raises batch to 4, and
            // the table opens.
            if(++batch < 4)
                multiplayer.sendFullInfoRequest(0, batch);
            else
                changeState(STATE_TABLE);
        }
    }

    private void startCamera()
    {
        // The flags are cleared before the VideoCapture is built with this Game, so nothing from
        // an earlier picture remains.
        capturedImage = null;
        cameraReady = false;
        cameraDone = false;
        setCameraState(0);
        camera = new VideoCapture(this);
        changeState(STATE_CAMERA);
    }

    /**
     * Fire takes the snapshot and stops the camera; the next fire, or the first one when there is
     * no picture, goes back to the menu.
     */
    private void updateCamera(int action)
    {
        // Keys are ignored until cameraDone is set. The snapshot is taken only when cameraState is
        // 1.
        if(action != FIRE || !cameraDone)
            return;
        if(camera != null)
        {
            if(cameraState == 1 && VideoCapture.captureSnapshot())
                setLocalPicture();
            camera.stop();
            camera = null;
            // With a picture taken, the screen stays on the camera to show it. The next FIRE finds
            // camera null and falls through to the menu, as does a failed or refused snapshot.
            if(capturedImage != null)
                return;
        }
        changeState(STATE_MENU);
    }

    /**
     * The captured image becomes the local player's picture and its pictureData, RGB565 at the
     * picture size, in 8 chunks.
     */
    private void setLocalPicture()
    {
        int w = capturedImage.getWidth();
        int h = capturedImage.getHeight();
        // getRGB copies the whole captured image into pixels, with a row length of w.
        int pixels[] = new int[w * h];
        capturedImage.getRGB(pixels, 0, w, 0, 0, w, h);
        int small[] = new int[Player2.PICTURE_WIDTH * Player2.PICTURE_HEIGHT];
        scaleImage(pixels, w, h, small, Player2.PICTURE_WIDTH, Player2.PICTURE_HEIGHT);
        byte data[] = new byte[small.length * 2];
        for(int i = 0; i < small.length; i++)
        {
            // Keeps the top 5 bits of red, 6 of green and 5 of blue from 0xRRGGBB. A blue of 0x40
            // becomes 0x40 >> 3 = 8. The two bytes are stored high byte first, the order
            // buildPicture reads them back.
            int rgb = small[i] >> 8 & 0xf800 | small[i] >> 5 & 0x7e0 | small[i] >> 3 & 0x1f;
            data[i * 2] = (byte)(rgb >> 8);
            data[i * 2 + 1] = (byte) rgb;
        }

        localPlayer.pictureData = data;
        // 40x48 pixels at 2 bytes each makes 3840 bytes. Shifting right by 3 gives 8 chunks of 480
        // bytes, and 480 plus the 7-byte header fits a 512-byte packet.
        localPlayer.pictureChunkSize = data.length >> 3;
        localPlayer.buildPicture();
    }

    /**
     * Leaves the table (a host hands it over), then ends the MIDlet.
     */
    private void exit()
    {
        // The table is left first. Nulling thread then ends the run loop after the current tick,
        // because exit is called from inside updateScreen.
        multiplayer.leaveGame(true);
        thread = null;
        ((GloftMHM2) midlet).destroyApp(true);
    }

    final synchronized void drawScreen()
    {
        Graphics g = graphics;
        // The buffer is reused from tick to tick, so each frame starts by filling the whole
        // screen.
        g.setColor(0x104020);
        g.fillRect(0, 0, screenWidth(), screenHeight());
        g.setColor(0xffffff);
        switch(state)
        {
        case STATE_MENU:
            drawList(menuEntries, menuEntries.length);
            break;

        case STATE_LOBBY:
            drawTitle(bluetooth.errorOccurred ? "Bluetooth error" : "Your table");
            // Slot 0 holds the host's own name, and connection i maps to slot i+1. Only open
            // connections are listed, and a connection whose slot has no name yet shows "...".
            String names[] = new String[bluetooth.maxConnections + 1];
            int count = 0;
            names[count++] = multiplayer.slotNames[0];
            for(int i = 0; i < bluetooth.maxConnections; i++)
                if(bluetooth.connections[i] != null)
                    names[count++] = multiplayer.slotNames[i + 1] != null ? multiplayer.slotNames[i + 1] : "...";

            drawList(names, count);
            if(count >= 2)
                drawHint("Fire: start");
            break;

        case STATE_JOIN:
            // Titles in priority order: connected to a host, then still searching, then nothing
            // found, then the list of tables.
            if(bluetooth.connections[0] != null)
                drawTitle("Waiting for the host");
            else if(bluetooth.searching)
                drawTitle("Searching...");
            else if(bluetooth.serviceCount == 0)
                drawTitle("No table found");
            else
            {
                drawTitle("Tables");
                drawList(bluetooth.getDeviceNames(), bluetooth.serviceCount);
            }
            break;

        case STATE_CAMERA:
            // cameraState -1 means no camera. The taken picture is shown only after the camera has
            // stopped.
            if(cameraState == -1)
                drawTitle("No camera");
            else if(localPlayer.picture != null && camera == null)
                drawFramed(cameraView, localPlayer.picture, halfWidth - FRAME_WIDTH / 2, middleOffset);
            else
                drawHint("Fire: take the picture");
            break;

        case STATE_TABLE:
        case STATE_REJOIN:
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            for(int i = 0; i < 9; i++)
            {
                if(gameState.players[i] == null)
                    continue;
                // Seats form a grid of 3 columns, each cell centred in a third of the width. On a
                // 240-pixel screen seat 4 is in column 1, so x = 80 + (80-44)/2 = 98 and y = 4 +
                // (52+20) = 76.
                int x = (i % 3) * (screenWidth() / 3) + (screenWidth() / 3 - FRAME_WIDTH) / 2;
                int y = 4 + (i / 3) * (FRAME_HEIGHT + 20);
                drawFramed(seatViews[i], gameState.players[i].picture, x, y);
                // The name is centred under the frame, but kept on the screen.
                String name = seatNames[i] != null ? seatNames[i] : "?";
                int half = g.getFont().stringWidth(name) / 2;
                // The centre is clamped to [half, width-half]. A 60-pixel name under a frame
                // centred at x = 20 is drawn centred at 30, so it starts at 0.
                int nameX = Math.min(Math.max(x + FRAME_WIDTH / 2, half), screenWidth() - half);
                g.drawString(name, nameX, y + FRAME_HEIGHT + 1, Graphics.TOP | Graphics.HCENTER);
            }

            // The small seat font is dropped, so hints use the default font again.
            g.setFont(Font.getDefaultFont());
            if(state == STATE_REJOIN)
                drawHint("Reconnecting...");
            else if(timerRunning)
                drawHint("Time: " + (timerEnd - System.currentTimeMillis()) / 1000L);
            break;
        }
    }

    private SpriteView newFrameView()
    {
        SpriteView view = new SpriteView(frame, 0, 0);
        view.setSequence(0, 0);
        return view;
    }

    /**
     * The picture, clipped to the frame's current cell, under the animated frame.
     */
    private void drawFramed(SpriteView view, Image picture, int x, int y)
    {
        // The rectangle marks the frame's outer edge. The picture sits 2 pixels inside it,
        // matching the 4 pixels added in FRAME_WIDTH and FRAME_HEIGHT.
        graphics.drawRect(x, y, FRAME_WIDTH - 1, FRAME_HEIGHT - 1);
        view.setOrigin(x, y);
        if(picture != null)
            view.setImage(picture, x + 2, y + 2);
        view.drawFrame(FRAME_TIME);
        view.update();
    }

    private void drawTitle(String text)
    {
        graphics.drawString(text, halfWidth, topOffset, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawHint(String text)
    {
        graphics.drawString(text, halfWidth, bottomOffset, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawList(String items[], int count)
    {
        // The highlight bar starts 2 pixels above the text and is one line high, so neighbouring
        // bars touch without overlapping.
        int lineHeight = Font.getDefaultFont().getHeight() + 4;
        for(int i = 0; i < count; i++)
        {
            int y = middleOffset + i * lineHeight;
            if(i == selection)
            {
                graphics.setColor(0x40a060);
                graphics.fillRect(0, y - 2, screenWidth(), lineHeight);
                graphics.setColor(0xffffff);
            }
            graphics.drawString(items[i] != null ? items[i] : "?", halfWidth, y, Graphics.TOP | Graphics.HCENTER);
        }

    }

    static final byte STATE_TABLE = 0;
    static final byte STATE_MENU = 1;
    static final byte STATE_LOBBY = 2;
    static final byte STATE_JOIN = 3;
    static final byte STATE_CAMERA = 4;
    static final byte STATE_REJOIN = 25;

    static final int PROFILE_SMALL_BLIND = 0;
    static final int PROFILE_BIG_BLIND = 1;
    static final int PROFILE_BLIND_TIME = 2;

    /**
     * 2 pixels of border on each side: 44 x 52 for the 40 x 48 picture.
     */
    static final int FRAME_WIDTH = Player2.PICTURE_WIDTH + 4;
    static final int FRAME_HEIGHT = Player2.PICTURE_HEIGHT + 4;

    /**
     * The order matters: updateScreen chooses by index, 0 hosting, 1 joining, 2 the camera and 3
     * exit.
     */
    static final String menuEntries[] = {
        "Host a table", "Join a table", "Take a picture", "Exit"
    };

    static MIDlet midlet;
    /**
     * These are static so that other classes and the tests reach them through Game without an
     * instance.
     */
    static BluetoothLink bluetooth;
    static BtPeer multiplayer;
    static GameState gameState;
    static boolean searching;
    static boolean timerRunning;
    /**
     * The time, in currentTimeMillis terms, at which the table countdown ends.
     */
    static long timerEnd;
    static boolean hostConnected;
    private static Game instance;

    Player2 localPlayer;
    int profile[];
    boolean repaintNeeded;
    boolean turnChanged;
    byte state;
    int selection;
    boolean cameraReady;
    boolean cameraDone;
    int previewWidth;
    int previewHeight;
    int previewX;
    int previewY;
    Image capturedImage;

    /**
     * Written by keyPressed on the event thread, and read and cleared by updateScreen under the
     * Game's lock.
     */
    private int key;
    private VideoCapture camera;
    /**
     * -1 is drawn as "No camera"; a snapshot is taken only at 1.
     */
    private int cameraState;
    private boolean infoSent;
    /**
     * The table batch being requested during a rejoin, 0 to 3.
     */
    private int batch;
    private Sprite frame;
    private SpriteView cameraView;
    private SpriteView seatViews[];
    private String seatNames[];
}
