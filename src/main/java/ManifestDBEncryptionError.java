/**
 * An encrypted Manifest.db whose decryption failed.
 */
public class ManifestDBEncryptionError extends ManifestDBLocked {
	public ManifestDBEncryptionError() {
		super();
	}
}
