/*
 * Connects to one beacon tag through a bound VeltafenBeaconService, reads its settings, writes new
 * settings and checks them, and runs over-the-air firmware updates through the DFU library's
 * service. Most control returns through local broadcasts handled by the single receiver built in
 * registerStateReceiver, and each broadcast moves the shared flags busy, authPending,
 * verifyPending, pendingWrite, updateRequested, firmwareUpdatePending and updatingFirmware. An
 * update runs in this order: download or take the image, write the enter-update-mode
 * characteristic, react to the tag's disconnect by launching DFU, rebind the beacon service when
 * DFU completes, then rewrite and check the saved settings before onOperationComplete. Handler
 * timeouts of 15 s and 40 s reset the flags if the expected events never arrive. getInstance
 * shares one instance until onDestroy clears it.
 */
package veltafen.SDK.Configuration;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import veltafen.SDK.VeltafenDevice.VeltafenDeviceManager;
import veltafen.SDK.Service.VeltafenBeaconService;
import veltafen.SDK.Service.DfuService;
import veltafen.SDK.util.AppLogger;
import veltafen.SDK.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * This API will be used to configure iBeacon and to take appropriate callbacks.
 * 
 */
public final class CorebluiBeaconConfiguration {
	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that builds the
	 * instance; the configuration timeout, busy reset and post-DFU rebind all run there.
	 */
	private final Handler mainHandler = new Handler();
	private Context context;
	private BluetoothDevice device;
	private CallBack callBack;
	private boolean serviceBound;
	private VeltafenBeaconService.ServiceBinder mBinder;
	private BroadcastReceiver mServiceBroadcastReceiver;
	/**
	 * Values last sent by writeConfiguration, compared with the next combined-data broadcast; its
	 * interval is already in raw units (caller value times 10).
	 */
	private CorebluiBeaconCharacteristic pendingCharacteristic;
	/**
	 * True from the start of a write until the next combined data, a disconnect or
	 * configurationTimeout settles it.
	 */
	private boolean verifyPending = false;
	/**
	 * Posted for 15000 ms by writeConfiguration and removed when verification finishes or the tag
	 * disconnects; if it fires, the write is treated as failed and the connection is closed.
	 */
	private final Runnable configurationTimeout = new Runnable() {
		@Override
		public void run() {
			if (mBinder != null) {

				mBinder.disconnectAndClose();
			}
			// During a post-update rewrite the whole operation ends through the progress listener
			// with the OtaResult as it stands; otherwise the caller gets a response on which
			// WRITE_OK was never set, unlike the success path.
			if (pendingWrite) {
				if (progressListener != null) {
					progressListener.onOperationComplete(otaResult);
				}

				firmwareUpdatePending = false;
				updateRequested = false;
				pendingWrite = false;
				stopDfuService();
			} else {
				callBack.onCharacteristicsWrite(new CharacteristicsResponce());
				callBack.onStateChanged(STATE_DISCONNECTED);
			}
			Log.d(logTag, "configurationTimeout");
		}
	};
	/**
	 * Blocks overlapping operations; set while connecting, writing or flashing LED/buzzer, and
	 * cleared by tag info, a disconnect, an auth failure or clearBusyAfterDelay.
	 */
	private boolean busy = false;
	private String address = "";
	/**
	 * Passed as an extra each time the beacon service is started.
	 */
	private String authenticationKey = "";
	/**
	 * Set once ACTION_DONE starts authentication and cleared when combined data arrives; a
	 * disconnect or GATT error while it is set reports ERROR_DEVICE_CONNECTION.
	 */
	private boolean authPending = false;
	/**
	 * Cached settings from the last combined-data broadcast; writeCharacteristic fills unset
	 * fields from them and writeConfiguration compares against them. intervalRaw is reported
	 * divided by 10, so raw 1000 reaches onIntervalReady as 100.0.
	 */
	private int major, minor, rssi, txPower, connectTimeout, intervalRaw;
	private UUID uuid;
	private final String logTag = this.getClass().getSimpleName();

	/**
	 * Codes passed to CallBack.onError.
	 */
	public static final int ERROR_UNSUPPORTED_DEVICE = -1;
	public static final int ERROR_DEVICE_BUSY = -2;
	public static final int ERROR_DEVICE_CONNECTION = -3;
	public static final int ERROR_FIRMWARE_UPGRADE_ALREDY_IN_PROGRESS = -4;
	public static final int ERROR_DEVICE_NOT_CONNECTED = -5;
	public static final int ERROR_TAG_UPDATE_IN_PROGRESS = -6;

	/**
	 * Values compared against mBinder.getState() and the state-broadcast extra, so they have to
	 * equal what the service sends; 2 is not used here.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 3;

	/**
	 * Codes passed to FirmwareUpdateProgress.onError, not to CallBack.
	 */
	public static final int UPDATE_ERROR_ENTER_UPDATE_MODE_FAILED = -20;
	public static final int UPDATE_ERROR_FIRMWARE_UPTO_DATE = -21;
	public static final int UPDATE_ERROR_CONNECTION_ERROR = -22;
	public static final int UPDATE_ERROR_UPDATE_ABORTED = -23;
	public static final int UPDATE_ERROR_RE_CONFIGURE_ERROR = -24;

	/**
	 * Set from the last successfully parsed ACTION_TAG_INFO_READY; its tagVersion is reported as
	 * the current version in onFirmwareUpdateAvailable.
	 */
	TagInfo tagInfo;

	/**
	 * Tag identity parsed from the comma-separated tag-info string; the no-argument form keeps
	 * empty strings with LED and buzzer marked available and is used when parsing fails.
	 */
	public class TagInfo {
		String tagName = "";
		String tagVersion = "";
		String hardwareRevision = "";
		boolean ledAvailable = true, buzzerAvailable = true;

		public TagInfo() {

		}

		public String getTagName() {
			return tagName;
		}

		public String getTagVersion() {
			return tagVersion;
		}

		public String getHardwareRevision() {
			return hardwareRevision;
		}

		public boolean isLedAvailable() {
			return ledAvailable;
		}

		public boolean isBuzzerAvailable() {
			return buzzerAvailable;
		}

		/**
		 * The receiver passes field 1 as the name and field 0 as the version, so the argument
		 * order differs from the string's order.
		 */
		public TagInfo(String _tagName, String _tagVersion,
				String _hardwareRevision, boolean _ledAvailable,
				boolean _buzzerAvailable) {
			tagName = _tagName;
			tagVersion = _tagVersion;
			hardwareRevision = _hardwareRevision;
			ledAvailable = _ledAvailable;
			buzzerAvailable = _buzzerAvailable;

		}
	}

	/**
	 * Methods reached from the broadcast receiver run on the main thread, where
	 * LocalBroadcastManager delivers.
	 */
	public interface CallBack {

		/**
		 * This interface will send update the device configuration state
		 * 
		 * @param state
		 *            will be STATE_DISCONNECTED,STATE_CONNECTED,
		 *            STATE_CONNECTING
		 */
		public void onStateChanged(int state);

		public void onUuidReady(String uuid);

		public void onConnectTimeoutReady(int connectTimeout);

		/**
		 * Receives the value after CommonUtils.toTxPowerDbm, not the raw level stored in the tag.
		 */
		public void onTxPowerReady(int txPower);

		public void onMajorMinorReady(int major, int minor);

		/**
		 * Receives the raw interval divided by 10.
		 */
		public void onIntervalReady(float advInterval);

		public void onTagInfoReady(TagInfo mTagInfo);

		public void onRssiReady(int rssi);

		/**
		 * This interface is the callback.
		 * 
		 * @param responce
		 *            informs about status of writing /verification etc.
		 */
		public void onCharacteristicsWrite(CharacteristicsResponce responce);

		/**
		 * this callback will return the errors
		 * 
		 * @param error
		 */
		public void onError(int error);

		/**
		 * The first argument is the OtaInfo firmware version turned into a string; the second is
		 * the tagVersion from the last tag info.
		 */
		public void onFirmwareUpdateAvailable(String firmwareVersion,
				String current_version);
	}

	/**
	 * Registers the receiver and the DFU listener at once, so broadcasts are handled before
	 * connect is ever called; onDestroy undoes both.
	 */
	private CorebluiBeaconConfiguration(Context context,
			BluetoothDevice device, CallBack callback) {
		this.device = device;
		this.context = context;
		this.callBack = callback;
		authenticationKey = "YOUR_AUTHENTICATION_KEY";
		registerStateReceiver();
		DfuServiceListenerHelper.registerProgressListener(context, dfuListener);
	}

	/**
	 * Forwards DFU library events to progressListener and sets dfuActive, which dfuTimeout reads
	 * to learn whether DFU actually began.
	 */
	private final DfuProgressListener dfuListener = new DfuProgressListenerAdapter() {
		@Override
		public void onDeviceConnecting(String deviceAddress) {
			AppLogger.infoWithTag("DFU", "onDeviceConnecting");
			if (progressListener != null) {
				progressListener.onDeviceConnecting(deviceAddress);
			}

		}

		@Override
		public void onDfuProcessStarting(String deviceAddress) {
			AppLogger.infoWithTag("DFU", "onDfuProcessStarting");
			if (progressListener != null) {
				progressListener.onUpdateStart(deviceAddress);
			}
			dfuActive = true;
		}

		@Override
		public void onEnablingDfuMode(String deviceAddress) {
			AppLogger.infoWithTag("DFU", "onEnablingDfuMode");
		}

		@Override
		public void onProgressChanged(String deviceAddress, int percent,
				float speed, float avgSpeed, int currentPart, int partsTotal) {
			AppLogger.infoWithTag("DFU", "onProgressChanged " + percent + "%");
			if (progressListener != null) {
				progressListener.onProgressChanged(deviceAddress, percent,
						speed, avgSpeed, currentPart, partsTotal);
			}
			dfuActive = true;
		}

		@Override
		public void onFirmwareValidating(String deviceAddress) {
			AppLogger.infoWithTag("DFU", "onFirmwareValidating");
		}

		@Override
		public void onDeviceDisconnecting(String deviceAddress) {
			AppLogger.infoWithTag("DFU", "onDeviceDisconnecting");
		}

		@Override
		public void onDfuCompleted(String deviceAddress) {
			// updatingFirmware is cleared so state broadcasts are handled again; pendingWrite
			// stays true, so when the rebound service delivers tag info the saved settings are
			// rewritten instead of being reported to CallBack.
			stopDfuService();
			updatingFirmware = false;
			AppLogger.infoWithTag("DFU", "onDfuCompleted");
			// The beacon service is restarted 5000 ms later on mainHandler; connect cannot be used
			// because connectionState and updateRequested would block it.
			mainHandler.postDelayed(new Runnable() {
				public void run() {
					startAndBindService();
				}
			}, 5000);
			progressListener.onUpdateComplete(deviceAddress);
			progressListener
					.OnReConfiguring("Connecting.. to reconfigure tag");
			dfuActive = true;
			// Records only the flash; the settings rewrite sets its own flag in the receiver.
			otaResult.setOtaSuccessfull(true);
		}

		@Override
		public void onDfuAborted(String deviceAddress) {
			// Clears the update flags and resets connectionState before connect, because connect
			// refuses while updateRequested is set and starts the service only from
			// STATE_DISCONNECTED with updatingFirmware false.
			AppLogger.infoWithTag("DFU", "onDfuAborted");
			updatingFirmware = false;
			pendingWrite = false;
			updateRequested = false;
			stopDfuService();
			if (progressListener != null) {
				progressListener.onError(deviceAddress,
						UPDATE_ERROR_UPDATE_ABORTED);
			}
			connectionState = STATE_DISCONNECTED;
			connect();
			dfuActive = true;

		}

		@Override
		public void onError(String deviceAddress, int error, int errorType,
				String message) {
			// Follows the abort path, but every DFU error is reported as
			// UPDATE_ERROR_CONNECTION_ERROR whatever its code.
			AppLogger.infoWithTag("DFU", "onError");
			if (progressListener != null) {
				progressListener.onError(deviceAddress,
						UPDATE_ERROR_CONNECTION_ERROR);
			}
			stopDfuService();
			updatingFirmware = false;
			pendingWrite = false;
			updateRequested = false;
			connectionState = STATE_DISCONNECTED;
			connect();
			dfuActive = true;
		}
	};

	/**
	 * Also unregisters dfuListener; launchDfuService registers it again before each start, so this
	 * can run more than once. Exceptions are only logged.
	 */
	private void stopDfuService() {
		try {
			context.stopService(new Intent(context, DfuService.class));
			DfuServiceListenerHelper.unregisterProgressListener(context, dfuListener);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only asks the adapter to turn on and does not wait for it; with no adapter nothing happens.
	 */
	private static void enableBluetooth(Context mContext) {
		BluetoothManager bm = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter ba = bm.getAdapter();
		if (ba != null) {
			if (!ba.isEnabled()) {
				ba.enable();
			}
		}
	}

	private static CorebluiBeaconConfiguration instance;

	/**
	 * This method will used to get the instance of this class
	 * 
	 * @param device
	 *            device to get connected and configured
	 * @param callback
	 *            where update will triggered
	 */
	public static CorebluiBeaconConfiguration getInstance(Context context,
			BluetoothDevice device, CallBack callback) {
		// Any running scan is stopped before a connection is attempted.
		VeltafenDeviceManager.getInstance(context).stopScan();
		enableBluetooth(context);
		// After the first call the existing instance is returned, and the new device and callback
		// are ignored until onDestroy clears it.
		return instance == null ? instance = new CorebluiBeaconConfiguration(context,
				device, callback) : instance;
	}

	/**
	 * Stores the binder on bind; if the service reports disconnected it is told to connect, and
	 * other states need no action.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			CorebluiBeaconConfiguration.this.mBinder = (VeltafenBeaconService.ServiceBinder) service;
			switch (mBinder.getState()) {
			case STATE_CONNECTED:
				Log.i(logTag, "STATE_CONNECTED");
				break;
			case STATE_DISCONNECTED:
				Log.i(logTag, "SERVICE_STATE_DISCONNECTED");
				mBinder.connect();
				break;
			default:
				break;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			CorebluiBeaconConfiguration.this.mBinder = null;

		}
	};
	/**
	 * True from the DFU launch until the saved settings are rewritten and checked, or the attempt
	 * fails; while set, results go to progressListener instead of CallBack.
	 */
	private boolean pendingWrite = false;
	/**
	 * Image handed to DFU when the tag disconnects into update mode; set by the download task or
	 * by beginFirmwareUpdate.
	 */
	private File firmwareFile;
	/**
	 * Last state from ACTION_STATE_CHANGED; connect and the update methods test it.
	 */
	private int connectionState = STATE_DISCONNECTED;
	private boolean dfuActive = false;
	/**
	 * Set when an update is accepted; while set, connect, LED, buzzer and ordinary writes fail
	 * with ERROR_TAG_UPDATE_IN_PROGRESS.
	 */
	private boolean updateRequested = false;
	/**
	 * True from the enter-update-mode write until the tag disconnects or firmwareTimeout fires.
	 */
	private boolean firmwareUpdatePending = false;
	/**
	 * While set, non-disconnect state broadcasts are dropped and GATT errors are not reported to
	 * CallBack.
	 */
	private boolean updatingFirmware = false;
	/**
	 * Stored from ACTION_UPDATE_AVAILABLE; updateFirmware requires it and DownloadTask reads its
	 * URL.
	 */
	private VeltafenBeaconService.OtaInfo otaInfo;
	private FirmwareUpdateProgress progressListener;
	/**
	 * Settings rewritten after DFU; writeCharacteristic lets exactly this object through while
	 * updateRequested is set, by reference comparison.
	 */
	private CorebluiBeaconCharacteristic savedCharacteristic;
	/**
	 * Optional settings to write after the update in place of the current ones; the disconnect
	 * handler picks between them.
	 */
	private CorebluiBeaconCharacteristic firmwareWriteCharacteristic = null;
    /**
     * New for each accepted update request and passed to onOperationComplete.
     */
    private OtaResult otaResult = null;

	private void registerStateReceiver() {
		mServiceBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context mContext, Intent intent) {
				// Without a binder the broadcast cannot be acted on, so any running update is
				// ended, the disconnected state is reported and the intent itself is not read.
				if (context == null || mBinder == null) {
					if (updatingFirmware) {
						progressListener.onOperationComplete(otaResult);
						firmwareUpdatePending = false;
						updatingFirmware = false;
						pendingWrite = false;
						AppLogger
								.infoWithTag("DFU", "activity == null || mBinder == null");
						updateRequested = false;
						if (pendingWrite && progressListener != null) {
							progressListener.onOperationComplete(otaResult);
						}
					}
					callBack.onStateChanged(STATE_DISCONNECTED);
					Log.d(logTag, "STATE_DISCONNECTED mBinder == null");
					if (authPending) {
						authPending = false;
						callBack.onError(ERROR_DEVICE_CONNECTION);
					}
					return;
				}

				final String action = intent.getAction();
				if ("gistic.veltafen.SDK.ACTION_STATE_CHANGED".equals(action)) {
					int state = intent.getIntExtra(
							"gistic.veltafen.SDK.EXTRA_DATA",
							STATE_DISCONNECTED);
					// During an update only a disconnect matters; connecting or connected reports
					// from the old connection are dropped.
					if (updatingFirmware && state != STATE_DISCONNECTED)
						return;
					Log.d(logTag, "state = " + state);
					connectionState = state;
					switch (state) {
					case STATE_DISCONNECTED:

						// A disconnect here is the result of requestFirmwareUpdate.
						// firmwareTimeout is cancelled, updatingFirmware stays true, the beacon
						// service is unbound, and a background thread launches DFU while storing
						// either the current settings or firmwareWriteCharacteristic for the
						// rewrite.
						if (firmwareUpdatePending || updatingFirmware) {
							timeoutHandler.removeCallbacks(firmwareTimeout);
							firmwareUpdatePending = false;
							updatingFirmware = true;
							AppLogger.infoWithTag("DFU",
									"disconnectForFirmwareUpdate");
							disconnectAndUnbind();
							if (firmwareWriteCharacteristic == null)
								prepareFirmwareCharacteristic();
							else
								saveCharacteristic(firmwareWriteCharacteristic);
							return;
						}
						// An ordinary disconnect ends any rewrite, unbinds and stops the service,
						// and resets mBinder, serviceBound and busy so connect can start again.
						updateRequested = false;
						if (pendingWrite && progressListener != null) {
							progressListener.onOperationComplete(otaResult);
							pendingWrite = false;
						}
						Log.d(logTag, "STATE_DISCONNECTED switch (state)");
						Intent service = new Intent(context,
								VeltafenBeaconService.class);
						try {
							context.unbindService(mServiceConnection);
							context.stopService(service);
						} catch (Exception e) {
							e.printStackTrace();
						}
						mBinder = null;
						serviceBound = false;
						busy = false;
						if (authPending) {
							authPending = false;
							callBack.onError(ERROR_DEVICE_CONNECTION);
						}
						callBack.onStateChanged(STATE_DISCONNECTED);
						// A write still waiting for verification fails, and its timeout is
						// removed.
						if (verifyPending) {
							callBack.onCharacteristicsWrite(new CharacteristicsResponce());
							verifyPending = false;
							busy = false;
							mainHandler.removeCallbacks(configurationTimeout);
							Log.d(logTag, "STATE_DISCONNECTED Failed");
						}
						break;
					case STATE_CONNECTING:

						// During a post-update rewrite the caller is not told about reconnecting.
						if (!pendingWrite)
							callBack.onStateChanged(STATE_CONNECTING);
						else
							AppLogger
									.infoWithTag("DFU",
											"pendingWriteCharacterstics STATE_CONNECTING");
						break;
					default:
						break;

					}
				} else if ("gistic.veltafen.SDK.ACTION_UUID_READY_STRING"
						.equals(action)) {

					String uuidString = intent
							.getStringExtra("gistic.veltafen.SDK.EXTRA_UUID_STRING");
					// UUID.fromString throws on a malformed string; the exception is dropped and
					// uuid keeps its previous value.
					try {
						uuid = UUID.fromString(uuidString);
					} catch (Exception e) {

					}

				} else if ("gistic.veltafen.SDK.ACTION_COMBINE_DATA_READY"
						.equals(action)) {
					// All settings arrive in one broadcast; the cached fields are updated first,
					// so later writes and the checks below see the new values.
					major = intent.getIntExtra(
							"gistic.veltafen.SDK.EXTRA_MAJOR", 0);

					minor = intent.getIntExtra(
							"gistic.veltafen.SDK.EXTRA_MINOR", 0);
					connectTimeout = intent.getIntExtra(
							"gistic.veltafen.SDK.EXTRA_DATA_CONNECTABLE_TIME", 0);
					intervalRaw = intent.getIntExtra(
							"gistic.veltafen.SDK.EXTRA_INTERVAL", 0);
					rssi = intent.getIntExtra(
							"gistic.veltafen.SDK.EXTRA_DATA_RSSI", 0);
					txPower = intent.getIntExtra("gistic.veltafen.SDK.EXTRA_TX",
							0);
					// For example, raw 1000 becomes 100.0f for onIntervalReady.
					float interval = intervalRaw / 10.0f;
					ParcelUuid parcelUuid = intent
							.getParcelableExtra("gistic.veltafen.SDK.EXTRA_UUID_STRING");
					uuid = parcelUuid.getUuid();
					// The arrival of data ends the authentication wait, so later failures no
					// longer report ERROR_DEVICE_CONNECTION.
					authPending = false;
					if (!pendingWrite)
						callBack.onStateChanged(STATE_CONNECTED);
					else {
						if (progressListener != null) {
							progressListener.OnReConfiguring("Connected");
							AppLogger.infoWithTag("DFU", "OnReConfiguring(Connected)");
						}
					}
					// A write of interval 100.0 stored 1000 in pendingCharacteristic, so the tag
					// reporting raw 1000 counts as a match.
					if (verifyPending) {
						// the pending characteristic holds the raw interval value
						if ((pendingCharacteristic.major.intValue() == major)
								&& (pendingCharacteristic.minor.intValue() == minor)
								&& (pendingCharacteristic.connectTimeout
										.intValue() == connectTimeout)
								&& (pendingCharacteristic.interval == intervalRaw)
								&& (pendingCharacteristic.txPower.intValue() == txPower)
								&& (pendingCharacteristic.uuid.equals(uuid))) {
							verifyPending = false;
							AppLogger.infoWithTag("DFU", "verification");
							// After an ordinary write the caller gets WRITE_OK and then all the
							// fresh values; after a post-update rewrite the write is marked
							// successful in OtaResult and all update flags are cleared.
							if (!pendingWrite) {
								CharacteristicsResponce responce = new CharacteristicsResponce();
								responce.setWriteResponce(CharacteristicsResponce.WRITE_OK);
								callBack.onCharacteristicsWrite(responce);
								callBack.onMajorMinorReady(major, minor);
								callBack.onTxPowerReady(CommonUtils
										.toTxPowerDbm(txPower));
								callBack.onIntervalReady(interval);
								callBack.onConnectTimeoutReady(connectTimeout);
								callBack.onRssiReady(rssi);
								callBack.onUuidReady(uuid.toString());
							} else {
								AppLogger.infoWithTag("DFU",
										"pendingWriteCharacterstics true");
								progressListener.OnReConfiguring("Configuration loaded successfully");
								otaResult.setWriteConfigSuccessful(true);
								progressListener.onOperationComplete(otaResult);
								pendingWrite = false;
								updateRequested = false;
								updatingFirmware = false;

							}

						} else {
							// A mismatch fails the write: the OtaResult is sent as it stands
							// during a rewrite, or an unconfirmed response is sent otherwise.
							if (pendingWrite)
								progressListener.onOperationComplete(otaResult);
							else
								callBack.onCharacteristicsWrite(new CharacteristicsResponce());
							Log.d(logTag, "verify Failed");
						}
						// Removed whether the check passed or failed, so the 15 s timeout cannot
						// report a second result.
						mainHandler.removeCallbacks(configurationTimeout);
						verifyPending = false;
					} else {
						// A plain read after connecting reports every value unless an update has
						// been requested.
						if (!updateRequested) {
							callBack.onMajorMinorReady(major, minor);
							callBack.onTxPowerReady(CommonUtils
									.toTxPowerDbm(txPower));
							callBack.onIntervalReady(interval);
							callBack.onConnectTimeoutReady(connectTimeout);
							callBack.onRssiReady(rssi);
							callBack.onUuidReady(uuid.toString());
						}
					}
				} else if ("gistic.veltafen.SDK.ACTION_TAG_INFO_READY"
						.equals(action)) {
					// Fields are version, name, hardware revision, LED flag and buzzer flag;
					// "2.1,T,B,true,false" gives name T, version 2.1, LED true, buzzer false. With
					// fewer than five fields the index exception is caught, tagInfo keeps its old
					// value and a default TagInfo is reported.
					String data = intent
							.getStringExtra("gistic.veltafen.SDK.DATA_TAG_INFO");
					String dataA[] = data.split(",");
					TagInfo receivedTagInfo;
					try {
						tagInfo = receivedTagInfo = new TagInfo(dataA[1], dataA[0], dataA[2],
								dataA[3].equals("true"),
								dataA[4].equals("true"));
						// Tag info ends the connect sequence, so busy is released here.
						busy = false;

						// After DFU the tag is readable again, so the saved settings are
						// rewritten; this passes writeCharacteristic's update check because it is
						// the same savedCharacteristic object.
						if (pendingWrite) {
							setiBeaconCharacteristic(savedCharacteristic);
							AppLogger.infoWithTag("dfu", "re-writing major="
									+ savedCharacteristic.major + " Minor ="
									+ savedCharacteristic.minor + " uuid="
									+ savedCharacteristic.uuid.toString()
									+ " txpower="
									+ savedCharacteristic.txPower
									+ " interval="
									+ savedCharacteristic.interval + " rssi="
									+ savedCharacteristic.calibratedRSSI);
							progressListener.OnReConfiguring("Writing configuration...");
						}
					} catch (Exception e) {
						e.printStackTrace();
						receivedTagInfo = new TagInfo();
					}
					Log.i("info", "From mServiceBroadcastReceiver=" + dataA);
					if (!pendingWrite)
						callBack.onTagInfoReady(receivedTagInfo);

				}
				else if ("gistic.veltafen.SDK.ACTION_DONE".equals(action)) {
					// Authentication starts; authPending lets a later failure report
					// ERROR_DEVICE_CONNECTION.
					mBinder.authunticateTag();
					authPending = true;
				} else if ("gistic.veltafen.SDK.ACTION_AUTHUNTICATION_READY"
						.equals(action)) {

					try {
						// After authentication the initial values are read; any exception is only
						// logged.
						mBinder.readFirst();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if ("gistic.veltafen.SDK.ACTION_WRITE_DONE".equals(action)) {

					// The service reconnects after a write; verification then happens on the next
					// ACTION_COMBINE_DATA_READY.
					mBinder.reconnect();

				} else if ("gistic.veltafen.SDK.ACTION_UPDATE_AVAILABLE"
						.equals(action)) {
					VeltafenBeaconService.OtaInfo otaInfo = intent
							.getParcelableExtra("gistic.veltafen.SDK.EXTRA_DATA_UPDATE_INFO");
					// Ignored during a post-update rewrite; otherwise stored so updateFirmware can
					// use it.
					if (otaInfo != null && !pendingWrite) {
						callBack.onFirmwareUpdateAvailable(otaInfo
								.getFirmwareVersion() + "", tagInfo.tagVersion);
						CorebluiBeaconConfiguration.this.otaInfo = otaInfo;
					}
				} else if ("gistic.veltafen.SDK.ACTION_GATT_ERROR".equals(action)) {
					int errorCode = intent.getIntExtra(
							"gistic.veltafen.SDK.EXTRA_DATA", 0);
					// Code -1 is reported as ERROR_UNSUPPORTED_DEVICE; any other code reports a
					// disconnect, plus a connection error if authentication was pending. Neither
					// is reported during an update or rewrite.
					switch (errorCode) {
					case -1:
						if (!updatingFirmware && !pendingWrite) {
							callBack.onStateChanged(STATE_DISCONNECTED);
							callBack.onError(ERROR_UNSUPPORTED_DEVICE);
						}
						break;
					default:
						if (!updatingFirmware && !pendingWrite) {
							callBack.onStateChanged(STATE_DISCONNECTED);
							Log.d(logTag, "STATE_DISCONNECTED onDefaultError");
							if (authPending) {
								busy = false;
								authPending = false;
								callBack.onError(ERROR_DEVICE_CONNECTION);
							}
						}
					}
					// Whatever the code, the connection is closed and updateRequested cleared;
					// during a rewrite the progress listener gets UPDATE_ERROR_RE_CONFIGURE_ERROR.
					mBinder.disconnectAndClose();
					updateRequested = false;
					if (pendingWrite)
						progressListener.onError(device.getAddress(),
								UPDATE_ERROR_RE_CONFIGURE_ERROR);
					Log.d(logTag, "disconnectAndClose");
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("gistic.veltafen.SDK.ACTION_STATE_CHANGED");
		intentFilter.addAction("gistic.veltafen.SDK.ACTION_DONE");
		intentFilter.addAction("gistic.veltafen.SDK.ACTION_UUID_READY");
		intentFilter.addAction("gistic.veltafen.SDK.ACTION_UUID_READY_STRING");
		intentFilter.addAction("gistic.veltafen.SDK.ACTION_MAJOR_MINOR_READY");
		intentFilter.addAction("gistic.veltafen.SDK.ACTION_RSSI_READY");
		intentFilter.addAction("gistic.veltafen.SDK.ACTION_INTERVAL_READY");
		intentFilter.addAction("gistic.veltafen.SDK.ACTION_TX_POWER_READY");
		intentFilter.addAction("gistic.veltafen.SDK.ACTION_GATT_ERROR");
		intentFilter
				.addAction("gistic.veltafen.SDK.ACTION_CONNECTABLE_TIME_READY");
		intentFilter.addAction("gistic.veltafen.SDK.ACTION_VOLTAGE_READY");
		intentFilter.addAction("gistic.veltafen.SDK.ACTION_TAG_INFO_READY");
		intentFilter
				.addAction("gistic.veltafen.SDK.ACTION_AUTHUNTICATION_READY");
		intentFilter.addAction("gistic.veltafen.SDK.ACTION_COMBINE_DATA_READY");
		intentFilter.addAction("gistic.veltafen.SDK.ACTION_WRITE_DONE");
		intentFilter.addAction("gistic.veltafen.SDK.ACTION_UPDATE_AVAILABLE");

		// Registered with LocalBroadcastManager, so only broadcasts sent in-process through it
		// reach the receiver.
		LocalBroadcastManager.getInstance(context).registerReceiver(
				mServiceBroadcastReceiver, intentFilter);
	}

	/**
	 * Call this method onDestroy() of your Activity
	 */
	public void onDestroy() {
		// Both listeners are removed first so no callbacks arrive during teardown; clearing
		// instance lets getInstance build a fresh object with a new device and callback.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(
				mServiceBroadcastReceiver);
		DfuServiceListenerHelper.unregisterProgressListener(context, dfuListener);
		try {
			if (mBinder != null) {
				mBinder.disconnectAndClose();
			}
			if (serviceBound) {
				context.unbindService(mServiceConnection);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		instance = null;
	}

	/**
	 * This method starts the connection with the device
	 */
	public void connect() {
		// Refuses during an update. It starts and binds the service only when disconnected and not
		// flashing; otherwise the current state is sent back to the caller.
		if (updateRequested && callBack != null) {
			callBack.onError(ERROR_TAG_UPDATE_IN_PROGRESS);
			return;
		}
		if (connectionState == STATE_DISCONNECTED && !updatingFirmware) {
			busy = true;
			Intent service = new Intent(context, VeltafenBeaconService.class);
			service.putExtra("gistic.veltafen.SDK.EXTRA_DATA", device);
			service.putExtra("gistic.veltafen.SDK.EXTRA_AUTHENTICATION_KEY",
					authenticationKey);
			context.startService(service);
			serviceBound = true;
			// Flags 0 means the bind does not create the service; startService above already did.
			// serviceBound is set before the bind result is known.
			context.bindService(service, mServiceConnection, 0);
		} else {
			callBack.onStateChanged(connectionState);
		}
	}

	/**
	 * Same start and bind as connect without its state checks; used after DFU, when
	 * connectionState and the update flags would block connect.
	 */
	private void startAndBindService() {
		busy = true;
		Intent service = new Intent(context, VeltafenBeaconService.class);
		service.putExtra("gistic.veltafen.SDK.EXTRA_DATA", device);
		service.putExtra("gistic.veltafen.SDK.EXTRA_AUTHENTICATION_KEY",
				authenticationKey);
		context.startService(service);
		serviceBound = true;
		context.bindService(service, mServiceConnection, 0);
	}

	private void sleep(int millies) {
		try {
			Thread.sleep(millies);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method will write the new configuration to the device
	 * 
	 * @param mCorebluiBeaconCharacteristic
	 *            object containing the new configuration
	 * @return true if operation is started successfully
	 */
	public boolean setiBeaconCharacteristic(
			CorebluiBeaconCharacteristic mCorebluiBeaconCharacteristic) {
		// Always returns true, even when writeCharacteristic refused the write; the real outcome
		// comes through callbacks. An exception, for example from a missing binder, becomes an
		// unconfirmed write response.
		try {
			writeCharacteristic(mCorebluiBeaconCharacteristic);
		} catch (Exception e) {
			callBack.onCharacteristicsWrite(new CharacteristicsResponce());
		}
		return true;
	}

	/**
	 * This method will start lighting the LED for 2 seconds
	 */
	public void TurnOnLED() {
		// Refused during an update or without a binder; a call made while busy is ignored. busy is
		// held for 2000 ms afterwards.
		if (updateRequested && callBack != null) {
			callBack.onError(ERROR_TAG_UPDATE_IN_PROGRESS);
			return;
		}
		if (mBinder == null) {
			callBack.onError(ERROR_DEVICE_NOT_CONNECTED);
			return;
		}
		if (!busy) {
			busy = true;
			mBinder.clearCharacteristicToWrite();
			mBinder.addLedBuzzerCharacteristic(true, false);
			mBinder.writeAllCharacterstics();
			clearBusyAfterDelay(2000);
		}
	}

	final Handler timeoutHandler = new Handler();
	/**
	 * Fires 40 s after requestFirmwareUpdate; if the tag has not disconnected into update mode by
	 * then, the update is abandoned and reported through onOperationComplete.
	 */
	private Runnable firmwareTimeout = new Runnable() {

		@Override
		public void run() {
			if (firmwareUpdatePending) {
				firmwareUpdatePending = false;
				updateRequested = false;
				pendingWrite = false;
				stopDfuService();
				if (progressListener != null) {
					progressListener.onOperationComplete(otaResult);
				}
			}

		}
	};

	private void requestFirmwareUpdate() {

		// Only the update-mode characteristic is queued. The tag's disconnect that follows is
		// handled in the receiver's STATE_DISCONNECTED branch.
		timeoutHandler.postDelayed(firmwareTimeout, 40000);
		updatingFirmware = true;
		firmwareUpdatePending = true;
		mBinder.clearCharacteristicToWrite();
		mBinder.addFirmwareUpdateCharacteristic();
		mBinder.writeAllCharacterstics();
	}

	/**
	 * This method downloads the firmware named in the received update info,
	 * updates the firmware, then writes the configuration.
	 * 
	 * @param firmProgress
	 */

	public boolean updateFirmware(FirmwareUpdateProgress firmProgress) {
		// The listener is stored before the checks so the "up to date" error can reach it; the
		// other refusals go to CallBack.onError instead.
		this.progressListener = firmProgress;
		if (otaInfo == null || !otaInfo.isUpdate()) {
			firmProgress.onError(device.getAddress(),
					UPDATE_ERROR_FIRMWARE_UPTO_DATE);
			return false;
		}
		if (updatingFirmware) {
			callBack.onError(ERROR_FIRMWARE_UPGRADE_ALREDY_IN_PROGRESS);
			return false;
		}
		if (busy) {
			callBack.onError(ERROR_DEVICE_BUSY);
			return false;
		}
		if (connectionState != STATE_CONNECTED) {
			callBack.onError(ERROR_DEVICE_NOT_CONNECTED);
			return false;
		}
		updateRequested = true;
		// The download runs asynchronously; otaResult is assigned right after the task is queued,
		// before its callbacks run on the main thread.
		downloadFirmware();
		otaResult=new OtaResult();
		return true;
	}

	/**
	 * Runs on a new thread: launches DFU with firmwareFile, then stores the current cached
	 * settings with the interval divided by 10, since writeCharacteristic multiplies it again (raw
	 * 1000 goes to 100.0 and back to 1000).
	 */
	private void prepareFirmwareCharacteristic() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				startPendingFirmwareUpdate();
				savedCharacteristic = new CorebluiBeaconCharacteristic(major,
						minor, rssi, uuid, txPower, intervalRaw / 10.0f,
						connectTimeout);
				pendingWrite = true;
			}
		}).start();

	}

	/**
	 * Same as prepareFirmwareCharacteristic, but stores the caller's settings for the rewrite.
	 */
	private void saveCharacteristic(final CorebluiBeaconCharacteristic values) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				startPendingFirmwareUpdate();
				savedCharacteristic = values;
				pendingWrite = true;
			}
		}).start();

	}

	/**
	 * Does nothing when no image has been set; launch failures are only logged.
	 */
	private void startPendingFirmwareUpdate() {
		try {
			if (firmwareFile != null) {
				launchDfuService(firmwareFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startDownloadedFirmware(final File file) {
		try {
			if (file != null) {
				launchDfuService(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flashes the file as an application image with no init file, without keeping the bond, with
	 * notifications off and not in the foreground.
	 */
	private void launchDfuService(File file) {
		AppLogger.infoWithTag("DFU", "Starting Service");
		final String dfuTag = "DFU_CB";
		DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
				.setDeviceName(dfuTag).setKeepBond(

						false);
		starter.setDisableNotification(true).setForeground(false);

		starter.setBinOrHex(DfuBaseService.TYPE_APPLICATION, null,
				file.getPath()).setInitFile(null, null);
		DfuServiceListenerHelper.registerProgressListener(context, dfuListener);
		starter.start(context, DfuService.class);
		// dfuActive is reset and dfuTimeout posted, so if no DFU event arrives within 40000 ms the
		// update is abandoned.
		dfuActive = false;
		timeoutHandler.postDelayed(dfuTimeout, 40000);
	}

	private Runnable dfuTimeout = new Runnable() {

		@Override
		public void run() {
			if (!dfuActive) {
				if (progressListener != null) {
					progressListener.onOperationComplete(otaResult);
				}
				firmwareUpdatePending = false;
				updateRequested = false;
				pendingWrite = false;
				stopDfuService();
			}
		}

	};

	/**
	 * Downloads the image at otaInfo's URL into file "hex" in the app-private "firm" directory,
	 * replacing any earlier download. firmwareFile points at it before the download starts.
	 */
	class DownloadTask extends AsyncTask<String, Integer, String> {
		private boolean failed = false;
		private String errorMessage = "";

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			progressListener.OnDownloadProgressUpdate(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Success moves on to the enter-update-mode write; failure is reported only as a
			// download error, with errorMessage.
			if (!failed) {
				requestFirmwareUpdate();
				if (progressListener != null) {
					progressListener.EnteringUpdateMode();
				}
			} else {
				if (progressListener != null) {
					progressListener.OnDownloadError("Error downloading file:"
							+ errorMessage);
				}
			}

		}

		@Override
		protected void onPreExecute() {
			progressListener.OnDownloadStart();
		}

		@Override
		protected String doInBackground(String... parms) {
			File mydir = context.getDir("firm", Context.MODE_PRIVATE);
			File hexf = new File(mydir, "hex");
			firmwareFile = hexf;
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(otaInfo.getFtpURL());
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					failed = true;
					return (errorMessage = "Server returned HTTP "
							+ connection.getResponseCode() + " "
							+ connection.getResponseMessage());
				}

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();

				// download the file
				input = connection.getInputStream();
				output = new FileOutputStream(hexf);

				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					if (fileLength > 0 && progressListener != null)
						// only if total length is known
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
				// Runs only when the server reported a length; -1 skips it. A mismatch does not
				// return early, but failed decides what onPostExecute does.
				if (fileLength >= 0 && hexf.length() != fileLength) {
					failed = true;
					errorMessage = "Invalid file length";
				}
			} catch (Exception e) {
				errorMessage = e.getMessage();
				failed = true;
				// onPostExecute ignores the returned text and uses failed and errorMessage.
				return e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
			}

			return null;
		}

	}

	/**
	 * Uses a file the caller already has and skips the download.
	 */
	private void beginFirmwareUpdate(final File file) {
		firmwareFile = file;

		requestFirmwareUpdate();
	}

	private void downloadFirmware() {
		new DownloadTask().execute();
	}

	/**
	 * Updates the firmware from an already available OTA image, then writes
	 * the given configuration.
	 * 
	 * @param firmProgress
	 * @param file
	 * @param mCorebluiBeaconCharacteristic
	 */
	private boolean updateFirmwareWithCharacteristic(
			FirmwareUpdateProgress firmProgress, File file,
			CorebluiBeaconCharacteristic mCorebluiBeaconCharacteristic) {
		// Stored before the checks; the disconnect handler writes it after DFU instead of the
		// current settings. Unlike updateFirmware, no OtaInfo is required.
		this.firmwareWriteCharacteristic = mCorebluiBeaconCharacteristic;
		this.progressListener = firmProgress;
		if (updatingFirmware) {
			callBack.onError(ERROR_FIRMWARE_UPGRADE_ALREDY_IN_PROGRESS);
			return false;
		}
		if (busy) {
			callBack.onError(ERROR_DEVICE_BUSY);
			return false;
		}
		if (connectionState != STATE_CONNECTED) {
			callBack.onError(ERROR_DEVICE_NOT_CONNECTED);
			return false;
		}
		updateRequested = true;
		beginFirmwareUpdate(file);
		otaResult=new OtaResult();
		return true;

	}

	/**
	 * Updates the firmware from an already available OTA image, then writes
	 * the configuration.
	 * 
	 * @param firmProgress
	 * @param file
	 */
	private boolean updateFirmwareFromFile(FirmwareUpdateProgress firmProgress,
			File file) {
		// Same as updateFirmwareWithCharacteristic without a characteristic, so the cached current
		// settings are rewritten after the update.
		this.progressListener = firmProgress;
		if (updatingFirmware) {
			callBack.onError(ERROR_FIRMWARE_UPGRADE_ALREDY_IN_PROGRESS);
			return false;
		}
		if (busy) {
			callBack.onError(ERROR_DEVICE_BUSY);
			return false;
		}
		if (connectionState != STATE_CONNECTED) {
			callBack.onError(ERROR_DEVICE_NOT_CONNECTED);
			return false;
		}
		updateRequested = true;
		beginFirmwareUpdate(file);
		otaResult=new OtaResult();
		return true;

	}

	/**
	 * This method will start lighting the Buzzer for 2 seconds
	 */
	public void TurnOnBuzzer() {
		// Same rules as TurnOnLED, sounding the buzzer only.
		if (updateRequested && callBack != null) {
			callBack.onError(ERROR_TAG_UPDATE_IN_PROGRESS);
			return;
		}
		if (mBinder == null) {
			callBack.onError(ERROR_DEVICE_NOT_CONNECTED);
			return;
		}
		if (!busy) {
			busy = true;
			mBinder.clearCharacteristicToWrite();
			mBinder.addLedBuzzerCharacteristic(false, true);
			mBinder.writeAllCharacterstics();
			clearBusyAfterDelay(2000);
		}
	}

	/**
	 * This method will start lighting LED And Buzzer for 2 seconds
	 */
	private void TurnOnLedAndBuzzer() {

		// Checks no update, binder or busy state before writing.
		busy = true;
		mBinder.clearCharacteristicToWrite();
		mBinder.addLedBuzzerCharacteristic(true, true);
		mBinder.writeAllCharacterstics();
		clearBusyAfterDelay(2000);

	}

	/**
	 * Clears busy after the delay whatever set it, so an operation that started in the meantime
	 * loses its guard.
	 */
	private void clearBusyAfterDelay(int millies) {
		mainHandler.postDelayed(new Runnable() {
			public void run() {
				busy = false;
			}
		}, millies);
	}

	private boolean writeCharacteristic(
			CorebluiBeaconCharacteristic mCorebluiBeaconCharacteristic) {
		// the update's own rewrite of the saved settings goes through
		if (updateRequested && mCorebluiBeaconCharacteristic != savedCharacteristic && callBack != null) {
			callBack.onError(ERROR_TAG_UPDATE_IN_PROGRESS);
			return false;
		}
		// Each unset field (null, or interval 0) takes the cached value, so a caller can change
		// one setting; for example, only major 5 keeps every other current value.
		Integer majorToWrite = -1;
		Integer MinorToWrite = -1;
		Integer calRssitoWrite = -99;
		Integer TxpowerToWrite = -99;
		Integer ConnectTimeoutToWrite = -99;
		float IntervalToWrite = -99;
		UUID UUIDtoWrite = null;

		if (mCorebluiBeaconCharacteristic.major == null) {
			majorToWrite = major;
		} else {
			majorToWrite = mCorebluiBeaconCharacteristic.major;
		}

		if (mCorebluiBeaconCharacteristic.minor == null) {
			MinorToWrite = minor;
		} else {
			MinorToWrite = mCorebluiBeaconCharacteristic.minor;
		}

		if (mCorebluiBeaconCharacteristic.interval == 0) {
			IntervalToWrite = intervalRaw;
		} else {
			// Caller units times 10 give raw units; 100.0 becomes 1000.
			IntervalToWrite = (mCorebluiBeaconCharacteristic.interval) * 10;
		}
		if (mCorebluiBeaconCharacteristic.txPower == null) {
			TxpowerToWrite = txPower;
		} else {
			TxpowerToWrite = mCorebluiBeaconCharacteristic.txPower;
		}
		if (mCorebluiBeaconCharacteristic.connectTimeout == null) {
			ConnectTimeoutToWrite = connectTimeout;
		} else {
			ConnectTimeoutToWrite = mCorebluiBeaconCharacteristic.connectTimeout;
		}
		if (mCorebluiBeaconCharacteristic.calibratedRSSI == null) {
			calRssitoWrite = rssi;
		} else {
			calRssitoWrite = mCorebluiBeaconCharacteristic.calibratedRSSI;
		}

		// The queue is emptied so only this write's characteristics are sent.
		mBinder.clearCharacteristicToWrite();
		if (mCorebluiBeaconCharacteristic.uuid != null) {
			UUIDtoWrite = mCorebluiBeaconCharacteristic.uuid;
		} else {
			UUIDtoWrite = uuid;
		}
		return writeConfiguration(majorToWrite,
				MinorToWrite, TxpowerToWrite,
				IntervalToWrite, ConnectTimeoutToWrite, calRssitoWrite,
				UUIDtoWrite);
	}

	private boolean writeConfiguration(int majorToWrite, int MinorToWrite,
			int TxpowerToWrite, float IntervalToWrite,
			int ConnectTimeoutToWrite, int calRssitoWrite, UUID UUIDtoWrite) {
		// The cast truncates; 100.05 times 10 is 1000.5 and becomes raw 1000.
		int intervalRawToWrite = (int) (IntervalToWrite);
		// The UUID characteristic is queued only when the UUID changes.
		if (!uuid.equals(UUIDtoWrite)) {
			mBinder.adduuidCharacteristic(UUIDtoWrite);
		} else {
			UUIDtoWrite = uuid;
		}
		// If any of the six values differs, all six go together in one combined characteristic.
		if (calRssitoWrite != rssi || ConnectTimeoutToWrite != connectTimeout
				|| TxpowerToWrite != txPower || intervalRawToWrite != intervalRaw
				|| MinorToWrite != minor || majorToWrite != major) {
			mBinder.addcombineCharacteristic(majorToWrite, MinorToWrite,
					calRssitoWrite, TxpowerToWrite, intervalRawToWrite,
					ConnectTimeoutToWrite);
		}
		if (busy) {
			callBack.onError(ERROR_DEVICE_BUSY);
			return false;
		}
		// Nothing changed, so the call succeeds without contacting the tag; during a rewrite
		// completion is posted 100 ms later and the update flags are cleared.
		if (mBinder.getCharacteristicToWriteCount() == 0) {
			if (pendingWrite && progressListener != null) {
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						progressListener.onOperationComplete(otaResult);
					}
				}, 100);
				updateRequested = false;
				pendingWrite = false;
				AppLogger.infoWithTag("DFU", "no need to write");

			} else {
				CharacteristicsResponce responce = new CharacteristicsResponce();
				responce.setWriteResponce(CharacteristicsResponce.WRITE_OK);
				callBack.onCharacteristicsWrite(responce);
			}
			AppLogger.infoWithTag(logTag, "mBinder.getCharacteristicToWriteCount()==0");
			return true;
		}
		// The write has started; pendingCharacteristic keeps the interval in raw units for the
		// check on the next combined data, and configurationTimeout bounds the wait at 15 s.
		busy = true;
		mBinder.writeAllCharacterstics();
		pendingCharacteristic = new CorebluiBeaconCharacteristic(majorToWrite,
				MinorToWrite, calRssitoWrite, UUIDtoWrite, TxpowerToWrite,
				IntervalToWrite, ConnectTimeoutToWrite);
		verifyPending = true;
		mainHandler.postDelayed(configurationTimeout, 15000);
		return true;
	}

	/**
	 * Callbacks for progress of dfu
	 * 
	 * 
	 */
	public interface FirmwareUpdateProgress {

		/**
		 * onError receives the UPDATE_ERROR codes. Between download and DFU events,
		 * OnReConfiguring carries status text for the settings rewrite.
		 */
		public void onDeviceConnecting(String address);

		public void onUpdateStart(String address);

		public void onProgressChanged(String address, int percent, float speed,
				float avgSpeed, int currentPart, int partsTotal);

		public void onError(String address, int errorCode);

		public void onUpdateComplete(String address);

		public void OnDownloadStart();

		public void OnDownloadProgressUpdate(int progress);

		public void OnDownloadError(String message);

		public void EnteringUpdateMode();

		public void OnReConfiguring(String status);

		/**
		 * Called on success and on the failure paths (timeouts, a mismatched rewrite); the
		 * OtaResult flags tell which steps succeeded.
		 */
		public void onOperationComplete(OtaResult mOtaResult);
	}

	/**
	 * Unlike the ordinary disconnect branch, it does not stop the service or reset mBinder and
	 * serviceBound; exceptions are only logged.
	 */
	private void disconnectAndUnbind() {
		try {
			if (mBinder != null)
				mBinder.disconnectAndClose();
			if (serviceBound)
				context.unbindService(mServiceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
