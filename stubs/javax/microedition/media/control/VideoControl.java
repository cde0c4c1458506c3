/*
 * Stand-in for the JSR-135 VideoControl interface, which MicroEmulator does not ship: only the
 * members that VideoCapture calls. The camera stand-in in Manager implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control
{
    public static final int USE_DIRECT_VIDEO = 1;

    public Object initDisplayMode(int mode, Object arg);

    public void setVisible(boolean visible);

    public void setDisplayLocation(int x, int y);

    public void setDisplaySize(int width, int height) throws MediaException;

    public int getSourceWidth();

    public int getSourceHeight();

    public byte[] getSnapshot(String imageType) throws MediaException;
}
