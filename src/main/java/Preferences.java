/*
 * Keeps a map of settings that is read from preferences.dat in the app's data folder on first use
 * and written back whole after every change. Every read or write of the map goes through the
 * synchronized items(), getPreferenceItem or setPreferenceItem.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Settings kept across runs in the app data folder (a serialized map of Serializable values).
 */
public class Preferences {
	private static HashMap<String, Object> items;

	static File prefsFile() {
		return new File(PDB.getDecipherAppDir(), "preferences.dat");
	}

	@SuppressWarnings("unchecked")
	private static synchronized HashMap<String, Object> items() {
		// The empty map is assigned before the read, so an unreadable file leaves an empty map,
		// and defaults apply for the rest of the run.
		if (items == null) {
			items = new HashMap<String, Object>();
			File f = prefsFile();
			if (f.exists()) {
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
					items = (HashMap<String, Object>) in.readObject();
				} catch (Exception e) {
					System.out.println("Preferences could not be read: " + e);
				}
			}
		}
		return items;
	}

	public static synchronized Object getPreferenceItem(String key, Object defaultValue) {
		Object value = items().get(key);
		// A key mapped to null reads as absent and gives the default.
		return value != null ? value : defaultValue;
	}

	public static boolean getBooleanPreferenceItem(String key, boolean defaultValue) {
		// The stored value must be a Boolean, or the cast throws ClassCastException.
		return (Boolean) getPreferenceItem(key, defaultValue);
	}

	public static synchronized void setPreferenceItem(String key, Object value) {
		items().put(key, value);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(prefsFile()))) {
			out.writeObject(items);
		} catch (Exception e) {
			System.out.println("Preferences could not be saved: " + e);
		}
	}
}
