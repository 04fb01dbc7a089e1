/*
 * Tests backup encryption end to end: unlocking a keybag with the right and a wrong password,
 * decrypting and re-encrypting single files, and reading and rewriting an encrypted manifest. The
 * manifest is read either with a remembered password or locked out when the password dialog is
 * closed. The last test opens an encrypted SQLite database together with its write-ahead log
 * through SqliteJDBC. Backups come from TestBackups in a JUnit temporary folder.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.lang3.Pair;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.NSData;

class EncryptionTest {
	@TempDir
	Path tmp;

	/**
	 * Builds a new Keybag from the BackupKeyBag bytes in the backup's Manifest.plist on each call,
	 * so a failed unlock on one instance leaves the next one untouched.
	 */
	Keybag keybagOf(TestBackups b) {
		return new Keybag(((NSData) b.manifestPlist.objectForKey("BackupKeyBag")).bytes());
	}

	@Test
	void unlockWithRightAndWrongPassword() throws Exception {
		TestBackups b = new TestBackups(tmp.toFile(), true, TestBackups.PASSWORD);
		assertThrows(Keybag.InvalidPasswordException.class, () -> keybagOf(b).unlock("wrong"));
		Keybag kb = keybagOf(b);
		kb.unlock(TestBackups.PASSWORD);
		assertTrue(kb.hasClassKey(4));
	}

	@Test
	void fileDecryptsAndReencrypts() throws Exception {
		TestBackups b = new TestBackups(tmp.toFile(), false, TestBackups.PASSWORD);
		MBDB.Record r = b.add("HomeDomain", "Library/notes.txt", "the original bytes");
		Keybag kb = keybagOf(b);
		kb.unlock(TestBackups.PASSWORD);
		assertTrue(r.verifyEncryptionKey(kb));
		assertTrue(EncryptionReader.isThisFileEncrypted(r, kb));
		File out = tmp.resolve("out").toFile();
		EncryptionReader.decryptFile(new File(b.dir, r.backupLocation()), r, kb, out);
		assertEquals("the original bytes", Files.readString(out.toPath()));

		MBDB.Record fresh = b.manifest.newRecord("HomeDomain", "Library/new.txt");
		File enc = fresh.createKeyAndEncrypt(new ByteArrayInputStream("new content".getBytes()), kb);
		assertTrue(fresh.verifyEncryptionKey(kb));
		assertFalse(java.util.Arrays.equals("new content".getBytes(), Files.readAllBytes(enc.toPath())));
		EncryptionReader.decryptFile(enc, fresh, kb, out);
		assertEquals("new content", Files.readString(out.toPath()));

		// A second backup with the same password has its own keybag; its keys must neither verify
		// the first backup's record key nor unwrap the new file's key.
		Keybag other = keybagOf(new TestBackups(tmp.resolve("other").toFile(), false, TestBackups.PASSWORD));
		other.unlock(TestBackups.PASSWORD);
		assertFalse(r.verifyEncryptionKey(other));
		assertThrows(Keybag.KeywrapException.class, () -> EncryptionReader.decryptFile(enc, fresh, other, out));
	}

	/**
	 * An encrypted backup holding one file, shared by both manifest tests; finish hands the
	 * builder back.
	 */
	TestBackups encryptedIos10() throws Exception {
		TestBackups b = new TestBackups(tmp.toFile(), true, TestBackups.PASSWORD);
		b.add("HomeDomain", "Library/notes.txt", "hello");
		return b.finish();
	}

	@Test
	void encryptedManifestReadWithThePassword() throws Exception {
		TestBackups b = encryptedIos10();
		b.rememberPassword();
		MBDB read = MBDB.readBackupManifest(b.dir);
		assertTrue(read instanceof ManifestDBLocked);
		assertFalse(read instanceof ManifestDBLockedOut);
		assertNotNull(read.findRecord("HomeDomain", "Library/notes.txt"));
		assertTrue(EncryptionReader.isBackupEncrypted(b.dir));
		assertTrue(EncryptionReader.hasKeybagInManifest(b.dir));
		// Adds a record and writes the manifest back; the rewritten Manifest.db must not be
		// detected as plain SQLite, and rereading it must give the original record plus the new
		// one, 2 in all.
		read.addFakeRecord(read.newRecord("HomeDomain", "Library/more.txt"), read.getUsedIdents());
		read.writeDB(new File(b.dir, "Manifest.db"));
		assertFalse("application/x-sqlite3".equals(MBDB.Record.detectMimeTypeWithFile(new File(b.dir, "Manifest.db"))));
		assertEquals(2, MBDB.readBackupManifest(b.dir).getRecordCount());
	}

	@Test
	void encryptedManifestLockedOutWhenThePasswordIsCancelled() throws Exception {
		TestBackups b = encryptedIos10();
		Display display = Display.getDefault();
		// Polls every 300 ms on the UI thread for the Backup Password dialog and closes it, as a
		// user cancelling; it can only fire while the read below dispatches events on this thread,
		// and it stops rescheduling once the dialog is found.
		display.timerExec(300, new Runnable() {
			@Override
			public void run() {
				for (Shell s : display.getShells()) {
					if ("Backup Password".equals(s.getText())) {
						s.dispose();
						return;
					}
				}
				display.timerExec(300, this);
			}
		});
		MBDB read = MBDB.readBackupManifest(b.dir);
		assertTrue(read instanceof ManifestDBLockedOut);
		assertTrue(((ManifestDBLockedOut) read)._plistExists);
		assertTrue(((ManifestDBLockedOut) read)._plistSaysEncrypted);
	}

	@Test
	void sqliteOpensAnEncryptedDatabaseWithItsWal() throws Exception {
		File db = tmp.resolve("w.db").toFile();
		byte[] main, wal;
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
			// WAL mode with automatic checkpoints off keeps the inserted row in the -wal file
			// instead of the main database file.
			s.execute("PRAGMA journal_mode=WAL");
			s.execute("PRAGMA wal_autocheckpoint=0");
			s.execute("CREATE TABLE message (text TEXT)");
			s.execute("INSERT INTO message VALUES ('in the wal 😀')");
			// Both files are read while the connection is still open, because SQLite checkpoints
			// the log into the main file and removes it when the last connection closes.
			main = Files.readAllBytes(db.toPath());
			wal = Files.readAllBytes(new File(db + "-wal").toPath());
		}
		TestBackups b = new TestBackups(tmp.resolve("bk").toFile(), true, TestBackups.PASSWORD);
		MBDB.Record r = b.add("HomeDomain", "Library/SMS/sms.db", main);
		MBDB.Record w = b.add("HomeDomain", "Library/SMS/sms.db-wal", wal);
		b.finish();
		b.rememberPassword();
		Pair<Keybag, Boolean> kb = EncryptionReader.getKeybag(b.dir, "password", "");
		assertTrue(kb.right);
		try (Connection c = SqliteJDBC.connectToDB(r, w, b.dir, kb.left);
				ResultSet rs = c.createStatement().executeQuery("SELECT text FROM message")) {
			// The row lives only in the log, so reading it proves the -wal copy was decrypted
			// beside the database; the emoji lies outside the BMP and exercises
			// getEmojiSafeString.
			assertTrue(rs.next());
			assertEquals("in the wal 😀", SqliteJDBC.getEmojiSafeString(rs, 1));
		}
		// A record whose file is not in the backup folder yields null instead of a connection.
		assertEquals(null, SqliteJDBC.connectToDB(b.manifest.newRecord("HomeDomain", "missing.db"), b.dir, kb.left));
	}
}
