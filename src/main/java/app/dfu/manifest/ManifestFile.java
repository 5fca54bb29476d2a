package app.dfu.manifest;

import com.google.gson.annotations.SerializedName;

/**
 * A file entry of the DFU manifest JSON: BIN file name, DAT file name and init packet data.
 */
public class ManifestFile {
	/**
	 * Gson maps these JSON keys through SerializedName, and an absent key leaves the field null.
	 */
	@SerializedName("bin_file")
	protected String binFile;

	@SerializedName("dat_file")
	protected String datFile;

	@SerializedName("init_packet_data")
	protected InitPacketData initPacketData;

	public String getBinFile() {
		return binFile;
	}

	public String getDatFile() {
		return datFile;
	}

	public InitPacketData getInitPacketData() {
		return initPacketData;
	}
}
