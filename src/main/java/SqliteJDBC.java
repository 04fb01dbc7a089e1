import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Opens SQLite databases, among them those of a backup: the record's file is copied (decrypted
 * when the backup is encrypted) to a temporary folder with its write-ahead log beside it, so the
 * log is applied and the backup itself is never touched.
 */
public class SqliteJDBC {
	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	/** A connection to the database at path, or null when it cannot be opened. */
	public static Connection connectToDB(String path) {
		try {
			return DriverManager.getConnection("jdbc:sqlite:" + path);
		} catch (SQLException e) {
			System.out.println("Could not open database " + path + ": " + e);
			return null;
		}
	}

	public static Connection connectToDB(MBDB.Record db, File backupDir, Keybag kb) {
		return connectToDB(db, null, backupDir, kb);
	}

	/** The backup's database (and its -wal record, which may be null), or null when there is none. */
	public static Connection connectToDB(MBDB.Record db, MBDB.Record wal, File backupDir, Keybag kb) {
		if (db == null)
			return null;
		File dbFile = Util.findRecordInBackup(backupDir, db);
		if (dbFile == null)
			return null;
		try {
			File dir = java.nio.file.Files.createTempDirectory("db").toFile();
			dir.deleteOnExit();
			File copy = new File(dir, "backup.db");
			copy.deleteOnExit();
			EncryptionReader.decryptFile(dbFile, db, kb, copy);
			File walFile = wal == null ? null : Util.findRecordInBackup(backupDir, wal);
			if (walFile != null) {
				File walCopy = new File(dir, "backup.db-wal");
				walCopy.deleteOnExit();
				EncryptionReader.decryptFile(walFile, wal, kb, walCopy);
			}
			new File(dir, "backup.db-shm").deleteOnExit();
			return connectToDB(copy.getAbsolutePath());
		} catch (Exception e) {
			System.out.println("Could not open " + db + ": " + e);
			return null;
		}
	}

	/** The column's text decoded from its UTF-8 bytes, so characters beyond the BMP survive. */
	public static String getEmojiSafeString(ResultSet rs, int column) throws SQLException {
		byte[] bytes = rs.getBytes(column);
		return bytes == null ? null : new String(bytes, UTF8_CHARSET);
	}
}
