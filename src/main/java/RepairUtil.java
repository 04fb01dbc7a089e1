import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Searches the other backups in the backup folder for what a repair lacks.
 */
public class RepairUtil {
	public static InputStream searchBackupsForAssetUUID(MBDB.Record record, File backupDir) {
		throw new UnsupportedOperationException("repair run issue");
	}

	public static ArrayList<Keybag> searchForOtherKeybags(File backupDir, String udid, Keybag current) {
		throw new UnsupportedOperationException("repair run issue");
	}

	public static HashMap<String, File> findReplacementFileFor(ArrayList<MBDB.Record> records) {
		throw new UnsupportedOperationException("repair run issue");
	}

	public static void releaseAssetMap() {
		throw new UnsupportedOperationException("repair run issue");
	}
}
