/*
 * Finds browser data inside an iOS backup index (MBDB) and renders it as temporary HTML files:
 * recent searches, visit history in two storage formats, and bookmarks. Each constructor looks up
 * a record by domain and relative path and sets isEnabled only when the backed-up file can be
 * found under the backup directory. Plist-based summaries receive an already-parsed plist root,
 * while database-backed ones open a SQLite connection through SqliteJDBC with the keybag and query
 * its tables. In trial mode at most three items are written, and the database-backed summaries
 * keep counting past the cap so the footer gets the full row count.
 */
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;

public class SafariData {
	/**
	 * SAFARI_DOMAIN is the app-container domain; SAFARI_OLD_DOMAIN is tried first for the older
	 * history plist and is the only MBDB domain used for bookmarks.
	 */
	public static final String	SAFARI_DOMAIN			= "AppDomain-com.apple.mobilesafari";
	public static final String	SAFARI_OLD_DOMAIN		= "HomeDomain";
	
	public static String SAFARI_OLD_HISTORY = "Old Safari History";// some file named ~/Library/Safari/History.plist
	public static String SAFARI_HISTORY     = "Safari History";    // ~/Library/Safari/History.db

	public static class SafariSearchSummary extends PListScavengerSummary {
		public static String	SAFARI_SEARCH_PATH	= "Library/Safari/RecentSearches.plist";
		
		public String getTitle() {
			return "Safari Search History";
		}
		
		public String getImageName() {
			return "safari.png";
		}
		
		public String getLoadingMessage() {
			return "Formatting Safari Search History...";
		}
		
		public String getLoadingTitle() {
			return "Formatting";
		}
		
		@Override
		public String getDefaultSaveName() {
			return "safari_search.html";
		}
		
		/**
		 * Enabled only when an index is given, the record exists, and its backupLocation resolves
		 * to an existing file under dir; plistRecord is assigned only in that case.
		 */
		public SafariSearchSummary(MBDB mbdb, File dir) {
			MBDB.Record r=null;
			if(mbdb!=null) r=mbdb.findRecord(SAFARI_DOMAIN, SAFARI_SEARCH_PATH);
			if(r!=null&&new File(dir,r.backupLocation()).exists()) {
				this.isEnabled=true;
				this.plistRecord=r;
			} else {
				this.isEnabled=false;
			}
		}
		
		/**
		 * Expects a dictionary root holding a "RecentSearches" array; any other shape produces an
		 * error paragraph with a support link instead of a list, and the page is closed the same
		 * way either way.
		 */
		public File getHTMLForPlistContents(Keybag kb, boolean trial, File backupDirectory, String trialInstructions, NSObject root) throws IOException {
			final int LIMIT=3;
			File f=File.createTempFile("saf_srch", ".html");
			f.deleteOnExit();
			BufferedWriter w=makeWriterAndBootstrapHeader(f, "Sample Phone Explorer Safari Search History");
			if(root==null||!(root instanceof NSDictionary)) {
				w.write("<p>Safari search history not found or has an unexpected format. Please let us know!</p><br/>"+
						"<a href=\"http://support.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
			} else {
				NSDictionary dict=(NSDictionary)root;
				// If the key holds anything other than an NSArray, this cast throws
				// ClassCastException out of the method.
				NSArray search=(NSArray)dict.objectForKey("RecentSearches");
				if(search==null) {
					w.write("<p>Safari search history has an unexpected format. Please let us know!</p><br/>"+
							"<a href=\"http://support.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
				} else {
					w.write("<ul class=\"list-group\">");
					int N=search.count();
					// Example: 10 stored searches in trial mode give N = 3, so indices 0 to 2 are
					// written and 3 is passed to the footer.
					if(trial) N=Math.min(LIMIT,N);
					for(int i=0;i<N&&(!trial||i<=LIMIT);i++) {
						NSObject obj=search.objectAtIndex(i);
						String str=null;
						// A null entry is shown as "Null search"; every string is HTML-escaped
						// before writing.
						if(obj!=null) str=obj.toString();
						if(str==null) str="Null search";
						w.write("<li class=\"list-group-item\">");
						w.write(StringEscapeUtils.escapeHtml4(str));
						w.write("</li>");
					}
					w.write("</ul>");
					writeTrialFooter(w,LIMIT,"Safari searches",N,trialInstructions,trial);
				}
			}
			closeBootstrapHeadersAndWriter(w);
			return f;
		}
	}
	
	public static class SafariBrowsingSummary2 extends ScavengerHTMLSummary {
		/**
		 * The main history database and its write-ahead-log companion; either can be null, but
		 * only the main record decides whether the summary is enabled.
		 */
		private MBDB.Record historyDB=null, historyDB_wal=null;
		
		public SafariBrowsingSummary2(MBDB mbdb, File dir) {
			if(mbdb != null){
				this.historyDB = mbdb.findRecord(SAFARI_BROWSING_IOS_8_DOMAIN, SAFARI_BROWSING_IOS_8_PATH);
				this.historyDB_wal = mbdb.findRecord(SAFARI_BROWSING_IOS_8_DOMAIN, SAFARI_BROWSING_IOS_8_PATH_WAL);
			}
			// A missing WAL record does not disable the summary; it is simply passed as null to
			// connectToDB.
			this.isEnabled = this.historyDB == null ? false : new File(dir, this.historyDB.backupLocation()).exists();
		}
		
		public static final String SAFARI_BROWSING_IOS_8_PATH = "Library/Safari/History.db";
		public static final String SAFARI_BROWSING_IOS_8_PATH_WAL = "Library/Safari/History.db-wal";
		public static final String SAFARI_BROWSING_IOS_8_DOMAIN = "AppDomain-com.apple.mobilesafari";
		
		public String getTitle() {
			return "Safari History (iOS8 and Above)";
		}
		
		public String getImageName() {
			return "safari.png";
		}
		
		public String getLoadingMessage() {
			return "Formatting Safari Browsing History...";
		}
		
		public String getLoadingTitle() {
			return "Formatting";
		}
		
		@Override
		public String getDefaultSaveName() {
			return "safari_history.html";
		}
		
		@Override
		public File getHTMLForSummary(Keybag kb, boolean trial, File backupDirectory, String trialInstructions) throws IOException {
			
			BufferedWriter w=null;
			Connection c=null;
			try {
				final int LIMIT=3;

				int items_processed=0;
				File f=File.createTempFile("saf_srch", ".html");
				f.deleteOnExit();
				w=makeWriterAndBootstrapHeader(f, "Sample Phone Explorer Safari History");
				// Paired with the "<div>" written after the list, so the list sits outside the
				// header's container while the tags that close the page still balance.
				w.write("</div>");
				// A null connection skips the list entirely, so the page holds only the footer
				// with a count of zero.
				c = SqliteJDBC.connectToDB(this.historyDB,this.historyDB_wal,backupDirectory,kb);
				if(c!=null) {
					//////// get the history
					
					final DateFormat SHORTDF = getShortDateFormatter();
					
					Statement stmt=c.createStatement();
					// Joins each visit to its history item and sorts newest first; there is one
					// row per visit, so a URL visited several times appears several times. Columns
					// 1 to 3 are url, visit_time and title.
					ResultSet rs=stmt.executeQuery("select url,  visit_time, title from history_items left outer join history_visits where history_items.id=history_visits.history_item order by visit_time DESC");
					w.write("<div class=\"list-group\">");
					while(rs.next()) {
						// Every row is counted, but rows after the third are skipped in trial
						// mode. Example: 50 visits in trial mode write 3 entries and report 50 to
						// the footer.
						items_processed++; if(trial && items_processed > LIMIT) continue;

						String url = rs.getString(1);
						// A null URL becomes "#" so the href is never empty; the escaped value is
						// reused for both the href and the visible text.
						if (url == null) url = "#";
						url = StringEscapeUtils.escapeHtml4(url);

						long visit_time = rs.getLong(2);

						// escapeHtml4 returns null for null input, which the check below treats
						// like an empty title.
						String title = StringEscapeUtils.escapeHtml4(rs.getString(3));

						w.write("<a href=\"");
						w.write(url);
						w.write("\" class=\"list-group-item\">");
						                                        // print title first if it exists
						if (title != null && title.length() > 0) {
							w.write("<h4>");
							w.write(title);
							w.write("<br/><small>");     // And now the URL for reference
							w.write(url);
							w.write("</small>");
							w.write("</h4>");
						} else {                                // without a title
							w.write("<h4>");                // just print the URL
							w.write(url);
							w.write("</h4>");
						}

						w.write("<p>");
						// The normalized timestamp is treated as seconds; multiplying by 1000L
						// keeps the product in long arithmetic for Date's milliseconds.
						w.write(SHORTDF.format(new Date((PDB.normalizedTimestamp(visit_time))*1000L)));
						w.write("</p>");

						w.write("</a>"); 
					}
					w.write("</div>");
					// Closed explicitly on the success path; the catch block covers the failure
					// path.
					rs.close();
					stmt.close();
					c.close();
				}
				w.write("<div>");
				writeTrialFooter(w,LIMIT,"Safari history items",items_processed,trialInstructions,trial);
				closeBootstrapHeadersAndWriter(w);
				// The returned file is marked deleteOnExit, so callers must copy it to keep the
				// output.
				return f;
			} catch(Exception e) {
				// closing the connection also closes its statement and result set
				Util.closeQuietly(w, c);
				throw new RuntimeException(e);
			}
		}
	}

	public static class SafariBrowsingSummary extends PListScavengerSummary {
		public static final String SAFARI_BROWSING_OLD_PATH = "Library/Safari/History.plist";
		
		public String getTitle() {
			return "Safari Browsing History (iOS7 and Below)";
		}
		
		public String getImageName() {
			return "safari.png";
		}
		
		public String getLoadingMessage() {
			return "Formatting Safari Browsing History...";
		}
		
		public String getLoadingTitle() {
			return "Formatting";
		}
		
		@Override
		public String getDefaultSaveName() {
			return "safari_history.html";
		}
		
		/**
		 * Looks in the old home domain first and falls back to the app domain. plistRecord is set
		 * even when the file is absent, but isEnabled is then false.
		 */
		public SafariBrowsingSummary(MBDB mbdb, File dir) {
			if(mbdb!=null) {
				MBDB.Record record=mbdb.findRecord(SAFARI_OLD_DOMAIN, SAFARI_BROWSING_OLD_PATH);
				if(record==null) record=mbdb.findRecord(SAFARI_DOMAIN, SAFARI_BROWSING_OLD_PATH);
				this.plistRecord=record;
			}
			if(this.plistRecord!=null&&new File(dir,this.plistRecord.backupLocation()).exists()) {
				this.isEnabled=true;
			} else {
				this.isEnabled=false;
			}
		}
		
		/**
		 * Writes its own HTML head with a stylesheet link rather than using the shared header
		 * helper, and reads the "WebHistoryDates" array of per-URL dictionaries.
		 */
		public File getHTMLForPlistContents(Keybag kb, boolean trial, File backupDirectory, String trialInstructions, NSObject root) throws IOException {
			File f=File.createTempFile("saf_history", ".html");
			f.deleteOnExit();
			BufferedWriter w=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), Charset.forName("UTF-8")));
			w.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" "+
					"\"http://www.w3.org/TR/html4/strict.dtd\">\n"+
					"<html>\n    <head>");
			w.write("<link rel=\"stylesheet\" href=\"http://netdna.bootstrapcdn.com/bootstrap/3.1.1/css/bootstrap.min.css\">"); 
			w.write("<title>Sample Phone Explorer Safari Browsing History</title>");
			w.write("</head><body><div class=\"container\">");
			if(root==null||!(root instanceof NSDictionary)) {
				w.write("<p>There was an error reading your Safari history file! We would love to know about this error. Please click below to contact our customer support.</p>");
				w.write("<a href=\"http://support.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
			} else {
				NSDictionary dict=(NSDictionary)root;
				w.write("<div class=\"list-group\">");
				NSArray dates=(NSArray)dict.objectForKey("WebHistoryDates");
				if(dates!=null) {
					NSObject[] datesa=dates.getArray();
					for(int i=0;i<datesa.length;i++) {
						// Each entry must be a dictionary, or the cast throws. Appending "" to url
						// and title turns a missing value into the text "null" rather than
						// throwing.
						NSDictionary ddict=(NSDictionary)datesa[i];
						NSString url=(NSString)ddict.objectForKey("");             // Don't ask why it's a blank string key corresponding to a URL; just accept it
						NSString date_visited=(NSString)ddict.objectForKey("lastVisitedDate");
						NSString title=(NSString)ddict.objectForKey("title");
						NSNumber visitCount=(NSNumber)ddict.objectForKey("visitCount");
						
						w.write("<a href=\"");
						w.write(StringEscapeUtils.escapeHtml4(url+""));
						w.write("\" class=\"list-group-item\">");
						w.write("<h4 class=\"list-group-item-heading\">"+StringEscapeUtils.escapeHtml4(title+"")+"</h4>");
						w.write("<p class=\"list-group-item-text\">(Visited "+visitCount+" times)</p>");
						if(date_visited!=null) {
							// The last-visit date is stored as decimal text. It is parsed as a
							// double and truncated, so "431234567.8" becomes 431234567 before
							// normalization and conversion to milliseconds; Date.toString supplies
							// the displayed format.
							long l=(long)(new Double(date_visited+"").doubleValue());
							Date d=new Date(PDB.normalizedTimestamp(l)*1000);
							
							w.write("<p class=\"list-group-item-text\">Last visit: "+d+"</p>");
						}
						w.write("</a>");
					}
				}
				w.write("</div>");
			}
			w.write("</body></html>");
			w.close();
			return f;
		}
	}
	
	public static class SafariBookmarksSummary extends ScavengerHTMLSummary {
		public static final String		SAFARI_BOOKMARKS_PATH	= "Library/Safari/Bookmarks.db";
		private MBDB.Record				bookmarksDB;
		
		public String getTitle() {
			return "Safari Bookmarks";
		}
		
		public String getImageName() {
			return "safari.png";
		}
		
		public String getLoadingMessage() {
			return "Formatting Safari Bookmarks...";
		}
		
		public String getLoadingTitle() {
			return "Formatting";
		}
		
		@Override
		public String getDefaultSaveName() {
			return "safari_bookmarks.html";
		}
		
		/**
		 * Falls back to scanning raw files in dir when the index has no record or is null;
		 * enabling requires Util.findRecordInBackup to locate the file.
		 */
		public SafariBookmarksSummary(MBDB mbdb, File dir) {
			MBDB.Record record=null;
			if(mbdb!=null) record=mbdb.findRecord(SAFARI_OLD_DOMAIN, SAFARI_BOOKMARKS_PATH);
			if(record==null) {
				record=searchRawFiles(dir,SAFARI_OLD_DOMAIN, SAFARI_BOOKMARKS_PATH);
			}
			if(record!=null&&Util.findRecordInBackup(dir,record)!=null) {
				this.isEnabled=true;
				this.bookmarksDB=record;
			} else {
				this.isEnabled=false;
			}
		}
		
		@Override
		public File getHTMLForSummary(Keybag kb, boolean trial, File backupDirectory, String trialInstructions) throws IOException {
			final int LIMIT=3;
			int items_processed=0;
			File f=File.createTempFile("saf_bookmark", ".html");
			f.deleteOnExit();
			BufferedWriter w=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), Charset.forName("UTF-8")));
			// The header follows the bookmark-file HTML layout that browsers can import, so
			// folders become DT/H3 entries followed by DL blocks.
			w.write("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<HTML>");
			w.write("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n");
			w.write("<Title>Bookmarks</Title>\n");
			w.write("<H1>Bookmarks</H1>\n");
			Connection c=null;
			try {
				c=SqliteJDBC.connectToDB(this.bookmarksDB,backupDirectory,kb);
				if(c!=null) {
					// Recursion starts at parent id 0, the top level; the return value counts
					// every row seen across the whole tree.
					items_processed+=writeBookmarksForParent(0,w,c, trial);
					c.close();
				} else {
					// Without a connection, a plain error line replaces the bookmark tree, but the
					// footer and closing tag are still written.
					w.write("Error reading bookmarks database.");
				}
			} catch(Exception e) {
				// also a failure in writeBookmarksForParent; closing the connection closes its statements
				Util.closeQuietly(w, c);
				throw new RuntimeException(e);
			}
			w.write("<br/><br/>");
			writeTrialFooter(w,LIMIT,"Safari Bookmarks",items_processed,trialInstructions,trial);
			w.write("</HTML>");
			w.close();
			return f;
		}
		
		/**
		 * Lists the children of one parent, sorted by type descending so folders (type 1) come
		 * before bookmarks (type 0), and recurses into each folder's id inside a DL block. It
		 * returns the number of rows in the subtree, including skipped ones.
		 */
		private static int writeBookmarksForParent(long parent, BufferedWriter w, Connection c, boolean doTrial) throws IOException {
			try {
				int items_processed=0;
				final int LIMIT=3;
				PreparedStatement pst=c.prepareStatement("select title, url, type, id from bookmarks where parent=? ORDER BY type DESC");
				pst.setLong(1, parent);
				ResultSet rs=pst.executeQuery();
				while(rs.next()) {
					// The cap is per call, but nested counts are added to it. Example: at the top
					// level, folder A is row 1; A's five children add 5 (three written), so the
					// next top-level row sees 7 and is skipped.
					items_processed++; if(doTrial && items_processed > LIMIT) continue;
					
					String title=rs.getString(1);
					String url=rs.getString(2);
					long type=rs.getLong(3);
					long id=rs.getLong(4);
					// Rows of any other type, and bookmarks with a null or empty URL, are counted
					// but write nothing.
					if(type==1) {
						w.write("<DT><H3 FOLDED>");
						if(title!=null&&title.length()>0) {
							w.write(StringEscapeUtils.escapeHtml4(title));
						} else {
							w.write("Untitled Bookmark Folder");
						}
						w.write("</H3>\n");
						w.write("<DL><p>\n");
						items_processed+=writeBookmarksForParent(id,w,c,doTrial);
						w.write("</DL><p>\n");
					} else if(type==0) {
						if(url!=null&&url.length()!=0) {
							w.write("<DT><A HREF=\"");
							w.write(StringEscapeUtils.escapeHtml4(url));
							w.write("\">");
							if(title!=null&&title.length()>0) {
								w.write(StringEscapeUtils.escapeHtml4(title));
							} else {
								w.write("Untitled Bookmark");
							}
							w.write("</A>\n");
						}
					}
				}
				// A SQLException is wrapped in a RuntimeException; the caller's catch then closes
				// the writer and connection.
				rs.close();
				pst.close();
				return items_processed;
			} catch(SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}
 
	public static final boolean SAFARI_DEBUG = false;
}
