/*
 * Drives the beacon configuration client end to end against a simulated GATT beacon and a local
 * backend that offers a firmware version and serves an image. connect builds the beacon with fixed
 * settings and tag info, prepares the beacon service in the host and connects one configuration
 * whose callbacks go to a Recorder, which writes each callback as a line in the shared calls list;
 * tests then wait for or compare those lines. The backend is started once per test and reused by
 * later connects, while each connect destroys the previous configuration first. Firmware tests
 * follow download, update-mode command, DFU service start, then reconnect and settings rewrite.
 */
package veltafen.SDK.Configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.Backend;
import standin.GattBeacon;
import veltafen.SDK.SdkTest;
import veltafen.SDK.Service.DfuService;
import veltafen.SDK.Service.VeltafenBeaconService;

public class ConfigurationJobsTest extends SdkTest {
	/**
	 * KEY is what connect gives the beacon as its key; connecting with any other value is expected
	 * to fail as a connection error.
	 */
	static final String KEY = "YOUR_AUTHENTICATION_KEY", ADDRESS = "C0:00:00:00:00:01";
	static final UUID PROXIMITY = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
	/**
	 * The image content is never parsed here; tests only compare the saved file's bytes with it.
	 */
	static final byte[] FIRMWARE = "not an Intel HEX image".getBytes();

	private Backend backend;
	private GattBeacon beacon;
	private CorebluiBeaconConfiguration config;

	private final Recorder recorder = new Recorder();

	/**
	 * Destroys the configuration and stops the backend so the next test starts with no connection
	 * or server left from this one.
	 */
	@After
	public void close() {
		if (config != null)
			config.onDestroy();
		if (backend != null)
			backend.stop();
	}

	private void connect(String key, boolean hasService) throws Exception {
		// Started only when absent, so a test may start its own backend with another version
		// before connecting.
		if (backend == null) {
			backend = new Backend("2.0", FIRMWARE);
			backend.start();
		}
		// Destroyed first so the earlier connection does not linger while the new beacon is
		// connected.
		if (config != null)
			config.onDestroy();
		beacon = new GattBeacon(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), key, hasService);
		// Settings in the order proximity UUID, major, minor, RSSI, TX power level, interval,
		// connect timeout; settings() returns the numeric ones in the same order.
		beacon.setSettings(PROXIMITY, 1, 2, -59, 3, 1000, 30);
		beacon.setTagInfo("1.0", "VF-1", "B1", true, false);
		host.prepare(VeltafenBeaconService.class);
		config = CorebluiBeaconConfiguration.getInstance(app, beacon.device, recorder);
		config.connect();
	}

	private void connectAndRead() throws Exception {
		connect(KEY, true);
		// The tests treat this callback as the end of the connect reads; the backend offers 2.0
		// against the tag's 1.0.
		await(() -> called("onFirmwareUpdateAvailable 2.0 1.0"));
	}

	@Test
	public void connectReadsSettingsTagInfoAndUpdate() throws Exception {
		connectAndRead();
		// Values are converted on read: TX level 3 is reported as −4 dBm and interval 1000 as
		// 100.0, matching the write side where 50.0 is stored as 500.
		assertTrue(calls.containsAll(List.of("onStateChanged 1", "onStateChanged 3", "onMajorMinorReady 1 2",
				"onTxPowerReady -4", "onIntervalReady 100.0", "onConnectTimeoutReady 30", "onRssiReady -59",
				"onUuidReady " + PROXIMITY, "onTagInfoReady 1.0 VF-1 B1 true false")));
		// The same device yields the same configuration instance.
		assertSame(config, CorebluiBeaconConfiguration.getInstance(app, beacon.device, recorder));
	}

	@Test
	public void connectionErrorsAreReported() throws Exception {
		// A beacon without the service is rejected as unsupported and the state falls to 0.
		connect(KEY, false);
		await(() -> called("onError " + CorebluiBeaconConfiguration.ERROR_UNSUPPORTED_DEVICE));
		assertTrue(called("onStateChanged 0"));

		calls.clear();
		connect(KEY, true);
		// The beacon drops the link when asked to authenticate, which is expected to surface as a
		// connection error.
		beacon.dropOnAuthentication = true;
		await(() -> called("onError " + CorebluiBeaconConfiguration.ERROR_DEVICE_CONNECTION));
		assertTrue(called("onStateChanged 0"));

		calls.clear();
		// A wrong key fails the same way, and no settings are read.
		connect("another key", true);
		await(() -> called("onError " + CorebluiBeaconConfiguration.ERROR_DEVICE_CONNECTION));
		assertTrue(called("onStateChanged 0"));
		assertTrue(calls.stream().noneMatch(call -> call.startsWith("onMajorMinorReady")));
	}

	@Test
	public void writeSettingsIsVerified() throws Exception {
		connectAndRead();
		calls.clear();
		UUID written = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
		// Arguments: major 5, minor 6, RSSI −60, UUID, TX level 2, interval 50.0, connect timeout
		// 40.
		config.setiBeaconCharacteristic(new CorebluiBeaconCharacteristic(5, 6, -60, written, 2, 50f, 40));
		// Tag info is re-read last after a write, so its callback marks the end of the verify
		// pass.
		await(() -> called("onTagInfoReady 1.0 VF-1 B1 true false"));
		// The beacon keeps interval 50.0 as 500, the tenfold unit also seen on read.
		assertArrayEquals(new int[] {5, 6, -60, 2, 500, 40}, beacon.settings());
		assertEquals(written, beacon.proximityUuid());
		// After the write result every setting is read back in this order; TX level 2 reads as 0
		// dBm.
		assertEquals(List.of("onCharacteristicsWrite 1", "onMajorMinorReady 5 6", "onTxPowerReady 0", "onIntervalReady 50.0",
				"onConnectTimeoutReady 40", "onRssiReady -60", "onUuidReady " + written),
				calls.subList(calls.indexOf("onCharacteristicsWrite 1"), calls.indexOf("onCharacteristicsWrite 1") + 7));

		calls.clear();
		// Null fields and a zero interval leave those settings alone; with major already 5 the
		// test expects only the success callback, reported before the call returns, and no reads.
		config.setiBeaconCharacteristic(new CorebluiBeaconCharacteristic(5, null, null, null, null, 0f, null));
		assertEquals(List.of("onCharacteristicsWrite 1"), calls);

		calls.clear();
		// The beacon now ignores writes, so changing major to 7 is reported as failed (0) and the
		// stored major stays 5.
		beacon.ignoreWrites = true;
		config.setiBeaconCharacteristic(new CorebluiBeaconCharacteristic(7, null, null, null, null, 0f, null));
		await(() -> called("onCharacteristicsWrite 0"));
		assertEquals(5, beacon.settings()[0]);
	}

	@Test
	public void ledAndBuzzerWriteTheirCommandOnceWhileBusy() throws Exception {
		connectAndRead();
		// The second call comes while the first command is still busy and writes nothing more.
		config.TurnOnLED();
		config.TurnOnLED();
		assertEquals(List.of(VeltafenBeaconService.COMMAND_LED), beacon.commands);
		calls.clear();
		// Letting two seconds pass and the tag info be re-read ends the busy state, after which
		// the buzzer command goes out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		await(() -> called("onTagInfoReady 1.0 VF-1 B1 true false"));
		config.TurnOnBuzzer();
		assertEquals(List.of(VeltafenBeaconService.COMMAND_LED, VeltafenBeaconService.COMMAND_BUZZER), beacon.commands);
	}

	@Test
	public void updateAndLedBeforeConnectAreRefused() {
		// Instance taken without connect().
		config = CorebluiBeaconConfiguration.getInstance(app, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), recorder);
		// Both calls are refused while unconnected; the LED call reports not connected.
		assertEquals(false, config.updateFirmware(recorder));
		config.TurnOnLED();
		assertTrue(called("onError " + CorebluiBeaconConfiguration.ERROR_DEVICE_NOT_CONNECTED));
	}

	@Test
	public void firmwareUpdateRefusedWhenUpToDateOrDisconnected() throws Exception {
		// A backend at 1.0 equals the tag's version, so updating is refused as up to date; connect
		// reuses this backend because it is already set.
		backend = new Backend("1.0", FIRMWARE);
		backend.start();
		connect(KEY, true);
		await(() -> called("onFirmwareUpdateAvailable 1.0 1.0"));
		assertEquals(false, config.updateFirmware(recorder));
		assertTrue(called("onError " + ADDRESS + " " + CorebluiBeaconConfiguration.UPDATE_ERROR_FIRMWARE_UPTO_DATE));

		// Stopping and clearing the backend lets connectAndRead start a fresh 2.0 one.
		backend.stop();
		backend = null;
		connectAndRead();
		// Once the link drops (state 0), the update is refused as not connected although 2.0 was
		// offered.
		shadowOf(beacon.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		await(() -> called("onStateChanged 0"));
		assertEquals(false, config.updateFirmware(recorder));
		assertTrue(called("onError " + CorebluiBeaconConfiguration.ERROR_DEVICE_NOT_CONNECTED));
	}

	/**
	 * Shared start of the update tests: the download starts on the main looper and reaches 100%,
	 * an LED request during the update is refused, the image lands in the private "firm" directory
	 * as "hex", and the only command written to the beacon is the firmware-update command.
	 */
	private void downloadAndEnterUpdateMode() throws Exception {
		connectAndRead();
		assertTrue(config.updateFirmware(recorder));
		config.TurnOnLED();
		await(() -> called("EnteringUpdateMode"));
		assertTrue(calls.containsAll(List.of("OnDownloadStart true", "OnDownloadProgressUpdate 100",
				"onError " + CorebluiBeaconConfiguration.ERROR_TAG_UPDATE_IN_PROGRESS)));
		assertArrayEquals(FIRMWARE, Files.readAllBytes(new File(app.getDir("firm", Context.MODE_PRIVATE), "hex").toPath()));
		assertEquals(List.of(VeltafenBeaconService.COMMAND_FIRMWARE_UPDATE), beacon.commands);
		calls.clear();
	}

	@Test
	public void firmwareUpdateStartsDfuThenReconnectsAndRewritesSettings() throws Exception {
		downloadAndEnterUpdateMode();
		Intent dfu = null;
		// Polls for up to ten seconds, running the main looper each turn, until the DFU service is
		// started; other started services are passed over.
		for (long end = System.currentTimeMillis() + 10000; dfu == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null && started.getComponent().getClassName().equals(DfuService.class.getName()))
				dfu = started;
		}
		// The DFU request names the beacon's address and the saved image file.
		assertEquals(ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
		assertEquals(new File(app.getDir("firm", Context.MODE_PRIVATE), "hex").getPath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

		// A DFU target that took the image restarts with the new firmware and its default settings.
		beacon.setSettings(PROXIMITY, 0, 0, -59, 3, 1000, 30);
		// Sends a DFU completion broadcast for this address, as the DFU library does on success.
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).sendBroadcast(
				new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED)
						.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, ADDRESS));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(called("onUpdateComplete " + ADDRESS));
		// Time is advanced so the configuration reconnects; the outcome reports both the update
		// and the settings rewrite as successful, and the beacon's defaults are replaced by the
		// settings it had before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await(() -> called("onOperationComplete true true"));
		assertArrayEquals(new int[] {1, 2, -59, 3, 1000, 30}, beacon.settings());
		assertTrue(calls.stream().noneMatch(call -> call.startsWith("onError")));
	}

	@Test
	public void failedDfuIsReportedAndReconnects() throws Exception {
		downloadAndEnterUpdateMode();
		calls.clear();
		// With no completion broadcast the update is expected to end in a connection error, after
		// which the configuration reconnects (state 3, as in a normal connect).
		await(() -> called("onError " + ADDRESS + " " + CorebluiBeaconConfiguration.UPDATE_ERROR_CONNECTION_ERROR));
		await(() -> called("onStateChanged 3"));

		// a second update on the same configuration is followed as the first
		await(() -> called("onFirmwareUpdateAvailable 2.0 1.0"));
		calls.clear();
		// The same instance accepts a second update once the version is offered again.
		assertTrue(config.updateFirmware(recorder));
		await(() -> called("onError " + ADDRESS + " " + CorebluiBeaconConfiguration.UPDATE_ERROR_CONNECTION_ERROR));
	}

	@Test
	public void firmwareOfUnknownLengthIsDownloaded() throws Exception {
		connectAndRead();
		// The backend now sends the image without a length; the download must still finish and
		// reach update mode.
		backend.chunked = true;
		assertTrue(config.updateFirmware(recorder));
		await(() -> called("EnteringUpdateMode"));
	}

	@Test
	public void failedDownloadIsReported() throws Exception {
		connectAndRead();
		backend.stop();
		backend = null;
		// With no backend the download fails, and nothing is written to the beacon.
		config.updateFirmware(recorder);
		await(() -> calls.stream().anyMatch(call -> call.startsWith("OnDownloadError")));
		assertTrue(beacon.commands.isEmpty());
	}

	/** An app's callbacks, each call written down as one line. */
	private class Recorder implements CorebluiBeaconConfiguration.CallBack, CorebluiBeaconConfiguration.FirmwareUpdateProgress {
		/**
		 * Joins the parts with single spaces into one line, for example "onMajorMinorReady 1 2".
		 */
		private void call(Object... parts) {
			StringBuilder line = new StringBuilder();
			for (Object part : parts)
				line.append(line.length() > 0 ? " " : "").append(part);
			calls.add(line.toString());
		}

		public void onStateChanged(int state) { call("onStateChanged", state); }
		public void onUuidReady(String uuid) { call("onUuidReady", uuid); }
		public void onConnectTimeoutReady(int connectTimeout) { call("onConnectTimeoutReady", connectTimeout); }
		public void onTxPowerReady(int txPower) { call("onTxPowerReady", txPower); }
		public void onMajorMinorReady(int major, int minor) { call("onMajorMinorReady", major, minor); }
		public void onIntervalReady(float advInterval) { call("onIntervalReady", advInterval); }
		public void onTagInfoReady(CorebluiBeaconConfiguration.TagInfo info) {
			call("onTagInfoReady", info.getTagVersion(), info.getTagName(), info.getHardwareRevision(), info.isLedAvailable(), info.isBuzzerAvailable());
		}
		public void onRssiReady(int rssi) { call("onRssiReady", rssi); }
		/**
		 * Only the write result code is kept: 1 after a verified write, 0 when the beacon ignored
		 * it.
		 */
		public void onCharacteristicsWrite(CharacteristicsResponce responce) { call("onCharacteristicsWrite", responce.getWriteResponce()); }
		public void onError(int error) { call("onError", error); }
		public void onFirmwareUpdateAvailable(String firmwareVersion, String currentVersion) { call("onFirmwareUpdateAvailable", firmwareVersion, currentVersion); }
		public void onDeviceConnecting(String address) { call("onDeviceConnecting", address); }
		public void onUpdateStart(String address) { call("onUpdateStart", address); }
		/**
		 * Only the percentage is recorded.
		 */
		public void onProgressChanged(String address, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) { call("onProgressChanged", percent); }
		public void onError(String address, int errorCode) { call("onError", address, errorCode); }
		public void onUpdateComplete(String address) { call("onUpdateComplete", address); }
		/**
		 * Records whether the download start ran on the main looper.
		 */
		public void OnDownloadStart() { call("OnDownloadStart", Looper.myLooper() == Looper.getMainLooper()); }
		public void OnDownloadProgressUpdate(int progress) { call("OnDownloadProgressUpdate", progress); }
		public void OnDownloadError(String message) { call("OnDownloadError", message); }
		public void EnteringUpdateMode() { call("EnteringUpdateMode"); }
		public void OnReConfiguring(String status) { call("OnReConfiguring", status); }
		/**
		 * Recorded as two booleans: update success, then settings write success.
		 */
		public void onOperationComplete(OtaResult result) { call("onOperationComplete", result.isOtaSuccessfull(), result.isWriteConfigSuccessful()); }
	}
}
