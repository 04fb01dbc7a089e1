import java.util.Iterator;

/**
 * Message and contact sources read one item at a time.
 */
public class MessagesDict {
	/**
	 * Walks the items of a source; close() releases what it holds.
	 */
	public interface ResourceIterator<T> extends Iterator<T> {
		String getDeviceAccounts();

		long count();

		void close();
	}
}
