/*
 * Tests the crash window: its text fields must show the exception's message and its stack trace,
 * and its E-mail Report button must hand a mailto URL to the system opener with spaces
 * percent-encoded. The e-mail check runs EmailProbe in a child Java process whose PATH starts with
 * a small xdg-open script that records the URL it is given, then reads that record back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
		// The trace must include this test's own frame, because the exception was created here.
		assertTrue(all.indexOf("boom happened") >= 0, all.toString());
		assertTrue(all.indexOf("at CrashReporterTest.showsTheErrorsMessageAndTrace") >= 0, all.toString());
	}

	/** Run in a child process: presses E-mail Report on a crash window. */
	public static class EmailProbe {
		public static void main(String[] args) {
			Main.loadIcons(Display.getDefault());
			CrashReporter crash = new CrashReporter(Display.getDefault(), new IllegalStateException("boom happened"));
			for (Control c : crash.getShell().getChildren()) {
				if (c instanceof Button && ((Button) c).getText().equals("E-mail Report"))
					c.notifyListeners(SWT.Selection, new Event());
			}
			System.exit(0);
		}
	}

	/** The mail client gets the report with its spaces as %20, which it shows as spaces. */
	@Test
	void emailReportKeepsTheReportsSpaces(@TempDir Path dir) throws Exception {
		Path opener = dir.resolve("xdg-open");
		// The script writes its first argument to a .tmp file and only then renames it to .url, so
		// the test never reads a half-written URL.
		Files.writeString(opener, "#!/bin/sh\nprintf '%s' \"$1\" > \"$0.tmp\" && mv \"$0.tmp\" \"$0.url\"\n");
		assertTrue(opener.toFile().setExecutable(true));
		// A child process is needed because PATH can only be set for a new process; the JVM cannot
		// change its own environment. The class path and library path are passed on so SWT loads
		// in the child too.
		ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"),
				EmailProbe.class.getName()).redirectErrorStream(true);
		child.environment().put("PATH", dir + File.pathSeparator + System.getenv("PATH"));
		Process p = child.start();
		String output = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), output);
		Path url = dir.resolve("xdg-open.url");
		// Polls up to 100 times at 100 ms, about ten seconds, because the opener may finish after
		// the child has exited.
		for (int i = 0; i < 100 && !Files.exists(url); i++)
			Thread.sleep(100);
		String mailto = Files.readString(url);
		assertTrue(mailto.startsWith("mailto:"), mailto);
		// Spaces must arrive as %20; a form-style encoding that turns them into + would fail here.
		assertTrue(mailto.contains("boom%20happened"), mailto);
	}
}
