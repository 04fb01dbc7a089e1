import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.Pair;

/**
 * A photo summary: the backup's picture and video files it found (photoFiles), listed by name and
 * exported, decrypted, by selection.
 */
public abstract class PhotoGallerySummary extends ScavengerPhotoSummary {
	protected String myTitle;
	protected boolean isSorted;
	/** The backup the files are found in, set by the window before it looks; for sizes and dates. */
	File backupDirectory;
	/** The opened backup's manifest, set by the window as backupDirectory is; its records hold the file keys. */
	MBDB manifest;

	public PhotoGallerySummary() {
		photoFiles = new java.util.ArrayList<MBDB.Record>();
	}

	@Override
	public String getTitle() {
		return myTitle;
	}

	/** Each found file: its name, then its size and date. */
	@Override
	public Pair[] getInfoLabels() {
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		Pair[] labels = new Pair[photoFiles.size()];
		for (int i = 0; i < labels.length; i++) {
			MBDB.Record r = photoFiles.get(i);
			File f = backupDirectory == null ? null : Util.findRecordInBackup(backupDirectory, r);
			String info = f == null ? "" : Util.formatAsSize(f.length()) + ", " + df.format(new Date(f.lastModified()));
			labels[i] = new Pair<String, String>(FilenameUtils.getName(r.path), info);
		}
		return labels;
	}

	/**
	 * Writes the selected files under their own names into the folder dir, each decrypted with the
	 * key of the manifest's record for its domain and path.
	 */
	@Override
	public boolean doCustomSave(String name, Keybag kb, boolean trial, File backupDir, String trialInstructions, int[] selected, ProgressCallback callback) {
		File out = new File(name);
		out.mkdirs();
		if (callback != null)
			callback.setMax(selected.length);
		try {
			for (int index : selected) {
				MBDB.Record r = photoFiles.get(index);
				File in = Util.findRecordInBackup(backupDir, r);
				MBDB.Record keyed = manifest == null ? null : manifest.findRecord(r.domain, r.path);
				if (in != null)
					EncryptionReader.decryptFile(in, keyed != null ? keyed : r, kb, new File(out, FilenameUtils.getName(r.path)));
				if (callback != null)
					callback.incrementProgress(1);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return true;
	}
}
