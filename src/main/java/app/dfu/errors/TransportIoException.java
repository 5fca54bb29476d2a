/*
 * IOException subtype built from a message alone, adding no fields or behavior.
 */
package app.dfu.errors;

import java.io.IOException;

public class TransportIoException extends IOException {
	private static final long serialVersionUID = -6467104024030837875L;

	public TransportIoException(String message) {
		super(message);
	}
}
