package tv.ip.myheart;

import tv.ip.myheart.core.MyEngine;

/**
 * Transmission side of the engine: the video profile in use, and starting and stopping the
 * transmission.
 */
public class MyHeartTransmissor
{
    /**
     * A video profile of the engine, by its index.
     */
    public static class Profile
    {
        private final int index;
        private final int width;
        private final int height;
        private final int fps;

        public Profile( int index, int width, int height, int fps )
        {
            this.index = index;
            this.width = width;
            this.height = height;
            this.fps = fps;
        }

        public int getWidth()
        { return width; }

        public int getHeight()
        { return height; }

        public int getFps()
        { return fps; }

        public String getName()
        { return width + "x" + height + "@" + fps; }
    }

    private MyEngine engine;

    public MyHeartTransmissor( MyEngine engine )
    { this.engine = engine; }

    /**
     * The profile the engine transmits with now.
     */
    public Profile getCurrentProfile()
    {
        int p = engine.currentProfile();
        return new Profile( p, engine.profileVideoWidth( p ), engine.profileVideoHeight( p ), engine.profileVideoFps( p ) );
    }

    /**
     * Hands one captured camera frame (I420: the Y plane, then U and V at half width and height)
     * to the engine, which transmits it while tx runs.
     */
    public boolean onVideoCaptured( byte[] i420, int width, int height )
    { return engine.onVideoTxCaptured( i420, width, height, width, width / 2, width / 2, 0 ); }

    public void startTx()
    { engine.startTx(); }

    public void stopTx()
    { engine.stopTx(); }

    public boolean isRunningTx()
    { return engine.isRunningTx(); }
}
