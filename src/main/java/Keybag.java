import java.io.File;
import java.io.IOException;

/**
 * The backup's keybag (Manifest.plist BackupKeyBag): its class keys, unlocked with the backup
 * password, and the file encryption they serve.
 */
public class Keybag {
	public static class KeywrapException extends Exception {
		public KeywrapException(String message) {
			super(message);
		}
	}

	public static class InvalidPasswordException extends Exception {
		public InvalidPasswordException(String message) {
			super(message);
		}
	}

	public static boolean canCheckCryptoKeysWithoutSettings() {
		throw new UnsupportedOperationException("encryption issue");
	}

	public byte[] unwrapKeyForClass(short protectionClass, byte[] wrappedKey) throws IOException {
		throw new UnsupportedOperationException("encryption issue");
	}

	public static void AESDecrypt(byte[] key, File in, File out) throws IOException {
		throw new UnsupportedOperationException("encryption issue");
	}

	public static void AESEncrypt(byte[] key, File in, File out) throws IOException {
		throw new UnsupportedOperationException("encryption issue");
	}
}
