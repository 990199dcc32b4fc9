package tv.ip.irm.filetransfer;

import java.io.File;

/**
 * What one reception session receives: the media id and multicast group it comes from, and the
 * file it is written to. The local address "0.0.0.0" (any interface of family 2, AF_INET) unless
 * set.
 */
public class SessionData {
    public long mediaId;
    public String protocol;
    public String remoteAddress;
    public int port;
    public String localAddress = "0.0.0.0";
    public int addressFamily = 2;
    public File file;
    public long fileSize;
    public int packetSize;
}
