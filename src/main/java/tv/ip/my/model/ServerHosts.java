/*
 * A mutable holder of four connection settings with a getter and setter for each. The copy
 * constructor gives a separate instance, so setters called on the copy leave the source unchanged.
 */
package tv.ip.my.model;

/**
 * The hosts of one set of servers: the realtime (IRM) server and its port, the API (MAS) server
 * and the static-content server.
 */
public class ServerHosts {
    private String irmHost;
    private int irmPort;
    private String masHost;
    private String contentHost;

    /**
     * Stores the values as given, with no checks, so a null host or any port number is accepted.
     */
    public ServerHosts(String irmHost, int irmPort, String masHost, String contentHost) {
        this.irmHost = irmHost;
        this.irmPort = irmPort;
        this.masHost = masHost;
        this.contentHost = contentHost;
    }

    /**
     * Copies field by field through the four-argument constructor; a null argument throws
     * NullPointerException.
     */
    public ServerHosts(ServerHosts other) {
        this(other.irmHost, other.irmPort, other.masHost, other.contentHost);
    }

    public String getIrmHost() {
        return irmHost;
    }

    public void setIrmHost(String irmHost) {
        this.irmHost = irmHost;
    }

    public int getIrmPort() {
        return irmPort;
    }

    public void setIrmPort(int irmPort) {
        this.irmPort = irmPort;
    }

    public String getMasHost() {
        return masHost;
    }

    public void setMasHost(String masHost) {
        this.masHost = masHost;
    }

    public String getContentHost() {
        return contentHost;
    }

    public void setContentHost(String contentHost) {
        this.contentHost = contentHost;
    }
}
