/*
 * Loads an iOS backup's SQLite file list into records and writes it back as a fresh database. The
 * constructor turns each Files row into a Record, decoding the file blob (an NSKeyedArchiver
 * binary property list) into the shared metadata fields, and copies every Properties row into
 * dbProperties. writeDB rebuilds both tables from those records and properties, encoding each
 * MBFile again with writeMBFile, so reading and writing round-trip the same fields. The low three
 * bits of the flags column give a record's kind, and any higher bits count as internal upload
 * flags. A password check lives in Properties as a salted SHA-256, set by changePassword and
 * tested by verifyPasswordHash.
 */
import java.io.File;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.UID;

/**
 * The file list of an iOS 10 and later backup: the SQLite Manifest.db, with the table
 * Files(fileID, domain, relativePath, flags, file) where file is an NSKeyedArchiver MBFile, and the
 * table Properties(key, value). Files lie at fileID[0:2]/fileID.
 */
public class ManifestDB extends MBDB {
	/** The Properties table, carried over on write. */
	protected LinkedHashMap<String, byte[]> dbProperties = new LinkedHashMap<String, byte[]>();

	/**
	 * Adds the Files row's fileID and flags column to the shared record fields.
	 */
	public static class Record extends MBDB.Record {
		/** Files.flags: 1 file, 2 directory, 4 link. */
		public int dbflags;
		/**
		 * Null unless set from a Files row; records built by newRecord derive their id from domain
		 * and path instead.
		 */
		String fileID;

		@Override
		public String backupLocation() {
			// Without a stored fileID, the id is sha1Hex of domain, a dash and path. The first two
			// characters name the folder, so "ab12" lies at "ab/ab12". An id shorter than two
			// characters throws.
			String id = fileID != null ? fileID : sha1Hex(domain + "-" + path);
			return id.substring(0, 2) + "/" + id;
		}

		@Override
		public boolean isBackedUpFile() {
			// Masking keeps upload bits out of the kind: 1 and 9 (1 plus 8) are files, 3 is not.
			return (dbflags & 7) == 1;
		}

		@Override
		public boolean isFlaggedDirectory() {
			return (dbflags & 7) == 2;
		}

		/** The asset id among the extended attributes (a property list of name to data). */
		@Override
		String assetUUID() {
			// Only the raw byte[] form is parsed; any other value yields null.
			if (!(extendedAttributes instanceof byte[]))
				return null;
			try {
				// A blob that is not a dictionary throws ClassCastException, which the catch below
				// turns into null.
				NSObject v = ((NSDictionary) BinaryPropertyListParser.parse((byte[]) extendedAttributes)).objectForKey(ASSET_UUID_PROPERTY);
				// Data values are read as UTF-8 text; other property types use their string form.
				return v instanceof NSData ? new String(((NSData) v).bytes(), java.nio.charset.StandardCharsets.UTF_8)
						: v == null ? null : v.toString();
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public boolean hasInternalUploadFlags() {
			// Any bit above the kind bits counts, so 9 gives true and 2 gives false.
			return (dbflags & ~7) != 0;
		}

		@Override
		public void stripInternalUploadFlags() {
			// Keeps only the kind bits: 9 becomes 1, and 10 becomes 2.
			dbflags &= 7;
		}
	}

	/** A row whose MBFile is missing; it is kept as it is and skipped by the checks. */
	public static class EmptyRecord extends Record {
		@Override
		public boolean isBackedUpFile() {
			// False whatever the flags say, since there is no metadata to check.
			return false;
		}
	}

	/**
	 * An empty manifest, to be filled through newRecord before writeDB.
	 */
	public ManifestDB() {
	}

	/** Reads the Manifest.db named manifestName in backupDir. */
	public ManifestDB(File backupDir, String manifestName) {
		File db = new File(backupDir, manifestName);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
				Statement s = c.createStatement()) {
			try (ResultSet rs = s.executeQuery("SELECT fileID, domain, relativePath, flags, file FROM Files")) {
				while (rs.next()) {
					byte[] blob = rs.getBytes(5);
					// A null or zero-length blob makes an EmptyRecord. Such a record skips
					// decoding and is written back with a null blob.
					Record r = blob == null || blob.length == 0 ? new EmptyRecord() : new Record();
					r.fileID = rs.getString(1);
					r.domain = rs.getString(2);
					r.path = rs.getString(3);
					r.dbflags = rs.getInt(4);
					// A blob that fails to decode aborts the whole read through the outer catch.
					if (!(r instanceof EmptyRecord))
						readMBFile(r, blob);
					records.add(r);
				}
			}
			// Only this query's SQLException is swallowed, so the files read above are kept.
			try (ResultSet rs = s.executeQuery("SELECT key, value FROM Properties")) {
				while (rs.next())
					dbProperties.put(rs.getString(1), rs.getBytes(2));
			} catch (java.sql.SQLException noProperties) {
				// an older Manifest.db may lack the table
			}
		} catch (Exception e) {
			throw new RuntimeException("Manifest.db could not be read: " + db, e);
		}
	}

	private static NSObject deref(NSObject[] objects, NSObject o) {
		// A UID's bytes are read as an unsigned big-endian index into $objects. Any other object
		// is already inline and is returned as is.
		return o instanceof UID ? objects[new BigInteger(1, ((UID) o).getBytes()).intValue()] : o;
	}

	private static long num(NSDictionary d, String key) {
		NSObject o = d.objectForKey(key);
		// A missing or non-numeric key reads as 0.
		return o instanceof NSNumber ? ((NSNumber) o).longValue() : 0;
	}

	private static void readMBFile(Record r, byte[] blob) throws Exception {
		NSDictionary archive = (NSDictionary) BinaryPropertyListParser.parse(blob);
		NSObject[] objects = ((NSArray) archive.objectForKey("$objects")).getArray();
		// The MBFile is the object that $top's root UID points to.
		NSDictionary file = (NSDictionary) deref(objects, ((NSDictionary) archive.objectForKey("$top")).objectForKey("root"));
		r.length = BigInteger.valueOf(num(file, "Size"));
		r.mtime = num(file, "LastModified");
		// Birth goes into atime, and writeMBFile writes atime back to Birth, so the value survives
		// a round trip.
		r.atime = num(file, "Birth");
		r.ctime = num(file, "LastStatusChange");
		r.mode = (int) num(file, "Mode");
		r.inode = num(file, "InodeNumber");
		r.uid = (int) num(file, "UserID");
		r.gid = (int) num(file, "GroupID");
		r.protectionClass = (int) num(file, "ProtectionClass");
		NSObject target = deref(objects, file.objectForKey("Target"));
		if (target instanceof NSString)
			r.linkTarget = target.toString();
		NSObject digest = deref(objects, file.objectForKey("Digest"));
		if (digest instanceof NSData)
			r.dataHash = ((NSData) digest).bytes();
		NSObject key = deref(objects, file.objectForKey("EncryptionKey"));
		// The key may be archived as a mutable-data dictionary holding NS.data. writeMBFile writes
		// it in that form.
		if (key instanceof NSDictionary)
			key = ((NSDictionary) key).objectForKey("NS.data");
		if (key instanceof NSData)
			r.encryptionKey = ((NSData) key).bytes();
		NSObject xattrs = deref(objects, file.objectForKey("ExtendedAttributes"));
		if (xattrs instanceof NSData)
			r.extendedAttributes = ((NSData) xattrs).bytes();
	}

	/** The record's MBFile as an NSKeyedArchiver binary property list. */
	static byte[] writeMBFile(Record r) throws Exception {
		// Index 0 is "$null" and index 1 is the file dictionary, so the root UID of 1 set below
		// points at it. Objects added through uid take 2, 3 and so on, in call order.
		ArrayList<NSObject> objects = new ArrayList<NSObject>();
		objects.add(new NSString("$null"));
		NSDictionary file = new NSDictionary();
		objects.add(file);
		file.put("Size", new NSNumber(r.length == null ? 0 : r.length.longValue()));
		file.put("LastModified", new NSNumber(r.mtime));
		file.put("Birth", new NSNumber(r.atime));
		file.put("LastStatusChange", new NSNumber(r.ctime));
		file.put("Mode", new NSNumber(r.mode));
		file.put("InodeNumber", new NSNumber(r.inode));
		file.put("UserID", new NSNumber(r.uid));
		file.put("GroupID", new NSNumber(r.gid));
		file.put("ProtectionClass", new NSNumber(r.protectionClass));
		file.put("Flags", new NSNumber(0));
		// A null path is stored as an empty string.
		file.put("RelativePath", uid(objects, new NSString(r.path == null ? "" : r.path)));
		if (r.linkTarget != null)
			file.put("Target", uid(objects, new NSString(r.linkTarget)));
		if (r.dataHash != null)
			file.put("Digest", uid(objects, new NSData(r.dataHash)));
		if (r.encryptionKey != null) {
			NSDictionary key = new NSDictionary();
			key.put("NS.data", new NSData(r.encryptionKey));
			key.put("$class", uid(objects, classDict("NSMutableData", "NSData")));
			file.put("EncryptionKey", uid(objects, key));
		}
		if (r.extendedAttributes instanceof byte[])
			file.put("ExtendedAttributes", uid(objects, new NSData((byte[]) r.extendedAttributes)));
		// $class is added last, so its index follows every other object.
		file.put("$class", uid(objects, classDict("MBFile")));
		NSDictionary archive = new NSDictionary();
		archive.put("$archiver", "NSKeyedArchiver");
		archive.put("$version", 100000);
		NSDictionary top = new NSDictionary();
		top.put("root", new UID("root", BigInteger.ONE));
		archive.put("$top", top);
		archive.put("$objects", new NSArray(objects.toArray(new NSObject[0])));
		return BinaryPropertyListWriter.writeToArray(archive);
	}

	private static NSDictionary classDict(String... names) {
		NSDictionary d = new NSDictionary();
		d.put("$classname", names[0]);
		// For ("NSMutableData", "NSData"), $classes becomes [NSMutableData, NSData, NSObject].
		NSArray classes = new NSArray(names.length + 1);
		for (int i = 0; i < names.length; i++)
			classes.setValue(i, names[i]);
		classes.setValue(names.length, "NSObject");
		d.put("$classes", classes);
		return d;
	}

	private static UID uid(ArrayList<NSObject> objects, NSObject o) {
		// The new index is the list's size minus one. The first call after "$null" and the file
		// dictionary returns 2.
		objects.add(o);
		return new UID("obj", BigInteger.valueOf(objects.size() - 1));
	}

	@Override
	public void writeDB(File manifest) {
		// The old file is removed so the CREATE TABLE statements below start on an empty database.
		manifest.delete();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + manifest.getAbsolutePath())) {
			// All inserts form one transaction. On any exception nothing is committed and the
			// wrapped error is thrown.
			c.setAutoCommit(false);
			try (Statement s = c.createStatement()) {
				s.execute("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
				s.execute("CREATE TABLE Properties (key TEXT PRIMARY KEY, value BLOB)");
			}
			// REPLACE lets a later record with the same fileID overwrite an earlier one rather
			// than fail.
			try (PreparedStatement p = c.prepareStatement("INSERT OR REPLACE INTO Files VALUES (?, ?, ?, ?, ?)")) {
				for (MBDB.Record mr : records) {
					// Every record must be a ManifestDB.Record; any other kind throws
					// ClassCastException, which is wrapped below.
					Record r = (Record) mr;
					// Dropping the "xx/" prefix of backupLocation leaves the bare fileID.
					p.setString(1, r.backupLocation().substring(3));
					p.setString(2, r.domain);
					p.setString(3, r.path);
					p.setInt(4, r.dbflags);
					p.setBytes(5, r instanceof EmptyRecord ? null : writeMBFile(r));
					p.addBatch();
				}
				p.executeBatch();
			}
			// A plain INSERT is enough because map keys are already unique.
			try (PreparedStatement p = c.prepareStatement("INSERT INTO Properties VALUES (?, ?)")) {
				for (Map.Entry<String, byte[]> e : dbProperties.entrySet()) {
					p.setString(1, e.getKey());
					p.setBytes(2, e.getValue());
					p.addBatch();
				}
				p.executeBatch();
			}
			c.commit();
		} catch (Exception e) {
			throw new RuntimeException("Manifest.db could not be written: " + manifest, e);
		}
	}

	@Override
	public String getProperFilename() {
		return "Manifest.db";
	}

	@Override
	protected MBDB.Record makeRecord() {
		return new Record();
	}

	@Override
	public MBDB.Record newRecord(String domain, String path, boolean directory) {
		Record r = (Record) super.newRecord(domain, path, directory);
		// Sets the kind bits: 2 for a directory, 1 for a file.
		r.dbflags = directory ? 2 : 1;
		return r;
	}

	/** Records that still carry file keys though the backup is not encrypted. */
	@Override
	public boolean isEncryptedManifestDB() {
		return hasEncryptedEntries();
	}

	static byte[] passwordHash(byte[] salt, String password) throws Exception {
		// The hash is SHA-256 over the salt bytes followed by the UTF-8 password.
		java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
		md.update(salt);
		return md.digest(password.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/**
	 * Whether the password is the one the manifest was last written with (its Properties
	 * passwordHash, a SHA-256 of passwordSalt and the password). A manifest without one fits any.
	 */
	public boolean verifyPasswordHash(String password) throws Exception {
		byte[] hash = dbProperties.get("passwordHash");
		// With no stored hash, every password is accepted.
		if (hash == null)
			return true;
		byte[] salt = dbProperties.get("passwordSalt");
		// A missing salt is hashed as an empty one.
		return java.util.Arrays.equals(hash, passwordHash(salt == null ? new byte[0] : salt, password));
	}

	/** Records newPassword (or none, when null) as the manifest's password, once oldPassword fits. */
	public void changePassword(String oldPassword, String newPassword) throws Exception {
		if (!verifyPasswordHash(oldPassword))
			throw new IllegalArgumentException("The previous password does not fit");
		if (newPassword == null) {
			dbProperties.remove("passwordHash");
			dbProperties.remove("passwordSalt");
			return;
		}
		// A fresh random 16-byte salt on each change gives a different hash even for the same
		// password.
		byte[] salt = new byte[16];
		new java.security.SecureRandom().nextBytes(salt);
		dbProperties.put("passwordSalt", salt);
		dbProperties.put("passwordHash", passwordHash(salt, newPassword));
	}
}
