/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager, which returns null for every
 * locator: it stands before MicroEmulator on the class path. "capture://video" opens a plain
 * camera stand-in whose scene is the image file that the system property camera.image names;
 * with no file set there is no camera and createPlayer throws MediaException.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

public final class Manager
{
    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        String scene = System.getProperty("camera.image");
        if(!"capture://video".equals(locator) || scene == null || scene.length() == 0)
            throw new MediaException("no camera");
        return new Camera(new File(scene));
    }

    /**
     * A camera that films one still image: the snapshot is the file's bytes, the source size the
     * image's size. realize fails when the file is not an image.
     */
    private static final class Camera implements Player, VideoControl
    {
        Camera(File sceneIN)
        {
            scene = sceneIN;
        }

        public void realize() throws MediaException
        {
            try
            {
                BufferedImage image = ImageIO.read(scene);
                if(image == null)
                    throw new MediaException("not an image: " + scene);
                width = image.getWidth();
                height = image.getHeight();
            }
            catch(IOException e)
            {
                throw new MediaException(e.toString());
            }
            state = REALIZED;
        }

        public void prefetch() throws MediaException
        {
            if(state == UNREALIZED)
                realize();
            state = PREFETCHED;
        }

        public void start() throws MediaException
        {
            prefetch();
            state = STARTED;
            notifyListeners(PlayerListener.STARTED);
        }

        public void stop()
        {
            if(state == STARTED)
            {
                state = PREFETCHED;
                notifyListeners(PlayerListener.STOPPED);
            }
        }

        public void deallocate()
        {
            if(state > REALIZED)
                state = REALIZED;
        }

        public void close()
        {
            state = CLOSED;
            notifyListeners(PlayerListener.CLOSED);
        }

        public long setMediaTime(long time)
        {
            return 0L;
        }

        public long getMediaTime()
        {
            return TIME_UNKNOWN;
        }

        public int getState()
        {
            return state;
        }

        public long getDuration()
        {
            return TIME_UNKNOWN;
        }

        public String getContentType()
        {
            return "video";
        }

        /**
         * The count is ignored, so 0 does not throw IllegalArgumentException as JSR-135 requires.
         */
        public void setLoopCount(int count)
        {
        }

        public void addPlayerListener(PlayerListener listener)
        {
            listeners.addElement(listener);
        }

        public void removePlayerListener(PlayerListener listener)
        {
            listeners.removeElement(listener);
        }

        private void notifyListeners(String event)
        {
            for(int i = 0; i < listeners.size(); i++)
                ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, null);
        }

        public Control[] getControls()
        {
            return new Control[] { this };
        }

        public Control getControl(String type)
        {
            // Only the bare name matches here, so the fully qualified
            // "javax.microedition.media.control.VideoControl" gives null, unlike JSR-135, where
            // either form finds the control.
            return "VideoControl".equals(type) ? this : null;
        }

        public Object initDisplayMode(int mode, Object arg)
        {
            // Any mode and any argument give null without IllegalArgumentException, unlike
            // JSR-135, which checks both.
            return null;
        }

        public void setVisible(boolean visibleIN)
        {
        }

        public void setDisplayLocation(int x, int y)
        {
        }

        public void setDisplaySize(int w, int h)
        {
        }

        public int getSourceWidth()
        {
            return width;
        }

        public int getSourceHeight()
        {
            return height;
        }

        public byte[] getSnapshot(String imageType) throws MediaException
        {
            try
            {
                // The imageType is ignored and the file's own bytes come back unconverted, unlike
                // JSR-135, which encodes the snapshot in the requested format.
                FileInputStream in = new FileInputStream(scene);
                try
                {
                    byte[] bytes = new byte[(int) scene.length()];
                    int read = 0;
                    while(read < bytes.length)
                    {
                        int n = in.read(bytes, read, bytes.length - read);
                        if(n < 0)
                            break;
                        read += n;
                    }
                    return bytes;
                }
                finally
                {
                    in.close();
                }
            }
            catch(IOException e)
            {
                throw new MediaException(e.toString());
            }
        }

        private final File scene;
        private final Vector listeners = new Vector();
        private int state = UNREALIZED;
        private int width;
        private int height;
    }
}
