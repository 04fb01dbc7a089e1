import java.io.File;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Finds the backup folder and loads every backup in it into the message store.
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

	/** The TEXTMESSAGE start: the loading window over every backup. */
	public static Shell openLoadingDialog(Display display) {
		throw new UnsupportedOperationException("BackupLoader loading: the message loader issue");
	}
}
