/*
 * Keeps phone message data in a store run by a native SQLite library and brings new message
 * backups into it. A static initializer loads the library and creates the per-user app directory,
 * and the constructor opens the store. handleFile and handleBackupLocation gather extracted backup
 * files into maps. sync then decrypts the message, write-ahead log and contacts databases, passes
 * them to native code, and copies or decrypts each attachment and preview into the app directory.
 * imageInfo, dinfo and abinfo only add to collections held in fields, so sync, loadDeviceInfo and
 * loadPhoneBook create those fields before their native calls. Lost-message recovery scans saved
 * copies of old message and recents databases, guesses correspondents by matching times, and
 * collects deduplicated RecoveredMessage objects that insertMessages writes back.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.BadPaddingException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Pair;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.graphics.Image;

/**
 * Also serves as a BackupFileFilter: the backup loader passes each extracted file to handleFile
 * and each backup folder to handleBackupLocation, and those two methods fill the maps that sync
 * and recovery later read.
 */
public class PDB implements BackupFileFilter {

    public static final boolean SWITCH_APP_DIR = false;

    private long db;

    /**
     * Deletes depth-first, so a directory is already empty when its own delete runs. The first
     * entry that cannot be removed raises a RuntimeException, and any entries not yet visited stay
     * on disk.
     */
    private static void delete(File f) throws IOException {
    	if (f.isDirectory()) {
    		for (File c : f.listFiles())
    			delete(c);
    	}
    	if (!f.delete())
    		throw new RuntimeException("Failed to delete file: " + f);
    }

    public static native String getAppDir();
        public static native void remapOut(String location);
    public static native void flushOut();
    
    /**
     * Set to true only in the constructor's recovery path, after the old files were moved aside
     * and a fresh store was opened.
     */
    public boolean wasCorrupted = false;

    /**
     * Both fields are set once by the static initializer. Every store, attachment copy and
     * per-device folder path in this class is built under this directory.
     */
    static String decipherAppDir = null;
    static File decipherAppDirFile = null;

    public static String getDecipherAppDir() {
        return decipherAppDir;
    }

    static {
        // Tries the native library named "decipher" first and then "decipher_32". If neither
        // loads, the process exits with status 1, because every native method in the class depends
        // on it.
        try {
            try {
                System.loadLibrary("decipher");
            } catch (UnsatisfiedLinkError e) {
                try {
                    System.loadLibrary("decipher_32");
                } catch (UnsatisfiedLinkError exception) {
                    System.out.println("Failed to load 32-bit library: " + exception);
                    System.exit(1);
                }
            }
            // On macOS the folder goes under the user's Library/Application Support. On other
            // systems the parent directory comes from the native getAppDir, which is why the
            // library must load first.
            String os_name = System.getProperty("os.name");
            if(os_name.contains("Mac") || os_name.contains("mac"))
                decipherAppDir = System.getProperty("user.home") + File.separator + "Library" + File.separator + "Application Support" + File.separator + "Decipher Media";
            else
                    decipherAppDir = getAppDir() + File.separator + "Decipher Media";
                    
            decipherAppDirFile = new File(decipherAppDir);
            if (!decipherAppDirFile.exists())
                decipherAppDirFile.mkdirs();
            
        } catch (Throwable t) {
            // Any Throwable is rethrown unchecked, so initialization of the class itself fails
            // instead of leaving decipherAppDir unset.
            throw new RuntimeException(t);
        }
    }

    /**
     * Protected constructor that skips the native open, so the instance has no store attached.
     */
    protected PDB(boolean noDatabase) {
        // do nothing
    }

    public static void printThreadInfo(String name) {
        Thread.currentThread();
    }

    private native void open(String path) throws PDBException;
    private native void close();

    /**
     * Makes sure sms4x.sqlite exists: it becomes a copy of sms.sqlite when that file exists, and
     * an empty file otherwise. It then opens sms.sqlite through native code.
     */
    public PDB() throws PDBException {
        try {
            File oldDB = new File(decipherAppDir + File.separator + "sms.sqlite");
            File newDB = new File(decipherAppDir + File.separator + "sms4x.sqlite");
            
            if (oldDB.exists()) {
                if (!newDB.exists())
                    copyFile(oldDB, newDB);
            } else
                if (!newDB.exists())
                    newDB.createNewFile();

            open(decipherAppDir + File.separator + "sms.sqlite");
        } catch (Exception ioe) {
            // If something happens, let's move all the current files to a backup directory, and then create a fresh sqlite database
            
            String forensicPath = System.getProperty("user.home") + File.separator + "Desktop" + File.separator + "DecipherTextBackup";
            File forensicDeletedFolder = new File(forensicPath);
            if (!forensicDeletedFolder.exists()) {
                forensicDeletedFolder.mkdirs();
            }

            // Only sms.sqlite and files whose names start with attach, left, right or preview are
            // moved. These are the prefixes sync gives uniqueDecipherFile, so any other files in
            // the app directory stay where they are.
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.startsWith("attach") || name.startsWith("left")
                        || name.startsWith("right") || name.startsWith("preview")
                        || name.equals("sms.sqlite"))
                        return true;
                    else
                        return false;
                }
            };
            
            // listFiles returns null when the directory is missing or cannot be read, and no
            // recovery is possible then.
            File[] oldFiles = decipherAppDirFile.listFiles(filter);
            if (oldFiles == null)
                throw new RuntimeException("The Decipher TextMessage data folder is missing, or is on a network shared drive that disconnected. Please contact us (support@vendor.example) for assistance!");

            for (File o : oldFiles) {
                String name = o.getName();
                String extension = BackupLoader.getExtension(o);
                try {
                    // A move under the same name is tried first. If it fails, for instance because
                    // an earlier recovery already left that name in the backup folder, the file is
                    // renamed onto a fresh unique name made by createTempFile.
                    if (!o.renameTo(new File(forensicPath + File.separator + name))) {
                        o.renameTo(File.createTempFile(name, extension, forensicDeletedFolder));
                    }
                } catch (IOException ex) {
                    throw new RuntimeException("While moving old files: " + ex);
                }
            }

            // A failure of this second open is not caught and leaves the constructor with its
            // PDBException. On success the store is new, and wasCorrupted tells the caller.
            open(decipherAppDir + File.separator + "sms.sqlite");
            wasCorrupted = true;
        }
    }

    /**
     * Releases the native store when the garbage collector finalizes the object.
     */
    protected void finalize() throws Throwable {
        close();
    }

    public static boolean dbExists() {
            return dbFile().exists();
    }

    /**
     * Path of the store the constructor opens. dbExists only checks that this file is present, not
     * that it can be opened.
     */
    public static java.io.File dbFile() {
        return new java.io.File(decipherAppDir + File.separator + "sms.sqlite");
    }

    /**
     * syncDB returns the id that sync stores as "did" and passes to syncAB and syncImage, or a
     * negative value that sync returns as is. In the second attachment pass, syncImage's result
     * decides whether the files get copied.
     */
    private native long syncDB(String path, String udid, String name, String type, String version, String number, long date) throws PDBException;
    protected native void syncAB(long did, String abPath, String abImages) throws PDBException;
    private native int syncImage(long did, long mid, String preview, String pic) throws PDBException;
    private native void finishSyncImage(long did);

    /**
     * One attachment record. mid is the key passed back to syncImage and matched against numbers
     * parsed from attachment file names. picture and preview are paths as reported during syncDB.
     */
    public class ImageInfo {
        long mid;
        String preview;
        String picture;
        public ImageInfo(long mid, String picture, String preview) {
            this.mid = mid;
            this.picture = picture;
            this.preview = preview;
        }
    }

    // WARNING linked list uses memory
    private List<ImageInfo> imgInfo;

    // called from native code
    private void imageInfo(long mid, String preview, String picture) {
        // Runs while syncDB is in progress, so imgInfo must already be a list; sync creates it
        // just before. The ImageInfo constructor takes picture before preview, the reverse of this
        // method's parameter order.
        imgInfo.add(new ImageInfo(mid, picture, preview));
    }

    /**
     * Returns "unknown" for a null map or a missing key, so syncDB never receives a null device
     * field. A toString that returns null is treated as a programming error.
     */
    public static String lookupToString(Map map, String name) {
        if (map == null) return "unknown";
        Object ret = map.get(name);
        if (ret == null) return "unknown";
        String realRet = ret.toString();
        if (realRet == null) throw new RuntimeException("Some toString is returning null! " + ret.getClass());
        return realRet;
    }
    
    /**
     * A null map or a missing key yields the current time in milliseconds. A value of any type
     * other than Long throws instead of being converted.
     */
    public static Long lookupToLong(Map map, String name) {
    	if (map == null) return new Long(System.currentTimeMillis());
    	Object ret = map.get(name);
    	if (ret == null) return new Long(System.currentTimeMillis());
    	if (ret instanceof Long)
        	return (Long) ret;
    	throw new RuntimeException("date long of incorrect type!");
    }
     
    /**
     * Returns 0 when there is nothing to sync (no map, no sms.db entry, or a missing file), -1 if
     * syncDB throws, syncDB's negative result unchanged, and otherwise the device id after
     * attachments are handled. decMap maps backup paths to local files and carries "shaToKeys",
     * the per-file key info keyed by local file name. infoMap must not be null: it supplies the
     * keybag and the device fields, and it receives "did".
     */
    public long sync(Map decMap, Map infoMap, MBDB mbdb) throws PDBException {
        if (decMap == null) return 0;

        HashMap shaToKeys = (HashMap) decMap.get("shaToKeys");
        if (shaToKeys == null) shaToKeys = new HashMap();

        Keybag keybag = (Keybag) infoMap.get("keybag");
        System.out.println("decrypt map: " + shaToKeys);

        // "sms.db" and "sms.db-wal" are the short keys that handleFile stores. All four entries
        // are removed so that the final scan over decMap does not consider the database files as
        // attachments.
        String db = (String) decMap.remove("sms.db");
        String walfile = (String)decMap.remove("sms.db-wal");
        String ab = (String) decMap.remove("Library/AddressBook/AddressBook.sqlitedb");
        String abi = (String) decMap.remove("Library/AddressBook/AddressBookImages.sqlitedb");
        
        // Contacts are synced only when both address book databases are present. Each is decrypted
        // to a temp file that is deleted on exit. Any I/O, key-unwrap or padding failure drops
        // contacts sync but lets message sync go on.
        if (ab == null || abi == null) {
        	ab = null;
        	abi = null;
        } else {
        	try {
        		File abFile = new File(ab);
            	Map keyInfo = (Map) shaToKeys.get(abFile.getName());
            	if (keyInfo == null) keyInfo = new TreeMap();
        	    MBDB.Record r = EncryptionReader.makeTempRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), mbdb);
        	    File tempAB = File.createTempFile("abdb", ".db");
        	    tempAB.deleteOnExit();
        	    
        	    try {
        	    	EncryptionReader.decryptFile(abFile, r, keybag, tempAB);
				} catch (IOException ex) {
					// If decryption fails but the record says the file is already raw, the bytes
					// are copied as they are, and the static DO_AGGRESSIVE_RAW_CHECK is switched
					// on and left on.
					if (!r.isUnencryptedRawWithFile(abFile)) throw ex;
					else {
						copyFile(abFile, tempAB);
						EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true; // keep it around
					}
				}
        	    ab = tempAB.getAbsolutePath();
        	    
        	    File abiFile = new File(abi);
            	Map keyInfoi = (Map) shaToKeys.get(abiFile.getName());
            	if (keyInfoi == null) keyInfoi = new TreeMap();
        	    MBDB.Record ri = EncryptionReader.makeTempRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb", (byte[])keyInfoi.get("key"), (Short)keyInfoi.get("flags"), mbdb);
        	    File tempABi = File.createTempFile("abi", ".db");
        	    tempABi.deleteOnExit();
        	    
        	    try {
        	    	EncryptionReader.decryptFile(abiFile, ri, keybag, tempABi);
				} catch (IOException ex) {
					if (!ri.isUnencryptedRawWithFile(abiFile)) throw ex;
					else {
						copyFile(abiFile, tempABi);
						EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true; // keep it around
					}
				}
                abi = tempABi.getAbsolutePath();
        	} catch (IOException ex) {
        		ab = null;
        		abi = null;
        	} catch (Keybag.KeywrapException ex) {
        		ab = null;
        		abi = null;
        	} catch (BadPaddingException ex) {
        		ab = null;
        		abi = null;
        	}
        }

        // Without a message database there is no device id, so contacts and attachments are
        // skipped as well, even when their temp copies were prepared above.
        if (db == null) return 0;

        File dbfile = new File(db);
        if (!dbfile.exists()) return 0;
        // Created before syncDB because imageInfo appends to it during that call.
        imgInfo = new LinkedList<ImageInfo>();
        LoadingDialog.setStatusLabel("Syncing messages...this may take a moment.");
        long did = 0;
        try {
        	// SQLite only applies a write-ahead log named after the database plus "-wal", so the
        	// log is copied beside db under that name before syncDB opens it, unless it lies there.
        	if (walfile != null) {
        		System.out.println("MBDB reporting wal file " + walfile);
        		File wal = new File(walfile);
        		if (wal != null && wal.exists() && !walfile.equals(db + "-wal"))
        			copyFile(walfile, db + "-wal");
        	}
            // Missing device fields reach syncDB as "unknown", and a missing date as the current
            // time. The udid is upper-cased first.
            did = syncDB(db, lookupToString(infoMap, "udid").toUpperCase(), lookupToString(infoMap, "name"), lookupToString(infoMap, "type"), lookupToString(infoMap, "version"), lookupToString(infoMap, "number"), lookupToLong(infoMap, "datelong"));            
            
        } catch (Exception ex) {
            return -1;
    	}
        // A negative id returns before infoMap gets "did" and before contacts or images are
        // touched.
        if (did < 0) return did;
        infoMap.put("did", new Long(did));
        if (ab != null && abi != null) {
            LoadingDialog.setStatusLabel("Syncing contacts...this may take a moment.");
            syncAB(did, ab, abi);   
        }

        Iterator it = null;
        long mid = 0;
        String preview = null;
        String attach = null;
        String previewKey = null;
        
        // Progress advances once per ten records, so the maximum grows by size/10 in integer
        // division; for example, 37 records add 3 steps.
        int step = imgInfo.size();
        int done = 0;
        LoadingDialog.appendMaxProgress(step / 10);
        LoadingDialog.setStatusLabel("Looking for images...");

        // used in while loop
        String devicePath;
        // First pass: each record's attachment path is cut to the part starting at "Library/SMS"
        // and looked up in decMap. The file is then copied or decrypted into a new unique file,
        // together with a preview if one is found, and reported through syncImage. Handled records
        // are removed, so only unmatched ones reach the second pass.
        it = imgInfo.iterator();
        while(it.hasNext()) {
            ImageInfo imgInfo = (ImageInfo) it.next();

            preview = imgInfo.preview;
            attach = imgInfo.picture;
            String realPreviewCopy = null;
            String previewDomainAndPath = null;
            String realAttachDest = null;
            if (attach != null) {
                // Records without "Library/SMS" in the path, or whose file is absent from decMap
                // or from disk, stay in imgInfo for the second pass.
                int smsLocation = attach.indexOf("Library/SMS");
                if (smsLocation < 0) continue;
                devicePath = attach.substring(smsLocation);
                attach = (String) decMap.get(devicePath);
                if (attach != null) {
                if (!new File(attach).exists()) continue;

                File attachFileObject = new File(devicePath);
                String extension = BackupLoader.getExtension(attachFileObject);
                // Attachments with no extension, and plugin payload attachments, are stored with
                // ".jpg".
                if (extension == null || extension.equalsIgnoreCase(".pluginPayloadAttachment")) extension = ".jpg";

                LoadingDialog.setStatusLabel("Copying new attachments: [" + done + "/" + step + "] -- " + attachFileObject.getName());
                
                realAttachDest = null;
                try {
                    // Reserves an empty file in the app directory whose name starts with "attach".
                    // It is later replaced through hardLinkFile with force set, or written by
                    // decryptFile.
                    realAttachDest = uniqueDecipherFile("attach", extension);
                } catch(RuntimeException ex) {
                    throw new RuntimeException("Unable to create unique decipher attach file from original: " + attachFileObject, ex);
                }

                // Preview...figure it out
                int dot = devicePath.lastIndexOf(".");
                String base = null;
                // base drops the path's last extension. For example,
                // "Library/SMS/Attachments/0a/12/IMG_1.jpeg" gives ".../IMG_1", to which the
                // preview suffixes are then appended.
                if (dot < 0) base = devicePath;
                else base = devicePath.substring(0, dot);
                // normal pre iOS7 attachments
                String toUse = base + "-preview-left.jpg";
                // The left preview is tried before the right one. side later becomes the file name
                // prefix of the preview copy, so the left/right information survives in the stored
                // name.
                String side = "left";
                if (decMap.get(toUse) == null) {
                    toUse = base + "-preview-right.jpg";
                    side = "right";
                }
                // IOS7 previews
                // Possible names
                //-preview_v2-l@2x~iphone
                //-preview_v2-r@2x~iphone
                //-preview_v2-r@1x~ipad
                //-preview_v2-l@1x~ipad
                
                if (decMap.get(toUse) == null) {
                    
                    // Four newer names are tried in a fixed order. Each is looked up first after
                    // base and then after the full devicePath (see getiOS7PreviewFor). The first
                    // hit sets both the key and the side.
                    Pair<String,String> leftRightResult = null;
                    leftRightResult = getiOS7PreviewFor(decMap, devicePath, base, "-preview_v2-l@2x~iphone.png", "left");
                    if (leftRightResult == null)
                        leftRightResult = getiOS7PreviewFor(decMap, devicePath, base, "-preview_v2-r@2x~iphone.png", "right");
                    if (leftRightResult == null)
                        leftRightResult = getiOS7PreviewFor(decMap, devicePath, base, "-preview_v2-r@1x~ipad.png", "right");
                    if (leftRightResult == null)
                        leftRightResult = getiOS7PreviewFor(decMap, devicePath, base, "-preview_v2-l@1x~ipad.png", "left");
                    if (leftRightResult != null) {
                        toUse = leftRightResult.getFirst();
                        side = leftRightResult.getSecond();
                    } // end IOS7 previews
                }
                // When nothing matched, toUse still holds the last right-side name, so it is
                // checked once more and cleared. The attachment is then synced without a preview.
                if (decMap.get(toUse) == null) {
                    toUse = null;
                    side = null;
                }
                if (toUse != null) {
                    previewDomainAndPath = toUse;
                    extension = BackupLoader.getExtension(new File(toUse));
                    preview = (String)decMap.get(toUse);
                    if (preview != null) {
                        if (extension == null) extension = ".jpg";
                        // The preview keeps its own extension, defaulting to .jpg; a ".png"
                        // preview on the right side becomes a file named right<digits>.png.
                        realPreviewCopy = uniqueDecipherFile(side, extension);
                        
                    }
                }

                // attachCopied tells a failure on the attachment apart from one on the preview, so
                // the catch below keeps an attachment that is already in place.
                boolean attachCopied = false;
                try {
        	    	File sourceFile = new File(attach);
                    Map keyInfo = (Map) shaToKeys.get(sourceFile.getName());
                    if (keyInfo == null) keyInfo = new TreeMap();
        	        MBDB.Record r = EncryptionReader.makeTempRecord("MediaDomain", devicePath, (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), mbdb);
        	        // A file the keybag reports as unencrypted is hard-linked, or copied, instead
        	        // of decrypted. force is needed because createTempFile already created the
        	        // destination file.
        	        if (EncryptionReader.isThisFileEncrypted(r, keybag)) {
        	        try {
        	    	  EncryptionReader.decryptFile(sourceFile, r, keybag, new File(realAttachDest));
        	        } catch (IOException ex) {
        	        	if (!r.isUnencryptedRawWithFile(sourceFile)) throw ex;
        	        	else {
        	        		hardLinkFile(attach, realAttachDest, true);
        	        		EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true; // keep it around
        	        	}
        	        }
                    } else {
                    	hardLinkFile(attach, realAttachDest, true);
                    }
                    attachCopied = true;
                   
                    if (realPreviewCopy != null) {
                    	sourceFile = new File(preview);
            	        Map keyInfo2 = (Map) shaToKeys.get(sourceFile.getName());
            	        if (keyInfo2 == null) keyInfo2 = new TreeMap();
            	        r = EncryptionReader.makeTempRecord("MediaDomain", previewDomainAndPath, (byte[])keyInfo2.get("key"), (Short)keyInfo2.get("flags"), mbdb);
            	        if (EncryptionReader.isThisFileEncrypted(r, keybag)) {
            	        try {
            	        	EncryptionReader.decryptFile(sourceFile, r, keybag, new File(realPreviewCopy));
            	        } catch (IOException ex) {
            	        	if (!r.isUnencryptedRawWithFile(sourceFile)) throw ex;
            	        	else {
            	        		hardLinkFile(preview, realPreviewCopy, true);
            	        		EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true; // keep it around
            	        	}
            	        }
            	        } else hardLinkFile(preview, realPreviewCopy, true);
                    }
                    
                } catch (Exception ex) {
                    System.out.println("Error copying images: " + attach + ", " + realPreviewCopy);
                    System.out.println(ex);
                    // What failed is not recorded: its reserved file, empty or partly written, goes.
                    if (!attachCopied) {
                        new File(realAttachDest).delete();
                        realAttachDest = null;
                    }
                    if (realPreviewCopy != null) {
                        new File(realPreviewCopy).delete();
                        realPreviewCopy = null;
                    }
                }

                // syncImage receives null for any file that failed, so the message is linked only
                // to files that actually exist.
                syncImage(did, imgInfo.mid, realPreviewCopy, realAttachDest);

                // Removing the record keeps it out of the second pass's search by mid.
                it.remove();
                } // end if attach found
            } // end if
            done++;
            if (done % 10 == 0)
            	LoadingDialog.appendProgress(1);
        } // end while
        LoadingDialog.setStatusLabel("Looking for more attachments...");
        // Second pass: each remaining decMap file named like <number>-<text>.<ext> is matched by
        // that number against the records still in imgInfo. A match is reported to syncImage
        // before any copy, and the files are written only when it returns a positive code.
        Set<Map.Entry> decryptionSet = decMap.entrySet();

        for (Map.Entry<String, Object> me : decryptionSet) {
            // Only String values are local file paths. The shaToKeys map and any other non-string
            // values are skipped.
            if (!(me.getValue() instanceof String)) continue;
            String toProcess = (String)(me.getValue());
            if (!new File(toProcess).exists()) continue;
            String path = me.getKey();
            File file = new File(path);
            String name = file.getName();
            String realAttachDest = null;
            // extension is the name from its first dot up to the next separator-like character,
            // e.g. "1234-1.jpg.tmp" gives ".jpg".
            int firstDot = name.indexOf('.');
            if (firstDot < 0) continue;
            String extension = name.substring(firstDot);

            // Cutting extension to length i also ends the loop, because i is then no longer below
            // the length.
            for (int i = 1; i < extension.length(); i++) {
                char lookAt = extension.charAt(i);
                switch (lookAt) {
                    case '.':
                    case '/':
                    case ':':
                    case ';':
                    case '"':
                    case '\\':
                    case '|':
                    case '&':
                    case '+':
                    case '*':
                    case '?':
                    case '<':
                    case '>':
                    case '=':
                    case '[':
                    case ']':
                        extension = extension.substring(0, i);
                        break;
                }
            }
            // The number is the part before the last hyphen; for example, "1234-1.jpg" gives mid
            // 1234. Names without a hyphen, or whose number part is not an int, are skipped.
            int lastHyphen = name.lastIndexOf('-');
            if (lastHyphen < 0) continue;
            name = name.substring(0, lastHyphen);
            try {
                mid = Integer.parseInt(name);
            } catch (NumberFormatException nfe) {
                continue;
            }

            // Only the first record with this mid is taken and removed, so each record can be
            // matched at most once.
            boolean found = false;
            Iterator it2 = imgInfo.iterator();
            ImageInfo info = null;
            while (it2.hasNext()) {
                info = (ImageInfo) it2.next();
                if (info.mid == mid) {
                    found = true;
                    it2.remove();
                    break;
                }
            }
            if (found) {
                // The preview key comes from the backup path. For example,
                // "Library/SMS/Parts/3/1234-1.jpg" gives ".../Parts/3/1234-1-preview". The preview
                // copy always gets the ".png" extension.
                previewKey = file.getParent() + File.separator + file.getName().substring(0, firstDot) + "-preview";
                preview = (String) decMap.get(previewKey);
                attach = toProcess;

                realAttachDest = uniqueDecipherFile("attach", extension);

                String realPreviewCopy = null;
                if (preview != null)
                    realPreviewCopy = uniqueDecipherFile("preview", ".png");

                try {
                    // syncImage runs before anything is copied. A result of zero or less deletes
                    // both reserved files.
                    int rc = syncImage(did, mid, realPreviewCopy, realAttachDest);
                    if (rc > 0) {
                    	File sourceFile = new File(attach);
                	    Map keyInfo = (Map) shaToKeys.get(sourceFile.getName());
                	    if (keyInfo == null) keyInfo = new TreeMap();
            	        MBDB.Record r = EncryptionReader.makeTempRecord("MediaDomain", path, (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), mbdb);
            	        if (EncryptionReader.isThisFileEncrypted(r, keybag))
            	        	EncryptionReader.decryptFile(sourceFile, r, keybag, new File(realAttachDest));
            	        else hardLinkFile(attach, realAttachDest, true);

                    	if (realPreviewCopy != null) {
                        	sourceFile = new File(preview);
                    	    keyInfo = (Map) shaToKeys.get(sourceFile.getName());
                    	    if (keyInfo == null) keyInfo = new TreeMap();
                	        r = EncryptionReader.makeTempRecord("HomeDomain", previewKey, (byte[])keyInfo.get("key"), (Short)keyInfo.get("flags"), mbdb);
                	        if (EncryptionReader.isThisFileEncrypted(r, keybag))
                	        	EncryptionReader.decryptFile(sourceFile, r, keybag, new File(realPreviewCopy));
                	        else hardLinkFile(preview, realPreviewCopy, true);
                    	}

                    } else {
                        System.out.println("Should NOT copy files");
                        new File(realAttachDest).delete();
                        if (realPreviewCopy != null)
                            new File(realPreviewCopy).delete();
                    }

                } catch (Exception ex) {
                    // A failure in this pass is only printed, and the loop moves on to the next
                    // entry.
                    System.out.println("Error syncing image: " + realAttachDest);
                }

            }

        }
        
        // Clearing the list ends the period in which imageInfo can add to it. finishSyncImage runs
        // even when records were left unmatched.
        imgInfo = null;
        finishSyncImage(did);
        
        return did;
    } // end sync

    /**
     * Filled by dinfo and keyed by the device id as a decimal string. savedFileLocations reads the
     * udid from this map without a null check, so loadDeviceInfo must have run first.
     */
    private HashMap devices = null;
    /**
     * The number field is stored only when it is not null. A second call with the same did
     * replaces the earlier map.
     */
    private void dinfo(long did, String udid, String name, String version, long datelong, String type, String number) {
        HashMap map = new HashMap();
        Long myDid = new Long(did);
        map.put("did", myDid);
        map.put("udid", udid);
        map.put("name", name);
        map.put("version", version);
        map.put("datelong", new Long(datelong));
        map.put("type", type);
        if (number != null)
            map.put("number", number);
        devices.put(myDid.toString(), map);
    }

    private native void devices();

    /**
     * Each call starts a new map, so devices from an earlier call are dropped. The map returned is
     * the same object the field keeps.
     */
    public HashMap loadDeviceInfo() {
        devices = new HashMap();
        devices();
        return devices;
    }

    public native int countDevices();

    /**
     * toString reports the name alone when there is no image, "loaded image" once realImage is
     * set, and otherwise the image byte count and its x, y, w and h.
     */
    public class AddressBookEntry {
        String number;
        String name;
        String organization;
        int x;
        int y;
        int w;
        int h;
        byte[] img;
        Image realImage;
        int did;

        public String toString() {
            if (img == null) return name;
            else {
                if (realImage != null)
                    return name + " loaded image";
                else
                    return name + " " + img.length + " (x: " + x + ", y: " + y + ", w: " + w + ", h: " + h + ")";
            }
        }
    }

    /**
     * Keyed by number and did joined as text; for example, number "5551234" with did 3 gives
     * "55512343". Filled by abinfo during loadPhoneBook.
     */
    private HashMap ab = null;

    /**
     * ab must already exist, which loadPhoneBook ensures. Any exception is printed and then
     * rethrown unchecked.
     */
    private void abinfo(String number, String name, String organization, int x, int y, int w, int h, byte[] img, int did) {
        try {
            AddressBookEntry info = (AddressBookEntry) ab.get(number + did);
            boolean newEntry = false;
            if (info == null) {
                info = new AddressBookEntry();
                newEntry = true;
            }
            // An existing entry is only replaced when it has no image and this one has one.
            if (newEntry || ((info.img == null) && (img != null))) {
                info.number = number;
                info.name = name;
                info.organization = organization;
                info.x = x;
                info.y = y;
                info.w = w;
                info.h = h;
                info.img = img;
                info.did = did;
                ab.put(number + did, info);
            }
        } catch (Exception ex) {
            System.out.println("Exception in abinfo: " + ex);
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    private native void phonebook();
    /**
     * Each call replaces the earlier map, then lets the native phonebook fill it through abinfo.
     */
    public HashMap loadPhoneBook() {
        ab = new HashMap();
        phonebook();
        return ab;
    }

    /**
     * realDate holds the date in offset seconds as set by setDate. inMainLog is true when count
     * returned a positive value. unknownIncoming marks fragments that had no direction.
     */
    static public class RecoveredMessage extends Message {
        long realDate;
        boolean inMainLog;
        boolean unknownIncoming;
    }

    static public class Message {
        long uid;
        String device;
        String name;
        boolean incoming;
        Date date;
        String message;
        String preview;
        String picture;
        long orig_mid;
        String chat_sender;

        String expressive_send_style_id;
        String balloon_bundle_id;
        
        Date altDate;
        String optAccount;
                
        public enum MessageService { iMessage, SMS };
        MessageService service;
        
        public String toString() {
            return message;
        }
        
        /**
         * Returns null when neither path is set; otherwise a list of up to two files, with the
         * preview first.
         */
        public ArrayList<File> associatedFiles() {
            if (preview == null && picture == null) return null;
            ArrayList<File> rv = new ArrayList<File>(2);
            if (preview != null) rv.add(new File(preview));
            if (picture != null) rv.add(new File(picture));
            return rv;
        }
        
    }

    public interface MessageProcessor {
        public void processMessage(Message m);
    }

    /**
     * Receives each message built by process. query and queryFor set it before the native query,
     * and completeProcess clears it, so process fails if it runs outside that span.
     */
    protected MessageProcessor cb;

    /**
     * Runs the native query with no method or number filter and with deleted set to true.
     */
    public void query(MessageProcessor callback) throws PDBException {
        this.cb = callback;
        _query(null, null, true);
    }

    public void queryFor(String methodName, String number, boolean deleted, MessageProcessor callback) throws PDBException {
        this.cb = callback;
        _query(methodName, number, deleted);
    }

    public void completeProcess() {
        cb = null;
    }

    /**
     * The device id becomes its decimal string. chat_sender is kept only for names containing "|",
     * the separator this class uses when one name joins several addresses, such as "a|b".
     */
    protected void process(long uid, long device, String name, boolean incoming, long date, String message, String preview, String attachment, long orig_mid, String chat_sender) {
        Message m = new Message();
        m.uid = uid;
        m.device = String.valueOf(device);
        m.name = name;
        m.incoming = incoming;
        setDate(m, date);
        m.message = message;
        m.preview = preview;
        m.picture = attachment;
        m.orig_mid = orig_mid;
        m.chat_sender = (name != null && name.indexOf("|") >= 0 ? chat_sender : null);
        cb.processMessage(m);
    }

    protected native void _query(String methodName, String number, boolean deleted) throws PDBException;
    protected native void cleanup() throws PDBException;
    public native void deleteMessage(long did, long mid) throws PDBException;
    public native void deleteThread(long did, String number) throws PDBException;
    public native void purgeDeleted() throws PDBException;
    public native void undeleteDeleted() throws PDBException;

    /**
     * createTempFile needs a prefix of at least three characters, so shorter ones become "img".
     * The suffix keeps only letters and digits behind a new dot; for example, ".jpg.tmp" becomes
     * ".jpgtmp". A null suffix lets createTempFile use its default ".tmp".
     */
    public static String uniqueDecipherFile(String pre, String suf) {
        if (pre.length() < 3) pre = "img";
        if (suf != null) {
            StringBuilder newExt = new StringBuilder(suf.length() + 1);
            newExt.append(".");
            for (int i = 0; i < suf.length(); i++) {
                char c = suf.charAt(i);
                if (Character.isLetterOrDigit(c))
                    newExt.append(c);
            }
            suf = newExt.toString();
        }
        
        try {
            return File.createTempFile(pre, suf, decipherAppDirFile).getAbsolutePath();
        } catch (IOException e) {
            throw new RuntimeException("Unable to create a new unique file.  Prefix: " + pre + " suffix: " + suf + " appdir: " + decipherAppDirFile, e);
        }
    }

    public static void copyFile(String src, String dest) throws IOException {
        copyFile(new File(src), new File(dest));
    }

    /**
     * Returns silently when the source is missing or is a directory, so callers cannot tell that
     * case from a successful copy. Both streams are closed by try-with-resources.
     */
    public static void copyFile(java.io.File src, java.io.File dest) throws IOException {
        if (!src.exists()) return;
        if (src.isDirectory()) return;
        try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dest)) {
        	copyFileStreams(in, out);
        } catch (BadPaddingException e) {
        	throw new RuntimeException("encryption error with plain streams", e);
        }
    }
    
    /**
     * Reads until read returns -1 and writes each chunk of up to 4096 bytes. Neither stream is
     * closed here; that is left to the caller.
     */
    public static void copyFileStreams(InputStream in, OutputStream out) throws IOException, BadPaddingException {
    	byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) >= 0)
            out.write(buffer, 0, len);
    }
    
    public static native boolean hardLinkFileC(String existing, String link);
    public static boolean hardLinkFile(String existing, String link) { return hardLinkFile(existing, link, false); }
    /**
     * An existing link is an error unless force is set, in which case it is deleted first. When
     * the native hard link fails, the file is copied. false is returned only if that copy throws,
     * so a missing source still yields true.
     */
    public static boolean hardLinkFile(String existing, String link, boolean force) {

    if (new File(link).exists()) {
    	if (!force)
    		throw new RuntimeException("Creating link and dest already exists." + link);

        new File(link).delete();
    }
    if (!hardLinkFileC(existing, link)) {
                        
       try {
           System.out.println("hard link failed, copying manually.");
          copyFile(existing, link);
       } catch (IOException ex) {
          ex.printStackTrace();
          return false;
       }
    }
    
    return true;
    }

    public boolean shouldPreprocessFiles() {
        return true;
    }

    public boolean handleFileWithDomain() {
        return false;
    }
    
    /**
     * Returns false when any SMS record that has a key fails verification against kb, when the
     * keybag cannot be unlocked, or when the message database cannot be opened and queried.
     * Otherwise it writes the dates of the oldest and newest messages to the dialog and returns
     * true. With no keybag, the key check is skipped.
     */
    public boolean validateAndInfo(MBDB mbdb, Keybag kb, File dest, LoadingDialog dialog) {

        if (kb != null) {

            for (MBDB.Record r : mbdb.getRecordList()) {
                try {
                    if (r.isSMSFile() && r.hasEncryptionKey() && !r.verifyEncryptionKey(kb)) {
                        return false;
                    }
                } catch (Keybag.InvalidPasswordException ipe) {
                    dialog.appendText("Keybag unlock error.");
                    return false;
                }
            }
            
        }
    	
        MBDB.Record smsdb = mbdb.findRecord("HomeDomain", "Library/SMS/sms.db");
        MBDB.Record smswal = mbdb.findRecord("HomeDomain", "Library/SMS/sms.db-wal");
        if (smswal != null)
        	dialog.appendText("Write ahead log present.");
        
        Connection conn = null;
        try {
            conn = SqliteJDBC.connectToDB(smsdb, smswal, dest, kb);
            // Dates are read as BigDecimal because they may be seconds or nanoseconds, and
            // dateWithAppleEpochSeconds scales them before display.
            PreparedStatement pStmt = conn.prepareStatement("SELECT date FROM message ORDER BY date LIMIT 1");
            ResultSet rs = pStmt.executeQuery();
            BigDecimal bd;
            if (rs.next()) {
                bd = rs.getBigDecimal(1);
                dialog.appendText("Oldest message in backup is from " + dateWithAppleEpochSeconds(bd));
            } else {
                dialog.appendText("No messages in Messages app database.");
            }
            rs.close();
            pStmt.close();
            
            pStmt = conn.prepareStatement("SELECT date FROM message ORDER BY date DESC LIMIT 1");
            rs = pStmt.executeQuery();
            if (rs.next()) {
                bd = rs.getBigDecimal(1);
                dialog.appendText("Newest message in backup is from " + dateWithAppleEpochSeconds(bd));
            }
            rs.close();
            pStmt.close();
            conn.close();
        } catch (Exception ex) {
            dialog.appendText("Error while trying to get info about Messages app database");
            // closing the connection also closes its statement
            Util.closeQuietly(conn);
            return false;
        }

        return true;
    }
    
    
    /**
     * Records each accepted backup file in decMap under its device path, and its key info in
     * keyInfo. sms.db and its log are decrypted at once so that sync can open them. Files from
     * domains other than HomeDomain and MediaDomain are ignored; a null domain is accepted.
     */
    public void handleFile(HashMap decMap, String correctPath, String path, String domain, byte[] key, Short flags, Keybag kb, Map keyInfo) throws BadPaddingException {
        // SMS.db, SMS.db-wal, AddressBookImages.sqlitedb

        if (domain != null && !domain.equals("HomeDomain") && !domain.equals("MediaDomain")) return;

        String origPath = correctPath;
        // Accepts message files outside Drafts, the two address book databases and the mail
        // recents data; all other paths are not recorded.
        if ((correctPath.startsWith("Library/SMS") && !correctPath.startsWith("Library/SMS/Drafts"))
            || correctPath.contains("AddressBook.sqlitedb")
            || correctPath.contains("AddressBookImages.sqlitedb")
            || correctPath.contains("Library/Mail/Recents")) {
            File curFile = new File(path);

        	if (domain != null && domain.equals("HomeDomain") && (correctPath.endsWith("Library/SMS/sms.db") || correctPath.endsWith("Library/SMS/sms.db-wal"))) {
				try {
                	File dbFile = null;
                	String newRealName = "sms.db";
                	if (curFile.exists()) {
                		if (correctPath.endsWith("sms.db")) {
                			dbFile = File.createTempFile("sms", ".db");
                		} else if (correctPath.endsWith("sms.db-wal")) {
                			// The log is written beside the decrypted sms.db as <that path>-wal,
                			// so sms.db must have been handled first. sync then finds the log
                			// already in place and skips its own copy.
                			String dbName = (String)decMap.get("sms.db");
                			dbFile = new File(dbName + "-wal");
                			newRealName = "sms.db-wal";
                		} else throw new RuntimeException("neither wal nor sms.db "+domain + "--" + correctPath);

                		dbFile.deleteOnExit();
                		String dbPath = dbFile.getAbsolutePath();
                        MBDB.Record dbRecord = EncryptionReader.makeTempRecord(domain, correctPath, key, flags, new MBDB());
                        InputStream in = EncryptionReader.openEncryptedFileForRead(curFile, dbRecord, kb);
                        OutputStream out = new FileOutputStream(dbFile);
                        try {
                        	copyFileStreams(in, out);
                            out.close();
                    		in.close();
                        	// path switches to the decrypted copy only after the whole file has
                        	// been written.
                        	path = dbPath;
                        } catch (IOException ex) {
                        	IOUtils.closeQuietly(in);
                            IOUtils.closeQuietly(out);
                        	if (!dbRecord.isUnencryptedRawWithFile(curFile)) throw ex;
                        	else {
                        		copyFile(curFile, dbFile);
                        		EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true; // keep it around
                        		path = dbPath;
                        	}
                        } finally {
                        	// also after a padding error, which the catch above lets through
                        	IOUtils.closeQuietly(in);
                            IOUtils.closeQuietly(out);
                        }
                	}
                	// The short name is used as the key because sync removes these entries as
                	// "sms.db" and "sms.db-wal". When the file is missing, the entry keeps the
                	// original path under the short name.
                	correctPath = newRealName;
                } catch (IOException e) {
                	// An I/O failure returns without recording the file, so sync behaves as if the
                	// database were absent.
                	return;
            	}
            }
            decMap.put(correctPath, path);

            // Key info is kept only with a keybag and a key longer than 4 bytes. It is indexed by
            // the backup file's own name, which is also the name sync takes from decMap's stored
            // path when it looks up shaToKeys.
            if (keyInfo != null && kb != null && key != null && key.length > 4) {

            	TreeMap realKeyInfo = new TreeMap();
            	if (key != null) realKeyInfo.put("key", key);
            	if (flags != null) realKeyInfo.put("flags", flags);
            	if (domain != null) realKeyInfo.put("domain", domain);
            	if (origPath != null) realKeyInfo.put("path", origPath);
            	keyInfo.put(curFile.getName(), realKeyInfo);
            }
        }
    }

    public boolean handleEncryptedBackups() {
        return true;
    }
    public boolean parseBackupMBDB() {
        return true;
    }

    /**
     * Maps a device id string to temp copies of decrypted sms.db files from backups that have no
     * udid. savedFileLocations lists them first.
     */
    private HashMap<String,ArrayList<String>> backupLocationTable = new HashMap<String,ArrayList<String>>();
    /**
     * Saves a decrypted sms.db copy, plus the mail recents database when present, so that recovery
     * can read them later. A backup without a udid gets a temp copy recorded in
     * backupLocationTable. With a udid, the files go into a per-udid folder. BadPaddingException
     * passes through unchanged; any other failure is wrapped.
     */
    public void handleBackupLocation(long originalPlatformDID, String location, Map keyInfo, MBDB mbdb) throws BadPaddingException {
        try {
            String did = String.valueOf(originalPlatformDID);
            File db = new File(location + File.separator + mbdb.newRecord("HomeDomain", "Library/SMS/sms.db").backupLocation());
            File rawContacts = new File(location + File.separator + mbdb.newRecord("HomeDomain", "Library/Mail/Recents").backupLocation());
            // Falls back to a fixed file name within the folder when the record's computed
            // location is absent. With neither file present, nothing is saved.
            if (!db.exists()) db = new File(location + File.separator + "3d0d7e5fb2ce288813306e4d4636395e047a3d28.mddata");
            if (db == null || !db.exists()) return;

            if (location == null || keyInfo == null) return;

            HashMap decryptMap = (HashMap) keyInfo.get("shaToKeys");
            Keybag kb = (Keybag) keyInfo.get("keybag");
            if (decryptMap == null) decryptMap = new HashMap();

            String udid = (String) keyInfo.get("udid");
            Long datelong = (Long) keyInfo.get("datelong");

            File decryptedFile, rawContactsFile;

            if (udid == null) {
                ArrayList locationList = (ArrayList) backupLocationTable.get(did);
                if (locationList == null) {
                    locationList = new ArrayList<String>();
                    backupLocationTable.put(did, locationList);
                }

                decryptedFile = File.createTempFile("sms", ".db");
                decryptedFile.deleteOnExit();

                Map fileInfo = (Map) decryptMap.get(db.getName());
                // In this branch a missing key entry for the database is an error, unlike the udid
                // branch, which goes on with empty key info.
                if (fileInfo == null) throw new RuntimeException("wait no" + db.getName());
                MBDB.Record dbRecord = EncryptionReader.makeTempRecord("HomeDomain", "Library/SMS/sms.db", (byte[]) fileInfo.get("key"), (Short)fileInfo.get("flags"), mbdb);
                
                EncryptionReader.decryptFile(db, dbRecord, kb, decryptedFile);
                locationList.add(decryptedFile.getAbsolutePath());
            } else {
                // createdDir stays true when the folder already existed. Files are named from
                // datelong; for example, 1400000000000 gives sms1400000000000.db and
                // mr1400000000000.db. Existing files are kept, so each backup date is decrypted
                // only once.
                boolean createdDir = true;
                File decipherFolder = new File(decipherAppDir + File.separator + udid);
                if (!decipherFolder.exists())
                    createdDir = decipherFolder.mkdirs();

                rawContactsFile = new File(decipherFolder, "mr" + datelong + ".db");
                decryptedFile = new File(decipherFolder, "sms" + datelong + ".db");

                if (createdDir) {
                    if (!decryptedFile.exists()) {
                        Map fileInfo = (Map) decryptMap.get(db.getName());
                        if (fileInfo == null) fileInfo = new TreeMap();
                        MBDB.Record dbRecord = EncryptionReader.makeTempRecord("HomeDomain", "Library/SMS/sms.db", (byte[]) fileInfo.get("key"), (Short)fileInfo.get("flags"), mbdb);
                        
                        try {
                            EncryptionReader.decryptFile(db, dbRecord, kb, decryptedFile);
                        } catch (Exception ex) {
                            if (!dbRecord.isUnencryptedRawWithFile(db)) throw ex;
                            else {
                                copyFile(db, decryptedFile);            
                                EncryptionReader.DO_AGGRESSIVE_RAW_CHECK = true;
                            }
                        }
                    }
                    if (!rawContactsFile.exists() && rawContacts.exists()) {
                        Map fileInfo = (Map) decryptMap.get(rawContacts.getName());
                        if (fileInfo == null) fileInfo = new TreeMap();

                        MBDB.Record dbRecord = EncryptionReader.makeTempRecord("HomeDomain", "Library/Mail/Recents", (byte[]) fileInfo.get("key"), (Short)fileInfo.get("flags"), mbdb);

                        try {
                        	EncryptionReader.decryptFile(rawContacts, dbRecord, kb, rawContactsFile);
                        } catch (Exception ex) {
                        	// Recents data that fails to decrypt is copied raw only when its
                        	// content is detected as SQLite; otherwise the error propagates.
                        	String mimeType = MBDB.Record.detectMimeTypeWithFile(rawContacts);
                        	if (mimeType != null && mimeType.equals("application/x-sqlite3"))
                        		copyFile(rawContacts, rawContactsFile);
                        	else throw ex;
                        }
                        
                    }

                }
            } // end encrypted (udid not null)
        } catch(BadPaddingException e) {
        	throw e;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private ArrayList<String> savedFileLocations(long did, final String prefix) {
        // The table is keyed by the id as a string and holds sms.db copies only; the files added
        // below go to a copy of its list.
        ArrayList<String> oldDBFiles = new ArrayList<String>();
        // Only the "sms" prefix reads the table; "mr" callers get just the files in the folder.
        if (prefix.equals("sms") && backupLocationTable.containsKey(String.valueOf(did)))
            oldDBFiles.addAll(backupLocationTable.get(String.valueOf(did)));

        HashMap decipherDeviceInfo = (HashMap) devices.get(String.valueOf(did));
        if (decipherDeviceInfo == null) return oldDBFiles;
        String udid = (String) decipherDeviceInfo.get("udid");
        if (udid == null) return oldDBFiles;

        File[] sqliteFiles = new File(decipherAppDir + File.separator + udid).listFiles(new FilenameFilter() {
            public boolean accept(File file, String name) {
                return name.startsWith(prefix) && name.endsWith("db");
            }
        });

        if (sqliteFiles == null) return oldDBFiles;

        // Sorts by modification time, newest first. A positive difference means a is newer, which
        // returns -1.
        Arrays.sort(sqliteFiles, new Comparator<File>() {
            public int compare(File a, File b) {
                long diff = (a.lastModified() - b.lastModified());
                if (diff > 0)
                    return -1;
                if (diff == 0)
                    return 0;
                return 1;
            }

            public boolean equals(Object o) {
                return o == this;
            }
        });
        
        for (File f : sqliteFiles) {
            oldDBFiles.add(f.getAbsolutePath());
        }

        return oldDBFiles;
    }

    private native void recoverOpen(String path) throws PDBException;
    private native String lookupHandle(long handle) throws PDBException;
    private native void recoverClose() throws PDBException;
    public  native void recoverFromFile(String path, long handle, boolean deleted) throws PDBException;
    public native int count(String did, String name, String message, long date, int incoming) throws PDBException;

    /**
     * Shared state for one recovery run. getLostMessagesForDevice sets these fields before native
     * recovery, and the lostMessageCB overloads read and fill them. handleIDToAddress and
     * handleIDToMessages are reset for each database file.
     */
    private ArrayList<RecoveredMessage> recoverList, fragmentList;
    private HashMap<Long,Set<String>> recoverDatesToNumbers;
    private HashMap<Long,String> handleIDToAddress;
    private HashMap<Long,ArrayList<RecoveredMessage>> handleIDToMessages;

    private String recoverDID;
    private long recoverDBTemp;
    
    /**
     * Bounds for isAbsurdDate, fixed when the class loads. nowDate is one day after that moment
     * and does not move while the process runs.
     */
    private static final Date twoThousandSix;
    private static final Date nowDate;
    private static final boolean DEBUG_RECOVERY = false;
    
    static {
        twoThousandSix = new Date(1136073600 * 1000L);
        
        nowDate = new Date((new Date()).getTime() + 86400 * 1000L); // message in the future
    }
    /**
     * Threshold above which truncateDateToSeconds treats a date as nanoseconds.
     */
    private static final BigDecimal seconds2080 = new BigDecimal("2518568965");
    
    public static final boolean isAbsurdDate(Date messageDate) {
        return messageDate.before(twoThousandSix) || messageDate.after(nowDate);
    }

    private native long lookupMaxHandle();

    /**
     * Resolves a handle to a correspondent name: first the native lookup, then an earlier guess
     * cached for this handle, then the recents addresses recorded at the message's exact second.
     * Unresolved messages are filed under a placeholder so a later match can rename them.
     */
    public void lostMessageCB(long handleID, String message, long longSQLiteDate, int incoming) {
        String orig = null;
        Long boxed = null;
        if (handleID >= 0) {
            try {
                orig = lookupHandle(handleID);
            } catch (PDBException e) {
                throw new RuntimeException(e);
            }
            if (orig == null) {
                boxed = new Long(handleID);
                orig = handleIDToAddress.get(boxed);
            }

            // help figure out missing handles
            // assumption 1 -- two people on different threads cannot message at the same second
            // otherwise we have a conflict.  i now attempt to associate the phone numbers with
            // the message

            if (orig == null && handleID <= lookupMaxHandle()) {
                // The lookup is by exact second. getDatesToNumbers stores each recents time under
                // both its rounded-up and rounded-down second, so a sub-second difference still
                // matches.
                Set<String> myBestGuess = recoverDatesToNumbers.get(new Long(longSQLiteDate));
                if (myBestGuess != null) {
                    String joined = StringUtils.join(myBestGuess, "|");
                    orig = joined;
                
                    // make sure no messages get lost!
                    handleIDToAddress.put(boxed, joined);
                    // Messages filed earlier under "Deleted Contact <id>" for this handle are
                    // renamed to the joined addresses and forgotten.
                    ArrayList<RecoveredMessage> messageList = handleIDToMessages.get(boxed);
                    if (messageList != null) {
                        for (RecoveredMessage rm : messageList)
                            rm.name = orig;
                        handleIDToMessages.remove(boxed);
                    }
                }
            }
        }
        // Unresolved handle: the message is stored under a placeholder name and remembered by
        // handle. A null result means it was dropped or became a fragment, and then nothing is
        // filed.
        if (orig == null && boxed != null) {
            RecoveredMessage rm = lostMessageCB("Deleted Contact " + handleID, message, longSQLiteDate, incoming);
            if (rm == null) return;
            ArrayList<RecoveredMessage> messageList = handleIDToMessages.get(boxed);
            if (messageList == null) {
                messageList = new ArrayList<RecoveredMessage>();
                handleIDToMessages.put(boxed, messageList);
            }
            messageList.add(rm);
        } else {
            // A recents match at this second takes priority over the handle's address. With
            // neither, the name is "Deleted Contact" without a number, which happens only for
            // negative handle ids.
            Set<String> myBestGuess = recoverDatesToNumbers.get(new Long(longSQLiteDate));
            String numbers;
            if (myBestGuess != null) numbers = StringUtils.join(myBestGuess, "|");
            else if (orig == null) numbers = "Deleted Contact";
            else numbers = orig;
            lostMessageCB(numbers, message, longSQLiteDate, incoming);
        }
    }

    public void lostDTMMessageCB(byte[] encoded) {
    }
    
    /**
     * Decodes the bytes with SqliteJDBC.UTF8_CHARSET and then resolves the handle as for a text
     * message.
     */
    public void lostMessageCB(long handleID, byte[] encoded, long longSQLiteDate, int incoming) {
        ByteBuffer buf = ByteBuffer.wrap(encoded);
        String message = SqliteJDBC.UTF8_CHARSET.decode(buf).toString();
        lostMessageCB(handleID, message, longSQLiteDate, incoming);
    }

    /**
     * Returns the new message, or null when the text is empty, looks like binary data, duplicates
     * a kept message, becomes a fragment, or count throws. recoverList, fragmentList and
     * recoverDID must be set by getLostMessagesForDevice.
     */
    public RecoveredMessage lostMessageCB(String correspondent, String message, long longSQLiteDate, int incoming) {
        if (message == null) return null;
        final String stringMessage = message.trim();
        if (stringMessage.length() == 0) return null;

        RecoveredMessage r = new RecoveredMessage();
        setDate(r, longSQLiteDate);
        Date messageDate = r.date;

        boolean looksLikeFragment = false;
        // A negative incoming value marks a fragment, which also skips the binary-marker filter
        // below.
        if (incoming < 0) {
            // unknown incoming means probably a fragment
            looksLikeFragment = true;
            r.unknownIncoming = true;
        } else {
            // skip messages that contain binary banner data
            if (stringMessage.indexOf("bplist") >= 0 || stringMessage.indexOf("Madridp") >= 0 || stringMessage.indexOf("jpgpublic") >= 0) {
                return null;
            }
        }

        if (isAbsurdDate(messageDate)) {
            setDate(r, 0); // put it at the top of the list
            messageDate = r.date; // the date stored, which the duplicate checks compare
        }

        // Any nonzero incoming value, including a fragment's negative one, counts as incoming in
        // the duplicate checks.
        boolean incomingBool = incoming != 0;
        
        int i = 0;
        // make sure theres no dupes
        for (i = 0; i < recoverList.size(); i++) {
            final Message m = recoverList.get(i);
            
            if (m.device.equals(recoverDID) && m.date.equals(messageDate) && m.name.equals(correspondent) && m.incoming == incomingBool && m.message.equals(stringMessage)) return null; // no dupes
        }

        // insert fragments for display later (ie - around the messages which are real)
        for (i = 0; i < fragmentList.size(); i++) {
            final Message fragment = fragmentList.get(i);
            if (fragment.device.equals(recoverDID) && fragment.date.equals(messageDate) && fragment.name.equals(correspondent) && fragment.incoming == incomingBool && fragment.message.equals(stringMessage)) return null; // no dupes
            if (looksLikeFragment && fragment.message.equals(stringMessage)) return null;
        }

        try {
            // count receives realDate in offset seconds and the raw incoming value; a positive
            // result sets inMainLog.
            int returnCode = count(recoverDID, correspondent, stringMessage, r.realDate, incoming);

            r.device = recoverDID;
            r.name = correspondent;
            r.incoming = incomingBool;
            r.message = stringMessage;
            r.inMainLog = returnCode > 0;
        
            // Fragments return null, so the handle-based caller does not file them for renaming.
            if (looksLikeFragment) {
                fragmentList.add(r);
                return null;
            }
            recoverList.add(r);
            return r;
        } catch (PDBException e) {
            System.out.println(e);
            e.printStackTrace();
        }
        
        return null;
    }

    /**
     * Values below 947096960 are taken as offset seconds and shifted by 978307200; for example,
     * 500000000 becomes 1478307200, while 1500000000 is left unchanged.
     */
    public static long normalizedTimestamp(long date) {
        if (date < 947096960L)
            date += 978307200L;
        return date;
    }
    /**
     * A value above the threshold is divided by 10^9; for example, 600000000000000000 gives
     * 600000000. Smaller values lose only their fraction.
     */
    public static long truncateDateToSeconds(BigDecimal date) {
    	if (date.compareTo(seconds2080) > 0)
    		return date.movePointLeft(9).longValue();
    	else
    		return date.longValue();
    }
    public static Date dateWithAppleEpochSeconds(BigDecimal date) {
    	return dateWithAppleEpochSeconds(truncateDateToSeconds(date));
    }
    /**
     * Adds 978307200 and converts to milliseconds; for example, 0 gives new Date(978307200000).
     */
    public static Date dateWithAppleEpochSeconds(long date) {
    	return new Date((date + 978307200L) * 1000);
    }
    
    /**
     * Chooses the same way as normalizedTimestamp, but realDate is always kept in offset seconds.
     * For example, 1500000000 gives Date(1500000000000) and realDate 521692800, and 500000000
     * keeps realDate 500000000.
     */
    public static void setDate(Message m, long date) {
        // occasionally, times are off by 31 years
        if (date < 947096960L)
            m.date = dateWithAppleEpochSeconds(date);
        else
            m.date = new Date(date * 1000);

        if (m instanceof RecoveredMessage) {
            RecoveredMessage rm = (RecoveredMessage) m;
            if (date < 947096960L)
                rm.realDate = date;
            else
                rm.realDate = date - 978307200L;
        }
    }

    /**
     * Builds a map from offset seconds to the set of addresses the recents data lists for the
     * messaging app, reading every saved "mr" database for the device. The dates column holds
     * millisecond times separated by colons. On any error the map built so far is returned and the
     * remaining files are skipped.
     */
    private HashMap<Long,Set<String>> getDatesToNumbers(String originalFileID) {
        long originalPlatformDID = Long.parseLong(originalFileID);
        ArrayList<String> files = savedFileLocations(originalPlatformDID, "mr");

        HashMap<Long,Set<String>> datesToNumbers = new HashMap<Long,Set<String>>();
        
        for (String fileName : files) {
            try {
                Connection conn = SqliteJDBC.connectToDB(fileName);
                PreparedStatement stmt;
                ResultSet rs;
                try {
                    stmt = conn.prepareStatement("SELECT address, dates FROM recents WHERE bundle_identifier='com.apple.MobileSMS'");
                    rs = stmt.executeQuery();
                } catch (SQLException e) {
                    // When the first query cannot be prepared or run, the address is taken from
                    // contacts joined on recent_id instead.
                    stmt = conn.prepareStatement("SELECT contacts.address, dates FROM recents LEFT OUTER JOIN contacts ON (recent_id = recents.ROWID) WHERE bundle_identifier='com.apple.MobileSMS'");
                    rs = stmt.executeQuery();
                }
                
                while (rs.next()) {
                    String address = SqliteJDBC.getEmojiSafeString(rs, 1);
                    if (address == null) continue;
                    String dates = rs.getString(2);
                    if (dates == null) continue;
                    String[] realDates = dates.split(":");
                    for (int i = 0; i < realDates.length; ++i) {
                        long longDate = Long.parseLong(realDates[i]);
                        // copy this as closely as possible into the message
                        // that way if it changes we have 2 candidates and can do a join
                        Long key = new Long(((long)Math.ceil(longDate / 1000d)) - 978307200);
                        Long key2 = new Long(((long)Math.floor(longDate / 1000d)) - 978307200);
                        Set s = datesToNumbers.get(key);
                        if (s == null) {
                            s = new TreeSet();
                            datesToNumbers.put(key, s);
                        }
                        Set s2 = datesToNumbers.get(key2);
                        if (s2 == null) {
                            s2 = new TreeSet();
                            datesToNumbers.put(key2, s2);
                        }
                        s.add(address);
                        s2.add(address);
                    }
                }
                rs.close();
                stmt.close();
                conn.close();
            } catch (Exception ex) {
                System.out.println(ex);
                ex.printStackTrace();
                return datesToNumbers;
            }
        }
            
        return datesToNumbers;
    }

    public interface LostMessageProgress {
        public void progressTotal(int total);
        public void progressSelection(int sel);
    }

    /**
     * Returns two lists, recovered messages and then fragments, filled by the lostMessageCB
     * overloads while native recovery scans each saved sms.db for the device. deviceID must be
     * numeric, and loadDeviceInfo must have run.
     */
    public ArrayList [] getLostMessagesForDevice(String deviceID, LostMessageProgress lmp, boolean selectDeleted) {

        recoverList = new ArrayList<RecoveredMessage>();
        fragmentList = new ArrayList<RecoveredMessage>();
        
        ArrayList [] rv = { recoverList, fragmentList };
        
        recoverDID = deviceID;
        recoverDatesToNumbers = getDatesToNumbers(deviceID);
        ArrayList<String> files = savedFileLocations(Long.parseLong(recoverDID), "sms");
        if (files == null || files.size() == 0) {
            recoverList = null;
            recoverDatesToNumbers = null;
            return rv;
        }
        // Four steps per file plus one; with 2 files the total is 9, and the second file reports 5
        // to 8.
        lmp.progressTotal(1 + files.size() * 4);

        
        for (int i = 0; i < files.size(); i++) {
            handleIDToAddress = new HashMap<Long,String>();
            handleIDToMessages = new HashMap<Long,ArrayList<RecoveredMessage>>();
            lmp.progressSelection(1 + (i*4));
            String oldDBFile = files.get(i);
            try {
                // Native recovery opens a temp copy, while recoverFromFile receives the original
                // path. The finally block closes recovery and deletes the copy even when recovery
                // throws.
                File tempDBFile = File.createTempFile("recDBtemp", ".sqlite3");
                copyFile(new File(oldDBFile), tempDBFile);
                
                lmp.progressSelection(2 + (i*4));
                
                recoverOpen(tempDBFile.getAbsolutePath());
                try {
                    recoverFromFile(oldDBFile, lookupMaxHandle(), selectDeleted);
                    lmp.progressSelection(3 + (i*4));
                } finally {
                    recoverClose();
                    tempDBFile.delete();
                }
                tempDBFile = null;
                lmp.progressSelection(4 + (i*4));
            } catch (PDBException pdbe) {
                System.out.println(pdbe);
                pdbe.printStackTrace();
            } catch (IOException ex) {
                System.out.println(ex);
                ex.printStackTrace();
            }
        
            handleIDToAddress = null;
            handleIDToMessages = null;
        }
        
        // The fields are cleared, but rv still refers to both lists, so the caller gets the
        // collected messages.
        recoverList = null;
        recoverDID = null;
        fragmentList = null;
        recoverDatesToNumbers = null;
        
        return rv;
    }


    public native void insertMessage(String originalPlatformDID, String name, String message, String realDate, int incoming) throws PDBException;
    /**
     * Sends each message's realDate as a decimal string and its direction as 1 or 0. The first
     * PDBException stops the loop, so later messages are not inserted.
     */
    public void insertMessages(ArrayList<RecoveredMessage> messages) {
        for (int index = 0; index < messages.size(); index++) {
            try {
                RecoveredMessage m = messages.get(index);
                insertMessage(m.device, m.name, m.message, String.valueOf(m.realDate), m.incoming ? 1 : 0);
            } catch (PDBException e) {
                throw new RuntimeException("Error inserting lost message ", e);
            }
        }
    }

    public native void nastyDBCleanup40();
    
   
    public static native void genericRecovery(Object results, String deviceID, String udid, String inFileLocation);

    /**
     * Tries the name after base first and then after the full devicePath; for example, ".../IMG_1"
     * + suffix, then ".../IMG_1.jpeg" + suffix. Returns the key found with the given side, or
     * null.
     */
    private Pair<String, String> getiOS7PreviewFor(Map decMap, String devicePath, String base, String name, String side) {
        String baseName = base + name;
        if (decMap.get(baseName) != null) return new Pair<String, String>(baseName, side);
        String fullName = devicePath + name;
        if (decMap.get(fullName) != null) return new Pair<String, String>(fullName, side);
        return null;
    }
    
    public static native boolean nativeGenerateVideoThumb(String video, String dst);

    public static native void lookupMacBackupPasswords();
    
    public static native void initializeUpdater(String path, String userAgent);
    public static native void cleanupUpdater();
    public static native void forceUpdaterCheck(boolean forceIt);

}
