import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A window holding one Browser that shows the program's pages. The subclass listens to the
 * Browser's locations and loads, and its workers reach the page through mainThreadBrowserExec.
 */
public abstract class BrowserUI {
	protected Display myDisplay;
	protected Shell myShell;
	protected Browser myBrowser;

	public BrowserUI(Display display) {
		myDisplay = display;
		myShell = new Shell(display);
		myShell.setText(Util.getProductName());
		if (Main.icons != null)
			myShell.setImages(Main.icons);
		myShell.setLayout(new FillLayout());
		myShell.setSize(900, 700);
		myBrowser = new Browser(myShell, Main.USE_WEBKIT ? SWT.WEBKIT : SWT.NONE);
		if (this instanceof LocationListener)
			myBrowser.addLocationListener((LocationListener) this);
		if (this instanceof ProgressListener)
			myBrowser.addProgressListener((ProgressListener) this);
		myBrowser.setUrl(getInitialURL());
	}

	public abstract String getInitialURL();

	/** Runs the script on the page, from any thread, in the order the calls come. */
	public void mainThreadBrowserExec(CharSequence script) {
		final String js = script.toString();
		inMainThread(new Runnable() {
			@Override
			public void run() {
				myBrowser.execute(js);
			}
		}, new Composite[] { myBrowser });
	}

	/** Runs r on the UI thread unless one of the widgets is gone by then. */
	public void inMainThread(final Runnable r, final Composite[] widgets) {
		Runnable guarded = new Runnable() {
			@Override
			public void run() {
				for (Composite c : widgets) {
					if (c == null || c.isDisposed())
						return;
				}
				r.run();
			}
		};
		if (Thread.currentThread() == myDisplay.getThread()) {
			guarded.run();
		} else if (!myDisplay.isDisposed()) {
			myDisplay.syncExec(guarded);
		}
	}

	public void ensureJavascript() {
		if (!myBrowser.getJavascriptEnabled())
			myBrowser.setJavascriptEnabled(true);
	}

	/** Shows the free space of the disk that holds the backup folder on the backup list. */
	public void populateBackupListDiskCapacity() {
		File backups = new File(BackupLoader.getBackupPath());
		mainThreadBrowserExec("$('#disk_capacity').text('" + Util.formatAsSize(backups.getUsableSpace()) + "');");
	}
}
