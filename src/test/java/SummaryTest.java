/*
 * Builds a crafted backup in each test with crafted(), then constructs one summary class on its
 * manifest and directory. Each page is rendered through page() and checked for its content, its
 * trial truncation and, for contacts and voice memos, its export. archive and put encode nested
 * maps and lists as keyed-archive plists for the Snapchat user blob. The voice-memo test uses an
 * encrypted backup: it remembers the password, reads the manifest back from disk and unwraps the
 * keybag before rendering and exporting.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

import net.sourceforge.cardme.engine.VCardEngine;
import net.sourceforge.cardme.vcard.VCard;

/** Each summary of the backup browser on a crafted backup, through its own class. */
class SummaryTest {
	/**
	 * JUnit injects a fresh directory for each test, so every crafted backup under "bk" starts
	 * empty.
	 */
	@TempDir
	Path tmp;

	/**
	 * Four contacts, one more than the trial page shows, so tests can check the truncation.
	 */
	static final String[] NAMES = { "Alice", "Bob", "Carol", "Dave" };

	/** A backup holding an address book, call history, Safari data, Snapchat friends and voice memos. */
	static TestBackups crafted(File dir, boolean ios10, String password) throws Exception {
		TestBackups b = new TestBackups(dir, ios10, password);
		// ABMultiValueLabel row 1 is the label that phone rows point at through label = 1; ABStore
		// row 1 matches every person's StoreID of 1.
		ArrayList<String> ab = new ArrayList<String>(List.of(
				"CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, First, Last, Organization, JobTitle, Prefix, Suffix, Middle, Note, StoreID, LastSort)",
				"CREATE TABLE ABStore (ROWID INTEGER PRIMARY KEY, ExternalSyncTag)",
				"CREATE TABLE ABMultiValue (UID INTEGER PRIMARY KEY, record_id, property, label, value)",
				"CREATE TABLE ABMultiValueLabel (value)", "INSERT INTO ABMultiValueLabel VALUES ('_$!<Mobile>!$_')",
				"CREATE TABLE ABMultiValueEntry (parent_id, key, value)", "CREATE TABLE ABMultiValueEntryKey (value)",
				"INSERT INTO ABMultiValueEntryKey VALUES ('City')", "INSERT INTO ABStore VALUES (1, NULL)"));
		// Person id is i + 1, and that person's multi-value UIDs are 10*id, 10*id+1 and 10*id+2.
		// For Alice (id 1) they are 10 (phone, property 3), 11 (email, property 4) and 12
		// (address, property 5).
		for (int i = 0; i < NAMES.length; i++) {
			int id = i + 1;
			ab.add("INSERT INTO ABPerson VALUES (" + id + ", '" + NAMES[i] + "', 'Smith', NULL, NULL, NULL, NULL, NULL, NULL, 1, '" + NAMES[i] + "')");
			// The phone number ends in the id, so Alice's is +1 (555) 010-0001, which matches the
			// first call record +15550100001.
			ab.add("INSERT INTO ABMultiValue VALUES (" + (10 * id) + ", " + id + ", 3, 1, '+1 (555) 010-000" + id + "')");
			ab.add("INSERT INTO ABMultiValue VALUES (" + (10 * id + 1) + ", " + id + ", 4, NULL, '" + NAMES[i].toLowerCase() + "@example.com')");
			ab.add("INSERT INTO ABMultiValue VALUES (" + (10 * id + 2) + ", " + id + ", 5, NULL, NULL)");
			// The City entry's parent_id is the address row's UID, 10*id+2, tying Springfield to
			// each person's address.
			ab.add("INSERT INTO ABMultiValueEntry VALUES (" + (10 * id + 2) + ", 1, 'Springfield')");
		}
		b.add("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb", TestBackups.database(ab.toArray(new String[0])));
		b.add("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb",
				TestBackups.database("CREATE TABLE ABThumbnailImage (record_id, format, data)"));
		// Only the first number belongs to a contact; the second number stays unresolved on the
		// call page.
		b.add("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata", TestBackups.database(
				"CREATE TABLE ZCALLRECORD (ZADDRESS, ZDATE, ZDURATION, ZANSWERED, ZORIGINATED, ZSERVICE_PROVIDER)",
				"INSERT INTO ZCALLRECORD VALUES ('+15550100001', 600000000, 65, 1, 0, 'com.apple.Telephony')",
				"INSERT INTO ZCALLRECORD VALUES ('+15559999999', 600000100, 5, 0, 1, 'com.apple.Telephony')"));
		ArrayList<String> history = new ArrayList<String>(List.of("CREATE TABLE history_items (id INTEGER PRIMARY KEY, url)",
				"CREATE TABLE history_visits (id INTEGER PRIMARY KEY, history_item, visit_time, title)"));
		// Four history items, each with one visit at time 600000000 + i and title "Site i".
		for (int i = 1; i <= 4; i++) {
			history.add("INSERT INTO history_items VALUES (" + i + ", 'https://site" + i + ".example/')");
			history.add("INSERT INTO history_visits VALUES (" + i + ", " + i + ", " + (600000000 + i) + ", 'Site " + i + "')");
		}
		b.add(SafariData.SAFARI_DOMAIN, "Library/Safari/History.db", TestBackups.database(history.toArray(new String[0])));
		NSDictionary searches = new NSDictionary();
		// Four searches, so a trial page showing three can be told apart from a full one.
		searches.put("RecentSearches", new NSArray(new NSString("first search"), new NSString("second search"),
				new NSString("third search"), new NSString("fourth search")));
		b.add(SafariData.SAFARI_DOMAIN, "Library/Safari/RecentSearches.plist", BinaryPropertyListWriter.writeToArray(searches));
		NSDictionary oldHistory = new NSDictionary();
		NSDictionary visit = new NSDictionary();
		// In the older WebHistoryDates format, the URL is stored under the empty key.
		visit.put("", "https://old.example/page");
		visit.put("title", "Old Page");
		visit.put("visitCount", 7);
		visit.put("lastVisitedDate", "600000000.5");
		oldHistory.put("WebHistoryDates", new NSArray(visit));
		b.add("HomeDomain", "Library/Safari/History.plist", BinaryPropertyListWriter.writeToArray(oldHistory));
		b.add("HomeDomain", "Library/Safari/Bookmarks.db", TestBackups.database(
				"CREATE TABLE bookmarks (id INTEGER PRIMARY KEY, parent, type, title, url)",
				"INSERT INTO bookmarks VALUES (1, 0, 1, 'Favorites', NULL)",
				"INSERT INTO bookmarks VALUES (2, 1, 0, 'Example Home', 'https://home.example/')"));
		// LinkedHashMap keeps key order, so the archived object indices come out the same on every
		// run.
		Map<String, Object> friend = new LinkedHashMap<String, Object>();
		friend.put("name", "erin_snaps");
		friend.put("display", "Erin");
		friend.put("seq_num", 42L);
		Map<String, Object> group = new LinkedHashMap<String, Object>();
		group.put("key", "Best Friends");
		group.put("friends", List.of(friend));
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		user.put("username", "frank_snaps");
		user.put("keyed_friends_array", List.of(group));
		NSDictionary snap = new NSDictionary();
		// The archived user dictionary is serialised to binary and stored as data under "user".
		snap.put("user", new NSData(BinaryPropertyListWriter.writeToArray(archive(user))));
		b.add(SnapchatGroupPlist.SNAPCHAT_GROUP_DOMAIN, SnapchatGroupPlist.SNAPCHAT_PREFERENCES_PATH, BinaryPropertyListWriter.writeToArray(snap));
		b.add("MediaDomain", "Media/Recordings/Recordings.db", TestBackups.database(
				"CREATE TABLE ZRECORDING (ZCUSTOMLABEL, ZPATH, ZDURATION, ZDATE)",
				"INSERT INTO ZRECORDING VALUES ('Team meeting', '/var/mobile/Media/Recordings/20200101 101010.m4a', 30, 600000000)"));
		b.add("MediaDomain", "Media/Recordings/20200101 101010.m4a", "m4a audio bytes");
		// finish writes the manifest and Manifest.plist, so it must follow every add.
		return b.finish();
	}

	/** An NSKeyedArchiver archive of maps, lists, strings and numbers. */
	static NSDictionary archive(Object root) {
		ArrayList<NSObject> objects = new ArrayList<NSObject>();
		// Index 0 holds "$null", so the root object always lands at UID 1.
		objects.add(new NSString("$null"));
		UID top = put(objects, root);
		NSDictionary a = new NSDictionary();
		a.put("$archiver", "NSKeyedArchiver");
		a.put("$version", 100000);
		NSDictionary t = new NSDictionary();
		t.put("root", top);
		a.put("$top", t);
		a.put("$objects", new NSArray(objects.toArray(new NSObject[0])));
		return a;
	}

	private static UID put(ArrayList<NSObject> objects, Object o) {
		// Each object reserves its index and is appended before its children recurse. For the
		// Snapchat user this gives user 1, "frank_snaps" 2, the group list 3, the group 4, "Best
		// Friends" 5, the friends list 6, the friend 7, "erin_snaps" 8 and "Erin" 9.
		int index = objects.size();
		NSDictionary d = new NSDictionary();
		// Strings become NSString entries. Maps and lists add the dictionary d, which is filled in
		// afterwards through the same reference.
		objects.add(o instanceof String ? new NSString((String) o) : d);
		if (o instanceof Map) {
			// Keys must be strings. Long values are stored inline as NSNumber, for example seq_num
			// 42, and every other value is stored as a UID reference.
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				d.put((String) e.getKey(), e.getValue() instanceof Long ? new NSNumber((Long) e.getValue()) : put(objects, e.getValue()));
		} else if (o instanceof List) {
			List<?> list = (List<?>) o;
			// A list becomes a dictionary whose "NS.objects" array holds one UID per element, in
			// order.
			NSArray items = new NSArray(list.size());
			for (int i = 0; i < list.size(); i++)
				items.setValue(i, put(objects, list.get(i)));
			d.put("NS.objects", items);
		}
		return new UID("o", BigInteger.valueOf(index));
	}

	/**
	 * Fails with the summary's title when the summary is disabled. It then reads the HTML file
	 * that getHTMLForSummary writes under the backup directory; kb is null for plain backups.
	 */
	static String page(ScavengerHTMLSummary s, TestBackups b, Keybag kb, boolean trial) throws Exception {
		assertTrue(s.isEnabled, s.getTitle());
		return Files.readString(s.getHTMLForSummary(kb, trial, b.dir, "Register to see all.").toPath());
	}

	@Test
	void contactsPageTrialAndVCardExport() throws Exception {
		TestBackups b = crafted(tmp.resolve("bk").toFile(), true, null);
		AddressBookData contacts = new AddressBookData(b.manifest, b.dir);
		String full = page(contacts, b, null, false);
		for (String name : NAMES)
			assertTrue(full.contains(name), name);
		assertTrue(full.contains("alice@example.com"));
		// Only a trial page carries the footer.
		assertFalse(full.contains("trial-footer"));
		String trial = page(contacts, b, null, true);
		// The trial keeps the first three contacts in NAMES order and drops Dave.
		assertTrue(trial.contains("Carol") && !trial.contains("Dave"));
		assertTrue(trial.contains("showing 3 of 4 contacts"), trial);

		File vcf = tmp.resolve("contacts.vcf").toFile();
		assertTrue(contacts.doCustomSave(vcf.getPath(), null, false, b.dir, ""));
		List<VCard> cards = new VCardEngine().parseMultiple(vcf);
		assertEquals(4, cards.size());
		// Cards come out in address-book order, so Alice is first.
		assertEquals("Alice", cards.get(0).getName().getGivenName());
		assertTrue(cards.get(0).getTelephoneNumbers().next().getTelephone().contains("555"));
		assertEquals("alice@example.com", cards.get(0).getEmails().next().getEmail());
	}

	@Test
	void callHistoryWithContactNamesAndFilter() throws Exception {
		TestBackups b = crafted(tmp.resolve("bk").toFile(), true, null);
		String html = page(new CallHistorySummary(b.manifest, b.dir), b, null, false);
		// Alice appears because the call number +15550100001 resolved to her contact.
		assertTrue(html.contains("Alice"), html);
		assertTrue(html.contains("+15559999999"));
		assertTrue(html.contains("filtertext"));
		// Digits are reduced to their last six with a leading "%": "+1 (555) 010-0001" gives
		// "%100001". A value that is not a phone number comes back unchanged.
		assertEquals("%100001", ScavengerUI.getPhoneSuffix("+1 (555) 010-0001"));
		assertEquals("bob@example.com", ScavengerUI.getPhoneSuffix("bob@example.com"));
	}

	@Test
	void safariSearchesHistoryAndBookmarks() throws Exception {
		// The older Manifest.mbdb layout, so Safari paths resolve through MBDB.
		TestBackups b = crafted(tmp.resolve("bk").toFile(), false, null);
		String searches = page(new SafariData.SafariSearchSummary(b.manifest, b.dir), b, null, true);
		// The trial page shows three of the four searches.
		assertTrue(searches.contains("third search") && !searches.contains("fourth search"));
		String history = page(new SafariData.SafariBrowsingSummary2(b.manifest, b.dir), b, null, false);
		assertTrue(history.contains("https://site4.example/") && history.contains("Site 1"));
		String old = page(new SafariData.SafariBrowsingSummary(b.manifest, b.dir), b, null, false);
		assertTrue(old.contains("Old Page") && old.contains("Visited 7 times"));
		String bookmarks = page(new SafariData.SafariBookmarksSummary(b.manifest, b.dir), b, null, false);
		assertTrue(bookmarks.contains("Favorites") && bookmarks.contains("https://home.example/"), bookmarks);
	}

	@Test
	void snapchatFriends() throws Exception {
		TestBackups b = crafted(tmp.resolve("bk").toFile(), true, null);
		String html = page(new SnapchatGroupPlist(b.manifest, b.dir), b, null, false);
		assertTrue(html.contains("frank_snaps") && html.contains("Best Friends"), html);
		assertTrue(html.contains("Erin (erin_snaps)") && html.contains(">42<"), html);
	}

	@Test
	void voiceMemosPageAndExportOnAnEncryptedBackup() throws Exception {
		TestBackups b = crafted(tmp.resolve("bk").toFile(), true, TestBackups.PASSWORD);
		// Stores the password for this backup's directory and device identifier before any
		// encrypted file is read.
		b.rememberPassword();
		MBDB mbdb = MBDB.readBackupManifest(b.dir);
		// left takes the keybag from the returned pair.
		Keybag kb = EncryptionReader.getKeybag(b.dir, "password", "").left;
		// Built from the manifest read back from disk rather than the in-memory one.
		VoiceMemoData memos = new VoiceMemoData(mbdb, b.dir, null);
		String html = page(memos, b, kb, false);
		assertTrue(html.contains("Team meeting") && html.contains("vmemo://MediaDomain/"), html);
		File out = tmp.resolve("memos").toFile();
		assertTrue(memos.doCustomSave(out.getPath(), kb, false, b.dir, ""));
		// The exported file is decrypted back to its plain bytes, and its name comes from the last
		// part of ZPATH.
		assertEquals("m4a audio bytes", Files.readString(new File(out, "20200101 101010.m4a").toPath()));
		assertTrue(new File(out, "Voice Memo List.html").exists());
	}
}
