import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

	/** Runs the SWT loop until the script gives a non-empty answer, or 90 seconds pass. */
	static Object waitFor(Display display, Browser browser, String script) {
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end) {
			while (display.readAndDispatch()) {
			}
			Object value = browser.evaluate(script);
			if (value != null && !"".equals(value))
				return value;
			display.timerExec(100, () -> {
			});
			display.sleep();
		}
		return null;
	}

	@Test
	void repairStartShowsTheWelcomePage() throws Exception {
		Display display = Display.getDefault();
		Shell shell = Main.open(display);
		try {
			Browser browser = (Browser) shell.getChildren()[0];
			assertEquals("Backup Repair", waitFor(display, browser, "return window.jQuery ? $('#welcome_title').text() : null;"));
			assertTrue(browser.getUrl().endsWith("res/cleaner/repair_welcome.html"));
		} finally {
			shell.dispose();
		}
	}

	@Test
	void pdbLoadsAndHardLinksAFile(@TempDir Path dir) throws Exception {
		File a = dir.resolve("a.txt").toFile();
		File b = dir.resolve("b.txt").toFile();
		Files.writeString(a.toPath(), "hello");
		assertTrue(PDB.hardLinkFile(a.getPath(), b.getPath()));
		assertEquals(2, Files.getAttribute(b.toPath(), "unix:nlink"));
		assertTrue(PDB.getDecipherAppDir().startsWith(System.getenv("XDG_DATA_HOME")));
	}
}
