import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

/**
 * Builds small backups for the tests: Info.plist, Manifest.plist, Status.plist, the files at their
 * hashed places and the manifest (Manifest.db or Manifest.mbdb), plain or encrypted with a known
 * password and class keys.
 */
class TestBackups {
	static final String PASSWORD = "secret";
	static final SecureRandom RANDOM = new SecureRandom();

	final File dir;
	/** Each test backup is its own device, so remembered passwords do not cross between tests. */
	final String udid;
	final MBDB manifest;
	final String password;
	final NSDictionary manifestPlist = new NSDictionary();
	final NSDictionary applications = new NSDictionary();
	final HashMap<Integer, byte[]> classKeys = new HashMap<Integer, byte[]>();
	byte[] keybagBytes;

	/** A backup in dir: iOS 10 layout (Manifest.db) or older (Manifest.mbdb); encrypted when password is not null. */
	TestBackups(File dir, boolean ios10, String password) throws Exception {
		this(dir, ios10, password, MBDB.sha1Hex(dir.getAbsolutePath()).toUpperCase());
	}

	/** A backup of the device udid, so two backups can be of one device. */
	TestBackups(File dir, boolean ios10, String password, String udid) throws Exception {
		this.dir = dir;
		this.password = password;
		this.udid = udid;
		dir.mkdirs();
		manifest = ios10 ? new ManifestDB() : new MBDB();
		NSDictionary info = new NSDictionary();
		info.put("Device Name", "Test Phone");
		info.put("Display Name", "Test Phone");
		info.put("Unique Identifier", udid);
		info.put("Target Identifier", udid);
		info.put("Product Type", "iPhone9,1");
		info.put("Product Version", ios10 ? "12.1" : "9.3");
		info.put("Phone Number", "+1 555 0100");
		info.put("Last Backup Date", new Date());
		PropertyListParser.saveAsXML(info, new File(dir, "Info.plist"));
		manifestPlist.put("IsEncrypted", password != null);
		manifestPlist.put("Applications", applications);
		manifestPlist.put("Version", "10.0");
		if (password != null)
			makeKeybag();
		NSDictionary status = new NSDictionary();
		status.put("SnapshotState", "finished");
		status.put("IsFullBackup", false);
		status.put("Version", "3.3");
		PropertyListParser.saveAsBinary(status, new File(dir, "Status.plist"));
	}

	private static void tlv(ByteArrayOutputStream out, String tag, byte[] value) {
		out.writeBytes(tag.getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(ByteBuffer.allocate(4).putInt(value.length).array());
		out.writeBytes(value);
	}

	private static byte[] int32(int v) {
		return ByteBuffer.allocate(4).putInt(v).array();
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	static byte[] wrap(byte[] kek, byte[] key) throws Exception {
		Cipher c = Cipher.getInstance("AESWrap");
		c.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
		return c.wrap(new SecretKeySpec(key, "AES"));
	}

	/** A keybag with class keys 1 to 11 wrapped by the password (few iterations, to stay quick). */
	private void makeKeybag() throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		tlv(head, "VERS", int32(4));
		tlv(head, "TYPE", int32(1));
		tlv(head, "UUID", random(16));
		tlv(head, "HMCK", random(40));
		tlv(head, "WRAP", int32(0));
		tlv(head, "SALT", random(20));
		tlv(head, "ITER", int32(10));
		tlv(head, "DPWT", int32(1));
		tlv(head, "DPIC", int32(10));
		tlv(head, "DPSL", random(20));
		byte[] passcodeKey = new Keybag(head.toByteArray()).passcodeKey(password);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.writeBytes(head.toByteArray());
		for (int cls = 1; cls <= 11; cls++) {
			byte[] key = random(32);
			classKeys.put(cls, key);
			tlv(all, "UUID", random(16));
			tlv(all, "CLAS", int32(cls));
			tlv(all, "WRAP", int32(2));
			tlv(all, "KTYP", int32(0));
			tlv(all, "WPKY", wrap(passcodeKey, key));
		}
		keybagBytes = all.toByteArray();
		manifestPlist.put("BackupKeyBag", new NSData(keybagBytes));
	}

	static byte[] aes(byte[] key, byte[] plain) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return c.doFinal(plain);
	}

	/** A file key of class cls: 4-byte little-endian class, then the key wrapped by the class key. */
	byte[] fileKey(int cls, byte[] key) throws Exception {
		byte[] wrapped = wrap(classKeys.get(cls), key);
		return ByteBuffer.allocate(4 + wrapped.length).order(ByteOrder.LITTLE_ENDIAN).putInt(cls).put(wrapped).array();
	}

	/** Adds a file with its record; encrypted with a fresh key of class 4 when the backup is. */
	MBDB.Record add(String domain, String path, byte[] content) throws Exception {
		MBDB.Record r = manifest.newRecord(domain, path);
		r.length = java.math.BigInteger.valueOf(content.length);
		byte[] stored = content;
		if (password != null) {
			byte[] key = random(32);
			r.protectionClass = 4;
			r.encryptionKey = fileKey(4, key);
			stored = aes(key, content);
		}
		r.dataHash = MBDB.sha1().digest(stored);
		File f = new File(dir, r.backupLocation());
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), stored);
		manifest.addFakeRecord(r, manifest.getUsedIdents());
		return r;
	}

	MBDB.Record add(String domain, String path, String content) throws Exception {
		return add(domain, path, content.getBytes(StandardCharsets.UTF_8));
	}

	void addDir(String domain, String path) {
		manifest.addFakeRecord(manifest.newRecord(domain, path, true), manifest.getUsedIdents());
	}

	/** Writes Manifest.plist and the manifest; an encrypted Manifest.db is encrypted with a ManifestKey. */
	TestBackups finish() throws Exception {
		File out = new File(dir, manifest.getProperFilename());
		if (password != null && manifest instanceof ManifestDB) {
			File plain = File.createTempFile("manifest", ".db");
			manifest.writeDB(plain);
			byte[] key = random(32);
			manifestPlist.put("ManifestKey", new NSData(fileKey(4, key)));
			Files.write(out.toPath(), aes(key, Files.readAllBytes(plain.toPath())));
			plain.delete();
		} else {
			manifest.writeDB(out);
		}
		PropertyListParser.saveAsXML(manifestPlist, new File(dir, "Manifest.plist"));
		return this;
	}

	/** An SQLite database made by the given statements, as bytes. */
	static byte[] database(String... sql) throws Exception {
		return databaseAndLog(sql)[0];
	}

	/**
	 * An SQLite database made by sql and, when logged is not empty, its write-ahead log holding
	 * what logged adds: {database, log}, read while the log is still open.
	 */
	static byte[][] databaseAndLog(String[] sql, String... logged) throws Exception {
		File f = File.createTempFile("test", ".db");
		f.delete();
		File log = new File(f + "-wal");
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
				java.sql.Statement s = c.createStatement()) {
			for (String each : sql)
				s.execute(each);
			if (logged.length > 0) {
				s.execute("PRAGMA journal_mode = WAL");
				s.execute("PRAGMA wal_autocheckpoint = 0");
			}
			for (String each : logged)
				s.execute(each);
			return new byte[][] { Files.readAllBytes(f.toPath()), log.exists() ? Files.readAllBytes(log.toPath()) : null };
		} finally {
			f.delete();
			log.delete();
			new File(f + "-shm").delete();
		}
	}

	void rememberPassword() {
		EncryptionReader.rememberPassword(dir.getAbsolutePath(), udid, password);
	}
}
