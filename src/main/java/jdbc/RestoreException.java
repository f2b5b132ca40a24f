/*
 * Checked exception for a failed restore step, with an optional cause.
 */
package jdbc;

public class RestoreException extends Exception {

	public RestoreException(String message) {
		super(message);
	}

	public RestoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
