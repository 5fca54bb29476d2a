/*
 * Checked exception with no fields, created only through its implicit default constructor.
 */
package app.dfu.errors;

public class DfuException extends Exception {
	private static final long serialVersionUID = -6901728550661937942L;
}
