import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

/**
 * Finds the backup folder and loads every backup in it into the message store: each backup's
 * records go to a BackupFileFilter (PDB), which then syncs them.
 */
public class BackupLoader {

	/** The folder that holds the backups: the backupPath setting, else the platform's own folder. */
	public static String getBackupPath() {
		String set = System.getProperty("backupPath");
		if (set != null)
			return set;
		String home = System.getProperty("user.home");
		if (Util.isMac())
			return home + "/Library/Application Support/MobileSync/Backup";
		String appData = System.getenv("APPDATA");
		if (appData != null)
			return appData + File.separator + "Apple Computer" + File.separator + "MobileSync" + File.separator + "Backup";
		return home + File.separator + "MobileSync" + File.separator + "Backup";
	}

	/** The file's extension with its dot (".jpg"), or null when the name has none. */
	public static String getExtension(File f) {
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot) : null;
	}

	/** The TEXTMESSAGE start: the loading window, loading every backup on a worker thread. */
	public static Shell openLoadingDialog(Display display) {
		final LoadingDialog dialog = new LoadingDialog(display);
		dialog.show();
		new Thread(() -> {
			try {
				loadAll(new PDB(), dialog);
			} catch (Exception e) {
				e.printStackTrace();
				dialog.appendText("Loading failed: " + e);
			}
		}).start();
		return dialog.myWindow;
	}

	/** Loads every backup folder, then logs per device how many messages the store holds for it. */
	static void loadAll(PDB pdb, LoadingDialog dialog) throws PDBException {
		File[] folders = new File(getBackupPath()).listFiles(File::isDirectory);
		if (folders == null)
			folders = new File[0];
		dialog.setMaxProgress(folders.length);
		for (File folder : folders) {
			try {
				loadBackup(pdb, folder, dialog);
			} catch (Exception e) {
				e.printStackTrace();
				dialog.appendText("Could not load " + folder.getName() + ": " + e);
			}
		}
		final HashMap<String, Integer> counts = new HashMap<String, Integer>();
		pdb.query(m -> counts.merge(m.device, 1, Integer::sum));
		pdb.completeProcess();
		HashMap devices = pdb.loadDeviceInfo();
		for (Object key : devices.keySet()) {
			Map device = (Map) devices.get(key);
			dialog.appendText(device.get("name") + ": " + counts.getOrDefault(key.toString(), 0) + " messages");
		}
		LoadingDialog.setStatusLabel("Done: " + devices.size() + " devices loaded.");
		dialog.jumpToDone();
	}

	/**
	 * Loads one backup: Info.plist, the manifest and keybag (the password asked when encrypted),
	 * every record through the filter, then the sync. Returns the device id, or 0 when skipped.
	 */
	static long loadBackup(PDB pdb, File folder, LoadingDialog dialog) throws Exception {
		HashMap<String, Object> info = new HashMap<String, Object>();
		NSDictionary plist = (NSDictionary) PropertyListParser.parse(new File(folder, "Info.plist"));
		String[][] keys = { { "name", "Device Name" }, { "udid", "Unique Identifier" }, { "type", "Product Type" },
				{ "version", "Product Version" }, { "number", "Phone Number" } };
		for (String[] key : keys) {
			NSObject value = plist.objectForKey(key[1]);
			if (value != null)
				info.put(key[0], value.toString());
		}
		info.computeIfPresent("udid", (k, v) -> v.toString().toUpperCase());
		NSObject date = plist.objectForKey("Last Backup Date");
		if (date instanceof NSDate)
			info.put("datelong", ((NSDate) date).getDate().getTime());
		LoadingDialog.setDeviceLabel("Loading " + info.get("name") + " (" + folder.getName() + ")");

		MBDB mbdb = MBDB.readBackupManifest(folder);
		if (mbdb == null) {
			dialog.appendText(folder.getName() + ": no readable file list, skipped.");
			return 0;
		}
		org.apache.commons.lang3.Pair<Keybag, Boolean> access = EncryptionReader.getKeybag(folder,
				"The backup of " + info.get("name") + " is encrypted. Enter its password to load its messages.", "Press cancel to skip it.");
		if (access.right && access.left == null) {
			dialog.appendText(folder.getName() + ": encrypted and no password given, skipped.");
			return 0;
		}
		Keybag kb = access.left;
		HashMap<String, Object> shaToKeys = new HashMap<String, Object>();
		info.put("keybag", kb);
		info.put("shaToKeys", shaToKeys);
		HashMap<String, Object> decMap = new HashMap<String, Object>();
		decMap.put("shaToKeys", shaToKeys);

		// sms.db before its -wal, which is written beside the decrypted database.
		ArrayList<MBDB.Record> records = new ArrayList<MBDB.Record>(mbdb.getRecordList());
		records.sort(Comparator.comparing((MBDB.Record r) -> String.valueOf(r.path)));
		for (MBDB.Record r : records) {
			if (!r.isBackedUpFile() || r.path == null)
				continue;
			File f = Util.findRecordInBackup(folder, r);
			if (f != null)
				pdb.handleFile(decMap, r.path, f.getAbsolutePath(), r.domain, r.encryptionKey, (short) r.protectionClass, kb, shaToKeys);
		}
		LoadingDialog.appendProgress(1);

		if (!pdb.validateAndInfo(mbdb, kb, folder, dialog)) {
			dialog.appendText(folder.getName() + ": the messages could not be read, skipped.");
			return 0;
		}
		LoadingDialog.appendProgress(1);
		long did = pdb.sync(decMap, info, mbdb);
		if (did > 0)
			pdb.handleBackupLocation(did, folder.getAbsolutePath(), info, mbdb);
		LoadingDialog.appendProgress(1);
		return did;
	}
}
