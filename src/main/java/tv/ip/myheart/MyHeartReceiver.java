package tv.ip.myheart;

import tv.ip.myheart.core.MyEngine;

/**
 * Reception side of the engine: realtime and jitter modes of what is received.
 */
public class MyHeartReceiver
{
    private MyEngine engine;

    public MyHeartReceiver( MyEngine engine )
    { this.engine = engine; }
}
