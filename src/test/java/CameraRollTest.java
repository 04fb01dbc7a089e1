/*
 * Tests camera-roll recovery: a photo file present in a backup but absent from the Photos.sqlite
 * library must be found, named and exported, and a search cancelled while the library's rows are
 * read must end with nothing found. Each test builds a backup with TestBackups in a JUnit
 * temporary folder. It then drives CameraRecoverySummary directly, setting the fields its window
 * would set, and checks the photoFiles list it fills.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CameraRollTest {
	@TempDir
	Path tmp;

	/**
	 * Photos.sqlite names two DCIM photos; a third DCIM file is the one recovered. It lies only on
	 * disk; in an encrypted backup (whose Photos.sqlite can't be read, so all three are found) the
	 * manifest lists it with its key.
	 */
	@ParameterizedTest
	@CsvSource({ "true, false", "false, false", "true, true" })
	void findsThePhotoMissingFromThePhotoLibraryAndExportsIt(boolean ios10, boolean encrypted) throws Exception {
		// The CsvSource runs (ios10, encrypted) as (true, false), (false, false) and (true, true),
		// so encryption is only tried with ios10 set, and only then is a password passed.
		TestBackups b = new TestBackups(tmp.resolve("bk").toFile(), ios10, encrypted ? TestBackups.PASSWORD : null);
		b.add("CameraRollDomain", "Media/PhotoData/Photos.sqlite", TestBackups.database(
				"CREATE TABLE ZGENERICASSET (ZDIRECTORY TEXT, ZFILENAME TEXT)",
				"INSERT INTO ZGENERICASSET VALUES ('DCIM/100APPLE', 'IMG_0001.JPG')",
				"INSERT INTO ZGENERICASSET VALUES ('DCIM/100APPLE', 'IMG_0002.JPG')"));
		b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", "one");
		b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0002.JPG", "two");
		byte[] bytes = { 0, 1, 2, 3, (byte) 0xFF };
		if (encrypted)
			b.add("CameraRollDomain", "Media/DCIM/101APPLE/IMG_0005.MOV", bytes);
		b.finish();
		if (encrypted) {
			b.rememberPassword();
		} else {
			// In plain backups the lost file is written straight to where its record would put it;
			// the record is created but never added, so the manifest does not list it.
			File lostFile = new File(b.dir, b.manifest.newRecord("CameraRollDomain", "Media/DCIM/101APPLE/IMG_0005.MOV").backupLocation());
			lostFile.getParentFile().mkdirs();
			Files.write(lostFile.toPath(), bytes);
		}
		// getKeybag's left value is handed unchanged to both the search and the export below, in
		// all three cases.
		Keybag kb = EncryptionReader.getKeybag(b.dir, "password", "").left;

		// as the window hands them on
		CameraRecoverySummary roll = new CameraRecoverySummary();
		roll.backupDirectory = b.dir;
		roll.manifest = MBDB.readBackupManifest(b.dir);
		assertEquals("Camera Roll Recovery", roll.getTitle());
		assertTrue(roll.filterSortAndPrepare(kb, b.dir, null));
		// The recovered file is expected last: index 0 when it is the only one found, index 2 when
		// the encrypted backup yields all three.
		int lost = roll.photoFiles.size() - 1;
		assertEquals(encrypted ? 3 : 1, roll.photoFiles.size());
		assertEquals("Media/DCIM/101APPLE/IMG_0005.MOV", roll.photoFiles.get(lost).path);
		assertEquals("IMG_0005.MOV", roll.getInfoLabels()[lost].left);

		File out = tmp.resolve("export").toFile();
		// Only the selected index is exported; the file must come out byte for byte as written,
		// which in the encrypted case means it was decrypted on the way.
		assertTrue(roll.doCustomSave(out.getPath(), kb, false, b.dir, "", new int[] { lost }, null));
		assertArrayEquals(bytes, Files.readAllBytes(new File(out, "IMG_0005.MOV").toPath()));
	}

	/** Cancelled while it reads a large photo library, the search stops there instead of scanning every folder. */
	@Test
	void cancelWhileThePhotoLibraryIsReadEndsTheSearch() throws Exception {
		TestBackups b = new TestBackups(tmp.resolve("bk").toFile(), true, null);
		b.add("CameraRollDomain", "Media/PhotoData/Photos.sqlite", TestBackups.database(
				"CREATE TABLE ZGENERICASSET (ZDIRECTORY TEXT, ZFILENAME TEXT)",
				"WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n LIMIT 200000)"
						+ " INSERT INTO ZGENERICASSET SELECT 'DCIM/100APPLE', 'IMG_' || i || '.JPG' FROM n"));
		b.finish();
		CameraRecoverySummary roll = new CameraRecoverySummary();
		// The search runs on its own thread so this one can watch its stack and interrupt it; the
		// FutureTask carries the boolean result back.
		FutureTask<Boolean> search = new FutureTask<Boolean>(() -> roll.filterSortAndPrepare(null, b.dir, null));
		Thread worker = new Thread(search);
		// Once started, the loop below spins until a frame of an org.sqlite class's next method is
		// on the worker's stack, so rows of the 200,000-row table are being stepped through, or
		// until the worker has ended.
		worker.start();
		// the user cancels once the rows are being read
		while (worker.isAlive() && Arrays.stream(worker.getStackTrace())
				.noneMatch(f -> f.getClassName().startsWith("org.sqlite") && f.getMethodName().equals("next")))
			Thread.onSpinWait();
		worker.interrupt();
		// Interrupted there, the search must report false and leave photoFiles empty rather than
		// holding a partial list.
		assertFalse(search.get());
		assertTrue(roll.photoFiles.isEmpty());
	}
}
