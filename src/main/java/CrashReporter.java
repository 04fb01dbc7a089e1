/*
 * Shows a crash window that gathers system details and the whole cause chain of a Throwable into a
 * read-only text area, sends that text as a crash report, and lets the user mail or copy it. The
 * constructor builds the widgets, fills the text through setupWithError, then sizes and places the
 * shell. show must be called to open it, and closing it exits the whole VM.
 */
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CrashReporter {
	
	private Shell myWindow;
	private final Text myTextArea;
	private ResourceBundle res;
	
	public CrashReporter(Display display, Throwable error) {
		// ON_TOP keeps the report above other windows.
		myWindow = new Shell(display, SWT.ON_TOP | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
		// Must be set before setupWithError runs, because that method reads the bundle for the
		// mail intro and the address.
		res = Resources.getLocalizedStringsBundle();
		myWindow.setText(res.getString("CRASH_REPORTER_TITLE"));
		myWindow.setImages(Main.icons);
		myWindow.setLayout(new GridLayout());
		myWindow.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				System.exit(0);
			}
		});
		Text topInfoText = new Text(myWindow, SWT.WRAP | SWT.READ_ONLY);
		topInfoText.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		topInfoText.append(res.getString("CRASH_REPORTER_INTRO"));
		
		// Filling both directions and grabbing the spare space lets the text area take all the
		// room the other widgets leave, and scroll when the report is longer.
		myTextArea = new Text(myWindow, SWT.WRAP | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd = new GridData();
		gd.verticalAlignment = SWT.FILL;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		myTextArea.setLayoutData(gd);
		
		final Button emailButton = new Button(myWindow, SWT.PUSH);
		emailButton.setText(res.getString("CRASH_REPORTER_SUBMIT_BUTTON"));
		emailButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				try {			
					// Only the report text is URL-encoded here, with spaces as %20 as mail clients
					// read them (form encoding gives "+"). The address, subject and body prefix are
					// concatenated as read from the bundle, so they must already be encoded.
					String mailtoURI = "mailto:"+res.getString("CRASH_REPORTER_EMAIL_DEST")+"?subject="+res.getString("CRASH_REPORTER_EMAIL_SUBJECT_ENCODED")+"&body="+res.getString("CRASH_REPORTER_EMAIL_TEXT_ENCODED")+URLEncoder.encode(myTextArea.getText(), "UTF-8").replace("+", "%20");
					String osName = System.getProperty("os.name");
				    // Mac systems use "open"; every other system gets the Windows URL handler, or
				    // xdg-open where that is not there.
				    if (osName.contains("Mac") || osName.contains("mac"))
					{
						// The single-string form of exec splits its command at whitespace, so the
						// URI must hold no spaces; the %20 replacement keeps the report text
						// within one argument.
						Runtime.getRuntime().exec("open "+mailtoURI);
					} else {
						try {
							Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + mailtoURI);
						} catch (java.io.IOException notWindows) {
							Runtime.getRuntime().exec(new String[] {"xdg-open", mailtoURI});
						}
					}
				} catch (Exception e1) {
					// Any failure to build or launch the mail command disables this button,
					// leaving the copy button as the way to get the report out.
					emailButton.setEnabled(false);
				}
			}
		});
		
		final Button clipboardButton = new Button(myWindow, SWT.PUSH);
		clipboardButton.setText(res.getString("CRASH_REPORTER_COPY_BUTTON"));
		clipboardButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A new Clipboard is made for each click and disposed after its contents are set,
				// because it holds a native resource.
				Clipboard cb = new Clipboard(myWindow.getDisplay());
				String textData = myTextArea.getText();
		         
		        TextTransfer textTransfer = TextTransfer.getInstance();
		        Transfer[] transfers = new Transfer[]{ textTransfer };
		        Object[] data = new Object[]{ textData };
				
				cb.setContents(data, transfers);
				cb.dispose();
			}
		});
		
		// Fill in the error details
		setupWithError(error);
			
		myWindow.pack();
		
		// Height is capped at 600 pixels and width is kept; for example, a packed size of 520 by
		// 900 becomes 520 by 600 before Util.calculateWindowLocation places the window.
		Point desiredSize = myWindow.getSize();
		int directHeight = desiredSize.y;
		if (desiredSize.y > 600) {
			directHeight = 600;
		}

		Rectangle bounds = Util.calculateWindowLocation(null, display, desiredSize.x, directHeight);

		myWindow.setSize(bounds.width, bounds.height);
		myWindow.setLocation(bounds.x, bounds.y);
		
	}
	
	private void setupWithError(Throwable errorToShow) {
		
		myTextArea.append(res.getString("CRASH_REPORTER_EMAIL_INTRO") +" " + res.getString("CRASH_REPORTER_EMAIL_DEST") + "\n\n");

		// Each system detail is best-effort: a failure partway stops the rest of this block but
		// keeps what was already appended, and the error trace still follows.
		try {
			String osName = System.getProperty("os.name");
			String osVersion = System.getProperty("os.version");
			String osArch = System.getProperty("os.arch");

			myTextArea.append(osName + " " + osVersion + " " + osArch + " -- " +
					System.getProperty("java.home") + " -- " + System.getProperty("java.version") + "\n\n");

			myTextArea.append(Util.getVersionString());

			// Appends either Trial version or Full version with the license code to the version
			// string.
			myTextArea.append(Registration.isPerDeviceTrial() ? " Trial version\n\n" : " Full version " + Registration.getLicenseCode() + "\n\n");

			myTextArea.append(Main.USE_WEBKIT ? "Forcing webkit\n\n" : "Using default\n\n");

			myTextArea.append("Free memory (bytes): " + Runtime.getRuntime().freeMemory() + "\n");

			final long maxMemory = Runtime.getRuntime().maxMemory();

			// The runtime reports Long.MAX_VALUE when it has no memory limit, and that case is
			// shown in words instead of the number.
			myTextArea.append("Maximum memory (bytes): " + (maxMemory == Long.MAX_VALUE ? "no limit" : maxMemory) + "\n");
			myTextArea.append("Total memory (bytes): " + Runtime.getRuntime().totalMemory() + "\n");
		} catch (Throwable error) {
			//ignore
		}
		    
		// Walks getCause from the outer error inward, writing each throwable's message (or a
		// placeholder when it is null) and its stack trace, with a blank line between entries,
		// until a throwable has no cause.
		Throwable t = errorToShow;
		while (t != null) {
			String message = t.getMessage();
			myTextArea.append(message == null ? "No message from Java VM" : message);
			myTextArea.append("\n\n");
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			myTextArea.append(sw.toString());
			
			t = t.getCause();
			if (t != null) {
				myTextArea.append("\n\n");	
			}
		}
		
	    // report it back to us
	    try {
		    // Sends the assembled text while the window is still being built, before it is shown;
		    // any failure is ignored so the reporter still opens.
		    Util.postCrashReport(myTextArea.getText());    
	    } catch (Throwable error) {
	    	//ignore
	    }
	}
	
	public boolean isDisposed() {		
		return myWindow.isDisposed();
	}
	
	public void show() {
		myWindow.open();
	}
	
	public Shell getShell() {
		return myWindow;
	}
	
}
