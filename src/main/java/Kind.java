/**
 * The product this build runs as. Read once from the "kind" system property; REPAIR by default.
 */
public class Kind {
	public enum SoftwareKind {
		TMATTACH, TEXTMESSAGE, VOICEMAIL, SCAVENGER, ADDRESSBOOK, CLEANER, REPAIR, WHATSAPP, BATTERY, ACTIVITY,
		REFRESH, PLTOOL, SCREEN, ICLOUD
	}

	public static final SoftwareKind softwareKind = SoftwareKind.valueOf(System.getProperty("kind", "REPAIR"));
}
