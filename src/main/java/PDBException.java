/**
 * Raised by the message store, mostly from its native side.
 */
public class PDBException extends Exception {
	public PDBException(String message) {
		super(message);
	}
}
