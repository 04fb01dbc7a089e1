import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

/**
 * A summary read from one property list of the backup (plistRecord), decrypted when the backup is
 * encrypted. A file that does not parse gives a null root.
 */
public abstract class PListScavengerSummary extends ScavengerHTMLSummary {
	protected MBDB.Record plistRecord;

	public abstract File getHTMLForPlistContents(Keybag kb, boolean trial, File backupDirectory, String trialInstructions, NSObject root)
			throws IOException;

	@Override
	public File getHTMLForSummary(Keybag kb, boolean trial, File backupDirectory, String trialInstructions) throws IOException {
		NSObject root = null;
		try (InputStream in = EncryptionReader.openEncryptedFileForRead(backupDirectory, plistRecord, kb)) {
			root = PropertyListParser.parse(in);
		} catch (Exception e) {
			System.out.println("Could not read " + plistRecord + ": " + e);
		}
		return getHTMLForPlistContents(kb, trial, backupDirectory, trialInstructions, root);
	}
}
