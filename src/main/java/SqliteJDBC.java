import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Opens SQLite databases, among them those of a backup (decrypted first where needed).
 */
public class SqliteJDBC {
	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	public static Connection connectToDB(String path) {
		throw new UnsupportedOperationException("encryption issue");
	}

	public static Connection connectToDB(MBDB.Record db, File backupDir, Keybag kb) {
		throw new UnsupportedOperationException("encryption issue");
	}

	public static Connection connectToDB(MBDB.Record db, MBDB.Record wal, File backupDir, Keybag kb) {
		throw new UnsupportedOperationException("encryption issue");
	}

	public static String getEmojiSafeString(ResultSet rs, int column) {
		throw new UnsupportedOperationException("encryption issue");
	}
}
