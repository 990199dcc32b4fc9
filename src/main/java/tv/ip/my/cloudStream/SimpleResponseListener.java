package tv.ip.my.cloudStream;

/**
 * The answer of one CloudStreamController request, on the main thread.
 */
public interface SimpleResponseListener<T> {
    void onSuccess(T result);

    void onError(CloudStreamError error);
}
