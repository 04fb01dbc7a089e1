import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

public class VoiceMemoData extends ScavengerHTMLSummary {

	private MBDB.Record voiceMemoDB, voiceMemoDB_wal;
	/**
	 * Holds only the audio records collected by the constructor; generateHTML uses it both for
	 * path lookup and as the starting set of unmatched files.
	 */
	private MBDB voiceMemos;
	private ScavengerFileFilter fileFilter;
	
	public VoiceMemoData(MBDB mbdb, File backupDirectory, ScavengerFileFilter fileFilter) {
		if (mbdb != null) {
			// need to find the correct voice memo file to use
			voiceMemoDB = mbdb.findRecord("MediaDomain", "Media/Recordings/Recordings.db");
			voiceMemoDB_wal = mbdb.findRecord("MediaDomain", "Media/Recordings/Recordings.db-wal");
		}
		this.fileFilter = fileFilter;
		// When this is false the block below is skipped and voiceMemos stays null, so generateHTML
		// must only be called on an enabled instance.
		isEnabled = voiceMemoDB != null && new File(backupDirectory, voiceMemoDB.backupLocation()).exists();
		
		if (isEnabled) {
			// Get the list of recordings so we can match up the audio file with its entry in the database.
			voiceMemos = new MBDB();
			ArrayList<MBDB.Record> backupRecords = voiceMemos.getRecordList();
			// mbdb is non-null here because isEnabled needs voiceMemoDB, which is only set when
			// mbdb is non-null.
			for (MBDB.Record record : mbdb.getRecordList()) {
				if (record.domain != null && record.domain.equals("MediaDomain") && record.path != null && record.path.startsWith("Media/Recordings/")) {
					if (Util.isAudio(record.path)) {
						backupRecords.add(record);
					}
				}
			}
			if (backupRecords.size() <= 0) {
				isEnabled = false;
			}
		}
	}
	
	@Override
	public String getTitle() {
		return "Voice Memos";
	}

	@Override
	public String getImageName() {
		return "voicememos.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Accessing Voice Memos";
	}

	@Override
	public String getLoadingMessage() {
		return "Reading voice memos...";
	}

	@Override
	public File getHTMLForSummary(Keybag keybag, boolean withTrial, File originalDirectory, String trialModeInstructions) throws IOException {
		File tmpFile = File.createTempFile("voice_memos", ".html");
		tmpFile.deleteOnExit();
		return generateHTML(tmpFile, false, keybag, withTrial, originalDirectory, trialModeInstructions);
	}

	public File generateHTML(File outputFile, boolean doExport, Keybag keybag, boolean withTrial, File originalDirectory, String trialModeInstructions) throws IOException {
		BufferedWriter w = null;
		Connection c = null;
		try {
			
			w = makeWriterAndBootstrapHeader(outputFile, "Decipher Backup Browser Voice Memos");
			// count rises before the check, so in trial mode rows 1 to 3 are written and the
			// fourth row raises count to 4 and breaks; the footer gets that count.
			final int NUM_RECORDS_FOR_TRIAL = 3;
			int count = 0;

			ArrayList<MBDB.Record> unusedRecordingsBackups = new ArrayList<>();
			// A copy, so removing matched records below leaves voiceMemos intact.
			unusedRecordingsBackups.addAll(voiceMemos.getRecordList());
			
			c = SqliteJDBC.connectToDB(voiceMemoDB, voiceMemoDB_wal, originalDirectory, keybag);
			if (c != null) {
				DateFormat df = getShortDateFormatter();
				
				String sql = "SELECT ZCUSTOMLABEL, ZPATH, ZDURATION, ZDATE from ZRECORDING order by ZDATE desc";
				ResultSet rs = c.createStatement().executeQuery(sql);
				
				// Closes the header's container so the list spans the full width; it is reopened
				// after the list.
				w.write("</div>"); // end container
				w.write("<div class=\"list-group\">");

				while (rs.next()) {
					count++;
					if (withTrial && count > NUM_RECORDS_FOR_TRIAL) {
						break;
					}
					String fullPath = rs.getString(2);
					
					MBDB.Record backupRecord = null;
					// ZPATH is a full device path; cutting from this marker gives the
					// backup-relative path, e.g. ".../Media/Recordings/a.m4a" becomes
					// "Media/Recordings/a.m4a". Rows without the marker keep a null record and
					// show the not-found message.
					int idx = fullPath.indexOf("Media/Recordings/");
					String relativePath = null;
					if (idx >= 0) {
						relativePath = fullPath.substring(idx);
						backupRecord = voiceMemos.findRecord("MediaDomain", relativePath);
						if (backupRecord != null) {
							// The record counts as matched even if its backup file is missing, so
							// it is left out of the unmatched section; nulling it afterwards makes
							// the item show the not-found message.
							unusedRecordingsBackups.remove(backupRecord);
							if (backupRecord != null && !new File(originalDirectory, backupRecord.backupLocation()).exists()) {
								backupRecord = null;
							}
						}
					}
					
					String label = rs.getString(1);
					long duration = rs.getLong(3);
					long date = rs.getLong(4);
					
					w.write("<li class=\"list-group-item\">");
					if (label != null) {
						w.write("<h4>");
						w.write(escapeHTML(label));
						w.write("</h4>");
					}
					w.write("<p>");
					// The normalized value is used as seconds and multiplied by 1000 for Date's
					// milliseconds.
					w.write(df.format(new Date(PDB.normalizedTimestamp(date)*1000L)));
					w.write("</p>");
					
					w.write("<p>");
					w.write(CallHistorySummary.convertSecondsToWords(duration));
					w.write("</p>");

					writeHTMLForRecording(w, originalDirectory, backupRecord, keybag, doExport, outputFile);
					w.write("</li>");
				}
				w.write("</div>"); // end list group
				w.write("<div class=\"container\">");
				// closing the connection also closes the statement and its result set
				c.close();
			}

			// Also runs when no connection was made, in which case every collected audio file is
			// listed here.
			if (unusedRecordingsBackups.size() > 0) {	
				w.write("<h2>Audio Files Not Found in VoiceMemo App Database</h2>");
				w.write("<div>");
				for (MBDB.Record unusedRecord : unusedRecordingsBackups) {
					w.write("<li class=\"list-group-item\">");
					w.write("<h4>");
					w.write(escapeHTML(FilenameUtils.getName(unusedRecord.path)));
					w.write("</h4>");
					writeHTMLForRecording(w, originalDirectory, unusedRecord, keybag, doExport, outputFile);
					w.write("</li>");
				}
				
				w.write("</div>");
			}
			
			writeTrialFooter(w, NUM_RECORDS_FOR_TRIAL, "voice memos", count, trialModeInstructions, withTrial);

			closeBootstrapHeadersAndWriter(w);

			return outputFile;
			
		} catch (Exception e) {
			// Closes whatever was opened before wrapping the error; the output file may be left
			// partly written.
			Util.closeQuietly(w, c);
			throw new RuntimeException(e);
		}

	}

	@Override
	public String getDefaultSaveName() {
		return "voice_memos";
	}

	@Override
	public boolean doCustomSave(String directory, Keybag keybag, boolean withTrial, File originalDirectory, String trialModeInstructions) {
		// Html that exports audio file itself.
		try {
			File outdir = new File(directory);
			// Needed because export decrypts the audio files into this same directory, beside the
			// HTML page.
			outdir.mkdirs();
			generateHTML(new File(outdir, "Voice Memo List.html"), true, keybag, withTrial, originalDirectory, trialModeInstructions);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return true;
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, e.g. "A&B" becomes "A&amp;B"; null
	 * gives an empty string.
	 */
	private static String escapeHTML(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	private void writeHTMLForRecording(BufferedWriter w, File originalDirectory, MBDB.Record fileRecord, Keybag keybag, boolean externalFiles, File outputFile) throws Exception {
		if (fileRecord != null) {
			if (!externalFiles) {
				String encodedDomain = URLEncoder.encode(fileRecord.domain);
				// URLEncoder also encodes '/' as %2F, so the whole path forms a single segment
				// after the domain.
				String encodedPath = URLEncoder.encode(fileRecord.path);
				w.write("<a href=\"vmemo://");
				w.write(encodedDomain);
				w.write("/");
				w.write(encodedPath);
				w.write("\" class=\"btn btn-lg btn-success\">Click here to play voice memo.</a>");
			} else {
				w.write("<audio controls> <source src=\"");
				File externalFile;
				if (!externalFiles) {
					externalFile = new File(originalDirectory, fileRecord.backupLocation());
				} else {
					// The decrypted copy is named after the file name alone, placed in the output
					// page's directory.
					externalFile = new File(outputFile.getParent(), FilenameUtils.getName(fileRecord.path));
					EncryptionReader.decryptFile(new File(originalDirectory, fileRecord.backupLocation()), fileRecord, keybag, externalFile);
				}
				w.write(Util.imgSrcUrl(externalFile.getAbsolutePath()));

				w.write("\" type=\"audio/mpeg\">");
				w.write("Your browser does not support the audio tag.");
				w.write("<a href=\"");
				w.write(Util.imgSrcUrl(externalFile.getAbsolutePath()));					
				w.write("\" class=\"btn btn-lg btn-normal\">Click here to open the voice memo.</a>");
				w.write("</audio>");
			}
		} else {
			w.write("<p>No audio file found in backup for this recording.</p>");
		}
	}
}
