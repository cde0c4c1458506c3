/*
 * Wraps an AnimCursor with its own origin, plus an optional image drawn under a clip set to the
 * current frame's bounds. drawFrame saves the frame rectangle in clipRect and then advances the
 * animation. update draws the image clipped to that rectangle, puts back the clip that was set
 * before, and paints the animation on top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteView
{

    public SpriteView()
    {
        originX = 0;
        originY = 0;
        animation = new AnimCursor();
        clipRect = new int[4];
    }

    public SpriteView(Sprite source, int x, int y)
    {
        originX = x;
        originY = y;
        animation = new AnimCursor(source, x, y);
        clipRect = new int[4];
    }

    public final void update()
    {
        int[] clip = {
                Settings.getClipX(), Settings.getClipY(), Settings.getClipWidth(), Settings.getClipHeight()
        };

        // Restore the previous clip after the image changed it.
        if(drawImage(Settings.graphics))
        {
        	Settings.setClip(clip[0], clip[1], clip[2], clip[3]);
        }

        animation.draw();
    }

    private boolean drawImage(Graphics graphics)
    {
        if(image == null)
            return false;

        // Only images stored with kind 2, which setImage always uses, are drawn; anchor 0 places
        // the image's top-left corner at imageParams 1 and 2.
        if(imageParams[0] == 2)
        {
            graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            graphics.drawImage((Image)image, imageParams[1], imageParams[2], 0);

            return true;
        }
        else
        {
            return false;
        }
    }

    public final void drawFrame(int delta)
    {
        int seq = animation.getSequence();
        int frame = animation.getFrame();

        if(frame >= 0 && seq >= 0)
        {
            // The subtraction turns the two end coordinates into a width and height; e.g. 10, 20,
            // 50, 60 becomes 10, 20, 40, 40.
            animation.source.getFrameRect(clipRect, seq, frame, originX, originY, 0);
            clipRect[2] -= clipRect[0];
            clipRect[3] -= clipRect[1];
        }

        // The rectangle is taken before advancing, so clipRect describes the frame that was shown
        // before this step.
        animation.advance(delta);
    }

    public final void setSequence(int seq, int plays)
    {
        animation.setSequence(seq, plays);
    }

    public final boolean isFinished()
    {
        return animation.isFinished();
    }

    public final void setSource(Sprite spriteIN)
    {
        animation.setSource(spriteIN);
    }

    public final Sprite getSource()
    {
        return animation.source;
    }

    public final void setOrigin(int x, int y)
    {
        originX = x;
        originY = y;
        animation.setOrigin(originX, originY);
    }

    public final void addTransform(int transform)
    {
        // OR adds transform bits instead of replacing them, so bits already set stay set.
        animation.transform |= transform;
    }

    public final void setImage(Image img, int x, int y)
    {
        setImageData(img, new int[] {
            2, x, y
        });
    }

    private void setImageData(Object obj, int aiData[])
    {
        image = obj;
        imageParams = new int[aiData.length];
        // Copies the parameters, so later changes to the caller's array do not affect drawing.
        System.arraycopy(aiData, 0, imageParams, 0, aiData.length);
    }

    public final int getFrameCount()
    {
        return animation.getFrameCount();
    }

    private int originX;
    private int originY;
    private AnimCursor animation;
    private int clipRect[];

    private Object image;
    private int imageParams[];
}
