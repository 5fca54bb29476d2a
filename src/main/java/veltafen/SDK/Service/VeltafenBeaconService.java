/*
 * Holds one GATT session to a beacon for a bound client. onStartCommand supplies the device and
 * key, ServiceBinder methods start each operation, and gattCallback starts the next read or write
 * when the previous one completes. The head of readQueue and writeQueue stays queued until its
 * callback arrives, so both queues are shared by binder calls and callbacks. Each callback ignores
 * any BluetoothGatt other than the current gatt, which closeGatt sets to null, so late events from
 * a closed link are dropped. Results reach the client only as local broadcasts; reading the tag
 * info also starts a backend update check on a new thread.
 */
package veltafen.SDK.Service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.google.gson.Gson;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import veltafen.SDK.util.ApiClient;
import veltafen.SDK.util.AppLogger;
import veltafen.SDK.util.GattUtils;
import veltafen.SDK.util.ServerConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Talks to one beacon over GATT for CorebluiBeaconConfiguration: connects when the binder asks,
 * authenticates, reads and writes the settings, and asks the backend for newer firmware. Every
 * result goes out as a local broadcast.
 *
 * GATT layout of the beacon: one service holding the characteristics below. The UUID is the 16
 * proximity bytes, most significant first; the settings are little-endian: major (uint16), minor
 * (uint16), calibrated RSSI (sint8), TX power level (uint8), advertising interval in tenths
 * (uint16), connectable time (uint16); the tag info is the text
 * "version,name,hardwareRevision,led,buzzer"; a command is one byte.
 */
public class VeltafenBeaconService extends Service {
	/**
	 * Each UUID is built from a 16-bit number by GattUtils; all characteristics are looked up
	 * inside the service at SERVICE_UUID.
	 */
	public static final UUID SERVICE_UUID = GattUtils.uuidFromAssignedNumber(0xFFF0);
	public static final UUID AUTHENTICATION_UUID = GattUtils.uuidFromAssignedNumber(0xFFF1);
	public static final UUID PROXIMITY_UUID = GattUtils.uuidFromAssignedNumber(0xFFF2);
	public static final UUID COMBINE_UUID = GattUtils.uuidFromAssignedNumber(0xFFF3);
	public static final UUID TAG_INFO_UUID = GattUtils.uuidFromAssignedNumber(0xFFF4);
	public static final UUID COMMAND_UUID = GattUtils.uuidFromAssignedNumber(0xFFF5);
	/**
	 * 2 (major) + 2 (minor) + 1 (RSSI) + 1 (TX power) + 2 (interval) + 2 (connectable time) = 10
	 * bytes.
	 */
	public static final int COMBINE_LENGTH = 10;

	/**
	 * LED and buzzer are bits of one command byte (both on gives 0x03); the firmware update is a
	 * separate command value, 0x10.
	 */
	public static final byte COMMAND_LED = 0x01;
	public static final byte COMMAND_BUZZER = 0x02;
	public static final byte COMMAND_FIRMWARE_UPDATE = 0x10;

	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 3;

	private static final String PREFIX = "gistic.veltafen.SDK.";
	public static final String ACTION_STATE_CHANGED = PREFIX + "ACTION_STATE_CHANGED",
			ACTION_DONE = PREFIX + "ACTION_DONE",
			ACTION_AUTHUNTICATION_READY = PREFIX + "ACTION_AUTHUNTICATION_READY",
			ACTION_COMBINE_DATA_READY = PREFIX + "ACTION_COMBINE_DATA_READY",
			ACTION_TAG_INFO_READY = PREFIX + "ACTION_TAG_INFO_READY",
			ACTION_WRITE_DONE = PREFIX + "ACTION_WRITE_DONE",
			ACTION_GATT_ERROR = PREFIX + "ACTION_GATT_ERROR",
			ACTION_UPDATE_AVAILABLE = PREFIX + "ACTION_UPDATE_AVAILABLE";
	public static final String EXTRA_DATA = PREFIX + "EXTRA_DATA",
			EXTRA_AUTHENTICATION_KEY = PREFIX + "EXTRA_AUTHENTICATION_KEY",
			EXTRA_MAJOR = PREFIX + "EXTRA_MAJOR",
			EXTRA_MINOR = PREFIX + "EXTRA_MINOR",
			EXTRA_DATA_RSSI = PREFIX + "EXTRA_DATA_RSSI",
			EXTRA_TX = PREFIX + "EXTRA_TX",
			EXTRA_INTERVAL = PREFIX + "EXTRA_INTERVAL",
			EXTRA_DATA_CONNECTABLE_TIME = PREFIX + "EXTRA_DATA_CONNECTABLE_TIME",
			EXTRA_UUID_STRING = PREFIX + "EXTRA_UUID_STRING",
			DATA_TAG_INFO = PREFIX + "DATA_TAG_INFO",
			EXTRA_DATA_UPDATE_INFO = PREFIX + "EXTRA_DATA_UPDATE_INFO";

	/**
	 * Set only by onStartCommand. The service must be started with EXTRA_DATA and
	 * EXTRA_AUTHENTICATION_KEY before connect() and authunticateTag() dereference them.
	 */
	private BluetoothDevice device;
	private String authenticationKey;
	private BluetoothGatt gatt;
	private int state = STATE_DISCONNECTED;
	private UUID proximityUuid;
	/**
	 * The head is the characteristic being read; it is removed only when its read completes.
	 */
	private final LinkedList<UUID> readQueue = new LinkedList<>();
	/**
	 * The head is the pair being written; authentication writes bypass this queue.
	 */
	private final LinkedList<Pair<UUID, byte[]>> writeQueue = new LinkedList<>();
	private final ServiceBinder binder = new ServiceBinder();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent keeps the device and key that are already held.
		if (intent != null) {
			device = intent.getParcelableExtra(EXTRA_DATA);
			authenticationKey = intent.getStringExtra(EXTRA_AUTHENTICATION_KEY);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		binder.disconnectAndClose();
		super.onDestroy();
	}

	public class ServiceBinder extends Binder {
		public int getState() {
			return state;
		}

		/**
		 * autoConnect is false. STATE_CONNECTING is broadcast before connectGatt, even when it
		 * returns null and this method reports false.
		 */
		public boolean connect() {
			setState(STATE_CONNECTING);
			gatt = device.connectGatt(VeltafenBeaconService.this, false, gattCallback);
			return gatt != null;
		}

		public void disconnectAndClose() {
			// The gatt field is cleared first, so the old link's disconnect callback fails the g
			// != gatt check, and this method reports the state itself only when it actually
			// changes.
			closeGatt();
			if (state != STATE_DISCONNECTED)
				setState(STATE_DISCONNECTED);
		}

		/**
		 * Drops the link without reporting the disconnect, then connects again so that the
		 * settings are read anew.
		 */
		public void reconnect() {
			closeGatt();
			// The state is set directly rather than through setState, so no STATE_DISCONNECTED
			// broadcast goes out before connect() broadcasts STATE_CONNECTING.
			state = STATE_DISCONNECTED;
			connect();
		}

		public void authunticateTag() {
			// String.getBytes() uses the platform default charset. The write's completion
			// broadcasts ACTION_AUTHUNTICATION_READY without touching writeQueue.
			write(AUTHENTICATION_UUID, authenticationKey.getBytes());
		}

		/**
		 * The order matters: PROXIMITY_UUID must be read before COMBINE_UUID, because the combine
		 * broadcast carries the proximityUuid stored by the earlier read. Clearing the queue first
		 * drops leftovers from an aborted round.
		 */
		public void readFirst() {
			readQueue.clear();
			readQueue.add(PROXIMITY_UUID);
			readQueue.add(COMBINE_UUID);
			readQueue.add(TAG_INFO_UUID);
			readNext();
		}

		public void clearCharacteristicToWrite() {
			writeQueue.clear();
		}

		public void adduuidCharacteristic(UUID uuid) {
			// ByteBuffer is big-endian by default, which gives the most-significant-first layout
			// that onCharacteristicRead decodes with the same default order.
			writeQueue.add(new Pair<>(PROXIMITY_UUID, ByteBuffer.allocate(16)
					.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array()));
		}

		public void addcombineCharacteristic(int major, int minor, int rssi, int txPower, int interval, int connectTimeout) {
			// The casts keep only the low bits: major 70000 is sent as 4464, and rssi -59 as the
			// byte 0xC5. For example, major 100 and minor 1 start the value with 64 00 01 00.
			writeQueue.add(new Pair<>(COMBINE_UUID, ByteBuffer.allocate(COMBINE_LENGTH).order(ByteOrder.LITTLE_ENDIAN)
					.putShort((short) major).putShort((short) minor).put((byte) rssi).put((byte) txPower)
					.putShort((short) interval).putShort((short) connectTimeout).array()));
		}

		public void addLedBuzzerCharacteristic(boolean led, boolean buzzer) {
			// For example, led true and buzzer false give 0x01; both false give 0x00.
			writeQueue.add(new Pair<>(COMMAND_UUID, new byte[] {(byte) ((led ? COMMAND_LED : 0) | (buzzer ? COMMAND_BUZZER : 0))}));
		}

		public void addFirmwareUpdateCharacteristic() {
			writeQueue.add(new Pair<>(COMMAND_UUID, new byte[] {COMMAND_FIRMWARE_UPDATE}));
		}

		public int getCharacteristicToWriteCount() {
			return writeQueue.size();
		}

		/**
		 * Writes the queue one characteristic after another; the next write starts when the
		 * beacon confirms the one before.
		 */
		public void writeAllCharacterstics() {
			// Only the head is written here; onCharacteristicWrite removes it and calls this again
			// for the next one. An empty queue writes nothing and broadcasts nothing.
			if (!writeQueue.isEmpty())
				write(writeQueue.peek().first, writeQueue.peek().second);
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (g != gatt)
				return;
			// ACTION_DONE is sent only after service discovery, so the client can tell a usable
			// link apart from a bare connection.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				setState(STATE_CONNECTED);
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				closeGatt();
				setState(STATE_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			if (g != gatt)
				return;
			// A missing service is checked first, so it reports -1 even when discovery returned
			// success.
			if (g.getService(SERVICE_UUID) == null)
				gattError(-1);
			else if (status != BluetoothGatt.GATT_SUCCESS)
				gattError(status);
			else
				broadcast(new Intent(ACTION_DONE));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			if (g != gatt)
				return;
			// A failed write empties the queue, so no later write is attempted.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				writeQueue.clear();
				gattError(status);
			} else if (AUTHENTICATION_UUID.equals(characteristic.getUuid())) {
				broadcast(new Intent(ACTION_AUTHUNTICATION_READY));
			} else if (!writeQueue.isEmpty()) {
				// After the last pair, ACTION_WRITE_DONE is sent unless that pair was the
				// firmware-update command on COMMAND_UUID. For example, with [combine, firmware]
				// queued, the combine write is followed by the firmware write, and then no
				// broadcast. If the queue was already empty when the callback arrives, nothing is
				// sent.
				byte[] written = writeQueue.poll().second;
				if (!writeQueue.isEmpty())
					binder.writeAllCharacterstics();
				else if (written[0] != COMMAND_FIRMWARE_UPDATE || !COMMAND_UUID.equals(characteristic.getUuid()))
					broadcast(new Intent(ACTION_WRITE_DONE));
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			if (g != gatt)
				return;
			// A failed read empties the queue, so the remaining characteristics are not read.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				readQueue.clear();
				gattError(status);
				return;
			}
			byte[] value = characteristic.getValue();
			UUID read = characteristic.getUuid();
			if (PROXIMITY_UUID.equals(read)) {
				ByteBuffer buffer = ByteBuffer.wrap(value);
				// Decodes the 16 bytes as two big-endian longs, mirroring adduuidCharacteristic.
				proximityUuid = new UUID(buffer.getLong(), buffer.getLong());
			} else if (COMBINE_UUID.equals(read)) {
				// The offsets 0, 2, 4, 5, 6 and 8 follow the 10-byte layout; proximityUuid comes
				// from the read that readFirst queues before this one.
				broadcast(new Intent(ACTION_COMBINE_DATA_READY)
						.putExtra(EXTRA_MAJOR, GattUtils.readInteger(value, GattUtils.UINT16, 0))
						.putExtra(EXTRA_MINOR, GattUtils.readInteger(value, GattUtils.UINT16, 2))
						.putExtra(EXTRA_DATA_RSSI, GattUtils.readInteger(value, GattUtils.SINT8, 4))
						.putExtra(EXTRA_TX, GattUtils.readInteger(value, GattUtils.UINT8, 5))
						.putExtra(EXTRA_INTERVAL, GattUtils.readInteger(value, GattUtils.UINT16, 6))
						.putExtra(EXTRA_DATA_CONNECTABLE_TIME, GattUtils.readInteger(value, GattUtils.UINT16, 8))
						.putExtra(EXTRA_UUID_STRING, new ParcelUuid(proximityUuid)));
			} else if (TAG_INFO_UUID.equals(read)) {
				String tagInfo = GattUtils.readString(value, 0);
				broadcast(new Intent(ACTION_TAG_INFO_READY).putExtra(DATA_TAG_INFO, tagInfo));
				// For example, "1.0,VF-Door,rev-B,true,true" posts "1.0" and "rev-B". Text with
				// fewer than three fields posts the hardware as "".
				String[] fields = tagInfo.split(",");
				checkForUpdate(fields[0], fields.length > 2 ? fields[2] : "");
			}
			// The head is removed only now, after the value has been handled, and the next read
			// starts from here.
			readQueue.poll();
			readNext();
		}
	};

	private void readNext() {
		// Does nothing when the link is closed, the service is missing or the queue is empty; the
		// last case is what ends a readFirst round.
		BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE_UUID);
		if (service != null && !readQueue.isEmpty())
			gatt.readCharacteristic(service.getCharacteristic(readQueue.peek()));
	}

	@SuppressWarnings("deprecation")
	private void write(UUID uuid, byte[] value) {
		// The write is dropped without any broadcast when there is no link or no beacon service.
		BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE_UUID);
		if (service == null)
			return;
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
		characteristic.setValue(value);
		gatt.writeCharacteristic(characteristic);
	}

	private void closeGatt() {
		// The field is cleared before closing, so callbacks still arriving from the old link fail
		// the g != gatt checks.
		BluetoothGatt old = gatt;
		gatt = null;
		if (old != null) {
			old.disconnect();
			old.close();
		}
	}

	private void setState(int newState) {
		state = newState;
		broadcast(new Intent(ACTION_STATE_CHANGED).putExtra(EXTRA_DATA, newState));
	}

	/** -1 when the device lacks the beacon's service, else the GATT status. */
	private void gattError(int code) {
		broadcast(new Intent(ACTION_GATT_ERROR).putExtra(EXTRA_DATA, code));
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Posts the tag's version and hardware to the backend off the main thread and broadcasts its
	 * answer, newer firmware or not; no answer gives no broadcast.
	 */
	private void checkForUpdate(final String version, final String hardware) {
		// Android forbids network calls on the main thread. The broadcast is therefore sent from
		// this worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject body = new JSONObject();
					body.put("version", version);
					body.put("hardware", hardware);
					HttpResponse response = new ApiClient().postJson(ServerConfig.checkOtaUpdatesUrl, body);
					// Gson fills OtaInfo from JSON keys matching its field names. It returns null
					// when the body holds no JSON value, and then nothing is broadcast.
					OtaInfo info = new Gson().fromJson(EntityUtils.toString(response.getEntity()), OtaInfo.class);
					if (info != null)
						broadcast(new Intent(ACTION_UPDATE_AVAILABLE).putExtra(EXTRA_DATA_UPDATE_INFO, info));
				} catch (Exception e) {
					// Network, JSON and parse failures are only logged, so the client hears
					// nothing in those cases.
					AppLogger.error("Update check failed: " + e);
				}
			}
		}).start();
	}

	/**
	 * The backend's answer to an update check, read from its JSON by field name.
	 */
	public static class OtaInfo implements Parcelable {
		private String firmwareVersion;
		private boolean update;
		private String ftpURL;
		private String ftpPort;
		private String ftpUserName;
		private String ftpPassword;

		/**
		 * Fields are read in exactly the order writeToParcel writes them, with the boolean carried
		 * as an int 1 or 0; changing one side requires changing the other.
		 */
		protected OtaInfo(Parcel in) {
			firmwareVersion = in.readString();
			update = in.readInt() != 0;
			ftpURL = in.readString();
			ftpPort = in.readString();
			ftpUserName = in.readString();
			ftpPassword = in.readString();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(firmwareVersion);
			out.writeInt(update ? 1 : 0);
			out.writeString(ftpURL);
			out.writeString(ftpPort);
			out.writeString(ftpUserName);
			out.writeString(ftpPassword);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Lets the OtaInfo carried in ACTION_UPDATE_AVAILABLE be rebuilt from a Parcel on the
		 * receiving side.
		 */
		public static final Creator<OtaInfo> CREATOR = new Creator<OtaInfo>() {
			@Override
			public OtaInfo createFromParcel(Parcel in) {
				return new OtaInfo(in);
			}

			@Override
			public OtaInfo[] newArray(int size) {
				return new OtaInfo[size];
			}
		};

		public String getFirmwareVersion() {
			return firmwareVersion;
		}

		public boolean isUpdate() {
			return update;
		}

		public String getFtpURL() {
			return ftpURL;
		}

		public String getFtpPort() {
			return ftpPort;
		}

		public String getFtpUserName() {
			return ftpUserName;
		}

		public String getFtpPasswprd() {
			return ftpPassword;
		}
	}
}
