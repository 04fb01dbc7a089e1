import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.FileUtils;

/**
 * Class to deal with the original backup versus the copy
 */

public class CopyCache {

	/**
	 * Reads go to originalBackup unless the relative path is in copiedFilenames or
	 * linkedFilenames. Those lists mark files that now exist in newBackup.
	 */
	private File originalBackup;
	private File newBackup;

	private ArrayList<String> copiedFilenames;
	private ArrayList<String> linkedFilenames;

	public CopyCache(File original, File newBK) {
		originalBackup = original;
		newBackup = newBK;
		copiedFilenames = new ArrayList<String>();
		linkedFilenames = new ArrayList<String>();
	}

	public File getOriginalBKFolder() {
		return originalBackup;
	}

	public File getNewBKFolder() {
		return newBackup;
	}

	/**
	 * Call to get a path where the copy should be opened read only. Either the
	 * original because it hasn't been copied/linked yet, or one we have already
	 * linked or copied.
	 *
	 * @param relativePath
	 * @return
	 * @throws IOException
	 */
	public File getPathForRead(String relativePath) throws IOException {
		if (copiedFilenames.contains(relativePath)
				|| linkedFilenames.contains(relativePath)) {
			return new File(newBackup, relativePath);
		}

		return new File(originalBackup, relativePath);
	}

	/**
	 * Hard links the original file into the new backup at relativePath. If
	 * linkedFilenames or copiedFilenames already has that name, the existing
	 * file in the new backup is returned unchanged (or null if it is missing).
	 *
	 * @param relativePath
	 *            the location at which it will be linked
	 * @return the linked file, or null if it could not be linked
	 */

	public File linkIfNeeded(String relativePath) throws IOException {
		File targetLocation = new File(newBackup, relativePath);
		// Runs before the list check, so the parent folder is created even when the method returns
		// early.
		ensureBackupPath(targetLocation);

		if (linkedFilenames.contains(relativePath) || copiedFilenames.contains(relativePath)) {
			return targetLocation.exists() ? targetLocation : null;
		}
		File sourceLocation = new File(originalBackup, relativePath);
		if (sourceLocation.exists()) {
			// Only a successful link is recorded. A failed link or a missing source returns null
			// and leaves the lists unchanged.
			if (PDB.hardLinkFile(sourceLocation.getAbsolutePath(), targetLocation.getAbsolutePath())) {
				linkedFilenames.add(relativePath);
				return targetLocation;
			}
			return null;
		}
		return null;
	}
	
	private void ensureBackupPath(File targetLocation) {
		File parentLocation = targetLocation.getParentFile();
		// No mkdir when the target sits directly in the backup root. The IOException is rethrown
		// unchecked, so callers without a throws clause still fail.
		if (!newBackup.equals(parentLocation)) {
			try {
				FileUtils.forceMkdir(parentLocation);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Call to get a path where this specific version can be manipulated, if the
	 * original place will not work. e.g. files that are appended like the mbdb
	 * might need to be copied.
	 *
	 * @param relativePath
	 * @return
	 */
	public File copyForWriteIfNeeded(String relativePath) {
		File originalPath = new File(originalBackup, relativePath);
		return copyForWriteIfNeeded(relativePath, originalPath);
	}

	/**
	 * Copies originalPath to relativePath in the new backup. If originalPath
	 * does not exist, relativePath is marked as copied and null is returned.
	 *
	 * @param relativePath
	 * @param originalPath
	 * @return
	 */
	public File copyForWriteIfNeeded(String relativePath, File originalPath) {
		File finalTarget = new File(newBackup, relativePath);
		ensureBackupPath(finalTarget);
		// A file already at the target is returned as is, unless it is a link to the original,
		// which is broken below.
		if (finalTarget.exists() && !linkedFilenames.contains(relativePath)) {
			return finalTarget;
		}

		if (copiedFilenames.contains(relativePath)) {
			if (finalTarget.exists()) {
				return finalTarget;
			}
			return null;
		}

		if (linkedFilenames.contains(relativePath)) {
			if (!finalTarget.exists()) {
				return null;
			}
			// we need to break the link!

			linkedFilenames.remove(relativePath);
			finalTarget.delete();
		}

		// A missing original is still marked as copied. getPathForRead then points to the new
		// backup, where the caller creates the file.
		if (!originalPath.exists()) { //we are making it new.
			copiedFilenames.add(relativePath);
			return null;
		}

		try {
			PDB.copyFile(originalPath, finalTarget);
			copiedFilenames.add(relativePath);
			return finalTarget;
		} catch (IOException e) {
			System.out.println(e);
			if (finalTarget.exists()) {
				finalTarget.delete();
			}
			return null;
		}
	}

	public void touchIfNeeded(String relativePath) throws IOException {
		File finalTarget = new File(newBackup, relativePath);
		ensureBackupPath(finalTarget);
		if (!finalTarget.exists()) {
			FileUtils.touch(finalTarget);
		}
	}
	
	public void touchWithSizeIfNeeded(String relativePath, long size) throws IOException {
		File finalTarget = new File(newBackup, relativePath);
		ensureBackupPath(finalTarget);
		if (finalTarget.exists()) {
			return;
		}
		FileOutputStream fos = new FileOutputStream(finalTarget);
		byte buff[] = new byte[1024];
		// Writes size zero bytes in 1024-byte blocks, shrinking the last block. For example, 2500
		// gives 1024, 1024 and 452. A size of 0 leaves an empty file.
		try {
			for (long i = 0; i < size; i+=buff.length) {
				if (size - i < buff.length) {
					buff = new byte[(int) (size - i)]; 
				}
				fos.write(buff);
			}
		} finally {
			fos.close();
		}
	}
	
	
	private File copyWalShm(String filename, String suffix, String sourceLocation) throws IOException {
		if (copiedFilenames.contains(sourceLocation)) {
			return null;
		} else if (linkedFilenames.contains(sourceLocation)) {
			File temp = new File(newBackup, sourceLocation);
			if (temp.exists()) {
				temp.delete();
			}
		}
		File orig = new File(originalBackup, sourceLocation);
		// Marked as copied before the existence check, so a missing source is never retried and
		// later calls return null.
		copiedFilenames.add(sourceLocation);
		if (orig.exists()) {
			// The copy is named after filename, not sourceLocation, so the sidecar sits next to
			// the database copy under the -wal/-shm name SQLite looks for.
			File finalTarget = new File(newBackup, filename + suffix);
			PDB.copyFile(orig, finalTarget);
			return finalTarget;
		}
		return null;
	}

	/**
	 * Calls copyForWriteIfNeeded, but tries to load in SHM/WAL files as well. gets corresponding -wal,
	 * -shm files to look for. If a db file references a wal or shm file that is
	 * wrong, it will throw the db into a bad state where we MUST delete it and
	 * try again
	 *
	 * @param filename
	 *            the base input filename we are trying to open, not necessarily
	 *            where it is
	 * @param domain
	 * @param innerPath
	 * @param mbdb
	 *            knows about the backup
	 * @return the wal, shm file combos
	 * @throws IOException 
	 */
	public File[] copyADatabase(String filename, String domain, String innerPath, MBDB mbdb) throws IOException {
		// Index 0 is the database, 1 the -wal and 2 the -shm copy. An entry stays null when that
		// file is absent or was already copied.
		File dbRet[] = new File[3];
		dbRet[0] = copyForWriteIfNeeded(filename);

		MBDB.Record possibleWalFile = mbdb.findRecord(domain, innerPath + "-wal");
		if (possibleWalFile != null) {
			// The stack trace is printed only as a log marker; nothing is thrown.
			new Exception("FOUND A WAL FILE IN BACKUP").printStackTrace();
			dbRet[1] = copyWalShm(filename, "-wal", possibleWalFile.backupLocation());
			System.out.println("Wal file copy is" + dbRet[1]);
		}
		MBDB.Record possibleShmFile = mbdb.findRecord(domain, innerPath + "-shm");
		if (possibleShmFile != null) {
			new Exception("FOUND A SHM FILE IN BACKUP").printStackTrace();
			dbRet[2] = copyWalShm(filename, "-shm", possibleShmFile.backupLocation());
			System.out.println("Shm file copy is" + dbRet[2]);
		}

		return dbRet;
	}

	public File getPathForSnapshotRead(String relativePath) throws IOException {
		File snapshotFolder = new File(originalBackup, "Snapshot");
		File fileLoc = new File(snapshotFolder, relativePath);
		if (fileLoc.exists()) {
			return fileLoc;
		}
		return null;
	}

	public boolean originalHasSnapshot() {
		File snapshotFolder = new File(originalBackup, "Snapshot");
		return snapshotFolder.exists() && snapshotFolder.isDirectory();
	}

	/**
	 * Looks to see if there is an entry in snapshot matching
	 * relativePathInSnapshot and if so hard links it. returns false if it could
	 * not be linked.
	 *
	 * @param relativePathInSnapshot
	 * @return
	 * @throws IOException
	 */
	public boolean linkSnapshot(String relativePathInSnapshot) throws IOException {
		File originalLocation = getPathForSnapshotRead(relativePathInSnapshot);
		if (originalLocation != null) {
			File target = new File(newBackup, relativePathInSnapshot);
			ensureBackupPath(target);
			if (PDB.hardLinkFile(originalLocation.getAbsolutePath(), target.getAbsolutePath())) {
				linkedFilenames.add(relativePathInSnapshot);
				return true;
			}
			return false;
		} else {
			return false; //file didn't exist
		}
	}

	public boolean linkExternal(String relativePath, File externalPath) {
		File target = new File(newBackup, relativePath);
		ensureBackupPath(target);
		// An existing target is never replaced; the method returns false instead.
		if (externalPath != null && externalPath.exists() && !target.exists()) {
			if (PDB.hardLinkFile(externalPath.getAbsolutePath(), target.getAbsolutePath())) {
				linkedFilenames.add(relativePath);
				return true;
			}
			return false;
		} else {
			return false;
		}

	}

	public boolean copyExternal(String relativePath, File extraPath) {
		File target;
		try {
			target = new File(newBackup, relativePath);
			ensureBackupPath(target);
			// Not recorded in either list, so getPathForRead still points to the original for this
			// path.
			if (extraPath != null && extraPath.exists() && !target.exists()) {
				PDB.copyFile(extraPath, target);
				return true;
			}
			return false;
		} catch (IOException e) {
			return false;
		}

	}

	/**
	 * Copies an external, unencrypted file into the new backup folder
	 * encrypting it with the key we have, at the same location at which it has
	 * in this backup. The normal copy condition checks are ignored. Use
	 * copyExternal for copying data that was already compressed, decrypted.
	 *
	 * @param record
	 * @param externalPath
	 * @param keybag
	 */
	public void encryptFromExternal(MBDB.Record record, File externalPath, Keybag keybag) throws Exception {
		String target = record.backupLocation();
		File targetPath = new File(newBackup, target);
		// The parent folder is not created here, and the file is recorded as copied at
		// record.backupLocation().
		Keybag.AESEncrypt(record.getDecryptionKey(keybag), externalPath, targetPath);
		copiedFilenames.add(target);

	}

	/**
	 * Call whenever creating a new file in the new directory backup copy. Leave
	 * the file blank on exit if it didn't need anything more. Not for use with
	 * creating encrypted files. We do not add this to the list of copied/linked
	 * files.
	 *
	 * @param relativePath
	 * @return
	 * @throws IOException
	 */
	public boolean newBlankFile(String relativePath) throws IOException {
		File target;

		target = new File(newBackup, relativePath);
		ensureBackupPath(target);
		return target.createNewFile();
	}

	/**
	 * Use in conjunction with newBlankFile() above. Force write the input
	 * stream to the newBackup file relativePath. Does nothing with adding this
	 * file to copied/linked filenames.
	 *
	 * @param relativePath
	 * @param is
	 * @return true if writing was OK.
	 * @throws IOException
	 */

	public boolean forceInputStreamNewBackup(String relativePath, InputStream is) throws IOException {
		File target = new File(newBackup, relativePath);
		ensureBackupPath(target);
		OutputStream os = FileUtils.openOutputStream(target);
		try {
			PDB.copyFileStreams(is, os);
		} catch (BadPaddingException e) {
			throw new RuntimeException(e); // shouldnt occur
		} finally {
			os.close();
		}
		return true;
	}


	public boolean copyToTemp(MBDB.Record record, File targetFile) throws IOException {
		// Looks only in the original backup and ignores any copy or link in the new one.
		File origLoc = Util.findRecordInBackup(originalBackup, record);
		if (origLoc == null) {
			return false;
		}

		PDB.copyFile(origLoc, targetFile);
		return true;
	}



	public boolean fileExists(MBDB.Record record) {
		File origLoc = Util.findRecordInBackup(originalBackup, record);
		if (origLoc == null) {
			return false;
		}

		return true;
	}

	public File getFile(MBDB.Record record) {
		return Util.findRecordInBackup(originalBackup, record);
	}

	/**
	 * Is there a file by this name in the new backup folder path?
	 *
	 * @param record
	 * @return
	 */
	public boolean fileExistsNewBackup(MBDB.Record record) {
		File newBackupLoc = new File(newBackup, record.backupLocation());
		if (!newBackupLoc.exists()) {
			return false;
		}

		return true;
	}

	/**
	 * Call to make the log in the new backup. Reopening the log (to say,
	 * finalize it) will append to existing logs. So this can be called multiple
	 * times.
	 *
	 * @return
	 */
	public PrintStream openLoggingWriter() {
		return openLoggingWriterFromFolder(newBackup);
	}

	public static PrintStream openLoggingWriterFromFolder(File backupFolder) {
		String logFilename;
		switch (Kind.softwareKind) {
		case REPAIR:
			logFilename = "DBRLOG.txt";
			break;
		default:
			logFilename = "DECIPHER.txt";
			break;
		}

		try {
			// Opens in append mode, and the header is written on every open, so each reopen adds
			// another header.
			FileOutputStream fos = FileUtils.openOutputStream(new File(backupFolder, logFilename), true);
			PrintStream logWriter = new PrintStream(fos);

			// write out the version header! this goes first everytime
			CleanerBrowser.writeRepairLog(logWriter, Util.getVersionString());

			String licenseNumber = Registration.getLicenseCode();

			CleanerBrowser.writeRepairLog(logWriter, "License: " + licenseNumber);

			String osName = System.getProperty("os.name");
			String osVersion = System.getProperty("os.version");
			String osArch = System.getProperty("os.arch");

			CleanerBrowser.writeRepairLog(logWriter, "OS: " + osName + " " + osVersion + " " + osArch);

			return logWriter;
		} catch (IOException e) {
			// On failure the caller gets System.err, so closing the returned stream closes
			// standard error.
			return System.err;
		}
	}

}
