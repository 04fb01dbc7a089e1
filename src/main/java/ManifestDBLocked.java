/*
 * Decrypts an encrypted backup manifest database into a temporary file so it can be loaded, and
 * encrypts it again with the same key when it is written back. readEncryptedManifestDB gets the
 * keybag and the wrapped manifest key from the manifest file, unwraps the key and decrypts. It
 * returns an instance, a different ManifestDB subclass on failure, or null. writeDB encrypts
 * through a plaintext temp file, and writeDBDecrypted writes the plaintext directly.
 */
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang3.Pair;

public class ManifestDBLocked extends ManifestDB{
	
	/**
	 * The unwrapped key is kept so that writeDB encrypts with the same key that was used to
	 * decrypt.
	 */
	private byte[] manifestKey;
	
	public static ManifestDBLocked readEncryptedManifestDB(File backupDir, File manifestFile)
	{
		try {
			Pair<Keybag,Boolean> keybagAccess = EncryptionReader.getKeybagFromFile(manifestFile,
					"In order to read the file list in iOS 10.2 and later, you need to enter your backup password.\n" +
			        "This is the password you type into iTunes when trying to restore the backup.\n" +
			        "This password remains on your computer and is never transmitted anywhere.",
			        "Strengthened passwords in iOS 10.2 will take a few seconds to verify.",
			        false, backupDir);
			Keybag kb = keybagAccess.left;
			
			// With no keybag, the REPAIR software kind gets a ManifestDBLockedOut built from
			// whether a manifest file was given and the second value of the keybag lookup, and any
			// other kind gets null.
			if (kb == null) {
				if (Kind.softwareKind == Kind.SoftwareKind.REPAIR) {
					System.out.println("Returning new locked");
					return new ManifestDBLockedOut(manifestFile != null, keybagAccess.right);
				}
				return null;
			}
			
			byte[] protection = EncryptionReader.getManifestKeyFromFile(manifestFile);
			
			if (protection == null)
				throw new RuntimeException("Locked ManifestDB and we have no key!");

			File outFile = File.createTempFile("mdbtemp", ".db");
			// Everything after the 4-byte prefix is the wrapped key; a 44-byte value gives a
			// 40-byte wrapped key.
			byte[] wrappedKey = Arrays.copyOfRange(protection, 4, protection.length);
			// the protection class is taken from the first byte of the 4-byte prefix
			byte[] manifestKey = kb.unwrapKeyForClass(protection[0], wrappedKey);
			try {
				Keybag.AESDecrypt(manifestKey, new File(backupDir, "Manifest.db"), outFile);				
			} catch (Exception e) {
				// A decryption failure deletes the partial output and returns a
				// ManifestDBEncryptionError instead of throwing.
				outFile.delete();
				return new ManifestDBEncryptionError();
			}
			
			ManifestDBLocked out = new ManifestDBLocked(outFile.getParentFile(), outFile.getName(), manifestKey);
			// The plaintext temp file is deleted as soon as the constructor has returned.
			outFile.delete();
			return out;
		} catch (IOException e) {
			// IOExceptions, such as one from creating the temp file, are rethrown as unchecked
			// exceptions.
			throw new RuntimeException(e);
		}
	}
	
	protected ManifestDBLocked(File backupDir, String manifestName, byte[] manifestKey)
	{
		super(backupDir, manifestName);
		this.manifestKey = manifestKey;
	}
	
	protected ManifestDBLocked()
	{
		super();
	}
	
	@Override
	public void writeDB(File manifestFile)
	{
		try {
			File temp = File.createTempFile("mdbtemp", ".db");
			try {
				super.writeDB(temp);
				Keybag.AESEncrypt(manifestKey, temp, manifestFile);
			} finally {
				// The finally block removes the plaintext copy whether or not encryption succeeds.
				temp.delete();
			}
		} catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	public void writeDBDecrypted(File manifestFile)
	{
		try {
			super.writeDB(manifestFile);
		} catch(Exception e){
			throw new RuntimeException(e);
		}		
	}
}
