/*
 * Compile-time constant switch, set off; changing it requires rebuilding dependent code.
 */
package veltafen.SDK.util;

public final class DebugConfig {
	
	public static final boolean debugEnabled = false;
	
}
