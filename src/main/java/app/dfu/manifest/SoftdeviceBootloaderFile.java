package app.dfu.manifest;

import com.google.gson.annotations.SerializedName;

/**
 * Combined softdevice and bootloader file entry of the DFU manifest JSON, with the bl_size and sd_size properties.
 */
public class SoftdeviceBootloaderFile extends ManifestFile {
	/**
	 * These are primitive ints, so an absent size key reads as 0, not null.
	 */
	@SerializedName("bl_size")
	protected int blSize;

	@SerializedName("sd_size")
	protected int sdSize;

	public int getSdSize() {
		return sdSize;
	}

	public int getBlSize() {
		return blSize;
	}
}
