package tv.ip.my.cloudStream;

/**
 * Told the answer to one CloudStreamRequest.
 */
public interface CloudStreamResponseListener {
}
