import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class CrashReporterTest {
	@Test
	void showsTheErrorsMessageAndTrace() {
		Main.loadIcons(Display.getDefault());
		CrashReporter crash = new CrashReporter(Display.getDefault(), new IllegalStateException("boom happened"));
		StringBuilder all = new StringBuilder();
		for (Control c : crash.getShell().getChildren()) {
			if (c instanceof Text)
				all.append(((Text) c).getText());
		}
		crash.getShell().dispose();
		assertTrue(all.indexOf("boom happened") >= 0, all.toString());
		assertTrue(all.indexOf("at CrashReporterTest.showsTheErrorsMessageAndTrace") >= 0, all.toString());
	}
}
