/*
 * Checks that Gson fills the DFU manifest classes from snake_case JSON keys, leaving absent
 * objects null and absent numbers 0. It also checks that each DFU exception builds its message
 * from its text and its code.
 */
package app.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.io.IOException;

import org.junit.Test;

import app.dfu.errors.ConnectionStateException;
import app.dfu.errors.DfuException;
import app.dfu.errors.ErrorCodeException;
import app.dfu.errors.ProtocolErrorException;
import app.dfu.errors.TransportIoException;
import app.dfu.manifest.Manifest;
import app.dfu.manifest.ManifestRoot;

public class ManifestAndErrorsTest {

	@Test
	public void gsonReadsTheManifestAndLeavesAbsentKeysEmpty() {
		Manifest manifest = new Gson().fromJson("{\"manifest\": {"
				+ "\"application\": {\"bin_file\": \"app.bin\", \"dat_file\": \"app.dat\", \"init_packet_data\": {\"crc\": 1}},"
				+ "\"softdevice_bootloader\": {\"bin_file\": \"sd_bl.bin\", \"bl_size\": 24576, \"sd_size\": 126032}}}",
				ManifestRoot.class).getManifest();
		assertEquals("app.bin", manifest.getApplication().getBinFile());
		assertEquals("app.dat", manifest.getApplication().getDatFile());
		// The init_packet_data object is present, so a non-null InitPacketData is created even
		// though its crc key is not read.
		assertNotNull(manifest.getApplication().getInitPacketData());
		assertEquals("sd_bl.bin", manifest.getSoftdeviceBootloader().getBinFile());
		assertEquals(24576, manifest.getSoftdeviceBootloader().getBlSize());
		assertEquals(126032, manifest.getSoftdeviceBootloader().getSdSize());
		// dat_file is absent from softdevice_bootloader, so the field stays null.
		assertNull(manifest.getSoftdeviceBootloader().getDatFile());
		assertNull(manifest.getSoftdevice());
		assertNull(manifest.getBootloader());

		// An empty object still creates the entry, and its int sizes stay at 0.
		Manifest sizes = new Gson().fromJson("{\"manifest\": {\"softdevice_bootloader\": {}}}", ManifestRoot.class).getManifest();
		assertEquals(0, sizes.getSoftdeviceBootloader().getBlSize());
		// Without a manifest key, getManifest returns null rather than an empty Manifest.
		assertNull(new Gson().fromJson("{}", ManifestRoot.class).getManifest());
	}

	@Test
	public void errorsCarryTheirStateInTheMessage() {
		assertEquals("Lost (connection state: -2)", new ConnectionStateException("Lost", -2).getMessage());
		assertEquals("Failed (error 133)", new ErrorCodeException("Failed", 133).getMessage());
		// The code is printed in decimal: 0x4085 is 16517.
		assertEquals("Failed (error 16517)", new ErrorCodeException("Failed", 0x4085).getMessage());
		ProtocolErrorException protocol = new ProtocolErrorException("Rejected", 0x4006);
		// Unlike ErrorCodeException, the message shows 6 for 0x4006, while getState still returns
		// the full 0x4006.
		assertEquals("Rejected (error 6)", protocol.getMessage());
		assertEquals(0x4006, protocol.getState());
		// Being an IOException, it is caught by any handler for IOException.
		assertTrue(new TransportIoException("Closed") instanceof IOException);
		// The no-argument constructor leaves the message null.
		assertNull(new DfuException().getMessage());
	}
}
