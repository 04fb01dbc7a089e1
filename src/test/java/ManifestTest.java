/*
 * Tests the backup manifest classes: writing a manifest, reading it back in both formats and
 * rewriting it after edits; finding a manifest inside a Snapshot subfolder; and the per-record
 * checks for names, properties, flags, parents, duplicates, hashes, sizes and file types. Most
 * tests build records straight on an MBDB or ManifestDB without any backup on disk.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestTest {
	@TempDir
	Path tmp;

	/** Writes, reads back, edits and writes again; every field survives. */
	void roundTrip(boolean ios10) throws Exception {
		// With ios10 set the manifest must read back as ManifestDB, otherwise as plain MBDB, as
		// checked below.
		TestBackups b = new TestBackups(tmp.toFile(), ios10, null);
		b.addDir("HomeDomain", "Library");
		MBDB.Record notes = b.add("HomeDomain", "Library/notes.txt", "hello");
		notes.properties.put("com.apple.note", "x".getBytes());
		notes.linkTarget = null;
		b.add("MediaDomain", "Media/a.jpg", "jpeg");
		b.finish();

		MBDB read = MBDB.readBackupManifest(b.dir);
		assertEquals(ios10 ? ManifestDB.class : MBDB.class, read.getClass());
		assertFalse(read.isFromSnapshot);
		// Three records: the Library directory and the two files.
		assertEquals(3, read.getRecordCount());
		MBDB.Record back = read.findRecord("HomeDomain", "Library/notes.txt");
		assertEquals(notes.inode, back.inode);
		assertEquals(notes.mode, back.mode);
		// The text hello is 5 bytes, so the stored length must be 5.
		assertEquals(BigInteger.valueOf(5), back.length);
		assertArrayEquals(notes.dataHash, back.dataHash);
		assertEquals(notes.backupLocation(), back.backupLocation());
		assertTrue(back.checkRecordLength(b.dir));
		assertTrue(read.findRecord("HomeDomain", "Library").isFlaggedDirectory());
		assertTrue(back.isBackedUpFile());
		// Custom properties are only compared for the MBDB format.
		if (!ios10)
			assertArrayEquals("x".getBytes(), back.properties.get("com.apple.note"));

		// One record removed and one added, so the count after rewriting is still 3; the added
		// record needs no file on disk.
		read.remove(read.findRecordIndex("MediaDomain", "Media/a.jpg"));
		read.addFakeRecord(read.newRecord("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG"), read.getUsedIdents());
		File out = new File(b.dir, read.getProperFilename());
		read.writeDB(out);
		MBDB again = MBDB.readBackupManifest(b.dir);
		assertEquals(3, again.getRecordCount());
		assertNull(again.findRecord("MediaDomain", "Media/a.jpg"));
		assertNotNull(again.findRecord("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG"));
		assertFalse(again.hasDuplicates());
		assertFalse(again.hasDuplicateIdentifiers());
	}

	@Test
	void manifestDbRoundTrip() throws Exception {
		roundTrip(true);
	}

	@Test
	void mbdbRoundTrip() throws Exception {
		roundTrip(false);
	}

	@Test
	void manifestFromSnapshotOrNone() throws Exception {
		// A folder with no backup gives null; a backup one level down in a Snapshot folder is
		// still found and marked isFromSnapshot.
		assertNull(MBDB.readBackupManifest(tmp.toFile()));
		TestBackups b = new TestBackups(tmp.resolve("Snapshot").toFile(), true, null);
		b.add("HomeDomain", "Library/x", "x");
		b.finish();
		MBDB read = MBDB.readBackupManifest(tmp.toFile());
		assertTrue(read.isFromSnapshot);
		assertEquals(1, read.getRecordCount());
		// For the folder holding the ios10 Snapshot backup createBlankManifest gives a ManifestDB;
		// for a folder that was never created, a plain MBDB.
		assertTrue(MBDB.createBlankManifest(tmp.toFile()) instanceof ManifestDB);
		assertEquals(MBDB.class, MBDB.createBlankManifest(tmp.resolve("empty").toFile()).getClass());
	}

	@Test
	void nameAndPropertyChecks() {
		MBDB m = new MBDB();
		// A final name of 256 characters must fail hasValidFilename, while a short one passes.
		MBDB.Record r = m.newRecord("HomeDomain", "Library/" + "a".repeat(256));
		assertFalse(r.hasValidFilename());
		assertTrue(m.newRecord("HomeDomain", "Library/ok").hasValidFilename());
		assertTrue(m.newRecord("MediaDomain", "Media/DCIM/.DS_Store").isKnownSpuriousSystemFile());
		assertFalse(m.newRecord("MediaDomain", "Media/DCIM/IMG_1.JPG").isKnownSpuriousSystemFile());
		assertTrue(m.newRecord("CameraRollDomain", "Media/DCIM/100APPLE/IMG_1.HEIC").requiresiOS11orHigher());
		assertTrue(m.newRecord("CameraRollDomain", "Media/DCIM/100APPLE/IMG_1.HEIC").isRawCameraRoll());
		assertEquals("com.app", m.newRecord("AppDomain-com.app", "Documents/a").getAppOrGroupDomain());
		assertNull(m.newRecord("HomeDomain", "Documents/a").getAppOrGroupDomain());
		MBDB.Record p = m.newRecord("HomeDomain", "Library/p");
		// A property with an empty key counts as invalid until removeProperties clears the
		// properties.
		p.properties.put("", "v".getBytes());
		assertTrue(p.hasInvalidFileProperties());
		p.removeProperties();
		assertFalse(p.hasInvalidFileProperties());
		ManifestDB.Record flagged = (ManifestDB.Record) new ManifestDB().newRecord("HomeDomain", "Library/f");
		flagged.dbflags |= 16;
		assertTrue(flagged.hasInternalUploadFlags());
		flagged.stripInternalUploadFlags();
		// After flag 16 is set and then stripped, dbflags must be exactly 1.
		assertEquals(1, flagged.dbflags);
	}

	@Test
	void structureChecksAndRepairs() {
		MBDB m = new MBDB();
		MBDB.Record deep = m.newRecord("HomeDomain", "Library/Prefs/a.plist");
		m.addFakeRecord(deep, m.getUsedIdents());
		// Added only as a fake record, the file lacks its parent directory records; after
		// addRealRecord the manifest must hold 3 records and every parent.
		assertFalse(deep.hasAllParents(m, new TreeMap<String, Integer>()));
		m.addRealRecord(deep, m.getUsedIdents());
		assertEquals(3, m.getRecordCount());
		assertTrue(deep.hasAllParents(m, new TreeMap<String, Integer>()));

		MBDB.Record twin = m.newRecord("HomeDomain", "Library/Prefs/a.plist");
		twin.setInode(deep.inode);
		m.getRecordList().add(twin);
		assertTrue(m.hasDuplicates());
		assertTrue(m.hasDuplicateIdentifiers());
		assertTrue(m.hasDuplicateIdentifiers(deep, 0));
		// The twin is appended at index 3, and a search starting at index 1 must return 3, so the
		// original record sits before index 1 and the search skips it.
		assertEquals(3, m.findRecordIndexStartingAt("HomeDomain", "Library/Prefs/a.plist", 1));
		// A fresh unused ident on the twin ends the identifier clash even though both paths still
		// match.
		twin.setInode(MBDB.getUnusedIdent(m.getUsedIdents()));
		assertFalse(m.hasDuplicateIdentifiers());

		assertFalse(m.hasNeededKeyboardDirectories());
		// computeNeededKeyboardDirectories returns what is missing and null once that has been
		// added.
		m.addFakeRecord(m.computeNeededKeyboardDirectories(), m.getUsedIdents());
		assertTrue(m.hasNeededKeyboardDirectories());
		assertNull(m.computeNeededKeyboardDirectories());
		assertNotNull(m.findOrMakePurplebuddy());
		// findOrMakePurplebuddy returns a record without adding it to the manifest.
		assertNull(m.findRecord("HomeDomain", "Library/Preferences/com.apple.purplebuddy.plist"));
	}

	@Test
	void hashesSizesAndTypes(@TempDir Path dir) throws Exception {
		MBDB m = new MBDB();
		MBDB.Record r = m.newRecord("HomeDomain", "Library/db");
		File f = new File(dir.toFile(), r.backupLocation());
		Files.write(f.toPath(), TestBackups.database("CREATE TABLE t (a)"));
		// A length of 3 cannot match the database file written above, so checkRecordLength fails.
		r.length = BigInteger.valueOf(3);
		assertFalse(r.checkRecordLength(dir.toFile()));
		r.updateDataHash(dir.toFile());
		// updateDataHash must store the SHA-1 of the file's bytes.
		assertArrayEquals(MBDB.sha1().digest(Files.readAllBytes(f.toPath())), r.dataHash);
		assertEquals("application/x-sqlite3", MBDB.Record.detectMimeTypeWithFile(f));
		Files.writeString(f.toPath(), "<?xml version=\"1.0\"?><plist/>");
		assertEquals("application/xml", MBDB.Record.detectMimeTypeWithFile(f));
		r.nukeMetadata();
		assertNull(r.dataHash);
		// nukeMetadata clears the hash and sets the length to zero.
		assertEquals(BigInteger.ZERO, r.length);
	}
}
