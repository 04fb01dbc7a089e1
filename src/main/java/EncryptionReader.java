import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;

import org.apache.commons.lang3.Pair;

/**
 * Reads encrypted backups: the keybag and its password, and the files it decrypts.
 */
public class EncryptionReader {
	public static boolean DO_AGGRESSIVE_RAW_CHECK = false;

	public static File getManifestPlist(File backupDir) {
		throw new UnsupportedOperationException("encryption issue");
	}

	public static boolean isBackupEncrypted(File backupDir) {
		throw new UnsupportedOperationException("encryption issue");
	}

	public static boolean hasKeybagInManifest(File backupDir) {
		throw new UnsupportedOperationException("encryption issue");
	}

	public static byte[] getManifestKeyFromFile(File manifestPlist) throws IOException {
		throw new UnsupportedOperationException("encryption issue");
	}

	public static Pair<Keybag, Boolean> getKeybag(File backupDir, String message, String subMessage) {
		throw new UnsupportedOperationException("encryption issue");
	}

	public static Pair<Keybag, Boolean> getKeybagFromFile(File manifestPlist, String message, String subMessage, boolean ask, File backupDir) throws IOException {
		throw new UnsupportedOperationException("encryption issue");
	}

	public static ArrayList<String> getPasswords(String folder, String udid) {
		throw new UnsupportedOperationException("encryption issue");
	}

	public static String getPasswordOrNull(String message, String subMessage, Object parent) {
		throw new UnsupportedOperationException("encryption issue");
	}

	public static void decryptFile(File in, MBDB.Record record, Keybag kb, File out) throws IOException, BadPaddingException, Keybag.KeywrapException {
		throw new UnsupportedOperationException("encryption issue");
	}

	public static InputStream openEncryptedFileForRead(File in, MBDB.Record record, Keybag kb) throws IOException, BadPaddingException {
		throw new UnsupportedOperationException("encryption issue");
	}

	public static MBDB.Record makeTempRecord(String domain, String path, byte[] key, Short flags, MBDB mbdb) throws IOException, BadPaddingException {
		throw new UnsupportedOperationException("encryption issue");
	}

	public static boolean isThisFileEncrypted(MBDB.Record record, Keybag kb) {
		throw new UnsupportedOperationException("encryption issue");
	}
}
