/**
 * Stand-in for the vendor's update feed: no newer version is known here.
 */
public class UpdateFeed {
	/** The newest version the feed offers, or null when it knows none newer than this one. */
	public static String latestVersion() {
		return null;
	}
}
