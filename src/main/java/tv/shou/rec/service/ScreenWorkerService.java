/*
 * Runs screen capture as a foreground service. Start requests arrive as service intents through
 * onStartCommand, and other actions arrive as broadcasts that require a permission; each one
 * becomes a message for workerHandler. That handler drives an IDLE → PENDING → RUNNING state
 * machine guarded by stateLock. A ScreenWorker created for each session writes a file, streams to
 * a URL or serves HLS. It reports back through workerListener, whose callbacks are posted as
 * messages again, so the notification, persisted prefs, status broadcasts and bubble calls are all
 * driven from one looper.
 */
package tv.shou.rec.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import io.vec.util.DisplayUtil;
import io.vec.util.FileUtils;
import io.vec.ngl.NGLScreen;
import io.vec.ngl.ScreenListener;
import io.vec.ngl.ScreenWorker;
import io.vec.ngl.media.RecordingConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.shou.rec.BroadcastActivity;
import tv.shou.rec.MainActivity;
import tv.shou.rec.R;
import tv.shou.rec.RecordSettings;
import tv.shou.rec.utils.DeviceUtils;
import io.vec.util.Logger;
import tv.shou.rec.utils.PackageHelper;
import tv.shou.rec.utils.Timestamps;
import tv.shou.rec.utils.ToastUtils;
import tv.shou.rec.utils.WeakHandler;
import tv.shou.rec.utils.kv.PrefsStore;

public class ScreenWorkerService extends Service {
	/**
	 * Sent as the User-Agent header by getRequestHeaders; it embeds the OS release and build
	 * fingerprint read once when the class loads.
	 */
	public static final String USER_AGENT = "Shou.TV/Client/0.9.26 (Android " + Build.VERSION.RELEASE
			+ "; " + Build.FINGERPRINT + "; locale)";
	/**
	 * Root of the files served for browser mirroring: template.html is read from here, __.html is
	 * written here, and HLS segments go under its hls subfolder.
	 */
	public static final String httpdDir = tv.shou.rec.RecordSettings.defaultDir + "/.httpd";

	/**
	 * Actions handled by actionReceiver; each sender must target this package with setPackage, or
	 * onReceive drops the intent.
	 */
	private static final String ACTION_RECORD = "tv.shou.rec.action.record";
	private static final String ACTION_BROADCAST = "tv.shou.rec.action.broadcast";
	private static final String ACTION_QUIT = "tv.shou.rec.action.quit";
	private static final String ACTION_BLUR_SCREEN = "tv.shou.rec.action.block_screen";
	private static final String ACTION_RESUME_SCREEN = "tv.shou.rec.action.resume_screen";
	private static final String ACTION_BIND_DETERMIN_APPLICATION = "tv.shou.rec.action_determin_application";
	private static final String ACTION_WORKER_MSG_STATUS_CHANGED = "tv.shou.rec.worker.STATUS_CHANGED";
	// signature permission that senders of the actions above must hold
	private static final String PERMISSION_ACTION = "tv.shou.rec.permission.ACTION";

	/**
	 * Message codes for workerHandler; they only need to be distinct from each other within
	 * handleWorkerMessage.
	 */
	private static final int MSG_ACTION_TOGGLE_RECORDING = 0;
	private static final int MSG_ACTION_START_RECORDING = 1;
	private static final int MSG_ACTION_STOP_RECORDING = 2;
	private static final int MSG_ACTION_SET_ROTATION = 3;
	private static final int MSG_ACTION_RESTART_RECORDING = 4;
	private static final int MSG_ACTION_BLUR_SCREEN = 5;
	private static final int MSG_ACTION_CLEAR_SCREEN = 6;
	/**
	 * Posted by workerListener, one per worker status, so that worker callbacks are handled on
	 * workerLooper.
	 */
	private static final int MSG_WORKER_STARTED = 71;
	private static final int MSG_WORKER_STOPPED = 72;
	private static final int MSG_WORKER_START_FAILED = 73;
	private static final int MSG_WORKER_STOP_FAILED = 74;
	private static final int MSG_WORKER_ERROR_OCCURRED = 75;
	/**
	 * Internal follow-up tasks: cleanup after a session ends, the periodic size refresh and the
	 * foreground-app sample.
	 */
	private static final int MSG_TASK_CLEAN_UP = 100;
	private static final int MSG_TASK_UPDATE_SIZE = 101;
	private static final int MSG_ACTION_BIND_DETERMIN_APPLICATION = 102;

	/**
	 * Codes for bubbleHandler; they are sent by notifyStatus.
	 */
	private static final int MSG_BUBBLE_READY = 201;
	private static final int MSG_BUBBLE_STOPPED = 202;

	/**
	 * Values of state; they are only read or written while holding stateLock.
	 */
	private static final int STATE_IDLE = 0;
	// waiting for the worker to start or stop
	private static final int STATE_PENDING = 1;
	private static final int STATE_RUNNING = 2;

	/**
	 * Session kinds; onStartCommand only accepts these three values of the "type" extra.
	 */
	private static final int TYPE_FILE = 0;
	private static final int TYPE_AIRPLAY = 1;
	private static final int TYPE_BROWSER = 3;

	// status codes reported by the worker listener
	private static final int STATUS_STOPPED = 0;
	/**
	 * Compared with the status argument of ScreenListener.onStatus and reused as the "status"
	 * extra of the status broadcast.
	 */
	private static final int STATUS_STARTED = 2;
	private static final int STATUS_STOP_FAILED = 3;
	private static final int STATUS_START_FAILED = 4;
	private static final int STATUS_ERROR_OCCURRED = 5;

	/**
	 * Compared with the error code that the worker passes as the second onStatus argument, which
	 * travels in Message.arg1.
	 */
	private static final int ERROR_SERVER_DIED = 101;
	private static final int ERROR_NETWORK_ERROR = 102;
	private static final int ERROR_SOURCE_FAILED = 130;
	private static final int ERROR_RECORDER_FAILED = 131;
	private static final int ERROR_STOP_FAILED = 132;

	// output device types of a recording config
	private static final int DEVICE_HLS = 1;
	/**
	 * Values of RecordingConfig.getDeviceType(); fileExtension maps them to file suffixes, and
	 * outputPath treats DEVICE_HLS separately.
	 */
	private static final int DEVICE_MATROSKA = 2;
	private static final int DEVICE_MP4 = 3;
	private static final int DEVICE_MOV = 4;
	private static final int DEVICE_FLV = 5;
	private static final int DEVICE_AVI = 6;

	/**
	 * Static so that startProjection can set it before the service exists; onStartCommand only
	 * accepts work while this is set or the composer service runs, and onDestroy clears it.
	 */
	private static MediaProjection mediaProjection;
	/**
	 * Created once by listenProjection and unregistered by startProjection before the projection
	 * is replaced.
	 */
	private static MediaProjection.Callback projectionCallback;

	/**
	 * Replaced on every start from IDLE; release() on it is what ends a running session.
	 */
	private ScreenWorker worker;

	/**
	 * Guards state across the worker looper and the other threads that reach it.
	 */
	private Object stateLock = new Object();
	private int state = STATE_IDLE;
	/**
	 * Type of the current or most recent session; it stays set after stop so that stop tickers,
	 * renaming and restarts can pick the right branch.
	 */
	private int recordingType = TYPE_FILE;
	/**
	 * Delay before the next size refresh; it starts at 1000 ms and grows by one second per refresh
	 * up to 60000 ms.
	 */
	private int timerIntervalMs = 1000;
	/**
	 * Written when a session starts and not read in this class.
	 */
	private long recordingStartNanos = 0L;
	/**
	 * Fields written on one thread and read from handler callbacks, hence volatile.
	 */
	private volatile RecordingConfig recordingConfig;
	private volatile String outputUrl;
	private volatile Looper workerLooper;
	private volatile Handler workerHandler;
	/**
	 * Set by ACTION_QUIT so that the stop path ends in stopping the composer instead of showing an
	 * idle notification.
	 */
	private volatile boolean quitRequested;

	/**
	 * Receiving device for AirPlay and browser sessions; it is set from the start intent and read
	 * for tickers, the HTML template and status broadcasts.
	 */
	private volatile AirDevice airDevice;
	private volatile String recordTitle;
	private volatile String liveName;
	/**
	 * Video source engine chosen at start and used to create the worker.
	 */
	private volatile int sourceId;

	/**
	 * Built on the first updateNotification call; later calls reuse it to repost notification id
	 * 1.
	 */
	private Notification.Builder notificationBuilder;
	private RemoteViews remoteViews;

	/**
	 * Runs on the looper of onCreate and only reacts to session end, stopping the camera bubble.
	 */
	private Handler bubbleHandler;
	private NotificationManager notificationManager;

	private PrefsStore prefs = null;
	private PackageHelper.AppInfo currentApp = null;
	/**
	 * Number of samples per app label during a file session; renameByApplication prefixes the file
	 * with the label that has the highest count.
	 */
	private Map<String, Integer> appFrequency = new ArrayMap<>();
	/**
	 * Package names seen during the session; cleared at each start and not read elsewhere here.
	 */
	private Set<String> detectedApps = new HashSet<>();

	/**
	 * Starting only; binding returns null, so clients cannot bind.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The receiver is registered before the handlers are created, so a broadcast that arrives
		// during onCreate can reach a null workerHandler.
		registerActionReceiver(true);
		buildStatusBarViews();
		// The first call to updateNotification promotes the service to the foreground.
		updateNotification();
		listenProjection();

		prefs = new PrefsStore(this);
		// -1 marks "no session" for getRecordingType readers.
		prefs.put("ScreenWorkerService:RecordingType", -1);

		// Before Lollipop worker messages run on a background HandlerThread; from Lollipop on they
		// share the main looper that runs onCreate.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			HandlerThread thread = new HandlerThread("ScreenWorkerServiceThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
			workerLooper = thread.getLooper();
			Logger.info("ScreenWorkerService", "%s:%s", workerLooper.toString(), Looper.getMainLooper().toString());
		} else {
			workerLooper = Looper.myLooper();
			Logger.info("ScreenWorkerService", "%s:%s", Looper.myLooper().toString(), Looper.getMainLooper().toString());
		}
		quitRequested = false;
		workerHandler = new WorkerHandler(this, workerLooper);
		// Always bound to the calling (main) looper, whichever branch picked workerLooper.
		bubbleHandler = new BubbleHandler(this, Looper.myLooper());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		registerActionReceiver(false);

		// Clears the published session info, because no session survives the service.
		prefs.put("ScreenWorkerService:RecordingType", -1);
		prefs.remove("ScreenWorkService:RecordingUrl");

		mediaProjection = null;
	}

	/**
	 * Accepts work only while the composer service runs or a projection is held; otherwise the
	 * service stops itself. START_NOT_STICKY keeps the system from recreating the service with a
	 * null intent after it is killed.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (NGLScreen.isServiceRunning() || mediaProjection != null) {
				// A "listen" intent comes from startOrListen when the service already runs; it
				// only re-attaches the projection callback or the composer death link.
				if (intent.getBooleanExtra("listen", false)) {
					listenProjection();
				} else {
					// Any other "type", including the default -1, is ignored.
					int type = intent.getIntExtra("type", -1);
					switch (type) {
					case TYPE_FILE:
					case TYPE_AIRPLAY:
					case TYPE_BROWSER: {
						Message message = workerHandler.obtainMessage(MSG_ACTION_START_RECORDING);
						Bundle data = new Bundle();
						data.putInt("type", type);
						data.putString("url", intent.getStringExtra("url"));
						message.setData(data);
						// These fields are written before the message is sent, so the handler's
						// start path sees this request's title and device.
						liveName = intent.getStringExtra("live_name");
						recordTitle = intent.getStringExtra("record_title");
						airDevice = intent.getParcelableExtra("device");
						workerHandler.sendMessage(message);
						break;
					}
					}
				}
			} else {
				// Without a projection or composer there is nothing to capture.
				this.stopSelf();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Recreates the notification's RemoteViews with a stopped chronometer and the record and quit
	 * buttons; the buttons send package-targeted broadcasts that actionReceiver handles.
	 */
	private void buildStatusBarViews() {
		remoteViews = new RemoteViews(getPackageName(), R.layout.status_bar);
		remoteViews.setChronometer(R.id.duration, SystemClock.elapsedRealtime(), "%s", false);
		remoteViews.setTextViewText(R.id.size, "0B");

		Intent intent = new Intent(ACTION_RECORD);
		intent.setPackage(getPackageName());
		remoteViews.setOnClickPendingIntent(R.id.record,
				PendingIntent.getBroadcast(this, 0, intent, 0));

		intent = new Intent(ACTION_QUIT);
		intent.setPackage(getPackageName());
		remoteViews.setOnClickPendingIntent(R.id.quit,
				PendingIntent.getBroadcast(this, 0, intent, 0));
	}

	/**
	 * The first call builds the builder and calls startForeground with id 1; later calls repost
	 * the same id with the current remoteViews, so edits to remoteViews show only after this runs.
	 */
	private void updateNotification() {
		if (notificationBuilder == null) {
			buildStatusBarViews();

			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationBuilder = new Notification.Builder(getApplicationContext());
			notificationBuilder.setPriority(Notification.PRIORITY_MAX)
					.setOngoing(true)
					.setAutoCancel(false);
			notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_idle);
			Intent intent = new Intent(this, MainActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.putExtra("intent_extra_from", "intent_extra_from_service");
			notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT));

			startForeground(1, notificationBuilder.setContent(remoteViews).build());
		} else {
			Notification notification = notificationBuilder.setContent(remoteViews).build();
			notificationManager.notify(1, notification);
		}
	}

	/**
	 * Called on MSG_WORKER_STARTED: it resets the per-session app counts, starts the chronometer
	 * and shows the type-specific icon and text.
	 */
	private void showRecordingStarted() {
		appFrequency.clear();
		detectedApps.clear();
		recordingStartNanos = System.nanoTime();
		prefs.put("ScreenWorkService:RecordingStartedTime", SystemClock.elapsedRealtime());
		// Restarts the size-refresh backoff: refreshes come after 1 s, 1 s, 2 s, 3 s and so on,
		// capped at 60 s, because the handler schedules with the old interval before increasing
		// it.
		timerIntervalMs = 1000;
		remoteViews.setImageViewResource(R.id.record, R.drawable.ic_notification_stop_dark);
		remoteViews.setChronometer(R.id.duration, SystemClock.elapsedRealtime(), "%s", true);

		final String format;

		switch (recordingType) {
		case TYPE_FILE:
			// File sessions take a first foreground-app sample after one second and start the size
			// refresh; the streaming types show the destination text instead.
			workerHandler.sendEmptyMessageDelayed(MSG_ACTION_BIND_DETERMIN_APPLICATION, 1000);
			workerHandler.sendEmptyMessageDelayed(MSG_TASK_UPDATE_SIZE, timerIntervalMs);
			notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_recording);
			notificationBuilder.setTicker(getString(R.string.ticker_recording_started));
			break;

		case TYPE_AIRPLAY:
			// Requires airDevice to be non-null, which holds when the session came from
			// startAirPlayRecording with a device.
			format = getString(R.string.ticker_airplay_mirroring_to, airDevice.getName());
			remoteViews.setTextViewText(R.id.size, format);
			notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_mirroring);
			notificationBuilder.setTicker(getString(R.string.ticker_airplay_started));
			break;

		case TYPE_BROWSER:
			format = getString(R.string.ticker_browser_mirroring_to, airDevice.getHost() + ":" + airDevice.getPort());
			remoteViews.setTextViewText(R.id.size, format);
			notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_mirroring);
			notificationBuilder.setTicker(getString(R.string.ticker_browser_started));
			// Published so that getRecordingUrl can show the mirroring address; MSG_WORKER_STOPPED
			// and the failure paths remove it again.
			prefs.put("ScreenWorkService:RecordingUrl", format);
			break;
		}

		updateNotification();
	}

	/**
	 * Returns the notification to idle: start icon, stopped chronometer, "0B", and a ticker for
	 * the type that just ended.
	 */
	private void showRecordingStopped() {
		remoteViews.setImageViewResource(R.id.record, R.drawable.ic_notification_start_dark);
		remoteViews.setChronometer(R.id.duration, SystemClock.elapsedRealtime(), "%s", false);
		remoteViews.setTextViewText(R.id.size, "0B");
		notificationBuilder.setSmallIcon(R.drawable.ic_notification_icon_small_idle);
		if (recordingType == TYPE_FILE) {
			notificationBuilder.setTicker(getString(R.string.ticker_recording_stopped));
		} else if (recordingType == TYPE_AIRPLAY) {
			notificationBuilder.setTicker(getString(R.string.ticker_airplay_stopped));
		} else if (recordingType == TYPE_BROWSER) {
			notificationBuilder.setTicker(getString(R.string.ticker_browser_stopped));
		}
		updateNotification();
	}

	/**
	 * Runs every action and worker event on workerLooper, one message at a time; the state checks
	 * make repeated or early requests no-ops.
	 */
	private void handleWorkerMessage(Message message) {
		switch (message.what) {
		case MSG_ACTION_TOGGLE_RECORDING:
			Logger.info("ScreenWorkerService", "MSG_ACTION_TOGGLE_RECORDING");
			synchronized (stateLock) {
				switch (state) {
				// From IDLE, the toggle opens BroadcastActivity to pick a session instead of
				// starting one directly.
				case STATE_IDLE: {
					DeviceUtils.collapseStatusBar(this);
					BroadcastActivity.start(getBaseContext());
					break;
				}
				// While starting or stopping, the toggle is ignored.
				case STATE_PENDING: {
					break;
				}

				case STATE_RUNNING: {
					workerHandler.sendEmptyMessage(MSG_ACTION_STOP_RECORDING);
					break;
				}
				}
			}
			break;

		// A direct start cancels any pending auto-restart; outside IDLE the request is dropped.
		case MSG_ACTION_START_RECORDING:
			Logger.info("ScreenWorkerService", "MSG_ACTION_START_RECORDING");
			workerHandler.removeMessages(MSG_ACTION_RESTART_RECORDING);

			synchronized (stateLock) {
				switch (state) {
				case STATE_IDLE: {
					// PENDING blocks a second start until the worker reports a result through
					// workerListener.
					state = STATE_PENDING;
					sourceId = RecordSettings.getVideoSourceEngine(this);
					worker = ScreenWorker.create(sourceId);
					worker.setContext(this);
					worker.setMediaProjection(mediaProjection);
					worker.setListener(workerListener);
					Bundle data = message.getData();
					// A missing bundle or an unknown type falls through to a file recording.
					if (data != null && data.getInt("type", 0) == TYPE_AIRPLAY) {
						recordingConfig = RecordSettings.createRecordConfig(this, DisplayUtil.getOrientation(this));
						recordingType = TYPE_AIRPLAY;
						outputUrl = data.getString("url");
					} else if (data != null && data.getInt("type", 0) == TYPE_BROWSER) {
						recordingConfig = RecordSettings.createLiveConfig(this, DisplayUtil.getOrientation(this));
						recordingType = TYPE_BROWSER;
						// Browser mirroring writes into httpdDir; with an HLS config, outputPath
						// returns httpdDir/hls/index.m3u8 and refreshes the served page.
						outputUrl = outputPath(recordingConfig, httpdDir);
					} else {
						recordingConfig = RecordSettings.createConfigWithOutputFormat(this, DisplayUtil.getOrientation(this));
						recordingType = TYPE_FILE;
						outputUrl = outputPath(recordingConfig, RecordSettings.getRecordingDir(this), recordTitle);
					}
					// Published before the worker starts, so readers of getRecordingType see the
					// type while the session is still PENDING.
					prefs.put("ScreenWorkerService:RecordingType", recordingType);
					worker.setProfile(recordingConfig);
					worker.setOutput(outputUrl, getRequestHeaders());
					// The result arrives asynchronously through workerListener as
					// MSG_WORKER_STARTED or MSG_WORKER_START_FAILED.
					worker.start();
					break;
				}
				}
			}
			break;

		// Scheduled 10 s after a failure when auto-restart is on; only AirPlay is re-issued, going
		// through onStartCommand again with the saved device and URL.
		case MSG_ACTION_RESTART_RECORDING:
			Logger.info("ScreenWorkerService", "MSG_ACTION_RESTART_RECORDING");
			synchronized (stateLock) {
				if (state == STATE_IDLE) {
					switch (recordingType) {
					case TYPE_AIRPLAY:
						startAirPlayRecording(this, airDevice, outputUrl);
						break;

					case TYPE_FILE:
					default:
						break;
					}
				}
			}
			break;

		// From RUNNING, the session is released and PENDING waits for the worker's stop status; in
		// any other state only a pending quit is carried on to cleanup.
		case MSG_ACTION_STOP_RECORDING:
			Logger.info("ScreenWorkerService", "MSG_ACTION_STOP_RECORDING");
			workerHandler.removeMessages(MSG_ACTION_RESTART_RECORDING);

			synchronized (stateLock) {
				switch (state) {
				case STATE_RUNNING: {
					state = STATE_PENDING;
					worker.release();
					break;
				}

				default: {
					if (quitRequested) {
						workerHandler.sendEmptyMessage(MSG_TASK_CLEAN_UP);
					}
					break;
				}
				}
			}
			break;

		// Sent on configuration changes; the rotation is pushed only while RUNNING.
		case MSG_ACTION_SET_ROTATION:
			Logger.info("ScreenWorkerService", "MSG_ACTION_SET_ROTATION");
			synchronized (stateLock) {
				if (state == STATE_RUNNING) {
					worker.setRotation(RecordSettings.getRotation(this, DisplayUtil.getOrientation(this)));
				}
			}
			break;

		case MSG_ACTION_BLUR_SCREEN:
			Logger.info("ScreenWorkerService", "MSG_ACTION_BLUR_SCREEN");

			synchronized (stateLock) {
				if (state == STATE_RUNNING) {
					worker.blurScreen();
				}
			}
			break;

		case MSG_ACTION_CLEAR_SCREEN:
			Logger.info("ScreenWorkerService", "MSG_ACTION_CLEAR_SCREEN");

			synchronized (stateLock) {
				if (state == STATE_RUNNING) {
					worker.clearScreen();
				}
			}
			break;

		// Stops the size and app timers. After a quit it stops the composer if it runs and skips
		// the notification update; otherwise it shows the idle notification.
		case MSG_TASK_CLEAN_UP:
			Logger.info("ScreenWorkerService", "MSG_TASK_CLEAN_UP: %s", quitRequested);
			workerHandler.removeMessages(MSG_TASK_UPDATE_SIZE);
			workerHandler.removeMessages(MSG_ACTION_BIND_DETERMIN_APPLICATION);
			if (quitRequested) {
				quitRequested = false;
				if (NGLScreen.isServiceRunning()) {
					NGLScreen.stopComposing();
				}
			} else {
				showRecordingStopped();
			}
			break;

		// Reschedules itself first, so the refresh continues until MSG_TASK_CLEAN_UP removes it;
		// the size comes from File.length() of outputUrl.
		case MSG_TASK_UPDATE_SIZE: {
			workerHandler.sendEmptyMessageDelayed(MSG_TASK_UPDATE_SIZE, timerIntervalMs);
			remoteViews.setTextViewText(R.id.size, FileUtils.formatSize(new File(outputUrl).length()));
			updateNotification();
			if (timerIntervalMs < 60000) {
				timerIntervalMs += 1000;
			}
			break;
		}

		// With a package name from a broadcast that app is looked up; with none, devices before
		// Lollipop poll the foreground app every 3 s, and later ones reuse the last currentApp as
		// it stands.
		case MSG_ACTION_BIND_DETERMIN_APPLICATION:
			if (message.obj != null) {
				currentApp = PackageHelper.getAppInfo(ScreenWorkerService.this, (String) message.obj);
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				currentApp = PackageHelper.getForegroundAppInfo(ScreenWorkerService.this, currentApp);
				workerHandler.sendEmptyMessageDelayed(MSG_ACTION_BIND_DETERMIN_APPLICATION, 3 * 1000);
			}
			if (currentApp != null) {
				int count;
				if (appFrequency.get(currentApp.label) == null) {
					count = 0;
				} else {
					count = appFrequency.get(currentApp.label);
				}
				// Counts one sample for the label, for example 0 → 1 on first sight.
				appFrequency.put(currentApp.label, ++count);
				detectedApps.add(currentApp.packageName);
			}

			break;

		// The worker is up: the status becomes RUNNING, then the notification, the status
		// broadcast and the bubble are updated.
		case MSG_WORKER_STARTED: {
			Logger.info("ScreenWorkerService", "MSG_WORKER_STARTED");
			synchronized (stateLock) {
				state = STATE_RUNNING;
			}
			DeviceUtils.collapseStatusBar(this);
			showRecordingStarted();

			notifyStatus(STATUS_STARTED, 0);
			break;
		}

		// Sets IDLE and clears prefs under the lock, then queues cleanup. File recordings are
		// renamed after the dominant app, announced and passed to the media scanner under the
		// final path.
		case MSG_WORKER_STOPPED: {
			Logger.info("ScreenWorkerService", "MSG_WORKER_STOPPED");
			synchronized (stateLock) {
				state = STATE_IDLE;
				prefs.put("ScreenWorkerService:RecordingType", -1);
				prefs.remove("ScreenWorkService:RecordingUrl");
			}
			DeviceUtils.collapseStatusBar(this);
			workerHandler.sendEmptyMessage(MSG_TASK_CLEAN_UP);
			if (recordingType == TYPE_FILE) {
				outputUrl = renameByApplication(outputUrl);
				ToastUtils.show(ScreenWorkerService.this, 0,
						getString(R.string.toast_screencast_saved, outputUrl), Toast.LENGTH_LONG);
				MediaScannerConnection.scanFile(ScreenWorkerService.this, new String[]{outputUrl}, new String[]{"video/*"}, null);
			}

			notifyStatus(STATUS_STOPPED, 0);
			break;
		}

		// Start failures return to IDLE, show a toast only for the recorder and source errors, and
		// may schedule a restart 10 s later if auto-restart is enabled and the screen is on.
		case MSG_WORKER_START_FAILED: {
			Logger.error("ScreenWorkerService", "MSG_WORKER_START_FAILED");
			synchronized (stateLock) {
				state = STATE_IDLE;
				prefs.put("ScreenWorkerService:RecordingType", -1);
				prefs.remove("ScreenWorkService:RecordingUrl");
			}
			DeviceUtils.collapseStatusBar(this);

			int error = message.arg1;
			if (error == ERROR_RECORDER_FAILED) {
				ToastUtils.show(ScreenWorkerService.this, 0,
						getString(R.string.toast_worker_start_failed_recorder), Toast.LENGTH_LONG);
			} else if (error == ERROR_SOURCE_FAILED) {
				ToastUtils.show(ScreenWorkerService.this, 0,
						getString(R.string.toast_worker_start_failed_source), Toast.LENGTH_LONG);
			}

			notifyStatus(STATUS_START_FAILED, error);
			if (RecordSettings.isAutoRestartEnabled(this) && DisplayUtil.isScreenOn(this)) {
				workerHandler.sendEmptyMessageDelayed(MSG_ACTION_RESTART_RECORDING, 10 * 1000);
			}
			break;
		}

		// A failed stop is treated as ended: IDLE, a toast and cleanup, with ERROR_STOP_FAILED
		// reported.
		case MSG_WORKER_STOP_FAILED: {
			Logger.error("ScreenWorkerService", "MSG_WORKER_STOP_FAILED");
			synchronized (stateLock) {
				state = STATE_IDLE;
				prefs.put("ScreenWorkerService:RecordingType", -1);
				prefs.remove("ScreenWorkService:RecordingUrl");
			}
			ToastUtils.show(ScreenWorkerService.this, 0,
					getString(R.string.toast_worker_stop_failed), Toast.LENGTH_LONG);
			workerHandler.sendEmptyMessage(MSG_TASK_CLEAN_UP);

			notifyStatus(STATUS_STOP_FAILED, ERROR_STOP_FAILED);
			break;
		}

		// Runtime errors end the session like a stop. The toast is specific for server death and
		// network errors and generic otherwise, and the same auto-restart rule applies.
		case MSG_WORKER_ERROR_OCCURRED: {
			Logger.error("ScreenWorkerService", "MSG_WORKER_ERROR_OCCURRED");
			synchronized (stateLock) {
				state = STATE_IDLE;
				prefs.put("ScreenWorkerService:RecordingType", -1);
				prefs.remove("ScreenWorkService:RecordingUrl");
			}

			String toast = getString(R.string.toast_worker_error_occurred);
			int error = message.arg1;
			switch (error) {
			case ERROR_SERVER_DIED:
				toast = getString(R.string.toast_worker_error_server_die);
				break;

			case ERROR_NETWORK_ERROR:
				toast = getString(R.string.toast_worker_error_network_error);
				break;
			}
			ToastUtils.show(ScreenWorkerService.this, 0, toast, Toast.LENGTH_LONG);
			workerHandler.sendEmptyMessage(MSG_TASK_CLEAN_UP);

			notifyStatus(STATUS_ERROR_OCCURRED, error);

			if (RecordSettings.isAutoRestartEnabled(this) && DisplayUtil.isScreenOn(this)) {
				workerHandler.sendEmptyMessageDelayed(MSG_ACTION_RESTART_RECORDING, 10 * 1000);
			}
			break;
		}
		}
	}

	/**
	 * Broadcasts ACTION_WORKER_MSG_STATUS_CHANGED with the type, status and device; on any end
	 * status the bubble handler stops the camera and protection.
	 */
	private void notifyStatus(int status, int error) {
		Intent intent = new Intent();
		intent.setAction(ACTION_WORKER_MSG_STATUS_CHANGED);
		intent.putExtra("type", recordingType);
		intent.putExtra("status", status);
		intent.putExtra("device", airDevice);
		sendBroadcast(intent);

		switch (status) {
		case STATUS_STARTED: {
			bubbleHandler.sendEmptyMessage(MSG_BUBBLE_READY);
			break;
		}
		case STATUS_STOPPED:
		case STATUS_STOP_FAILED:
		case STATUS_ERROR_OCCURRED:
		case STATUS_START_FAILED: {
			bubbleHandler.sendEmptyMessage(MSG_BUBBLE_STOPPED);
			break;
		}
		}
	}

	/**
	 * Worker callbacks may come from another thread; each status becomes a workerHandler message,
	 * and the error code rides in arg1 for the failure cases.
	 */
	private ScreenListener workerListener = new ScreenListener() {
		@Override
		public void onStatus(int status, int reserved) {
			synchronized (ScreenWorkerService.this) {
				switch (status) {
				case STATUS_STARTED: {
					Logger.info("ScreenWorkerService", "NGLWorkerListener.STATUS_STARTED");
					workerHandler.sendEmptyMessage(MSG_WORKER_STARTED);
					break;
				}

				case STATUS_STOPPED: {
					Logger.info("ScreenWorkerService", "NGLWorkerListener.STATUS_STOPPED");
					workerHandler.sendEmptyMessage(MSG_WORKER_STOPPED);
					break;
				}

				case STATUS_START_FAILED: {
					Logger.error("ScreenWorkerService", "NGLWorkerListener.STATUS_START_FAILED");
					workerHandler.sendMessage(Message.obtain(workerHandler, MSG_WORKER_START_FAILED, reserved, 0));
					break;
				}

				case STATUS_STOP_FAILED: {
					Logger.error("ScreenWorkerService", "NGLWorkerListener.STATUS_STOP_FAILED");
					workerHandler.sendEmptyMessage(MSG_WORKER_STOP_FAILED);
					break;
				}

				case STATUS_ERROR_OCCURRED: {
					Logger.error("ScreenWorkerService", "NGLWorkerListener.STATUS_ERROR_OCCURRED");
					workerHandler.sendMessage(Message.obtain(workerHandler, MSG_WORKER_ERROR_OCCURRED, reserved, 0));
					break;
				}
				}
			}
		}

		// Stores the session id reported by the worker under "CastId".
		@Override
		public void onMessage(String message) {
			synchronized (ScreenWorkerService.this) {
				Logger.debug("ScreenWorkerService", "Cast session %s", message);
				prefs.put("CastId", message);
			}
		}
	};

	/**
	 * Configuration changes are accepted from any sender, while the app's own actions also need
	 * the intent's package to equal this package.
	 */
	private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
				workerHandler.sendEmptyMessage(MSG_ACTION_SET_ROTATION);
			} else if (TextUtils.equals(intent.getPackage(), getPackageName()) ) {
				if (ACTION_RECORD.equals(action)) {
					workerHandler.sendEmptyMessage(MSG_ACTION_TOGGLE_RECORDING);
				} else if (ACTION_QUIT.equals(action)) {
					quitRequested = true;
					workerHandler.sendEmptyMessage(MSG_ACTION_STOP_RECORDING);
					stopForeground(true);
					stopSelf();
				} else if (ACTION_BLUR_SCREEN.equals(action)) {
					workerHandler.sendEmptyMessage(MSG_ACTION_BLUR_SCREEN);
				} else if (ACTION_RESUME_SCREEN.equals(action)) {
					workerHandler.sendEmptyMessage(MSG_ACTION_CLEAR_SCREEN);
				} else if (ACTION_BIND_DETERMIN_APPLICATION.equals(action)) {
					String packageName = intent.getStringExtra("packageName");
					workerHandler.sendMessage(workerHandler.obtainMessage(MSG_ACTION_BIND_DETERMIN_APPLICATION, packageName));
				}
			}
		}
	};

	/**
	 * Registration requires PERMISSION_ACTION of senders; it must be undone exactly once, which
	 * onDestroy does.
	 */
	private void registerActionReceiver(boolean register) {
		if (register) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ACTION_RECORD);
			intentFilter.addAction(ACTION_BROADCAST);
			intentFilter.addAction(ACTION_QUIT);
			intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			intentFilter.addAction(ACTION_BLUR_SCREEN);
			intentFilter.addAction(ACTION_RESUME_SCREEN);
			intentFilter.addAction(ACTION_BIND_DETERMIN_APPLICATION);
			registerReceiver(actionReceiver, intentFilter, PERMISSION_ACTION, null);
		} else {
			unregisterReceiver(actionReceiver);
		}
	}

	/**
	 * Fired if the composer process dies; it stops any session and the service.
	 */
	private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
		@Override
		public void binderDied() {
			Logger.error("ScreenWorkerService", "ScreenComposerService has died!");
			workerHandler.sendEmptyMessage(MSG_ACTION_STOP_RECORDING);
			stopSelf();
		}
	};

	/**
	 * With a projection, the service stops when the projection stops. Without one, it links to the
	 * composer's death instead and stops itself if the composer cannot be reached.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void listenProjection() {
		if (mediaProjection != null) {
			if (projectionCallback == null) {
				projectionCallback = new MediaProjection.Callback() {
					@Override
					public void onStop() {
						ScreenWorkerService.this.stopSelf();
					}
				};
			}
			// Called again for each "listen" intent with the same shared callback.
			mediaProjection.registerCallback(projectionCallback, null);
		} else {
			try {
				NGLScreen.linkComposerDeath(deathRecipient, 0);
			} catch (RemoteException e) {
				Logger.error("ScreenWorkerService", "ScreenComposerService not started yet!");
				e.printStackTrace();
				stopSelf();
			}
		}
	}

	/**
	 * Only MSG_BUBBLE_STOPPED has an effect here.
	 */
	private void handleBubbleMessage(Message message) {
		switch (message.what) {
		case MSG_BUBBLE_STOPPED: {
			BubbleService.stopCamera(this);
			BubbleService.disableProtection(this);
			break;
		}
		}
	}

	/**
	 * DEVICE_MATROSKA through DEVICE_AVI map to their suffixes; any other type, DEVICE_HLS
	 * included, gets ".ts".
	 */
	private String fileExtension(RecordingConfig config) {
		final String extension;
		switch (config.getDeviceType()) {
			case DEVICE_MATROSKA:
				extension = ".mkv";
				break;

			case DEVICE_MP4:
				extension = ".mp4";
				break;

			case DEVICE_MOV:
				extension = ".mov";
				break;

			case DEVICE_FLV:
				extension = ".flv";
				break;

			case DEVICE_AVI:
				extension = ".avi";
				break;

			default:
				extension = ".ts";
		}

		return extension;
	}

	private String outputPath(RecordingConfig config, String dir) {
		return outputPath(config, dir, null);
	}

	/**
	 * Creates dir if needed. HLS configs ignore dir and title and return httpdDir/hls/index.m3u8;
	 * other configs return dir/title-timestamp.ext, or dir/timestamp.ext when title is empty.
	 */
	private String outputPath(RecordingConfig config, String dir, String title) {
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		String output = null;
		if (config != null && config.getDeviceType() == DEVICE_HLS) {
			dirFile = new File(httpdDir + "/hls");
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			} else {
				// An existing hls folder is emptied so that segments from a previous session are
				// not served.
				FileUtils.clearDirectory(dirFile, false);
			}

			BufferedReader reader = null;
			FileReader fileReader = null;
			BufferedWriter writer = null;
			FileWriter fileWriter = null;

			// fill the server address into the page served for HLS playback
			try {
				fileReader = new FileReader(httpdDir + "/template.html");
				reader = new BufferedReader(fileReader);

				fileWriter = new FileWriter(httpdDir + "/__.html");
				writer = new BufferedWriter(fileWriter);

				String line = reader.readLine();
				while (line != null) {
					// Every {{SERVER}} in the template becomes host:port of airDevice, so
					// airDevice must be set before this runs.
					writer.write(line.replaceAll("\\{\\{SERVER\\}\\}", airDevice.getHost() + ":" + airDevice.getPort()));
					writer.newLine();
					line = reader.readLine();
				}
			} catch (Exception e) {
				Logger.exception("ScreenWorkerService", e);
			} finally {
				FileUtils.closeQuietly(writer);
				FileUtils.closeQuietly(fileWriter);
				FileUtils.closeQuietly(reader);
				FileUtils.closeQuietly(fileReader);
			}

			output = httpdDir + "/hls/index.m3u8";
		} else {
			if (TextUtils.isEmpty(title)) {
				output = dir + "/" + Timestamps.now() + fileExtension(config);
			} else {
				output = dir + "/" + title + "-" + Timestamps.now() + fileExtension(config);
			}
		}

		return output;
	}

	/**
	 * Headers passed to the worker together with the output URL; the user id and token come from
	 * prefs and may be null when absent.
	 */
	public Map<String, String> getRequestHeaders() {
		Map<String, String> headers = new ArrayMap<>();
		headers.put("User-Agent", USER_AGENT);
		headers.put("Accept", "Accept");
		headers.put("Accept-Language", "locale");
		headers.put("X-Shou-API-Key", "YOUR_API_KEY");
		headers.put("X-Shou-API-Secret", "YOUR_API_SECRET");
		headers.put("X-Shou-User-ID", prefs.get("user_id", null));
		headers.put("X-Shou-User-Token", prefs.get("user_token", null));
		return headers;
	}


	/**
	 * Picks the label with the highest sample count (strict >, so on a tie the first label met in
	 * iteration wins) and prefixes the file name with it.
	 */
	private String renameByApplication(String input) {
		String decision = null;
		int countMax = 0;
		for (String key : appFrequency.keySet()) {
			Logger.verbose("ScreenWorkerService", "Frequency--%s: %d", key, appFrequency.get(key));
			if (appFrequency.get(key) > countMax) {
				countMax = appFrequency.get(key);
				decision = key;
			}
		}

		Logger.debug("ScreenWorkerService", "Decision--%s", decision);

		if (!TextUtils.isEmpty(decision)) {
			String name = FileUtils.toFileName(decision);
			Logger.debug("ScreenWorkerService", "Decision--%s", name);

			// Example: "/rec/20200101.mp4" with the label "Game" becomes "/rec/Game-20200101.mp4",
			// with the label passed through FileUtils.toFileName.
			int pos = input.lastIndexOf("/") + 1;
			String file = input.substring(pos);
			String newFile = input.substring(0, pos) + name + "-" + file;
			Logger.info("ScreenWorkerService", "renameFileBasedOnApplication: %s, %s, %s", input, file, newFile);

			// If the rename fails, the original path is kept and returned.
			if (new File(input).renameTo(new File(newFile))) {
				input = newFile;
			}
		}
		return input;
	}

	/**
	 * Passes messages to handleWorkerMessage on the looper given at construction; messages are
	 * dropped when getOwner() returns null.
	 */
	private static final class WorkerHandler extends WeakHandler<ScreenWorkerService> {
		public WorkerHandler(ScreenWorkerService owner, Looper looper) {
			super(owner, looper);
		}

		@Override
		public void handleMessage(Message msg) {
			ScreenWorkerService service = getOwner();
			if (service != null) {
				service.handleWorkerMessage(msg);
			}
		}
	}

	/**
	 * Same as WorkerHandler, but passes messages to handleBubbleMessage.
	 */
	private static final class BubbleHandler extends WeakHandler<ScreenWorkerService> {
		public BubbleHandler(ScreenWorkerService owner, Looper looper) {
			super(owner, looper);
		}

		@Override
		public void handleMessage(Message msg) {
			ScreenWorkerService service = getOwner();
			if (service != null) {
				service.handleBubbleMessage(msg);
			}
		}
	}

	/**
	 * Replaces the shared projection from the screen-capture consent result; the old callback is
	 * unregistered first so that stopping the old projection no longer stops the service.
	 */
	@SuppressLint("NewApi")
	public static boolean startProjection(Context context, Intent resultData) {
		if (mediaProjection != null && projectionCallback != null) {
			mediaProjection.unregisterCallback(projectionCallback);
		}
		MediaProjectionManager projectionManager = (MediaProjectionManager) context.getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, resultData);
		return mediaProjection != null;
	}

	public static void startScreenWorker(Context context) {
		Intent intent = new Intent(context.getApplicationContext(), ScreenWorkerService.class);
		context.startService(intent);
	}

	/**
	 * Starts the service if it is not running; otherwise it sends a "listen" intent so that the
	 * current projection gets the stop callback.
	 */
	public static void startOrListen(Context context) {
		if (!ScreenWorkerService.isRunning(context)) {
			ScreenWorkerService.startScreenWorker(context);
		} else {
			Intent intent = new Intent(context, ScreenWorkerService.class);
			intent.putExtra("listen", true);
			context.startService(intent);
		}
	}

	/**
	 * Each helper below sends a start intent that onStartCommand turns into
	 * MSG_ACTION_START_RECORDING.
	 */
	public static void startAirPlayRecording(Context context, AirDevice device, String url) {
		Intent intent = new Intent(context, ScreenWorkerService.class);
		intent.putExtra("type", TYPE_AIRPLAY);
		intent.putExtra("device", device);
		intent.putExtra("url", url);
		context.startService(intent);
	}

	public static void startRecording(Context context, final String title) {
		Intent intent = new Intent(context, ScreenWorkerService.class);
		intent.putExtra("type", TYPE_FILE);
		intent.putExtra("record_title", title);
		context.startService(intent);
	}

	public static void startBrowserMirroring(Context context, AirDevice device) {
		Intent intent = new Intent(context, ScreenWorkerService.class);
		intent.putExtra("type", TYPE_BROWSER);
		intent.putExtra("device", device);
		context.startService(intent);
	}

	/**
	 * Toggles the session through the same package-targeted broadcast as the notification's record
	 * button.
	 */
	public static void sendToggleBroadcast(Context context) {
		Intent intent = new Intent(ACTION_RECORD);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * Asks the service to blur the recorded screen (privacy protection) or to show it again.
	 */
	public static void sendBlurBroadcast(Context context, boolean blur) {
		Intent intent = new Intent(blur ? ACTION_BLUR_SCREEN : ACTION_RESUME_SCREEN);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static boolean hasProjection() {
		return mediaProjection != null;
	}

	/**
	 * Returns -1 when no session is active or starting; otherwise it returns the TYPE_* value
	 * stored at start.
	 */
	public static int getRecordingType(Context context) {
		PrefsStore prefs = new PrefsStore(context);
		return prefs.get("ScreenWorkerService:RecordingType", -1);
	}

	/**
	 * Non-empty only during a browser session, where it holds the mirroring text built in
	 * showRecordingStarted.
	 */
	public static String getRecordingUrl(Context context) {
		PrefsStore prefs = new PrefsStore(context);
		return prefs.get("ScreenWorkService:RecordingUrl", "");
	}

	/**
	 * Scans all running services for this class name in the caller's package; it does not show
	 * whether the service is recording.
	 */
	public static boolean isRunning(Context context) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List services = activityManager.getRunningServices(Integer.MAX_VALUE);
		final Iterator iterator = services.iterator();
		while (iterator.hasNext()) {
			final ActivityManager.RunningServiceInfo serviceInfo = (ActivityManager.RunningServiceInfo) iterator.next();
			if (serviceInfo.service.getClassName().equals("tv.shou.rec.service.ScreenWorkerService")) {
				if (serviceInfo.service.getPackageName().equals(context.getPackageName())) {
					return true;
				}
			}
		}
		return false;
	}

}
