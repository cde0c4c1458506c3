/**
 * Steps through the frames of one sequence of a Sprite as time passes and paints the current frame
 * at an origin with a transform. setSource or setSequence picks the sequence. advance adds elapsed
 * time and moves the frame forward, going back to frame 0 while loops remain. draw paints through
 * Settings.graphics. A negative sequence means nothing is selected: draw does nothing, advance
 * returns at once and isFinished reports true.
 */
final class AnimCursor
{
    private void reset()
    {
        originX = 0;
        originY = 0;
        // Sequence -1 and finished set to true keep a fresh cursor idle until setSequence is
        // called.
        sequence = -1;
        frame = 0;
        source = null;
        transform = 0;
        elapsed = 0;
        loopsLeft = 1;
        finished = true;
    }

    final void setOrigin(int x, int y)
    {
        originX = x;
        originY = y;
    }

    final void setSource(Sprite spriteIN)
    {
        source = spriteIN;
        // Clears the selection: sequence becomes -1, so nothing is drawn until a new sequence is
        // set.
        setSequence(-1, -1);
    }

    /**
     * Calling again with the same sequence while it is still running does not restart it. plays is
     * the play count: 1 plays once, and plays <= 0 leaves loopsLeft negative, which loops forever.
     */
    final void setSequence(int seq, int plays)
    {
        if(finished || seq != sequence)
        {
            sequence = seq;
            wrapFrame(0);
            loopsLeft = plays - 1;
            finished = false;
        }
    }

    final int getSequence()
    {
        return sequence;
    }

    private int wrapFrame(int index)
    {
        if(sequence < 0)
            return -1;
        int count = getFrameCount();
        // Subtracts whole frame counts from index; setSequence passes 0, which is kept as it is.
        for(; index > count; index -= count);
        frame = index;
        elapsed = 0;
        return index;
    }

    final int getFrame()
    {
        return frame;
    }

    final void setTransform(int index)
    {
        // Values 1 and 2 swap, as do 4 and 5 and 6 and 7; 0 and 3 keep their value, and any other
        // value leaves transform unchanged.
        switch(index)
        {
        case 0:
            transform = 0;
            break;

        case 1:
            transform = 2;
            break;

        case 2:
            transform = 1;
            break;

        case 3:
            transform = 3;
            break;

        case 4:
            transform = 5;
            break;

        case 5:
            transform = 4;
            break;

        case 6:
            transform = 7;
            break;

        case 7:
            transform = 6;
            break;
        }
    }

    final int getFrameCount()
    {
        if(sequence >= 0)
            return source.getFrameCount(sequence);
        else
            return -1;
    }

    final int getFrameDuration()
    {
        if(sequence >= 0)
            return source.getFrameDuration(sequence, frame);
        else
            return 0;
    }

    final boolean isFinished()
    {
        if(sequence < 0)
            return true;
        if(loopsLeft < 0)
            return false;
        else
            return finished;
    }

    final void draw()
    {
        if(sequence < 0)
        {
            return;
        } else
        {
            source.paintFrame(Settings.graphics, sequence, frame, originX, originY, transform, 0, 0);
            return;
        }
    }

    final void advance(int delta)
    {
        if(finished || sequence < 0)
        {
            return;
        }
        // elapsed keeps the time left over, so a delta longer than one frame steps several frames
        // in one call; e.g. durations of 100 and a delta of 250 advance two frames and leave
        // elapsed at 50.
        for(int j = elapsed += delta; j >= getFrameDuration(); j = elapsed)
        {
            elapsed -= getFrameDuration();
            if(frame < source.getFrameCount(sequence) - 1)
            {
                frame++;
                continue;
            }
            // With loopsLeft at 0 the cursor stops on the last frame; a negative count never
            // reaches 0 here, so the sequence repeats without end.
            if(loopsLeft == 0)
            {
                finished = true;
                return;
            }
            if(loopsLeft > 0)
                loopsLeft--;
            frame = 0;
        }

    }

    AnimCursor()
    {
        reset();
    }

    AnimCursor(Sprite spriteIN, int x, int y)
    {
        reset();
        originX = x;
        originY = y;
        setSource(spriteIN);
    }

    int originX;
    int originY;
    private int sequence;
    private int frame;
    Sprite source;
    int transform;
    public int elapsed;
    private int loopsLeft;
    private boolean finished;
}
