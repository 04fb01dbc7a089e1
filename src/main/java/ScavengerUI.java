import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The backup browser's window: a backup's summaries, listed and shown.
 */
public class ScavengerUI {
	Shell myShell;

	public ScavengerUI(Display display) {
		throw new UnsupportedOperationException("backup browser issue");
	}

	public static String getPhoneSuffix(String number) {
		throw new UnsupportedOperationException("backup browser issue");
	}
}
