/*
 * Shared helpers for a desktop SWT application that is built as one of several product kinds. A
 * static initializer reads Kind.softwareKind once and fixes the version string, update base URL,
 * installer naming and info-file fields, which the naming, welcome, update dialog and download
 * methods then read. Other groups cache SWT images by path, place windows from saved preferences,
 * open files, folders and URLs through OS commands, pull GPS, date and thumbnail data from EXIF
 * via metadata-extractor, format sizes and CSV fields, and send form POSTs for reports. Most
 * OS-specific methods branch on isMac() and use Windows commands otherwise.
 */
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.Rational;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.exif.GpsDirectory;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.ImageFileNameProvider;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Util {
	private static boolean USES_CIPHER_UPDATE = false;
	/**
	 * Switches read by the static initializer, canSkipBackups and downloadWithDialog; the
	 * initializer runs once, so changing these at run time does not recompute the version or URL
	 * fields.
	 */
	public static boolean WILL_UPDATE_TO_5 = true;
	public static boolean WILL_UPDATE_TO_7 = true;
	
	/**
	 * Set only by the static initializer below, according to the product kind; downloadWithDialog
	 * and oldUpdateAvailable build their URLs from it.
	 */
	private static String updateBaseURL;
	/**
	 * Concatenated directly with a version string to form the remote installer name, as in
	 * updateBaseURL/prefix11.2.5 plus the extension.
	 */
	private static String PRODUCT_NAME_PREFIX_WIN;
	private static String PRODUCT_NAME_PREFIX_MAC;
	private static String PRODUCT_INSTALLER_EXTENSION_WIN;
	/**
	 * Name of the plain-text file under updateBaseURL that oldUpdateAvailable reads; kinds that
	 * never assign it leave it null.
	 */
	private static String TM_INFO;
	/**
	 * Dotted version compared numerically by isAtLeastVersion and updateAvailable, and placed in
	 * welcome and fallback update URLs.
	 */
	public static String currentVersion;

	static {
		// Both prefixes begin with the product code cast to a single char; the older-scheme
		// branches below replace them for two kinds.
		if (WILL_UPDATE_TO_5) {
			PRODUCT_NAME_PREFIX_WIN = (char)Registration.getProductCode() + "_windows";
			PRODUCT_NAME_PREFIX_MAC = (char)Registration.getProductCode() + "_mac";
		}
		
		// Every product kind needs a case here: the default throws, which fails class
		// initialization, so the first use of Util raises ExceptionInInitializerError and later
		// uses NoClassDefFoundError.
		switch(Kind.softwareKind) {
		case TMATTACH:
		case TEXTMESSAGE:
			// WILL_UPDATE_TO_7 is checked first, so with both switches true the newest version
			// string is chosen.
			if (WILL_UPDATE_TO_7) {
				currentVersion = "11.2.4";
			} else if (WILL_UPDATE_TO_5) {
				currentVersion = "5.5.25";
			} else {
				currentVersion = "4.4.3";
			}
			
			if (WILL_UPDATE_TO_5) {
				// Macs below 10.7 get their own update directory. Calling isLeopardOrSnow inside
				// the initializer works because it only reads system properties and uses
				// compareVersionStrings, none of which depend on fields set in this block.
				if (isLeopardOrSnow()) {
					updateBaseURL = "http://vendor.example/updates/leopards";					
				} else {
					updateBaseURL = "http://vendor.example/updates";
				}
			} else {
				// The older scheme uses a product-specific directory and fixed name prefixes in
				// place of the product-code prefixes built at the top.
				updateBaseURL = "http://vendor.example/dtmu";
				PRODUCT_NAME_PREFIX_WIN = "tm_windows";
				PRODUCT_NAME_PREFIX_MAC = "tm_mac";
			}
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			TM_INFO = "tm_info";
			break;
		case VOICEMAIL:
			if (WILL_UPDATE_TO_7) {
				currentVersion = "11.0.1";
			} else if (WILL_UPDATE_TO_5) {
				currentVersion = "5.2.3";
			} else {
				currentVersion = "4.3.0";
			}
			
			if (WILL_UPDATE_TO_5) {
				if (isLeopardOrSnow()) {
					updateBaseURL = "http://vendor.example/updates/leopards";					
				} else {
					updateBaseURL = "http://vendor.example/updates";
				}
			} else {
				updateBaseURL = "http://vendor.example/dvmu";
				PRODUCT_NAME_PREFIX_WIN = "vm_windows";
				PRODUCT_NAME_PREFIX_MAC = "vm_mac";
			}
			// This kind alone uses an .exe installer on Windows; the others here use .msi.
			PRODUCT_INSTALLER_EXTENSION_WIN = ".exe";
			TM_INFO = "vm_info";
			break;
		case SCAVENGER:
			if (WILL_UPDATE_TO_7) {
				currentVersion = "11.2.2";
			} else {
				currentVersion = "5.0.27";
			}
			
			if (isLeopardOrSnow()) {
				updateBaseURL = "http://vendor.example/updates/leopards";
			} else {
				updateBaseURL = "http://vendor.example/updates";
			}
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			TM_INFO = "bb_info";
			break;
		case ADDRESSBOOK:
			// This kind ignores both switches and the OS check, and sets TM_INFO to null
			// explicitly.
			currentVersion = "5.0.4";
			updateBaseURL = "http://vendor.example/updates";
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			TM_INFO = null;
			break;
		// Kinds from here on leave TM_INFO unassigned and keep the product-code prefixes built at
		// the top of the block.
		case CLEANER:
			currentVersion = "8.0.1";
			if (isLeopardOrSnow()) {
				updateBaseURL = "http://vendor.example/updates/leopards";
			} else {
				updateBaseURL = "http://vendor.example/updates";
			}
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		case REPAIR:
			currentVersion = "11.2.4";	
			if (isLeopardOrSnow()) {
				updateBaseURL = "http://vendor.example/updates/leopards";
			} else {
				updateBaseURL = "http://vendor.example/updates";
			}
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		case WHATSAPP:
			currentVersion = "11.0.4";
			if (isLeopardOrSnow()) {
				updateBaseURL = "http://vendor.example/updates/leopards";
			} else {
				updateBaseURL = "http://vendor.example/updates";
			}

			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		case BATTERY:
			currentVersion = "7.0.0";	
			if (isLeopardOrSnow()) {
				updateBaseURL = "http://vendor.example/updates/leopards";
			} else {
				updateBaseURL = "http://vendor.example/updates";
			}
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		case ACTIVITY:
			currentVersion = "11.2.0";	
			if (isLeopardOrSnow()) {
				updateBaseURL = "http://vendor.example/updates/leopards";
			} else {
				updateBaseURL = "http://vendor.example/updates";
			}
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		case REFRESH:
			currentVersion = "11.2.0";	

			if (isLeopardOrSnow()) {
				updateBaseURL = "http://vendor.example/updates/leopards";
			} else {
				updateBaseURL = "http://vendor.example/updates";
			}
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;			
		// Two kinds share one version and URL setup by falling through.
		case PLTOOL:
		case SCREEN:
			currentVersion = "1.0.0";	

			if (isLeopardOrSnow()) {
				updateBaseURL = "http://vendor.example/updates/leopards";
			} else {
				updateBaseURL = "http://vendor.example/updates";
			}
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;
		case ICLOUD:
			currentVersion = "11.0.0";	

			if (isLeopardOrSnow()) {
				updateBaseURL = "http://vendor.example/updates/leopards";
			} else {
				updateBaseURL = "http://vendor.example/updates";
			}
			PRODUCT_INSTALLER_EXTENSION_WIN = ".msi";
			break;			
		default: {
			throw new RuntimeException("Need to fill in product version");
		}
		}
	}
	
	/**
	 * Joins the display name with the full dotted version; throws like getProductName for a kind
	 * without a name.
	 */
	public static String getVersionString() {
		return getProductName() + " " + currentVersion;
	}
	
	/**
	 * Keeps only the text before the first dot, so 11.2.4 gives 11; a version with no dot, or one
	 * that starts with a dot (firstDot 0), is used whole.
	 */
	public static String getMajorVersionString() {
		String versionString = currentVersion;

		int firstDot = versionString.indexOf(".");
		if(firstDot > 0) {
			versionString = versionString.substring(0, firstDot);
		}
		
		return getProductName() + " " + versionString;
	}
	
	/**
	 * Marker string per product group; unlisted kinds such as CLEANER, REPAIR and BATTERY all
	 * share the default tag.
	 */
	public static String getBackupTag() {
		switch(Kind.softwareKind) {
		case TMATTACH:
		case SCAVENGER:
		case ADDRESSBOOK:
		case WHATSAPP:
			return "DecipherBB.Tag.SafeToErase";
		case TEXTMESSAGE:		
			return "DecipherTM10.Mark.SafeToErase";
		case VOICEMAIL:
			return "DecipherVM10.Mark.SafeToErase";
		case PLTOOL:
		case SCREEN:
			return "Decipher.PV.SafeToErase";
		default:
			return "PleaseEraseMe.Decipher";
		}
	}
	
	/**
	 * Unlike getBackupTag this throws for an unlisted kind, and version strings, temp directory
	 * names, update dialogs and the updater set-up all call it.
	 */
	public static String getProductName() {
		switch(Kind.softwareKind) {
		case TMATTACH:
			return "BETA: DTM Attachment Recovery";
		case TEXTMESSAGE:
			return "Decipher TextMessage";
		case VOICEMAIL:
			return "Decipher VoiceMail";
		case SCAVENGER:
			return "Decipher Backup Browser";
		case ADDRESSBOOK:
			return "Decipher Contact Browser";
		case CLEANER:
			return "Decipher Phone Cleaner";
		case REPAIR:
			return "Decipher Backup Repair";
		case WHATSAPP:
			return "Decipher WhatsApp";
		case BATTERY:
			return "Decipher Battery Status";
		case ACTIVITY:
			return "Decipher Activity Transfer";
		case REFRESH:
			return "Decipher Phone Refresh";
		case PLTOOL:
		case SCREEN:
			return "Decipher Parent View";
		case ICLOUD:
			return "Decipher iCloud Backup Downloader";
		default: {
			throw new RuntimeException("Add product name");
		}
		}
	}
	
	/**
	 * Only the listed kinds have a welcome page; any other kind throws, so getWelcomeURL must not
	 * be called for them.
	 */
	public static String getWelcomeURLPrefix() {
		String welcomeURL = null;
		switch(Kind.softwareKind) {
		case TMATTACH:
			welcomeURL = "http://vendor.example/welcome/tma-welcome.html";
			break;	
		case TEXTMESSAGE:
			welcomeURL = "http://vendor.example/welcome/tm-welcome.html";
			break;
		case VOICEMAIL:
			welcomeURL = "http://vendor.example/welcome/vm-welcome.html";
			break;	
		case SCAVENGER:
		case PLTOOL:
			welcomeURL = "http://vendor.example/welcome/bb-welcome.html";
			break;
		case ADDRESSBOOK:
			welcomeURL = "http://vendor.example/welcome/cb-welcome.html";
			break;	
		case WHATSAPP:
			welcomeURL = "about:none";
			break;
		default: {
			throw new RuntimeException("Put in a welcome url");
		}
		}
		
		return welcomeURL;
	}

	/**
	 * Always appends with a leading '?', so the prefix must carry no query of its own. Example: a
	 * per-device trial with 2 devices at version 11.2.4 gives
	 * prefix?trial=yes&devices=2&version=11.2.4; otherwise the license code is appended as lc=
	 * without encoding.
	 */
	public static String getWelcomeURL(long deviceCount) {
		String welcomeURL = getWelcomeURLPrefix();
		
		if (Registration.isPerDeviceTrial()) {
			welcomeURL += "?trial=yes";
		} else {
			welcomeURL += "?lc=" + Registration.getLicenseCode();
		}
		welcomeURL += "&devices=" + deviceCount;
		welcomeURL += "&version=" + Util.currentVersion;
		
		return welcomeURL;
	}
	
	/**
	 * CLEANER shares the default label with every unlisted kind.
	 */
	public static String getBackupLabel() {
		switch(Kind.softwareKind) {
		case TMATTACH:
		case SCAVENGER:
		case ADDRESSBOOK:
		case WHATSAPP:
			return "Backup Date: ";
		case CLEANER:
		default:
			return "Last Backup: ";
		}
	}
	
	/**
	 * The listed kinds never allow skipping; every other kind follows WILL_UPDATE_TO_5.
	 */
	public static boolean canSkipBackups() {
		switch(Kind.softwareKind) {
		case TMATTACH:
		case SCAVENGER:
		case ADDRESSBOOK:
		case CLEANER:
			return false;
		case WHATSAPP:
			return false;
		default:
			return Util.WILL_UPDATE_TO_5;
		}		
	}
	
	/**
	 * Caches keyed by the exact path string passed in; an entry may hold an image disposed
	 * elsewhere, which the loaders detect and replace. resourcePathToImage serves loadImage and
	 * disposeImage, filePathToImage the file-based pair.
	 */
	private static HashMap<String,Image> filePathToImage = new HashMap<String,Image>();
	private static HashMap<String,Image> resourcePathToImage = new HashMap<String,Image>();
	
	/**
	 * Load an image from a resource path, with 1.5x and 2x variants when available.
	 * Only loads a new image if one has not already been loaded
	 */
	public static Image loadImage(Device device, String imgPath) {
		// A cached image that was disposed is dropped so a fresh one is built instead of returning
		// a dead handle.
		Image image = resourcePathToImage.get(imgPath);
		if (null != image && image.isDisposed()) {
			image = null;
			resourcePathToImage.remove(imgPath);
		}
		
		// Only paths under res/ get the multi-resolution providers; any other path goes straight
		// to the plain resource load at the end.
		if(null == image && imgPath.startsWith("res/")) {
			try {
				ImageDataProvider idp = new ImageDataProvider() {
					// Replaces the leading 'res' with the given folder, so res/a.png with prefix
					// res1_5x becomes res1_5x/a.png on the classpath; a missing resource or a
					// decode failure gives null for that zoom.
					private ImageData getImageDataFor(String imgPath, String prefix) {
						try {
							imgPath = imgPath.substring("res".length());
							try (InputStream in = Util.class.getResourceAsStream(prefix + imgPath)) {
								if(null == in) {
									return null;
								}
								
								return new ImageData(in);
							}
						} catch (Exception e) {
							return null;
						}	
					}
		
					@Override
					public ImageData getImageData(int zoom) {
						// Only 100, 150 and 200 percent are served; any other zoom gets null.
						switch(zoom) {
						case 100: return getImageDataFor(imgPath, "res");
						case 150: return getImageDataFor(imgPath, "res1_5x");
						case 200: return getImageDataFor(imgPath, "res2_0x");
						default: return null;
						}
					}		
				};
				
				// SWT rejects a provider that has no 100 percent data by throwing, and the catch
				// then moves on to the file-name provider.
				image = new Image(device, idp);
				if(null != image) {
					resourcePathToImage.put(imgPath, image);
					return image;
				}
			} catch (Exception e) {
				// fall back to the file name provider below
				image = null;
			}
			
			if(null == image) {
				try {
					// Second attempt reads from the file system relative to the working directory:
					// 100 percent uses imgPath as given, and the scaled paths are returned only
					// when that file exists.
					ImageFileNameProvider ifnp = new ImageFileNameProvider() {
						@Override
						public String getImagePath(int zoom) {
							String path;
							String noResPath = imgPath.substring("res".length());
							switch(zoom) {
							case 100: return imgPath;
							case 150: path = "res1_5x" + noResPath; break;
							case 200: path = "res2_0x" + noResPath; break;
							default: return null;	
							}
							
							if(new File(path).exists()) {
								return path;
							} else { 
								return null;
							}
						}			
					};
					
					image = new Image(device, ifnp);
					if(null != image) {
						resourcePathToImage.put(imgPath, image);
						return image;
					}
				} catch (Exception e) {
					// fall back to loading the plain resource below
					image = null;	
				}
			}
		}
				
		// Last resort, and the only route for non-res/ paths: SWT decodes the plain classpath
		// stream, and a failure here, such as a missing resource, propagates to the caller.
		if (null == image) {				
			InputStream in = Util.class.getResourceAsStream(imgPath);
			image = new Image(device, in);
			resourcePathToImage.put(imgPath, image);
		}
		
		return image;
	}
	
	/**
	 * Removing the cache entry first makes the next loadImage for this path build a new image; the
	 * path must be the same string used to load it.
	 */
	public static void disposeImage(Image image, String imgPath) {
		resourcePathToImage.remove(imgPath);
		image.dispose();
	}
		
	/**
	 * Same as disposeImage for the file-path cache used by loadImageFromFile.
	 */
	public static void disposeImageFromFile(Image image, String filePath) {
		filePathToImage.remove(filePath);
		image.dispose();
	}
	
	/**
	 * Same cache-or-create pattern as loadImage but keyed by file path, with a single resolution
	 * that SWT reads from the file system.
	 */
	public static Image loadImageFromFile(Device device, String filePath) {
		Image image = filePathToImage.get(filePath);
		if (null != image && image.isDisposed()) {
			image = null;
			filePathToImage.remove(filePath);
		}
		
		if (null == image) {				
			image = new Image(device, filePath);
			filePathToImage.put(filePath, image);
		}
		
		return image;
	}
	
	/**
	 * Case-insensitive test of the text after the last dot: photo.JPG passes, while photo. and
	 * photo fail.
	 */
	public static boolean isValidImage(String name) {
		int lastDot = name.lastIndexOf('.');
		if (lastDot < 0) {
			return false;
		}
		if (lastDot == name.length() -1) {
			return false;
		}
		String extension = name.substring(lastDot + 1);
		if (
				extension.equalsIgnoreCase("jpg") ||
				extension.equalsIgnoreCase("jpeg") ||
				extension.equalsIgnoreCase("png") ||
				extension.equalsIgnoreCase("gif") ||
				extension.equalsIgnoreCase("pluginPayloadAttachment")
				) {
			return true;
		}
		return false;
	}
		
	/**
	 * Draws the whole source stretched into a new width by height image with high-quality
	 * interpolation; the aspect ratio is not kept, the source is left untouched, and the caller
	 * owns the returned image and must dispose it.
	 */
	public static Image resizeImage(Image source, int width, int height,
			Display display) {
		Image scaled = new Image(display, width, height);
		GC gc = new GC(scaled);
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
		gc.drawImage(source, 0, 0, source.getBounds().width,
				source.getBounds().height, 0, 0, width, height);
		gc.dispose();
		return scaled;
	}	
	
	public static String imgSrcUrl(String path) {
		if(isMac()) {
			return fileUrl(path);
		} else {
			return "file:///" + path;
		}		
	}
	
	/* Gets a file://... URL to a file in our resource directory */
	public static String getResURL(String resourceName) {
		// getResource returns null for a name it cannot find, so the resource must exist or this
		// line throws.
		return fileUrl(Util.class.getResource(resourceName).getPath());
	}
	
	/* Gets a file://... URL to a file relative to the working directory */
	public static String getHTMLResURL(String relativePath) {
		if(isMac()) {
			String directory = System.getProperty("user.dir");

			return fileUrl(directory + File.separator + relativePath);
		} else {
			String directory = System.getProperty("user.dir");

			return imgSrcUrl(directory + File.separator + relativePath);
		}
	}
	
	/**
	 * Outside Mac the path is HTML-escaped, not percent-encoded, so & becomes &amp; and spaces
	 * stay; on Mac the multi-argument URI constructor percent-encodes illegal characters such as
	 * spaces, and any failure falls back to the escaped form.
	 */
	public static String fileUrl(String path) {
		try {
			if(!isMac()) {
				return "file://" + StringEscapeUtils.escapeHtml4(path); 
			} else {
				return new URI("file",  "//" + path, null).toURL().toString();
			}			
		} catch (Exception e) {
			return "file://" + StringEscapeUtils.escapeHtml4(path);
		}
	}
	
	public static String internalUrl(String path) {
		try {
			return new URI("display",  "//" + path, null).toURL().toString();			
		} catch (Exception e) {
			return "display:///" + StringEscapeUtils.escapeHtml4(path);
		}
	}
	
	/**
	 * Splits on dots and reads each part as an int; a non-numeric part counts as 0, so 10.7b.1
	 * gives [10, 0, 1], and StringTokenizer skips empty parts, so 5..1 gives [5, 1] and an empty
	 * string gives an empty array.
	 */
	private static int[] getVersionNumbers(String version) {
		StringTokenizer split = new StringTokenizer(version, ".");
		int size = split.countTokens();
		int[] numbers = new int[size];
		
		for(int i = 0; i < size && split.hasMoreTokens(); ++i) {
			String next = split.nextToken();
			try {
				numbers[i] = Integer.parseInt(next);
			} catch (NumberFormatException e) {
				numbers[i] = 0;
			}
		}
		return numbers;
	}
	
	/**
	 * Cached previous-run time in epoch milliseconds; -1 means nothing has been loaded yet.
	 */
	private static long lastRun = -1;
	/**
	 * A call that finds a stored time caches and returns it, and any call that passes the cache
	 * check rewrites the file with the current time. With no file yet lastRun stays -1, so the
	 * next call reads back the time just written; unparsable contents throw before the rewrite and
	 * also leave -1.
	 */
	public static long getLastRunMillis() {
		if(lastRun < 0) {
			File lastRunFile = new File(PDB.decipherAppDir + File.separator + "lastrun" + Registration.getProductCode() + ".dat");
			Date curDate = new Date();
			try {
				if (lastRunFile.exists()) {
					BufferedReader last = new BufferedReader(new InputStreamReader(new FileInputStream(lastRunFile)));
					String contents = last.readLine();
					last.close();
					lastRun = Long.parseLong(contents);
				}
				PrintWriter writer = new PrintWriter(lastRunFile);
				writer.println(curDate.getTime());
				writer.close();
			} catch (Exception e) {
			}
		}
		
		
		return lastRun;
	}
	
	/**
	 * True only on a Mac with os.version below 10.7.0: 10.6.8 compares [10,6,8] against [10,7,0]
	 * and is older, while 10.10 counts as newer because parts compare as numbers, not text.
	 */
	public static boolean isLeopardOrSnow() {
		if(!isMac()) {
			return false;
		} else {
			String osVersion = System.getProperty("os.version");
			if(null == osVersion) {
				return false;
			}
			return Util.compareVersionStrings(osVersion, "10.7.0") < 0;
		}
	}
	
	/**
	 * Matches Mac or mac anywhere in os.name; a missing property counts as not Mac.
	 */
	public static boolean isMac() {
		String osName = System.getProperty("os.name");
		if(null == osName) {
			return false;
		} else {
			return osName.contains("Mac") || osName.contains("mac");
		}
	}
	
	/**
	 * Numeric comparison against currentVersion, so 11.2.4 passes a test against 5.0.0.
	 */
	public static boolean isAtLeastVersion(String major) {
		return compareVersionStrings(currentVersion, major) >= 0;
	}
	
	/**
	 * Returns -1, 0 or +1 from the first differing part, read left to right; 11.2.4 against 11.10
	 * stops at 2 < 10 and gives -1.
	 */
	public static int compareVersionStrings(String versionA, String versionB) {
		int[] numbersA = getVersionNumbers(versionA);
		int[] numbersB = getVersionNumbers(versionB);
		
		// A missing component counts as 0, so 5.1 is older than 5.1.1 and equal to 5.1.0.
		for(int i = 0; i < numbersA.length || i < numbersB.length; ++i) {
			int a = i < numbersA.length ? numbersA[i] : 0;
			int b = i < numbersB.length ? numbersB[i] : 0;
			if(a < b) {
				return -1;
			} else if (a > b) {
				return +1;
			}
		}
		
		return 0;
	}
	
	/**Checks for updates.
	 *@return The string of the version to update to, or null if there is no update.
	 */
	private static String updateAvailable(Shell frame) {		
		// An equal remote version also yields null, so only a strictly newer one is offered.
		String newVersion = Registration.getLatestVersionNumber(frame);
		System.out.println("New version is: " + newVersion);
		if(null == newVersion ) {
			return null;
		} else if(compareVersionStrings(currentVersion, newVersion) < 0) {
			return newVersion;
		} else {
			return null;
		}
	}
	
	/**
	 * Does nothing below version 5.0.0; otherwise each move or resize stores the current point
	 * under its key, which calculateWindowLocation reads back with the same keys.
	 */
	public static void addListenerToSaveLoc(final Shell theWindow, final String locationKey, final String sizeKey) {
		if(isAtLeastVersion("5.0.0")) {
			theWindow.addControlListener(new ControlAdapter() {
				@Override
				public void controlMoved(ControlEvent e) {
					Preferences.setPreferenceItem(locationKey, theWindow.getLocation());
				}
				
				@Override
				public void controlResized(ControlEvent e) {
					Preferences.setPreferenceItem(sizeKey, theWindow.getSize());
				}
			});
		}
	}
	
	/**	This calculates the window location based on the parent, and max dimensions,
	 * 	using the saved location and size preferences when present.
	 */
	public static Rectangle calculateWindowLocation(Shell parent, Display display, int maxWidth, int maxHeight, String locationKey, String sizeKey) {
		// The display is needed below to check the saved location, so it is taken from the parent
		// when not passed.
		if(null == display && null != parent) {
			display = parent.getDisplay();
		}
		
		Point lastLocation = null;
		Point lastSize = null;
		if(null != locationKey) {
			lastLocation = (Point)Preferences.getPreferenceItem(locationKey, null);
			// A saved point outside the display's bounds is dropped, so the window is centred
			// instead.
			if(null != lastLocation && !display.getBounds().contains(lastLocation)) {
				lastLocation = null;
			}
		}
		if(null != sizeKey) {
			lastSize = (Point)Preferences.getPreferenceItem(sizeKey, null);
			// The saved size replaces the requested size, but the overload below still clamps it
			// to the monitor.
			if(null != lastSize) {
				maxWidth = lastSize.x;
				maxHeight = lastSize.y;
			}
		}
		
		Rectangle calculated = calculateWindowLocation(parent, display, maxWidth, maxHeight);
		// Only the corner is replaced; width and height stay as the overload computed them.
		if(null != lastLocation) {
			calculated.x = lastLocation.x;
			calculated.y = lastLocation.y;
		}
		return calculated;
	}
	
	/**
	 * Clamps the size to the parent's monitor client area, or to the primary monitor bounds
	 * without a parent, and centres on the parent shell or on that region. Example: 300x150 over a
	 * parent at (100,100) sized 800x600 gives x = 100 + 400 - 150 = 350 and y = 100 + 300 - 75 =
	 * 325.
	 */
	public static Rectangle calculateWindowLocation(Shell parent, Display display, int maxWidth, int maxHeight) {
		Rectangle parentRegion = null;
		if(null != parent) {
			parentRegion = parent.getMonitor().getClientArea();
		} else if(null != display) {
			parentRegion = display.getPrimaryMonitor().getBounds();
		}
		if(null == parentRegion) {
			throw new RuntimeException("Cannot calculate window location with no monitor information.");
		}
		
		if(maxWidth > parentRegion.width) {
			maxWidth = parentRegion.width;
		}
		if(maxHeight > parentRegion.height) {
			maxHeight = parentRegion.height;
		}
					
		Rectangle actualSize = null;
		// The centred corner is not clamped, so a parent near a monitor edge can push part of the
		// window off that monitor.
		if(null != parent) {
			Rectangle parentBounds = parent.getBounds();
			int x = parentBounds.x + (parentBounds.width / 2) - (maxWidth / 2);
			int y = parentBounds.y + (parentBounds.height / 2) - (maxHeight / 2);
			actualSize = new Rectangle(x, y, maxWidth, maxHeight);
		} else {
			int x = parentRegion.x + (parentRegion.width / 2) - (maxWidth / 2);
			int y = parentRegion.y + (parentRegion.height / 2) - (maxHeight / 2);
			actualSize = new Rectangle(x, y, maxWidth, maxHeight);
		}
		
		return actualSize;
	}
	
	/**
	 * With no version it shows a plain message and returns; otherwise it builds a two-column
	 * modeless dialog whose accept button closes it and calls downloadWithDialog.
	 */
	private static void dialogForUpdate(final Shell parent, final String updateVersion) {
		ResourceBundle strings = Resources.getLocalizedStringsBundle();
		final Display display = parent.getDisplay();
		if(null == updateVersion) {
			Main.dialogIt("There are no updates currently available!\n\nCheck back soon for future updates to " + getProductName() + "!", strings.getString("NO_UPDATE_TITLE"), display, parent);
			return;
		}
		
		// Parent shell, title and border only, so the user leaves through the buttons.
		final Shell myWindow = new Shell(parent, SWT.TITLE | SWT.BORDER);
		Rectangle frameSize = calculateWindowLocation(parent, null, 300, 150);
		myWindow.setSize(frameSize.width, frameSize.height);
		myWindow.setLocation(frameSize.x, frameSize.y);
		GridLayout grid = new GridLayout();
		grid.numColumns = 2;
		myWindow.setLayout(grid);
		
		myWindow.setImages(Main.icons);
		
		Text label = new Text(myWindow, SWT.WRAP | SWT.READ_ONLY | SWT.H_SCROLL);
		if(null != updateVersion) {
			myWindow.setText(strings.getString("UPDATE_TITLE"));
			label.append(strings.getString("UPDATE_AVAILABLE"));
		} else {
			myWindow.setText(strings.getString("NO_UPDATE_TITLE"));
			label.append(strings.getString("NO_UPDATE_AVAILABLE"));
		}
		GridData labelData = new GridData();
		labelData.verticalAlignment = SWT.FILL;
		labelData.grabExcessVerticalSpace = true;
		labelData.horizontalAlignment = SWT.FILL;
		labelData.horizontalSpan = 2;
		labelData.grabExcessHorizontalSpace = true;
		label.setLayoutData(labelData);
		label.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));		
				
		if(null != updateVersion) {
			final Button ok = new Button(myWindow, SWT.PUSH);
			ok.setText("    " + strings.getString("UPDATE_YES") + "    ");
			ok.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					myWindow.close();
					
					downloadWithDialog(parent, updateVersion);
				}
			});
			GridData okData = new GridData();
			okData.horizontalAlignment = GridData.CENTER;
			okData.horizontalSpan = 1;
			okData.grabExcessHorizontalSpace = true;
			ok.setLayoutData(okData);
		}	
		
		// Cancel sits in the second column beside accept, or spans both columns when it is the
		// only button.
		Button cancel = new Button(myWindow, SWT.PUSH);
		if(null != updateVersion) {
			cancel.setText("     " + strings.getString("UPDATE_NO") + "    ");
			GridData offsetData = new GridData();
			offsetData.horizontalAlignment = GridData.CENTER;
			offsetData.horizontalSpan = 1;
			offsetData.grabExcessHorizontalSpace = true;
			cancel.setLayoutData(offsetData);
		} else {
			cancel.setText("     " + strings.getString("NO_UPDATE_OK") + "    ");
			GridData offsetData = new GridData();
			offsetData.horizontalAlignment = GridData.CENTER;
			offsetData.horizontalSpan = 2;
			cancel.setLayoutData(offsetData);
		}
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				myWindow.close();
			}
		});
		
		// pack recomputes the size from the widgets, replacing the size set above, while the
		// computed location stays.
		myWindow.pack();
		myWindow.open();
	}
	
	/**
	 * Builds the installer URL from the fields set in the static initializer, downloads it to a
	 * temp file under a progress dialog, launches it through the OS and then ends the JVM. Any
	 * exception instead opens an update-check page in a browser.
	 */
	private static void downloadWithDialog(Shell parent, String updateVersion) {
		URLConnection urlConnection = null;
		try {
			URL url;
			String extension;
			if(isMac()) {
				url = new URL(updateBaseURL + "/" + PRODUCT_NAME_PREFIX_MAC + updateVersion);
				extension = ".dmg";
			} else {
				url = new URL(updateBaseURL + "/" + PRODUCT_NAME_PREFIX_WIN + updateVersion);
				extension = PRODUCT_INSTALLER_EXTENSION_WIN;
			}
			// In the newer scheme the extension is part of the remote name as well, as in
			// base/prefix11.2.5.msi; the temp file below takes the extension either way.
			if (WILL_UPDATE_TO_5) url = new URL(url.toString()+extension);
			// Plain http addresses from the initializer are rewritten to https with the same host,
			// port and file.
			if ("http".equalsIgnoreCase(url.getProtocol())) {
				url = new URL("https", url.getHost(), url.getPort(), url.getFile());
			}

			System.out.println("Url is: " + url);
			urlConnection = url.openConnection();
			if(isMac()) {
				urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
			} else {
				urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; U; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
			}
		
			// getContentLength gives -1 when the server sends no length, and this value becomes
			// the progress bar maximum.
			int filesize = urlConnection.getContentLength();
			Shell downloadDialog = new Shell(parent, SWT.CLOSE | SWT.TITLE);
			Display display = parent.getDisplay();
			
			ResourceBundle strings = Resources.getLocalizedStringsBundle();
			downloadDialog.setText(strings.getString("UPDATE_DOWNLOADING"));
			downloadDialog.setImages(Main.icons);
			Rectangle frameSize = calculateWindowLocation(parent, parent.getDisplay(), 400, 100);
			downloadDialog.setSize(frameSize.width, frameSize.height);
			downloadDialog.setLocation(frameSize.x, frameSize.y);
			downloadDialog.setLayout(new GridLayout());
			ProgressBar bar = new ProgressBar(downloadDialog, SWT.HORIZONTAL | SWT.SMOOTH);
			bar.setMinimum(0);
			bar.setMaximum(filesize);
			bar.setSelection(0);
			
			GridData barData = new GridData();
			barData.horizontalAlignment = SWT.FILL;
			bar.setLayoutData(barData);
			
			Text label = new Text(downloadDialog, SWT.WRAP | SWT.READ_ONLY | SWT.H_SCROLL);
			GridData labelData = new GridData();
			labelData.verticalAlignment = SWT.FILL;
			labelData.grabExcessVerticalSpace = true;
			labelData.horizontalAlignment = SWT.FILL;
			labelData.grabExcessHorizontalSpace = true;
			label.setLayoutData(labelData);
			label.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			label.append(strings.getString("UPDATE_DOWNLOADING"));
			downloadDialog.open();
			
			InputStream in = urlConnection.getInputStream();
			File installer = File.createTempFile("decipher_update", extension);
			// Naming the existing variable in the resource list closes both streams even when a
			// read or write fails partway.
			try (in; OutputStream installerFile = new FileOutputStream(installer)) {
				byte[] buffer = new byte[0x1000];
				int downloaded = 0;
				int updateIncrement = 0;
				while (true) {
					int amount = in.read(buffer);
					if (amount < 0) break;
					
					installerFile.write(buffer, 0, amount);
					downloaded += amount;
					// The bar moves only after more than 1 percent of the size has arrived since
					// the last move: with filesize 1,000,000 it advances each time over 10,000 new
					// bytes are in, by exactly those bytes.
					if((downloaded-updateIncrement)/(double)filesize > 0.01) {
						bar.setSelection(bar.getSelection() + (downloaded-updateIncrement));
						updateIncrement = downloaded;
					}
				}
			}
			// The launch commands get the HTML-escaped form on Windows and the URI-encoded form on
			// Mac.
			String installerUrl = fileUrl(installer.getAbsolutePath());
			
			if(isMac()) {
				// On Mac this waits for open to return; the Windows rundll32 call is not waited
				// for, and System.exit follows at once in both cases.
				Runtime.getRuntime().exec("open " + installerUrl).waitFor();
			} else {
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + installerUrl);
			}
			System.exit(0);
		} catch(SocketException uhe) {
			uhe.printStackTrace();
			Util.openURLInBrowser("http://vendor.example/updates/check_update.html?version=" + currentVersion + "&product=" + (char)Registration.getProductCode(), true);
		} catch (Exception e) {
			e.printStackTrace();
			Util.openURLInBrowser("http://vendor.example/updates/check_update.html?version=" + currentVersion + "&product=" + (char)Registration.getProductCode(), true);
		}
	}

	/**
	 * Works in stages across calls: the first call only records hasOpenedFull, the next opens the
	 * share page and sets hasShared, and later calls do nothing. Per-device trials skip every
	 * stage.
	 */
	public static void doLikeSuggest() {
		if (Registration.isPerDeviceTrial()) return;
		
		Boolean backupRead = (Boolean)Preferences.getPreferenceItem("hasOpenedFull", null);
		if(null != backupRead && backupRead) {
			Boolean likeOpened = (Boolean) Preferences.getPreferenceItem("hasShared", null);
			if(null == likeOpened || !likeOpened){
				Preferences.setPreferenceItem("hasShared", new Boolean(true));
				if(Util.isAtLeastVersion("5.0.0")) {
					ResourceBundle strings = Resources.getLocalizedStringsBundle();
					Util.openURLInBrowser("http://" + strings.getString("SHARE_LINK"), true);
				} else {
					Util.openURLInBrowser("http://vendor.example/dtm5-new-mac.html", "http://vendor.example/dtm5-new-win.html", true);
				}
			}
		} else {
			Preferences.setPreferenceItem("hasOpenedFull", new Boolean(true));
		}		
	}
	
	/**
	 * Reads only the first line of updateBaseURL/TM_INFO and returns it trimmed; any network or
	 * read error gives null, and no version comparison is done.
	 */
	private static String oldUpdateAvailable() {
		try {
			String fileUrl = updateBaseURL + "/" + TM_INFO;
			InputStream stringStream = new URL(fileUrl).openStream();
			String versionContents = new BufferedReader(new InputStreamReader(stringStream)).readLine();
			
			if(null == versionContents) {
				return null;
			} else {
				return versionContents.trim();
			}
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns true if the specified string needs to be quoted;
	 * false otherwise.
	 */
	private static boolean needsQuoting(String s) {
	    // Only space, tab, double quote and backslash trigger quoting; other shell characters such
	    // as & do not.
	    int len = s.length();
	    if (len == 0)       // empty strings need quotes
	        return true;
	 
	    for (int i = 0; i < len; i++) {
	        switch (s.charAt(i)) {
	        case ' ':       // space
	        case '\t':      // tab
	        case '\"':      // quotes
	        case '\\':      // backslash
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Quotes the specified string according to Microsoft conventions.
	 */
	private static String winQuote(String s) {
	    if (!needsQuoting(s)) {
	        return s;
	    } else {
	        // Each run of backslashes before a quote is doubled and the quote escaped, so a\"b
	        // becomes a\\\"b; then trailing backslashes are doubled so they do not escape the
	        // closing quote, turning C:\dir\ into "C:\dir\\".
	        s = s.replaceAll("([\\\\]*)\"", "$1$1\\\\\"");
	        s = s.replaceAll("([\\\\]*)\\z", "$1$1");
	        return "\"" + s + "\"";
	    }
	}
	
	/**
	 * Selects the file in the Mac or Windows file manager, waits for the command and returns its
	 * exit status; any failure, including an interrupted wait, is rethrown unchecked.
	 */
	public static int revealFile(String path) {
		try {
			if(Util.isMac()) {
				String[] cmdA = { "open", "-R", path };
				Process child = Runtime.getRuntime().exec(cmdA);
				return child.waitFor();
			} else { 
				String[] cmdA = { "cmd", "/c", "start explorer.exe /select," + path };
				Process child = Runtime.getRuntime().exec(cmdA);
				return child.waitFor();
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}	
	
	/**
	 * Like revealFile without the selection: the path itself is handed to open or explorer.exe.
	 */
	public static int explorerOpenFile(String path) { 
		try {
			if(Util.isMac()) {
				String[] cmdA = { "open", path };
				Process child = Runtime.getRuntime().exec(cmdA);
				return child.waitFor();
			} else { 
				String[] cmdA = { "cmd", "/c", "start explorer.exe " + path };
				Process child = Runtime.getRuntime().exec(cmdA);
				return child.waitFor();
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}	
	
	/**
	 * Tries ever more general openers and reports through the return value: 0 when a handler
	 * accepted the file, -1 when only the Mac text-editor fallback worked, 1 when that failed too.
	 * The Windows branches start a process without waiting and return 0 straight away.
	 */
	public static int openFile(String path) {
		try {
			String lowerPath = path.toLowerCase(Locale.US);
			// Reads os.name directly rather than through isMac, so a missing property throws here
			// and comes back as a RuntimeException.
			String osName = System.getProperty("os.name");

			if(osName.contains("Mac") || osName.contains("mac")) {
				// These extensions first try a named application; a nonzero exit status drops
				// through to the generic open below.
				if (lowerPath.endsWith(".m4a")) {
					String[] cmdA = { "open", "-a", "/Applications/QuickTime Player.app", path };
					Process child = Runtime.getRuntime().exec(cmdA);			
					if (child.waitFor() == 0) return 0;
				}
				if (lowerPath.endsWith(".sqlite") || lowerPath.endsWith(".db") || lowerPath.endsWith(".sqlitedb")) {
					String[] cmdA = { "open", "-a", "/Applications/SQLite Database Browser 2.0 b1.app", path };
					Process child = Runtime.getRuntime().exec(cmdA);			
					if (child.waitFor() == 0) return 0;
				}
				String[] cmdA = { "open", path };
				Process child = Runtime.getRuntime().exec(cmdA);			
				if (child.waitFor() == 0) return 0;
				{
					// fall back to opening as text
					String[] cmdB = { "open", "-e", path };
					Process child1 = Runtime.getRuntime().exec(cmdB);
					if (child1.waitFor() == 0) {return -1;} // return not 0 on purpose
					return 1;
				}
			} else { 
				// The exe test uses the original path and is case-sensitive, while the image test
				// uses the lower-cased one.
				if (path.endsWith(".exe")) {
					String[] cmdA = { "cmd", "/c", "start " + path };
					Process child = Runtime.getRuntime().exec(cmdA);			
					return 0;
				} else if(isImage(lowerPath)) {
					// Images go to the URL protocol handler; other files get the shell's Open With
					// dialog.
					Process child1 = Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + path);
					return 0;
				} else {
					Process child1 = Runtime.getRuntime().exec("rundll32 shell32.dll,OpenAs_RunDLL " + path);
					return 0;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}	
	
	/**
	 * Each pattern matches a whole name ending in a listed extension; case is covered only by
	 * listing all-lower and all-upper forms, so a.Jpg does not match. Some extensions sit in two
	 * patterns: m4a and 3gp count as both audio and video.
	 */
	private final static Pattern imagePattern = Pattern.compile(".*[.](?:jpg|jpeg|JPG|JPEG|gif|GIF|giff|GIFF|tif|TIF|tiff|TIFF|png|PNG|altPath)$");
	private final static Pattern heicPattern = Pattern.compile(".*[.](?:heic|HEIC)$");
	private final static Pattern audioPattern = Pattern.compile(".*[.](?:m4a|M4A|aac|AAC|AIFF|aiff|mp3|MP3|wav|WAV|3gp|3GP|amr|AMR)$");
	private final static Pattern videoPattern = Pattern.compile(".*[.](?:mov|MOV|avi|AVI|qt|QT|wmv|WMV|mp4|MP4|m4p|M4P|m4v|M4V|m4a|M4A|mpg|MPG|mpeg|MPEG|m4v|M4V|3gp|3GP|3g2|3G2)$");
	private final static Pattern dbPattern = Pattern.compile(".*[.](?:db|sqlite|sqlitedb|storedata)$");
	
	public static boolean isImage(String name) {
		if(null == name) {
			return false;
		}
		
		return imagePattern.matcher(name).matches();
	}
	
	public static boolean isHEIC(String name) {
		if(null == name) {
			return false;
		}
		
		return heicPattern.matcher(name).matches();
	}
	
	public static boolean isAudio(String name) {
		if(null == name) {
			return false;
		}
		
		return audioPattern.matcher(name).matches();
	}
	
	public static boolean isVideo(String name) {
		if(null == name) {
			return false;
		}
		
		return videoPattern.matcher(name).matches();
	}
	
	/**
	 * Prints every name to standard output, null included, before checking; the database
	 * extensions match in lower case only.
	 */
	public static boolean isSqlite(String name) {
        System.out.println(name);

		if(null == name) {
			return false;
		}
		
		return dbPattern.matcher(name).matches();
	}
	
	/**
	 * Reads at most the first 8 bytes, decodes them with the platform charset and looks for the
	 * XML declaration; a binary plist, a shorter file or an unreadable one gives false.
	 */
	public static boolean isXMLPropertyList(File f) {
		try {
			FileInputStream fin = new FileInputStream(f);
			
			byte[] buffer = new byte[8];
			fin.read(buffer);
			String header = new String(buffer);
			fin.close();
			
			return header.startsWith("<?xml");
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * On Mac the URL goes to open. On Windows a forced preference allows only one registered
	 * browser, and otherwise three browsers are tried in a fixed order by their registry command
	 * keys before the generic protocol handler.
	 */
	public static void openURLInBrowser(String url, boolean sendUA) {
		try {
			if (Util.isMac()) {
				Runtime.getRuntime().exec("open " + url);
			} else {
				// registry lookups below use 0x80000002 (HKEY_LOCAL_MACHINE)
				// Did we give a hard set to force the browser?
				if(Preferences.getBooleanPreferenceItem("tmForceIEEdge", false)) {
					String browserCommand = WinRegistry.readString(
					        0x80000002,
					        "SOFTWARE\\Classes\\Applications\\iexplore.exe\\shell\\open\\command", "");
					// Each lookup is tried with an empty value name and then with (Default); any
					// non-null result counts as the browser being installed.
					if(null == browserCommand) {
						browserCommand = WinRegistry.readString(
		    			        0x80000002,
		    			        "SOFTWARE\\Classes\\Applications\\iexplore.exe\\shell\\open\\command", "(Default)");
					}
					
					if(null != browserCommand) {
						// cmd treats & as a command separator, so each one is escaped as ^& before
						// the URL goes onto the start line.
						String escapedUrl = url.replace("&", "^&");
						Runtime.getRuntime().exec("cmd /c start iexplore " + escapedUrl);
					}
					// With the preference set nothing else is tried, so a missing key means the
					// URL is not opened.
					return;
					
				} else if (!sendUA) {
					// check Chrome
					String browserCommand = WinRegistry.readString(
					        0x80000002,
					        "SOFTWARE\\Classes\\ChromeHTML\\shell\\open\\command", "(Default)");
					if(null == browserCommand) {
						browserCommand = WinRegistry.readString(
		    			        0x80000002,
		    			        "SOFTWARE\\Classes\\ChromeHTML\\shell\\open\\command", "");
					}
					if(null != browserCommand) {
						String escapedUrl = url.replace("&", "^&");
						// With /s cmd strips only the outer pair of quotes, leaving the start
						// command exactly as built.
						Runtime.getRuntime().exec("cmd /s /c \"start chrome " + escapedUrl + "\"");
						return;
					}
					// check Firefox
					browserCommand = WinRegistry.readString(
					        0x80000002,
					        "SOFTWARE\\Classes\\FirefoxHTML\\shell\\open\\command", "");
					if(null != browserCommand) {
						String escapedUrl = url.replace("&", "^&");
						Runtime.getRuntime().exec("cmd /c start firefox " + escapedUrl);
						return;
					}
					// check Internet Explorer
					browserCommand = WinRegistry.readString(
	        			        0x80000002,
	        			        "SOFTWARE\\Classes\\Applications\\iexplore.exe\\shell\\open\\command", "");
					if(null == browserCommand) {
						browserCommand = WinRegistry.readString(
	    			        0x80000002,
	    			        "SOFTWARE\\Classes\\Applications\\iexplore.exe\\shell\\open\\command", "(Default)");
					}
					
					if(null != browserCommand) {
						String escapedUrl = url.replace("&", "^&");
						Runtime.getRuntime().exec("cmd /c start iexplore " + escapedUrl);
						return;
					}
				}

				// if all else fails just open in the best way we can...
				try {
					// The URL is quoted but not caret-escaped here since no cmd is involved; if
					// exec throws, xdg-open is tried and then the Java desktop browser.
					Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \"" + url + "\""); // windows only fallback
				} catch (Exception e) {
					try {
						Runtime.getRuntime().exec(new String[] {"xdg-open", url});
					} catch (IOException noXdg) {
						Desktop.getDesktop().browse(URI.create(url));
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Picks the Mac or Windows address by isMac and delegates; the other overload already turns
	 * failures into RuntimeException.
	 */
	public static void openURLInBrowser(String mac, String win, boolean sendUA) {
		try {
			if(Util.isMac()) {
				openURLInBrowser(mac, sendUA);
			} else {
				openURLInBrowser(win, sendUA);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * On the non-Mac branch an IOException from starting rundll32 leads to a second attempt with
	 * xdg-open.
	 */
	public static void openFolderInFinderExplorer(String folderPath) {
		try {
			if(Util.isMac()) {
				Runtime.getRuntime().exec("open " + folderPath);
			} else {
				try {
					Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \"" + folderPath + "\""); // windows only fallback
				} catch (IOException notWindows) {
					Runtime.getRuntime().exec(new String[] {"xdg-open", folderPath});
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}	
	}
	
	/**
	 * Decimal steps of 1000, unlike the 1024-based byteCountToDisplaySize below.
	 */
	private static final long ONE_K = 1000;
	/**
	 * 999 gives 999 B, 1500 gives 1.50 KB and 2,500,000 gives 2.50 MB; sizes of a gigabyte and up
	 * still show in MB. String.format uses the default locale, so the decimal mark may be a comma.
	 */
	public static String formatAsSize(long size) {
		if(size < ONE_K) {
			return "" + size + " B";
		} else if(size < (ONE_K*ONE_K)) {
			double bigSize = size/(double)(ONE_K);
			return String.format("%1$.2f KB", bigSize);
		} else {
			double bigSize = size/(double)(ONE_K*ONE_K);
			return String.format("%1$.2f MB", bigSize);
		}
	}
	
	private static final int PHONE_SUFFIX_MATCH_LENGTH = 6;
	/**
	 * Keeps the last 6 characters of a plain number, so 0123456789 gives 456789; values of 6
	 * characters or fewer, anything with @, and anything with | after index 0 are returned
	 * unchanged, while a | only at index 0 still allows shortening.
	 */
	public static String getShortPhone(String url) {
		if(null != url && url.length() > PHONE_SUFFIX_MATCH_LENGTH && url.indexOf("@") < 0 && url.indexOf("|") <= 0) {
			return url.substring(url.length() - PHONE_SUFFIX_MATCH_LENGTH, url.length());
		} else {
			return url;
		}
	}

	/**
	 * Both patterns are compiled on the first escapeCSV call.
	 */
	private static Pattern csvChars = null;
	private static Pattern csvQuoter = null;
	/**
	 * Quotes a field only when it holds a comma, double quote, CR or LF, doubling inner quotes so
	 * a"b,c becomes "a""b,c"; other fields are returned as they are.
	 */
	public static String escapeCSV(String raw) {
		if(null == csvChars) {
			csvChars = Pattern.compile("[,\"\r\n]");
			csvQuoter = Pattern.compile("\"");
		}
		
		if(csvChars.matcher(raw).find()) {
			Matcher x = csvQuoter.matcher(raw);
			return "\"" + x.replaceAll("\"\"") + "\"";
		} else {
			return raw;
		}
	}

	/**
	 * The image comes from loadImage's cache, so it is the same instance every caller of this path
	 * receives.
	 */
	public static Image getDefaultImage(Display display) {
		ResourceBundle strings = Resources.getLocalizedStringsBundle();
		Image defaultImg = loadImage(display, "res/" + strings.getString("CONTACT_DEFAULT_ICON"));
		return defaultImg;
		
	}
	public static Image getGroupImage(Display display) {
		Image groupimg = loadImage(display, "res/" + "group.png");
		return groupimg;
		
	}
	/**
	 * Thumbnail side length in pixels at 100 percent; the 200 percent variant uses twice this.
	 */
	private static final int THUMB_DIM = 50;
	/**
	 * Frame overlays loaded through loadImage on first use and reused for every later thumbnail.
	 */
	private static Image mask = null;
	private static Image mask2x = null;
	
	/**
	 * Draws the mask at its natural size at the top-left corner onto the image itself and returns
	 * that same image.
	 */
	private static Image addBox(final Image image, final Image mask) {
		GC gc2 = new GC(image);
		gc2.drawImage(mask, 0, 0);
		gc2.dispose();
		
		return image;
	}
	
	/**
	 * Decodes the bytes once, then for 100 or 200 percent builds a framed square thumbnail of 50
	 * or 100 pixels and returns its pixels with the temporary images disposed; other zooms get
	 * null. Null input gives null, and bytes SWT cannot decode throw SWTException here, which also
	 * gives null.
	 */
	public static Image makeContactThumb(byte[] imageData, final Display display) {
		if(null == imageData) {
			return null;
		}
		
		try {
			// Each request draws from its own copy of the picture, as SWT asks again when the zoom changes.
			final ImageData originalData = new ImageData(new ByteArrayInputStream(imageData));
			
			ImageDataProvider idp = new ImageDataProvider() {
				@Override
				public ImageData getImageData(int zoom) {
					switch(zoom) {
					case 100: {
						if(null == mask) {
							mask = Util.loadImage(display, "res/frame.png");
						}
						
						// Every step creates a native image, so the source copy and the framed
						// result are both disposed once their pixel data is taken.
						Image originalThumb = new Image(display, originalData);
						Image image = addBox(resizeImage(originalThumb, THUMB_DIM, THUMB_DIM, display), mask);
						originalThumb.dispose();
						ImageData data = image.getImageData();
						image.dispose();			
						return data;
					}
					case 200: {
						try {
							// Only this branch catches its own errors, returning null for the 200
							// percent request.
							if(null == mask2x) {
								mask2x = Util.loadImage(display, "res2_0x/frame.png");
							}						
							
							Image originalThumb = new Image(display, originalData);
							Image image = addBox(resizeImage(originalThumb, THUMB_DIM*2, THUMB_DIM*2, display), mask2x);
							originalThumb.dispose();
							ImageData data = image.getImageData();
							image.dispose();			
							return data;
						} catch(Exception e) {
							e.printStackTrace();
							return null;
						}
					}
					default: return null;
					}
				}			
			};
			
			// Unlike loadImage the result is not cached, so the caller owns it and must dispose
			// it.
			Image image = new Image(display, idp);
			return image;		
		} catch(SWTException e) {
			return null;
		}
	}
	
	/**
	 * Tries base.ext, then base-1.ext, base-2.ext and so on until no such file exists in outDir,
	 * and returns only the name.
	 */
	public static String getUniqueFilename(String base, String ext, String outDir) {
		int count = 1;
		File attempt = new File(outDir, base + "." + ext);
		while(attempt.exists()) {
			attempt = new File(outDir, base + "-" + count + "." + ext);
			++count;
		}
		return attempt.getName();
	} 
	
	/**
	 * Reserves a unique name by creating a temp file, deletes it and makes a directory of the same
	 * name; the product name is the prefix and " Safe to Erase" the suffix, and createTempFile
	 * needs a prefix of at least three characters.
	 */
	public static File createTempDirectory(File basePath) throws IOException {
		File temp = File.createTempFile(getProductName(), " Safe to Erase", basePath);
	    if(!(temp.delete())) {
	        throw new IOException("Could not delete temp file: " + temp.getAbsolutePath());
	    }
	    
	    if(!temp.mkdir()) {
	    	throw new IOException("Could not create temp directory: " + temp.getAbsolutePath() +
	    			". This is typically caused by a temporary outage on a network mapped drive." +
	    			" We recommend checking your connection to your network drive and trying again shortly!");
	    }

	    return temp;
	}
	
	/**
	 * Starts from form encoding and then reverts its differences from URI component encoding: +
	 * for a space becomes %20, and ! ' ( ) ~ are restored. Example: a b(c) gives a%20b(c), and *
	 * stays as it is because URLEncoder leaves it alone.
	 */
	public static String encodeURIComponent(String s)
	{
	    String result = null;
	    
	    try
	    {
	        result = URLEncoder.encode(s, "UTF-8")
	                           .replaceAll("\\+", "%20")
	                           .replaceAll("\\%21", "!")
	                           .replaceAll("\\%27", "'")
	                           .replaceAll("\\%28", "(")
	                           .replaceAll("\\%29", ")")
	                           .replaceAll("\\%7E", "~");
	    }
	    
	    // This exception should never occur.
	    catch (UnsupportedEncodingException e)
	    {
	        result = s;
	    }
	    
	    return result;
	}  
	
	/** Closes each resource that is there, ignoring errors: for the paths where one already failed. */
	public static void closeQuietly(AutoCloseable... resources) {
		for (AutoCloseable resource : resources) {
			try {
				if (resource != null)
					resource.close();
			} catch (Exception e) {
				// the first error is the one that counts
			}
		}
	}
	
	/**
	 * Opens the URL and reads the whole body as one token, since \A matches only at the start of
	 * input, then discards it; every error, including an empty body, is ignored.
	 */
	public static void pingURL(String surl) {
		try (Scanner scanner = new Scanner(new URL(surl).openStream(), "UTF-8")) {
			// pretend to download it
			scanner.useDelimiter("\\A").next();
		} catch (Exception e) {
			// we don't care.
		}
	}
	
	/**
	 * Binary units with three decimals, tried from largest down until the quotient reaches 1:
	 * 1,572,864 bytes gives 1.500 MB, and 1023 stays 1023 bytes.
	 */
	public static String byteCountToDisplaySize(long backupSize) {
		String displaySize = null;
		double size = backupSize / (double) 1073741824L;
		if (size >= 1) {
		    displaySize = String.format("%.3f GB", size);
		} else {
		    size = backupSize / (double) 1048576L;
		    if (size >= 1) {
		        displaySize = String.format("%.3f MB", size);
		    } else {
		        size = backupSize / (double) 1024;
		        if (size >= 1) {
		            displaySize = String.format("%.3f KB", size);
		        } else {
		            displaySize = backupSize + " bytes";
		        }
		    }
		}
		return displaySize;
	}
	/**
	 * Same thresholds as byteCountToDisplaySize with one decimal, so 1,610,612,736 bytes gives 1.5
	 * GB.
	 */
	public static String byteCountToShortDisplaySize(long backupSize) {
		String displaySize = null;
		double size = backupSize / (double) 1073741824L;
		if (size >= 1) {
		    displaySize = String.format("%.1f GB", size);
		} else {
		    size = backupSize / (double) 1048576L;
		    if (size >= 1) {
		        displaySize = String.format("%.1f MB", size);
		    } else {
		        size = backupSize / (double) 1024;
		        if (size >= 1) {
		            displaySize = String.format("%.1f KB", size);
		        } else {
		            displaySize = backupSize + " bytes";
		        }
		    }
		}
		return displaySize;
	}	
	
	/**
	 * Puts latitude then longitude into a maps query; the array needs at least two entries, as
	 * getGPS returns.
	 */
	public static String getGPSURL(double[] lat_long) {
		if (lat_long == null) return null;
		
		return "https://maps.google.com/maps?q=" + lat_long[0] + "," + lat_long[1];
	}	
		
	/**
	 * Opens the record's file through EncryptionReader with the given keybag and reads its EXIF
	 * position; any exception yields null.
	 */
	public static double[] getGPS(File baseDirectory, MBDB.Record rec, Keybag kb) {
		double[] lat_long = null;
		InputStream photo = null;
		try {		
			photo = EncryptionReader.openEncryptedFileForRead(baseDirectory, rec, kb);
			
			lat_long = getGPS(photo);
			photo.close();
		} catch (Exception e) {
			// we've done our best, but we didn't find it
		}	
		return lat_long;
	}
	
	/**
	 * Same as the encrypted variant for a plain file on disk.
	 */
	public static double[] getGPS(File in) {
		double[] lat_long = null;
		InputStream photo = null;
		try {		
			photo = new FileInputStream(in);
			
			lat_long = getGPS(photo);
			photo.close();
		} catch (Exception e) {
			// we've done our best, but we didn't find it
		}	
		return lat_long;
	}
	
	/**
	 * Lets metadata-extractor parse the stream; a parse or read error gives null.
	 */
	public static double[] getGPS(InputStream photo) {
		try {
			return getGPS(getExifMetadata(photo));
		} catch (Exception e) {
			return null;
		}
	}
			
	/**
	 * Turns degrees, minutes and seconds into signed decimal degrees: 37, 46, 30 with ref N gives
	 * 37 + 46/60 + 30/3600 = 37.775, and a ref of S or W negates the value. A missing tag or a
	 * value without exactly three parts gives null.
	 */
	public static double[] getGPS(Metadata metadata) {
		try {
			if (metadata == null) return null;
			
			GpsDirectory gpsDirectory = metadata.getFirstDirectoryOfType(GpsDirectory.class);
			if (gpsDirectory == null) return null;
						
			Rational[] latDMS = gpsDirectory.getRationalArray(GpsDirectory.TAG_LATITUDE);
			Rational[] longDMS = gpsDirectory.getRationalArray(GpsDirectory.TAG_LONGITUDE);
			String latRef = gpsDirectory.getString(GpsDirectory.TAG_LATITUDE_REF);
			String longRef = gpsDirectory.getString(GpsDirectory.TAG_LONGITUDE_REF);
			if (latDMS == null || latDMS.length != 3 ||
					longDMS == null || longDMS.length != 3 ||
					latRef == null || longRef == null) {
				return null;
			}
			// "degrees" "minutes" "seconds"
			double lat = latDMS[0].doubleValue() + latDMS[1].doubleValue()/60.0 + latDMS[2].doubleValue()/3600.0;
			double lg = longDMS[0].doubleValue() + longDMS[1].doubleValue()/60.0 + longDMS[2].doubleValue()/3600.0;
			
			if(latRef.equalsIgnoreCase("S")) {
				lat *= -1.0;
			}
			if(longRef.equalsIgnoreCase("W")) {
				lg *= -1.0;
			}
			
			return new double[]{lat, lg};
		} catch(Exception e) {
			return null;
		}
	}	
	
	/**
	 * Opens the file and delegates to the stream variant; any exception gives null.
	 */
	public static Date getExifDate(File in) {
		Date date = null;
		InputStream photo = null;
		try {		
			photo = new FileInputStream(in);
			
			date = getExifDate(photo);
			photo.close();
		} catch (Exception e) {
			// we've done our best, but we didn't find it
		}	
		return date;
	}
	
	public static Date getExifDate(InputStream photo) {
		try {
			return getExifDate(getExifMetadata(photo));
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the original-capture date from the first Exif sub-IFD directory; a photo without one
	 * leaves directory null, and the resulting exception is caught with every other Throwable and
	 * gives null.
	 */
	public static Date getExifDate(Metadata metadata) {
		try {
			if (metadata == null) return null;
			
			ExifSubIFDDirectory directory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
			return directory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
		} catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * On success the stream is closed directly, and on failure closeQuietly releases it; either
	 * way an error gives null.
	 */
	public static Metadata getExifMetadata(File baseDirectory, MBDB.Record rec, Keybag kb) {
		Metadata metadata = null;
		InputStream photo = null;
		try {		
			photo = EncryptionReader.openEncryptedFileForRead(baseDirectory, rec, kb);
			
			metadata = getExifMetadata(photo);
			photo.close();
		} catch (Exception e) {
			// we've done our best, but we didn't find it
			closeQuietly(photo);
		}	
		return metadata;
	}
	
	/**
	 * Callers that need several values can read the Metadata once here and pass it to the Metadata
	 * overloads, so the photo is parsed a single time.
	 */
	public static Metadata getExifMetadata(InputStream in) throws ImageProcessingException, IOException {
		return ImageMetadataReader.readMetadata(in);
	}
	
	public static byte[] getEXIFThumbnail(InputStream in) {
		try {
			Metadata metadata = getExifMetadata(in);
			if(null == metadata) return null;
			return getEXIFThumbnail(metadata);
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the raw embedded thumbnail bytes, or null when the photo has no thumbnail directory.
	 */
	public static byte[] getEXIFThumbnail(Metadata metadata) {
		if(null == metadata) return null;
		
		ExifThumbnailDirectory thumbDir = metadata.getFirstDirectoryOfType(ExifThumbnailDirectory.class);
		if(null == thumbDir) return null;
				
		return thumbDir.getThumbnailData();
	}
	
	/**
	 * Same open-then-read pattern as the encrypted getGPS, returning the thumbnail bytes or null
	 * on any exception.
	 */
	public static byte[] getEXIFThumbnail(File baseDirectory, MBDB.Record rec, Keybag kb) {
		byte[] thumbnail = null;
		InputStream photo = null;
		try {		
			photo = EncryptionReader.openEncryptedFileForRead(baseDirectory, rec, kb);
			
			thumbnail = getEXIFThumbnail(photo);
			photo.close();
		} catch (Exception e) {
			// we've done our best, but we didn't find it
		}	
		return thumbnail;
	}
	
	/**
	 * Looks first directly under the backup root, then under its Snapshot folder, returning the
	 * first path that exists or null.
	 */
	public static File findRecordInBackup(File backupRoot, MBDB.Record rec) {
		File file = new File(backupRoot, rec.backupLocation());
		if(file.exists()) {
			return file;
		}
		
		file = new File(backupRoot, "Snapshot" + File.separator + rec.backupLocation());
		if(file.exists()) {
			return file;
		}
		
		return null;
	}
		
	/**
	 * Unlike findRecordInBackup this returns every existing copy, Snapshot first; the list is
	 * empty when neither exists.
	 */
	public static ArrayList<File> findRecordsInBackup(File backupRoot, MBDB.Record rec) {
		File file_a = new File(backupRoot, "Snapshot" + File.separator + rec.backupLocation());
		File file_b = new File(backupRoot, rec.backupLocation());
		ArrayList<File> list = new ArrayList<File>(2);
		if(file_a.exists()) {
			list.add(file_a);
		}
		if (file_b.exists()) {
			list.add(file_b);
		}
		
		return list;
	}
	
	/**
	 * Process-wide table of canonical strings; entries are never removed, so it grows with every
	 * distinct string passed in.
	 */
	private static final HashMap<String, String> GLOBAL_INTERN_BOX = new HashMap<String, String>();
	public static String boxIntern(String in) {
		return boxIntern(in, GLOBAL_INTERN_BOX);
	}
	
	/**
	 * Returns the first equal string this map has seen, so equal inputs share one instance; a null
	 * map makes this return the input unchanged.
	 */
	public static String boxIntern(String in, HashMap<String, String> locks) {
		if(null == locks) {
			return in;
		}
		
		String out = locks.get(in);
		if(null == out) {
			locks.put(in, in);
			out = in;
		}
		return out;
	}
	
	/**
	 * Replaces only the last occurrence, so replaceLast("a.b.c", ".", "-") gives a.b-c; with no
	 * occurrence the input is returned unchanged.
	 */
	public static String replaceLast(String string, String toReplace, String replacement) {
        int pos = string.lastIndexOf(toReplace);
        if (pos > -1) {
            return string.substring(0, pos)
                 + replacement
                 + string.substring(pos + toReplace.length(), string.length());
        } else {
            return string;
        }
	}
	
	public static final boolean GPS_EXPLORE_DEBUG = false;
	
	/**
	 * Walks the cause chain, appending each message followed by " -- ", as in outer -- inner -- ;
	 * a null message appears as the text null.
	 */
	public static StringBuilder getExceptionMessages(Throwable t) {
		StringBuilder msg = new StringBuilder(100);
		while(null != t) {
			msg.append(t.getMessage());
			msg.append(" -- ");
			t = t.getCause();
		}
		
		return msg;
	}
	
	/**
	 * Sends a form-encoded POST with the license code, a fixed subject and the lower-cased name
	 * plus details, on the calling thread. The response body is read to the end and discarded, and
	 * any failure is rethrown with the name and details as its message and without the original
	 * cause.
	 */
	public static void postDeviceInfo(String fullname, final String msg, final String details) {
		try {
			fullname = fullname.toLowerCase();
			
			final String USER_AGENT = "Mozilla/5.0";
			final String url = "https://vendor.example/mail.php";
			
			URL obj = new URL(url);
			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", USER_AGENT);
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

			// Only the message part is URL-encoded; the one-argument URLEncoder.encode uses the
			// platform default charset.
			String urlParameters = "lname=" + Registration.getLicenseCode();
			urlParameters += "&email=reports%40vendor.example";
			urlParameters += "&subject=replacement";
			urlParameters += "&message=" + URLEncoder.encode(fullname) + "-" + URLEncoder.encode(details);

			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();
			
			// getResponseCode sends the request and waits for the reply; an HTTP error status
			// makes getInputStream below throw, which lands in the catch.
			int responseCode = con.getResponseCode();
			System.out.println("\nSending 'POST' request to URL : " + url);
			System.out.println("Response Code : " + responseCode);

			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
		} catch (Exception e) {
			throw new RuntimeException(fullname + "-" + details);
		}
	}
	
	/**
	 * Same POST as postDeviceInfo with subject autocrash, but run on a new thread with every error
	 * ignored, so the caller neither waits nor sees a failure.
	 */
	public static void postCrashReport(final String crashReportWinText) {
		new Thread(new Runnable() {
			public void run() {
				try {
					final String USER_AGENT = "Mozilla/5.0";
					final String url = "https://vendor.example/mail.php";
					
					URL obj = new URL(url);
					HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
					con.setRequestMethod("POST");
					con.setRequestProperty("User-Agent", USER_AGENT);
					con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

					String urlParameters = "lname=" + Registration.getLicenseCode();
					urlParameters += "&email=reports%40vendor.example";
					urlParameters += "&subject=autocrash";
					urlParameters += "&message=" + URLEncoder.encode(crashReportWinText);
	
					con.setDoOutput(true);
					DataOutputStream wr = new DataOutputStream(con.getOutputStream());
					wr.writeBytes(urlParameters);
					wr.flush();
					wr.close();
					
					int responseCode = con.getResponseCode();

					BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					String inputLine;
					StringBuffer response = new StringBuffer();

					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
					in.close();
				} catch (Exception e) {
				}
			}
		}).start();	
	}
	
	/**
	 * Hands the product name and version to PDB's updater; currentVersion is already set because
	 * any call into Util runs the static initializer first.
	 */
	public static void initializeUpdater() {
		PDB.initializeUpdater(Util.getProductName(), Util.currentVersion);
	}
	
	public static void updaterShutdownCleanup() {
		PDB.cleanupUpdater();
	}
	
	/**
	 * manual is passed to PDB unchanged.
	 */
	public static void checkForUpdates(boolean manual) {
		PDB.forceUpdaterCheck(manual);
	}
	
	/**
	 * Usable bytes on the volume holding the app directory, or -1 when the directory is not set or
	 * any Throwable occurs; File.getUsableSpace itself returns 0 for a path that names no
	 * partition.
	 */
	public static long getAppDirCapacity() {
		try {
			File f = PDB.decipherAppDirFile;
			if(null == f) {
				return -1;
			} else {
				return f.getUsableSpace();
			}
		} catch(Throwable t) {
			return -1;
		}		
	}
}
