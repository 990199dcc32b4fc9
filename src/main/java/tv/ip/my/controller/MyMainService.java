/*
 * Keeps the app's process alive as a bindable, startable service. On creation it cancels the
 * transmission notification. On Android O and later, each start turns it into a foreground service
 * under that same notification id. When the user removes the app's task it tells the engine to
 * terminate. Bound clients receive a binder whose getService hands back this running instance.
 */
package tv.ip.my.controller;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import tv.ip.my.util.Logger;

public class MyMainService extends Service {
	// this is the object that receives interactions from clients.
	private final IBinder mBinder = new MainServiceBinder();
	private PendingIntent alarmIntent;
	private AlarmManager alarmMgr;

	@Override
	public void onCreate() {
		Logger.log("DESTROYLOG", "MyMainService onCreate");
		super.onCreate();
		// cancel notification immediately
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The id is the ordinal of the TRANSMISSION enum entry, the same id startForeground uses
		// below, so both refer to one notification slot.
		nm.cancel(AppController.NotificationId.TRANSMISSION.ordinal());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.log("DESTROYLOG", "MyMainService onStarCommand(): Received id " + startId + ": " + intent);
		// The start mode chosen by the base class is returned unchanged.
		int ret = super.onStartCommand(intent, flags, startId);
		Logger.log("DESTROYLOG", "MyMainService onStarCommand(): ret " + ret);
		// From Android O a started service must enter the foreground promptly, and the main
		// notification is posted under the TRANSMISSION id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(AppController.NotificationId.TRANSMISSION.ordinal(), AppController.getMainNotification(this));
		}
		return ret;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Logger.log("DESTROYLOG", "MyMainService onTaskRemoved(): rootIntent " + rootIntent);
		// Removing the app from the recent tasks ends the engine here, since the service itself
		// may outlive its task.
		AppController.getInstance().terminateEngine(true);
	}

	@Override
	public void onDestroy() {
		Logger.log("DESTROYLOG", "MyMainService onDestroy");
		super.onDestroy();
	}

	@Override
	public @Nullable IBinder onBind(Intent intent) {
		Logger.log("DESTROYLOG", "MyMainService onBind");
		// Every bind gets the same binder instance, created with the service.
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.log("DESTROYLOG", "MyMainService onUnbind");
		return super.onUnbind(intent);
	}

	/**
	 * Class used for the client Binder.
	 */
	public class MainServiceBinder extends Binder {
		public MyMainService getService() {

			Logger.log("DESTROYLOG", "MyMainService MainServiceBinder getService()");
			// Return this instance so clients can call public methods
			return MyMainService.this;
		}
	}
}
