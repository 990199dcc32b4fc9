package tv.ip.myheart;

/**
 * A decoded (BGRA) or encoded (H264, H265, VP9) video frame of one media id.
 */
public class VideoBucket extends MediaBucket
{
    public enum Type { BGRA, H264, H265, VP9 }

    private Type type = Type.BGRA;
    private int  nCap;              // capture index of a raw frame
    private int  nVideo;            // media id of the stream the frame belongs to
    private int  bytes_per_pixel;

    public void init( byte[] buffer, int size, int nCap, int nVideo, int bytes_per_pixel, long timestamp, long capture_time, boolean force_keyframe )
    {
        super.init( buffer, size, timestamp, capture_time, force_keyframe );
        this.nCap            = nCap;
        this.nVideo          = nVideo;
        this.bytes_per_pixel = bytes_per_pixel;
    }

    public void init( byte[] buffer, int size, int nVideo, long capture_time )
    { init( buffer, size, 0, nVideo, 0, 0, capture_time, false ); }

    public Type getType()
    { return this.type; }

    public void setType( Type type )
    { this.type = type; }

    public int getMediaId()
    { return this.nVideo; }
}
