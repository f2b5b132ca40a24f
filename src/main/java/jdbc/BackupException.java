/*
 * Checked exception for a failed backup step, with an optional cause.
 */
package jdbc;

public class BackupException extends Exception {

	public BackupException(String message) {
		super(message);
	}

	public BackupException(String message, Throwable cause) {
		super(message, cause);
	}
}
