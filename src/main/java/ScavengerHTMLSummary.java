import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;

/**
 * A summary shown as an HTML page that it writes to a file.
 */
public abstract class ScavengerHTMLSummary extends ScavengerSummary {

	public abstract File getHTMLForSummary(Keybag kb, boolean forPayment, File backupDirectory, String password) throws IOException;

	public boolean doCustomSave(String name, Keybag kb, boolean forPayment, File backupDirectory, String password) {
		throw new UnsupportedOperationException("backup browser issue");
	}

	protected BufferedWriter makeWriterAndBootstrapHeader(File out, String title) throws IOException {
		throw new UnsupportedOperationException("backup browser issue");
	}

	protected void closeBootstrapHeadersAndWriter(BufferedWriter bw) throws IOException {
		throw new UnsupportedOperationException("backup browser issue");
	}

	protected void closeBootstrapHeadersLeaveOpen(BufferedWriter bw) throws IOException {
		throw new UnsupportedOperationException("backup browser issue");
	}

	protected void writeTrialFooter(BufferedWriter bw, int limit, String itemsName, int count, String instructions, boolean forPayment) throws IOException {
		throw new UnsupportedOperationException("backup browser issue");
	}

	protected DateFormat getShortDateFormatter() {
		throw new UnsupportedOperationException("backup browser issue");
	}

	protected MBDB.Record searchRawFiles(File backupDirectory, String domain, String path) {
		throw new UnsupportedOperationException("backup browser issue");
	}
}
