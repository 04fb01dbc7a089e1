import java.math.BigInteger;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.UID;

/**
 * Reads NSKeyedArchiver property lists: objects in $objects that refer to each other by UID, the
 * root named in $top.
 */
public class KeyedArchiveReader {
	/** One archived object (a dictionary), its references resolved on access. */
	public static class ArchivedObject {
		private final NSDictionary dict;
		private final NSObject[] objects;

		ArchivedObject(NSDictionary dict, NSObject[] objects) {
			this.dict = dict;
			this.objects = objects;
		}

		private NSObject resolve(NSObject o) {
			return o instanceof UID ? objects[new BigInteger(1, ((UID) o).getBytes()).intValue()] : o;
		}

		/** A value as Java sees it: an ArchivedObject, a String, a Long, or an Object[] for arrays. */
		private Object wrap(NSObject o) {
			o = resolve(o);
			if (o instanceof NSDictionary)
				return new ArchivedObject((NSDictionary) o, objects);
			if (o instanceof NSArray) {
				NSObject[] items = ((NSArray) o).getArray();
				Object[] out = new Object[items.length];
				for (int i = 0; i < items.length; i++)
					out[i] = wrap(items[i]);
				return out;
			}
			if (o instanceof NSString)
				return "$null".equals(o.toString()) ? null : o.toString();
			if (o instanceof NSNumber)
				return ((NSNumber) o).isReal() ? (Object) ((NSNumber) o).doubleValue() : (Object) ((NSNumber) o).longValue();
			return o == null ? null : o.toJavaObject();
		}

		public ArchivedObject nestedObjectForKey(String key) {
			Object o = objectForKey(key);
			return o instanceof ArchivedObject ? (ArchivedObject) o : null;
		}

		public Object objectForKey(String key) {
			NSObject o = dict.objectForKey(key);
			return o == null ? null : wrap(o);
		}

		public String stringForKey(String key) {
			Object o = objectForKey(key);
			return o instanceof String ? (String) o : null;
		}

		public long longForKey(String key) {
			Object o = objectForKey(key);
			return o instanceof Number ? ((Number) o).longValue() : 0;
		}
	}

	/** The archive's root object. */
	public static Object readArchive(NSDictionary archive) {
		NSObject[] objects = ((NSArray) archive.objectForKey("$objects")).getArray();
		NSDictionary top = (NSDictionary) archive.objectForKey("$top");
		NSObject root = top.objectForKey("root");
		if (root == null)
			root = top.values().iterator().next();
		return new ArchivedObject(new NSDictionary(), objects).wrap(root);
	}
}
