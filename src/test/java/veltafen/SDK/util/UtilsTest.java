/*
 * Tests the SDK's helpers: firmware download over FTP and from a stream into the app's private
 * storage, device registration over HTTP with its response codes, GATT value decoding, and small
 * conversions. The servers are real local ones on free ports: a fake FTP server holding one file
 * and an HTTP server with three fixed answers.
 */
package veltafen.SDK.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import veltafen.SDK.Service.VeltafenBeaconService;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds OtaInfo from JSON as Gson reads it, with the port given as a string.
	 */
	private VeltafenBeaconService.OtaInfo otaInfo(String url, int port, String password) {
		return new Gson().fromJson(new JSONObject(java.util.Map.of("ftpURL", url, "ftpPort", String.valueOf(port),
				"ftpUserName", "beacon", "ftpPassword", password)).toString(), VeltafenBeaconService.OtaInfo.class);
	}

	@Test
	public void firmwareComesOverFtpOrFromAStream() throws Exception {
		byte[] firmware = {0x3a, 0x10, 0x00, (byte) 0xff, 0x0d};
		FakeFtpServer ftp = new FakeFtpServer();
		// Port 0 lets the server pick a free port, read back after start.
		ftp.setServerControlPort(0);
		ftp.addUserAccount(new UserAccount("beacon", "secret", "/"));
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		FileEntry entry = new FileEntry("/ftp/fw-2.0.hex");
		entry.setContents(firmware);
		files.add(entry);
		ftp.setFileSystem(files);
		ftp.start();
		try {
			int port = ftp.getServerControlPort();
			File saved = CommonUtils.downloadFirmwareFtp(context, null, null, otaInfo("ftp://127.0.0.1/ftp/fw-2.0.hex", port, "secret"));
			// The image goes to the file "hex" in the private "firm" directory.
			assertEquals(new File(context.getDir("firm", Context.MODE_PRIVATE), "hex"), saved);
			assertArrayEquals(firmware, Files.readAllBytes(saved.toPath()));
			// A missing file and a wrong password both give null instead of a file.
			assertNull(CommonUtils.downloadFirmwareFtp(context, null, null, otaInfo("ftp://127.0.0.1/ftp/missing.hex", port, "secret")));
			assertNull(CommonUtils.downloadFirmwareFtp(context, null, null, otaInfo("ftp://127.0.0.1/ftp/fw-2.0.hex", port, "wrong")));
		} finally {
			ftp.stop();
		}
		File streamed = CommonUtils.saveFirmwareStream(context, new ByteArrayInputStream(new byte[] {1, 2, 3}), "fw");
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(streamed.toPath()));
	}

	@Test
	public void registerDeviceReadsTheAnswerCode() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each path answers with fixed text; the body is read first, and the length given is in
		// characters, which equals bytes for this ASCII text.
		for (String[] answer : new String[][] {{"/ok", "{\"Response_Code\":0,\"API_Key\":\"k-1\"}"},
				{"/refused", "{\"Response_Code\":3,\"API_Key\":\"k-2\"}"}, {"/html", "<html>"}}) {
			server.createContext(answer[0], exchange -> {
				exchange.getRequestBody().readAllBytes();
				exchange.sendResponseHeaders(200, answer[1].length());
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(answer[1].getBytes());
				}
			});
		}
		server.start();
		int closedPort;
		// Opening and closing a socket yields a port nothing listens on, for the
		// connection-failure case.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			JSONObject device = new JSONObject().put("mac", "C0:00:00:00:00:01");
			ApiClient client = new ApiClient();
			ApiClient.ApiResult ok = client.registerDevice(base + "/ok", device);
			// Code 0 returns the API key; any other code, 3 here, leaves the key null.
			assertEquals(List.of(0, "k-1"), List.of(ok.responseCode, ok.apiKey));
			ApiClient.ApiResult refused = client.registerDevice(base + "/refused", device);
			assertEquals(3, refused.responseCode);
			assertNull(refused.apiKey);
			// A non-JSON reply gives 10 and an unreachable server −1.
			assertEquals(10, client.registerDevice(base + "/html", device).responseCode);
			assertEquals(-1, client.registerDevice("http://127.0.0.1:" + closedPort + "/ok", device).responseCode);
			// A null URL gives null rather than throwing.
			assertNull(client.postJson(null, device));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void gattValuesAndUnits() {
		// Values are little-endian: fe ff is 0xfffe unsigned or −2 signed; bytes 2–5 (34 12 78 56)
		// give 0x56781234, and bytes 4–7 give 0x82345678, negative as an int.
		byte[] value = {(byte) 0xfe, (byte) 0xff, 0x34, 0x12, 0x78, 0x56, 0x34, (byte) 0x82};
		assertEquals(List.of(0xfe, -2, 0xfffe, -2, 0x56781234, 0x82345678),
				List.of(GattUtils.readInteger(value, GattUtils.UINT8, 0), GattUtils.readInteger(value, GattUtils.SINT8, 0),
						GattUtils.readInteger(value, GattUtils.UINT16, 0), GattUtils.readInteger(value, GattUtils.SINT16, 0),
						GattUtils.readInteger(value, GattUtils.UINT32, 2), GattUtils.readInteger(value, GattUtils.SINT32, 4)));
		// Four bytes from offset 6 run past the end, so null; an unknown format or a null array
		// also gives null.
		assertNull(GattUtils.readInteger(value, GattUtils.UINT32, 6));
		assertNull(GattUtils.readInteger(value, 0x99, 0));
		assertNull(GattUtils.readInteger(null, GattUtils.UINT8, 0));
		// SFLOAT 0xf16c has exponent 0xf (−1) and mantissa 0x16c (364), giving 36.4; FLOAT
		// 0xfffffffb has exponent −1 and mantissa −5, giving −0.5; one byte is too short.
		assertEquals(36.4f, GattUtils.readFloat(new byte[] {0x6c, (byte) 0xf1}, GattUtils.SFLOAT, 0), 0.001f);
		assertEquals(-0.5f, GattUtils.readFloat(new byte[] {(byte) 0xfb, (byte) 0xff, (byte) 0xff, (byte) 0xff}, GattUtils.FLOAT, 0), 0.001f);
		assertNull(GattUtils.readFloat(new byte[] {1}, GattUtils.SFLOAT, 0));
		// Strings are read from the offset to the end; an offset past the end gives null.
		assertEquals("VF-1", GattUtils.readString("xxVF-1".getBytes(), 2));
		assertNull(GattUtils.readString("VF".getBytes(), 3));
		// A 16-bit assigned number is placed into the Bluetooth base UUID.
		assertEquals("0000180f-0000-1000-8000-00805f9b34fb", GattUtils.assignedNumberToUuidString(0x180F));
		assertEquals("180f", GattUtils.toHex(0x180F));
		// Hex parsing accepts either case, while bytesToHexString writes upper case with the given
		// separator.
		assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, GattUtils.hexStringToBytes("0aFF"));
		assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, GattUtils.hexBytesToBytes("0aff".getBytes()));

		assertEquals("0A:FF", CommonUtils.bytesToHexString(new byte[] {0x0a, (byte) 0xff}, ":"));
		// (byte) 200 holds −56; toUnsigned gives back 200.
		assertEquals(200, CommonUtils.toUnsigned((byte) 200));
		int[] dbm = new int[10];
		for (int level = 0; level < 10; level++)
			dbm[level] = CommonUtils.toTxPowerDbm(level);
		// Levels 0 to 9 map to this dBm table, matching the configuration tests where level 3
		// reads as −4 and level 2 as 0.
		assertArrayEquals(new int[] {0, 4, 0, -4, -8, -12, -16, -20, -30, 9}, dbm);
		// Integer average: 7 / 3 truncates to 2, and an empty list gives 0.
		assertEquals(2, CommonUtils.average(List.of(1, 2, 4)));
		assertEquals(0, CommonUtils.average(List.of()));
	}
}
