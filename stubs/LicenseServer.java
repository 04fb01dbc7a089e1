/**
 * Stand-in for the vendor's licence server. It cannot be reached from here, so it refuses every
 * code.
 */
public class LicenseServer {
	/** Asks the server to activate the code for the device; returns why it refused. */
	public static String activate(String code, String udid, int productCode) {
		return "The licence server refused the code " + code + ".";
	}
}
