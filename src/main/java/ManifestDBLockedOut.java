/**
 * An encrypted Manifest.db that could not be read because no password was given. It remembers
 * whether Manifest.plist exists and says the backup is encrypted.
 */
public class ManifestDBLockedOut extends ManifestDBLocked {
	public final boolean _plistExists;
	public final boolean _plistSaysEncrypted;

	public ManifestDBLockedOut(boolean plistExists, Boolean plistSaysEncrypted) {
		super();
		_plistExists = plistExists;
		_plistSaysEncrypted = plistSaysEncrypted != null && plistSaysEncrypted;
	}
}
