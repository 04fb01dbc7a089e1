import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.Pair;

/**
 * Searches the other backups in the backup folder for what a repair lacks: a missing file, a
 * photo asset, or an older keybag of the same device.
 */
public class RepairUtil {
	/** Manifests and keybags of the other backups, read once per repair; see releaseAssetMap. */
	private static HashMap<File, Pair<MBDB, Keybag>> otherBackups;

	private static File[] backupsBeside(File backupDir) {
		File[] all = backupDir.getAbsoluteFile().getParentFile().listFiles(File::isDirectory);
		return all == null ? new File[0] : all;
	}

	/**
	 * The content of the same photo asset (same asset id) in another backup beside backupDir,
	 * decrypted; null when none has it. An encrypted backup asks for its password once; cancel
	 * skips it.
	 */
	public static InputStream searchBackupsForAssetUUID(MBDB.Record record, File backupDir) throws Exception {
		String uuid = record.assetUUID();
		if (uuid == null)
			return null;
		if (otherBackups == null)
			otherBackups = new HashMap<File, Pair<MBDB, Keybag>>();
		for (File other : backupsBeside(backupDir)) {
			if (other.getAbsoluteFile().equals(backupDir.getAbsoluteFile()))
				continue;
			Pair<MBDB, Keybag> read = otherBackups.get(other);
			if (read == null) {
				MBDB mbdb = MBDB.readBackupManifest(other);
				Keybag kb = null;
				if (mbdb != null && EncryptionReader.isBackupEncrypted(other))
					kb = EncryptionReader.getKeybag(other, "A copy of a damaged photo may be in the backup " + other.getName()
							+ ".\nEnter that backup's password to search it.", "Press cancel to skip this backup.").left;
				read = new Pair<MBDB, Keybag>(mbdb, kb);
				otherBackups.put(other, read);
			}
			if (read.left == null || (read.right == null && EncryptionReader.isBackupEncrypted(other)))
				continue;
			for (MBDB.Record r : read.left.getRecordList()) {
				if (uuid.equals(r.assetUUID()) && Util.findRecordInBackup(other, r) != null)
					return EncryptionReader.openEncryptedFileForRead(other, r, read.right);
			}
		}
		return null;
	}

	/**
	 * The unlocked keybags of the other backups of the device udid in backupRoot whose keybag
	 * differs from current (an older password or key generation). Each asks for its password;
	 * cancel skips it.
	 */
	public static ArrayList<Keybag> searchForOtherKeybags(File backupRoot, String udid, Keybag current) {
		ArrayList<Keybag> found = new ArrayList<Keybag>();
		File[] folders = backupRoot.listFiles(File::isDirectory);
		if (folders == null)
			return found;
		for (File folder : folders) {
			if (udid == null || !udid.equalsIgnoreCase(EncryptionReader.getUDID(folder)) || !EncryptionReader.hasKeybagInManifest(folder))
				continue;
			Keybag kb = EncryptionReader.getKeybag(folder, "The backup " + folder.getName()
					+ " of this device may hold the keys of files encrypted with an older password.\nEnter its password to use them.",
					"Press cancel to skip this backup.").left;
			if (kb != null && (current == null || !Arrays.equals(kb.getUUID(), current.getUUID())))
				found.add(kb);
		}
		return found;
	}

	/**
	 * For each record, a file with its content in one of the backups in the backup folder: the
	 * same stored name (either layout) with the recorded size. Keyed by the record's backup
	 * location.
	 */
	public static HashMap<String, File> findReplacementFileFor(ArrayList<MBDB.Record> records) {
		HashMap<String, File> found = new HashMap<String, File>();
		File[] folders = new File(BackupLoader.getBackupPath()).listFiles(File::isDirectory);
		if (folders == null)
			return found;
		for (MBDB.Record r : records) {
			String name = MBDB.sha1Hex(r.domain + "-" + r.path);
			search: for (File folder : folders) {
				for (String location : new String[] { name, name.substring(0, 2) + File.separator + name }) {
					File candidate = new File(folder, location);
					if (candidate.isFile() && (r.length == null || r.length.signum() == 0 || candidate.length() == r.length.longValue())) {
						found.put(r.backupLocation(), candidate);
						break search;
					}
				}
			}
		}
		return found;
	}

	public static void releaseAssetMap() {
		otherBackups = null;
	}
}
