/*
 * Shows a live camera preview on a canvas through MMAPI and turns a snapshot into a scaled RGB
 * image. The constructor starts a thread that creates and starts the capture player, centres the
 * preview, and records its size and camera flags on Game. captureSnapshot then reads the static
 * videoControl and stores the result in Game.capturedImage, and stop releases the player. On
 * failure both set the camera state to -1 and set cameraDone.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class VideoCapture implements PlayerListener
{

    private Canvas canvas = null;

    /**
     * Static, so captureSnapshot can reach it without an instance; it is null until the capture
     * thread obtains it, and again after stop.
     */
    public static VideoControl videoControl = null;

    public Player player;

    public VideoCapture(Canvas canvasIN)
    {
        canvas = canvasIN;
        startCapture();
    }

    public final void stop()
    {
        try
        {
            if(player != null)
            {
                // Removing the listener first means no further playerUpdate callbacks arrive while
                // the player shuts down.
                player.removePlayerListener(this);

                if(videoControl != null)
                    videoControl.setVisible(false);

                // stop, deallocate and close release the player in turn, the reverse of realize
                // and start.
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }

            videoControl = null;
            canvas = null;
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        System.gc();
    }

    private void startCapture()
    {
        // Creating and realizing the player can block, so that work runs on its own thread and
        // reports back through the flags on Game.
        new Thread()
        {

            public final void run()
            {
                try
                {
                    player = Manager.createPlayer("capture://video");
                    player.addPlayerListener(VideoCapture.this);
                    player.realize();

                    videoControl = (VideoControl)player.getControl("VideoControl");

                    if(videoControl != null)
                    {
                        // Direct video mode draws the preview straight onto the given Canvas.
                        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
                        videoControl.setVisible(true);

                        player.start();

                        Display.getDisplay(Game.midlet).setCurrent(null);

                        Display.getDisplay(Game.midlet).setCurrent(canvas);
                        Game.getInstance().setCameraState(1);
                        Game.getInstance().cameraReady = true;
                        Game.getInstance().cameraDone = true;

                        int vidW = videoControl.getSourceWidth();
                        int vidH = videoControl.getSourceHeight();

                        // Fit the preview into 140 wide or 200 high, keeping the aspect ratio.
                        if(vidW > vidH)
                        {
                        	Game.getInstance().previewWidth = 140;
                        	Game.getInstance().previewHeight = (140 * vidH / vidW);
                        }
                        else
                        {
                        	Game.getInstance().previewWidth = (200 * vidW / vidH);
                        	Game.getInstance().previewHeight = 200;
                        }

                        // Centres the preview on the point (120, 160); e.g. a 140x105 preview gets
                        // its top-left corner at (50, 108).
                        Game.getInstance().previewX = 120 - (Game.getInstance().previewWidth >> 1);
                        Game.getInstance().previewY = 160 - (Game.getInstance().previewHeight >> 1);

                        videoControl.setDisplayLocation(Game.getInstance().previewX, Game.getInstance().previewY);
                        videoControl.setDisplaySize(Game.getInstance().previewWidth, Game.getInstance().previewHeight);
                    }
                    else
                    {
                        // Without a VideoControl, the player is released at once.
                        VideoCapture.this.stop();
                    }
                }
                catch(Exception exception)
                {
                  exception.printStackTrace();

                  Game.getInstance().setCameraState(-1);
                  Game.getInstance().cameraReady = false;
                  Game.getInstance().cameraDone = true;
                }
            }

        }
        .start();
    }

    public static boolean captureSnapshot()
    {
        byte pixels[];

        try
        {
            // getSnapshot(null) asks for the device's default image encoding; a null videoControl
            // also lands in this catch.
            pixels = videoControl.getSnapshot(null);
        }
        catch (Exception e)
        {
          e.printStackTrace();

          Game.getInstance().setCameraState(-1);
          Game.getInstance().cameraDone = true;

          return false;
        }

        Image img;

        try
        {
            img = Image.createImage(pixels, 0, pixels.length);

            int width = img.getWidth();
            int height = img.getHeight();

            int outWidth = Game.getInstance().previewWidth;
            int outHeight = Game.getInstance().previewHeight;

            // Both buffers hold one ARGB int per pixel; the output size is the preview size chosen
            // when capture started.
            int inputImagePixels[] = new int[(width * height)];
            int outputImagePixels[] = new int[(outWidth * outHeight)];

            img.getRGB(inputImagePixels, 0, width, 0, 0, width, height);

            // Resize the pixels buffer.
            Game.getInstance().scaleImage(inputImagePixels, width, height, outputImagePixels, outWidth, outHeight);

            // true keeps the alpha channel of the scaled pixels.
            Game.getInstance().capturedImage = Image.createRGBImage(outputImagePixels, outWidth, outHeight, true);

            Game.getInstance().cameraReady = true;
            Game.getInstance().cameraDone = true;
        }
        catch(Exception e)
        {
          e.printStackTrace();

          Game.getInstance().setCameraState(-1);
          Game.getInstance().cameraReady = true;
          Game.getInstance().cameraDone = true;

          return false;
        }

        return true;
    }

    public final void playerUpdate(Player player, String event, Object eventData)
    {
        switch(player.getState())
        {
            case Player.STARTED:
                // Only the started and sizeChanged events repaint, and only while stop has not
                // cleared canvas; exceptions from drawing are ignored, so the repaint still
                // happens.
                if(canvas != null && (event.equals("started") || event.equals("sizeChanged")))
                {
                    try
                    {
                        Game.prepareRepaint();
                        Game.getInstance().updateScreen();
                        Game.getInstance().drawScreen();
                    }
                    catch(Exception exception1) { }
                    canvas.repaint();
                }
                break;
            default:
                break;
        }
    }

}
