import org.eclipse.swt.widgets.Shell;

/**
 * The licence client: the stored licence, the trial state and activation through the licence
 * server.
 */
public class Registration {
	/** A fixed code per product: the letter its file and download names start with. */
	public static int getProductCode() {
		switch (Kind.softwareKind) {
		case REPAIR:
			return 'r';
		case CLEANER:
			return 'c';
		case SCAVENGER:
			return 's';
		case TEXTMESSAGE:
			return 't';
		case TMATTACH:
			return 'a';
		case VOICEMAIL:
			return 'v';
		case ADDRESSBOOK:
			return 'b';
		case WHATSAPP:
			return 'w';
		default:
			return Kind.softwareKind.name().toLowerCase().charAt(0);
		}
	}

	public static String getLicenseCode() {
		throw new UnsupportedOperationException("licence issue");
	}

	public static boolean isPerDeviceTrial() {
		throw new UnsupportedOperationException("licence issue");
	}

	public static boolean isTrialForUDID(String udid) {
		throw new UnsupportedOperationException("licence issue");
	}

	public static long remainingActivations() {
		throw new UnsupportedOperationException("licence issue");
	}

	public static boolean registerUDID(String udid, String name, Shell parent, Reloadable toReload) {
		throw new UnsupportedOperationException("licence issue");
	}

	public static void openLicenseManagement() {
		throw new UnsupportedOperationException("licence issue");
	}

	/** True unless the update feed offers a version newer than this one. */
	public static boolean isLatestVersionUnregistered() {
		return getLatestVersionNumber(null) == null;
	}

	/** The newer version the update feed offers, or null. */
	public static String getLatestVersionNumber(Shell parent) {
		String latest = UpdateFeed.latestVersion();
		return latest == null || latest.equals(Util.currentVersion) ? null : latest;
	}
}
