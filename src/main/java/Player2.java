import javax.microedition.lcdui.Image;

/**
 * One seat's player: money and move for the hand, and the picture that crosses Bluetooth in 8
 * chunks. pictureData holds PICTURE_WIDTH x PICTURE_HEIGHT pixels as RGB565, two bytes each, so one
 * chunk and its 7-byte header fit a 512-byte L2CAP packet.
 */
public final class Player2
{
    public Player2()
    {
        holeCards = new Card[2];
        // -1 until pictureData has been set.
        pictureChunkSize = -1;
        pictureChunks = new byte[8];
        pictureReceiveReady = true;
    }

    public final void addCard(Card card)
    {
        // Fills the first empty slot of the two; a third card is dropped.
        for(int i = 0; i < holeCards.length; i++)
            if(holeCards[i] == null)
            {
                holeCards[i] = card;
                return;
            }

    }

    public final boolean isOut()
    {
        return state == 8;
    }

    public final void buildPicture()
    {
        int pixels[] = new int[PICTURE_WIDTH * PICTURE_HEIGHT];
        for(int i = 0; i < pixels.length; i++)
        {
            // Big-endian RGB565 back to opaque ARGB. Example: bytes 0xfc, 0x08 give 0xfff88040;
            // the dropped low bits stay zero.
            int rgb = (pictureData[i * 2] & 0xff) << 8 | pictureData[i * 2 + 1] & 0xff;
            pixels[i] = 0xff000000 | (rgb & 0xf800) << 8 | (rgb & 0x7e0) << 5 | (rgb & 0x1f) << 3;
        }

        // Alpha is ignored; every pixel was already made opaque above.
        picture = Image.createRGBImage(pixels, PICTURE_WIDTH, PICTURE_HEIGHT, false);
    }

    /**
     * 40 x 48 x 2 = 3840 bytes of pictureData, which is 480 per chunk.
     */
    public static final int PICTURE_WIDTH = 40;
    public static final int PICTURE_HEIGHT = 48;

    public int seat;
    public int money;
    public int bet;
    public int totalBet;
    public int winnings;
    public int lastBet;
    public byte state;
    public byte move;
    public int moveAmount;
    public Card holeCards[];
    public Image picture;
    public byte pictureData[];
    public int pictureChunkSize;
    public byte pictureChunks[];
    public int pictureState;
    public boolean pictureReceiveReady;
    public long pictureReceiveTimeout;
    public int pictureSendState;
    public long pictureSendTimeout;
    public boolean peerLost;
    public int requestMode;
    public long nextRequestTime;
    public int status;
    public long timeout;
}
