package app.dfu.errors;

public class ProtocolErrorException extends Exception {
	private static final long serialVersionUID = -6901728550661937942L;
	private final int state;

	public ProtocolErrorException(String message, int state) {
		super(message);
		this.state = state;
	}
	
	/**
	 * Returns the raw state, including the 0x4000 bit that getMessage leaves out.
	 */
	public int getState() {
		return state;
	}
	
	@Override
	public String getMessage() {
		// the reported error code leaves out the 0x4000 flag bit
		return super.getMessage() + " (error " + (this.state & ~0x4000) + ")";
	}
}
