/*
 * Tests the message loader and the PDB store: crafted backups, plain and encrypted, are loaded
 * with BackupLoader.loadBackup, and the store's messages, contacts, attachments and device info
 * are read back. Further tests delete, undelete and purge messages, recover a purged message and
 * insert it again, and make a still image from a generated video. The backupPath system property
 * is set to the temporary folder for each load and cleared afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The message loader: crafted backups loaded into the store and read back. */
class MessageStoreTest {
	@TempDir
	Path tmp;
	/**
	 * The attachment's bytes; the picture the loader stores must equal them exactly.
	 */
	static final byte[] IMAGE = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3, 4, 5 };

	@BeforeAll
	static void icons() {
		// Loads the icons once for the whole class on the default display, before any
		// LoadingDialog is made.
		Main.loadIcons(Display.getDefault());
	}

	/**
	 * A backup with an sms.db of two conversations, one with an image, and an address book. One
	 * message is only in the database's write-ahead log, sms.db-wal.
	 */
	static TestBackups messages(File dir, String password) throws Exception {
		TestBackups b = new TestBackups(dir, true, password);
		// sms[0] and sms[1] are stored below as the sms.db record and its -wal record; the single
		// statement after the array is the one placed in the log.
		byte[][] sms = TestBackups.databaseAndLog(new String[] {
				"CREATE TABLE handle (ROWID INTEGER PRIMARY KEY, id TEXT, service TEXT)",
				"CREATE TABLE message (ROWID INTEGER PRIMARY KEY, text TEXT, handle_id INTEGER, service TEXT, date INTEGER, is_from_me INTEGER)",
				"CREATE TABLE chat (ROWID INTEGER PRIMARY KEY, chat_identifier TEXT)",
				"CREATE TABLE chat_message_join (chat_id INTEGER, message_id INTEGER)",
				"CREATE TABLE chat_handle_join (chat_id INTEGER, handle_id INTEGER)",
				"CREATE TABLE attachment (ROWID INTEGER PRIMARY KEY, filename TEXT, mime_type TEXT)",
				"CREATE TABLE message_attachment_join (message_id INTEGER, attachment_id INTEGER)",
				"INSERT INTO handle VALUES (1, '+15550100001', 'SMS'), (2, 'bob@example.com', 'iMessage')",
				"INSERT INTO chat VALUES (1, '+15550100001'), (2, 'bob@example.com')",
				"INSERT INTO chat_handle_join VALUES (1, 1), (2, 2)",
				"INSERT INTO message VALUES (1, 'Hi Alice', 1, 'SMS', 600000000, 1), (3, 'Look at this', 2, 'iMessage', 600000120000000000, 0)",
				"INSERT INTO chat_message_join VALUES (1, 1), (1, 2), (2, 3)",
				"INSERT INTO attachment VALUES (1, '~/Library/SMS/Attachments/ab/01/IMG_0001.jpg', 'image/jpeg')",
				"INSERT INTO message_attachment_join VALUES (3, 1)" },
				"INSERT INTO message VALUES (2, 'Hello back 😀', 1, 'SMS', 600000060, 0)");
		b.add("HomeDomain", "Library/SMS/sms.db", sms[0]);
		b.add("HomeDomain", "Library/SMS/sms.db-wal", sms[1]);
		b.add("MediaDomain", "Library/SMS/Attachments/ab/01/IMG_0001.jpg", IMAGE);
		// The contact's value matches the first handle's number, so the phone book lookup below
		// can find the contact under it.
		b.add("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", TestBackups.database(
				"CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First, Last, Organization)",
				"CREATE TABLE ABMultiValue (UID INTEGER PRIMARY KEY, record_id, property, label, value)",
				"INSERT INTO ABPerson VALUES (1, 'Alice', 'Smith', NULL)",
				"INSERT INTO ABMultiValue VALUES (1, 1, 3, NULL, '+15550100001')"));
		b.add("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb",
				TestBackups.database("CREATE TABLE ABThumbnailImage (record_id, format, data)"));
		b.finish();
		if (password != null)
			b.rememberPassword();
		return b;
	}

	/**
	 * Collects one device's messages through queryFor's callback, with completeProcess called
	 * after the query; with deleted true, deleted messages are included too, as the delete test's
	 * counts show.
	 */
	static ArrayList<PDB.Message> messagesOf(PDB pdb, String did, boolean deleted) throws PDBException {
		ArrayList<PDB.Message> out = new ArrayList<PDB.Message>();
		pdb.queryFor(null, null, deleted, m -> {
			if (m.device.equals(did))
				out.add(m);
		});
		pdb.completeProcess();
		return out;
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void loadsMessagesContactsAndAttachments(boolean encrypted) throws Exception {
		System.setProperty("backupPath", tmp.toString());
		TestBackups b = messages(tmp.resolve("phone").toFile(), encrypted ? TestBackups.PASSWORD : null);
		PDB pdb = new PDB();
		LoadingDialog dialog = new LoadingDialog(Display.getDefault());
		// loadBackup returns a positive device id, which as a string is also the device-info key.
		long did = BackupLoader.loadBackup(pdb, b.dir, dialog);
		assertTrue(did > 0);
		String key = String.valueOf(did);
		Map device = (Map) pdb.loadDeviceInfo().get(key);
		assertEquals(b.udid, device.get("udid"));
		assertEquals("Test Phone", device.get("name"));

		ArrayList<PDB.Message> all = messagesOf(pdb, key, false);
		// Three messages: two from the main database and one only in its log, in the order
		// asserted below, which is also their date order of 600000000, 600000060 and 600000120.
		assertEquals(3, all.size());
		assertEquals("+15550100001", all.get(0).name);
		assertEquals("Hi Alice", all.get(0).message);
		assertEquals(false, all.get(0).incoming);
		assertEquals(PDB.dateWithAppleEpochSeconds(600000000), all.get(0).date);
		assertEquals("Hello back 😀", all.get(1).message);
		assertTrue(all.get(1).incoming);
		PDB.Message withImage = all.get(2);
		assertEquals("bob@example.com", withImage.name);
		// Stored as 600000120000000000, this date must equal 600000120 seconds, so the loader
		// scales such large values down by a factor of 10^9.
		assertEquals(PDB.dateWithAppleEpochSeconds(600000120), withImage.date);
		assertNotNull(withImage.picture);
		// The attachment is copied under the app's own folder and must keep its bytes.
		assertTrue(withImage.picture.startsWith(PDB.getDecipherAppDir()));
		assertArrayEquals(IMAGE, Files.readAllBytes(new File(withImage.picture).toPath()));

		HashMap book = pdb.loadPhoneBook();
		// Phone book keys join a number and the device id, the handle's number followed directly
		// by did.
		assertEquals("Alice Smith", ((PDB.AddressBookEntry) book.get("+15550100001" + did)).name);

		// Loading the same backup again must return the same id and leave three messages, not six.
		assertEquals(did, BackupLoader.loadBackup(pdb, b.dir, dialog));
		assertEquals(3, messagesOf(pdb, key, false).size());
		dialog.myWindow.dispose();
		System.clearProperty("backupPath");
	}

	/** Loads the crafted backup into the store and returns its device id. */
	long load(PDB pdb) throws Exception {
		System.setProperty("backupPath", tmp.toString());
		TestBackups b = messages(tmp.resolve("phone").toFile(), null);
		LoadingDialog dialog = new LoadingDialog(Display.getDefault());
		long did = BackupLoader.loadBackup(pdb, b.dir, dialog);
		dialog.myWindow.dispose();
		System.clearProperty("backupPath");
		return did;
	}

	@org.junit.jupiter.api.Test
	void deleteUndeleteAndPurge() throws Exception {
		PDB pdb = new PDB();
		String did = String.valueOf(load(pdb));
		PDB.Message first = messagesOf(pdb, did, false).get(0);
		// Deleting one message hides it from the normal query while the deleted query still
		// returns all three.
		pdb.deleteMessage(Long.parseLong(did), first.uid);
		assertEquals(2, messagesOf(pdb, did, false).size());
		assertEquals(3, messagesOf(pdb, did, true).size());
		pdb.undeleteDeleted();
		assertEquals(3, messagesOf(pdb, did, false).size());
		pdb.deleteThread(Long.parseLong(did), "+15550100001");
		// Deleting the first handle's thread and purging leaves only the other thread's one
		// message, even in the deleted query.
		pdb.purgeDeleted();
		ArrayList<PDB.Message> left = messagesOf(pdb, did, true);
		assertEquals(1, left.size());
		assertEquals("bob@example.com", left.get(0).name);
		// Loading the same backup again does not bring the purged messages back.
		assertEquals(did, String.valueOf(load(pdb)));
		assertEquals(1, messagesOf(pdb, did, true).size());
	}

	@org.junit.jupiter.api.Test
	void recoversAPurgedMessageFromTheSavedCopyAndInsertsIt() throws Exception {
		PDB pdb = new PDB();
		String did = String.valueOf(load(pdb));
		PDB.Message hi = messagesOf(pdb, did, false).get(0);
		pdb.deleteMessage(Long.parseLong(did), hi.uid);
		pdb.purgeDeleted();
		pdb.loadDeviceInfo();
		// After the message is deleted and purged, the lost-message search for this device must
		// find it; the progress callbacks are ignored, and lost[0] holds the recovered messages.
		ArrayList[] lost = pdb.getLostMessagesForDevice(did, new PDB.LostMessageProgress() {
			public void progressTotal(int total) {
			}

			public void progressSelection(int sel) {
			}
		}, false);
		ArrayList<PDB.RecoveredMessage> found = lost[0];
		assertEquals(1, found.size());
		PDB.RecoveredMessage m = found.get(0);
		assertEquals("Hi Alice", m.message);
		assertEquals("+15550100001", m.name);
		assertEquals(false, m.incoming);
		assertEquals(PDB.dateWithAppleEpochSeconds(600000000), m.date);
		// Inserting the recovered message brings the count back to three, with it first again.
		pdb.insertMessages(found);
		ArrayList<PDB.Message> back = messagesOf(pdb, did, false);
		assertEquals(3, back.size());
		assertEquals("Hi Alice", back.get(0).message);
	}

	@org.junit.jupiter.api.Test
	void videoStill() throws Exception {
		File video = tmp.resolve("clip.mp4").toFile();
		// Needs ffmpeg on the PATH; it writes one second of its generated test pattern at 64x48
		// and 5 frames per second.
		Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=5",
				"-t", "1", video.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		File still = tmp.resolve("still.png").toFile();
		assertTrue(PDB.nativeGenerateVideoThumb(video.getPath(), still.getPath()));
		// Bytes 1 to 3 of a PNG file spell PNG, so this checks the still was written as a PNG.
		assertTrue(new String(Files.readAllBytes(still.toPath()), 1, 3, "ISO-8859-1").equals("PNG"));
		// A missing input must make nativeGenerateVideoThumb return false.
		assertTrue(!PDB.nativeGenerateVideoThumb(tmp.resolve("missing.mp4").toString(), tmp.resolve("none.png").toString()));
	}
}
