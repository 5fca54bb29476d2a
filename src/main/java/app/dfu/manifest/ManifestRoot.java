package app.dfu.manifest;

/**
 * Root object of the DFU manifest JSON, holding the Manifest object.
 */
public class ManifestRoot {
	/**
	 * Matched to the top-level "manifest" key by field name, and null when that key is absent.
	 */
	protected Manifest manifest;

	public Manifest getManifest() {
		return manifest;
	}
}
