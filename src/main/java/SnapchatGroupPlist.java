/*
 * Renders the friends list stored in a messaging app's shared group preferences plist. The plist's
 * "user" value is binary data that is itself a plist in keyed-archive form, so it is parsed again
 * and decoded with KeyedArchiveReader. The result is walked from the user through friend groups to
 * individual friends. The constructor enables the summary only when the record is found in the
 * backup, and decoding failures close the writer and are rethrown wrapped in a RuntimeException.
 */
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringEscapeUtils;

public class SnapchatGroupPlist extends PListScavengerSummary {
	public static final String SNAPCHAT_PREFERENCES_PATH = "Library/Preferences/group.snapchat.picaboo.plist";
	public static final String SNAPCHAT_GROUP_DOMAIN = "AppDomainGroup-group.snapchat.picaboo";
	
	
	public String getTitle() {
		return "Snapchat Friends List (beta)";
	}
	
	public String getImageName() {
		return "snapchat.png";
	}
	
	public String getLoadingMessage() {
		return "Formatting Snapchat History...";
	}
	
	public String getLoadingTitle() {
		return "Formatting";
	}
	
	@Override
	public String getDefaultSaveName() {
		return "snapchat.html";
	}

	public SnapchatGroupPlist(MBDB mbdb, File dir) {
		if(mbdb!=null)
			plistRecord=mbdb.findRecord(SNAPCHAT_GROUP_DOMAIN, SNAPCHAT_PREFERENCES_PATH);
		// Requires both an index record and a file located by Util.findRecordInBackup.
		isEnabled = plistRecord == null ? false : Util.findRecordInBackup(dir, plistRecord) != null;
	}
	
	@Override
	public File getHTMLForPlistContents(Keybag kb, boolean trial,
			File backupDirectory, String trialInstructions, NSObject root)
			throws IOException {
		
		File f=File.createTempFile("snapchat", ".html");
		f.deleteOnExit();
		BufferedWriter w=makeWriterAndBootstrapHeader(f, "Sample Phone Explorer Snapchat Data");
		
		// A missing or non-dictionary root yields an error paragraph and support link, and the
		// page is still closed normally.
		if(root == null || !(root instanceof NSDictionary)) {
			w.write("<p>Error reading Snapchat data file. This file may be from an incompatible version of Snapchat, or the file is broken in the backup. Please try making a new backup, or contact us.</p>");
			w.write("<a href=\"http://support.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
		} else {
			try {
				w.write("<br/><br/><div class=\"alert alert-info\"><b>Note:</b>This contains available Snapchat metadata, but "+
						"no actual images. We're working on image recovery, but it is unfortunately not possible right now!</div>");
				w.write("<div class=\"alert alert-warning\">The numbers shown are sequence numbers in the Snapchat stored friends list data. "+
						"As best we can deduce, they look like a count of message activity with that contact.</div>");
				// The data bytes are parsed as a nested plist and handed to readArchive; an
				// unexpected type at any step throws ClassCastException, which the catch below
				// wraps.
				NSData user=(NSData)((NSDictionary)root).objectForKey("user");
				if(user!=null) {
					KeyedArchiveReader.ArchivedObject userO=(KeyedArchiveReader.ArchivedObject)KeyedArchiveReader.readArchive((NSDictionary)PropertyListParser.parse(user.bytes()));
					String username=userO.stringForKey("username");
					if(username!=null) {
						w.write("<h3>Friends List for user ");
						w.write(StringEscapeUtils.escapeHtml4(username));
						w.write("</h3>");
					}
					// Path walked: user, then keyed_friends_array, then NS.objects (groups); each
					// group gives a "key" heading and friends, then NS.objects (friends).
					KeyedArchiveReader.ArchivedObject friendGroups=userO.nestedObjectForKey("keyed_friends_array");
					if(friendGroups!=null) {
						Object[] friendGroupEntries=(Object[])friendGroups.objectForKey("NS.objects");
						if(friendGroupEntries!=null) {
							for(Object friendGroupEntry : friendGroupEntries) {
								KeyedArchiveReader.ArchivedObject friendGroup=(KeyedArchiveReader.ArchivedObject)friendGroupEntry;
								String key=friendGroup.stringForKey("key");
								if(key!=null) {
									w.write("<h4>");
									w.write(StringEscapeUtils.escapeHtml4(key));
									w.write("</h4>");
								}
								KeyedArchiveReader.ArchivedObject friendList=friendGroup.nestedObjectForKey("friends");
								if(friendList!=null) {
									Object[] friendEntries=(Object[])friendList.objectForKey("NS.objects");
									if(friendEntries!=null) {
										w.write("<ul class='list-group'>");
										for(Object friendEntry : friendEntries) {
											KeyedArchiveReader.ArchivedObject friend=(KeyedArchiveReader.ArchivedObject)friendEntry;
											String uname=friend.stringForKey("name");
											String display=friend.stringForKey("display");
											// seq_num is shown as the badge. When a display name
											// exists it is followed by the username in
											// parentheses, so display "A" and name "b" give "A
											// (b)"; otherwise only the username is shown.
											long mcount=friend.longForKey("seq_num");
											w.write("<li class='list-group-item'>");
											w.write("<span class='badge'>");
											w.write(mcount+"");
											w.write("</span>");
											if(display!=null&&display.length()>0) {
												w.write(StringEscapeUtils.escapeHtml4(display));
												w.write(" (");
												w.write(StringEscapeUtils.escapeHtml4(uname));
												w.write(")");
											} else {
												w.write(StringEscapeUtils.escapeHtml4(uname));
											}
											w.write("</li>");
										}
										w.write("</ul>");
									}
								}
							}
						}
					}
				}
				w.write("</div>");
			} catch(Exception e) {
				// Only the writer needs closing here; the temp file remains marked deleteOnExit.
				Util.closeQuietly(w);
				throw new RuntimeException(e);
			}
		}
		
		closeBootstrapHeadersAndWriter(w);
		return f;
	}
}
