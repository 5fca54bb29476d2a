package standin;

import static org.robolectric.Shadows.shadowOf;
import static veltafen.SDK.Service.VeltafenBeaconService.*;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import veltafen.SDK.util.GattUtils;

/**
 * Stand-in for a VeltaFen beacon's GATT server, in the layout that VeltafenBeaconService's
 * constants name: it answers the connection that the SDK opens to its device, offers its service,
 * accepts only its own authentication key, keeps what is written to it and answers reads with
 * that, and drops the link on the firmware-update command as the real beacon does to restart in
 * its bootloader. A beacon without the service offers the battery service only.
 */
public class GattBeacon implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
	public final BluetoothDevice device;
	/** Written settings are refused silently, so that a re-read shows the old ones. */
	public boolean ignoreWrites;
	/** The link drops when the authentication key arrives. */
	public boolean dropOnAuthentication;
	public final List<Byte> commands = new ArrayList<>();

	private final byte[] key;
	private final BluetoothGattService service;
	private final Map<UUID, byte[]> memory = new HashMap<>();
	private final Handler main = new Handler(Looper.getMainLooper());

	public GattBeacon(BluetoothDevice device, String key, boolean hasBeaconService) {
		this.device = device;
		this.key = key.getBytes();
		service = new BluetoothGattService(hasBeaconService ? SERVICE_UUID : GattUtils.uuidFromAssignedNumber(0x180F),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// When hasBeaconService is false, these five characteristics go into the battery service
		// too. Unlike a standard Battery Service, that service then has no Battery Level
		// characteristic.
		for (UUID uuid : new UUID[] {AUTHENTICATION_UUID, PROXIMITY_UUID, COMBINE_UUID, TAG_INFO_UUID, COMMAND_UUID}) {
			service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
					BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
		}
		shadowOf(device).setGattConnectionInterceptor(this);
	}

	public void setSettings(UUID uuid, int major, int minor, int rssi, int txLevel, int interval, int connectTimeout) {
		store(PROXIMITY_UUID, ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits()).array());
		store(COMBINE_UUID, ByteBuffer.allocate(COMBINE_LENGTH).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short) major).putShort((short) minor).put((byte) rssi).put((byte) txLevel)
				.putShort((short) interval).putShort((short) connectTimeout).array());
	}

	public void setTagInfo(String version, String name, String hardware, boolean led, boolean buzzer) {
		store(TAG_INFO_UUID, (version + "," + name + "," + hardware + "," + led + "," + buzzer).getBytes());
	}

	/** The settings held now: major, minor, RSSI, TX level, interval, connectable time. */
	public int[] settings() {
		ByteBuffer value = ByteBuffer.wrap(memory.get(COMBINE_UUID)).order(ByteOrder.LITTLE_ENDIAN);
		return new int[] {value.getShort() & 0xFFFF, value.getShort() & 0xFFFF, value.get(), value.get() & 0xFF,
				value.getShort() & 0xFFFF, value.getShort() & 0xFFFF};
	}

	public UUID proximityUuid() {
		ByteBuffer value = ByteBuffer.wrap(memory.get(PROXIMITY_UUID));
		return new UUID(value.getLong(), value.getLong());
	}

	private void store(UUID uuid, byte[] value) {
		memory.put(uuid, value.clone());
		service.getCharacteristic(uuid).setValue(value.clone());
	}

	@Override
	public void onNewGattConnection(BluetoothGatt gatt) {
		ShadowBluetoothGatt link = shadowOf(gatt);
		link.addDiscoverableService(service);
		link.setGattCallback(new Link(link, link.getGattCallback()));
		main.post(() -> link.notifyConnection(device.getAddress()));
	}

	/** The beacon's side of one connection; the SDK's callback hears what the beacon answers. */
	private class Link extends BluetoothGattCallback {
		private final ShadowBluetoothGatt link;
		private final BluetoothGattCallback app;

		Link(ShadowBluetoothGatt link, BluetoothGattCallback app) {
			this.link = link;
			this.app = app;
		}

		private void drop() {
			main.post(() -> link.notifyDisconnection(device.getAddress()));
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			app.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			UUID uuid = characteristic.getUuid();
			byte[] value = characteristic.getValue();
			if (AUTHENTICATION_UUID.equals(uuid)) {
				if (dropOnAuthentication) {
					drop();
					return;
				}
				app.onCharacteristicWrite(gatt, characteristic, Arrays.equals(value, key)
						? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
			} else if (COMMAND_UUID.equals(uuid)) {
				commands.add(value[0]);
				app.onCharacteristicWrite(gatt, characteristic, status);
				if (value[0] == COMMAND_FIRMWARE_UPDATE)
					drop();
			} else {
				if (ignoreWrites)
					characteristic.setValue(memory.get(uuid).clone());
				else
					memory.put(uuid, value.clone());
				app.onCharacteristicWrite(gatt, characteristic, status);
			}
		}
	}
}
