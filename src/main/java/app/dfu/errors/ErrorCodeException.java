/*
 * Checked exception holding an error code; for example, "Failed" with 5 reads "Failed (error 5)"
 * from getMessage.
 */
package app.dfu.errors;

public class ErrorCodeException extends Exception {
	private static final long serialVersionUID = -6901728550661937942L;
	private final int state;

	public ErrorCodeException(String message, int state) {
		super(message);
		this.state = state;
	}
	
	public int getState() {
		return state;
	}
	
	@Override
	public String getMessage() {
		return super.getMessage() + " (error " + this.state + ")";
	}
}
