/*
 * Decides whether traffic uses sponsored (zero-rated) server hosts or the default ones, based on
 * the current mobile network and settings fetched for its MCC and MNC. MobileNetworkManager
 * supplies the connection and reports changes. On start, and whenever the MCC or MNC changes,
 * settings are requested through the services controller while a 5-second retry is kept posted on
 * the main looper until a reply is applied. setZeroRatingData stores the enabled channels, feature
 * flags and sponsored hosts, then posts updateConnection to the delegate. initialize must run
 * before start and the routing getters, since it sets currentConnection.
 */
package tv.ip.my.controller;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ip.my.model.MobileNetworkInfo;
import tv.ip.my.model.ServerHosts;
import tv.ip.my.util.NotificationParams;
import tv.ip.permission.Permission;

public class SponsorController implements MobileNetworkManager.MobileNetworkEvents {
	private static final String TAG = "SponsorController";
	/**
	 * Null until initialize; replaced in onNetworkChanged whenever a different connection arrives.
	 */
	private MobileNetworkInfo currentConnection;
	private MobileNetworkManager mobileNetworkManager;
	private Context mContext;
	private SponsorEvents mDelegate;
	private ServerHosts defaultServerHosts;
	/**
	 * Changed only through the setCurrent methods; no routing getter reads it.
	 */
	private ServerHosts currentServerHosts;
	/**
	 * Null when the last reply lacked a host or after an operator change, and null makes every
	 * routing getter fall back to the defaults.
	 */
	private ServerHosts sponsoredServerHosts;
	private Set<String> channelsEnabled;
	private boolean isCallEnabled = false;
	private boolean isVideocallEnabled = false;
	private boolean isChannelAttachmentEnabled = true;
	private boolean isChatAndControlEnabled = false;
	private boolean isAttachmentEnabled = false;
	private String operatorName = "";
	private ResponseListener responseListener;
	private Handler getSponsorSettingsHandler;
	private Runnable getSponsorSettingsRunnable;
	/**
	 * Set when on Lollipop MR1 or later and READ_PHONE_STATE is not granted; it is only reported
	 * through initWithoutPermission().
	 */
	private boolean initWithoutPermission = false;
	private boolean initialized = false;
	@SuppressWarnings("SameParameterValue")
	public SponsorController(final Context context, final SponsorEvents callbacks) {
		Log.d(TAG, "SponsorController constructor");
		mContext = context;
		mDelegate = callbacks;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1 && !Permission.hasPermission(mContext, Manifest.permission.READ_PHONE_STATE)) {
			initWithoutPermission = true;
		}
		mobileNetworkManager = new MobileNetworkManager(mContext, this);
		channelsEnabled = new HashSet<>();
		defaultServerHosts = mDelegate.getDefaultServerHosts();
		currentServerHosts = new ServerHosts(defaultServerHosts);

		// A reply is applied and the pending retry cancelled only after "body" parses and
		// setZeroRatingData returns. On error nothing is cancelled, so the request repeats every 5
		// seconds.
		responseListener = new ResponseListener() {
			@Override
			public void onSuccess(Object response, NotificationParams.NotificationType notificationType) throws JSONException {
				JSONObject jo = (JSONObject)response;
				JSONObject body = jo.getJSONObject("body");
				setZeroRatingData(body);
				getSponsorSettingsHandler.removeCallbacks(getSponsorSettingsRunnable);
			}
			@Override
			public void onError(@Nullable ResponseError error, @Nullable Object response, NotificationParams.NotificationType notificationType) {
				if (AppController.DEBUG) {
					Log.e("SPONSORLOG", "SponsorController::getSponsorSettings->onError");
				}
				if (AppController.DEBUG) {
					try {
						Log.e(TAG, "getSponsorSettings: onError: " + ((JSONObject) response).toString());
					} catch (Exception e) {
						// silent exception
					}
				}
			}
		};

		// Retries and delegate notifications run on the main thread.
		getSponsorSettingsHandler = new Handler(mContext.getMainLooper());
		getSponsorSettingsRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Removing before re-posting keeps at most one retry queued. If start and
					// onNetworkChanged each queued one, the first to run drops the other.
					getSponsorSettingsHandler.removeCallbacks(getSponsorSettingsRunnable);
					if (AppController.DEBUG) {
						Log.d("SPONSORLOG", "SponsorController::SponsorSettingsRunnable.run");
					}
					getSponsorSettingsHandler.postDelayed(getSponsorSettingsRunnable, 5000);
					// currentConnection is read at run time, so a retry after a network change
					// asks for the new operator.
					AppController.getInstance().getMyServicesController().getSponsorSettings(currentConnection.getMcc(), currentConnection.getMnc(), responseListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	/**
	 * Repeated calls do nothing until terminate clears the flag. Each real run re-reads the
	 * delegate's defaults, discarding changes made through the setDefault methods.
	 */
	public void initialize() {
		if (initialized) {
			if (AppController.DEBUG) {
				Log.d("SPONSORLOG", "SponsorController already initialized");
			}
			return;
		}
		if (AppController.DEBUG) {
			Log.d("SPONSORLOG", "SponsorController.initialize");
		}
		defaultServerHosts = mDelegate.getDefaultServerHosts();
		currentServerHosts = new ServerHosts(defaultServerHosts);
		currentConnection = mobileNetworkManager.initialize();
		initialized = true;
	}

	public void start() {
		if (AppController.DEBUG) {
			Log.d("SPONSORLOG", "SponsorController.start");
		}
		// start get settings
		getSponsorSettingsHandler.postDelayed(getSponsorSettingsRunnable, 5000);
		// The retry is queued before the first request so that a lost or failed reply is repeated.
		// Requires initialize to have set currentConnection.
		AppController.getInstance().getMyServicesController().getSponsorSettings(currentConnection.getMcc(), currentConnection.getMnc(), responseListener);
	}

	public void terminate() {
		if (AppController.DEBUG) {
			Log.d("SPONSORLOG", "SponsorController.terminate");
		}
		// Clearing the flag lets a later initialize run again and re-read defaults and connection.
		mobileNetworkManager.terminate();
		// start() posts the retry again.
		getSponsorSettingsHandler.removeCallbacks(getSponsorSettingsRunnable);
		initialized = false;
	}

	/**
	 * A null reply is ignored. Missing keys fall back to false for the flags, "" for provider and
	 * 0 for irm_port. For example, a reply with irm_server and mas_server but no static_content
	 * leaves the sponsored hosts null, so every request routes to the defaults even with flags
	 * set.
	 */
	public void setZeroRatingData(JSONObject zeroRatingData) {
		if (zeroRatingData == null) return;

		if (AppController.DEBUG) {
			Log.e("SPONSORLOG", "SponsorController::getSponsorSettings->onSuccess " + zeroRatingData.toString());
		}
		// Each response replaces the channels of the last, as it does the flags below.
		channelsEnabled.clear();
		JSONArray channels = zeroRatingData.optJSONArray("channels");
		if (channels != null) {
			for (int i = 0; i < channels.length(); i++) {
				String channel = channels.optString(i);
				// optString gives "" for a missing entry, and empty names are skipped.
				if (!channel.isEmpty()) {
					channelsEnabled.add(channel);
				}
			}
		}
		isCallEnabled = zeroRatingData.optBoolean("audio");
		isVideocallEnabled = zeroRatingData.optBoolean("video");
		isAttachmentEnabled = zeroRatingData.optBoolean("attach");
		// Forced true on every reply, so per-channel attachment sponsoring depends only on the
		// channel being listed.
		isChannelAttachmentEnabled = true;
		isChatAndControlEnabled = zeroRatingData.optBoolean("other");
		operatorName = zeroRatingData.optString("provider", "");
		final String irmServer = zeroRatingData.optString("irm_server", null);
		final int irmPort = zeroRatingData.optInt("irm_port", 0);
		final String masServer = zeroRatingData.optString("mas_server", null);
		final String contentServer = zeroRatingData.optString("static_content", null);
		if (irmServer == null || masServer == null || contentServer == null) {
			sponsoredServerHosts = null;
		} else {
			sponsoredServerHosts = new ServerHosts(irmServer, irmPort, masServer, contentServer);
		}

		// Posted rather than called, so the delegate runs on the main thread after this method
		// returns, and its exceptions are only printed.
		final Handler h = new Handler(mContext.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				try {
					mDelegate.updateConnection();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public int getMcc() {
		return currentConnection.getMcc();
	}

	public int getMnc() {
		return currentConnection.getMnc();
	}

	/**
	 * For calls the channel name is ignored and only the "audio" flag decides.
	 */
	public boolean isChannelEnabled(String channel, boolean isCall) {
		if (isCall) {
			return isCallEnabled;
		} else {
			return isChannelEnabled(channel);
		}
	}

	/**
	 * Exact, case-sensitive match against the last reply's list; empty until a reply is applied.
	 */
	public boolean isChannelEnabled(String channel) {
		if (channelsEnabled.contains(channel)) {
			return true;
		}
		return false;
	}

	public String getMasServer(boolean chatAndControl, boolean attachment, String channel, boolean isVideocall) {
		if (httpServerSponsorEnabled(chatAndControl, attachment, channel, isVideocall)) {
			return sponsoredServerHosts.getMasHost();
		}
		return defaultServerHosts.getMasHost();
	}

	/**
	 * Sponsoring needs a mobile connection and complete sponsored hosts. Without a channel the
	 * "other" flag decides. Example: channel "x", isCall true, isVideocall false and the "video"
	 * flag false gives sponsor false even when "audio" is on, so the default host is returned. The
	 * outcome is also written to isZeroRating for the caller.
	 */
	public String getIrmServer(String channel, boolean isCall, boolean isVideocall, AtomicBoolean isZeroRating) {
		boolean sponsor = false;
		if (currentConnection.isMobile() && sponsoredServerHosts != null) {
			if (channel != null) {
				sponsor = isChannelEnabled(channel, isCall);
				if (isCall && !isVideocall && !isVideocallEnabled) {
					// if is an channel call but not videocall (channels does not allow videocalls) and videocalls is not sponsored
					sponsor = false;
				}
			} else {
				sponsor = isChatAndControlEnabled;
			}
		}
		isZeroRating.set(sponsor);
		if (sponsor) {
			return sponsoredServerHosts.getIrmHost();
		}
		return defaultServerHosts.getIrmHost();
	}

	/**
	 * Same decision as getIrmServer, so for identical arguments host and port come from the same
	 * set.
	 */
	public int getIrmServerPort(String channel, boolean isCall, boolean isVideocall, AtomicBoolean isZeroRating) {
		boolean sponsor = false;
		if (currentConnection.isMobile() && sponsoredServerHosts != null) {
			if (channel != null) {
				sponsor = isChannelEnabled(channel, isCall);
				if (isCall && !isVideocall && !isVideocallEnabled) {
					// if is an channel call but not videocall (channels does not allow videocalls) and videocalls is not sponsored
					sponsor = false;
				}
			} else {
				sponsor = isChatAndControlEnabled;
			}
		}
		isZeroRating.set(sponsor);
		if (sponsor) {
			return sponsoredServerHosts.getIrmPort();
		}
		return defaultServerHosts.getIrmPort();
	}

	/**
	 * Every occurrence of the default content host in url is swapped for the sponsored one;
	 * otherwise url is returned unchanged.
	 */
	public String replaceStorageServerUrl(String url, boolean chatAndControl, boolean attachment, String channel, boolean isVideocall) {
		if (httpServerSponsorEnabled(chatAndControl, attachment, channel, isVideocall)) {
			return url.replace(defaultServerHosts.getContentHost(), sponsoredServerHosts.getContentHost());
		}
		return url;
	}


	public String getStorageServer(boolean chatAndControl, boolean attachment, String channel, boolean isVideocall) {
		if (httpServerSponsorEnabled(chatAndControl, attachment, channel, isVideocall)) {
			return sponsoredServerHosts.getContentHost();
		}
		return defaultServerHosts.getContentHost();
	}

	/**
	 * For a channel, isVideocall is passed as the isCall argument, so when it is true the "audio"
	 * flag decides channel eligibility instead of the list. A named channel that is not enabled is
	 * never sponsored: channel "news" missing from the list with chatAndControl and "other" both
	 * true still returns false.
	 */
	private boolean httpServerSponsorEnabled(boolean chatAndControl, boolean attachment, String channel, boolean isVideocall) {
		if (currentConnection.isMobile() && sponsoredServerHosts != null) {
			boolean isChannel = false;
			boolean isChannelEnabled = false;
			if (channel != null) {
				isChannel = true;
				isChannelEnabled = isChannelEnabled(channel, isVideocall);
			}
			if (!isChannel || isChannelEnabled) {
				// ChatAndControl
				if (chatAndControl) {
					if (isChatAndControlEnabled) {
						// sponsor for all channels
						return true;
					}
					if (isChannel && isChannelEnabled) {
						// sponsor for this channel
						return true;
					}
				}
				// Attachment
				if (attachment) {
					if (isAttachmentEnabled) {
						// sponsor for all channels
						return true;
					}
					if (isChannel && isChannelEnabled && isChannelAttachmentEnabled) {
						// sponsor for this channel
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only records the hosts in use; routing decisions never read them.
	 */
	public void setCurrentIrmServer(String irmServer, int irmPort) {
		currentServerHosts.setIrmHost(irmServer);
		currentServerHosts.setIrmPort(irmPort);
	}

	public void setCurrentContentServer(String contentServer) {
		currentServerHosts.setContentHost(contentServer);
	}

	/**
	 * Changes the fallback hosts returned by the routing getters, until initialize re-reads them
	 * from the delegate.
	 */
	public void setDefaultIrmServer(String irmServer, int irmPort) {
		defaultServerHosts.setIrmHost(irmServer);
		defaultServerHosts.setIrmPort(irmPort);
	}


	public void setDefaultMasServer(String masServer) {
		defaultServerHosts.setMasHost(masServer);
	}

	public void setDefaultContentServer(String httpServer) {
		defaultServerHosts.setContentHost(httpServer);
	}

	public String getDefaultIrmServer() {
		return defaultServerHosts.getIrmHost();
	}

	public int getDefaultIrmServerPort() {
		return defaultServerHosts.getIrmPort();
	}

	public String getDefaultMasServer() {
		return defaultServerHosts.getMasHost();
	}

	public String getDefaultContentServer() {
		return defaultServerHosts.getContentHost();
	}

	public String getCurrentIrmServer() {
		return currentServerHosts.getIrmHost();
	}

	public int getCurrentIrmServerPort() {
		return currentServerHosts.getIrmPort();
	}

	public String getCurrentContentServer() {
		return currentServerHosts.getContentHost();
	}

	public String getCurrentOperatorName() {
		return operatorName;
	}

	/**
	 * False before initialize has set a connection.
	 */
	public boolean isTrustable() {
		if (currentConnection != null) {
			return currentConnection.isTrustable();
		}
		return false;
	}

	@Override
	public void onNetworkChanged(final MobileNetworkInfo newConnection) {
		if (AppController.DEBUG) {
			Log.d("SPONSORLOG", "onNetworkChanged: isMobile: " + newConnection.isMobile());
		}
		if (AppController.DEBUG) {
			Log.d(TAG, "onNetworkChanged");
		}
		boolean notifyDelegate = true;
		boolean equals = false;
		try {
			equals = currentConnection.equals(newConnection);
		} catch (Exception e) {
			// silent exception
		}
		if (equals) {
			notifyDelegate = false;
		}
		if (AppController.DEBUG) {
			Log.d(TAG, String.format("currentConnection: mobile: %b - trustable: %b - mcc: %d - mnc: %d", currentConnection.isMobile(), currentConnection.isTrustable(), currentConnection.getMcc(), currentConnection.getMnc()));
		}
		if (AppController.DEBUG) {
			Log.d(TAG, String.format("newConnection:     mobile: %b - trustable: %b - mcc: %d - mnc: %d", newConnection.isMobile(), newConnection.isTrustable(), newConnection.getMcc(), newConnection.getMnc()));
		}
		if (AppController.DEBUG) {
			Log.d(TAG, "onNetworkChanged: equals=" + equals);
		}
		if (!equals) {
			if (currentConnection.getMcc() != newConnection.getMcc() || currentConnection.getMnc() != newConnection.getMnc()) {
				if (AppController.DEBUG) {
					Log.d(TAG, "onNetworkChanged: new mcc||mnc are different");
				}
				sponsoredServerHosts = null;
				getSponsorSettingsHandler.postDelayed(getSponsorSettingsRunnable, 5000);
				// The new connection's codes are used because currentConnection is replaced only
				// after this comparison.
				AppController.getInstance().getMyServicesController().getSponsorSettings(newConnection.getMcc(), newConnection.getMnc(), responseListener);
			}
			currentConnection = newConnection.getCopy();
		}
		if (notifyDelegate && mDelegate != null) {
			if (AppController.DEBUG) {
				Log.d("SPONSORLOG", "notify: onNetworkChanged: isMobile: " + newConnection.isMobile());
			}
			mDelegate.onNetworkChange();
		}
	}

	public boolean initWithoutPermission() {
		return initWithoutPermission;
	}


	/**
	 * The delegate supplies the default hosts and is told when settings have been applied
	 * (updateConnection, on the main thread) and when the connection changes (onNetworkChange).
	 */
	public interface SponsorEvents {
		void updateConnection();
		ServerHosts getDefaultServerHosts();
		void changeToSponsoredServers(String irmServer, String sponsoredHttpServer, String storageServer);
		void changeToDefaultServers();
		void onNetworkChange();
	}

}
