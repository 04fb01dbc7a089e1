/*
 * Builds one SWT window that lists the folders in the backup folder and opens the chosen one by
 * reading its manifest and keybag. It then lists the summaries that report themselves enabled.
 * Picking a summary builds its content on a new thread, either as an HTML page for the browser or
 * as label rows for the table, and hands the results back through inUI. The fields backupDir,
 * mbdb, keybag and shown hold the open backup and summary, and each openBackup or show call
 * replaces them.
 */
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * The backup browser's window: pick a backup of the backup folder, see the summaries it holds,
 * open one (a page, or a list of files) and save it.
 */
public class ScavengerUI implements ScavengerFileFilter {
	static final String TRIAL_INSTRUCTIONS = "Register to see every item.";

	Shell myShell;
	private final Display display;
	private final Combo backupChooser;
	private final Table summaryList;
	private final Label status;
	private final ProgressBar progress;
	private final Composite stack;
	private final Browser page;
	private final Table photoTable;
	private final Button save;

	private File[] backups = new File[0];
	private File backupDir;
	private MBDB mbdb;
	private Keybag keybag;
	/**
	 * Holds only the enabled summaries of the open backup, in the same order as summaryList's
	 * rows.
	 */
	private final ArrayList<ScavengerSummary> summaries = new ArrayList<ScavengerSummary>();
	/**
	 * Holds the summary picked last. done compares against it, so a worker that finishes after
	 * another pick does not enable Save for a summary no longer shown.
	 */
	private ScavengerSummary shown;

	public ScavengerUI(Display display) {
		this.display = display;
		myShell = new Shell(display);
		myShell.setText(Util.getProductName());
		if (Main.icons != null)
			myShell.setImages(Main.icons);
		// The layout has two columns. The chooser and status fill the first row. Below them,
		// summaryList spans three rows in the first column, beside progress, stack and save in the
		// second.
		myShell.setLayout(new GridLayout(2, false));

		backupChooser = new Combo(myShell, SWT.READ_ONLY);
		backupChooser.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		status = new Label(myShell, SWT.NONE);
		status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		summaryList = new Table(myShell, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 3);
		listData.widthHint = 280;
		summaryList.setLayoutData(listData);

		progress = new ProgressBar(myShell, SWT.HORIZONTAL | SWT.SMOOTH);
		progress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		stack = new Composite(myShell, SWT.NONE);
		stack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		stack.setLayout(new StackLayout());
		page = new Browser(stack, Main.USE_WEBKIT ? SWT.WEBKIT : SWT.NONE);
		photoTable = new Table(stack, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		photoTable.setHeaderVisible(true);
		for (String column : new String[] { "Name", "Size and date" })
			new TableColumn(photoTable, SWT.NONE).setText(column);
		save = new Button(myShell, SWT.PUSH);
		save.setText("Save...");
		save.setEnabled(false);

		backupChooser.addListener(SWT.Selection, e -> openBackup(backups[backupChooser.getSelectionIndex()]));
		summaryList.addListener(SWT.Selection, e -> show(summaries.get(summaryList.getSelectionIndex())));
		save.addListener(SWT.Selection, e -> saveShown());
		// Links with the vmemo scheme are not followed. Cancelling the navigation keeps the page,
		// and the rest of the address goes to playMemo.
		page.addLocationListener(new LocationAdapter() {
			@Override
			public void changing(LocationEvent event) {
				if (event.location != null && event.location.startsWith("vmemo://")) {
					event.doit = false;
					playMemo(event.location.substring("vmemo://".length()));
				}
			}
		});

		myShell.setSize(1100, 750);
		myShell.open();
		// Runs only after the widgets and listeners exist, since it fills the chooser and opens
		// the first backup right away.
		listBackups();
	}

	/** The backup folders, each named by its device and folder. */
	private void listBackups() {
		File[] found = new File(BackupLoader.getBackupPath()).listFiles(File::isDirectory);
		backups = found == null ? new File[0] : found;
		// The folders are sorted before the chooser is filled, so chooser row i and backups[i]
		// name the same folder, which the chooser's listener relies on.
		java.util.Arrays.sort(backups);
		for (File b : backups) {
			String name = b.getName();
			try {
				// Any failure, such as a missing Info.plist or a root that is not a dictionary,
				// falls back to the folder name alone.
				NSDictionary info = (NSDictionary) PropertyListParser.parse(new File(b, "Info.plist"));
				name = info.objectForKey("Device Name") + " (" + b.getName() + ")";
			} catch (Exception noInfo) {
				// the folder name alone
			}
			backupChooser.add(name);
		}
		if (backups.length > 0) {
			backupChooser.select(0);
			openBackup(backups[0]);
		} else {
			status.setText("No backups in " + BackupLoader.getBackupPath());
		}
	}

	/** Reads the backup's manifest and keybag (the password asked once) and lists its summaries. */
	void openBackup(File dir) {
		backupDir = dir;
		mbdb = MBDB.readBackupManifest(dir);
		// The keybag is the left part of the pair getKeybag returns. It is used for every read of
		// this backup until another backup is opened.
		keybag = EncryptionReader.getKeybag(dir, "This backup is encrypted. Enter its password to read it.",
				"The password stays on this computer.").left;
		// Everything shown for the previous backup is cleared first, so no row, page or table
		// entry refers to it.
		summaries.clear();
		summaryList.removeAll();
		shown = null;
		page.setText("");
		photoTable.removeAll();
		// Each summary is built against this manifest and folder. Only those whose isEnabled is
		// true get a row, which keeps summaries and summaryList aligned by index.
		ScavengerSummary[] all = { new AddressBookData(mbdb, dir), new CallHistorySummary(mbdb, dir),
				new SafariData.SafariSearchSummary(mbdb, dir), new SafariData.SafariBrowsingSummary2(mbdb, dir),
				new SafariData.SafariBrowsingSummary(mbdb, dir), new SafariData.SafariBookmarksSummary(mbdb, dir),
				new SnapchatGroupPlist(mbdb, dir), new VoiceMemoData(mbdb, dir, this), new CameraRecoverySummary() };
		for (ScavengerSummary s : all) {
			if (!s.isEnabled)
				continue;
			summaries.add(s);
			TableItem item = new TableItem(summaryList, SWT.NONE);
			item.setText(s.getTitle());
			item.setImage(Util.loadImage(display, "res/" + s.getImageName()));
		}
		status.setText(summaries.size() + " summaries in " + dir.getName());
		save.setEnabled(false);
	}

	/** Makes the summary's page or file list on a worker thread and shows it. */
	void show(final ScavengerSummary s) {
		shown = s;
		save.setEnabled(false);
		status.setText(s.getLoadingTitle() + ": " + s.getLoadingMessage());
		final boolean trial = Registration.isPerDeviceTrial();
		// The backup fields are copied to finals, so the worker keeps the backup it started with
		// even if another backup is opened meanwhile.
		final File dir = backupDir;
		final Keybag kb = keybag;
		final MBDB manifest = mbdb;
		new Thread(() -> {
			try {
				if (s instanceof ScavengerHTMLSummary) {
					final File html = ((ScavengerHTMLSummary) s).getHTMLForSummary(kb, trial, dir, TRIAL_INSTRUCTIONS);
					// Handed over as HTML, whatever the file is taken for (a bookmark file would
					// be downloaded); trusted, so the page's local style sheets and scripts load.
					final String text = FileUtils.readFileToString(html, StandardCharsets.UTF_8);
					inUI(() -> {
						((StackLayout) stack.getLayout()).topControl = page;
						stack.layout();
						page.setText(text, true);
						done(s);
					});
				} else {
					final ScavengerPhotoSummary photos = (ScavengerPhotoSummary) s;
					// A gallery needs the folder and the manifest for its labels and saves, so
					// both are set before it scans.
					if (photos instanceof PhotoGallerySummary) {
						((PhotoGallerySummary) photos).backupDirectory = dir;
						((PhotoGallerySummary) photos).manifest = manifest;
					}
					// Scanning and sorting run on this worker thread and report to the progress
					// bar. The labels are built here too, so the UI thread only fills rows.
					photos.filterSortAndPrepare(kb, dir, progressCallback());
					final Pair[] labels = photos.getInfoLabels();
					inUI(() -> {
						photoTable.removeAll();
						for (Pair label : labels)
							new TableItem(photoTable, SWT.NONE).setText(new String[] { (String) label.left, (String) label.right });
						for (TableColumn c : photoTable.getColumns())
							c.pack();
						((StackLayout) stack.getLayout()).topControl = photoTable;
						stack.layout();
						done(s);
					});
				}
			} catch (Exception e) {
				// A failure reaches only the console and the status line. Save stays disabled,
				// because show disabled it at the start.
				e.printStackTrace();
				inUI(() -> status.setText("Could not read " + s.getTitle() + ": " + e.getMessage()));
			}
		}).start();
	}

	private void done(ScavengerSummary s) {
		// For example, pick A, then pick B before A finishes. A's done call finds shown == B and
		// leaves the status and Save alone.
		if (shown == s) {
			status.setText(s.getTitle());
			save.setEnabled(true);
		}
	}

	private void inUI(Runnable r) {
		// Posts the work to the UI thread. The work is dropped when the display or the window is
		// gone, so a worker that finishes after the window closes does not touch disposed widgets.
		if (!display.isDisposed())
			display.asyncExec(() -> {
				if (!myShell.isDisposed())
					r.run();
			});
	}

	private ProgressCallback progressCallback() {
		return new ProgressCallback() {
			@Override
			public void setMax(int max) {
				// The maximum is kept at least 1, so a task of 0 items still gives the bar a
				// maximum above its minimum of 0.
				inUI(() -> progress.setMaximum(Math.max(1, max)));
			}

			@Override
			public void incrementProgress(int amount) {
				// The selection is read when the posted work runs, so increments add up in the
				// order they were posted.
				inUI(() -> progress.setSelection(progress.getSelection() + amount));
			}

			@Override
			public void resetProgress() {
				inUI(() -> progress.setSelection(0));
			}
		};
	}

	/** Save: the page, or the selected files into a folder, under the name the user picks. */
	private void saveShown() {
		final ScavengerSummary s = shown;
		FileDialog dialog = new FileDialog(myShell, SWT.SAVE);
		dialog.setFileName(s.getDefaultSaveName());
		final String path = dialog.open();
		// Cancelling the dialog returns null, and nothing is saved.
		if (path == null)
			return;
		final boolean trial = Registration.isPerDeviceTrial();
		// The selection is read here on the UI thread, and the worker gets only the indices. A
		// page save ignores them.
		final int[] selected = photoTable.getSelectionIndices();
		status.setText("Saving " + s.getTitle() + "...");
		new Thread(() -> {
			boolean ok;
			if (s instanceof ScavengerHTMLSummary)
				ok = ((ScavengerHTMLSummary) s).doCustomSave(path, keybag, trial, backupDir, TRIAL_INSTRUCTIONS);
			else
				ok = ((ScavengerPhotoSummary) s).doCustomSave(path, keybag, trial, backupDir, TRIAL_INSTRUCTIONS, selected, progressCallback());
			inUI(() -> {
				status.setText(s.getTitle());
				if (ok && s instanceof ScavengerPhotoSummary)
					Util.openFolderInFinderExplorer(((ScavengerPhotoSummary) s).getCustomSaveOpenLocation(path));
				MessageBox box = new MessageBox(myShell, SWT.OK | (ok ? SWT.ICON_INFORMATION : SWT.ICON_ERROR));
				box.setText("Save");
				box.setMessage(ok ? s.getCustomSaveMessage(path) : "Could not save " + path);
				box.open();
			});
		}).start();
	}

	/** vmemo://domain/path: the memo decrypted to a temporary file, opened by the desktop. */
	private void playMemo(String payload) {
		try {
			// For example, the payload D/a%20b.m4a splits at the first slash into domain D and
			// path a b.m4a, so the temporary file ends in .m4a. A payload without a slash throws,
			// and the error lands in the status line.
			int slash = payload.indexOf('/');
			String domain = URLDecoder.decode(payload.substring(0, slash), StandardCharsets.UTF_8);
			String path = URLDecoder.decode(payload.substring(slash + 1), StandardCharsets.UTF_8);
			MBDB.Record r = mbdb.findRecord(domain, path);
			File memo = File.createTempFile("memo", "." + FilenameUtils.getExtension(path));
			memo.deleteOnExit();
			FileUtils.copyInputStreamToFile(EncryptionReader.openEncryptedFileForRead(backupDir, r, keybag), memo);
			Util.openFolderInFinderExplorer(memo.getAbsolutePath());
		} catch (Exception e) {
			status.setText("Could not play the memo: " + e.getMessage());
		}
	}

	/**
	 * The LIKE pattern that finds a number or address among the address book's values as
	 * CallHistorySummary's unformat() leaves them: an address as it is, a number by its last six
	 * digits; null when there is nothing to match.
	 */
	public static String getPhoneSuffix(String address) {
		if (address == null)
			return null;
		if (address.indexOf('@') >= 0)
			return address;
		String digits = address.replaceAll("[^0-9]", "");
		// An address made only of punctuation, such as --, has no digits, so null is returned and
		// nothing is matched.
		if (digits.isEmpty())
			return null;
		// The leading % lets LIKE match any prefix, so a stored number with a country code or
		// other leading digits still matches.
		return "%" + Util.getShortPhone(digits);
	}
}
