import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

/**
 * Reads encrypted backups: Manifest.plist's keybag unlocked with the backup password (asked in a
 * dialog, after the passwords remembered for the folder or device), and the files it decrypts.
 */
public class EncryptionReader {
	/** Set once a file stored plain in an encrypted backup was seen. */
	public static boolean DO_AGGRESSIVE_RAW_CHECK = false;

	/** Manifest.plist, else Snapshot/Manifest.plist; null when neither exists. */
	public static File getManifestPlist(File backupDir) {
		File plist = new File(backupDir, "Manifest.plist");
		if (plist.exists())
			return plist;
		plist = new File(backupDir, "Snapshot" + File.separator + "Manifest.plist");
		return plist.exists() ? plist : null;
	}

	private static NSDictionary readPlist(File plist) {
		try {
			return plist == null ? null : (NSDictionary) PropertyListParser.parse(plist);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isBackupEncrypted(File backupDir) {
		return plistSaysEncrypted(readPlist(getManifestPlist(backupDir)));
	}

	private static boolean plistSaysEncrypted(NSDictionary manifest) {
		NSObject enc = manifest == null ? null : manifest.objectForKey("IsEncrypted");
		return enc instanceof NSNumber && ((NSNumber) enc).boolValue();
	}

	public static boolean hasKeybagInManifest(File backupDir) {
		NSDictionary manifest = readPlist(getManifestPlist(backupDir));
		return manifest != null && manifest.objectForKey("BackupKeyBag") instanceof NSData;
	}

	/** Manifest.plist's ManifestKey (4-byte class, then the wrapped key), or null. */
	public static byte[] getManifestKeyFromFile(File manifestPlist) throws IOException {
		NSDictionary manifest = readPlist(manifestPlist);
		NSObject key = manifest == null ? null : manifest.objectForKey("ManifestKey");
		return key instanceof NSData ? ((NSData) key).bytes() : null;
	}

	public static Pair<Keybag, Boolean> getKeybag(File backupDir, String message, String subMessage) {
		try {
			return getKeybagFromFile(getManifestPlist(backupDir), message, subMessage, false, backupDir);
		} catch (IOException e) {
			return new Pair<Keybag, Boolean>(null, isBackupEncrypted(backupDir));
		}
	}

	/**
	 * Left: the keybag unlocked, or null (not encrypted, or no password given). Right: whether
	 * the backup is encrypted. The passwords remembered for the folder and its device are tried
	 * first unless forceAsk; then the user is asked until the password fits or is cancelled.
	 */
	public static Pair<Keybag, Boolean> getKeybagFromFile(File manifestPlist, String message, String subMessage,
			boolean forceAsk, File backupDir) throws IOException {
		NSDictionary manifest = readPlist(manifestPlist);
		boolean encrypted = plistSaysEncrypted(manifest);
		NSObject bag = manifest == null ? null : manifest.objectForKey("BackupKeyBag");
		if (!encrypted || !(bag instanceof NSData))
			return new Pair<Keybag, Boolean>(null, encrypted);
		String folder = backupDir.getAbsolutePath();
		String udid = getUDID(backupDir);
		byte[] keybag = ((NSData) bag).bytes();
		if (!forceAsk) {
			for (String pw : getPasswords(folder, udid)) {
				Keybag kb = unlocked(keybag, pw, folder, udid);
				if (kb != null)
					return new Pair<Keybag, Boolean>(kb, true);
			}
		}
		String ask = message;
		while (true) {
			String pw = getPasswordOrNull(ask, subMessage, null);
			if (pw == null)
				return new Pair<Keybag, Boolean>(null, true);
			Keybag kb = unlocked(keybag, pw, folder, udid);
			if (kb != null)
				return new Pair<Keybag, Boolean>(kb, true);
			ask = "That password is not correct. Please try again.\n\n" + message;
		}
	}

	/** The keybag unlocked with the password, which is then remembered; null when it does not fit. */
	private static Keybag unlocked(byte[] keybag, String password, String folder, String udid) {
		Keybag kb = new Keybag(keybag);
		try {
			kb.unlock(password);
		} catch (Keybag.InvalidPasswordException wrong) {
			return null;
		}
		rememberPassword(folder, udid, password);
		return kb;
	}

	/** The device's UDID from Info.plist, else the folder's name. */
	static String getUDID(File backupDir) {
		NSDictionary info = readPlist(new File(backupDir, "Info.plist"));
		NSObject udid = info == null ? null : info.objectForKey("Unique Identifier");
		return (udid != null ? udid.toString() : backupDir.getName()).toUpperCase();
	}

	/** The passwords remembered for the folder, then those for the device, newest first. */
	@SuppressWarnings("unchecked")
	public static ArrayList<String> getPasswords(String folder, String udid) {
		ArrayList<String> all = new ArrayList<String>();
		for (String owner : new String[] { folder, udid }) {
			if (owner == null)
				continue;
			ArrayList<String> some = (ArrayList<String>) Preferences.getPreferenceItem("passwords:" + owner, null);
			if (some != null) {
				for (String pw : some) {
					if (!all.contains(pw))
						all.add(pw);
				}
			}
		}
		return all;
	}

	/** Remembers a password that unlocked the folder's backup, for the folder and its device. */
	@SuppressWarnings("unchecked")
	public static void rememberPassword(String folder, String udid, String password) {
		for (String owner : new String[] { folder, udid }) {
			if (owner == null)
				continue;
			ArrayList<String> some = (ArrayList<String>) Preferences.getPreferenceItem("passwords:" + owner, null);
			some = some == null ? new ArrayList<String>() : new ArrayList<String>(some);
			some.remove(password);
			some.add(0, password);
			Preferences.setPreferenceItem("passwords:" + owner, some);
		}
	}

	/** Asks for a password in a dialog on the UI thread, whichever thread calls; null on cancel. */
	public static String getPasswordOrNull(final String message, final String subMessage, Object parent) {
		return askText("Backup Password", message, subMessage, true);
	}

	/** Asks for a line of text (masked when secret) in a dialog on the UI thread; null on cancel. */
	static String askText(final String title, final String message, final String subMessage, final boolean secret) {
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		final String[] answer = new String[1];
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				Display d = Display.getCurrent();
				final Shell shell = new Shell(d, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
				shell.setText(title);
				if (Main.icons != null)
					shell.setImages(Main.icons);
				shell.setLayout(new GridLayout(2, false));
				Label text = new Label(shell, SWT.WRAP);
				text.setText(message);
				text.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
				Label sub = new Label(shell, SWT.WRAP);
				sub.setText(subMessage == null ? "" : subMessage);
				sub.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
				final Text field = new Text(shell, SWT.BORDER | (secret ? SWT.PASSWORD : SWT.NONE));
				field.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
				Button cancel = new Button(shell, SWT.PUSH);
				cancel.setText("Cancel");
				cancel.setLayoutData(new GridData(SWT.END, SWT.TOP, true, false));
				Button ok = new Button(shell, SWT.PUSH);
				ok.setText("OK");
				shell.setDefaultButton(ok);
				ok.addListener(SWT.Selection, e -> {
					answer[0] = field.getText();
					shell.dispose();
				});
				cancel.addListener(SWT.Selection, e -> shell.dispose());
				shell.pack();
				shell.setSize(Math.max(450, shell.getSize().x), shell.getSize().y);
				shell.open();
				while (!shell.isDisposed()) {
					if (!d.readAndDispatch())
						d.sleep();
				}
			}
		});
		return answer[0];
	}

	/** Decrypts the record's file into out; a file without a key (or no keybag) is copied. */
	public static void decryptFile(File in, MBDB.Record record, Keybag kb, File out)
			throws IOException, BadPaddingException, Keybag.KeywrapException {
		if (!isThisFileEncrypted(record, kb)) {
			FileUtils.copyFile(in, out);
			return;
		}
		byte[] key;
		try {
			key = record.getDecryptionKey(kb);
		} catch (IOException e) {
			throw new Keybag.KeywrapException("The file key of " + record + " does not unwrap: " + e.getMessage());
		}
		Keybag.aes(Cipher.DECRYPT_MODE, key, in, out);
	}

	/**
	 * The record's content to read: from the given file, or from the backup folder it names. An
	 * encrypted file is decrypted to a temporary copy first.
	 */
	public static InputStream openEncryptedFileForRead(File in, MBDB.Record record, Keybag kb)
			throws IOException, BadPaddingException {
		if (in.isDirectory())
			in = Util.findRecordInBackup(in, record);
		if (in == null)
			throw new IOException("No file for " + record);
		if (!isThisFileEncrypted(record, kb))
			return new FileInputStream(in);
		File temp = File.createTempFile("decrypted", null);
		temp.deleteOnExit();
		try {
			decryptFile(in, record, kb, temp);
		} catch (Keybag.KeywrapException e) {
			throw new IOException(e);
		}
		return new FileInputStream(temp) {
			@Override
			public void close() throws IOException {
				super.close();
				temp.delete();
			}
		};
	}

	/** A record for a file known by domain and path, with its key and protection class. */
	public static MBDB.Record makeTempRecord(String domain, String path, byte[] key, Short protectionClass, MBDB mbdb)
			throws IOException, BadPaddingException {
		MBDB.Record r = mbdb.newRecord(domain, path);
		r.encryptionKey = key;
		if (protectionClass != null)
			r.protectionClass = protectionClass;
		return r;
	}

	public static boolean isThisFileEncrypted(MBDB.Record record, Keybag kb) {
		return kb != null && record.hasEncryptionKey();
	}
}
