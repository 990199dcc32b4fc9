/*
 * Exposes a native file-reception library through one lazily created instance that allows at most
 * one reception session at a time. A caller gets a session from createReceptionSession, starts it
 * with startMulticast and may call verifyPendingPackets; the native side reports back through the
 * three @Keep callbacks, which forward to that session's Listener. Creation and teardown share
 * sessionLock and the receptionSession slot, so a new session can be created only after cancel has
 * cleared the slot. A finish report always leads to cancel on a separate thread.
 */
package tv.ip.irm.filetransfer;

import android.support.annotation.Keep;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileTransfer
{
    /**
     * Created on the first call to instance() and returned by every later call.
     */
    private static FileTransfer self = null;

    public interface Listener
    {
        void onProgress(float progress, boolean recovering);
        void onPacketRangeLost(long firstLost, long lastLost);
        void onFinish(boolean success);
    }

    /**
     * Held while the single-session slot is checked and filled in createReceptionSession, and
     * while cancel destroys the native session and empties the slot.
     */
    private Lock sessionLock = new ReentrantLock();

    /**
     * Handle returned by the native library, passed back to it when sessions are created and
     * destroyed.
     */
    private long irmFileTransferJni;
    private ReceptionSession receptionSession;

    public static FileTransfer instance()
    {
        if (self == null)
            self = new FileTransfer();

        return self;
    }

    /**
     * Loads the native library when the class is initialized, before the constructor's native call
     * can run.
     */
    static
    {
        System.loadLibrary("irmfiletransferjni");
    }

    private FileTransfer()
    {
        irmFileTransferJni = createIrmFileTransferJni();
    }

    /**
     * Throws while a previous session still occupies the slot; once that session's cancel has set
     * the slot to null, a new session can be created.
     */
    public ReceptionSession createReceptionSession(Listener listener) throws Exception
    {
        sessionLock.lock();

        try
        {
            if (receptionSession != null)
                throw new Exception("Only one session can exist");
            else
            {
                long sessionId = createReceptionSessionJni(irmFileTransferJni);

                receptionSession = new ReceptionSession(sessionId, listener);
            }
        }
        finally
        {
            sessionLock.unlock();
        }

        return receptionSession;
    }

    @Keep
    private void onReceptionProgress(float progress, boolean recovering)
    {
        try
        {
            receptionSession.getListener().onProgress(progress, recovering);
        }
        catch (Exception e) {}
    }

    @Keep
    private void onReceptionPacketRangeLost(long firstLost, long lastLost)
    {
        try
        {
            receptionSession.getListener().onPacketRangeLost(firstLost, lastLost);
        }
        catch (Exception e) {}
    }

    /**
     * The listener hears onFinish before the session is torn down.
     */
    @Keep
    private void onReceptionFinish(boolean success)
    {
        try
        {
            receptionSession.getListener().onFinish(success);
        }
        catch (Exception e) {}

        // The session is destroyed after every finish, successful or not, on a thread of its own
        // rather than inside this native callback.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                receptionSession.cancel();
            }
        }).start();
    }

    public native String getVersion();
    private native long createIrmFileTransferJni();

    private native long createReceptionSessionJni(long irmFileTransferJniPtr);
    private native void destroyReceptionSessionJni(long irmFileTransferJniPtr, long receptionSessionPtr);
    /**
     * Strings reach this call as UTF-8 byte arrays, and the session id stands in for the session
     * pointer.
     */
    private native boolean startMulticastReceptionJni(long receptionSessionPtr, long mediaId, byte remoteAddress[], int remotePort, byte localAddress[], int addressFamily, byte filePath[], long fileSize, int blockSize);
    private native boolean verifyPendingPacketsJni(long receptionSessionPtr);

    /**
     * Non-static inner class, so cancel works directly on the outer instance's lock, native handle
     * and session slot.
     */
    public class ReceptionSession
    {
        /**
         * Read and set under cancelLock, so only the first of several cancel calls (for example a
         * user call and the thread started by onReceptionFinish) goes on to tear down.
         */
        private boolean isCancelling = false;
        private Lock cancelLock = new ReentrantLock();
        private SessionData sessionData;
        /**
         * Native session handle from createReceptionSessionJni; cancel sets it to 0.
         */
        private long sessionId;
        private Listener listener;

        public ReceptionSession(long sessionId, Listener listener)
        {
            this.sessionId = sessionId;
            this.listener = listener;
        }

        public Listener getListener()
        {
            return listener;
        }

        public long getId()
        {
            return sessionId;
        }

        /**
         * Returns the native result. Any exception while reading sessionData or encoding its
         * strings (a null address, for example) clears the stored data and returns false without
         * reaching native code.
         */
        public boolean startMulticast(SessionData sessionData)
        {
            try
            {
                this.sessionData = sessionData;

                return startMulticastReceptionJni(sessionId, sessionData.mediaId, sessionData.remoteAddress.getBytes("UTF-8"), sessionData.port, sessionData.localAddress.getBytes("UTF-8"), sessionData.addressFamily, sessionData.file.getAbsolutePath().getBytes("UTF-8"), sessionData.fileSize, sessionData.packetSize);
            }
            catch (Exception e)
            {
                this.sessionData = null;

                return false;
            }
        }

        public boolean verifyPendingPackets()
        {
            return verifyPendingPacketsJni(sessionId);
        }

        public void cancel()
        {
            Log.i("IrmFileTransfer", "Cancelling reception session...");

            cancelLock.lock();

            // cancelLock is released before sessionLock is taken, so the two locks are never held
            // at once.
            if (isCancelling == true)
            {
                cancelLock.unlock();

                return;
            }
            else
            {
                isCancelling = true;

                cancelLock.unlock();
            }

            sessionLock.lock();

            sessionData = null;

            try
            {
                // With an id of 0 the native destroy is skipped. The thrown exception lands in the
                // empty catch, and the finally block still clears the slot and unlocks.
                if (sessionId != 0L)
                    destroyReceptionSessionJni(irmFileTransferJni, sessionId);
                else
                    throw new Exception();
            }
            catch (Exception e)
            {
            }
            finally
            {
                receptionSession = null; // <-- Clears reference to current session
                sessionId = 0L;
                listener = null;

                sessionLock.unlock();
            }
        }
    }
}
