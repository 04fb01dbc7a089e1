/**
 * Stand-in for the Windows registry reader. There is no registry here, so every key is absent.
 */
public class WinRegistry {
	public static String readString(int hkey, String key, String valueName) {
		return null;
	}
}
