/*
 * End-to-end Robolectric test of FileTransferController receiving a file offered through the stub
 * RealtimeServer. The engine signs in and enters a channel, and the server offers a 10000-byte
 * file in 1000-byte packets while dropping packets 3 to 5. The listener answers onPacketRangeLost
 * by asking the same communicator to resend that range, and counts a latch down on each onFinish.
 * Two controllers run: one aimed at a closed port that has to report failure, and one at the
 * offered port that has to deliver the exact bytes.
 */
package tv.ip.my.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import tv.ip.myheart.MyHeartCom;
import tv.ip.myheart.MyHeartEngineTest;
import tv.ip.myheart.MyHeartEngineTest.Events;
import tv.ip.stubs.RealtimeServer;

@RunWith(RobolectricTestRunner.class)
public class FileTransferControllerTest {

    @Test
    public void receivesAnOfferedFileAndRecoversALostRange() throws Exception {
        byte[] content = new byte[10000];
        // Bytes run 0 to 255 and repeat, so a range written at the wrong offset would fail the
        // final compare.
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) i;
        try (RealtimeServer server = new RealtimeServer(0)) {
            Events events = new Events();
            final MyHeartCom com = MyHeartEngineTest.signIn(server, "ana", events).getComunicator();
            com.requestEnterChannel("#sala", "ana", "");
            MyHeartEngineTest.await(events, "srv_enter_channel");
            // packets 3 to 5 of 10 are lost on the way
            server.offerFile("#sala", "bia", "notas.txt", content, 1000, 3, 5);
            JSONObject offer = MyHeartEngineTest.await(events, "srv_ftp_session_start").getData();

            // Two finishes are awaited: the failed start and the real transfer.
            final CountDownLatch finished = new CountDownLatch(2);
            final List<Boolean> outcomes = new CopyOnWriteArrayList<>();
            final AtomicReference<File> received = new AtomicReference<>();
            final List<String> lost = new CopyOnWriteArrayList<>();
            FileTransferController.FileTransferListener listener = new FileTransferController.FileTransferListener() {
                @Override
                public void onProgress(int percent, boolean recovering, String fileName) {
                }

                @Override
                public void onFinish(boolean success, File destFile) {
                    outcomes.add(success);
                    if (success)
                        received.set(destFile);
                    finished.countDown();
                }

                @Override
                public void onPacketRangeLost(int mediaId, int start, int end) {
                    lost.add(start + "-" + end);
                    // The resend request goes through the signed-in communicator, and the server
                    // answers it with the missing packets.
                    com.requestFileTransferPkts(start, end, mediaId);
                }
            };
            // a reception that cannot start (nothing answers at that port) is told as a failure and
            // leaves no session behind
            int closed;
            // Binding and then closing a socket yields a port on which nothing listens.
            try (ServerSocket socket = new ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            new FileTransferController(listener).start(offer.getInt("media_id"), "#sala", "bia", offer.getString("file_info"), true,
                    offer.getString("address"), closed);
            new FileTransferController(listener).start(offer.getInt("media_id"), "#sala", "bia", offer.getString("file_info"), true,
                    offer.getString("address"), offer.getInt("port"));

            assertTrue(finished.await(5, TimeUnit.SECONDS));
            // The failed start reports first and the real transfer succeeds second.
            assertEquals("[false, true]", outcomes.toString());
            // Exactly one lost range is reported, 3 to 5, which shows the gap was detected once
            // and recovered.
            assertEquals("[3-5]", lost.toString());
            assertEquals("notas.txt", received.get().getName());
            // After recovery the saved file matches the original byte for byte.
            assertArrayEquals(content, Files.readAllBytes(received.get().toPath()));
        }
    }
}
