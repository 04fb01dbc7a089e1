import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Hex;

/**
 * A backup's file list as Manifest.mbdb holds it (iOS 9 and older): a header "mbdb" 05 00, then one
 * record per file, directory or link. ManifestDB holds the same list as Manifest.db.
 */
public class MBDB {
	/** When set, the repair also checks for and removes duplicate records and identifiers. */
	public static boolean CHECK_PROPS_PARSE = false;
	public static boolean TRY_TO_PICKUP = false;
	/** Step-down repairs for backups of beta releases; off. */
	public static boolean betaStepDown11to10 = false;
	public static boolean betaStepDown93to92 = false;
	public static boolean iOSBetaStepDown = false;

	static final byte[] HEADER = { 'm', 'b', 'd', 'b', 5, 0 };
	static final int TYPE_MASK = 0xF000, TYPE_DIR = 0x4000, TYPE_FILE = 0x8000;

	/** True when the list was read from the backup's Snapshot/ folder. */
	public boolean isFromSnapshot;
	protected ArrayList<Record> records = new ArrayList<Record>();
	/** Records by asset UUID, built when an asset is first looked up; see releaseAssetMap. */
	protected HashMap<String, ArrayList<Record>> assetMap;

	public static class Record {
		public String domain, path, linkTarget;
		public byte[] dataHash, encryptionKey;
		public int mode, uid, gid, protectionClass;
		public long inode, mtime, atime, ctime;
		public BigInteger length = BigInteger.ZERO;
		public LinkedHashMap<String, byte[]> properties = new LinkedHashMap<String, byte[]>();
		/** The file's ExtendedAttributes as Manifest.db holds them (a property list); null drops them on the next write. */
		public Object extendedAttributes;

		/** Where the file lies in the backup folder: the hex SHA-1 of "domain-path". */
		public String backupLocation() {
			return sha1Hex(domain + "-" + path);
		}

		public boolean isBackedUpFile() {
			return (mode & TYPE_MASK) == TYPE_FILE;
		}

		public boolean isFlaggedDirectory() {
			return (mode & TYPE_MASK) == TYPE_DIR;
		}

		public boolean hasEncryptionKey() {
			return encryptionKey != null && encryptionKey.length > 0;
		}

		public boolean hasNonEmptyEncryptionKey() {
			if (encryptionKey == null || encryptionKey.length <= 4)
				return false;
			for (int i = 4; i < encryptionKey.length; i++) {
				if (encryptionKey[i] != 0)
					return true;
			}
			return false;
		}

		/** A path that can be stored on disk: no NUL and no name part longer than 255 bytes. */
		public boolean hasValidFilename() {
			if (path == null || domain == null || path.indexOf('\0') >= 0)
				return false;
			for (String part : path.split("/")) {
				if (part.getBytes(StandardCharsets.UTF_8).length > 255)
					return false;
			}
			return true;
		}

		/** Files a desktop leaves in a folder it browsed (.DS_Store, Thumbs.db, desktop.ini, ._*). */
		public boolean isKnownSpuriousSystemFile() {
			if (path == null)
				return false;
			String name = path.substring(path.lastIndexOf('/') + 1);
			return name.equals(".DS_Store") || name.equalsIgnoreCase("Thumbs.db") || name.equalsIgnoreCase("desktop.ini")
					|| name.startsWith("._");
		}

		/** HEIF photos and HEVC videos, which only iOS 11 and later can take back. */
		public boolean requiresiOS11orHigher() {
			if (path == null)
				return false;
			String lower = path.toLowerCase();
			return lower.endsWith(".heic") || lower.endsWith(".hevc");
		}

		/** An extended property with no name or no value. */
		public boolean hasInvalidFileProperties() {
			for (Map.Entry<String, byte[]> e : properties.entrySet()) {
				if (e.getKey() == null || e.getKey().isEmpty() || e.getValue() == null)
					return true;
			}
			return false;
		}

		public void removeProperties() {
			properties.clear();
		}

		/** Flags beyond file, directory and link that a device sets while it uploads. */
		public boolean hasInternalUploadFlags() {
			return false;
		}

		public void stripInternalUploadFlags() {
		}

		public boolean isRawCameraRoll() {
			return "CameraRollDomain".equals(domain) && path != null && path.startsWith("Media/DCIM/");
		}

		public boolean isSMSFile() {
			return "HomeDomain".equals(domain) && path != null && path.startsWith("Library/SMS/");
		}

		/** The app's bundle id for an app's own domain ("AppDomain-id"), else null. */
		public String getAppOrGroupDomain() {
			if (domain != null && domain.startsWith("AppDomain-"))
				return domain.substring("AppDomain-".length());
			return null;
		}

		/**
		 * Whether every folder above this record has its own directory record. dirs caches the
		 * manifest's directories ("domain/path" to index) and is filled on first use.
		 */
		public boolean hasAllParents(MBDB mbdb, TreeMap<String, Integer> dirs) {
			if (dirs.isEmpty()) {
				for (int i = 0; i < mbdb.records.size(); i++) {
					Record r = mbdb.records.get(i);
					if (r.isFlaggedDirectory())
						dirs.put(r.domain + "/" + r.path, i);
				}
			}
			for (String parent : parentPaths()) {
				if (!dirs.containsKey(domain + "/" + parent))
					return false;
			}
			return true;
		}

		ArrayList<String> parentPaths() {
			ArrayList<String> parents = new ArrayList<String>();
			int slash = path == null ? -1 : path.lastIndexOf('/');
			while (slash > 0) {
				parents.add(0, path.substring(0, slash));
				slash = path.lastIndexOf('/', slash - 1);
			}
			return parents;
		}

		/** Whether the stored file has the recorded size (encrypted files padded to 16 bytes). */
		public boolean checkRecordLength(File backupDir) {
			if (length == null)
				return true;
			File f = new File(backupDir, backupLocation());
			long size = length.longValue();
			if (hasEncryptionKey())
				return f.length() == (size / 16 + 1) * 16 || f.length() == size;
			return f.length() == size;
		}

		public void updateDataHash(File backupDir) throws IOException {
			dataHash = shaDigestFile(new File(backupDir, backupLocation()));
		}

		/** Clears what describes the content: hash, key, size and properties. */
		public void nukeMetadata() {
			dataHash = null;
			encryptionKey = null;
			length = BigInteger.ZERO;
			properties.clear();
			extendedAttributes = null;
		}

		public void setInode(long inode) {
			this.inode = inode;
		}

		public static byte[] shaDigestFile(File f) throws IOException {
			MessageDigest md = sha1();
			try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
				byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) > 0)
					md.update(buf, 0, n);
			}
			return md.digest();
		}

		/** application/x-sqlite3, application/x-bplist, application/xml, else application/octet-stream. */
		public static String detectMimeTypeWithFile(File f) {
			byte[] head = new byte[16];
			int n = 0;
			try (InputStream in = new FileInputStream(f)) {
				n = Math.max(0, in.readNBytes(head, 0, head.length));
			} catch (IOException e) {
				return null;
			}
			String s = new String(head, 0, n, StandardCharsets.ISO_8859_1);
			if (s.startsWith("SQLite format 3"))
				return "application/x-sqlite3";
			if (s.startsWith("bplist"))
				return "application/x-bplist";
			if (s.trim().startsWith("<?xml") || s.trim().startsWith("<plist"))
				return "application/xml";
			return "application/octet-stream";
		}

		/** Whether the record's file key unwraps with the keybag; false without a key. */
		public boolean verifyEncryptionKey(Keybag kb) throws Keybag.InvalidPasswordException {
			if (!hasEncryptionKey() || encryptionKey.length <= 4)
				return false;
			try {
				getDecryptionKey(kb);
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		/** The file key, unwrapped with the class key its first four bytes (little-endian) name. */
		public byte[] getDecryptionKey(Keybag kb) throws IOException {
			int cls = java.nio.ByteBuffer.wrap(encryptionKey, 0, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
			return kb.unwrapKeyForClass((short) cls, getRawDecryptionKey());
		}

		/** The wrapped file key without its class prefix, or null. */
		public byte[] getRawDecryptionKey() {
			return encryptionKey == null || encryptionKey.length < 4 ? null
					: java.util.Arrays.copyOfRange(encryptionKey, 4, encryptionKey.length);
		}

		/**
		 * Gives the record a new file key in its protection class (class 4 when the keybag has no
		 * key for it), wrapped with the keybag, and returns a temporary file holding the content
		 * encrypted with it; null on failure.
		 */
		public File createKeyAndEncrypt(Keybag kb, File plain) {
			try {
				int cls = kb.hasClassKey(protectionClass) ? protectionClass : 4;
				byte[] key = new byte[32];
				new java.security.SecureRandom().nextBytes(key);
				byte[] wrapped = kb.wrapKeyForClass(cls, key);
				File encrypted = File.createTempFile("encrypted", null);
				encrypted.deleteOnExit();
				Keybag.AESEncrypt(key, plain, encrypted);
				encryptionKey = java.nio.ByteBuffer.allocate(4 + wrapped.length).order(java.nio.ByteOrder.LITTLE_ENDIAN)
						.putInt(cls).put(wrapped).array();
				protectionClass = cls;
				length = BigInteger.valueOf(plain.length());
				return encrypted;
			} catch (Exception e) {
				return null;
			}
		}

		public File createKeyAndEncrypt(Keybag kb, InputStream plain) throws IOException {
			File temp = File.createTempFile("plain", null);
			try {
				org.apache.commons.io.FileUtils.copyInputStreamToFile(plain, temp);
				File encrypted = createKeyAndEncrypt(kb, temp);
				if (encrypted == null)
					throw new IOException("Could not encrypt " + this);
				return encrypted;
			} finally {
				temp.delete();
			}
		}

		public File createKeyAndEncrypt(InputStream plain, Keybag kb) throws IOException {
			return createKeyAndEncrypt(kb, plain);
		}

		/** A file that carries a key but was stored plain: not a whole number of AES blocks, or a plain header. */
		public boolean isUnencryptedRawWithFile(File f) {
			if (!hasEncryptionKey() || f == null || !f.isFile())
				return false;
			if (f.length() % 16 != 0)
				return true;
			String mime = detectMimeTypeWithFile(f);
			return mime != null && !mime.equals("application/octet-stream");
		}

		/**
		 * Whether the record's file (given, or found in the given backup folder) reads as what it
		 * claims: a database that passes its integrity check, a property list that parses. Other
		 * files pass once decrypted; a missing file fails.
		 */
		public boolean verifyNotCorrupt(File f, Keybag kb, java.io.PrintStream log) throws Exception {
			if (!isBackedUpFile())
				return true;
			if (f.isDirectory())
				f = Util.findRecordInBackup(f, this);
			if (f == null) {
				log.println("missing " + domain);
				return false;
			}
			File plain = f;
			if (EncryptionReader.isThisFileEncrypted(this, kb)) {
				plain = File.createTempFile("verify", null);
				plain.deleteOnExit();
				try {
					EncryptionReader.decryptFile(f, this, kb, plain);
				} catch (Exception e) {
					log.println("corrupt (decrypt) " + domain + " " + e);
					plain.delete();
					return false;
				}
			}
			try {
				String mime = detectMimeTypeWithFile(plain);
				if ("application/x-sqlite3".equals(mime)) {
					try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:sqlite:" + plain.getAbsolutePath());
							java.sql.ResultSet rs = c.createStatement().executeQuery("PRAGMA integrity_check")) {
						if (!rs.next() || !"ok".equals(rs.getString(1))) {
							log.println("corrupt database " + domain);
							return false;
						}
					}
				} else if ("application/x-bplist".equals(mime) || "application/xml".equals(mime)) {
					com.dd.plist.PropertyListParser.parse(plain);
				}
				return true;
			} catch (Exception e) {
				log.println("corrupt " + domain + " " + e);
				return false;
			} finally {
				if (plain != f)
					plain.delete();
			}
		}

		/** The photo library's asset id, kept as an extended attribute of camera roll files. */
		String assetUUID() {
			byte[] v = properties.get(ASSET_UUID_PROPERTY);
			return v == null ? null : new String(v, StandardCharsets.UTF_8);
		}

		@Override
		public String toString() {
			return domain + "-" + path;
		}
	}

	public MBDB() {
	}

	/** Reads a Manifest.mbdb file. */
	public MBDB(File manifest) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(manifest)))) {
			byte[] head = new byte[HEADER.length];
			in.readFully(head);
			if (!java.util.Arrays.equals(head, HEADER))
				throw new IOException("not a Manifest.mbdb: " + manifest);
			while (true) {
				Record r = new Record();
				try {
					r.domain = readString(in);
				} catch (EOFException end) {
					break;
				}
				r.path = readString(in);
				r.linkTarget = readString(in);
				r.dataHash = readData(in);
				r.encryptionKey = readData(in);
				r.mode = in.readUnsignedShort();
				r.inode = in.readLong();
				r.uid = in.readInt();
				r.gid = in.readInt();
				r.mtime = in.readInt() & 0xFFFFFFFFL;
				r.atime = in.readInt() & 0xFFFFFFFFL;
				r.ctime = in.readInt() & 0xFFFFFFFFL;
				r.length = BigInteger.valueOf(in.readLong());
				r.protectionClass = in.readUnsignedByte();
				int props = in.readUnsignedByte();
				for (int i = 0; i < props; i++)
					r.properties.put(readString(in), readData(in));
				records.add(r);
			}
		}
	}

	private static byte[] readData(DataInputStream in) throws IOException {
		int len = in.readUnsignedShort();
		if (len == 0xFFFF)
			return null;
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] b = readData(in);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	private static void writeData(DataOutputStream out, byte[] b) throws IOException {
		if (b == null) {
			out.writeShort(0xFFFF);
		} else {
			out.writeShort(b.length);
			out.write(b);
		}
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		writeData(out, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
	}

	public void writeDB(File manifest) {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(manifest)))) {
			out.write(HEADER);
			for (Record r : records) {
				writeString(out, r.domain);
				writeString(out, r.path);
				writeString(out, r.linkTarget);
				writeData(out, r.dataHash);
				writeData(out, r.encryptionKey);
				out.writeShort(r.mode);
				out.writeLong(r.inode);
				out.writeInt(r.uid);
				out.writeInt(r.gid);
				out.writeInt((int) r.mtime);
				out.writeInt((int) r.atime);
				out.writeInt((int) r.ctime);
				out.writeLong(r.length == null ? 0 : r.length.longValue());
				out.writeByte(r.protectionClass);
				out.writeByte(r.properties.size());
				for (Map.Entry<String, byte[]> e : r.properties.entrySet()) {
					writeString(out, e.getKey());
					writeData(out, e.getValue());
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String getProperFilename() {
		return "Manifest.mbdb";
	}

	/**
	 * The backup's file list: Manifest.db, else Manifest.mbdb, each also from Snapshot/ when only
	 * that copy is there. Null when none can be read.
	 */
	public static MBDB readBackupManifest(File backupDir) {
		for (File dir : new File[] { backupDir, new File(backupDir, "Snapshot") }) {
			try {
				MBDB m = null;
				File db = new File(dir, "Manifest.db");
				File mbdb = new File(dir, "Manifest.mbdb");
				if (db.isFile()) {
					if ("application/x-sqlite3".equals(Record.detectMimeTypeWithFile(db)))
						m = new ManifestDB(dir, db.getName());
					else
						m = ManifestDBLocked.readEncryptedManifestDB(dir, EncryptionReader.getManifestPlist(backupDir));
				} else if (mbdb.isFile()) {
					m = new MBDB(mbdb);
				}
				if (m != null) {
					m.isFromSnapshot = dir != backupDir;
					return m;
				}
			} catch (Exception e) {
				System.out.println("Manifest of " + dir + " could not be read: " + e);
			}
		}
		return null;
	}

	/** An empty list of the kind the folder's layout implies. */
	public static MBDB createBlankManifest(File backupDir) {
		return hasiOS10FolderStructure(backupDir, new File(backupDir, "Snapshot")) ? new ManifestDB() : new MBDB();
	}

	/** iOS 10 and later keep Manifest.db and store files in two-hex-digit folders. */
	public static boolean hasiOS10FolderStructure(File backupDir, File snapshotDir) {
		if (new File(backupDir, "Manifest.db").exists() || new File(snapshotDir, "Manifest.db").exists())
			return true;
		File[] entries = backupDir.listFiles();
		if (entries != null) {
			for (File f : entries) {
				if (f.isDirectory() && f.getName().matches("[0-9a-f]{2}"))
					return true;
			}
		}
		return false;
	}

	public ArrayList<Record> getRecordList() {
		return records;
	}

	public int getRecordCount() {
		return records.size();
	}

	public Record get(int i) {
		return records.get(i);
	}

	public void remove(int i) {
		records.remove(i);
	}

	public Record findRecord(String domain, String path) {
		int i = findRecordIndex(domain, path);
		return i >= 0 ? records.get(i) : null;
	}

	public int findRecordIndex(String domain, String path) {
		return findRecordIndexStartingAt(domain, path, 0, records);
	}

	public int findRecordIndexStartingAt(String domain, String path, int start) {
		return findRecordIndexStartingAt(domain, path, start, records);
	}

	public static int findRecordIndexStartingAt(String domain, String path, int start, ArrayList<Record> list) {
		for (int i = start; i < list.size(); i++) {
			Record r = list.get(i);
			if (equalOrBothNull(r.domain, domain) && equalOrBothNull(r.path, path))
				return i;
		}
		return -1;
	}

	public static boolean equalOrBothNull(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** A new file record (not added to the list). */
	public Record newRecord(String domain, String path) {
		return newRecord(domain, path, false);
	}

	/** A new file or directory record with fresh times and the usual owner (not added). */
	public Record newRecord(String domain, String path, boolean directory) {
		Record r = makeRecord();
		r.domain = domain;
		r.path = path;
		r.mode = directory ? TYPE_DIR | 0755 : TYPE_FILE | 0644;
		r.uid = r.gid = 501;
		r.mtime = r.atime = r.ctime = System.currentTimeMillis() / 1000;
		r.protectionClass = directory ? 0 : 4;
		return r;
	}

	protected Record makeRecord() {
		return new Record();
	}

	public HashSet<Long> getUsedIdents() {
		HashSet<Long> used = new HashSet<Long>();
		for (Record r : records)
			used.add(r.inode);
		return used;
	}

	/** An identifier that is not in used; it is added to used. */
	public static long getUnusedIdent(HashSet<Long> used) {
		long id = used.size() + 1;
		while (used.contains(id))
			id++;
		used.add(id);
		return id;
	}

	/** Adds a made-up record with a fresh identifier, unless the list holds one of its domain and path. */
	public void addFakeRecord(Record r, HashSet<Long> used) {
		if (findRecordIndex(r.domain, r.path) >= 0)
			return;
		r.inode = getUnusedIdent(used);
		records.add(r);
	}

	/**
	 * Adds a record taken from a backup (unless the list holds it already), with a fresh
	 * identifier when its own is taken, and a directory record for each folder above it that has
	 * none.
	 */
	public void addRealRecord(Record r, HashSet<Long> used) {
		for (String parent : r.parentPaths()) {
			if (findRecordIndex(r.domain, parent) < 0)
				addFakeRecord(newRecord(r.domain, parent, true), used);
		}
		if (!records.contains(r)) {
			if (used.contains(r.inode))
				r.inode = getUnusedIdent(used);
			else
				used.add(r.inode);
			records.add(r);
		}
	}

	/** Two records with the same domain and path. */
	public boolean hasDuplicates() {
		HashSet<String> seen = new HashSet<String>();
		for (Record r : records) {
			if (!seen.add(r.domain + "-" + r.path))
				return true;
		}
		return false;
	}

	/** Two records with the same identifier. */
	public boolean hasDuplicateIdentifiers() {
		HashSet<Long> seen = new HashSet<Long>();
		for (Record r : records) {
			if (r.inode != 0 && !seen.add(r.inode))
				return true;
		}
		return false;
	}

	/** Whether a record from index start on shares r's identifier. */
	public boolean hasDuplicateIdentifiers(Record r, int start) {
		for (int i = start; i < records.size(); i++) {
			if (records.get(i) != r && records.get(i).inode == r.inode)
				return true;
		}
		return false;
	}

	public boolean hasEncryptedEntries() {
		for (Record r : records) {
			if (r.hasEncryptionKey())
				return true;
		}
		return false;
	}

	public boolean isEncryptedManifestDB() {
		return false;
	}

	static final String KEYBOARD_DOMAIN = "KeyboardDomain", KEYBOARD_PATH = "Library/Keyboard";

	/** The keyboard settings folder, which a restore expects, is listed. */
	public boolean hasNeededKeyboardDirectories() {
		return findRecord(KEYBOARD_DOMAIN, KEYBOARD_PATH) != null;
	}

	/** The keyboard settings folder's record when the list lacks it, else null (not added). */
	public Record computeNeededKeyboardDirectories() {
		return hasNeededKeyboardDirectories() ? null : newRecord(KEYBOARD_DOMAIN, KEYBOARD_PATH, true);
	}

	/** The setup assistant's settings record, found or made (not added). */
	public Record findOrMakePurplebuddy() {
		return findOrMake("HomeDomain", "Library/Preferences/com.apple.purplebuddy.plist");
	}

	/** The store account cache record, found or made (not added). */
	public Record findOrMakeStoreAcctCache() {
		return findOrMake("HomeDomain", "Library/Caches/com.apple.storeservices/AccountCache");
	}

	private Record findOrMake(String domain, String path) {
		Record r = findRecord(domain, path);
		return r != null ? r : newRecord(domain, path);
	}

	static final String ASSET_UUID_PROPERTY = "com.apple.assetsd.UUID";

	/** Another record of the same photo asset whose key the keybag unwraps, or null. */
	public Record getSameAssetUUID(Record r, Keybag kb) throws Exception {
		String uuid = r.assetUUID();
		if (uuid == null)
			return null;
		if (assetMap == null) {
			assetMap = new HashMap<String, ArrayList<Record>>();
			for (Record each : records) {
				String id = each.assetUUID();
				if (id != null)
					assetMap.computeIfAbsent(id, k -> new ArrayList<Record>()).add(each);
			}
		}
		ArrayList<Record> same = assetMap.get(uuid);
		if (same != null) {
			for (Record other : same) {
				if (other != r && other.verifyEncryptionKey(kb))
					return other;
			}
		}
		return null;
	}

	/** Gives to the key, class, size and hash of from, whose file it will share. */
	public void copyEncryptionInfo(Record from, Record to) {
		to.encryptionKey = from.encryptionKey == null ? null : from.encryptionKey.clone();
		to.protectionClass = from.protectionClass;
		to.length = from.length;
		to.dataHash = from.dataHash;
	}

	public void releaseAssetMap() {
		assetMap = null;
	}

	static MessageDigest sha1() {
		try {
			return MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	static String sha1Hex(String s) {
		return Hex.encodeHexString(sha1().digest(s.getBytes(StandardCharsets.UTF_8)));
	}
}
