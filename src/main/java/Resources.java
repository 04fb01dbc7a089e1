import java.util.ResourceBundle;

/**
 * The program's strings: the bundle res/strings.properties on the classpath.
 */
public class Resources {
	public static ResourceBundle getLocalizedStringsBundle() {
		return ResourceBundle.getBundle("res.strings");
	}
}
