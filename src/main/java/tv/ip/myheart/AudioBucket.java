/*
 * Wraps one chunk of PCM audio in the MediaBucket base and adds its channel count, sample rate and
 * bytes per sample. Samples arrive either as bytes, which are stored as given, or as 16-bit
 * shorts, which are packed into a new little-endian byte array before they reach the base init.
 * getShortBuffer unpacks the stored bytes back into shorts in the same byte order. free runs
 * super.free and then zeroes the three audio fields.
 */
package tv.ip.myheart;

public class AudioBucket extends MediaBucket
{

    //-----------------------------------------------------------------------///
    // MEMBERS
    //-----------------------------------------------------------------------///

    private int     channels;           // number of channels
    private int     sample_rate;        // number of samples per channel per second
    private int     bytes_per_sample;   // number of bytes per sample


    //-----------------------------------------------------------------------///
    // METHODS
    //-----------------------------------------------------------------------///

    public void init(byte[] buffer, int size, int channels, int sample_rate, int bytes_per_sample, long timestamp, long capture_time, boolean force_keyframe)
    {
        super.init(buffer, size, timestamp, capture_time, force_keyframe);
        this.channels           = channels;
        this.sample_rate        = sample_rate;
        this.bytes_per_sample   = bytes_per_sample;
    }

    /**
     * The size argument is passed to super.init but then replaced: size becomes this.buffer's byte
     * length (twice the short count), or 0 when this.buffer is null.
     */
    public void init(short[] buffer, int size, int channels, int sample_rate, int bytes_per_sample, long timestamp, long capture_time, boolean force_keyframe )
    {
        super.init( short2byte( buffer ), size, timestamp, capture_time, force_keyframe );
        if( this.buffer != null )
            this.size = this.buffer.length;
        else
            this.size = 0;
        this.channels           = channels;
        this.sample_rate        = sample_rate;
        this.bytes_per_sample   = bytes_per_sample;
    }

    @Override
    public void free()
    {
        super.free();
        this.channels           = 0;
        this.sample_rate        = 0;
        this.bytes_per_sample   = 0;
    }

    public short[] getShortBuffer()
    { return byte2short( this.buffer, true ); }

    /**
     * Counts 16-bit samples as half the byte size, matching how getShortBuffer pairs the bytes.
     */
    public int getShortSize()
    { return this.size/2; }

    public int getChannels()
    { return this.channels; }

    public int getSampleRate()
    { return this.sample_rate; }

    public int getBytesPerSample()
    { return this.bytes_per_sample; }

    //-----------------------------------------------------------------------///
    // PRIVATE
    //-----------------------------------------------------------------------///

    private byte[] short2byte(short [] buffer)
    {
        // The low byte goes first, so the short 0x1234 yields bytes 0x34, 0x12, and -2 (0xFFFE)
        // yields 0xFE, 0xFF. The caller's array is zeroed entry by entry as it is copied.
        byte [] buf = new byte[buffer.length*2];
        byte msb;
        byte lsb;

        for ( int i = 0; i < buffer.length; i++ ) {
            lsb = (byte)(buffer[i] & 0x00ff);
            msb = (byte)(buffer[i] >> 8);
            buf[i*2] = lsb;
            buf[i*2+1] = msb;
            buffer[i] = 0;
        }

        return buf;
    }

    /**
     * A trailing odd byte is dropped by the halved length. The little-endian branch masks both
     * bytes with 0xff, so bytes 0xFE, 0xFF combine to 0xFFFE, which the short cast turns back into
     * -2. The big-endian branch relies on sign extension of the first byte instead.
     */
    private short[] byte2short( byte[] buffer, boolean littleEndian )
    {
        short[] result = new short[buffer.length / 2];
        if ( !littleEndian )
        {
            for ( int i = 0, j = 0; i < result.length; i++, j+=2 ) {
                result[i] = (short)( (buffer[j] << 8 ) + (buffer[j+1] & 0xff));
            }
        }
        else
        {
            for ( int i = 0; i < result.length; i++ ) {
                result[i] = (short)( ((buffer[i*2+1] & 0xff) << 8) + ((buffer[i*2]& 0xff) << 0) );
            }
        }

        return result;
    }
}
