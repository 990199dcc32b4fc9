/*
 * Receives one file over multicast into the public Downloads folder through a FileTransfer
 * reception session. It reports progress, lost packet ranges and the end to a
 * FileTransferListener. start parses the file info, checks the name, builds SessionData and starts
 * the session; this object is the session's FileTransfer.Listener, so its callbacks arrive in the
 * three methods at the end. Only one session exists at a time. finish cancels it, deletes the file
 * and drops the listener, after which callbacks reach no one.
 */
package tv.ip.my.controller;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import tv.ip.irm.filetransfer.FileTransfer;
import tv.ip.irm.filetransfer.SessionData;

public class FileTransferController implements FileTransfer.Listener {

	/**
	 * The callbacks this controller makes to the screen that shows a transfer.
	 */
	public interface FileTransferListener {
		public void onProgress(int percent, boolean recovering, String fileName);
		public void onFinish(boolean success, File destFile);
		public void onPacketRangeLost(int mediaId, int start, int end);
	}

	private FileTransferListener listener = null;

	public FileTransferController(FileTransferListener listener)
	{
        Log.d("FTPLOG", "FileTransferController");
		this.listener = listener;
	}

	private FileTransfer.ReceptionSession receptionSession;
	private SessionData sessionData;
    private boolean isRecovering = false;
    private int lastProgress = 0;

	/**
	 * Returns at once while a session exists, so a second transfer needs finish first. Parsing
	 * runs before the try: a fileInfo with fewer than three parts, or non-numeric sizes, throws to
	 * the caller without notifying the listener.
	 */
	public void start(int mediaId, String channel, String user, String fileInfo, boolean mcast, String url, int port)
	{
        Log.d("FTPLOG", "start");
		if (receptionSession != null)
			return;

        isRecovering = false;

		// "<file_name>:<file_size>:<chunk_size>"
		String[] arr = fileInfo.split(":");
		String file_name = arr[0];
		long file_size = Long.parseLong(arr[1]);
		int packet_size = Integer.parseInt(arr[2]);

		try {
			sessionData = new SessionData();
			sessionData.mediaId = mediaId;
			sessionData.protocol = "MCAST";
			sessionData.remoteAddress = url;
			sessionData.port = port;

			// Uses the shared public Downloads directory of external storage.
			String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			File downloadFile = new File(filePath, file_name);
			// Rejects names that resolve outside Downloads, such as "../x". The catch below then
			// tells the listener that the transfer failed.
			if (!isInsideDirectory(new File(filePath), downloadFile))
				throw new IllegalArgumentException("invalid file name");
			sessionData.file = downloadFile;
			sessionData.fileSize = file_size;
			sessionData.packetSize = packet_size;

            Log.d("FTPLOG", "start: createReceptionSession");

			// Passing this makes the session call back into onProgress, onPacketRangeLost and
			// onFinish below.
			receptionSession = FileTransfer.instance().createReceptionSession(this);

            Log.d("FTPLOG", "start: startMulticast");

			if (!receptionSession.startMulticast(sessionData))
				throw new Exception("multicast reception did not start");

            Log.d("FTPLOG", "start: end");

		} catch( Exception ex) {
			// A failed start is told as a failed transfer, and its session is destroyed so that a
			// later start can create one.
			if (receptionSession != null)
				receptionSession.cancel();
			receptionSession = null;
			if (listener != null)
				listener.onFinish(false, new File(file_name));
		}
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. The added separator stops a sibling
	 * such as Download2/x from matching a Download prefix. An IOException from canonicalization
	 * reaches start's catch.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
	}

	/**
	 * Does nothing when no session is running.
	 */
	public void verifyPendingPackets()
	{
        Log.d("FTPLOG", "verifyPendingPackets");
		if (receptionSession == null)
			return;

		receptionSession.verifyPendingPackets();
	}

	/**
	 * Deletes the file at sessionData.file whether or not the transfer completed, so a received
	 * file must be moved or copied before this is called.
	 */
	public void finish()
	{
        Log.d("FTPLOG", "finish");
		if (receptionSession != null) {
			receptionSession.cancel();
		}
		if (sessionData != null && sessionData.file != null) {
			try {
				sessionData.file.delete();
			} catch (Exception ex) {}
		}
		sessionData = null;
		receptionSession = null;
		listener = null;
	}



	/**
	 * Handles two phases. For example, 0.5 reports 50 and sets lastProgress to 50. Then 1.0 marks
	 * recovering, resets lastProgress to 0 and reports 100, which sets lastProgress back to 100.
	 * Recovering reports below 100 are then suppressed because prog is not above lastProgress.
	 */
	@Override
	public void onProgress(float progress, boolean recovering) {

        boolean notify = true;

        if (isRecovering && !recovering && progress >= 1) {
            // progress may reach 100% in the first phase while packets are still pending;
            // it then restarts from 0% while recovering them
            Log.d("FTPLOG", "onProgress: if (this.isRecovering && !isRecovering && progress >= 1)");
            notify = false;
        }

        if (progress >= 1) {
            // phase 1 complete, switching to recovering phase
            isRecovering = true;
            lastProgress = 0;
        }
        else if (!recovering && isRecovering) {
            // phase 2 complete
            lastProgress = 0;
            isRecovering = false;
        }

        // The cast truncates, so 0.999 becomes 99; only progress of 1 or more gives 100.
        int prog = (int)(100 * progress);

        if (notify) {
            // prevent progress regression
            if (prog <= lastProgress) {
                Log.d("FTPLOG", "onProgress: if (prog <= lastProgress)");
                notify = false;
            }
            else
                lastProgress = prog;
        }

        Log.d("FTPLOG", "onProgress: this.isRecovering: " + isRecovering + " - isRecovering: " + recovering + " - progress: " + progress + " - lastProgress: " + lastProgress + " - prog: " + prog + " - notify: " + notify);

        if (notify && listener != null) {
            // Reports only the file name, not its full path.
            listener.onProgress(prog, recovering, sessionData.file.getName());
        }
	}

	@Override
	public void onPacketRangeLost(long start, long end) {
        Log.d("FTPLOG", "onPacketRangeLost: firstIndex: " + start + " - lastIndex: " + end);
		if (listener != null)
			listener.onPacketRangeLost((int)sessionData.mediaId, (int)start, (int)end);
	}

	@Override
	public void onFinish(boolean success) {
        Log.d("FTPLOG", "onFinish: success: " + success);
        if (listener != null)
            listener.onFinish(success, sessionData.file);
	}

}
