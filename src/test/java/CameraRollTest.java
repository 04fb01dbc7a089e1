import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class CameraRollTest {
	@TempDir
	Path tmp;

	/** Photos.sqlite names two DCIM photos; a third DCIM file lies only on disk and is the one recovered. */
	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void findsThePhotoMissingFromThePhotoLibraryAndExportsIt(boolean ios10) throws Exception {
		TestBackups b = new TestBackups(tmp.resolve("bk").toFile(), ios10, null);
		b.add("CameraRollDomain", "Media/PhotoData/Photos.sqlite", TestBackups.database(
				"CREATE TABLE ZGENERICASSET (ZDIRECTORY TEXT, ZFILENAME TEXT)",
				"INSERT INTO ZGENERICASSET VALUES ('DCIM/100APPLE', 'IMG_0001.JPG')",
				"INSERT INTO ZGENERICASSET VALUES ('DCIM/100APPLE', 'IMG_0002.JPG')"));
		b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0001.JPG", "one");
		b.add("CameraRollDomain", "Media/DCIM/100APPLE/IMG_0002.JPG", "two");
		b.finish();
		MBDB.Record lost = b.manifest.newRecord("CameraRollDomain", "Media/DCIM/101APPLE/IMG_0005.MOV");
		File lostFile = new File(b.dir, lost.backupLocation());
		lostFile.getParentFile().mkdirs();
		byte[] bytes = { 0, 1, 2, 3, (byte) 0xFF };
		Files.write(lostFile.toPath(), bytes);

		CameraRecoverySummary roll = new CameraRecoverySummary();
		assertEquals("Camera Roll Recovery", roll.getTitle());
		assertTrue(roll.filterSortAndPrepare(null, b.dir, null));
		assertEquals(1, roll.photoFiles.size());
		assertEquals("Media/DCIM/101APPLE/IMG_0005.MOV", roll.photoFiles.get(0).path);
		assertEquals("IMG_0005.MOV", roll.getInfoLabels()[0].left);

		File out = tmp.resolve("export").toFile();
		assertTrue(roll.doCustomSave(out.getPath(), null, false, b.dir, "", new int[] { 0 }, null));
		assertArrayEquals(bytes, Files.readAllBytes(new File(out, "IMG_0005.MOV").toPath()));
	}
}
