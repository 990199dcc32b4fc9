// Stand-in for the native multicast file reception (library irmfiletransferjni, the natives of
// tv.ip.irm.filetransfer.FileTransfer) on the Robolectric device. There is no multicast here:
// startMulticastReceptionJni connects over plain TCP to the offered address and port, where
// RealtimeServer serves the file's packets (int index, int length, bytes; index -1 ends a pass).
// Each packet is written to the file at index * blockSize. It calls back as the library does, on
// its own thread: onReceptionProgress with the fraction of the packets handled (false during the
// pass, then true while the packets lost in it come again), onReceptionPacketRangeLost for each
// range still missing at the end of the pass and on verifyPendingPacketsJni, and
// onReceptionFinish (false when the side channel closes before the file is whole).
package tv.ip.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.ip.irm.filetransfer.FileTransfer;

@Implements(value = FileTransfer.class, isInAndroidSdk = false)
public class ShadowFileTransfer {
    @RealObject
    private FileTransfer fileTransfer;
    private final Map<Long, Reception> sessions = new HashMap<>();
    private long nextSessionId = 1;

    @Implementation
    protected String getVersion() {
        return "stand-in";
    }

    @Implementation
    protected long createIrmFileTransferJni() {
        return 1;
    }

    @Implementation
    protected synchronized long createReceptionSessionJni(long irmFileTransferJniPtr) {
        sessions.put(nextSessionId, new Reception());
        return nextSessionId++;
    }

    @Implementation
    protected void destroyReceptionSessionJni(long irmFileTransferJniPtr, long receptionSessionPtr) {
        Reception r;
        synchronized (this) {
            r = sessions.remove(receptionSessionPtr);
        }
        if (r != null)
            r.stop();
    }

    @Implementation
    protected boolean startMulticastReceptionJni(long receptionSessionPtr, long mediaId, byte[] remoteAddress,
                                                 int remotePort, byte[] localAddress, int addressFamily,
                                                 byte[] filePath, long fileSize, int blockSize) {
        Reception r = session(receptionSessionPtr);
        return r != null && r.start(new String(remoteAddress, StandardCharsets.UTF_8), remotePort,
                new File(new String(filePath, StandardCharsets.UTF_8)), fileSize, blockSize);
    }

    @Implementation
    protected boolean verifyPendingPacketsJni(long receptionSessionPtr) {
        Reception r = session(receptionSessionPtr);
        if (r == null)
            return false;
        r.reportLost();
        return true;
    }

    private synchronized Reception session(long id) {
        return sessions.get(id);
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** One reception session: the side channel, the file and the packets received. */
    private class Reception implements Runnable {
        private Socket socket;
        private RandomAccessFile file;
        private final BitSet received = new BitSet();
        private int packets;
        private int blockSize;
        private boolean recovering;
        private int lostInPass;
        private int lastPercent = -1;
        private boolean finished;
        private volatile boolean stopped;

        boolean start(String address, int port, File path, long size, int blockSize) {
            try {
                path.getParentFile().mkdirs();
                file = new RandomAccessFile(path, "rw");
                file.setLength(size);
                socket = new Socket(address, port);
            } catch (IOException e) {
                stop();
                return false;
            }
            this.blockSize = blockSize;
            packets = (int) ((size + blockSize - 1) / blockSize);
            Thread thread = new Thread(this, "file reception");
            thread.setDaemon(true);
            thread.start();
            return true;
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                byte[] buffer = new byte[blockSize];
                while (!finished) {
                    int index = in.readInt();
                    int length = in.readInt();
                    if (index < 0) {
                        endOfPass();
                        continue;
                    }
                    in.readFully(buffer, 0, length);
                    int missing;
                    synchronized (this) {
                        file.seek((long) index * blockSize);
                        file.write(buffer, 0, length);
                        received.set(index);
                        missing = packets - received.cardinality();
                    }
                    if (!recovering)
                        progress((packets - missing) / (float) packets, false);
                    else
                        progress((lostInPass - missing) / (float) lostInPass, true);
                    if (recovering && missing == 0)
                        finish(true);
                }
            } catch (IOException e) {
                if (!stopped)
                    finish(false);
            }
        }

        private void endOfPass() {
            progress(1, false);
            synchronized (this) {
                recovering = true;
                lostInPass = packets - received.cardinality();
                lastPercent = -1;
            }
            if (lostInPass == 0)
                finish(true);
            else
                reportLost();
        }

        /** Reports the fraction when its whole percent changes. */
        private void progress(float fraction, boolean recovery) {
            int percent = (int) (fraction * 100);
            if (percent == lastPercent)
                return;
            lastPercent = percent;
            ReflectionHelpers.callInstanceMethod(fileTransfer, "onReceptionProgress",
                    ClassParameter.from(float.class, fraction), ClassParameter.from(boolean.class, recovery));
        }

        void reportLost() {
            List<long[]> ranges = new ArrayList<>();
            synchronized (this) {
                int first = received.nextClearBit(0);
                while (first < packets) {
                    int end = received.nextSetBit(first);
                    end = end < 0 || end > packets ? packets : end;
                    ranges.add(new long[] {first, end - 1});
                    first = received.nextClearBit(end);
                }
            }
            for (long[] range : ranges)
                ReflectionHelpers.callInstanceMethod(fileTransfer, "onReceptionPacketRangeLost",
                        ClassParameter.from(long.class, range[0]), ClassParameter.from(long.class, range[1]));
        }

        private void finish(boolean success) {
            synchronized (this) {
                if (finished)
                    return;
                finished = true;
                closeQuietly(file);
            }
            // the Java side then destroys the session, on a thread of its own
            ReflectionHelpers.callInstanceMethod(fileTransfer, "onReceptionFinish",
                    ClassParameter.from(boolean.class, success));
        }

        void stop() {
            stopped = true;
            closeQuietly(socket);
            synchronized (this) {
                closeQuietly(file);
            }
        }
    }
}
