import com.dd.plist.NSDictionary;

/**
 * Reads NSKeyedArchiver property lists into ArchivedObjects.
 */
public class KeyedArchiveReader {
	public static class ArchivedObject {
		public ArchivedObject nestedObjectForKey(String key) {
			throw new UnsupportedOperationException("backup browser issue");
		}

		public Object objectForKey(String key) {
			throw new UnsupportedOperationException("backup browser issue");
		}

		public String stringForKey(String key) {
			throw new UnsupportedOperationException("backup browser issue");
		}

		public long longForKey(String key) {
			throw new UnsupportedOperationException("backup browser issue");
		}
	}

	public static Object readArchive(NSDictionary archive) {
		throw new UnsupportedOperationException("backup browser issue");
	}
}
