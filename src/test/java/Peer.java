/*
 * Peer stands in for a second phone in the tests. It runs on its own BlueCove emulator stack and
 * talks to the game over L2CAP. Every Bluetooth call runs on a thread bound to that stack, which
 * onDevice starts and then joins. A Peer either connects to the table the game hosts or offers a
 * table for the game to find. Messages are a type byte followed by fields written with
 * DataOutputStream. While poll waits for a message it keeps ticking the game through Phone.
 * closeAll tears down every Peer made so far.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Test helper: another phone, on its own emulated device, that speaks the game's message bytes
 * over one L2CAP connection. While it waits for a message it ticks the game.
 */
final class Peer
{
    /**
     * A new device that connects to the table the game hosts.
     */
    static Peer join() throws Exception
    {
        return device().connectToGame();
    }

    Peer connectToGame() throws Exception
    {
        // Waits up to a second, 100 tries of 10 ms, for the game's server. It then connects to the
        // game's address, with the PSM written in hexadecimal.
        for(int i = 0; i < 100 && !Game.bluetooth.serverReady; i++)
            Thread.sleep(10);
        return onDevice("btl2cap://" + Game.bluetooth.localDevice.getBluetoothAddress() + ":" + Integer.toHexString(Game.bluetooth.psmPort), false);
    }

    /**
     * A new device that offers a table: the game's service, discoverable, accepting one
     * connection.
     */
    static Peer host() throws Exception
    {
        return device().listen();
    }

    /**
     * A new emulated device of its own, with no connection yet.
     */
    static Peer device() throws Exception
    {
        // Recorded before the stack starts, so closeAll reaches this peer even if the setup below
        // fails.
        final Peer peer = new Peer();
        all.addElement(peer);
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable()
        {
            public void run()
            {
                try
                {
                    // BlueCove ties a stack to a thread, so the stack id is kept for the threads
                    // onDevice starts later; join waits until it is set.
                    peer.stack = BlueCoveImpl.getThreadBluetoothStackID();
                    peer.address = LocalDevice.getLocalDevice().getBluetoothAddress();
                }
                catch(Exception e)
                {
                    throw new RuntimeException(e.toString());
                }
            }
        }).join();
        return peer;
    }

    Peer listen() throws Exception
    {
        // Both MTUs are 512, the packet size the game's picture chunks and their header are sized
        // for.
        onDevice("btl2cap://localhost:05e46f4f160d4640bcba0a5aa0b4359b;ReceiveMTU=512;TransmitMTU=512;name=peer", true);
        // acceptAndOpen blocks until the game connects, so it runs on its own thread. connection
        // is volatile so that poll sees it once it is set.
        new Thread()
        {
            public void run()
            {
                try
                {
                    connection = notifier.acceptAndOpen();
                }
                catch(Exception e) { }
            }
        }.start();
        return this;
    }

    /**
     * Every peer so far hangs up and hides, so that a test finds only its own.
     */
    static void closeAll() throws Exception
    {
        for(int i = 0; i < all.size(); i++)
            ((Peer) all.elementAt(i)).onDevice(null, false);

        all.removeAllElements();
    }

    private Peer onDevice(final String url, final boolean server) throws Exception
    {
        Thread thread = new Thread()
        {
            public void run()
            {
                // Every call below runs on this peer's emulated stack. Errors are printed, and the
                // caller still gets this Peer back after join.
                BlueCoveImpl.setThreadBluetoothStackID(stack);
                try
                {
                    if(url == null)
                    {
                        if(connection != null)
                            connection.close();
                        if(notifier != null)
                            notifier.close();
                        LocalDevice.getLocalDevice().setDiscoverable(0);
                    }
                    else if(server)
                    {
                        // The same value the game passes to startServer and startSearch.
                        LocalDevice.getLocalDevice().setDiscoverable(10390290);
                        notifier = (L2CAPConnectionNotifier) Connector.open(url);
                        String record = LocalDevice.getLocalDevice().getRecord(notifier).getConnectionURL(0, false);
                        // The PSM is the hexadecimal text between the last ':' and the first ';'
                        // of the record's URL. For example, ":1001;" gives 0x1001 = 4097.
                        psm = Integer.parseInt(record.substring(record.lastIndexOf(':') + 1, record.indexOf(';')), 16);
                    }
                    else
                        connection = (L2CAPConnection) Connector.open(url);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        thread.join();
        return this;
    }

    /**
     * The next message of this type, skipping others, read after its type byte.
     */
    DataInputStream expect(int type) throws Exception
    {
        // Fails after 5 s, listing the type byte of every message seen so far.
        DataInputStream in = poll(type, 5000L);
        if(in == null)
            throw new AssertionError("no message " + type + " within 5 s; seen: " + seen);
        return in;
    }

    /**
     * Whether a message of this type comes within ms.
     */
    boolean gets(int type, long ms) throws Exception
    {
        return poll(type, ms) != null;
    }

    private DataInputStream poll(int type, long ms) throws Exception
    {
        for(long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;)
        {
            // When nothing is waiting, the game is ticked so it can send. Messages of other types
            // are read, noted in seen and dropped.
            if(connection != null && connection.ready())
            {
                byte buffer[] = new byte[1024];
                int length = connection.receive(buffer);
                seen.append(buffer[0]).append(' ');
                if(buffer[0] == type)
                {
                    // The stream starts after the type byte and ends at the received length, so
                    // its reader never sees the rest of the 1024-byte buffer.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, 1, length - 1));
                    return in;
                }
            }
            else
            {
                Phone.tick();
                Thread.sleep(5);
            }
        }

        return null;
    }

    /**
     * A message to send: write its fields after the type byte, then send().
     */
    DataOutputStream message(int type) throws Exception
    {
        // One shared buffer serves all messages, so each message must be sent before the next
        // message call.
        bytes.reset();
        out.writeByte(type);
        return out;
    }

    void send() throws Exception
    {
        connection.send(bytes.toByteArray());
        // The pause and the tick give the game a chance to read the message before the test goes
        // on.
        Thread.sleep(20);
        Phone.tick();
    }

    void writeAddress(String address) throws Exception
    {
        // An address is one length byte followed by its characters.
        out.writeByte(address.length());
        out.write(address.getBytes());
    }

    void sendInfo(int id, String name, int maxConnections) throws Exception
    {
        byte nameBytes[] = name.getBytes();
        // Type 9 carries an int length, 5 plus the name's bytes. Then come five single bytes: the
        // id, three zeros and maxConnections. The name follows.
        message(9).writeInt(5 + nameBytes.length);
        out.writeByte(id);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(maxConnections);
        out.write(nameBytes);
        send();
    }

    private static Vector all = new Vector();

    Object stack;
    String address;
    int psm;
    volatile L2CAPConnection connection;
    L2CAPConnectionNotifier notifier;
    StringBuffer seen = new StringBuffer();
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
}
