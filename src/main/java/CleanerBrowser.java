/*
 * Runs an SWT browser wizard over iOS backups: it lists the folders in the backup root, analyzes a
 * chosen backup's manifest, builds a repaired copy and prepares it for restore. completed() picks
 * a routine for each loaded page, and changing() handles custom link schemes that carry the device
 * name, UDID and folder. Heavy work runs on new threads and updates the page by sending jQuery
 * scripts through mainThreadBrowserExec. A mark file in each produced folder holds -1 while
 * cleaning runs and the byte savings once it finishes. Cleaning runs setupCopy, then
 * linkAllExistingFiles, then finishedCleaning; the restore page then rewrites hashes, lengths and
 * the top-level plists.
 */
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Pair;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Keeps the wizard's per-selection state in instance fields: the chosen backup folder and device
 * identity, the folder being written, and progress counters. These counters are shared between the
 * background passes and updateCleanStatusText. The static switches further down choose which
 * repairs run.
 */
public class CleanerBrowser extends BrowserUI implements LocationListener, Reloadable, ProgressListener  {

    private static final boolean SUPPORTS_BETA_STEP_DOWN = false;
    private static final boolean WEIRD_KELLY_USBMUX_SIM = false;
    /**
     * Public and mutable. When true, linkAllExistingFiles replaces records with the contents of a
     * sibling folder named ACTIVITY, and that step needs the password of that backup.
     */
    public static boolean MERGE_IN_ACTIVITY = false;
    /**
     * One formatter serves two purposes: backup-list dates and every writeRepairLog timestamp.
     * Both therefore follow the default locale's short date and time style.
     */
    protected static DateFormat globalShortFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * Backup folder picked in the list, decoded from the bk* link. The analyze, cleaning and
     * advanced-repair passes read from it as their source.
     */
    protected File workingBackup;
    /**
     * Device name and UDID decoded from the same link. The UDID drives trial checks, the
     * stored-password lookup and the UDID written into a rebuilt Manifest.plist.
     */
    protected String workingDeviceName;
    protected String workingDeviceUDID;
    /**
     * Temporary text file that validateBackupForRestore fills with one line per dropped record.
     * The dbrhelp link reads it back. It is null until validation has run, or when the file could
     * not be created.
     */
    protected File repairHistoryFile;
    /**
     * Name of the mark file inside produced folders. setupCopy writes -1 to it and
     * finishedCleaning writes the savings; populateBackupList and checkCleaned read it back. The
     * name depends on the software kind, so each kind only recognizes the folders it produced
     * itself.
     */
    protected static final String CLEAN_MARK_FILENAME = Kind.softwareKind == Kind.SoftwareKind.REPAIR ? "dpc.dpc"
            : "cleaner.dpc";

    public CleanerBrowser(Display display) {
		super(display);
	}

	@Override
	public String getInitialURL() {
        // REPAIR builds start on their own welcome page; every other kind starts on the generic
        // one.
        switch (Kind.softwareKind) {
            case REPAIR:
                return Util.getHTMLResURL("res/cleaner/repair_welcome.html");
            default:
                return Util.getHTMLResURL("res/cleaner/welcome.html");
        }
	}

	@Override
	public void changing(LocationEvent event) {
		// Intercepts navigations in the embedded browser. Custom schemes are handled here and
		// cancelled with doit = false, so the widget never tries to load them. Ordinary web links
		// are sent to the system browser, and other locations load normally. Any exception is
		// rethrown unchecked.
		try {
			if (event.location == null) {
				return;
			} else if (event.location.startsWith("bkselect://") || event.location.startsWith("bkadvrpr://") ||
                    event.location.startsWith("bkios9sd://")) {
                event.doit = false;
                String urlentry = event.location.substring("bkselect://".length());
                int sep1 = urlentry.indexOf("/");
                int sep2 = urlentry.indexOf("/", sep1 + 1);
                workingDeviceName = URLDecoder.decode(urlentry.substring(0, sep1));
                workingDeviceUDID = URLDecoder.decode(urlentry.substring(sep1 + 1, sep2));
                workingBackup = new File(URLDecoder.decode(urlentry.substring(sep2 + 1), "UTF-8"));
                // A folder without the mark file has not been processed yet and goes to the
                // analyze page. A folder with the mark file was produced by this tool: it becomes
                // cleaningBackup directly and skips cleaning. checkCleaned also loads the stored
                // savings into this.savings.
                if (!checkCleaned(workingBackup)) {
                    switch (Kind.softwareKind) {
                        case REPAIR:
                            myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_analyze.html"));
                            break;
                        default:
                            myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/analyze.html"));
                            break;
                    }
                } else {
                    // bkadvrpr comes from the Advanced Repairs button. bkselect and bkios9sd go on
                    // to the restore page, or to activation when the UDID is still on trial.
                    if (event.location.startsWith("bkadvrpr")) {
                        cleaningBackup = workingBackup;
                        myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_advanced.html"));
                    } else {
                        cleaningBackup = workingBackup;
                        moveToRestoreActivate();
                    }
                }
            } else if (event.location.startsWith("bkdelete://")) {
                event.doit = false;
                // bkdelete carries only the URL-encoded absolute folder path, decoded as UTF-8.
                final String absPath = URLDecoder.decode(event.location.substring("bkdelete://".length()), "UTF-8");
                // Only a direct child of the backup root may be deleted. Any other path, including
                // the root itself, is ignored without a message.
                if (!isBackupFolderEntry(new File(absPath))) {
                    return;
                }
                // The modal opens without backdrop or keyboard dismissal, so the list cannot be
                // used while the deletion thread runs.
                mainThreadBrowserExec("$('#delete-modal').modal({backdrop: 'static',keyboard: false});" +
                        "$('#delete-modal').modal('show');");
                // Deletion runs on a new thread. Entries are deleted one at a time to drive the
                // progress bar, then the folder itself is removed. Finally the list page is
                // reloaded through inMainThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            File toDel = new File(absPath);
                            File[] ents = toDel.listFiles();
                            double lastPercent = 0.0;
                            if (ents != null) {
                                int len = ents.length;
                                for (int i = 0; i < len; i++) {
                                    // percent is taken before entry i is deleted, so the bar stays
                                    // below 100% here; the reloaded list replaces the page
                                    // afterwards.
                                    double percent = ((double) i / (double) len) * 100.0;
                                    FileUtils.forceDelete(ents[i]);
                                    // Throttles script calls. The first two entries always update,
                                    // because lastPercent is still 0.0 after the first one; later
                                    // entries update only when the bar moved by more than half a
                                    // percent. With 400 entries each step is 0.25, so after 0.25
                                    // the next update comes at 1.0.
                                    if (percent - lastPercent > 0.5 || lastPercent == 0.0) {
                                        mainThreadBrowserExec("$('#deleting_bar').css('width', '" + (percent) + "%');");
                                        lastPercent = percent;
                                    }
                                }
                            }
                            // Removes the folder together with anything still left in it.
                            FileUtils.deleteDirectory(toDel);
                            inMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    switch (Kind.softwareKind) {
                                        case REPAIR:
                                            myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/repair_backup_select.html"));
                                            break;
                                        default:
                                            myBrowser.setUrl(Util.getHTMLResURL("res/cleaner/backup_select.html"));
                                            break;
                                    }
                                }
                            }, new Composite[]{myBrowser});
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }).start();
			} else if (event.location.toLowerCase().startsWith("openbackups://")) {
                event.doit = false;
                // Opens the backup root in the platform file manager; this prefix is matched
                // case-insensitively.
                Util.openFolderInFinderExplorer(BackupLoader.getBackupPath());
            } else if (event.location.startsWith("restore://")) {
                event.doit = false; //don't actually fetch, thank you
                // Goes straight to restore, or to activation when the UDID is still on trial.
                moveToRestoreActivate();
            } else if (event.location.startsWith("bksubmit://")) {
                event.doit = false; //don't actually fetch, thank you
                String errormsg = "not%20given";
                // The message is taken from the link only when the location is longer than 12
                // characters, that is, when at least two characters follow the 11-character
                // prefix. Otherwise "not%20given" stays.
                if (event.location.length() > 12) {
                    errormsg = event.location.substring("bksubmit://".length());
                }
                URLDecoder.decode(errormsg, "UTF-8");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).start();
            } else if (event.location.startsWith("dbrhelp://")) {
                event.doit = false; //don't actually fetch, thank you
                String dbrmsg = "";
                // The history exists only after validateBackupForRestore has run in this session;
                // until then the message is empty. Read errors also leave it empty.
                if (repairHistoryFile != null) {
                    try {
                        dbrmsg = FileUtils.readFileToString(repairHistoryFile);
                        // Caps the text before it is encoded. A 12,000-character history is cut to
                        // its first 9,999 characters, while one of exactly 10,000 is kept whole.
                        if (dbrmsg.length() > 10000) {
                            dbrmsg = dbrmsg.substring(0, 9999);
                        }
                    } catch (Exception ex) {
                        //ignore
                    }
                }
                // Opens the support page in the system browser with a prefilled message. The
                // message ends in the license code and the URL-encoded repair history.
                Util.openURLInBrowser("http://vendor.example/support.html?dbr=%0A%0A%3D%3DWRITE%20MESSAGE%20ABOVE%20HERE%3D%3D%0A" +
                        Registration.getLicenseCode() + "%0A" + URLEncoder.encode(dbrmsg), true);
            } else if (event.location.endsWith("res/cleaner/register.html")) {
				// The navigation is cancelled either way. After a successful registration,
				// reload() acts on the URL still shown, because this navigation never happened.
				if (Registration.registerUDID(workingDeviceUDID, workingDeviceName, myShell, this)) {
					reload();
				}
				event.doit = false;
            } else if (event.location.contains("licmgmt.html")) {
                Registration.openLicenseManagement();
                event.doit = false;
            } else if (event.location.contains("youtube")) {
                // Video pages are the only web addresses allowed to load inside the widget itself.
                event.doit = true;
			} else if (event.location.startsWith("http://") || event.location.startsWith("https://")) {
				// Every other web link is cancelled here and opened in the external browser.
				event.doit = false;
				Util.openURLInBrowser(event.location, true);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Accepts a path only when it names an entry directly inside the backup root. Empty, "." and
	 * ".." names are rejected, and so are paths without a parent. Both the parent and the root are
	 * canonicalized before comparing, so a parent reached through a link or a ".." segment is
	 * compared by its real location. For example, /root/ABC is accepted and /root/x/.. is
	 * rejected.
	 */
	private static boolean isBackupFolderEntry(File entry) throws IOException {
		File abs = entry.getAbsoluteFile();
		String name = abs.getName();
		if (name.length() == 0 || name.equals(".") || name.equals("..")) {
			return false;
		}
		File parent = abs.getParentFile();
		if (parent == null) {
			return false;
		}
		File base = new File(BackupLoader.getBackupPath()).getCanonicalFile();
		return parent.getCanonicalFile().equals(base);
	}

	@Override
	public void changed(LocationEvent event) {
	}
	@Override
	public void changed(ProgressEvent event) {
	}
	@Override
	public void completed(ProgressEvent event) {
		if (myBrowser == null) {
			System.out.println("browser is null, aborting");
			return;
		}
        ensureJavascript();
		String location = myBrowser.getUrl();
		if (location == null) {
			System.out.println("how did we get a null location???");
			return;
		}

        if (location.endsWith("res/cleaner/backup_select.html") || location.endsWith("res/cleaner/repair_backup_select.html")) {
            populateBackupList();
        } else if (location.endsWith("res/cleaner/analyze.html") || location.endsWith("res/cleaner/repair_analyze.html")) {
            analyzeBackup();
        } else if (location.endsWith("res/cleaner/clean.html")) {
            cleanBackup();
        } else if (location.endsWith("res/cleaner/activate.html")) {
            formatActivationScreen();
        } else if (location.endsWith("res/cleaner/restore.html")) {
            validateBackupForRestore();
        } else if (location.endsWith("res/cleaner/finished.html") || location.endsWith("res/cleaner/repair_finished.html")) {
            fillInFinished();
        } else if (location.endsWith("res/cleaner/repair_welcome.html")) {
            fillInWelcome();
        } else if (location.endsWith("res/cleaner/repair_advanced.html")) {
            doAdvancedRepairs();
        }
	}

	@Override
	public void reload() {
		System.out.println("Reload?");
		String urlCheck = myBrowser.getUrl();
		if (urlCheck.endsWith("res/cleaner/activate.html")) {
			moveToRestoreActivate();
        } else if (urlCheck.contains("res/cleaner/restore.html")) {
            //reloads of the restore page are ignored
        } else {
			throw new RuntimeException("Browser reload on location" + urlCheck);
		}
	}

	
	/**
	 * Scans the backup root on a new thread; all results reach the page through scripts.
	 */
	private void populateBackupList() {
         Thread populateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String backupPath = BackupLoader.getBackupPath();
                populateBackupList(new String[]{backupPath});
            }
        });
        populateThread.start();
	}

    //hides device names in the backup list
    private static boolean DONT_USE_DEVICE_NAMES = false;
	/**
	 * Builds the backup list for path[0] only. It calls populateBackupListDiskCapacity first, then
	 * classifies each entry, reads its display data and sorts the entries. One script then
	 * replaces #backup_list.
	 */
	private void populateBackupList(String[] path) {
        populateBackupListDiskCapacity();
		File[] backups = new File(path[0]).listFiles();
		// listFiles returns null when the root is missing or unreadable; the empty array then
		// yields an empty list.
		if (backups == null) {
			backups = new File[0];
		}
		long counterTotal = backups.length;
		//sort backups by date
		ArrayList<HashMap> backupItems = new ArrayList<HashMap>();
		for (int index = 0; index < backups.length; index++) {
			File backup = backups[index];
			boolean unfinished = false;
			boolean ours = false;
			try {
				File dpc = new File(backup, CLEAN_MARK_FILENAME);
				// The mark file identifies folders this tool produced. Its first line is the
				// savings count. A negative value means cleaning never finished: setupCopy writes
				// -1, and only finishedCleaning replaces it.
				if (dpc.exists()) {
					ours = true;
					long size;
					try (BufferedReader read = new BufferedReader(new FileReader(dpc))) {
						size = Long.parseLong(read.readLine());
					}
					if (size < 0) {
						unfinished = true;
					}
                    File mbdbFile = new File(backup, "Manifest.mbdb");
					File manifestDbFile = new File(backup, "Manifest.db");
					File plistFile = new File(backup, "Manifest.plist");
					// A produced folder also counts as unfinished when Manifest.plist is missing,
					// or when neither Manifest.mbdb nor Manifest.db exists.
					if ((!mbdbFile.exists() && !manifestDbFile.exists()) || !plistFile.exists()) {
						//manifest missing
						unfinished = true;
					}
				}
			} catch (Exception ignored) {
				ignored.printStackTrace();
				// An unreadable or non-numeric mark file drops the entry from the list entirely.
				continue;
			}
			
			File manifestPlistFile = null;
			Date backupDate = null;
			String backupDateStr = null;
			String deviceName = "Unknown Device Name";
			String actualDeviceName = null;
			String productVersion = "8.0.0";
            String deviceUDID = null;
			// Defaults for values no plist supplies. tooOld starts true, and only a dated backup
			// less than an hour old clears it, so undated backups always carry the warning outside
			// REPAIR.
			boolean tooOld = true;
			
			// The folder modification time is the fallback date text. The sort key
			// actualBackupDate stays unset unless a plist supplies a date.
			backupDateStr = globalShortFormatter.format(new Date(backup.lastModified()));
			
			boolean hasDeviceName = false;
			
			File infoPlist = new File(backup, "Info.plist");
			// Entries with neither Info.plist nor the mark file: directories are listed as
			// possibly corrupt, with their folder name, and plain files are skipped.
			if (infoPlist.exists() || ours) {
				//Info.plist handling
				
			} else {
				if (backup.isDirectory()) {
                    if (DONT_USE_DEVICE_NAMES) {
                        deviceName = "Possible corrupt backup";
                    } else {
                        deviceName = "Possible Corrupt Backup Folder with folder name: " + backup.getName();
                    }
					// With DONT_USE_DEVICE_NAMES false, hasDeviceName stays false, so the manifest
					// lookup below may still replace the placeholder with the Lockdown DeviceName.
					hasDeviceName = DONT_USE_DEVICE_NAMES;
				} else {
					continue;
				}
			}
			// getManifestPlist may return null or a file that does not exist; the manifest step
			// below checks both.
			manifestPlistFile = EncryptionReader.getManifestPlist(backup);
			actualDeviceName = deviceName;
			try {
				// A broken Info.plist leaves its gaps to the Manifest.plist below.
				try {
					if (infoPlist.exists()) {
						// Info.plist supplies the display name (which sets hasDeviceName), the
						// device name, the upper-cased UDID, the backup date and the product
						// version. A value of another plist type fails its cast and lands in the
						// catch below, keeping whatever was read before it.
						NSDictionary infoList = (NSDictionary) PropertyListParser.parse(infoPlist);
						NSString displaynameObj = (NSString) infoList.objectForKey("Display Name");
						if (displaynameObj != null) {
							deviceName = displaynameObj.toString();
							hasDeviceName = true;
						}
						NSString devNameObj = (NSString) infoList.objectForKey("Device Name");
						if (devNameObj != null) {
							actualDeviceName = devNameObj.toString();
						} else {
	                        // Without a Device Name key, the display name doubles as the actual
	                        // name.
	                        actualDeviceName = deviceName;
	                    }
						NSString uuid = (NSString) infoList.objectForKey("Unique Identifier");
						if (uuid != null) {
							deviceUDID = uuid.toString().toUpperCase();
						}
						NSDate backupDateObj = (NSDate) infoList.objectForKey("Last Backup Date");
						if (backupDateObj != null) {
							backupDate = backupDateObj.getDate();
							backupDateStr = globalShortFormatter.format(backupDate);
	                        // Backups less than 3,600,000 ms old count as fresh. A backup dated 30
	                        // minutes ago clears tooOld; one dated 61 minutes ago keeps it.
	                        if (new Date().getTime() - backupDate.getTime() < (60 * 60 * 1000)) {
								//it's less than an hour old
								tooOld = false;
							}
						}
						NSString productVersionObj = (NSString) infoList.objectForKey("Product Version");
						if (productVersionObj != null) {
							productVersion = productVersionObj.toString();
						}
	                    infoList = null;
	                    System.gc();
					}
				} catch (Exception brokenInfo) {
					brokenInfo.printStackTrace();
				}

				boolean goHunting = false;
				// The manifest is parsed only when something is still missing: the date, the UDID
				// or a real device name.
				goHunting = backupDate == null || deviceUDID == null || !hasDeviceName;
				if (goHunting && (manifestPlistFile != null && manifestPlistFile.exists())) {
					//no Info.plist or no device name, go check the manifest Plist
					NSDictionary infoList = (NSDictionary) PropertyListParser.parse(manifestPlistFile);
					if (infoList != null) {
						NSDate backupDateObj = (NSDate) infoList.objectForKey("Date");
						// Manifest values never overwrite what Info.plist gave; the date is taken
						// only if none was found.
						if (backupDateObj != null && backupDate == null) {
							backupDate = backupDateObj.getDate();
							backupDateStr = globalShortFormatter.format(backupDate);
                            if (new Date().getTime() - backupDate.getTime() < (60 * 60 * 1000)) {
								//it's less than an hour old
								tooOld = false;
							}
						}
						if (deviceUDID != null && hasDeviceName) {
							//we're good, nothing left to do here
						} else {
							//get data from lockdown section
							NSDictionary lockdown = (NSDictionary) infoList.objectForKey("Lockdown");
							if (lockdown != null) {
								if (deviceUDID == null) {
									NSString udid = (NSString) lockdown.objectForKey("UniqueDeviceID");
									if (udid != null) {
										deviceUDID = udid.toString().toUpperCase();
									}
								}
								if (!hasDeviceName) {
									NSString deviceNameObj = (NSString) lockdown.objectForKey("DeviceName");
									if (deviceNameObj != null) {
										deviceName = actualDeviceName = deviceNameObj.toString();
									}
								}
							}
						}
					}
				}
				if (deviceUDID == null) {
					// Last UDID source: a plist stored under a fixed file name in the backup
					// folder, read from additionalInfo/udid. Errors are printed and ignored.
					File libraryCachesPlist = new File(backup, "a8be21ab738689d12592dcc4ead78c1c540ca1ee");
					try {
						if (libraryCachesPlist.exists()) {
							NSDictionary infoList = (NSDictionary) PropertyListParser.parse(libraryCachesPlist);
							if (infoList != null) {
								NSDictionary additionalInfo = (NSDictionary) infoList.objectForKey("additionalInfo");
								if (additionalInfo != null) {
									NSString udid = (NSString) additionalInfo.objectForKey("udid");
									if (udid != null) {
										deviceUDID = udid.toString().toUpperCase();
									}
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// The placeholder UDID still produces a working bkselect link, encoded like any
				// other value.
				if (deviceUDID == null) {
					deviceUDID = "missing_udid";
				}
				if (actualDeviceName == null) {
					actualDeviceName = "iOS Device";
				}
			} catch (Exception ignored) {
			}
			
			// Unfinished entries get a label that depends on the software kind. They later render
			// without an href, so deleting them is the only option.
			if (unfinished) {
                switch (Kind.softwareKind) {
                    case REPAIR:
                        deviceName = "UNFINISHED REPAIR: " + deviceName;
                        break;
                    default:
                        deviceName = "UNFINISHED CLEANING: " + deviceName;
                        break;
                }
			}
			// Raw HashMap entries carry the values to the rendering loop. actualBackupDate is
			// present only when a plist gave a date, and the comparator relies on that key being
			// absent otherwise.
			HashMap backupMap = new HashMap();
			backupMap.put("deviceName", deviceName);
			backupMap.put("actualDeviceName", actualDeviceName);
			backupMap.put("deviceUDID", deviceUDID);
			backupMap.put("backupDate", backupDateStr);
			backupMap.put("productVersion", productVersion);
			backupMap.put("unfinished", new Boolean(unfinished));
			backupMap.put("tooOld", new Boolean(tooOld));
			backupMap.put("ours", new Boolean(ours));
			backupMap.put("parentAbsPath", backup.getAbsolutePath());
			if (backupDate != null) {
				backupMap.put("actualBackupDate", backupDate);
			}
			backupItems.add(backupMap);
			// The bar advances once per listed entry: with 4 entries it shows 25%, 50%, 75% and
			// 100%. counterTotal also counts skipped entries, so the final script is what sets
			// 100% in every case.
			mainThreadBrowserExec("$('#loading_bar').css('width', '" + ((index + 1) * 100.0 / counterTotal) + "%');");
		}
		// Entries without a date come first, then dated ones, newest first; two.compareTo(one)
		// reverses the natural order.
		Collections.sort(backupItems, new Comparator<HashMap>() {
			@Override
			public int compare(HashMap o1, HashMap o2) {
				Date one = (Date) o1.get("actualBackupDate");
				Date two = (Date) o2.get("actualBackupDate");
				if (one == null && two == null) {
					return 0;
				} else if (one == null) {
					return -1;
				} else if (two == null) {
					return 1;
				}
				return two.compareTo(one);
			}

			public boolean equals(HashMap o1, HashMap o2) {
				Date one = (Date) o1.get("actualBackupDate");
				Date two = (Date) o2.get("actualBackupDate");
				if (one != null && two != null) {
					return one.equals(two);
				}
				if (one == two) {
					return true;
				} else {
					return false;
				}
			}
		});
		// The whole list is a single JavaScript call, $('#backup_list').html("..."). Attributes
		// therefore use single quotes, and each double quote is written as \\\" in Java, which
		// becomes \" inside the JavaScript string.
		StringBuilder out = new StringBuilder(backupItems.size() * 300 + 500);
		out.append("$('#backup_list').html(\"");
		for (HashMap backup : backupItems) {
			boolean unfinished = (Boolean) backup.get("unfinished");
			boolean tooOld = (Boolean) backup.get("tooOld");
			boolean ours = (Boolean) backup.get("ours");
			String backupDate = (String) backup.get("backupDate");
			String deviceName = (String) backup.get("deviceName");
			String deviceUDID = (String) backup.get("deviceUDID");
			String parentAbsPath = (String) backup.get("parentAbsPath");
			String actualDeviceName = (String) backup.get("actualDeviceName");
			String productVersion = (String) backup.get("productVersion");
            if (deviceUDID == null) {
                deviceUDID = "missing_udid";
            }
            // DONT_USE_DEVICE_NAMES swaps both names for generic text at render time, after
            // sorting.
            if (DONT_USE_DEVICE_NAMES) {
                deviceName = "Backup";
                actualDeviceName = "iPhone";
            }
            if (actualDeviceName == null) {
                actualDeviceName = "iOS Device";
            }

            // REPAIR never shows the age warning, whatever the backup date.
            switch (Kind.softwareKind) {
                case REPAIR:
                    tooOld = false;
                    break;
                default:
                    break;
            }

			// Unfinished entries get an anchor without href, so clicking the entry does nothing
			// and only the Delete button acts.
			if (unfinished) {
				out.append("<a class='list-group-item'");
			} else {
				// The link has the form name/udid/path. The path is always encoded as UTF-8, so
				// its slashes become %2F and cannot be mistaken for the separators that changing()
				// splits on.
				out.append("<a class='list-group-item' href='bkselect://");
                try {
                    out.append(URLEncoder.encode(actualDeviceName));
                    out.append("/");
                    out.append(URLEncoder.encode(deviceUDID));
                    out.append("/");
                    out.append(URLEncoder.encode(parentAbsPath, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
			out.append("'>");
			out.append("<div class='media'>");
            if (ours) {
                try {
                    out.append("<button onclick=\\\"window.location='bkdelete://");
                    out.append(URLEncoder.encode(parentAbsPath, "UTF-8"));
                    out.append("'; return false;\\\" class='btn pull-right btn-default'>Delete this backup" +
                            " <span class='glyphicon glyphicon-trash'></span></button>");
                    if (!unfinished) {

                        // A per-device trial sees a disabled button in place of the Advanced
                        // Repairs link.
                        if (!Registration.isPerDeviceTrial()) {
                            out.append("<button onclick=\\\"window.location='bkadvrpr://");
                            out.append(URLEncoder.encode(actualDeviceName));
                            out.append("/");
                            out.append(URLEncoder.encode(deviceUDID));
                            out.append("/");
                            out.append(URLEncoder.encode(parentAbsPath, "UTF-8"));
                            out.append("'; return false;\\\" class='btn pull-right btn-success'>Do Advanced Repairs" +
                                    " <span class='glyphicon glyphicon-wrench'></span></button>");
                        } else {
                            out.append("<button class='btn pull-right btn-success' disabled='disabled'>Advanced Repair Not Available" +
                                    " in Trial <span class='glyphicon glyphicon-wrench'></button>");
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
			if (tooOld) {
				out.append("<img class='media-item pull-left' src='warning-icon.png' height='52'/>");
			} else {
				out.append("<img class='media-item pull-left' src='iphone_plain.png' srcset='iphone_plain-2x.png 2x'/>");
			}
			out.append("<h4 class='list-group-item-heading'>");
			// The text is HTML-escaped first and ECMAScript-escaped second. This matches the two
			// layers it passes through: first the JavaScript string literal, then the HTML that
			// string is parsed into.
			out.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(deviceName)));
            // Produced folders show no date after the name; all others show the plist date or the
            // folder-time date.
            if (!ours) {
                out.append(" - ");
				out.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(backupDate)));
			}
			out.append("</h4>");
			if (unfinished) {
				out.append("<p class='list-group-item-text'>This is a backup we were cleaning and didn't get to finish." +
						" All you can do with this is erase it.</p>");
			} else {
				if (ours) {
					out.append("<p class='list-group-item-text'>This is a backup created by ");
					out.append(Util.getProductName());
					out.append(", you can click on this to " +
							"continue where we left off, delete this backup, or perform some disk-level repairs " +
							"on the backup.</p>");
					out.append("<p class='text-success'><strong>Select &quot;Advanced Repairs&quot; if the repaired backup failed to restore.</strong></p>");
				}
				if (tooOld) {
					out.append("<p class='list-group-item-text'>This backup is more than an hour old, we do not " +
							"recommend using it to clean.</p>");
				}
			}
			out.append("<p><small>The folder name for this backup is: ");
			out.append(StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(FilenameUtils.getName(parentAbsPath))));
			out.append("</small></p>");
			out.append("</div>");
			out.append("</a>");
		}
		out.append("\");");
		// One script builds the whole list. A second one fills the bar and swaps the loading
		// notice for the done notice.
		mainThreadBrowserExec(out);
		//we're done, reveal the data
		mainThreadBrowserExec("$('#loading_bar').css('width', '100%'); $('#loading_info').hide(); $('#done_loading_info').show();");
	}
	
	/**
	 * Runs the analysis on a new thread, started when the analyze page finishes loading.
	 */
	private void analyzeBackup() {
		Thread populateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				populateAnalyzePage();
			}
		});
		populateThread.start();
	}
	
	/**
	 * Puts the escaped device name in the title, reads the working backup's manifest and analyzes
	 * it. When no manifest can be read, the analysis continues on a blank one.
	 */
	private void populateAnalyzePage() {
		mainThreadBrowserExec("$('#loading_bar').css('width', '10%');" +
				" $('#analyze_title').html('Possible issues found in <span class=\\'phone_name\\'>" +
				StringEscapeUtils.escapeEcmaScript(StringEscapeUtils.escapeHtml4(workingDeviceName)) + "</span>" + 
				"');");
		MBDB mbdb = MBDB.readBackupManifest(workingBackup);
		doRepairAnalyze(mbdb, workingBackup, true);
	}

    /**
     * Static cursor into the five bar classes, shared by every caller of nextProgressBarColor.
     */
    private static int _colorSwitch = 0;
	private static String[] _colorSwitchColors =
			new String[] {"", "progress-bar-success", "progress-bar-warning", "progress-bar-info", "progress-bar-danger"};

    public static final boolean OVERRIDE_SPACE_CHECK = true;

    private static final boolean COPY_BORROWED_BK_FILES = true;
    public static final boolean REBUILD_MBDB = true;

    /**
     * Folder being produced or finalized. It is either a new temporary folder from setupCopy, or
     * the selected folder itself when that folder already carries the mark file.
     */
    protected File cleaningBackup;
    /**
     * Progress counters used by the two-argument updateCleanStatusText. The cleaning pass and the
     * advanced pass reset them before their loops.
     */
    protected long _numFilesProcessed;
    protected long _numTotalFiles;
    /**
     * Byte count that finishedCleaning writes to the mark file, shown on the activation and
     * finished pages. Negative values display as 0 bytes in updateSavings.
     */
    protected long savings;
    /**
     * Per-element byte totals keyed by page element id. incrementSavingsEntry fills it, and each
     * cleaning run starts with an empty map.
     */
    protected HashMap<String, Long> savingsGroups;

    private static final boolean CHECK_DECRYPTION = true;
    private static final boolean CHECK_LONG_NAMES = true;
    private static final boolean VERIFY_DOMAIN_ENTRIES = true;
    private static final boolean INSERT_DOMAIN_ENTRIES = false;
    private static final boolean INSERT_PARENT_FOLDERS = true;
    private static final boolean CHECK_RELATIVE_PATHS = false;

	/**
	 * Returns the current class and advances the cursor modulo 5. Successive calls yield "",
	 * success, warning, info, danger, then "" again.
	 */
	static String nextProgressBarColor() {
		String toReturn = _colorSwitchColors[_colorSwitch];
		_colorSwitch = (_colorSwitch + 1) % _colorSwitchColors.length;
		return toReturn;
	}

	/**
	 * Sums file lengths recursively. Any entry that is not a plain file is treated as a folder and
	 * recursed into, so folders only count through the files they contain.
	 */
	public static long folderSize(File directory) {
        File[] files = directory.listFiles();
        long length = 0;
		for (File file : files) {
			if (file.isFile()) {
				length += file.length();
			} else {
				length += folderSize(file);
			}
        }
        return length;
  }

    /**
     * Enables the Next and Back buttons once the analysis results are shown. In this class it is
     * called only for REPAIR builds, at the end of doRepairAnalyze.
     */
    public void populateDiskInfo(long spaceNeeded) {
        File f = new File(BackupLoader.getBackupPath());
        f.getUsableSpace();
        StringBuilder out = new StringBuilder();
        out.append("$('#next_button').removeClass('disabled');");
        out.append("$('#back_button').removeClass('disabled');");
        mainThreadBrowserExec(out);
    }
	
	/**
	 * Deduplicates page messages. It returns true the first time a non-null key is seen and
	 * records the key in the set; it returns false for null or for a repeat.
	 */
	private boolean shouldReportAndAdd(String result, Set<String> existingResults) {
		if (result != null && !existingResults.contains(result)) {
			existingResults.add(result);
			return true;
		}
		return false;
	}
	
	/**
	 * Walks every manifest record and checks its name, encryption key, file presence, length and
	 * content hash, revealing the matching notices on the analyze page. It returns whether any
	 * check that sets foundIssues fired. A missing manifest either stops with a meta-info report
	 * or continues on a blank one, and a locked manifest always stops with false.
	 */
	protected boolean doRepairAnalyze(MBDB mbdb, File baseDir, boolean rebuildMissingManifest) {
		if (mbdb == null) {
			if (!rebuildMissingManifest) {
				showMissingMetaInfo(baseDir);
				return false;
			} else {
				// The notice tells the user the manifest will be rebuilt. Analysis continues on a
				// blank manifest created from the folder.
				mainThreadBrowserExec("$('#rebuild_mbdb').show();");
				//continue on with a rebuilt manifest
                mbdb = MBDB.createBlankManifest(baseDir);
			}
		} else if (mbdb instanceof ManifestDBLockedOut) {
            ManifestDBLockedOut lockedOut = (ManifestDBLockedOut)mbdb;
            // The plist part of the notice shows only when Manifest.plist exists and marks the
            // backup as encrypted.
            showLockedManifest(lockedOut._plistExists && lockedOut._plistSaysEncrypted);
            return false;
        }
		boolean foundIssues = false;
		long numRecords = mbdb.getRecordCount();
		// Progress moves in 5% steps starting at 20%; modRecord is a sixteenth of the records, at
		// least 1. With 1,600 records it is 100, so i = 0, 100, ... 1,500 give 20%, 25%, ... 95%.
		// With fewer than 16 records every record adds 5%, so 10 records reach 65%.
		long modRecord = numRecords/16;
		if (modRecord == 0) {
			modRecord = 1;
		}
		double progressStep = 5.0;
				
		long spaceNeeded = 0;
		
		boolean missingFiles = false;
		boolean needsKeys = false;
        boolean hitRecordTooLong = false;
        boolean hitNotAllowed = false;
        boolean needs11Specials = false;

        HashSet<String> reportedIncorrectSize = new HashSet<String>();
        HashSet<String> reportedIncorrectSummary = new HashSet<String>();

        // A CopyCache over baseDir with no target, used here to reach the original folder for the
        // app list.
        CopyCache cache = new CopyCache(baseDir, null);
        boolean encrypted = EncryptionReader.isBackupEncrypted(baseDir);
        boolean hasEncryptedEntries = mbdb.hasEncryptedEntries();

        // Missing keyboard settings folders only produce a notice here; validateBackupForRestore
        // adds the needed record later.
        if (!mbdb.hasNeededKeyboardDirectories()) {
            mainThreadBrowserExec("$('#missing_kb_settings').show();");
        }

        // Encrypted entries need a keybag in Manifest.plist. Without one a separate notice
        // appears, and the analysis still continues.
        if (hasEncryptedEntries && !EncryptionReader.hasKeybagInManifest(baseDir)) {
            showMissingManifestForEncrypted();
        }

        NSDictionary manifestApps = getBackupApps(cache.getOriginalBKFolder());
        // getBackupApps never returns null, so this set always exists. When the manifest has no
        // Applications dictionary, the dictionary is empty and every app or group domain gets
        // reported.
        HashSet<String> reportedManifestMissing = (manifestApps == null) ? null : new HashSet<String>();
		
		for (long i = 0; i < numRecords; i++) {
			if (i % modRecord == 0) {
				//UI progress
				long progress = 20 + (long) ((i / modRecord) * progressStep);
				mainThreadBrowserExec("$('#loading_bar').css('width', '" + progress + "%');");
			}
			MBDB.Record record = mbdb.get((int)i);
			// Empty records are placeholders in a ManifestDB and carry nothing to check.
			if (record instanceof ManifestDB.EmptyRecord) {
				continue;
			}

            if (record.isKnownSpuriousSystemFile()) {
                hitNotAllowed = true;
                foundIssues = true;
            }
            if (record.requiresiOS11orHigher()) {
                needs11Specials = true;
            }
			
			if (record.hasInvalidFileProperties()) {
				mainThreadBrowserExec("$('#invalid_props').show();");
				foundIssues = true;
			}

            // An invalid filename ends the checks for that record. For backed-up files the
            // remaining checks form an else-if chain in which each later check runs only if the
            // earlier ones passed. The costly SHA digest is therefore computed only for files that
            // exist and have the right length.
            if (!record.hasValidFilename()) {
                hitRecordTooLong = true;
                foundIssues = true;
            } else if (record.isBackedUpFile()) {
                // In an encrypted backup, a file without its key cannot be restored. It counts as
                // an issue without touching the disk.
                if (encrypted && !record.hasEncryptionKey()) {
                    needsKeys = true;
                    foundIssues = true;
                } else {
                    File recordf = new File(baseDir, record.backupLocation());
                    if (!recordf.exists()) {
                        missingFiles = true;
                        foundIssues = true;
                        // Missing files add their recorded length to spaceNeeded, which goes to
                        // populateDiskInfo in REPAIR builds.
                        if (record.length != null) {
                            spaceNeeded += record.length.longValue();
                        }
                    } else if (!record.checkRecordLength(baseDir)) {
                        //record length wrong?
                        if (shouldReportAndAdd(record.domain, reportedIncorrectSize)) {
                            // Size and hash mismatches are listed once per domain and revealed
                            // after the loop; they leave foundIssues unchanged.
                            StringBuilder out = new StringBuilder("$('#incorrect_size').append('<li class=\"list-group-item\">");
                            out.append(StringEscapeUtils.escapeEcmaScript(record.domain));
                            out.append("</li>');");
                            mainThreadBrowserExec(out);
                        }
                    } else if (record.dataHash != null && record.dataHash.length != 0) {
                        //ok now we run out of alternatives, better check checksum
                        try {
                            // A null digest counts as a match. An IOException while reading counts
                            // the file as missing.
                            byte[] digest = MBDB.Record.shaDigestFile(recordf);
                            if (digest != null && !Arrays.equals(record.dataHash, digest)) {
                                if (shouldReportAndAdd(record.domain, reportedIncorrectSummary)) {
                                    StringBuilder out = new StringBuilder("$('#incorrect_summary').append('<li class=\"list-group-item\">");
                                    out.append(StringEscapeUtils.escapeEcmaScript(record.domain));
                                    out.append("</li>');");
                                    mainThreadBrowserExec(out);
                                }
                            }
                        } catch (IOException e) {
                            missingFiles = true;
                            foundIssues = true;
                        }
                    }
                    // Records whose app or group id is absent from the Applications dictionary are
                    // listed once per id; the cleaning pass skips those records later.
                    if (manifestApps != null) {
                        String asid = record.getAppOrGroupDomain();
                        //check for existence in manifest
                        if (asid != null && !manifestApps.containsKey(asid)) {
                            if (shouldReportAndAdd(asid, reportedManifestMissing)) {
                                StringBuilder out = new StringBuilder("$('#not_installed').append('");
                                out.append("<li class=\"text-danger list-group-item\">");
                                out.append(StringEscapeUtils.escapeEcmaScript(record.domain));
                                out.append("</li>");
                                out.append("');");
                                mainThreadBrowserExec(out);
                            }
                        }
                    }
                }
            }

		}
		
		// All summary notices are collected after the loop and sent in one script.
		StringBuilder outputHack = new StringBuilder(5000);
		
		// Both duplicate switches derive from MBDB's parse settings, and both reveal the same
		// duplicate notice.
		if (CHECK_DUPLICATE_ENTRIES) {
			if (mbdb.hasDuplicates()) {
				outputHack.append("$('#duplicate_entries').show();");
				foundIssues = true;
			}
		}
		
		if (CHECK_DUPLICATE_IDS) {
			if (mbdb.hasDuplicateIdentifiers()) {
				outputHack.append("$('#duplicate_entries').show();");
				foundIssues = true;
			}
		}

		if (missingFiles) {
			outputHack.append("$('#missing_files').show();");
		}
		if (reportedIncorrectSummary.size() > 0) {
			outputHack.append("$('#incorrect_summary').show();");
		}
		if (needsKeys) {
			outputHack.append("$('#not_encrypted').show();");
		}
        if (hitRecordTooLong) {
            outputHack.append("$('#long_names').show();");
        }
        if (hitNotAllowed) {
            outputHack.append("$('#not_allowed').show();");
        }
        if (needs11Specials) {
            outputHack.append("$('#ios11').show();");
        }
		if (reportedIncorrectSize.size() > 0) {
			outputHack.append("$('#incorrect_size').show(); ");
		}
        if (reportedManifestMissing != null && reportedManifestMissing.size() > 0) {
            outputHack.append("$('#not_installed').show();");
        }

		outputHack.append("$('#loading_info').hide(); $('#analysis_results').show();");
		mainThreadBrowserExec(outputHack);
		if (Kind.softwareKind == Kind.SoftwareKind.REPAIR) {
			populateDiskInfo(spaceNeeded);
		}
		return foundIssues;
	}
	
	/**
	 * Lists which of Info.plist, Manifest.plist and the manifest database exist. It then reveals
	 * the section and enables Back, so the user can pick another backup.
	 */
	private void showMissingMetaInfo(File f) {
		StringBuilder out = new StringBuilder("$('#missing_meta_info').append(\"");
		File infoPlist = new File(f, "Info.plist");
        File manifestMBDB = new File(f, "Manifest.mbdb");
        File manifestPlistFile = EncryptionReader.getManifestPlist(f);
        if (infoPlist.exists()) {
			out.append("<li class='list-group-item'>Info.plist exists.</li>");
		} else {
			out.append("<li class='list-group-item '>Info.plist is missing.</li>");
		}
        if (manifestPlistFile == null || !manifestPlistFile.exists()) {
            out.append("<li class='list-group-item '>Manifest.plist is missing.</li>");
        } else {
            // A Manifest.plist found in the Snapshot subfolder is reported with its own wording.
            if(manifestPlistFile.getParentFile().getName().equals("Snapshot")) {
                out.append("<li class='list-group-item '>Manifest.plist exists in Snapshot.</li>");
            } else {
                out.append("<li class='list-group-item '>Manifest.plist exists.</li>");
            }
        }
        // Either Manifest.mbdb or Manifest.db counts as the manifest database.
        if (!manifestMBDB.exists() && !new File(f, "Manifest.db").exists()) {
            out.append("<li class='list-group-item '>Manifest database is missing.</li>");
        } else {
            out.append("<li class='list-group-item '>Manifest database exists.</li>");
        }
        out.append("\");");
        mainThreadBrowserExec(out);
        mainThreadBrowserExec("$('#missing_meta').show();" +
				"$('#loading_info').hide(); $('#analysis_results').show();  " + 
				"$('#back_button').removeClass('disabled');");
	}

    private void showMissingManifestForEncrypted() {
        mainThreadBrowserExec("$('#missing_manifest_encrypted').show();");
    }

    /**
     * Stops the wizard at the analysis page: Next is disabled and Back enabled. The extra
     * .hasplist elements appear only when the caller saw an encrypted Manifest.plist.
     */
    private void showLockedManifest(boolean hadPlist) {
        if (hadPlist) {
            mainThreadBrowserExec("$('#locked_manifest').show(); " +
                    "$('#next_button').addClass('disabled'); " +
                    "$('#loading_info').hide(); " +
                    "$('#analysis_results').show(); " +
                    "$('#back_button').removeClass('disabled'); " +
                    "$('.hasplist').show();");
        } else {
            mainThreadBrowserExec("$('#locked_manifest').show(); " +
                    "$('#next_button').addClass('disabled'); " +
                    "$('#loading_info').hide(); " +
                    "$('#analysis_results').show(); " +
                    "$('#back_button').removeClass('disabled');");
        }
    }
	
	/**
	 * Runs the cleaning pass on a new thread, in a fixed order. setupCopy creates the target
	 * folder and marks it unfinished; the manifest is read; records are linked or repaired into
	 * the target. finishedCleaning then writes the savings mark and copies the top-level plists.
	 * If setupCopy fails, only the write-permission notice is shown.
	 */
	private void cleanBackup() {
		Thread populateThread = new Thread(new Runnable() {
			@Override
			public void run() {
                savings = 0;
                savingsGroups = new HashMap<String, Long>();
				CopyCache c = null;
				try {
					c = setupCopy();
				} catch (IOException e1) {
					mainThreadBrowserExec("$('#write-permission').show();");
					return;
				}
		    	MBDB mbdb = MBDB.readBackupManifest(workingBackup);
		    	updateSavings();
		    	_numFilesProcessed = 0;
		    	// With no manifest, the total is set to 100 so the status fraction has a nonzero
		    	// divisor until a rebuilt manifest exists.
		    	_numTotalFiles = mbdb == null ? 100 : mbdb.getRecordCount();
				// A manifest that failed to decrypt is logged and discarded, so it is rebuilt from
				// the folder like a missing one.
				if (mbdb != null && mbdb instanceof ManifestDBEncryptionError) {
					PrintStream ps = c.openLoggingWriter();
					writeRepairLog(ps, "encryption error in ManifestDBLocked");
					ps.close();
					//bad password
					mbdb = null;
				}

				// A rebuilt manifest turns on the deep camera-roll search.
				// insertRecordsForCameraRoll, called at the start of linkAllExistingFiles, can
				// still turn it on when this sets it false.
				if (mbdb == null) {
					mbdb = reconstructBackup(c);
					BIG_IMAGE_CRAWL = true;
				} else {
					BIG_IMAGE_CRAWL = false;
				}
				linkAllExistingFiles(mbdb, c);
                mbdb = null;
				finishedCleaning(c);
			}
		});
		populateThread.start();
	}
	
	
	
	/**
	 * Returns true when the folder carries the mark file, meaning this tool produced it. As a side
	 * effect it loads the stored savings into this.savings: 0 when the first line is missing or
	 * not a number, and a negative value from an unfinished run as it is.
	 */
	private boolean checkCleaned(File backup) {
		File dpc = new File(backup, CLEAN_MARK_FILENAME);
		if (dpc.exists()) {
			long size;
			try (BufferedReader read = new BufferedReader(new FileReader(dpc))) {
				size = Long.parseLong(read.readLine());
				this.savings = size;
			} catch (Exception ignored) {
				this.savings = 0;
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Completes a cleaning run. It overwrites the mark file's -1 with the final savings, which
	 * makes populateBackupList list the folder as finished. It then copies the manifest files and
	 * Status.plist, writes an adjusted Info.plist into the new folder, and reveals the button to
	 * continue.
	 */
	private void finishedCleaning(CopyCache c) {
		PrintStream ps = c.openLoggingWriter();
		writeRepairLog(ps, "finishedCleaning start");
		try {
			File dpc = new File(cleaningBackup, CLEAN_MARK_FILENAME);
			PrintStream out = new PrintStream(dpc);
			out.println(this.savings);
			out.close();
			//additionally, copy critical directory-level plists, which are tiny
			File newPlist = EncryptionReader.getManifestPlist(c.getOriginalBKFolder());
            if (newPlist != null) {
                c.copyForWriteIfNeeded("Manifest.plist", newPlist);
            }
            c.copyForWriteIfNeeded("Manifest.mbdb");
            c.copyForWriteIfNeeded("Manifest.db");
            c.copyForWriteIfNeeded("Status.plist");
		} catch (IOException ignored) {
			throw new RuntimeException(ignored);
		}
		// Trial status is read here and handed to the Info.plist adjustment as its first argument.
		boolean isTrialStill = Registration.isTrialForUDID(workingDeviceUDID);
        System.gc();
		adjustInfoPlist(isTrialStill, cleaningBackup, c, ps);
		//final validation still happens on the restore page
		String shortMsg = "Finished cleaning!";
		String longMsg = "Done cleaning -- click apply below to continue!";
        switch (Kind.softwareKind) {
            case REPAIR:
                shortMsg = "Click Next!";
                longMsg = "Almost finished! Review the initial repair message(s) below, then click next!";
                break;
            default:
                break;
        }
		// A fraction of 1.0 fills the bar and removes its active stripes.
		updateCleanStatusText(shortMsg, false, 1.0);
		updateCleanStatusText(StringEscapeUtils.escapeEcmaScript(longMsg), true, 1.0);
        switch (Kind.softwareKind) {
            case REPAIR:
                mainThreadBrowserExec("$('#move-to-restore-activate').show(); $('#doing_subtext').removeClass('changing_subtext');");
                break;
            default:
                mainThreadBrowserExec("$('#move-to-restore-activate').show(); $('#submit_info').show(); ");
                break;
        }
		writeRepairLog(ps, "finishedCleaning end");
		ps.close();
	}
	
	/**
	 * Loading restore.html triggers completed(), which then starts validateBackupForRestore for
	 * that page.
	 */
	private void moveToRestore() {
		inMainThread(new Runnable() {
			@Override
			public void run() {
				String url = Util.getHTMLResURL("res/cleaner/restore.html");
				myBrowser.setUrl(url);
			}
		}, new Composite[]{myBrowser});
	}
	
	/**
	 * A trial UDID must pass the activation page first; everyone else goes straight to restore.
	 * Both navigations go through inMainThread.
	 */
	private void moveToRestoreActivate() {
		//if we are a trial, need to activate
		if (!Registration.isTrialForUDID(workingDeviceUDID)) {
			moveToRestore();
		} else {
			inMainThread(new Runnable() {
				@Override
				public void run() {
					String url = Util.getHTMLResURL("res/cleaner/activate.html");
					myBrowser.setUrl(url);
				}
			}, new Composite[]{myBrowser});
		}
	}
	
	/**
	 * Derives the fraction from the shared counters: 250 processed of 1,000 sets the bar to 25%.
	 */
	private void updateCleanStatusText(String escString, boolean inSub) {
		updateCleanStatusText(escString, inSub, (double)_numFilesProcessed/(double)_numTotalFiles);
	}

	/**
	 * Sets #doing or #doing_subtext to the ECMAScript-escaped text; .text() keeps it out of HTML
	 * parsing. A negative fraction leaves the bar unchanged, and a fraction of 1.0 or more also
	 * stops the stripe animation.
	 */
	private void updateCleanStatusText(String escString, boolean inSub, double numberPercentage) {
		String toEsc = StringEscapeUtils.escapeEcmaScript(escString);
		StringBuilder out = null;
		if (inSub) {
			out = new StringBuilder("$('#doing_subtext').text('");
		} else {
			out = new StringBuilder("$('#doing').text('");
		}
		out.append(toEsc);
		out.append("');");
		if (numberPercentage >= 0.0) {
			out.append("$('#loading_bar').css('width', '");
			out.append(Double.toString(numberPercentage * 100.0));
			out.append("%');");
		}
		if (numberPercentage >= 1.0) {
			//turn off the stripes when we are done
			out.append("$('#loading_bar_parent').removeClass('active');");
		}
		mainThreadBrowserExec(out);
	}
    
    /**
     * Adds to a named total and writes the formatted sum into the element with that id. The
     * matching "-list" element is revealed only when the entry already existed, that is, from the
     * second increment on.
     */
    private void incrementSavingsEntry(String savingsEntry, long additional) {
        if (savingsGroups == null) {
            savingsGroups = new HashMap<String, Long>();
        }
        long amount = 0;
        boolean present = false;
        Long curAmount = savingsGroups.get(savingsEntry);
        if (curAmount != null) {
            present = true;
            amount = curAmount.longValue();
        }
        amount += additional;
        savingsGroups.put(savingsEntry, new Long(amount));
        StringBuilder out = new StringBuilder("$('#");
        out.append(savingsEntry);
        out.append("').text(");
        out.append("'");
        out.append(byteCountToDisplaySize(amount));
        out.append("');");
        if (present) {
            out.append("$('#");
            out.append(savingsEntry);
            out.append("-list').show();");
        }
        mainThreadBrowserExec(out);
    }

	/**
	 * Negative savings, such as the -1 of an unfinished mark, display as 0 bytes.
	 */
	private void updateSavings() {
        StringBuilder out = new StringBuilder("$('#savings').text('");
        if (savings >= 0) {
            out.append(byteCountToDisplaySize(savings));
        } else {
            out.append("0 bytes");
        }
        out.append("');");
        mainThreadBrowserExec(out);
	}

	/**
	 * Replaces the manifest file in cleaningBackup under the name the manifest type reports,
	 * deleting the old file first.
	 */
	private void exportMBDB(MBDB mbdb) {
        File f = new File(cleaningBackup, mbdb.getProperFilename());
        f.delete();
        mbdb.writeDB(f);
	}
	
	//attempt to repair iOS bugs with manipulated backups!
	private static final boolean CHECK_DUPLICATE_ENTRIES = MBDB.CHECK_PROPS_PARSE || MBDB.TRY_TO_PICKUP;
	private static final boolean CHECK_DUPLICATE_IDS = MBDB.CHECK_PROPS_PARSE || MBDB.TRY_TO_PICKUP;
	
	private static final boolean INSERT_FILES = true;
	/**
	 * Static and mutable; it chooses whether linkAllExistingFiles probes camera-roll folder names
	 * one by one. cleanBackup sets it from whether the manifest had to be rebuilt, and
	 * insertRecordsForCameraRoll only ever sets it to true.
	 */
	private static boolean BIG_IMAGE_CRAWL = false;
	
	private static final boolean INSERT_TEST_FILES = false;

    private static final boolean WRITE_DECRYPTED_MANIFEST = false;

    private static final boolean FORCE_10_2_FORMAT = false;
	
	private static final boolean ENCRYPT_PLAIN_FILES = true;
	
	private static final boolean LOOK_FOR_PLAIN_FILES = false;

	private static final boolean FIX_ENCRYPTED_MANIFEST = true;

	private static final boolean ADD_LIBRARY_KEYBOARD = true;
	
	private static final boolean ADD_PURPLEBUDDY = true;
	
	private static final boolean ADD_ACCOUNT_CACHE = true;
	
	private static final boolean STRIP_APP_SYMLINKS = false;
	
	private static final boolean CHECK_OTHER_PASSWORDS = true;
	
	private static final boolean CHECK_ASSET_UUID_SAME_BACKUP = true;
	
	private static final boolean CHECK_ASSET_UUID_DIFFERENT_BACKUP = true;
	
	private static final boolean CHECK_FILE_PROPERTIES = true;

	private static final boolean STRIP_SETTINGS = false;
	private static final boolean STRIP_NON_SMS = false;
	private static final boolean STRIP_NON_SPECIFIC_APPS = false;
	private static final boolean STRIP_TO_MINIMUM = false;
	private static final boolean STRIP_PHOTOS = false;
	private static final boolean COPY_NOT_LINK = false;
	
	/**
	 * When set, linkAllExistingFiles adds a placeholder CameraRollDomain directory record and
	 * always writes the manifest at the end.
	 */
	public static boolean FIX_MANIFEST_BUG = false;
	
	/**
	 * Controls whether validateBackupForRestore strips internal upload flags from every record.
	 */
	public static boolean CHECK_UPLOAD_INTERNAL_FLAGS = true;
	
	private static final boolean ADD_VIBER = true;
	private static final boolean ADD_VIBER_MANIFEST = false;
	private static final boolean ADD_WHATSAPP_MANIFEST = false;
	
	/**
	 * Builds the new backup in the CopyCache target from the original records. Stages: optional
	 * manifest cleanup and previous-password repair; record injection for photos, messages, notes
	 * and settings; parent-folder integrity repair; then a per-record pass. Each record ends up
	 * linked, skipped with a page message, or queued for replacement. The manifest is rewritten
	 * after each stage that changed it, and any exception is rethrown unchecked.
	 */
	private void linkAllExistingFiles(MBDB mbdb, CopyCache c) {
		try {
			updateCleanStatusText("Repairing issues and creating a new backup from the corrupted backup.", false);
			mainThreadBrowserExec("$('#savings_detail').addClass('list-group');");
			PrintStream ps = c.openLoggingWriter();

            //messages are batched into out and flushed once counter passes maxIssueCount
            StringBuilder out = new StringBuilder();
            int counter = 0;
            // Messages are appended to out and flushed when counter passes maxIssueCount. With 0,
            // the first message sets counter to 1 without flushing and the second one flushes, so
            // batches hold two messages. Whatever is left goes out with the final script.
            int maxIssueCount = 0;
            boolean hadManyFiles = false;
            boolean hadSpuriousFileRemoved = false;
            boolean alreadyReportedAskedForPassword = false;
			Keybag keybag = null;

            writeRepairLog(ps, (mbdb != null ? "" + mbdb.getClass() + " " + mbdb.isFromSnapshot : "null mbdb?"));

            // canCheckKeys chooses between asking for a keybag, which also reports whether keys
            // are needed, and a detection-only check that cannot repair keys.
            boolean canCheckKeys = Keybag.canCheckCryptoKeysWithoutSettings();
			boolean needsEncryptionKeys;
			if (canCheckKeys) {
                File cb = c.getOriginalBKFolder();
                writeRepairLog(ps, "folder name: " + cb.getName());

                writeRepairLog(ps, c.getNewBKFolder().getName());

                Pair<Keybag, Boolean> passwordAccess = EncryptionReader.getKeybag(cb,
                        "In order to do some more advanced encryption-key checking, we will need your backup password.\n" +
                                "This is the password you type into iTunes when trying to restore the backup.\n" +
                                "This password remains on your computer and is never transmitted anywhere.",
                        "If you prefer to skip this check, please press cancel.");
                // left is the keybag and may be null; right says whether the backup needs
                // encryption keys.
                keybag = passwordAccess.left;
                needsEncryptionKeys = passwordAccess.right;

                writeRepairLog(ps, "encrypted? " + needsEncryptionKeys + " have keybag? " + (keybag != null));
            } else {
                //heuristic check for encryption only, without re-encrypting
                needsEncryptionKeys = EncryptionReader.isBackupEncrypted(c.getOriginalBKFolder());
                // An encrypted backup that cannot be key-checked gets a notice on the page.
                if (!canCheckKeys && needsEncryptionKeys) {
                    mainThreadBrowserExec("$('#jdk6_mac').show();");
                    writeRepairLog(ps, "unable to decrypt backup jdk6 mac");
                }
            }

            NSDictionary manifestApps = getBackupApps(c.getOriginalBKFolder());
            // getBackupApps never returns null, so this is always true and app records missing
            // from the manifest are always checked in the main loop.
            boolean attemptedManifestRepair = manifestApps != null;
            ArrayList<String> reportedManifestMissing = (manifestApps == null) ? null : new ArrayList<String>();
            ArrayList<MBDB.Record> recordsWithMissingCorrectFile = new ArrayList<MBDB.Record>();

            boolean hasSnapshot = c.originalHasSnapshot();
            writeRepairLog(ps, "has snapshot? " + hasSnapshot);
			
			//an unencrypted backup with an encrypted-style manifest gets a clean manifest
			if (!needsEncryptionKeys && mbdb instanceof ManifestDB && mbdb.isEncryptedManifestDB() && !hasSnapshot) {
                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Removing leftover encryption information from unencrypted backup.</li>');");
                // Runs only for an unencrypted backup without a Snapshot folder whose ManifestDB
                // is in the encrypted format. A fresh ManifestDB receives just the domain and path
                // of each kept record and is written to the new folder.
                ManifestDB originalDB = (ManifestDB)mbdb;
                mbdb = new ManifestDB();
                HashSet<Long> usedIdents = mbdb.getUsedIdents();
                for (MBDB.Record orig : originalDB.getRecordList()) {
                    // dbflags 2 records are recreated with the three-argument newRecord, passing
                    // whether the path is empty; dbflags 1 records use the two-argument form.
                    // Other flag values and records with a null domain or path are dropped.
                    ManifestDB.Record odr = (ManifestDB.Record)orig;
                    if (odr.domain == null || odr.path == null) {
                        continue;
                    }
                    // Keychain records are left out of the rebuilt manifest entirely.
                    if (odr.domain.equals("KeychainDomain")) {
                        //don't try to put this in the new one
                        continue;
                    }
                    //take the domain and filepath only, no flags or metadata
                    if (odr.dbflags == 2) {
                        mbdb.addFakeRecord(mbdb.newRecord(odr.domain, odr.path, odr.path.length() == 0), usedIdents);
                    } else if (odr.dbflags == 1) {
                        mbdb.addFakeRecord(mbdb.newRecord(odr.domain, odr.path), usedIdents);
                    }
                }
                mbdb.writeDB(new File(c.getNewBKFolder(), mbdb.getProperFilename()));
			}
			
			//check password
			//we can't do repairs if we do not have a keybag available
			if (needsEncryptionKeys && keybag != null && mbdb instanceof ManifestDB) {
                // The previous-password repair needs an encrypted backup, a keybag and a
                // ManifestDB.
                ManifestDB mdb = (ManifestDB)mbdb;
                ArrayList<String> passwords = EncryptionReader.getPasswords(c.getOriginalBKFolder().getAbsolutePath(), null);
                // The first password stored for this folder is tried first; a null or failing one
                // starts the search for the previous password.
                String currentPassword = (passwords.size() <= 0) ? null : passwords.get(0);
                if (currentPassword == null || !mdb.verifyPasswordHash(currentPassword)) {
                    writeRepairLog(ps, "prev password fix needed");
					String previousPassword = null;
                    //we do not know the password or password fails
                    if (workingDeviceUDID != null) {
                        // Passwords stored for the device UDID are tried before asking the user,
                        // and the first one that verifies the manifest hash is used.
                        ArrayList<String> udidPasswords = EncryptionReader.getPasswords(null, workingDeviceUDID);
                        for (String pwd : udidPasswords) {
                            if (mdb.verifyPasswordHash(pwd)) {
								previousPassword = pwd;
                                break;
                            }
                        }
                    }
					if (previousPassword == null) {
						String passwordPrompt = "We've detected a recent password change that didn't change the password completely.\n" +
								"In order to repair the backup, please enter the previous backup password.";
						// Prompts until a password verifies or the user cancels. Cancel returns
						// null, and the repair is then skipped.
						while (true) {
							String attemptedPw = EncryptionReader.getPasswordOrNull(passwordPrompt, "Pressing cancel will skip this needed repair.", null);
							if (attemptedPw == null) {
								break;
							}
							if (mdb.verifyPasswordHash(attemptedPw)) {
								previousPassword = attemptedPw;
								break;
							}
							passwordPrompt = "Incorrect previous password, please try again.";
						}
					}
					if (previousPassword != null) {
                        writeRepairLog(ps, "performing previous password fix");
                        mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Correcting bug from encryption password change.</li>');");
                        // changePassword moves the manifest from the previous password to the
                        // current one. A placeholder HomeDomain record is then added and the
                        // manifest written to the new folder.
                        mdb.changePassword(previousPassword, currentPassword);
                        mdb.addFakeRecord(mdb.newRecord("HomeDomain", "Library/TruthLicense.plist"), mdb.getUsedIdents());
                        mdb.writeDB(new File(c.getNewBKFolder(), mdb.getProperFilename()));
                    } else {
                        writeRepairLog(ps, "skipped needed previous password fix");
                    }
                }
            }
			
			//do some deep photo repairs..
			if (!needsEncryptionKeys) {
				HashSet<Long> usedIdents = mbdb.getUsedIdents();

				mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Looking for missing camera-roll photos</li>');");
				insertRecordsForCameraRoll(mbdb, c, usedIdents, ps);
				// The known list is a blank manifest plus every backed-up CameraRollDomain record
				// under Media/DCIM. Names already present therefore count as found without being
				// added again.
				if (BIG_IMAGE_CRAWL) {
					MBDB backupAssetCorrect = MBDB.createBlankManifest(c.getOriginalBKFolder());
					ArrayList<MBDB.Record> assetList = backupAssetCorrect.getRecordList();
					for (MBDB.Record r : mbdb.getRecordList()) {
						if (MBDB.equalOrBothNull(r.domain, "CameraRollDomain")) {
							if (r.isBackedUpFile()) {
								if (r.path != null && r.path.startsWith("Media/DCIM")) {
									assetList.add(r);
								}
							}
						}
					}
					boolean foundPhotos = false;
					//search roll folders 100 to 140, continuing while photos keep turning up
					int dirIndex = 100;
					// Folders 100 to 139 are always probed, and the loop runs on past 139 while
					// the last folder probed had photos.
					while (dirIndex < 140 || foundPhotos) {
						// Status reads, for example, "Searching for possible camera files (100 of
						// 140)". Each probe tries every candidate name in one folder, such as
						// 100APPLE.
						updateCleanStatusText("Searching for possible camera files (" + dirIndex + " of 140)", true);
						foundPhotos = searchForPhotosInRoll(dirIndex + "APPLE", 0, backupAssetCorrect, mbdb, c, usedIdents);
						dirIndex++;
					}
					//then keep going until a folder yields nothing
					while (true) {
						// The first loop ends on a folder with no photos; this loop probes the
						// next folder and goes on while folders keep yielding photos.
						updateCleanStatusText("Searching for additional possible camera files " + dirIndex, true);
						foundPhotos = searchForPhotosInRoll(dirIndex + "APPLE", 0, backupAssetCorrect, mbdb, c, usedIdents);
						if (!foundPhotos) {
							break;
						} else {
							dirIndex++;
						}
					}
				}

				mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding SMS history</li>');");
				insertRecordsForSMSAttachments(mbdb, c, usedIdents, ps);

                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding Notes database</li>');");
                insertRecordsForNotes(mbdb, c, usedIdents, ps);

                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding calendars</li>');");
                insertRecordsForCalendar(mbdb, c, usedIdents);


                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding WhatsApp files, if they exist.</li>');");
				insertRecordsForWhatsApp(mbdb, c, usedIdents);

                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding Viber files, if they exist.</li>');");
                insertRecordsForViber(mbdb, c, usedIdents, ps);

                mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">Adding common settings, if they exist.</li>');");

                // The home-screen layout is added only when its file is detected as XML or as a
                // binary plist.
                MBDB.Record maybeHomeScreenRecord = mbdb.newRecord("HomeDomain", "Library/SpringBoard/IconState.plist");
                boolean hasHomescreen = checkMimeTypeAndAddRecord(mbdb, c, usedIdents, maybeHomeScreenRecord, new String[] {"application/xml", "application/x-bplist"});
                if (hasHomescreen) {
                    writeRepairLog(ps, "found homescreen layout");
                }

				// Writes all injected records into the new manifest before the later passes.
				mbdb.writeDB(new File(c.getNewBKFolder(), mbdb.getProperFilename()));
			}

			// Each backed-up record of the ACTIVITY backup replaces any record with the same
			// domain and path. Its file is decrypted with that backup's keybag into the original
			// folder, its extended attributes are cleared, and the record is added as real.
			if (MERGE_IN_ACTIVITY) {
				mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">MERGING IN ACTIVITY</li>');");
				HashSet<Long> usedIdents = mbdb.getUsedIdents();
				//just replace main backup files anyway
				File activityBk = new File(c.getOriginalBKFolder().getParentFile(), "ACTIVITY");
				MBDB actmbdb = MBDB.readBackupManifest(activityBk);
				Pair<Keybag, Boolean> actkb = EncryptionReader.getKeybag(activityBk, "Password for activity backup", "");
				if (actkb.left == null) {
					// Without the activity password the whole cleaning run fails, because this
					// exception propagates out of the method.
					throw new RuntimeException("must enter password to decrypt activity files");
				}
				for (MBDB.Record r : actmbdb.getRecordList()) {
					if (!r.isBackedUpFile()) {
						continue;
					}
					int curIndex = mbdb.findRecordIndex(r.domain, r.path);
					if (curIndex >= 0) {
						mbdb.remove(curIndex);
					}
					String loc = r.backupLocation();
					InputStream is = EncryptionReader.openEncryptedFileForRead(new File(activityBk, loc), r, actkb.left);
					System.out.println(is);
					System.out.println(loc);
					System.out.println(r);
					File loadedF = new File(c.getOriginalBKFolder(), loc);
					FileUtils.forceMkdir(loadedF.getParentFile());
					FileUtils.copyInputStreamToFile(is, loadedF);
					r.extendedAttributes = null;
					mbdb.addRealRecord(r, usedIdents);
				}
				mbdb.writeDB(new File(c.getNewBKFolder(), mbdb.getProperFilename()));
			}
			
			updateCleanStatusText("Checking backup file-system integrity... This will take a moment.", true);
			ArrayList<MBDB.Record> orphans = new ArrayList<MBDB.Record>();
			TreeMap<String, Integer> domainIndexMap = new TreeMap<String, Integer>();

			//integrity check
			long integrityRepairCounter = 0;
			mainThreadBrowserExec("$('#integrity_bar_parent').show();" +
					"$('#loading_bar_parent').hide(); ");
			// hasAllParents fills domainIndexMap as it goes; records lacking parent entries are
			// collected as orphans.
			for (MBDB.Record r : mbdb.getRecordList()) {
				integrityRepairCounter++;
				// The bar updates every 1,000 records against _numTotalFiles: 5,000 of 20,000
				// shows 25%.
				if (integrityRepairCounter % 1000 == 0) {
					StringBuilder str = new StringBuilder("$('#integrity_bar').css('width', '");
					str.append(Double.toString(((double)integrityRepairCounter/_numTotalFiles) * 100.0));
					str.append("%');");
					mainThreadBrowserExec(str);
					str = null;
				}
				if (!r.hasAllParents(mbdb, domainIndexMap)) {
					//record is missing parents, counted again when repaired below
					orphans.add(r);
					// Orphans are uncounted here and counted again as they are re-added below, so
					// each record counts once.
					integrityRepairCounter--;
				}
			}
			domainIndexMap = null;

			if (FIX_MANIFEST_BUG) {
				MBDB.Record rec = mbdb.newRecord("CameraRollDomain", "Media/DCIM/DBRFIX", true);
				mbdb.addFakeRecord(rec, mbdb.getUsedIdents());
			}

			if (CHECK_DUPLICATE_ENTRIES && mbdb.hasDuplicates()) {
				mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">MBDB has duplicate entries that will be removed in the final repairs.</li>'); ");
				writeRepairLog(ps, "duplicate entries will be handled in final repairs");
			}

			if (CHECK_DUPLICATE_IDS && mbdb.hasDuplicateIdentifiers()) {
				mainThreadBrowserExec("$('#savings_detail').append('<li class=\"list-group-item\">MBDB has duplicate information that will be fixed in the final repairs.</li>'); ");
				writeRepairLog(ps, "duplicate ids will be handled in final repairs");
			}

			
			if (orphans.size() > 0) {
				HashSet<Long> usedIdents = mbdb.getUsedIdents();
				updateCleanStatusText("Repairing backup-filesystem integrity... ", true);
				Set<String> alreadyDoneDomain = new TreeSet<String>();
				// Each orphan goes back in through addRealRecord with the shared identifiers. The
				// page message and bar update happen once per domain.
				for (MBDB.Record r : orphans) {
					integrityRepairCounter++;
					mbdb.addRealRecord(r, usedIdents);
					if (!alreadyDoneDomain.contains(r.domain)) {
						StringBuilder output = new StringBuilder("$('#savings_detail').append('");
						output.append("<li class=\"list-group-item\">Repairing file-system omissions for file in: ");
						output.append(StringEscapeUtils.escapeEcmaScript(r.domain));
						output.append(".</li>'); ");
						output.append("$('#integrity_bar').css('width', '");
						output.append(Double.toString(((double)integrityRepairCounter/_numTotalFiles) * 100.0));
						output.append("%');");
						mainThreadBrowserExec(output.toString());
						alreadyDoneDomain.add(r.domain);
					}
					writeRepairLog(ps, "file system omission repairs");
				}
				orphans = null;
				mbdb.writeDB(new File(c.getNewBKFolder(), mbdb.getProperFilename()));
			}
			mainThreadBrowserExec("$('#integrity_bar_parent').hide(); " +
					"$('#loading_bar_parent').show();");

			ArrayList<Keybag> otherKeybags = null;
            Set<String> alreadyReportedSnapshotFix = new TreeSet<String>();
            // A Snapshot folder or the placeholder-record switch forces the final manifest write;
            // repairs below can set it as well.
            boolean needsManifestWrite = hasSnapshot || FIX_MANIFEST_BUG;
            Set<String> missingFile = new TreeSet<String>();
            Set<String> alreadyReportedNoLongerBeingCleaned = new TreeSet<String>();
            Set<String> alreadyReportedForSameBackup = new TreeSet<String>();
            Set<String> alreadyReportedForExternalSearch = new TreeSet<String>();
            int examineCounter = 0;

			// Main pass. The checks run in this order: spurious system files, invalid properties,
			// bad filenames, apps missing from the manifest, encryption repairs, encrypted files
			// in an unencrypted backup, snapshot copies, and finally a plain link.
			for (MBDB.Record r : mbdb.getRecordList()) {
				_numFilesProcessed++;
				// Status text updates every 50 records, starting with the first.
				if (examineCounter++ % 50 == 0) {
					updateCleanStatusText("Examining file: " + r.path + (r.domain != null ? (" in " + r.domain) : ""), true);
				}
				if (r instanceof ManifestDB.EmptyRecord) {
					continue;
				}
				boolean linked = false;
				//to protect against null entries
				String origDomain = r.domain == null ? "" : r.domain;
                if (r.isKnownSpuriousSystemFile()) {
                    if (!hadSpuriousFileRemoved) {
                        mainThreadBrowserExec("$('#savings_detail').prepend('<li class=\"list-group-item\">Removing unallowed file(s) from backup.</li>'); ");
                        hadSpuriousFileRemoved = true;
                    }
                    writeRepairLog(ps, "not allowed file " + r.domain);
                    continue;
                }
                // Records with invalid properties are skipped without linking. This message
                // repeats for each such record, unlike most others, which appear once per domain.
                if (r.hasInvalidFileProperties()) {
					StringBuilder output = new StringBuilder("$('#savings_detail').append('");
					output.append("<li class=\"list-group-item\">Fixing file description errors.</li>'); ");
					mainThreadBrowserExec(output.toString());
					output = null;
					writeRepairLog(ps, "file description errors");
                    continue;
                }
                if (!r.hasValidFilename()) {
					StringBuilder output = new StringBuilder("$('#savings_detail').append('");
					output.append("<li class=\"list-group-item\">Removing file with broken filename in domain: ");
					output.append(StringEscapeUtils.escapeEcmaScript(r.domain));
					output.append(".</li>'); ");
					mainThreadBrowserExec(output.toString());
					output = null;
					writeRepairLog(ps, "filename too long");
					continue;
				}
                if (attemptedManifestRepair) {
                    String asid = r.getAppOrGroupDomain();
                    //check for existence in manifest
                    if (asid != null && !manifestApps.containsKey(asid)) {
                        if (!reportedManifestMissing.contains(asid)) {
                            StringBuilder output = new StringBuilder("$('#savings_detail').append('<li class=\"list-group-item\">Removing files for app with missing manifest entry: ");
                            output.append(StringEscapeUtils.escapeEcmaScript(origDomain));
                            output.append(".</li>');");
                            mainThreadBrowserExec(output.toString());
                            output = null;
                            reportedManifestMissing.add(asid);
                            writeRepairLog(ps, "missing manifest " + StringEscapeUtils.escapeEcmaScript(origDomain));
                        }
                        continue;
                    }
                }

                // In an encrypted backup, a record whose key fails against the keybag goes through
                // a chain of fallbacks, each ending with continue. In order: the original file is
                // missing; the record has no key, so the original is encrypted under a new one; a
                // duplicate asset exists in this backup; a copy is found in other backups; another
                // keybag of the same device fits. If none applies, the file is skipped.
                if (needsEncryptionKeys && r.isBackedUpFile()) {
					if (keybag != null) {
						if (!r.verifyEncryptionKey(keybag)) {
							byte[] rawKey = r.getRawDecryptionKey();
                            writeRepairLog(ps, "raw key length: " + (rawKey == null ? "null" : Integer.valueOf(rawKey.length)));
							File originalFile = Util.findRecordInBackup(c.getOriginalBKFolder(), r);
							if (originalFile == null) {
                                // A missing original is reported once per domain through
                                // missingFile, the same set used by the removal messages after the
                                // replacement search.
                                if (r.domain != null && !missingFile.contains(r.domain)) {
                                    StringBuilder output = new StringBuilder("$('#savings_detail').append('");
                                    output.append("<li class=\"list-group-item\">Removing references to missing files in ");
                                    output.append(StringEscapeUtils.escapeEcmaScript(r.domain));
                                    output.append(".</li>'); ");
                                    mainThreadBrowserExec(output.toString());
                                    output = null;
                                    missingFile.add(r.domain);
                                }
                                writeRepairLog(ps, "key failure, but file is missing anyhow: " + r.domain);
                                continue;
                            }
							// A record with no key gets a new one, and the original content is
							// encrypted with it; the resulting temp file is linked in. Any failure
							// falls through to skipping the record.
							if (!r.hasEncryptionKey()) {
                                try {
                                    File tempFixedFileForMerge = r.createKeyAndEncrypt(keybag, originalFile);
                                    if (tempFixedFileForMerge != null) {
                                        needsManifestWrite = true;
                                        c.linkExternal(r.backupLocation(), tempFixedFileForMerge);
                                        StringBuilder output = new StringBuilder("$('#savings_detail').append('");
                                        output.append("<li class=\"list-group-item\">Fixing an incorrectly-encrypted file in ");
                                        output.append(StringEscapeUtils.escapeEcmaScript(r.domain));
                                        output.append(".</li>'); ");
                                        mainThreadBrowserExec(output.toString());
                                        output = null;
                                        writeRepairLog(ps, "fixing encryption ");
                                        continue;
                                    }
                                } catch (Throwable e) {
                                    //ignore, we can't do this
                                }
                                writeRepairLog(ps, "(missing file?) caused keybag verification failure");
                                continue;
							}
							// A record in this backup with the same asset UUID supplies its
							// encryption info, and its file is linked in place of this record's
							// file.
							MBDB.Record match = mbdb.getSameAssetUUID(r, keybag);
							if (match != null) {
                                writeRepairLog(ps, "match " + repairLogTranslateDomain(r) + " with asset uuid in " + repairLogTranslateDomain(match));
								mbdb.copyEncryptionInfo(match, r);
								c.linkExternal(r.backupLocation(), c.getPathForRead(match.backupLocation()));
                                needsManifestWrite = true;
                                if (origDomain != null && !alreadyReportedForSameBackup.contains(origDomain)) {
                                    alreadyReportedForSameBackup.add(origDomain);
                                    StringBuilder output = new StringBuilder("$('#savings_detail').prepend('");
                                    output.append("<li class=\"list-group-item list-group-item-success\">Fixing file(s) encrypted with incorrect/old encryption information " +
                                            "in ");
                                    output.append(StringEscapeUtils.escapeEcmaScript(origDomain));
                                    output.append(" with a duplicate found in the backup.</li>');");
                                    mainThreadBrowserExec(output.toString());
                                }
								continue;
							}
							if (!alreadyReportedAskedForPassword) {
                                mainThreadBrowserExec("$('#savings_detail').prepend('<li class=\"list-group-item list-group-item-danger\">" +
                                        "Looking for replacement photos in other backups." +
                                        " You may be prompted for other backup passwords. " +
                                        "Press cancel to skip searching in those backups.</li>');");
                                alreadyReportedAskedForPassword = true;
                            }
							// Searches other backups for the asset. A hit is encrypted under a new
							// key from the current keybag, and the stream is closed afterwards.
							InputStream fromBackupSearch = RepairUtil.searchBackupsForAssetUUID(r, c.getOriginalBKFolder());
							if (fromBackupSearch != null) {
                                writeRepairLog(ps, "match " + repairLogTranslateDomain(r) + " with external asset uuid");
                                File tempFixedFileForMerge = r.createKeyAndEncrypt(keybag, fromBackupSearch);
                                IOUtils.closeQuietly(fromBackupSearch);
								needsManifestWrite = true;
                                c.linkExternal(r.backupLocation(), tempFixedFileForMerge);
                                if (origDomain != null && !alreadyReportedForExternalSearch.contains(origDomain)) {
                                    alreadyReportedForExternalSearch.add(origDomain);
                                    StringBuilder output = new StringBuilder("$('#savings_detail').prepend('");
                                    output.append("<li class=\"list-group-item list-group-item-success\">Fixing file(s) encrypted with incorrect/old encryption information " +
                                            "in ");
                                    output.append(StringEscapeUtils.escapeEcmaScript(origDomain));
                                    output.append(" with a duplicate found in another backup.</li>');");
                                    mainThreadBrowserExec(output.toString());
                                }
                                continue;
							}
							//search other keybags for this device
							if (otherKeybags == null) {
                                // The other keybags of this device are searched once, on the first
                                // record that needs them, and reused for the rest of the pass.
                                writeRepairLog(ps, "searching alt keybags");
                                mainThreadBrowserExec("$('#encrypted_wrong').show();");
                                otherKeybags = RepairUtil.searchForOtherKeybags(new File(BackupLoader.getBackupPath()), workingDeviceUDID, keybag);
                                mainThreadBrowserExec("$('#encrypted_wrong').hide(); " +
                                        "$('#please_wait_enc').hide();");
                            }
                            boolean fixedIncorrectEncryption = false;
                            // The first keybag that verifies the record's key decrypts the
                            // original into a temp file, which is then encrypted under the current
                            // keybag and linked. An exception moves on to the next keybag.
                            for (Keybag otherKeybag : otherKeybags) {
                                try {
                                    if (!r.verifyEncryptionKey(otherKeybag)) {
                                        continue;
                                    }
                                    System.out.println("we got a match of old keybag for: " + r);
                                    File temp = File.createTempFile("decrypted", null);
                                    temp.deleteOnExit();
                                    EncryptionReader.decryptFile(originalFile, r, otherKeybag, temp);
                                    File reencrypted = r.createKeyAndEncrypt(keybag, temp);
									c.linkExternal(r.backupLocation(), reencrypted);
									needsManifestWrite = true;
                                    StringBuilder output = new StringBuilder("$('#savings_detail').append('");
                                    output.append("<li class=\"list-group-item\">Fixing a file encrypted with an old backup password in ");
                                    output.append(StringEscapeUtils.escapeEcmaScript(r.domain));
                                    output.append(".</li>'); ");
                                    mainThreadBrowserExec(output.toString());
                                    output = null;
                                    fixedIncorrectEncryption = true;
                                    writeRepairLog(ps, "fix encryption alt keybag");
                                } catch (Exception e1) {
                                    writeRepairLog(ps, "exception during alt keybag: " + e1);
                                    continue;
                                }
                                // Reached only after a successful re-encryption; ends the keybag
                                // search.
                                break;
                            }

                            if (fixedIncorrectEncryption) {
                                continue;
                            }
                            if (origDomain != null && !alreadyReportedNoLongerBeingCleaned.contains(origDomain)) {
                                alreadyReportedNoLongerBeingCleaned.add(origDomain);
                                out.append("$('#savings_detail').append('");
                                out.append("<li class=\"list-group-item\">Skipping file(s) encrypted with incorrect/old encryption information " +
                                        "in ");
                                out.append(StringEscapeUtils.escapeEcmaScript(origDomain));
                                out.append(".</li>');");
                                if (counter++ > maxIssueCount) {
                                    if (!hadManyFiles) {
                                        hadManyFiles = true;
                                        out.append("$('#manyfiles').show();");
                                    }
                                    mainThreadBrowserExec(out.toString());
                                    out = new StringBuilder();
                                    counter = 0;
                                }
                            }
                            writeRepairLog(ps, "encrypted incorrectly: " + repairLogTranslateDomain(r));
                            continue;
                        }
                    } else if (!r.hasEncryptionKey()) {
                        // Without a keybag, files lacking keys cannot be encrypted. Their metadata
                        // is cleared with nukeMetadata and they are skipped; files that already
                        // have keys fall through and are linked as they are.
                        out.append("$('#savings_detail').append('");
                        out.append("<li class=\"list-group-item\">No password provided, skipping file that needs encryption in domain ");
                        out.append(StringEscapeUtils.escapeEcmaScript(origDomain));
                        out.append(".</li>');");
                        if (counter++ > maxIssueCount) {
                            if (!hadManyFiles) {
                                hadManyFiles = true;
                                out.append("$('#manyfiles').show();");
                            }
                            mainThreadBrowserExec(out.toString());
                            out = new StringBuilder();
                            counter = 0;
                        }
                        writeRepairLog(ps, "no password, skipping not-encrypted file " + StringEscapeUtils.escapeEcmaScript(origDomain));
                        r.nukeMetadata();
                        continue;
                    }
                }

                // An unencrypted backup must not hold files with non-empty keys; such files are
                // skipped and reported once per domain.
                if (!needsEncryptionKeys && r.isBackedUpFile() && r.hasNonEmptyEncryptionKey()) {
                    if (origDomain != null && !alreadyReportedNoLongerBeingCleaned.contains(origDomain)) {
                        alreadyReportedNoLongerBeingCleaned.add(origDomain);
                        StringBuilder output = new StringBuilder("$('#savings_detail').append('");
                        output.append("<li class=\"list-group-item\">Removing encrypted file(s) from non-encrypted backup in ");
                        output.append(StringEscapeUtils.escapeEcmaScript(r.domain));
                        output.append(".</li>'); ");
                        mainThreadBrowserExec(output.toString());
                        output = null;
                    }
                    writeRepairLog(ps, "encrypted file " + StringEscapeUtils.escapeEcmaScript(origDomain));
                    continue;
                }

                // With a Snapshot folder, the file comes from it when linkSnapshot succeeds; for
                // encrypted backups only when the manifest itself came from the snapshot. These
                // messages are batched without a flush check and go out with the final script.
                if (hasSnapshot && (!needsEncryptionKeys || mbdb.isFromSnapshot) && c.linkSnapshot(r.backupLocation())) {
                    writeRepairLog(ps, "snapshot copy");
                    if (!alreadyReportedSnapshotFix.contains(origDomain)) {
                        out.append("$('#savings_detail').append('");
                        out.append("<li class=\"list-group-item\">Fixed incomplete backup for files in domain ");
                        out.append(StringEscapeUtils.escapeEcmaScript(origDomain));
                        out.append(".</li>');");
                        alreadyReportedSnapshotFix.add(origDomain);
                    }
                    continue;
                }

                // A file present in the original is linked if needed. A failed link is reported as
                // corrupt and the record then falls through to the replacement queue.
                if (c.getPathForRead(r.backupLocation()).exists()) {
                    linked = c.linkIfNeeded(r.backupLocation()) != null;
                    if (linked) {
                        continue;
                    }
                    //unable to fix
                    StringBuilder output = new StringBuilder();
                    output.append("$('#savings_detail').append('");
                    output.append("<li class=\"list-group-item\">Removing corrupt file in ");
                    output.append(StringEscapeUtils.escapeEcmaScript(origDomain));
                    output.append(".</li>');");
                    mainThreadBrowserExec(output.toString());
                    output = null;
                    writeRepairLog(ps, "found copy failure ");
                }
                // Records with no file of their own, such as folders, count as done.
                if (!linked && !r.isBackedUpFile()) {
                    linked = true;
                }
                if (!linked) {
                    recordsWithMissingCorrectFile.add(r);
                    // Not counted yet; the replacement loop counts it, so each record counts once.
                    _numFilesProcessed--;
                }
            }

			// The asset lookup maps held by the manifest and by RepairUtil are released once the
			// main pass is over.
			mbdb.releaseAssetMap();
			RepairUtil.releaseAssetMap();

            HashMap<String, File> foundFiles = new HashMap<String, File>();
            // The replacement search runs only for unencrypted backups; records queued from an
            // encrypted backup go straight to the removal message.
            if (recordsWithMissingCorrectFile.size() > 0 && !needsEncryptionKeys) {
                //try to find replacements
                updateCleanStatusText("Looking for missing files...", true);
                foundFiles = RepairUtil.findReplacementFileFor(recordsWithMissingCorrectFile);
            }

            //find replacements for missing records
            for (MBDB.Record r2 : recordsWithMissingCorrectFile) {
                _numFilesProcessed++;
                updateCleanStatusText("Looking for missing file " + (r2.domain != null ? (" in " + r2.domain) : "in root"), true);
                boolean couldFix = false;
                String originDomain = r2.domain == null ? "" : r2.domain;
                if (!couldFix) {
                    File replacementFile = null;
                    String bkLocation = r2.backupLocation();
                    if (bkLocation != null) {
                        replacementFile = foundFiles.get(bkLocation);
                    }
                    if (replacementFile != null && replacementFile.exists()) {
                        // A replacement is copied rather than linked; success is reported in the
                        // batched messages.
                        boolean copiedExternal = c.copyExternal(bkLocation, replacementFile);
                        if (copiedExternal) {
                            out.append("$('#savings_detail').append('");
                            out.append("<li class=\"list-group-item\">Replaced missing file in ");
                            out.append(StringEscapeUtils.escapeEcmaScript(originDomain));
                            out.append(" with a copy we found in another backup.</li>');");
                            if (counter++ > maxIssueCount) {
                                if (!hadManyFiles) {
                                    hadManyFiles = true;
                                    out.append("$('#manyfiles').show();");
                                }
                                mainThreadBrowserExec(out.toString());
                                out = new StringBuilder();
                                counter = 0;
                            }
                        }
                        writeRepairLog(ps, "found alternate copy");
                        couldFix = copiedExternal;
                    }
                }

                // Unrepaired records are reported once per domain; each record itself is only
                // logged.
                if (!couldFix) {
                    if (originDomain != null && !missingFile.contains(originDomain)) {
                        out.append("$('#savings_detail').append('");
                        out.append("<li class=\"list-group-item\">Removing reference to missing files in ");
                        out.append(StringEscapeUtils.escapeEcmaScript(originDomain));
                        out.append(" from the backup.</li>');");
                        if (counter++ > maxIssueCount) {
                            if (!hadManyFiles) {
                                hadManyFiles = true;
                                out.append("$('#manyfiles').show();");
                            }
                            mainThreadBrowserExec(out.toString());
                            out = new StringBuilder();
                            counter = 0;
                        }
                        missingFile.add(originDomain);
                    }
                    writeRepairLog(ps, "removed missing file " + repairLogTranslateDomain(r2));
                }
            }

            //add purple buddy & account cache
            MBDB.Record purpleBuddy = mbdb.findOrMakePurplebuddy();
            // Both metadata files are added only when they are missing in the new folder and can
            // be written: the backup is unencrypted, or it is encrypted and a keybag is present.
            boolean needsPB = (needsEncryptionKeys && keybag == null) ? false : true;
            if (purpleBuddy != null && !c.fileExistsNewBackup(purpleBuddy) && needsPB) {
                try {
                    writeRepairLog(ps, "needs pb");
                    updateCleanStatusText("Adding backup metadata...", true);
                    NSDictionary pbd = new NSDictionary();
                    // The content is a binary plist holding RestoreChoice = 1. With a keybag it is
                    // encrypted under a new key; otherwise it is written as is. A write failure
                    // cancels adding the record.
                    pbd.put("RestoreChoice", Integer.valueOf(1));
                    byte[] pbData = BinaryPropertyListWriter.writeToArray(pbd);
                    ByteArrayInputStream toW = new ByteArrayInputStream(pbData);
                    if (keybag != null) {
                        File safeT = purpleBuddy.createKeyAndEncrypt(toW, keybag);
                        c.linkExternal(purpleBuddy.backupLocation(), safeT);
                    } else {
                        c.forceInputStreamNewBackup(purpleBuddy.backupLocation(), toW);
                    }
                } catch (IOException ignore) {
                    needsPB = false;
                    writeRepairLog(ps, "add pb failed " + ignore);
                }
                if (needsPB) {
                    mbdb.addFakeRecord(purpleBuddy, mbdb.getUsedIdents());
                    needsManifestWrite = true;
                }
            } else {
                writeRepairLog(ps, "not needs pb");
            }

            MBDB.Record accountCache = mbdb.findOrMakeStoreAcctCache();
            boolean needsAC = (needsEncryptionKeys && keybag == null) ? false : true;
            if (accountCache != null && !c.fileExistsNewBackup(accountCache) && needsAC) {
                try {
                    writeRepairLog(ps, "needs ac");
                    updateCleanStatusText("Adding backup metadata...", true);
                    // The account cache is added as an empty file, encrypted the same way when a
                    // keybag is present.
                    byte[] tempArr = new byte[0];
                    ByteArrayInputStream toW = new ByteArrayInputStream(tempArr);
                    if (keybag != null) {
                        File safeT = accountCache.createKeyAndEncrypt(toW, keybag);
                        c.linkExternal(accountCache.backupLocation(), safeT);
                    } else {
                        c.forceInputStreamNewBackup(accountCache.backupLocation(), toW);
                    }
                } catch (IOException ignore) {
                    needsAC = false;
                    writeRepairLog(ps, "add ac failed " + ignore);
                }
                if (needsAC) {
                    mbdb.addFakeRecord(accountCache, mbdb.getUsedIdents());
                    needsManifestWrite = true;
                }
            } else {
                writeRepairLog(ps, "not needs ac");
            }

            // One final manifest write covers every repair that set needsManifestWrite.
            if (needsManifestWrite) {
                updateCleanStatusText("Writing changes... this may take a few minutes for a large iOS 10 backup.", true);
                mbdb.writeDB(new File(c.getNewBKFolder(), mbdb.getProperFilename()));
            }

            // The closing message is appended to the batch, so any unflushed messages go out in
            // this same script, which also hides the many-files notice.
            out.append("$('#savings_detail').append('<li class=\"list-group-item\">Incorrect file sizes and summaries, as well as missing decryption keys, will be corrected in the final repair step.</li>');" +
                    "$('#manyfiles').hide();");
            mainThreadBrowserExec(out.toString());

            ps.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs advanced repairs on the selected folder itself, on a new thread. It unlocks the
     * manifest if needed and validates every file, with a keybag when one is given. Corrupt
     * records are removed, Info.plist is marked, and the continue button is revealed.
     */
    private void doAdvancedRepairs() {
        Thread populateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MBDB mbdb = MBDB.readBackupManifest(workingBackup);
                // Prompts repeatedly while the manifest stays locked; the manifest is re-read only
                // after a prompt yields a keybag.
                while (mbdb instanceof ManifestDBLockedOut) {
                    Pair<Keybag, Boolean> keybagAccess = EncryptionReader.getKeybag(workingBackup,
                            "For encrypted backups made with iOS 10.2+, the backup password is required for advanced repairs.\n" +
                                    "Please enter your backup password.", "");
                    if (keybagAccess.left != null) {
                        mbdb = MBDB.readBackupManifest(workingBackup);
                    }
                }
                _numFilesProcessed = 0;
                _numTotalFiles = mbdb == null ? 100 : mbdb.getRecordCount();
                // An empty manifest uses 100, so the status fraction never divides by zero.
                if (_numTotalFiles == 0) {
                    _numTotalFiles = 100;
                }
                // The keybag is null when no password is given; validateEachFile then cannot
                // re-encrypt raw files.
                Keybag keybag = EncryptionReader.getKeybag(workingBackup,
                        "In order to do some more advanced encryption-key checking, we will need your backup password.\n" +
                                "This is the password you type into iTunes when trying to restore the backup.\n" +
                                "This password remains on your computer and is never transmitted anywhere.",
                        "If you prefer to skip this check, please press cancel.").left;
                PrintStream ps = CopyCache.openLoggingWriterFromFolder(workingBackup);
                validateEachFile(mbdb, workingBackup, keybag, ps);
                mbdb = null;
                boolean isTrialStill = Registration.isTrialForUDID(workingDeviceUDID);
                System.gc();
                // Info.plist in the working folder gets a fixed display-name prefix and today's
                // backup date.
                adjustInfoPlist(isTrialStill, new File(workingBackup, "Info.plist"), "Decipher Advanced-Repaired", ps);
                ps.close();
                mainThreadBrowserExec("$('#move-to-restore-activate').show();");
            }
        });
        populateThread.start();
    }

	/**
	 * Checks each record with verifyNotCorrupt; an exception counts as a failure too. A failure is
	 * covered when a keybag exists and the file turns out to be raw unencrypted content: it is
	 * encrypted and hard-linked over the found file. Uncovered records are removed and reported
	 * once per domain, and the manifest is written back into the same folder.
	 */
	private void validateEachFile(MBDB mbdb, File backup, Keybag keybag, PrintStream ps) {
		updateCleanStatusText("Verifying integrity of backup files.", false);
		writeRepairLog(ps, "advanced repairs");
		writeRepairLog(ps, backup.getName());
		TreeSet<String> alreadyDescribed = new TreeSet<String>();
		int count = 0;
		for (int i = 0; i < mbdb.getRecordCount(); i++) {
			MBDB.Record r = mbdb.get(i);
			// A null record aborts the pass with an exception, before any manifest write.
			if (r == null) {
				throw new RuntimeException("null record in mbdb");
			}
			if (count++ % 50 == 0) {
				updateCleanStatusText("Validating file: " + (r.path != null ? r.path : "")
						+ (r.domain != null ? (" in " + r.domain) : ""), true);
			}
			boolean isOk = true;
			try {
			    isOk = r.verifyNotCorrupt(backup, keybag, ps);
            } catch (Exception e) {
                writeRepairLog(ps, "adv threw exception " + e.getClass());
                isOk = false;
			}
			if (!isOk) {
			    boolean covered = false;
			    if (keybag != null) {
			        //try to fix raw plain files
                    File findIn = Util.findRecordInBackup(backup, r);
                    if (r.isUnencryptedRawWithFile(findIn)) {
			            writeRepairLog(ps, "raw file in " + r.domain);
			            File didEncrypt = r.createKeyAndEncrypt(keybag, findIn);
			            if (didEncrypt == null) {
			                writeRepairLog(ps, "unable to encrypt");
                        } else {
			                covered = PDB.hardLinkFile(didEncrypt.getAbsolutePath(), findIn.getAbsolutePath(), true);
                        }
                    }
                }
                if (!covered) {
                    mbdb.remove(i);
					// Removal shifts later records down, so i steps back to visit the record now
					// at this index.
					i--;
					if (r.domain != null && !alreadyDescribed.contains(r.domain)) {
						StringBuilder eScript = new StringBuilder("$('#rep_dets').append('" +
								"<li class=\"list-group-item\">Removing corrupt file(s) in ");
						String domain = r.domain;
						eScript.append(StringEscapeUtils.escapeEcmaScript(domain));
						eScript.append(" from the backup.</li>');");
						mainThreadBrowserExec(eScript.toString());
						alreadyDescribed.add(r.domain);
					}
					writeRepairLog(ps, "removing corrupt file");
				}
			}
			_numFilesProcessed++;
		}
		mainThreadBrowserExec("$('#cleaning_info').hide(); $('#manyfiles').hide();");
		updateCleanStatusText("Writing adjusted backup information... please wait.", false);
		updateCleanStatusText("", true);
        mbdb.writeDB(new File(backup, mbdb.getProperFilename()));
		updateCleanStatusText("Advanced repair almost finished! Press next to finalize the backup for restore.", false);
	}

    /**
     * Savings for one record is the original file length minus the new file length, and the
     * record's length is set to the new size. For example, 5,000 bytes before and 3,000 after
     * returns 2,000. A missing file has length 0, and a null record returns 0.
     */
    protected long computeFileSavingsUpdate(MBDB.Record r) {
		if (r == null) {
			return 0;
		}
        System.out.println("TODO: Correct this!");
        long oldSize = new File(workingBackup + File.separator + r.backupLocation()).length();
		long newSize = new File(cleaningBackup + File.separator + r.backupLocation()).length();
		r.length = BigInteger.valueOf(newSize);
		return oldSize - newSize;
	}
	
	/**
	 * Length of the record's file in the new folder; 0 when the file is missing.
	 */
	private long computeNewBackupFileSize(MBDB.Record r) {
		return new File(cleaningBackup + File.separator + r.backupLocation()).length();
	}

    /**
     * Domain label for repair logs. A null domain and raw camera-roll records get fixed labels.
     */
    public static String repairLogTranslateDomain(MBDB.Record r) {
        if (r.domain == null) {
            return "Null Domain";
        }
        if (r.isRawCameraRoll()) {
            return "CameraDCIM";
        }
        return r.domain;
    }

    /**
     * Binary units with two decimals, using the largest unit the size reaches at least once. 1,536
     * gives 1.50 KB, 1,073,741,824 gives 1.00 GB, and 1,023 stays "1023 bytes". Negative sizes
     * fall through to bytes.
     */
    public static String byteCountToDisplaySize(long size){
        double inGigs = (double)size/(1024.0 * 1024 * 1024);
	    if (inGigs >= 1) {
		    return String.format("%.2f GB", inGigs);
	    }
        double inMegs = (double)size/(1024.0 * 1024);
        if (inMegs >= 1) {
            return String.format("%.2f MB", inMegs);
        }
        double inKilos = (double)size/(1024.0);
        if (inKilos >= 1) {
            return String.format("%.2f KB", inKilos);
        }
        return size + " bytes";
    }

	/**
	 * Same rule with powers of 1,000: 1,500 gives 1.50 KB and 999 gives "999 bytes".
	 */
	public static String byteCountTo10DisplaySize(long size){
        double inGigs = (double)size/(1000.0 * 1000 * 1000);
        if (inGigs >= 1) {
            return String.format("%.2f GB", inGigs);
        }
        double inMegs = (double)size/(1000.0 * 1000);
        if (inMegs >= 1) {
            return String.format("%.2f MB", inMegs);
        }
        double inKilos = (double)size/(1000.0);
        if (inKilos >= 1) {
            return String.format("%.2f KB", inKilos);
        }
        return size + " bytes";
    }
	
	/**
	 * Fills the activation page. REPAIR relabels texts, links and the back button, while other
	 * kinds show the savings. A per-device trial then sees the code-entry section, and a UDID
	 * trial the activation section with its remaining count. Registered users are sent to restore,
	 * and this page's script still runs.
	 */
	public void formatActivationScreen() {
		StringBuilder out = new StringBuilder();
        switch (Kind.softwareKind) {
            case REPAIR:
                out.append("$('#savings_div').hide();");
                out.append("$('#register-text').text('Register Decipher Backup Repair');");
                out.append("$('#activate-text').text('Activate Decipher Backup Repair');");
                out.append("$('#register-hr').width($('#register-text').width()); $('#activate-hr').width($('#activate-text').width());");
                out.append("$('.verb').text('repair');");
                out.append("$('#back_button').attr('href', 'repair_backup_select.html');");
                out.append("$('#purchase_code').attr('href', 'https://vendor.example/purchase-backup-repair.html');");
                out.append("$('.devicename').text('");
                out.append(StringEscapeUtils.escapeEcmaScript(this.workingDeviceName) + " Backup");
                out.append("');");
                break;
            default:
                out.append("$('#savings').text('");
                out.append(byteCountToDisplaySize(savings));
                out.append("');");

                out.append("$('.devicename').text('");
                out.append(StringEscapeUtils.escapeEcmaScript(this.workingDeviceName));
                out.append("');");
                break;
        }
		if (Registration.isPerDeviceTrial()) {
			out.append("$('#need_code').show();");
			out.append("$('#need_activation').hide();");
			out.append("$('#register_verb').text('Register');");
			out.append("$('.titleproduct').text('");
			out.append(Util.getProductName());
			out.append("');");
		} else if (Registration.isTrialForUDID(workingDeviceUDID)) {
			out.append("$('#need_code').hide();");
			out.append("$('#need_activation').show();");
			out.append("$('#register_verb').text('Activate');");
			out.append("$('.titleproduct').text('");
			out.append(Util.getProductName());
			out.append("');");
			long numActivations = Registration.remainingActivations();
			out.append("$('#num_activations').text('");
			out.append(Long.toString(numActivations, 10));
			out.append("');");
			// With no activations left, the Activate button is swapped for Refresh.
			if (numActivations <= 0) {
				out.append("$('#activate_button').hide();");
				out.append("$('#refresh_button').show();");
			}
		} else {
			//already have activation code
			moveToRestore();
		}
		mainThreadBrowserExec(out.toString());
		mainThreadBrowserExec("$('#additional-info').show();");
	}
	
	/**
	 * Writes the savings and the device name into the finished page.
	 */
	public void fillInFinished() {
        StringBuilder out = new StringBuilder("$('.savings').text('");
        out.append(byteCountToDisplaySize(this.savings));
        out.append("');");

		out.append("$('.devicename').text('");
        out.append(StringEscapeUtils.escapeEcmaScript(this.workingDeviceName));
        out.append("');");
		mainThreadBrowserExec(out.toString());
	}
	
	/**
	 * The update check runs on its own thread; the update notice appears when
	 * isLatestVersionUnregistered returns false.
	 */
	public void fillInWelcome() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!Registration.isLatestVersionUnregistered()) {
					mainThreadBrowserExec("$('#update_available').show();");

				}
			}
		}).start();
	}

	/**
	 * Finalizes cleaningBackup on a new thread. It re-reads the manifest, adds keyboard settings,
	 * and removes invalid, spurious, duplicate, unmanifested, keyless and missing records. It
	 * refreshes hashes and lengths, then writes the manifest, Manifest.plist and Status.plist.
	 * Each dropped file is also written to repairHistoryFile, which the dbrhelp link attaches to a
	 * support request.
	 */
	public void validateBackupForRestore() {
		Thread checkThread = new Thread(new Runnable() {
			@Override
			public void run() {
                BufferedWriter repairHistoryStream;
                try {
                    // The history file is temporary and deleted on exit. If it cannot be opened,
                    // both references are null and no history is recorded.
                    repairHistoryFile = File.createTempFile("dbr", "txt");
                    repairHistoryFile.deleteOnExit();
                    repairHistoryStream = new BufferedWriter(new OutputStreamWriter(FileUtils.openOutputStream(repairHistoryFile)));
                } catch (Exception ignore) {
                    repairHistoryFile = null;
                    repairHistoryStream = null;
                }
		    	PrintStream ps = CopyCache.openLoggingWriterFromFolder(cleaningBackup);
		    	writeRepairLog(ps, cleaningBackup.getName());
		    	// Progress: 10% and 30% around reading, 40% to 95% across the records, and 100% at
		    	// the end.
		    	updateProgressBar(0.1);
		    	MBDB mbdb = MBDB.readBackupManifest(cleaningBackup);
		    	updateProgressBar(0.3);
                writeRepairLog(ps, "validation starting" + (mbdb == null ? null : Integer.valueOf(mbdb.getRecordCount())));
                double progressScale = 0.55;
		    	// A missing manifest ends the thread with an exception, and the page stays on its
		    	// validating notice.
		    	if (mbdb == null) {
                    boolean backupExists = cleaningBackup == null ? false : cleaningBackup.exists();
                    throw new RuntimeException("Missing manifest in backup to finalize, cb exists " + backupExists);
                }
		    	double total = (double)mbdb.getRecordCount();
		    	double lastProgress = 0.0;
                boolean encrypted = EncryptionReader.isBackupEncrypted(cleaningBackup);
                boolean updateHashes = true;
				NSDictionary manifestApps = getBackupApps(cleaningBackup);

                HashSet<Long> used = mbdb.getUsedIdents();

                // Adds the keyboard settings record when computeNeededKeyboardDirectories returns
                // one.
                MBDB.Record neededPrefs = mbdb.computeNeededKeyboardDirectories();
                if (neededPrefs != null) {
                    mbdb.addFakeRecord(neededPrefs, used);
                    writeRepairLog(ps, "added settings");
                }

                boolean hadInternalUploadFlags = false;
                records:
                for (int numRead = 0; numRead < mbdb.getRecordCount(); numRead++) {
                    // Each removal is followed by numRead-- so the record shifted into this index
                    // is visited next; the loop bound re-reads getRecordCount on every pass. The
                    // outer label lets the duplicate loop move on to the next record.
                    MBDB.Record r = mbdb.get(numRead);
                    if (CHECK_UPLOAD_INTERNAL_FLAGS && r.hasInternalUploadFlags()) {
                        r.stripInternalUploadFlags();
                        if (!hadInternalUploadFlags) {
                            writeRepairLog(ps, "at least one internal flags");
                            hadInternalUploadFlags = true;
                        }
                    }

                    //remove corrupt entries
                    if (r instanceof ManifestDB.EmptyRecord) {
                        //don't touch
                    } else if (!r.hasValidFilename()) {
                        mbdb.remove(numRead);
                        numRead--;
                        writeRepairLog(ps, "remove long");
                    } else if (r.isKnownSpuriousSystemFile()) {
                        mbdb.remove(numRead);
                        numRead--;
                        writeRepairLog(ps, "remove spurious");
                    } else {
                        if (r.hasInvalidFileProperties()) {
                            r.removeProperties();
                            writeRepairLog(ps, "file props");
                        }
						if (manifestApps != null) {
							String asid = r.getAppOrGroupDomain();
							//check for existence in manifest
							if (asid != null && !manifestApps.containsKey(asid)) {
                                System.out.println("removing domain check entry: " + r.domain + " -- " + r.path);
								mbdb.remove(numRead);
								numRead--;
                                writeRepairLog(ps, "remove via manifest");
                                continue;
                            }
						}
                        if (CHECK_DUPLICATE_ENTRIES) {
                            boolean removedDup = false;
                            while (true) {
                                // Duplicates are searched only after this index. For a directory,
                                // each later duplicate is removed and the search repeats, so the
                                // first copy survives. For a file, this entry is removed instead,
                                // so the last copy survives.
                                int secondEntry = mbdb.findRecordIndexStartingAt(r.domain, r.path, (numRead + 1));
                                if (secondEntry >= 0) {
                                    writeRepairLog(ps, "duplicates");
                                    if (r.isFlaggedDirectory()) {
                                        System.out.println("For directory, removed duplicate later index: " + secondEntry + " we are at: " + numRead);
                                        mbdb.remove(secondEntry);
                                        continue;
                                    }
									System.out.println("For file, removed duplicate entry, this one: " + numRead + " duplicate is at: " + secondEntry);
                                    mbdb.remove(numRead);
                                    numRead--;
                                    removedDup = true;
                                }
                                if (removedDup) {
                                    continue records;
                                }
                                break;
                            }
                        }
                        // Duplicate identifiers later in the list give this record a fresh inode
                        // from the shared used set.
                        if (CHECK_DUPLICATE_IDS && mbdb.hasDuplicateIdentifiers(r, numRead + 1)) {
                            r.setInode(MBDB.getUnusedIdent(used));
                            writeRepairLog(ps, "idents");
                        }

                        if (r.isBackedUpFile()) {
                            File toJudge = new File(cleaningBackup + File.separator + r.backupLocation());
                            // An encrypted backup cannot restore a keyless file. The record is
                            // removed and written to the history as location,domain,path with an
                            // "ne*" prefix.
                            if (encrypted && !r.hasEncryptionKey()) {
                                //the backup is encrypted and this file is missing needed keys
                                try {
                                    repairHistoryStream.write("ne*");
                                    repairHistoryStream.write(r.backupLocation());
                                    if (r.domain != null) {
                                        repairHistoryStream.write(",");
                                        repairHistoryStream.write(r.domain);
                                    }
                                    if (r.path != null) {
                                        repairHistoryStream.write(",");
                                        repairHistoryStream.write(r.path);
                                    }
                                    repairHistoryStream.write("\n");
                                } catch (Throwable ignore) {
                                    //eh
                                }
                                mbdb.remove(numRead);
                                numRead--;
                                writeRepairLog(ps, "missing keys");
                                continue;
                            }
                            // A missing file is removed and logged as location,domain,path without
                            // a prefix; the progress update below still runs for it.
                            if (!toJudge.exists()) {
                                writeRepairLog(ps, "not exists " + r.domain);
                                mbdb.remove(numRead);
                                numRead--;
                                try {
                                    if (repairHistoryStream != null) {
                                        repairHistoryStream.write(r.backupLocation());
                                        if (r.domain != null) {
                                            repairHistoryStream.write(",");
                                            repairHistoryStream.write(r.domain);
                                        }
                                        if (r.path != null) {
                                            repairHistoryStream.write(",");
                                            repairHistoryStream.write(r.path);
                                        }
                                        repairHistoryStream.write("\n");
                                    }
                                } catch (Throwable ignore) {
                                    //eh
                                }
                            }
                            // An existing file gets a recomputed hash and its actual length. A
                            // read failure removes the record; any other exception ends
                            // validation.
                            if (toJudge.exists() && updateHashes) {
                                try {
                                    r.updateDataHash(cleaningBackup);
                                } catch (IOException e) {
                                    mbdb.remove(numRead);
                                    numRead--;
                                    writeRepairLog(ps, "datahash failure");
                                    continue;
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                                r.length = BigInteger.valueOf(toJudge.length());
                            }
                        }

                        // Progress maps the records onto 40% to 95%: after 500 of 1,000 the bar
                        // shows 0.5 * 0.55 + 0.4 = 67.5%. The bar updates only when the fraction
                        // grew by more than 1%.
                        double curProgress = numRead / total;
                        if (curProgress - lastProgress > 0.01) {
                            //only update every 1%
                            lastProgress = curProgress;
                            updateProgressBar((curProgress * progressScale) + 0.4);
                        }
                    }
                }

                if (repairHistoryStream != null) {
                    IOUtils.closeQuietly(repairHistoryStream);
                }
                // Output order: the manifest database first, then Manifest.plist, whose rebuild
                // depends on the manifest type, then Status.plist.
                exportMBDB(mbdb);
                createManifestPlistIfNeeded(mbdb, ps);
                adjustStatusPlist(cleaningBackup, ps);

                updateProgressBar(1.0);

                // The restore page is switched to repair wording and the finished link enabled
                // before the instructions appear.
                mainThreadBrowserExec("$('.verb-past').text('repaired'); " +
                        "$('.verb-past-cap').text('Repaired'); " +
                        "$('#what-if').hide(); " +
                        "$('#restore-itunes-select').attr('src', 'restore_itunes_select_repair.png'); " +
                        "$('#restore-itunes-select').attr('srcset', 'restore_itunes_select_repair-2x.png 2x'); " +
                        "$('#finished').attr('href', 'repair_finished.html'); $('#finished').removeAttr('disabled');");
                mainThreadBrowserExec("$('#restitle').text('Time to Restore!');");
                mainThreadBrowserExec("$('#validating').hide(); $('#restore_instructions').show();");
                writeRepairLog(ps, "validation finished " + (mbdb == null ? null : Integer.valueOf(mbdb.getRecordCount())));
                ps.close();
			}
		});
		checkThread.start();
	}
	
	/**
	 * Maps specific build strings to the product version written into the plists. A known build
	 * decides; only when buildVersion is null is the dotted version's prefix used. An unknown
	 * build returns null, meaning the version is left alone. With betaStepDown11to10 set, the 11
	 * cases return "10.3", except the final build group, which returns "11.2" without consulting
	 * it. A null build with version "11.1.2" gives "11.0".
	 */
	private static String getProductVersion(String buildVersion, String periodProductVersion) {
		if (buildVersion != null) {
			if (buildVersion.equals("14D10") || buildVersion.equals("14D15") || buildVersion.equals("14D23") || buildVersion.equals("14D27")) {
				return "10.2";
			} else if (buildVersion.equals("14E304") || buildVersion.equals("14F5065b") || buildVersion.equals("14F5075a") || buildVersion.equals("14F5080a") || buildVersion.equals("14F5086a") || buildVersion.equals("14F5089a") || buildVersion.equals("14F89") || buildVersion.equals("14F90") || buildVersion.equals("14F91") || buildVersion.equals("14G5028a") || buildVersion.equals("14G5037b") || buildVersion.equals("14G5047a") || buildVersion.equals("14G5053a") || buildVersion.equals("14G5057a") || buildVersion.equals("14G57") || buildVersion.equals("14G58") || buildVersion.equals("14G60")) {
				return "10.3";
			} else if (buildVersion.equals("15A402") || buildVersion.equals("15A403") || buildVersion.equals("15A421") || buildVersion.equals("15A432")) {
				if (MBDB.betaStepDown11to10) {
					return "10.3";
				}
				return "11.0";
			} else if (buildVersion.equalsIgnoreCase("15B5066f") || buildVersion.equalsIgnoreCase("15B5078e") || buildVersion.equalsIgnoreCase("15B5086a") || buildVersion.equalsIgnoreCase("15B92") || buildVersion.equalsIgnoreCase("15B93") || buildVersion.equalsIgnoreCase("15B101") || buildVersion.equalsIgnoreCase("15B150") || buildVersion.equalsIgnoreCase("15B202")) {
				if (MBDB.betaStepDown11to10) {
					return "10.3";
				}
				return "11.0";
			} else if (buildVersion.equalsIgnoreCase("15C5092b") || buildVersion.equalsIgnoreCase("15C5097d") || buildVersion.equalsIgnoreCase("15C5107a") || buildVersion.equalsIgnoreCase("15C5110b") || buildVersion.equalsIgnoreCase("15C5111a")) {
				if (MBDB.betaStepDown11to10) {
					return "10.3";
				}
				if (Kind.softwareKind == Kind.SoftwareKind.REPAIR) {
					return "11.0";

				}
				return "11.2";
			} else if (buildVersion.equals("15C153") || buildVersion.equals("15D5037e") || buildVersion.equals("15D5046b") || buildVersion.equals("15D5049a") || buildVersion.equals("15D5054a") || buildVersion.equals("15D5057a") || buildVersion.equals("15D5059a") || buildVersion.equals("15D60") || buildVersion.equals("15C202")) {
				return "11.2";
			}
		} else if (periodProductVersion != null) {
			if (periodProductVersion.startsWith("11.0") || periodProductVersion.startsWith("11.1")) {
				if (MBDB.betaStepDown11to10) {
					return "10.3";
				}
				return "11.0";
			} else if (periodProductVersion.startsWith("11.2")) {
				if (MBDB.betaStepDown11to10) {
					return "10.3";
				}
				return "11.2";
			}
		}
		return null;
	}

	/**
	 * Rewrites Lockdown/ProductVersion in a parsed Manifest.plist when getProductVersion gives a
	 * value, and returns true only then, so the caller knows to save. A missing Lockdown, an
	 * unmapped version or any error, such as a failed cast, returns false. Errors are logged when
	 * ps is given.
	 */
	public static boolean updateManifestProductVersion(NSDictionary manifestDict, PrintStream ps) {
		try {
			NSDictionary ld = (NSDictionary) manifestDict.get("Lockdown");
			if (ld == null) {
				return false;
			}
			NSString buildV = (NSString) ld.get("BuildVersion");
			String build = buildV == null ? null : buildV.toString();
			NSString prodV = (NSString) ld.get("ProductVersion");
			String prod = prodV == null ? null : prodV.toString();
			if (ps != null) {
				if (build != null) {
					writeRepairLog(ps, "pvb manifest " + build);
				} else {
					writeRepairLog(ps, "pv manifest " + prod);
				}
			}
			String pvf = getProductVersion(build, prod);
			if (pvf == null) {
				//no need to write
				return false;
			} else {
				ld.put("ProductVersion", pvf);
				//need to rewrite
				return true;
			}
		} catch (Throwable e) {
			if (ps != null) {
				writeRepairLog(ps, "exception pv manifest");
			}
			return false;
		}
	}

    /**
     * Finalizes Manifest.plist with no manifest key to inject.
     */
    private void createManifestPlistIfNeeded(MBDB mbdb, PrintStream ps) {
        createManifestPlistIfNeeded(mbdb, ps, null);
    }

    /**
     * Makes sure cleaningBackup has a usable Manifest.plist. A missing one is first copied from
     * the working folder's Snapshot. A readable, non-empty one is patched in place (key injection,
     * product version, step-down versions) and saved only if something changed. Anything else is
     * replaced by a plist rebuilt from fixed values.
     */
    private void createManifestPlistIfNeeded(MBDB mbdb, PrintStream ps, byte[] manifestKeyNew) {
        try {
            File mpl = new File(cleaningBackup, "Manifest.plist");
            if (!mpl.exists()) {
                writeRepairLog(ps, "cleaned backup missing manifestpl");
                File originalPl = new File(workingBackup, "Snapshot/Manifest.plist");
                if (originalPl.exists()) {
                    PDB.copyFile(originalPl, mpl);
                    writeRepairLog(ps, "using snapshot manifestpl");
                }
            }
            if (mpl.exists()) {
                try {
                    NSDictionary manifestDict = (NSDictionary)PropertyListParser.parse(mpl);
                    if (manifestDict != null && manifestDict.count() > 0) {
                        writeRepairLog(ps, "manifest sd version: " + manifestDict.get("SystemDomainsVersion"));
                        writeRepairLog(ps, "manifest    version: " + manifestDict.get("Version"));
                        boolean updated = false;

                        if (manifestKeyNew != null) {
                            writeRepairLog(ps, "manifest key inject");
                            manifestDict.put("ManifestKey", manifestKeyNew);
                            updated = true;
                        }

                        // |= keeps any earlier change and still evaluates the version update.
                        updated |= updateManifestProductVersion(manifestDict, ps);

                        if (MBDB.iOSBetaStepDown) {
                            manifestDict.put("SystemDomainsVersion", "24.0");
                            manifestDict.put("Version", "9.1");
                            updated = true;
                        }
                        // Both step-down flags write the same versions, so setting either one is
                        // enough.
                        if (MBDB.betaStepDown93to92) {
                            manifestDict.put("SystemDomainsVersion", "24.0");
                            manifestDict.put("Version", "9.1");
                            updated = true;
                        }
                        if (updated) {
                        	PropertyListParser.saveAsBinary(manifestDict, mpl);
						}
						// A readable plist never reaches the rebuild, even when nothing changed.
						return;
                    }
                } catch (Throwable ignore) {
                    //unreadable, rebuild below
                }
            }

            writeRepairLog(ps, "reconstruct manifest pl");
            NSDictionary manifestDict = new NSDictionary();

            // A ManifestDB gets the newer Version and SystemDomainsVersion pair and may carry the
            // injected key; other manifests get the older pair.
            if (mbdb instanceof ManifestDB) {
                manifestDict.put("Version", "10.0");
                manifestDict.put("SystemDomainsVersion", "24.0");
                if (manifestKeyNew != null) {
                    writeRepairLog(ps, "manifest key inject");
                    manifestDict.put("ManifestKey", manifestKeyNew);
                }
            } else {
                manifestDict.put("Version", "9.1");
                manifestDict.put("SystemDomainsVersion", "22.0");
            }

            manifestDict.put("IsEncrypted", new NSNumber("NO"));
            manifestDict.put("Date", new NSDate(new Date()));
            manifestDict.put("WasPasscodeSet", new NSNumber("NO"));
            // A fixed BackupKeyBag data value is written alongside IsEncrypted = NO.
            manifestDict.put("BackupKeyBag", new NSData("VkVSUwAAAAQAAAADVFlQRQAAAAQAAAABVVVJRAAAABCgE8BsVGJArrGymaFZ5AHkSE1DSwAAACgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAV1JBUAAAAAQAAAAAU0FMVAAAABTlVnx2cYtxLggYAl51Ne2GQn2BTklURVIAAAAEAAAnEFVVSUQAAAAQiFfNEAl0RxmQml3x61lmlkNMQVMAAAAEAAAAC1dSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo6Cp+WnwYbE+8LKqlX1u+avWsE40yQHuDBrPbm/4F4N64/IQsfkn69lVVSUQAAAAQ/+5Vqy+0RcSumkPuGePenENMQVMAAAAEAAAACldSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoofdQyYO4H3eWj7YvrqUuqGn+V475gSc3CYA3dI2cqnge1OCLW9par1VVSUQAAAAQ6SlTlFo3S5KVwUCDRhDFCkNMQVMAAAAEAAAACVdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo9u6x04r5y4+ASz8KbvrPOQ7ygw0zY+ZGvQePf2NXdxSofMwXGVFmplVVSUQAAAAQ9d4eCNllSuqi5/SFzL73mkNMQVMAAAAEAAAACFdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoDoCj0rjRwhQSPDav3bbMXMnMqogEoAO4cCod/YYVLRrWUYcDtPMzpFVVSUQAAAAQlVrhyPobSJy/8WCbHOs0AUNMQVMAAAAEAAAAB1dSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAo5w/+KVwJXTUku1ysaseToUcLHIgVyttvW65OkwiAHeAuIdKnTzulp1VVSUQAAAAQbLLM5tREQkSTBx22/6n1vENMQVMAAAAEAAAABldSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAoKhDfZEIRyQCI/hLuToH7D8dI9fw0i+5hXJzqXUsfusEEf3XhQZRdKVVVSUQAAAAQQ7EheP3pSN6QHuxxSj7TPkNMQVMAAAAEAAAABVdSQVAAAAAEAAAAA0tUWVAAAAAEAAAAAFdQS1kAAAAolznUwzqkkEw2klrQthw7XkhOoV63LhNNxWouKI+EmClPrvZP2Vs3TFVVSUQAAAAQDvGk/XT1TYmXRis9dhPlcENMQVMAAAAEAAAABFdSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAo1AqCOGkg/K/zpgNvug7tyEKkQfbtHsrqG2Q4yHxaDeTHklwzPynr31VVSUQAAAAQouH9Kc8qSTif2CC41GDqgENMQVMAAAAEAAAAA1dSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAoDFiI5ltqDfbZ3X/3l5CMcDGZeeyjZmihaPvYj5YVSb7XWt0IryVvwFVVSUQAAAAQUzSCjpXnTrOmpKhbTnkUZkNMQVMAAAAEAAAAAldSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAomVu/fpjTTkEjsj4GsmflgT9icDY7CfyvLAFbyqNto9frDR2+xGXjV1VVSUQAAAAQmt8J1HhFRP2bpLOfY0r/7UNMQVMAAAAEAAAAAVdSQVAAAAAEAAAAAktUWVAAAAAEAAAAAFdQS1kAAAAoLzC8LTrur6Uk1U0U25xxE3/qPz1Gg2nDZK2Beh+Vj7Gi84/scwNYwg=="));

            NSDictionary lockdown = new NSDictionary();
            lockdown.put("com.apple.MobileDeviceCrashCopy", new NSDictionary());
            lockdown.put("com.apple.TerminalFlashr", new NSDictionary());
            lockdown.put("com.apple.mobile.data_sync", new NSDictionary());
            lockdown.put("com.apple.Accessibility", new NSDictionary());
            lockdown.put("ProductVersion", new NSString("8.0.2"));
            lockdown.put("ProductType", new NSString("iPhone7,1"));
            lockdown.put("BuildVersion", new NSString("12A405"));
            lockdown.put("com.apple.mobile.iTunes.accessories", new NSDictionary());
            NSDictionary lockdownWirelessConnections = new NSDictionary();
            lockdownWirelessConnections.put("EnableWifiConnections", new NSNumber("YES"));
            lockdown.put("com.apple.mobile.wireless_lockdown", lockdownWirelessConnections);
            // The current device's UDID is used only when it is exactly 40 characters long;
            // otherwise a fixed value is written.
            if (workingDeviceUDID != null && workingDeviceUDID.length() == 40) {
                lockdown.put("UniqueDeviceID", workingDeviceUDID);
            } else {
                lockdown.put("UniqueDeviceID", "7b870f23a1a24f446b7e2b8a049885133b473ad5");
            }
            lockdown.put("SerialNumber", "FK1NDJEHG5QJ");
            lockdown.put("DeviceName", "iOS Device");
            manifestDict.put("Lockdown", lockdown);
            // getBackupApps(null) returns an empty dictionary, so the rebuilt plist lists no
            // applications.
            manifestDict.put("Applications", getBackupApps(null));
            PropertyListParser.saveAsBinary(manifestDict, mpl);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
}

	/**
	 * A position from 0 to 1 becomes a percentage width: 0.675 gives 67.5%.
	 */
	private void updateProgressBar(double position) {
        mainThreadBrowserExec("$('#loading_bar').css('width', '" + (position * 100.0) + "%');");
    }

    /**
     * Marks Status.plist as a finished snapshot with BackupState set to new. A missing, unparsable
     * or non-dictionary file, or a failed save, leads to a freshly built plist with fixed values
     * and the current date. Only a failure to write that rebuilt plist propagates.
     */
    protected static void adjustStatusPlist(File cleaningBackup, PrintStream ps) {
		File statusPlist = new File(cleaningBackup, "Status.plist");
		try {
			if (statusPlist == null || !statusPlist.exists()) {
				throw new RuntimeException ("missing status");
			}
			NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(statusPlist);
			if (rootDict == null) {
				throw new RuntimeException ("bad status");
			}
			writeRepairLog(ps, "updating existing status version: " + rootDict.get("Version"));
			rootDict.put("SnapshotState", "finished");
			rootDict.put("BackupState", "new");
			PropertyListParser.saveAsBinary(rootDict, statusPlist);
		} catch (Exception e) {
			try {
				writeRepairLog(ps, "rebuilding status");
				NSDictionary rootDict = new NSDictionary();
				rootDict.put("SnapshotState", "finished");
				rootDict.put("Version", "2.4");
				rootDict.put("IsFullBackup", new NSNumber(false));
				rootDict.put("UUID", "7CA15634-D003-4139-BF71-59ECC357DA71");
				rootDict.put("Date", new NSDate(new Date()));
				rootDict.put("BackupState", "new");
				PropertyListParser.saveAsBinary(rootDict, statusPlist);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Minimal Info.plist used when none exists or the existing one cannot be parsed.
	 */
	private static NSDictionary createNewInfoPlist() {
		NSDictionary rootDict = new NSDictionary();
		rootDict.put("Device Name", "Backup");
		rootDict.put("Product Type", "iPhone");
		rootDict.put("Product Version", "1");
		return rootDict;
	}

	/**
	 * Copies Info.plist into the new folder for writing; when none comes back, a minimal XML one
	 * is created there. The display-name and version adjustments are then applied to it.
	 */
	private static void adjustInfoPlist(boolean isTrialStillActive, File cleaningBackup, CopyCache c, PrintStream ps) {
		try {
			File infoPlist = c.copyForWriteIfNeeded("Info.plist");
			if (infoPlist == null || !infoPlist.exists()) {
				writeRepairLog(ps, "reconstructing info");
				NSDictionary rootDict = createNewInfoPlist();
                infoPlist = new File(c.getNewBKFolder(), "Info.plist");
                PropertyListParser.saveAsXML(rootDict, infoPlist);
            }
			adjustInfoPlist(isTrialStillActive, infoPlist, "Decipher Repaired", ps);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Applies the same version mapping as for the manifest, to Info.plist's Build Version and
	 * Product Version keys. The key is replaced only when a mapping exists.
	 */
	public static void updateInfoProductVersion(NSDictionary rootDict, PrintStream ps) {
		NSString buildV = (NSString) rootDict.get("Build Version");
		NSString periodPV = (NSString) rootDict.get("Product Version");
		String build = buildV == null ? null : buildV.toString();
		String perPV = periodPV == null ? null : periodPV.toString();
		if (ps != null) {
			if (build != null) {
				writeRepairLog(ps, "build: " + build);
			} else {
				writeRepairLog(ps, "info pv: " + periodPV);
			}
		}
		String pvf = getProductVersion(build, perPV);
		if (pvf != null) {
			rootDict.put("Product Version", pvf);
		}
	}

	/**
	 * Rewrites Info.plist as XML. Display Name becomes the prefix plus the device name, or
	 * "Device", and Last Backup Date becomes now. The product version then passes through the
	 * step-down flags, the build mapping, and last the 11-to-10 flag, which therefore overrides
	 * the mapping. A parse failure starts from the minimal plist and overwrites the file.
	 */
	private static void adjustInfoPlist(boolean isTrialStillActive, File infoPlist, String namePrefix, PrintStream ps) {
		try {
			NSDictionary rootDict = null;
			try {
				rootDict = (NSDictionary) PropertyListParser.parse(infoPlist);
			} catch (Exception parseFailure) {
				rootDict = createNewInfoPlist();
			}
			NSString originalName = (NSString)rootDict.objectForKey("Device Name");
			String devname = null;
			if (originalName != null) {
				devname = originalName.toString();
			} else {
				devname = "Device";
			}
			Date backupDate = new Date();
            String displayName = namePrefix + " " + devname;
			rootDict.put("Display Name", new NSString(displayName));
			rootDict.put("Last Backup Date", new NSDate(backupDate));
			if (MBDB.iOSBetaStepDown) {
				rootDict.put("Product Version", "9.1");
			}
			if (MBDB.betaStepDown93to92) {
				rootDict.put("Product Version", "9.1");
			}
			NSObject pv = rootDict.get("Product Version");
			if (pv != null) {
				writeRepairLog(ps, "version: " + pv);
			} else {
				writeRepairLog(ps, "null version");
			}
			updateInfoProductVersion(rootDict, ps);
            if (MBDB.betaStepDown11to10) {
                rootDict.put("Product Version", "10.3");
            }
            PropertyListParser.saveAsXML(rootDict, infoPlist);
    	} catch (Exception e) {
    		throw new RuntimeException(e);
    	}
	}
	
	/**
	 * Creates a new temporary folder in the backup root as cleaningBackup and pairs it with
	 * workingBackup in a CopyCache. It resets savings, shows the folder name, and writes -1 to the
	 * mark file. The -1 lists the folder as unfinished until finishedCleaning overwrites it, so an
	 * interrupted run stays deletable from the list. Throws IOException if the folder or mark
	 * cannot be written.
	 */
	protected CopyCache setupCopy() throws IOException {
		cleaningBackup = Util.createTempDirectory(new File(BackupLoader.getBackupPath()));
		//do copying and linking
		CopyCache c = new CopyCache(workingBackup, cleaningBackup);
		savings = 0;
		StringBuilder out = new StringBuilder();
		out.append("$('#our_folder').text('");
        out.append(cleaningBackup.getName());
        out.append("');");
		mainThreadBrowserExec(out.toString());
		//mark the backup as unfinished until cleaning completes
		File markFile = new File(cleaningBackup, CLEAN_MARK_FILENAME);
		PrintStream ps = new PrintStream(markFile);
		ps.println(-1);
		ps.close();
		return c;
	}

    /**
     * Never returns null: a null from the plain lookup becomes an empty dictionary.
     */
    public static NSDictionary getBackupApps(File bkFolder) {
        NSDictionary toRet = getBackupAppsPlain(bkFolder);
        if (toRet == null) {
            return new NSDictionary();
        } else {
            return toRet;
        }
    }

    /**
     * Returns the Applications dictionary from the folder's Manifest.plist. It returns null only
     * when the folder is null or not a directory. A missing or unreadable plist, or one without an
     * Applications dictionary, gives an empty dictionary.
     */
    public static NSDictionary getBackupAppsPlain(File bkFolder) {
        try {
            if (bkFolder == null || !bkFolder.isDirectory()) {
                return null;
            }
            File manifestPlist = EncryptionReader.getManifestPlist(bkFolder);
            if (manifestPlist == null || !manifestPlist.exists()) {
                //no such plist, return empty
                return new NSDictionary();
            }
            NSDictionary manifestDict = (NSDictionary)PropertyListParser.parse(manifestPlist);
            if (manifestDict == null) {
                return new NSDictionary();
            }
            NSObject applications = manifestDict.objectForKey("Applications");
            if (applications instanceof NSDictionary) {

                return (NSDictionary)applications;
            }
            //missing applications, but plist exists
            return new NSDictionary();
        } catch (Exception e) {
            new RuntimeException(e).printStackTrace();
            return new NSDictionary();
        }
    }

	/**
	 * Used when no manifest could be read. It creates a blank manifest from the original folder
	 * and logs whether the expected manifest file exists there or in Snapshot. It then adds
	 * camera-roll records from the photos database and writes the manifest into the new folder.
	 */
	private MBDB reconstructBackup(CopyCache c) {
		PrintStream ps = c.openLoggingWriter();
		writeRepairLog(ps, "reconstructing file manifest");
		File oldBK = c.getOriginalBKFolder();
		MBDB mbdb = MBDB.createBlankManifest(oldBK);
		writeRepairLog(ps, "reconstructed manifest is " + mbdb.getClass());
		String fn = mbdb.getProperFilename();
		try {
			writeRepairLog(ps, fn + " exists? " + new File(oldBK, fn).exists());
			writeRepairLog(ps, fn + " snapshot? " + new File(new File(oldBK, "Snapshot"), fn).exists());
		} catch (Exception e) {
			writeRepairLog(ps, "Error looking for original mbdbs");
		}
		insertRecordsForCameraRoll(mbdb, c, mbdb.getUsedIdents(), ps);
		mbdb.writeDB(new File(c.getNewBKFolder(), fn));
		ps.close();
		return mbdb;
	}

	/**
	 * Adds CameraRollDomain records from every copy of the photos database found in the original
	 * folder. BIG_IMAGE_CRAWL is turned on when no database exists, or when every database was
	 * read and the original has a Snapshot folder. Once one database fails, && skips the rest.
	 */
	private void insertRecordsForCameraRoll(MBDB mbdb, CopyCache c, HashSet<Long> usedIdents, PrintStream ps) {
		MBDB.Record frRoll = mbdb.newRecord("CameraRollDomain", "Media/PhotoData/Photos.sqlite");
		ArrayList<File> photosdbs = Util.findRecordsInBackup(c.getOriginalBKFolder(), frRoll);
		if (photosdbs.size() == 0) {
			writeRepairLog(ps, "no photos db, do deep photo search");
			BIG_IMAGE_CRAWL = true;
		} else {
			boolean goodSoFar = true;
			for (File photosdb : photosdbs) {
			    writeRepairLog(ps, "photos db sn? " + photosdb.getParentFile());
				goodSoFar = goodSoFar && insertRecordsForCameraRollWork(photosdb, mbdb, usedIdents, ps);

            }
			if (goodSoFar && c.originalHasSnapshot()) {
				BIG_IMAGE_CRAWL = true;
			}
		}
	}
	
	

	/**
	 * Queries a temporary copy of the photos database, so the backup's own file is never opened.
	 * It adds a record for each asset whose directory starts with DCIM: DCIM/100APPLE with
	 * IMG_0001.JPG becomes Media/DCIM/100APPLE/IMG_0001.JPG. Returns false on any exception, after
	 * closing the connection.
	 */
	private boolean insertRecordsForCameraRollWork(File photosdb, MBDB mbdb, HashSet<Long> usedIdents, PrintStream ps) {
		Connection conn = null;
		try {
		File photosdbcopy = File.createTempFile("photos", ".sqlite");
		photosdbcopy.deleteOnExit();
		PDB.copyFile(photosdb, photosdbcopy);
		conn = SqliteJDBC.connectToDB(photosdbcopy.getAbsolutePath());
		Statement statement = conn.createStatement();
		ResultSet results = statement.executeQuery("select ZDIRECTORY, ZFILENAME from ZGENERICASSET");
		while (results.next()) {
		    String dir = results.getString(1);
		    String file = results.getString(2);
		    if (dir == null || file == null || !dir.startsWith("DCIM")) {
		        continue;
		    }
		    mbdb.addFakeRecord(mbdb.newRecord("CameraRollDomain", "Media/" + dir + "/" + file), usedIdents);
		}
		results.close();
		statement.close();
		conn.close();
		return true;
		} catch (Exception e) {
			writeRepairLog(ps, "exception in photos db");
			// closing the connection also closes its statement
			Util.closeQuietly(conn);
			return false;
		}
	}

	
	/**
	 * Probes every name IMG_nnnn with nine extensions, numbers from firstNumber to 9998, in one
	 * roll folder, for example Media/DCIM/100APPLE/IMG_0012.JPG. Starting from 0 that is 89,991
	 * names. Names in knownManifest count as found; others are added to targetManifest when the
	 * file exists in the cache. Returns true if any name was found, and posts one message per
	 * folder that gained records.
	 */
	public boolean searchForPhotosInRoll(String rollFolder, int firstNumber, MBDB knownManifest, MBDB targetManifest, CopyCache c, HashSet<Long> usedIdents) {
        String cameraRollDomain = "CameraRollDomain";
        
        String[] tries = new String[] {".JPG", ".jpg", ".mp4", ".MP4", ".PNG", ".png", ".MOV", ".mov", ".HEIC"};
        
        String rollPath = "Media/DCIM/" + rollFolder + "/";
        
        boolean toRet = false;
        boolean reported = false;
        
        //file names like IMG_0012.JPG, IMG_5341.mov
        for (int i = firstNumber; i < 9999; i++) {
            for (int t = 0; t < tries.length; t++) {
                // A capacity of 34 fits names like Media/DCIM/100APPLE/IMG_0012.HEIC, which has 33
                // characters.
                StringBuilder entry = new StringBuilder(34);
                entry.append(rollPath);
                entry.append("IMG_");
                entry.append(String.format("%04d", Integer.valueOf(i)));
                entry.append(tries[t]);
                String potentialPhoto = entry.toString();

                if (knownManifest.findRecordIndex(cameraRollDomain, potentialPhoto) >= 0) {
                    //already here
                    toRet = true;
                } else {
                    MBDB.Record candidate = targetManifest.newRecord(cameraRollDomain, potentialPhoto);
                    if (c.fileExists(candidate)) {
                        toRet = true;
                        targetManifest.addFakeRecord(candidate, usedIdents);
                        if (!reported) {
                            StringBuilder output = new StringBuilder("$('#savings_detail').append('<li class=\"list-group-item\">Adding camera-roll photo(s) in roll ");
                            output.append(StringEscapeUtils.escapeEcmaScript(rollFolder));
                            output.append("</li>');");
                            mainThreadBrowserExec(output);
                            reported = true;
                        }
                    }
                }
            }
        }
        
        return toRet;
	}
	
	/**
	 * Copies the message database out of the backup and adds its record, plus the write-ahead log
	 * when present. Each attachment path is cut at its Library/SMS part and added under
	 * MediaDomain only if that file is in the original backup. Any exception is logged and ends
	 * the method.
	 */
	private void insertRecordsForSMSAttachments(MBDB mbdb, CopyCache c, HashSet<Long> usedIdents, PrintStream ps) {
		try {
			File db = File.createTempFile("smsdb", ".sqlite");
			db.deleteOnExit();
			MBDB.Record smsdb = mbdb.newRecord("HomeDomain", "Library/SMS/sms.db");
			if (!c.copyToTemp(smsdb, db)) {
                writeRepairLog(ps, "no sms db");
                return;
            }

			mbdb.addFakeRecord(smsdb, usedIdents);
			writeRepairLog(ps, "have sms db");

            // The log copy is named after the temporary database plus -wal, the name SQLite looks
            // for beside a database, so the query sees the logged changes.
            File wal = new File(db.getParent(), db.getName() + "-wal");
            wal.deleteOnExit();
			MBDB.Record smsdbwal = mbdb.newRecord("HomeDomain", "Library/SMS/sms.db-wal");
			if (c.copyToTemp(smsdbwal, wal)) {
				mbdb.addFakeRecord(smsdbwal, usedIdents);
                writeRepairLog(ps, "have wal");
            }

			File origBackup = c.getOriginalBKFolder();

			Connection conn = SqliteJDBC.connectToDB(db.getAbsolutePath());
			Statement statement = conn.createStatement();
			ResultSet results = statement.executeQuery("select filename from attachment");
			while (results.next()) {
				String w = results.getString(1);
				if (w == null) {
					continue;
				}
				// For example, ~/Library/SMS/Attachments/ab/x.jpg becomes
				// Library/SMS/Attachments/ab/x.jpg; paths without Library/SMS are skipped.
				int subIndex = w.indexOf("Library/SMS");
				if (subIndex < 0) {
					continue;
				}
				String addedpath = w.substring(subIndex);
				//only add attachments present in the original backup
				MBDB.Record rec = mbdb.newRecord("MediaDomain", addedpath);
				File discover = Util.findRecordInBackup(origBackup, rec);
				if (discover == null) {
					continue;
				}
				mbdb.addFakeRecord(rec, usedIdents);
			}
			results.close();
			statement.close();
			conn.close();
		} catch (Exception e) {
			writeRepairLog(ps, "exception in sms db");
		}
	}

    /**
     * For a ManifestDB, copies the notes group database and also requires the notes settings
     * plist. It then adds both, plus every attachment Media/<identifier>/<filename> and preview
     * Previews/<identifier>.png found in the original backup. Older manifests get only the legacy
     * notes database record, added without a file check.
     */
    private void insertRecordsForNotes(MBDB mbdb, CopyCache c, HashSet<Long> usedIdents, PrintStream ps) {
        if (mbdb instanceof ManifestDB) {
            try {
                File origBackup = c.getOriginalBKFolder();
                File db = File.createTempFile("smsdb", ".sqlite");
                db.deleteOnExit();
			    String notesGroupId = "AppDomainGroup-group.com.apple.notes";
                MBDB.Record notesdb = mbdb.newRecord(notesGroupId, "NoteStore.sqlite");
                if (!c.copyToTemp(notesdb, db)) {
                    writeRepairLog(ps, "no have notes db");
                    return;
                }

                MBDB.Record notesSettings = mbdb.newRecord("HomeDomain", "Library/Preferences/com.apple.mobilenotes.plist");
                if (Util.findRecordInBackup(origBackup, notesSettings) == null) {
                    writeRepairLog(ps, "no notes settings");
                    return;
                }

                mbdb.addFakeRecord(notesdb, usedIdents);
                mbdb.addFakeRecord(notesSettings, usedIdents);
                writeRepairLog(ps, "have notes db");

                Connection conn = SqliteJDBC.connectToDB(db.getAbsolutePath());
                Statement statement = conn.createStatement();
                ResultSet results = statement.executeQuery("SELECT ZIDENTIFIER, ZFILENAME from ZICCLOUDSYNCINGOBJECT WHERE ZFILENAME is not null");

                while (results.next()) {
                    String identifier = results.getString(1);
                    String filename = results.getString(2);
                    
                    if (identifier == null || filename == null || filename.length() <= 0) {
                        continue;
                    }

                    MBDB.Record rec = mbdb.newRecord(notesGroupId, "Media/" + identifier + "/" + filename);
                    File discover = Util.findRecordInBackup(origBackup, rec);
                    if (discover == null) {
                        continue;
                    }
                    mbdb.addFakeRecord(rec, usedIdents);
                }
                results.close();

                results = statement.executeQuery("SELECT ZIDENTIFIER from ZICCLOUDSYNCINGOBJECT where ZHEIGHT is not null and ZIDENTIFIER is not null");

                while (results.next()) {
                    String uhash = results.getString(1);
                    
                    MBDB.Record rec = mbdb.newRecord(notesGroupId, "Previews/" + uhash + ".png");
                    File discover = Util.findRecordInBackup(origBackup, rec);
                    if (discover == null) {
                        continue;
                    }
                    mbdb.addFakeRecord(rec, usedIdents);
                }

                results.close();
                statement.close();
                conn.close();
            } catch (Exception e) {
                writeRepairLog(ps, "exception in notes db");
            }
        } else {
            mbdb.addFakeRecord(mbdb.newRecord("HomeDomain", "Library/Notes/notes.sqlite"), usedIdents);
        }
    }
	
	@SuppressWarnings("unused")
	private void insertRecordsForContacts(MBDB mbdb, CopyCache c, HashSet<Long> usedIdents) {
		MBDB.Record adbook = mbdb.newRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
		MBDB.Record adimages = mbdb.newRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");
		
		MBDB.Record adbookw = mbdb.newRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal");
		MBDB.Record adimagesw = mbdb.newRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");
		checkExistsAndAddRecord(mbdb, c, usedIdents, adbook);
		checkExistsAndAddRecord(mbdb, c, usedIdents, adimages);
		checkExistsAndAddRecord(mbdb, c, usedIdents, adbookw);
		checkExistsAndAddRecord(mbdb, c, usedIdents, adimagesw);
	}

	/**
	 * Adds the four calendar database and log files, each only if it is already in the manifest or
	 * present in the backup.
	 */
	private void insertRecordsForCalendar(MBDB mbdb, CopyCache c, HashSet<Long> usedIdents) {
		MBDB.Record[] makes = new MBDB.Record[] {
				mbdb.newRecord("HomeDomain", "Library/Calendar/Extras.db"),
				mbdb.newRecord("HomeDomain", "Library/Calendar/Extras.db-wal"),
				mbdb.newRecord("HomeDomain", "Library/Calendar/Calendar.sqlitedb"),
				mbdb.newRecord("HomeDomain", "Library/Calendar/Calendar.sqlitedb-wal")
		};
		for (MBDB.Record rec : makes) {
			checkExistsAndAddRecord(mbdb, c, usedIdents, rec);
		}
	}

    /**
     * Copies a messaging app's contacts database from its shared group container and adds its
     * record. Each named attachment under the app's Documents/Attachments is added only if the
     * file is in the original backup.
     */
    private void insertRecordsForViber(MBDB mbdb, CopyCache c, HashSet<Long> usedIdents, PrintStream ps) {
        try {
            File origBackup = c.getOriginalBKFolder();
            File db = File.createTempFile("viberdb", ".sqlite");
            db.deleteOnExit();
            MBDB.Record viberdb = mbdb.newRecord("AppDomainGroup-group.viber.share.container", "database/Contacts.data");
            if (!c.copyToTemp(viberdb, db)) {
                writeRepairLog(ps, "no viber db");
                return;
            }

            mbdb.addFakeRecord(viberdb, usedIdents);

            Connection conn = SqliteJDBC.connectToDB(db.getAbsolutePath());
            Statement statement = conn.createStatement();
            ResultSet results = statement.executeQuery("select ZNAME from ZATTACHMENT where ZNAME is not null");
            while (results.next()) {
                String w = results.getString(1);
                //only add attachments present in the original backup
                MBDB.Record mediarec = mbdb.newRecord("AppDomain-com.viber", "Documents/Attachments/" + w);
                File discover = Util.findRecordInBackup(origBackup, mediarec);
                if (discover == null) {
                    continue;
                }
                mbdb.addFakeRecord(mediarec, usedIdents);
            }
            results.close();
            statement.close();
            conn.close();
        } catch (Exception e) {
            writeRepairLog(ps, "exception in viber db");
        }
    }

	/**
	 * Collects a messaging app's data. It adds the chat database, every media and thumbnail path
	 * the database lists, status pictures from the contacts database, and a fixed list of settings
	 * and data files in both domains. Each file is added only if present. A failed query is
	 * ignored, so the fixed lists still run.
	 */
	private void insertRecordsForWhatsApp(MBDB mbdb, CopyCache c, HashSet<Long> usedIdents) {
		try {
			c.getOriginalBKFolder();

			File db = File.createTempFile("ChatStorage", ".sqlite");
			db.deleteOnExit();

			MBDB.Record chatstorage = mbdb.newRecord("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", "ChatStorage.sqlite");
			boolean gotChatStorage = c.copyToTemp(chatstorage, db);
			// The group-container location is tried first, and the app's Documents location is the
			// fallback.
			if (!gotChatStorage) {
				chatstorage = mbdb.newRecord("AppDomain-net.whatsapp.WhatsApp", "Documents/ChatStorage.sqlite");
				gotChatStorage = c.copyToTemp(chatstorage, db);
			}

			if (gotChatStorage) {
				mbdb.addFakeRecord(chatstorage, usedIdents);

				try {
					Connection conn = SqliteJDBC.connectToDB(db.getAbsolutePath());
					Statement statement = conn.createStatement();
					ResultSet exec = statement.executeQuery("select ZMEDIALOCALPATH, ZXMPPTHUMBPATH from ZWAMEDIAITEM");
					while (exec.next()) {
						String path = exec.getString(1);
						if (path != null) {
							MBDB.Record mediarec = mbdb.newRecord("AppDomain-net.whatsapp.WhatsApp", "Library/" + path);
							checkExistsAndAddRecord(mbdb, c, usedIdents, mediarec);
						}
						String thumbPath = exec.getString(2);
						if (thumbPath != null) {
							MBDB.Record mediarec = mbdb.newRecord("AppDomain-net.whatsapp.WhatsApp", "Library/" + thumbPath);
							checkExistsAndAddRecord(mbdb, c, usedIdents, mediarec);
						}
					}
					exec.close();
					statement.close();
					conn.close();
				} catch (Throwable te) {

				}
			}

			File contactsDb = File.createTempFile("Contacts", ".sqlite");
			contactsDb.deleteOnExit();
			MBDB.Record contactsRecord = mbdb.newRecord("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", "Contacts.sqlite");
			boolean gotContacts = c.copyToTemp(contactsRecord, contactsDb);
			if (gotContacts) {
				mbdb.addFakeRecord(contactsRecord, usedIdents);

				try {
					Connection conn = SqliteJDBC.connectToDB(contactsDb.getAbsolutePath());
					Statement statement = conn.createStatement();
					ResultSet exec = statement.executeQuery("select ZPICTUREPATH from ZWASTATUS");
					while (exec.next()) {
						String path = exec.getString(1);
						if (path != null) {
							MBDB.Record mediarec = mbdb.newRecord("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", path);
							checkExistsAndAddRecord(mbdb, c, usedIdents, mediarec);
						}
					}
					exec.close();
					statement.close();
					conn.close();
				} catch (Throwable te) {

				}
			}


			String[] appDomainFiles = {
					"Documents/StatusMessages.plist",
					"Documents/SyncHistory.plist",
					"Documents/wallpaper",
					"Library/Preferences/net.whatsapp.WhatsApp.plist",
					"Documents/Colors.plist",
					"Documents/blockedcontacts.dat",
					"Documents/calls.log",
					"Library/Backup/Uploaded.plist",
					"Documents/current_wallpaper.jpg",
					"Library/FieldStats/wam.wam",
					"Library/Logs/active.log",
					"Library/Preferences/UITextInputContextIdentifiers.plist",
			};

			String[] groupDomainFiles = {
					"ChatSearch.sqlite",
					"Library/Preferences/group.net.whatsapp.WhatsApp.shared.plist",
					"pw.dat",
					"PPDB.plist",
					"ContactsV2.sqlite",
					"Biz/Biz.sqlite",
					"Media/Profile/Photo.jpg",
					"emoji.sqlite",
					"emojis.sqlite",
			};
			for (String s : appDomainFiles) {
				checkExistsAndAddRecord(mbdb, c, usedIdents, mbdb.newRecord("AppDomain-net.whatsapp.WhatsApp", s));
			}

			for (String s : groupDomainFiles) {
				checkExistsAndAddRecord(mbdb, c, usedIdents, mbdb.newRecord("AppDomainGroup-group.net.whatsapp.WhatsApp.shared", s));
			}

		} catch (Throwable e) {
			e.printStackTrace();
        }
    }
	
	/**
	 * Returns true when the record is already in the manifest, or when its file exists in the
	 * cache and the record was added; false otherwise. A record is never added twice.
	 */
	private boolean checkExistsAndAddRecord(MBDB mbdb, CopyCache c, HashSet<Long> usedIdents, MBDB.Record rec) {
		int existingIndex = mbdb.findRecordIndex(rec.domain, rec.path);
		if (existingIndex >= 0) {
			//already present in backup
			return true;
		}
		
		if (c.fileExists(rec)) {
			mbdb.addFakeRecord(rec, usedIdents);
			return true;
		}
		return false;
	}

    /**
     * Adds the record only when its file is found and its detected MIME type equals one of
     * expectTypes; returns whether it was added.
     */
    private boolean checkMimeTypeAndAddRecord(MBDB mbdb, CopyCache c, HashSet<Long> usedIdents, MBDB.Record rec, String[] expectTypes) {
        File ordinaryRecordF = c.getFile(rec);
        boolean added = false;
        if (ordinaryRecordF != null) {
            //file was found, let's type detect
            String mime = MBDB.Record.detectMimeTypeWithFile(ordinaryRecordF);
            if (mime != null) {
                for (String exp : expectTypes) {
                    if (mime.equals(exp)) {
                        mbdb.addFakeRecord(rec, usedIdents);
                        return true;
                    }
                }
            }
        }
        return added;
    }


    /**
     * Writes lines of the form "<short date-time>: message". Any Throwable is swallowed, including
     * the NullPointerException from a null stream, so logging cannot interrupt a repair.
     */
    public static void writeRepairLog(PrintStream ps, String st) {
	    try {
            ps.print(globalShortFormatter.format(new Date()));
			ps.print(": ");
			ps.println(st);
        } catch (Throwable e) {
	        //logging must never break the repairs
        }
    }
}
