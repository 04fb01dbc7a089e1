/*
 * Tests start-up behaviour. The first test opens the main shell, then polls its embedded browser
 * until the repair welcome page has loaded jQuery and shows its title. The second checks that PDB
 * makes a real hard link and places its app directory under XDG_DATA_HOME. The third runs
 * RemapProbe in a child JVM, so redirecting standard output there cannot disturb the test process.
 * It then checks that the child printed nothing and that its log file holds the text.
 */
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
		// The deadline is 90 000 ms from now, checked once per polling round.
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end) {
			// Drains every pending event before each evaluate, so the page keeps loading between
			// checks.
			while (display.readAndDispatch()) {
			}
			Object value = browser.evaluate(script);
			// The probe script returns null until jQuery exists, and an empty string is treated
			// the same way, as not ready yet.
			if (value != null && !"".equals(value))
				return value;
			// An empty timer wakes display.sleep after 100 ms, so polling continues even when no
			// events arrive.
			display.timerExec(100, () -> {
			});
			display.sleep();
		}
		// Null after the deadline makes the caller's assertEquals fail.
		return null;
	}

	@Test
	void repairStartShowsTheWelcomePage() throws Exception {
		Display display = Display.getDefault();
		Shell shell = Main.open(display);
		try {
			// Expects the browser to be the shell's first child widget.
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
		// A link count of 2 means a.txt and b.txt share one inode; the unix attribute view needs a
		// POSIX file system.
		assertEquals(2, Files.getAttribute(b.toPath(), "unix:nlink"));
		// Depends on XDG_DATA_HOME being set in the test environment.
		assertTrue(PDB.getDecipherAppDir().startsWith(System.getenv("XDG_DATA_HOME")));
	}

	/** Run in a child process: sends its output to the file named by the argument. */
	public static class RemapProbe {
		public static void main(String[] args) {
			PDB.remapOut(args[0]);
			System.out.println("to the log file");
			PDB.flushOut();
		}
	}

	@Test
	void outputGoesToTheLogFile(@TempDir Path dir) throws Exception {
		File log = dir.resolve("out.log").toFile();
		// The child reuses this JVM, its native library path and its classpath, so it finds PDB
		// and any native code PDB loads.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"),
				RemapProbe.class.getName(), log.getPath()).start();
		assertEquals(0, p.waitFor());
		// Empty standard output shows that println went to the remapped file instead.
		assertEquals("", new String(p.getInputStream().readAllBytes()));
		assertTrue(Files.readString(log.toPath()).contains("to the log file"));
	}
}
