package app.dfu.manifest;

import com.google.gson.annotations.SerializedName;

/**
 * The manifest section of the DFU manifest JSON, holding the application, softdevice, bootloader and combined
 * softdevice/bootloader file entries.
 */
public class Manifest {
	/**
	 * These three fields have no annotation, so Gson matches them by field name and renaming one
	 * changes the expected JSON key. Any getter returns null when its key is absent.
	 */
	protected ManifestFile application;
	protected ManifestFile softdevice;
	protected ManifestFile bootloader;

	@SerializedName("softdevice_bootloader")
	protected SoftdeviceBootloaderFile softdeviceBootloader;

	public ManifestFile getApplication() {
		return application;
	}

	public ManifestFile getBootloader() {
		return bootloader;
	}

	public ManifestFile getSoftdevice() {
		return softdevice;
	}

	public SoftdeviceBootloaderFile getSoftdeviceBootloader() {
		return softdeviceBootloader;
	}
}
