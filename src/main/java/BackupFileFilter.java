import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;

/**
 * Receives the files of each backup that BackupLoader walks: first every record (handleFile), then
 * the backup folder itself (handleBackupLocation), then a check of what was gathered
 * (validateAndInfo).
 */
public interface BackupFileFilter {
	boolean shouldPreprocessFiles();

	boolean handleFileWithDomain();

	boolean handleEncryptedBackups();

	boolean parseBackupMBDB();

	boolean validateAndInfo(MBDB mbdb, Keybag kb, File dest, LoadingDialog dialog);

	void handleFile(HashMap decMap, String correctPath, String path, String domain, byte[] key, Short flags,
			Keybag kb, Map keyInfo) throws BadPaddingException;

	void handleBackupLocation(long originalPlatformDID, String location, Map keyInfo, MBDB mbdb)
			throws BadPaddingException;
}
