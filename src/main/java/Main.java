import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The one start: opens the program that Kind.softwareKind names and runs the SWT loop. A Throwable
 * that escapes the loop or any other thread is shown in the crash window.
 */
public class Main {
	public static Image[] icons;
	/** The Browser is created with SWT.WEBKIT; on Linux it always is. */
	public static boolean USE_WEBKIT = !Util.isMac();

	public static void main(String[] args) {
		Display display = new Display();
		loadIcons(display);
		// A Throwable that ends any other thread is shown in the crash window too, on the UI thread.
		Thread.setDefaultUncaughtExceptionHandler((thread, t) -> {
			t.printStackTrace();
			display.asyncExec(() -> new CrashReporter(display, t).show());
		});
		try {
			Shell main = open(display);
			while (!main.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			CrashReporter crash = new CrashReporter(display, t);
			crash.show();
			while (!crash.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		}
		display.dispose();
	}

	/** Opens the window of this build's program and returns it. */
	static Shell open(Display display) throws Exception {
		switch (Kind.softwareKind) {
		case SCAVENGER:
			return new ScavengerUI(display).myShell;
		case TEXTMESSAGE:
			return BackupLoader.openLoadingDialog(display);
		default:
			CleanerBrowser browser = new CleanerBrowser(display);
			browser.myShell.open();
			return browser.myShell;
		}
	}

	static void loadIcons(Display display) {
		icons = new Image[] { Util.loadImage(display, "res/icon16.png"), Util.loadImage(display, "res/icon128.png") };
	}

	public static void dialogIt(String message, String title, Display display, Shell parent) {
		MessageBox box = new MessageBox(parent != null ? parent : new Shell(display), SWT.OK | SWT.ICON_INFORMATION);
		box.setText(title);
		box.setMessage(message);
		box.open();
	}
}
