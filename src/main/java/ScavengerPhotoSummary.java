/*
 * Base for gallery-style summaries, with a fixed title, icon and loading text and a default save
 * name without an extension. Subclasses provide the preparation step, the custom save, and the
 * info labels.
 */
import java.io.File;
import java.util.ArrayList;

abstract class ScavengerPhotoSummary extends ScavengerSummary {
	/**
	 * Package-visible list of backup records for subclasses; it stays null until one assigns it.
	 */
	ArrayList<MBDB.Record> photoFiles;
	private String title="Gallery", icon="appdata.png";
	
	public String getTitle() {
		return title;
	}
	public String getImageName() {
		return icon;
	}
	public String getLoadingTitle() {
		return "Loading Files";
	}
	public String getLoadingMessage() {
		return "Computing files...";
	}
	public String getDefaultSaveName() {
		return "gallery";
	}
	public abstract boolean doCustomSave(String name, Keybag kb, boolean trial, File dir, String trialInstructions, int[] selected, ProgressCallback callback);
	public String getCustomSaveMessage(String filename) {
		return "Saved to "+filename+" You can open your saved file with any web browser, or simply double-click it. We'll open it for you now too.";
	}
	public String getCustomSaveOpenLocation(String filename) {
		return filename;
	}
	public abstract org.apache.commons.lang3.Pair[] getInfoLabels();
	public abstract boolean filterSortAndPrepare(Keybag currentKeybag, File backupDirectory, ProgressCallback callback);
}
