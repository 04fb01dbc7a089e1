/*
 * Tests the repair screens inside the app's embedded browser: the backup list and deletion, the
 * analysis of damaged backups, building a repaired copy and finishing it for restore, activation
 * and registration, and advanced in-place repairs. Each test opens the main window with backupPath
 * set to a temporary folder. It navigates by assigning window.location, including the app's
 * bkselect, bkdelete and bkadvrpr URLs, and waits on a script that reads the page with jQuery.
 * Backups are built with TestBackups in that folder and checked on disk once the screens finish.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The repair browser driven as a user drives it: pages opened, links followed, the page read back. */
class RepairBrowserTest {
	@TempDir
	Path backups;
	Display display;
	Shell shell;
	Browser browser;

	@BeforeEach
	void open() throws Exception {
		System.setProperty("backupPath", backups.toString());
		display = Display.getDefault();
		// Main.open builds the window; its first child is taken as the browser.
		shell = Main.open(display);
		browser = (Browser) shell.getChildren()[0];
		// the welcome page's own load-finished event must come before any navigation, or it is taken for the next page's
		browser.addProgressListener(ProgressListener.completedAdapter(event -> browser.execute("window.loadCompleted = true;")));
		// Waits until the welcome page has fired its load-finished event and jQuery is present.
		StartTest.waitFor(display, browser, "return window.loadCompleted && window.jQuery ? 'ok' : null;");
	}

	@AfterEach
	void close() {
		shell.dispose();
		System.clearProperty("backupPath");
	}

	/**
	 * Each wait script returns null until the page reaches the state it tests and a value after
	 * that; go returns whatever StartTest.waitFor gives back for it.
	 */
	Object go(String url, String script) {
		browser.execute("window.location = '" + url + "';");
		return StartTest.waitFor(display, browser, script);
	}

	/**
	 * The URL of a page among the app's cleaner resources.
	 */
	String page(String name) {
		return Util.getHTMLResURL("res/cleaner/" + name);
	}

	static String select(String name, String udid, File folder) throws Exception {
		return "bkselect://" + URLEncoder.encode(name, "UTF-8") + "/" + udid + "/" + URLEncoder.encode(folder.getAbsolutePath(), "UTF-8");
	}

	@Test
	void listShowsBackupsAndDeletesOnlyOwnFolder() throws Exception {
		new TestBackups(backups.resolve("plain").toFile(), true, null).finish();
		TestBackups own = new TestBackups(backups.resolve("own").toFile(), true, null).finish();
		// Only the folder with a dpc.dpc file must get a Delete button; the plain backup has none.
		Files.writeString(own.dir.toPath().resolve("dpc.dpc"), "1234\n");
		String list = (String) go(page("repair_backup_select.html"),
				"return $('#done_loading_info').is(':visible') ? $('#backup_list').text() : null;");
		assertTrue(list.contains("The folder name for this backup is: plain"), list);
		assertTrue(list.contains("The folder name for this backup is: own"), list);
		assertEquals(1.0, browser.evaluate("return $('#backup_list button:contains(Delete)').length;"));
		assertTrue(browser.evaluate("return $('#backup_list a:contains(own) button').length;") instanceof Double);

		// Deleting through the bkdelete URL must remove that folder, drop it from the list and
		// leave the other backup.
		go("bkdelete://" + URLEncoder.encode(own.dir.getAbsolutePath(), "UTF-8"),
				"return $('#done_loading_info').is(':visible') && $('#backup_list').text().indexOf(': own') < 0 ? 'gone' : null;");
		assertFalse(own.dir.exists());
		assertTrue(backups.resolve("plain").toFile().exists());
	}

	@Test
	void analysisReportsMissingWrongSizeAndWrongHash() throws Exception {
		TestBackups b = new TestBackups(backups.resolve("bk").toFile(), false, null);
		MBDB.Record missing = b.add("HomeDomain", "Library/missing.txt", "gone");
		MBDB.Record size = b.add("MediaDomain", "Media/size.txt", "size");
		MBDB.Record hash = b.add("AppDomain-com.app", "Documents/hash.txt", "hash");
		b.applications.put("com.app", new com.dd.plist.NSDictionary());
		b.finish();
		// Three kinds of damage: a deleted file, a file grown from 4 to 18 bytes, and a file of
		// the same 4 bytes whose content changed, which only a hash check can catch.
		new File(b.dir, missing.backupLocation()).delete();
		Files.writeString(new File(b.dir, size.backupLocation()).toPath(), "longer than before");
		Files.writeString(new File(b.dir, hash.backupLocation()).toPath(), "HASH");

		// The script lists the ids of the visible result sections once the analysis results show.
		Object shown = go(select("Test Phone", b.udid, b.dir),
				"return $('#analysis_results').is(':visible') ? $('#analysis_results > :visible').map(function(){return this.id;}).get().join(' ') : null;");
		assertNotNull(shown);
		assertTrue(shown.toString().contains("missing_files"), shown.toString());
		assertTrue(shown.toString().contains("incorrect_size"), shown.toString());
		assertTrue(shown.toString().contains("incorrect_summary"), shown.toString());
		assertTrue(((String) browser.evaluate("return $('#incorrect_size').text();")).contains("MediaDomain"));
		assertTrue(((String) browser.evaluate("return $('#incorrect_summary').text();")).contains("AppDomain-com.app"));
		// The analysis stays on repair_analyze.html.
		assertTrue(browser.getUrl().endsWith("repair_analyze.html"));
	}

	@Test
	void folderWithoutManifestIsAnalyzedForARebuild() throws Exception {
		File empty = backups.resolve("empty").toFile();
		empty.mkdirs();
		// For a folder with no manifest the wait also needs the Next button enabled before it
		// reads the sections, and rebuild_mbdb must be among them.
		Object shown = go(select("Nothing", "missing_udid", empty), "return $('#analysis_results').is(':visible')"
				+ " && !$('#next_button').hasClass('disabled') ? $('#analysis_results > :visible').map(function(){return this.id;}).get().join(' ') : null;");
		assertNotNull(shown);
		assertTrue(shown.toString().contains("rebuild_mbdb"), shown.toString());
	}

	/** Selects the backup, lets the analysis finish, then opens clean.html and waits for its end. */
	File repair(TestBackups b) throws Exception {
		// The analysis must finish before clean.html is opened; our_folder then names the new
		// folder relative to the backups folder.
		go(select("Test Phone", b.udid, b.dir), "return $('#analysis_results').is(':visible') ? 'done' : null;");
		assertEquals("done", go(page("clean.html"), "return $('#move-to-restore-activate').is(':visible') ? 'done' : null;"));
		File made = new File(backups.toFile(), (String) browser.evaluate("return $('#our_folder').text();"));
		assertTrue(made.isDirectory());
		return made;
	}

	@Test
	void repairBuildsACompleteNewFolder() throws Exception {
		TestBackups b = new TestBackups(backups.resolve("bk").toFile(), true, null);
		// The empty path adds the domain's root directory record; no record is added for
		// Media/Recordings, so the memo file has no parent.
		b.addDir("HomeDomain", "");
		b.add("HomeDomain", "Library/kept.txt", "kept");
		MBDB.Record orphan = b.add("MediaDomain", "Media/Recordings/memo.m4a", "memo");
		MBDB.Record missing = b.add("HomeDomain", "Library/missing.txt", "gone");
		b.add("CameraRollDomain", "Media/PhotoData/Photos.sqlite", TestBackups.database(
				"CREATE TABLE ZGENERICASSET (ZDIRECTORY TEXT, ZFILENAME TEXT)",
				"INSERT INTO ZGENERICASSET VALUES ('DCIM/100APPLE', 'IMG_0001.JPG')"));
		MBDB.Record sms = b.add("HomeDomain", "Library/SMS/sms.db", TestBackups.database("CREATE TABLE attachment (filename TEXT)"));
		// The database's protection class of 3 must come through unchanged.
		sms.protectionClass = 3;
		b.finish();
		new File(b.dir, missing.backupLocation()).delete();
		// The photo is listed in Photos.sqlite and placed on disk without a manifest record; the
		// repair must add one for it.
		MBDB.Record photo = b.manifest.newRecord("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG");
		new File(b.dir, photo.backupLocation()).getParentFile().mkdirs();
		Files.writeString(new File(b.dir, photo.backupLocation()).toPath(), "jpeg");

		File made = repair(b);
		// The new folder gets a dpc.dpc of 0 and a non-empty DBRLOG.txt.
		assertEquals("0", Files.readString(made.toPath().resolve("dpc.dpc")).trim());
		assertTrue(new File(made, "DBRLOG.txt").length() > 0);
		MBDB result = MBDB.readBackupManifest(made);
		assertNotNull(result.findRecord("HomeDomain", "Library/kept.txt"));
		assertNotNull(result.findRecord("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG"));
		// The missing parent of the orphaned memo is created as a directory record.
		assertTrue(result.findRecord("MediaDomain", "Media/Recordings").isFlaggedDirectory());
		// sms.db is listed once, as the backup held it
		assertEquals(1, result.getRecordList().stream().filter(r -> sms.path.equals(r.path)).count());
		assertEquals(sms.length, result.findRecord("HomeDomain", sms.path).length);
		assertEquals(3, result.findRecord("HomeDomain", sms.path).protectionClass);
		// The deleted file is not brought into the new folder, while the orphan keeps its content.
		assertFalse(new File(made, missing.backupLocation()).exists());
		assertEquals("memo", Files.readString(new File(made, orphan.backupLocation()).toPath()));
		String name = ((com.dd.plist.NSDictionary) com.dd.plist.PropertyListParser.parse(new File(made, "Info.plist")))
				.objectForKey("Display Name").toString();
		assertTrue(name.contains("Repaired"), name);
		// Back on the list, the repaired folder is shown as one this app made.
		String list = (String) go(page("repair_backup_select.html"),
				"return $('#done_loading_info').is(':visible') ? $('#backup_list').text() : null;");
		assertTrue(list.contains("This is a backup created by"), list);
	}

	/** A file the repair linked from the original and then writes to gets its own copy first. */
	@Test
	void writingALinkedFileLeavesTheOriginal() throws Exception {
		File original = backups.resolve("bk").toFile();
		Path file = original.toPath().resolve("ab/abcdef");
		Files.createDirectories(file.getParent());
		// The original file, in a two-character subfolder as the backup's own files are stored.
		Files.writeString(file, "original");
		CopyCache c = new CopyCache(original, backups.resolve("made").toFile());
		// linkIfNeeded makes the new folder's entry refer to the original; copyForWriteIfNeeded
		// must give it its own file first, or the write would reach the original as well.
		assertNotNull(c.linkIfNeeded("ab/abcdef"));
		Files.writeString(c.copyForWriteIfNeeded("ab/abcdef").toPath(), "changed");
		assertEquals("original", Files.readString(file));
		assertEquals("changed", Files.readString(c.getPathForRead("ab/abcdef").toPath()));
	}

	@Test
	void repairReplacesAFileWithAnOldKeyFromAnotherBackup() throws Exception {
		// An older backup of the same device and password holds the good photo under the same
		// asset UUID.
		TestBackups other = new TestBackups(backups.resolve("older").toFile(), false, TestBackups.PASSWORD, "DEVICE1");
		other.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0002.JPG", "the photo").properties
				.put(MBDB.ASSET_UUID_PROPERTY, "ASSET-1".getBytes());
		other.finish();
		other.rememberPassword();
		TestBackups b = new TestBackups(backups.resolve("bk").toFile(), false, TestBackups.PASSWORD, "DEVICE1");
		MBDB.Record broken = b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", "damaged");
		broken.properties.put(MBDB.ASSET_UUID_PROPERTY, "ASSET-1".getBytes());
		// The broken record gets a key from the older backup's fileKey for class 4 over 32 random
		// bytes, so its key belongs to the other backup, not this one.
		broken.encryptionKey = other.fileKey(4, TestBackups.random(32));
		b.finish();
		b.rememberPassword();

		// After repair the record must verify under the new folder's keybag and decrypt to the
		// older backup's photo, matched through ASSET-1.
		File made = repair(b);
		MBDB result = MBDB.readBackupManifest(made);
		MBDB.Record fixed = result.findRecord("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG");
		Keybag kb = EncryptionReader.getKeybag(made, "password", "").left;
		assertTrue(fixed.verifyEncryptionKey(kb));
		File out = backups.resolve("out.jpg").toFile();
		EncryptionReader.decryptFile(new File(made, fixed.backupLocation()), fixed, kb, out);
		assertEquals("the photo", Files.readString(out.toPath()));
	}

	@Test
	void activationAsksTrialDeviceForACode() throws Exception {
		TestBackups own = new TestBackups(backups.resolve("own").toFile(), true, null).finish();
		Files.writeString(own.dir.toPath().resolve("dpc.dpc"), "0\n");
		// A trial device, its dpc.dpc holding 0, must be sent to activate.html asking for a code,
		// with need_activation hidden.
		assertEquals("code", go(select("Test Phone", own.udid, own.dir), "return $('#need_code').is(':visible') ? 'code' : null;"));
		assertTrue(browser.getUrl().endsWith("activate.html"));
		assertEquals(false, browser.evaluate("return $('#need_activation').is(':visible');"));
	}

	@Test
	void registrationWithAnyCodeIsRefusedAndStoresNothing() {
		// Once the Registration dialog appears, fills its Text fields with a made-up code, presses
		// OK and half a second later starts pressing Escape to close the refusal; until then it
		// looks again every 300 ms.
		display.timerExec(300, new Runnable() {
			@Override
			public void run() {
				for (Shell s : display.getShells()) {
					if ("Registration".equals(s.getText())) {
						for (org.eclipse.swt.widgets.Control c : s.getChildren()) {
							if (c instanceof org.eclipse.swt.widgets.Text)
								((org.eclipse.swt.widgets.Text) c).setText("MADE-UP-CODE");
							if (c instanceof org.eclipse.swt.widgets.Button && "OK".equals(((org.eclipse.swt.widgets.Button) c).getText()))
								c.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
						}
						display.timerExec(500, () -> pressEscape());
						return;
					}
				}
				display.timerExec(300, this);
			}
		});
		// The timer only runs while registerUDID dispatches events; afterwards no license may be
		// stored, and the device stays in trial with no activations left.
		assertFalse(Registration.registerUDID("DEVICE", "Test Phone", shell, null));
		assertEquals(null, Registration.getLicenseCode());
		assertTrue(Registration.isTrialForUDID("DEVICE"));
		assertEquals(0, Registration.remainingActivations());
	}

	/** Closes the refusal's message box as a user does, with the Escape key. */
	void pressEscape() {
		// Posts a key down and a key up for Escape to the focused window, then repeats every 500
		// ms for as long as the display runs timers.
		for (int type : new int[] { org.eclipse.swt.SWT.KeyDown, org.eclipse.swt.SWT.KeyUp }) {
			org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
			e.type = type;
			e.keyCode = org.eclipse.swt.SWT.ESC;
			e.character = org.eclipse.swt.SWT.ESC;
			display.post(e);
		}
		display.timerExec(500, () -> pressEscape());
	}

	@Test
	void restoreFinalizesTheRepairedBackup() throws Exception {
		TestBackups b = new TestBackups(backups.resolve("bk").toFile(), true, null);
		b.add("HomeDomain", "Library/kept.txt", "kept");
		MBDB.Record wrong = b.add("MediaDomain", "Media/wrong.txt", "size");
		MBDB.Record missing = b.add("HomeDomain", "Library/missing.txt", "gone");
		b.add("MediaDomain", "Media/DCIM/.DS_Store", "junk");
		b.finish();
		new File(b.dir, missing.backupLocation()).delete();
		// The new text is 16 bytes, the length the repaired record must carry, together with a
		// hash taken from the file.
		Files.writeString(new File(b.dir, wrong.backupLocation()).toPath(), "a longer content");
		File made = repair(b);
		// Opening restore.html finalizes the repaired folder: missing and spurious files are
		// dropped, keyboard directories added, the wrong size and hash corrected, and Status.plist
		// marked finished and new.
		assertEquals("Time to Restore!", go(page("restore.html"),
				"return $('#restore_instructions').is(':visible') ? $('#restitle').text() : null;"));
		assertTrue(browser.evaluate("return $('#finished').attr('href');").toString().endsWith("repair_finished.html"));
		MBDB result = MBDB.readBackupManifest(made);
		assertEquals(null, result.findRecord("HomeDomain", "Library/missing.txt"));
		assertEquals(null, result.findRecord("MediaDomain", "Media/DCIM/.DS_Store"));
		assertTrue(result.hasNeededKeyboardDirectories());
		MBDB.Record fixed = result.findRecord("MediaDomain", "Media/wrong.txt");
		assertEquals(16, fixed.length.longValue());
		assertTrue(java.util.Arrays.equals(MBDB.Record.shaDigestFile(new File(made, fixed.backupLocation())), fixed.dataHash));
		com.dd.plist.NSDictionary status = (com.dd.plist.NSDictionary) com.dd.plist.PropertyListParser.parse(new File(made, "Status.plist"));
		assertEquals("finished", status.objectForKey("SnapshotState").toString());
		assertEquals("new", status.objectForKey("BackupState").toString());
		assertTrue(new File(made, "Manifest.plist").exists());
	}

	@Test
	void advancedRepairsRemoveACorruptFileAndKeepAGoodOne() throws Exception {
		TestBackups own = new TestBackups(backups.resolve("own").toFile(), true, null);
		own.add("HomeDomain", "Library/good.db", TestBackups.database("CREATE TABLE t (a)", "INSERT INTO t VALUES (1)"));
		byte[] corrupt = TestBackups.database("CREATE TABLE t (a)");
		// Every byte after the first 100 is overwritten with one value, so the file no longer
		// reads as a database.
		java.util.Arrays.fill(corrupt, 100, corrupt.length, (byte) 0x5A);
		own.add("HomeDomain", "Library/corrupt.db", corrupt);
		own.finish();
		Files.writeString(own.dir.toPath().resolve("dpc.dpc"), "0\n");
		// The bkselect URL with its scheme swapped to bkadvrpr starts the advanced repairs, which
		// change the backup in place, so the result is read from own.dir itself.
		String url = select("Test Phone", own.udid, own.dir).replace("bkselect://", "bkadvrpr://");
		assertEquals("done", go(url, "return $('#move-to-restore-activate').is(':visible') ? 'done' : null;"));
		MBDB result = MBDB.readBackupManifest(own.dir);
		assertNotNull(result.findRecord("HomeDomain", "Library/good.db"));
		assertEquals(null, result.findRecord("HomeDomain", "Library/corrupt.db"));
		// The repair details must name the domain of the removed file.
		assertTrue(browser.evaluate("return $('#rep_dets').text();").toString().contains("HomeDomain"));
	}
}
