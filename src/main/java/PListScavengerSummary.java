import java.io.File;
import java.io.IOException;

import com.dd.plist.NSObject;

/**
 * A summary read from one property list of the backup (plistRecord).
 */
public abstract class PListScavengerSummary extends ScavengerHTMLSummary {
	protected MBDB.Record plistRecord;

	public abstract File getHTMLForPlistContents(Keybag kb, boolean forPayment, File backupDirectory, String password, NSObject root) throws IOException;

	@Override
	public File getHTMLForSummary(Keybag kb, boolean forPayment, File backupDirectory, String password) throws IOException {
		throw new UnsupportedOperationException("backup browser issue");
	}
}
