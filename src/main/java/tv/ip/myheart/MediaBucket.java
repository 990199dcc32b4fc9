/*
 * Holds one frame's bytes with its two times and a keyframe flag. init fills every field at once,
 * and free clears them all so the same holder can be filled again.
 */
package tv.ip.myheart;

/**
 * A media frame as the engine hands it over: the bytes and their capture times.
 */
public class MediaBucket
{
    protected byte[]  buffer;
    /**
     * Kept apart from buffer.length; getSize is how readers learn the frame's length.
     */
    protected int     size;
    protected long    timestamp;
    protected long    capture_time;
    protected boolean force_keyframe;

    public void init( byte[] buffer, int size, long timestamp, long capture_time, boolean force_keyframe )
    {
        this.buffer         = buffer;
        this.size           = size;
        this.timestamp      = timestamp;
        this.capture_time   = capture_time;
        this.force_keyframe = force_keyframe;
    }

    public void free()
    {
        // Drops only the reference to the array without clearing its bytes, so any other holder of
        // the array keeps its contents.
        this.buffer         = null;
        this.size           = 0;
        this.timestamp      = 0;
        this.capture_time   = 0;
        this.force_keyframe = false;
    }

    public byte[] getBuffer()
    { return this.buffer; }

    public int getSize()
    { return this.size; }

    public long getTimestamp()
    { return this.timestamp; }

    public void setTimestamp( long timestamp )
    { this.timestamp = timestamp; }
}
