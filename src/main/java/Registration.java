import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The licence client. A licence is stored (in the preferences) only when the licence server
 * accepts a code for a device; until then every device is on trial.
 */
public class Registration {
	static final String LICENSE_KEY = "licenseCode", DEVICES_KEY = "licensedDevices", ACTIVATIONS_KEY = "remainingActivations";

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

	/** The stored licence code, or null. */
	public static String getLicenseCode() {
		return (String) Preferences.getPreferenceItem(LICENSE_KEY + getProductCode(), null);
	}

	/** No licence is stored: every device is on trial. */
	public static boolean isPerDeviceTrial() {
		return getLicenseCode() == null;
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<String> licensedDevices() {
		ArrayList<String> devices = (ArrayList<String>) Preferences.getPreferenceItem(DEVICES_KEY + getProductCode(), null);
		return devices == null ? new ArrayList<String>() : devices;
	}

	/** Whether the device is not yet activated under the stored licence. */
	public static boolean isTrialForUDID(String udid) {
		return isPerDeviceTrial() || !licensedDevices().contains(udid);
	}

	/** How many more devices the stored licence may activate; 0 without one. */
	public static long remainingActivations() {
		if (isPerDeviceTrial())
			return 0;
		Object left = Preferences.getPreferenceItem(ACTIVATIONS_KEY + getProductCode(), null);
		return left == null ? 0 : (Long) left;
	}

	/**
	 * Asks for a code and sends it with the device to the licence server. A refusal is shown and
	 * false returned; an acceptance is stored and true returned.
	 */
	public static boolean registerUDID(String udid, String name, Shell parent, Reloadable toReload) {
		String code = getLicenseCode();
		if (code == null) {
			code = EncryptionReader.askText("Registration", "Enter your registration code for " + Util.getProductName() + ".",
					"The code is sent with this device's identifier to the licence server.", false);
			if (code == null || code.trim().isEmpty())
				return false;
			code = code.trim();
		}
		String refusal = LicenseServer.activate(code, udid, getProductCode());
		if (refusal != null) {
			MessageBox box = new MessageBox(parent != null ? parent : new Shell(Display.getDefault()), SWT.OK | SWT.ICON_ERROR);
			box.setText("Registration");
			box.setMessage(refusal);
			box.open();
			return false;
		}
		ArrayList<String> devices = licensedDevices();
		devices.add(udid);
		Preferences.setPreferenceItem(LICENSE_KEY + getProductCode(), code);
		Preferences.setPreferenceItem(DEVICES_KEY + getProductCode(), devices);
		return true;
	}

	/** Opens the licence page in the desktop's browser. */
	public static void openLicenseManagement() {
		String code = getLicenseCode();
		Util.openURLInBrowser("https://vendor.example/license-management.html" + (code == null ? "" : "?lc=" + code), true);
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
