import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A summary shown as an HTML page that it writes to a file. The page's header loads Bootstrap 3
 * and jQuery and opens a container that the summaries close and reopen around full-width parts.
 */
public abstract class ScavengerHTMLSummary extends ScavengerSummary {

	public abstract File getHTMLForSummary(Keybag kb, boolean trial, File backupDirectory, String trialInstructions) throws IOException;

	/** Saves the page to the chosen file. */
	public boolean doCustomSave(String name, Keybag kb, boolean trial, File backupDirectory, String trialInstructions) {
		try {
			FileUtils.copyFile(getHTMLForSummary(kb, trial, backupDirectory, trialInstructions), new File(name));
			return true;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	protected BufferedWriter makeWriterAndBootstrapHeader(File out, String title) throws IOException {
		BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8));
		w.write("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>");
		w.write(StringEscapeUtils.escapeHtml4(title));
		w.write("</title>\n<link rel=\"stylesheet\" href=\"");
		w.write(Util.getHTMLResURL("res/lib/bootstrap/css/bootstrap.min.css"));
		w.write("\">\n<script src=\"");
		w.write(Util.getHTMLResURL("res/lib/jquery/jquery.min.js"));
		w.write("\"></script>\n<script src=\"");
		w.write(Util.getHTMLResURL("res/lib/bootstrap/js/bootstrap.min.js"));
		w.write("\"></script>\n</head>\n<body>\n<div class=\"container\">\n");
		return w;
	}

	/** Closes the container; the body and the page stay open for the caller. */
	protected void closeBootstrapHeadersLeaveOpen(BufferedWriter w) throws IOException {
		w.write("\n</div>\n");
	}

	protected void closeBootstrapHeadersAndWriter(BufferedWriter w) throws IOException {
		closeBootstrapHeadersLeaveOpen(w);
		w.write("</body>\n</html>\n");
		w.close();
	}

	/** In trial, says how many of the items found are shown, with the instructions to see all. */
	protected void writeTrialFooter(BufferedWriter w, int limit, String itemsName, int count, String trialInstructions, boolean trial)
			throws IOException {
		if (!trial)
			return;
		w.write("<div class=\"alert alert-warning trial-footer\">Trial version: showing ");
		w.write(Integer.toString(Math.min(limit, count)));
		w.write(" of ");
		w.write(Integer.toString(count));
		w.write(" ");
		w.write(StringEscapeUtils.escapeHtml4(itemsName));
		w.write(". ");
		if (trialInstructions != null)
			w.write(StringEscapeUtils.escapeHtml4(trialInstructions));
		w.write("</div>");
	}

	protected DateFormat getShortDateFormatter() {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}

	/** The record of domain and path when its file lies among the backup's files, else null. */
	protected MBDB.Record searchRawFiles(File backupDirectory, String domain, String path) {
		MBDB.Record r = MBDB.createBlankManifest(backupDirectory).newRecord(domain, path);
		return Util.findRecordInBackup(backupDirectory, r) != null ? r : null;
	}
}
