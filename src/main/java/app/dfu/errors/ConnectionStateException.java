/*
 * Checked exception holding a connection state; for example, "Lost" with state 0 reads "Lost
 * (connection state: 0)".
 */
package app.dfu.errors;

public class ConnectionStateException extends Exception {
	private static final long serialVersionUID = -6901728550661937942L;
	private final int state;

	public ConnectionStateException(String message, int state) {
		super(message);
		this.state = state;
	}
	
	public int getState() {
		return state;
	}
	
	@Override
	public String getMessage() {
		return super.getMessage() + " (connection state: " + this.state + ")";
	}
}
