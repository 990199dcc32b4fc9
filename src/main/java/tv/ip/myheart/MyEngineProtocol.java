/*
 * Lists the engine protocols; fromInt maps an integer to the constant at that ordinal and falls
 * back to MY_ENGINE_PROTOCOL_NONE for any value out of range.
 */
package tv.ip.myheart;

public enum MyEngineProtocol
{
    MY_ENGINE_PROTOCOL_NONE,
    MY_ENGINE_PROTOCOL_IRMMOBILE,
    MY_ENGINE_PROTOCOL_MOBILEBOX;

    static public MyEngineProtocol fromInt(int e)
    {
        for (MyEngineProtocol te : MyEngineProtocol.values())
        {
            if (e == te.ordinal())
                return te;
        }
        return MyEngineProtocol.MY_ENGINE_PROTOCOL_NONE;
    }
}
