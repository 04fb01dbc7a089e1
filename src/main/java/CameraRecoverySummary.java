/*
 * Builds the list of camera-roll photo and video records in an iOS backup by probing the expected
 * DCIM file names one by one. filterSortAndPrepare first reads the asset table of Photos.sqlite,
 * when the backup holds it, to collect DCIM files already known. It then walks rolls named
 * 100APPLE upward, calling searchForPhotosInRoll for each. That method tries every IMG_ number and
 * extension, adds the files it finds to the inherited photoFiles list, and uses knowAlready to
 * skip lookups. The work is done once, guarded by isSorted, and a thread interrupt makes the
 * search return false.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

public class CameraRecoverySummary extends PhotoGallerySummary {

    /**
     * Filled from the Photos.sqlite asset table; searchForPhotosInRoll counts a path listed here
     * as found, without looking it up or adding it to photoFiles.
     */
    private ArrayList<MBDB.Record> photoFilesWeKnewAlready = new ArrayList<MBDB.Record>();

    /**
     * Only upper-case .MOV gets the live-photo check in searchForPhotosInRoll; lower-case .mov is
     * probed without it.
     */
    static final private String MOV_OR_LIVE_EXTENSION = ".MOV";

    public CameraRecoverySummary() {
        isEnabled = true;
        myTitle = "Camera Roll Recovery";

    }

    @Override
    public String getLoadingMessage() {
        return "Searching for photos/videos. This takes a while...Please be patient!";
    }

    @Override
    public String getImageName() {
        return "camera_red.png";
    }

    @Override
    public boolean filterSortAndPrepare(Keybag kb, File backupRoot, ProgressCallback p) {
        if (!isSorted) {
            photoFiles.clear();
            MBDB mbdb = null;

            File dbFile;
            MBDB mbdbChecking = new MBDB();
            ManifestDB mdb = new ManifestDB();
            // The manifest-database record format is tried first and the older MBDB format second;
            // whichever one finds Photos.sqlite is also used for every later lookup.
            dbFile = Util.findRecordInBackup(backupRoot, mdb.newRecord("CameraRollDomain", "Media/PhotoData/Photos.sqlite"));
            if (dbFile != null) {
                mbdb = mdb;
            } else {
                dbFile = Util.findRecordInBackup(backupRoot, mbdbChecking.newRecord("CameraRollDomain", "Media/PhotoData/Photos.sqlite"));
                if (dbFile != null) {
                    mbdb = mbdbChecking;
                }
            }
            //see if we know of any records in the .sqlite db that we can start from

            if (Thread.interrupted()) {
                return false;
            }
            if (dbFile != null && mbdb != null) {
                Connection sqliteConn = null;
                try {
                    sqliteConn = SqliteJDBC.connectToDB(dbFile.getAbsolutePath());
                    Statement findingPhotos = sqliteConn.createStatement();
                    ResultSet rsFindingPhotos = findingPhotos.executeQuery("select ZDIRECTORY, ZFILENAME from ZGENERICASSET");
                    while (rsFindingPhotos.next()) {
                        String directory = rsFindingPhotos.getString(1);
                        String filename = rsFindingPhotos.getString(2);
                        // Only rows whose directory starts with DCIM are kept, and only when the
                        // backup has the file; for example, directory DCIM/100APPLE with file
                        // IMG_0007.JPG becomes Media/DCIM/100APPLE/IMG_0007.JPG.
                        if (directory != null && filename != null && directory.startsWith("DCIM")) {
                            MBDB.Record r = mbdb.newRecord("CameraRollDomain", "Media/" + directory + "/" + filename);
                            if (Util.findRecordInBackup(backupRoot, r) != null) {
                                photoFilesWeKnewAlready.add(r);
                            }
                        }
                        // The flag stays set, so the check after the reading ends the search.
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                    }
                    rsFindingPhotos.close();
                    findingPhotos.close();
                    sqliteConn.close();
                } catch (Exception e) {
                    // Any SQL or file error ends the reading quietly; records gathered before it
                    // are kept and the roll scan still runs.
                    Util.closeQuietly(sqliteConn);
                }
            }

            if (Thread.interrupted()) {
                return false;
            }

            if (mbdb == null) {
                // Without Photos.sqlite, the record format is chosen from the backup's folder
                // layout instead.
                if (MBDB.hasiOS10FolderStructure(backupRoot, new File(backupRoot, "Snapshot"))) {
                    mbdb = mdb;
                } else {
                    mbdb = mbdbChecking;
                }
            }

            // Rolls 100APPLE through 139APPLE are always searched, and the first loop keeps going
            // while the last roll searched had files; for example, if 139APPLE and 140APPLE have
            // files and 141APPLE has none, it stops with currentIndex at 142.
            int baseIndex = 100;
            int max = 140;

            if (Thread.interrupted()) {
                return false;
            }
            if (p != null) {
                // That makes 41 steps: one for the database pass just done and one for each roll
                // from 100APPLE to 139APPLE.
                p.setMax(max - baseIndex + 1);
                p.incrementProgress(1);
            }
            int currentIndex = baseIndex;
            boolean foundAny = false;
            while (currentIndex < max || foundAny) {
                foundAny = searchForPhotosInRoll(currentIndex + "APPLE", 0, mbdb, backupRoot);
                currentIndex++;
                if (Thread.interrupted()) {
                    return false;
                }
                if (p != null) {
                    p.incrementProgress(1);
                }
            }

            // Continues from the roll after the last one searched and stops at the first roll with
            // no files; the progress maximum is reset on each pass to the number of rolls searched
            // so far.
            while (true) {
                if (p != null) {
                    p.setMax(currentIndex - baseIndex);
                }
                if (!searchForPhotosInRoll(currentIndex + "APPLE", 0, mbdb, backupRoot)) {
                    break;
                }
                currentIndex++;
                if (Thread.interrupted()) {
                    return false;
                }
                if (p != null) {
                    p.incrementProgress(1);
                }
            }

            // Set only after both loops finish; an interrupted search leaves it false, so the next
            // call starts over and clears photoFiles first.
            isSorted = true;
            if (p != null) {
                p.resetProgress();
            }

        }

        return isSorted;
    }

    /**
     * A non-negative index from findRecordIndexStartingAt, searching from position 0, counts as a
     * match.
     */
    private boolean knowAlready(String domain, String rootPath) {
        return MBDB.findRecordIndexStartingAt(domain, rootPath, 0, photoFilesWeKnewAlready) >= 0;
    }

    /**
     * @return true if at least one file found in the range
     */
    protected boolean searchForPhotosInRoll(String rollName, int startNumberInclusive, MBDB mdbBackup, File backupRoot) {
        final String domain = "CameraRollDomain";
        // Nine extensions are tried for each of the 10,000 numbers, so a full roll costs up to
        // 90,000 lookups.
        final String[] stillExtensions = {".JPG", ".jpg", ".mp4", ".MP4", ".PNG", ".png", MOV_OR_LIVE_EXTENSION, ".mov", ".HEIC"};
        final String[] overallImageExtensions = {".JPG", ".PNG", ".HEIC"};
        final String rootPath = "Media/DCIM/" + rollName + '/';
        // Becomes true when any file for any number in the roll is found, whether in the backup or
        // in the known list.
        boolean foundFiles = false;

        StringBuilder sb = new StringBuilder(40);
        sb.append(rootPath);
        sb.append("IMG_");
        final int rootLength = sb.length();

        // Numbers run from startNumberInclusive to 9999, padded to four digits. For example, 7 in
        // 100APPLE gives "Media/DCIM/100APPLE/IMG_0007.JPG".
        for (int i = startNumberInclusive; i <= 9999; i++) {
            sb.delete(rootLength, sb.length()); // cut back to the rootPath and IMG_ prefix
            sb.append(String.format("%04d", i));

            int preExtensionLength = sb.length();

            linked:
            for (int e = 0; e < stillExtensions.length; e++) {
                final String extension = stillExtensions[e];
                // Trims back to the padded number before each extension; for example, IMG_0007.JPG
                // becomes IMG_0007 and then IMG_0007.jpg.
                sb.delete(preExtensionLength, sb.length());
                sb.append(extension);
                if (knowAlready(domain, sb.toString())) {
                    foundFiles = true;
                    //remember that something was found, it might be a link
                    continue;
                }

                if (extension.equals(MOV_OR_LIVE_EXTENSION)) {
                    //check to see if it is a live photos, which would have an IMG_4444.HEIC or JPG file that we already knew
                    for (String imgExt : overallImageExtensions) {
                        if (knowAlready(domain, String.format("%sIMG_%04d%s", rootPath, i, imgExt))) {
                            foundFiles = true;
                            // Skips to the next extension, so the .MOV record is neither looked up
                            // nor added to photoFiles, though the roll still counts as found.
                            continue linked;
                        }
                    }
                }
                MBDB.Record r = mdbBackup.newRecord(domain, sb.toString());

                // Each extension is checked on its own, so a number with both IMG_0007.JPG and
                // IMG_0007.mp4 adds two records.
                if (Util.findRecordInBackup(backupRoot, r) != null) {
                    foundFiles = true;
                    photoFiles.add(r);
                }
            }
        }

        return foundFiles;
    }

}
