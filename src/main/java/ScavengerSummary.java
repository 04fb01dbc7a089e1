/**
 * One summary of a backup that the backup browser lists: its title, icon, loading texts and how it
 * is saved. isEnabled says whether the backup holds what the summary reads.
 */
public abstract class ScavengerSummary {
	public boolean isEnabled;

	public abstract String getTitle();

	public abstract String getImageName();

	public abstract String getLoadingTitle();

	public abstract String getLoadingMessage();

	public abstract String getDefaultSaveName();

	public String getCustomSaveMessage(String savedTo) {
		return "Saved to " + savedTo + ".";
	}
}
