/*
 * Shows a progress window while backups are searched for and loaded. It holds an icon, two status
 * labels, a progress bar, a read-only log area and a button that copies the log to the clipboard.
 * The constructor builds every widget and stores the instance in a static field, so the static
 * update methods reach the most recently built dialog from any caller. Each update is queued with
 * asyncExec onto the widget's display thread. Each one checks disposal both before queuing and
 * again when it runs, because the window may close in between.
 */
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LoadingDialog {
	public Shell myWindow;
	private Text myTextArea;
	private ProgressBar myProgressBar;
	private Label myLabel;
	private Label myDeviceLabel;
	/**
	 * Set by the constructor and read by the static methods, which return without doing anything
	 * while it is null, so updates sent before any dialog exists are dropped.
	 */
	private static LoadingDialog theLoadingDialog;
	
	// Progress updating: there are 3 steps for each directory of backup
	// info to be loaded. Therefore, the max progress needs to be multiplied by 3X.
	public static final int PROGRESS_PER_DIR = 3;
	
	
	public LoadingDialog(Display display)
	{
		myWindow = new Shell(display, SWT.TITLE | SWT.RESIZE);
		theLoadingDialog = this;
		ResourceBundle rb = Resources.getLocalizedStringsBundle();
		
		myWindow.setText(rb.getString("BACKUPS_LOADED_TITLE"));
		myWindow.setImages(Main.icons);
		// The same two location and size keys are passed to Util.addListenerToSaveLoc at the end,
		// so keep them identical in both calls.
		Rectangle pos = Util.calculateWindowLocation(null, display, 600, 500, "blWindowLocation", "blWindowSize");
		myWindow.setSize(pos.width, pos.height);
		myWindow.setLocation(pos.x, pos.y);

		GridLayout gl = new GridLayout();
		// Two columns: the icon takes the first column and spans two rows beside the device and
		// status labels, and every later widget spans both columns.
		gl.numColumns = 2;
		myWindow.setLayout(gl);
		
		Label l = new Label(myWindow, SWT.NONE);
		l.setImage(Main.icons[1]);
		GridData gd = new GridData();
		gd.verticalSpan = 2;
		l.setLayoutData(gd);
		
		{
			myDeviceLabel = new Label(myWindow, SWT.LEFT);
			gd = new GridData();
			gd.horizontalAlignment = SWT.FILL;
			myDeviceLabel.setLayoutData(gd);
			myDeviceLabel.setText(rb.getString("LOADING_STATUS_WELCOME") + Util.getProductName() + "!");
		}
		
		{
			myLabel = new Label(myWindow, SWT.LEFT);
			gd = new GridData();
			gd.horizontalAlignment = SWT.FILL;
			myLabel.setLayoutData(gd);
			myLabel.setText(rb.getString("LOADING_STATUS_SEARCHING"));
		}
		
		myProgressBar = new ProgressBar(myWindow, SWT.HORIZONTAL | SWT.SMOOTH);
		myProgressBar.setMinimum(0);
		// The maximum of 100 holds only until setMaxProgress replaces it with a count scaled by
		// PROGRESS_PER_DIR.
		myProgressBar.setMaximum(100);
		myProgressBar.setSelection(0);
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.horizontalSpan = 2;
		myProgressBar.setLayoutData(gd);
		
		{
			Label l2 = new Label(myWindow, SWT.WRAP | SWT.LEFT);
			gd = new GridData();
			gd.horizontalAlignment = SWT.FILL;
			gd.horizontalSpan = 2;
			l2.setLayoutData(gd);			
			l2.setText(rb.getString("LOADING_LOG_LABEL"));
		}
		
		
		myTextArea = new Text(myWindow, SWT.WRAP | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		
		gd = new GridData();
		gd.horizontalSpan = 2;
		gd.verticalAlignment = SWT.FILL;
		// Only the log area grabs spare space, so resizing the window grows the log while the
		// other rows keep their natural height.
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		myTextArea.setLayoutData(gd);
		myTextArea.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
		
		{
			Text t = new Text(myWindow, SWT.WRAP | SWT.READ_ONLY | SWT.H_SCROLL);
			gd = new GridData();
			gd.horizontalAlignment = SWT.FILL;
			gd.horizontalSpan = 2;
			t.setLayoutData(gd); 
			t.setText(rb.getString("LOADING_BOTTOM_FULL"));
			t.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		}
		
		{
			Button copyButton = new Button(myWindow, SWT.PUSH);
			gd = new GridData();
			gd.horizontalAlignment = GridData.CENTER;
			gd.horizontalSpan = 2;
			copyButton.setLayoutData(gd);
			copyButton.setText("Copy");
			
			copyButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e)
				{
					String toCopy = myTextArea.getText();
					// An empty log leaves the clipboard untouched instead of overwriting it with
					// an empty string.
					if (toCopy.length() == 0) return;
					Clipboard clipboard = new Clipboard(myWindow.getDisplay());
					TextTransfer textTransfer = TextTransfer.getInstance();
					Transfer[] transfers = new Transfer[]{textTransfer};
					Object[] data = new Object[]{toCopy};
					clipboard.setContents(data, transfers);
					// A new Clipboard is created on each press, so it is disposed right after its
					// contents are set.
					clipboard.dispose();						
				}
			});			
		}
		
		Util.addListenerToSaveLoc(myWindow, "blWindowLocation", "blWindowSize");
		
	}
	
	public boolean isDisposed()
	{
		return myWindow.isDisposed();
	}
	
	public void show()
	{
		myWindow.open();
	}
	
	/**
	 * Each call adds one line, the text followed by a newline, appended on the display thread in
	 * the order the calls were queued.
	 */
	public void appendText(final String text)
	{
		if (!myTextArea.isDisposed())
			myTextArea.getDisplay().asyncExec(new Runnable(){public void run(){			
				// Checked again here because the text area may have been disposed between queuing
				// and running.
				if (!myTextArea.isDisposed()) {
					myTextArea.append(text);
					myTextArea.append("\n");
				}
			}});
	}
	
	public static void appendProgress(final int by)
	{
		if (theLoadingDialog == null) return;
		if (theLoadingDialog.myProgressBar.isDisposed()) return;
		
		theLoadingDialog.myProgressBar.getDisplay().asyncExec(new Runnable(){public void run(){
			if (theLoadingDialog == null) return;
			if (theLoadingDialog.myProgressBar.isDisposed()) return;			
			// Adds by to the current selection, so callers report steps rather than totals; for
			// example, a selection of 5 with by 1 becomes 6.
			theLoadingDialog.myProgressBar.setSelection(theLoadingDialog.myProgressBar.getSelection() + by);
		}});
	}
	public static void setStatusLabel(final String newText)
	{
		if (theLoadingDialog == null) return;
		if (theLoadingDialog.myLabel.isDisposed()) return;
		
		theLoadingDialog.myLabel.getDisplay().asyncExec(new Runnable(){public void run(){
			if (theLoadingDialog == null) return;
			if (theLoadingDialog.myLabel.isDisposed()) return;
			theLoadingDialog.myLabel.setText(newText);			
		}});
	}
	
	public static void setDeviceLabel(final String newText)
	{
		if (theLoadingDialog == null) return;
		if (theLoadingDialog.myDeviceLabel.isDisposed()) return;
		
		theLoadingDialog.myDeviceLabel.getDisplay().asyncExec(new Runnable(){public void run(){
			if (theLoadingDialog == null) return;
			if (theLoadingDialog.myDeviceLabel.isDisposed()) return;
			theLoadingDialog.myDeviceLabel.setText(newText);
		}});
	}
	
	public void setMaxProgress(final int max)
	{
		if (!myProgressBar.isDisposed()) {
			myProgressBar.getDisplay().asyncExec(new Runnable(){public void run(){
				if (myProgressBar.isDisposed()) return;
				// Scales the directory count so each directory has PROGRESS_PER_DIR steps: max 4
				// gives a maximum of 12, filled by twelve appendProgress(1) calls.
				myProgressBar.setMaximum(max * PROGRESS_PER_DIR);
			}});
		}
	}
	
	public static void appendMaxProgress(final int moreMax)
	{
		if (theLoadingDialog == null) return;
		if (theLoadingDialog.myProgressBar.isDisposed()) return;

		theLoadingDialog.myProgressBar.getDisplay().asyncExec(new Runnable(){public void run(){
			if (theLoadingDialog == null) return;
			if (theLoadingDialog.myProgressBar.isDisposed()) return;
			int maxProg = theLoadingDialog.myProgressBar.getMaximum();
			// Unlike setMaxProgress, moreMax is added as given with no PROGRESS_PER_DIR scaling,
			// so a maximum of 12 plus 3 becomes 15.
			theLoadingDialog.myProgressBar.setMaximum(maxProg + moreMax);
		}});
	}
	
	public void jumpToDone()
	{
		if (!myProgressBar.isDisposed()) {
			myProgressBar.getDisplay().asyncExec(new Runnable(){public void run(){
				if (myProgressBar.isDisposed()) return;
				// Sets the selection equal to the current maximum, however many steps were
				// reported before.
				myProgressBar.setSelection(myProgressBar.getMaximum());
			}});
		}
	}

}
