/*
 * Reads the contacts database from a backup (the HomeDomain AddressBook SQLite files and their
 * "-wal" companions) and writes it out either as an HTML summary page or as a vCard 3.0 file. The
 * constructor finds the four records through the MBDB manifest and falls back to searchRawFiles
 * when the main database is not usable. Both outputs get a ResourceIterator from
 * getContactIterator, and each step of it calls getContactInfoForNum to build a sorted map per
 * contact. That map holds fixed keys (first, last, org and so on) plus "type:label" keys for
 * phones, emails, URLs and address parts. Each output removes the fixed keys it handles and then
 * walks the rest. The iterator owns the SQLite connections, so callers must call close on it once
 * they have finished.
 */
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sourceforge.cardme.io.CompatibilityMode;
import net.sourceforge.cardme.io.FoldingScheme;
import net.sourceforge.cardme.io.VCardWriter;
import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.VCardImpl;
import net.sourceforge.cardme.vcard.VCardVersion;
import net.sourceforge.cardme.vcard.errors.VCardErrorHandling;
import net.sourceforge.cardme.vcard.features.AddressFeature;
import net.sourceforge.cardme.vcard.features.EmailFeature;
import net.sourceforge.cardme.vcard.features.NameFeature;
import net.sourceforge.cardme.vcard.features.NoteFeature;
import net.sourceforge.cardme.vcard.features.OrganizationFeature;
import net.sourceforge.cardme.vcard.features.TelephoneFeature;
import net.sourceforge.cardme.vcard.types.AddressType;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.NameType;
import net.sourceforge.cardme.vcard.types.NoteType;
import net.sourceforge.cardme.vcard.types.OrganizationType;
import net.sourceforge.cardme.vcard.types.TelephoneType;
import net.sourceforge.cardme.vcard.types.TitleType;
import net.sourceforge.cardme.vcard.types.URLType;
import net.sourceforge.cardme.vcard.types.VersionType;
import net.sourceforge.cardme.vcard.types.parameters.AddressParameterType;
import net.sourceforge.cardme.vcard.types.parameters.EmailParameterType;
import net.sourceforge.cardme.vcard.types.parameters.ParameterTypeStyle;
import net.sourceforge.cardme.vcard.types.parameters.TelephoneParameterType;
import net.sourceforge.cardme.vcard.types.parameters.XEmailParameterType;
import net.sourceforge.cardme.vcard.types.parameters.XTelephoneParameterType;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * isEnabled, assigned in the constructor, is not declared here and so comes from
 * ScavengerHTMLSummary.
 */
public class AddressBookData extends ScavengerHTMLSummary {
	/**
	 * Main contacts database record. If neither the manifest nor the raw search finds it, it stays
	 * null and both outputs write no contacts.
	 */
	private MBDB.Record addressBookDB;
	/**
	 * Optional images database. When it is null, getContactIterator opens no image connection and
	 * contacts carry no thumbnail.
	 */
	private MBDB.Record addressBookPhotosDB;
    
    /**
     * Write-ahead log records, passed with their databases to SqliteJDBC.connectToDB. Either may
     * be null.
     */
    private MBDB.Record addressBookDB_wal;
    private MBDB.Record addressBookPhotosDB_wal;    
	/**
	 * Path under HomeDomain. The log record is looked up by appending "-wal".
	 */
	private static final String   ADDRESS_BOOK_PATH = "Library/AddressBook/AddressBook.sqlitedb";
	
	/**
	 * Two-stage lookup: manifest records first, then raw files for any record still missing if the
	 * manifest did not enable the view.
	 */
	public AddressBookData(MBDB mbdb, File backupDirectory) {		
		// With a null mbdb the manifest lookups are skipped and only the raw search below can set
		// isEnabled.
		if (mbdb != null){
			addressBookDB = mbdb.findRecord("HomeDomain", ADDRESS_BOOK_PATH);
			addressBookPhotosDB = mbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");

			addressBookDB_wal = mbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal");
			addressBookPhotosDB_wal = mbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");
			// A manifest hit enables the view only if the database file actually exists in the
			// backup directory.
			if (addressBookDB != null){
				File foundAB = Util.findRecordInBackup(backupDirectory, addressBookDB);
				isEnabled = foundAB != null && foundAB.exists();
			}
		}
		
		// Only slots still null are searched. A manifest record whose file was missing is kept
		// rather than searched again.
		if (!isEnabled){
		    if (addressBookDB == null){
		        addressBookDB = searchRawFiles(backupDirectory, "HomeDomain", ADDRESS_BOOK_PATH);
		    }
		    
		    if (addressBookDB_wal == null){
		        addressBookDB_wal = searchRawFiles(backupDirectory, "HomeDomain", ADDRESS_BOOK_PATH + "-wal");    
		    }
		    
            if (addressBookPhotosDB == null){
                addressBookPhotosDB = searchRawFiles(backupDirectory, "HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");   
            }
            
            if (addressBookPhotosDB_wal == null){
                addressBookPhotosDB_wal = searchRawFiles(backupDirectory, "HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");   
            }			
			
			// Unlike the manifest path, this only needs a record and does not check that its file
			// exists.
			isEnabled = addressBookDB != null ;
		}
	}
	
	@Override
	public String getTitle() {  return "Contacts";  }

    @Override public String getImageName() { return "contacts.png"; }
    @Override public String getLoadingTitle() { return "Accessing Contacts Data"; }
	
    @Override public String getLoadingMessage() {  return "Reading contacts...";  }
	
	/**
	 * File name offered for the vCard output written by doCustomSave.
	 */
	@Override public String getDefaultSaveName() {  return "contacts.vcf"; }

	@Override	
	public File getHTMLForSummary(Keybag keybag, boolean isTrial, File backupDirectory, String trialInstructions) throws IOException {	
	    try {
	        // In trial mode only the first three non-empty contacts are rendered.
	        final int TRIAL_CONTACT = 3;
	        int cnt = 0;
	        
	        // The page is temporary and is removed when the JVM exits.
	        final File temp = File.createTempFile("contacts", ".html");
	        temp.deleteOnExit();
	        BufferedWriter bw = makeWriterAndBootstrapHeader(temp,
	                "Decipher Backup Browser Contacts");
	        bw.write("<br/><br/>");
	        
	        // With no contacts database the page has only its header and closing markup, and no
	        // trial footer.
	        if (addressBookDB != null) {	        		                
                final MessagesDict.ResourceIterator<Map<String, Object>> itr = getContactIterator(addressBookDB, 
                        addressBookPhotosDB, addressBookDB_wal, addressBookPhotosDB_wal, backupDirectory, keybag);
                
                while (itr.hasNext()) {
                    cnt += 1;
                    final Map<String, Object> contactInfo = itr.next();
                    // Contacts with no stored fields are skipped and do not count toward the trial
                    // limit.
                    if (contactInfo.size() == 0) {
                        // skip empty contacts
                        cnt -= 1;
                        continue;
                    }
                    
                    // This uses continue rather than break, so cnt ends as the count of all
                    // non-empty contacts and writeTrialFooter receives the full total. For
                    // example, 10 contacts in trial mode shows 3 and passes cnt 10.
                    if (isTrial && cnt > TRIAL_CONTACT){
                        continue;   
                    }
                    
                    bw.write("<div class=\"row\">");
                    bw.write("<div class=\"col-xs-2 col-sm-2 col-md-2 col-lg-2\">");
                    
                    // Removed so that the generic field loop below does not treat the image bytes
                    // as a text field.
                    byte[] thumb = (byte[]) contactInfo.remove(THUMB);
                    
                    if (thumb != null){
                        // The image is embedded inline as a base64 data URI, so the HTML file
                        // needs no separate image files.
                        bw.write("<img class=\"img img-responsive img-circle\" src=\"data:image;base64,");
                        bw.write(Base64.encodeBase64String(thumb));
                        bw.write("\" />");                    
                    }
                    
                    bw.write("</div>");
                    bw.write("<div class=\"col-xs-10 col-sm-10 col-lg-10 col-md-10\">");
                    
                    // Name parts are removed from the map so the later loop only sees fields that
                    // were not handled here.
                    String first = (String)contactInfo.remove(FIRST);
                    String last = (String)contactInfo.remove(LAST);
                    String org = (String)contactInfo.remove(ORG);
                    String middle = (String)contactInfo.remove(MIDDLE);
                    
                    // formatDisplayName orders first, middle, last and returns null (the
                    // serverErrorMessage argument) when none are present. For example, "Ann", null
                    // middle and "Lee" gives "Ann Lee".
                    String displayName = formatDisplayName(first, last, null, null, middle);
                    // Fallback order is organisation, then job title. Title is removed only in
                    // that branch, so a named contact's title stays in the map and is printed as a
                    // row labelled "title".
                    if (!isUsefulString(displayName)){
                        if (isUsefulString(org)){
                            displayName = org;
                            // Cleared so the organisation used as the heading is not repeated as
                            // the subheading.
                            org = null;
                        } else {
                            String title = (String)contactInfo.remove(TITLE);
                            if (isUsefulString(title)){
                                displayName = title;
                            }
                        }                        
                    }
                    
                    // Remove and display in a special way
                    String note = (String) contactInfo.remove(NOTE);
                    // Reached when neither a name, an organisation nor a title was usable.
                    if (displayName == null){
                        displayName = "No Name";
                    }
                    
                    // Prefix and suffix wrap whatever name was chosen, even "No Name" or an
                    // organisation. For example, "Dr" + "Ann Lee" + "Jr" gives "Dr Ann Lee Jr".
                    final String prefix = (String)contactInfo.remove(PREFIX);
                    if (prefix != null){
                        displayName = prefix + " " + displayName;
                    }

                    final String suffix = (String)contactInfo.remove(SUFFIX);
                    if (suffix != null){
                        displayName = displayName + " " + suffix;
                    }
                    
                    bw.write("<h4 class=\"media-heading\">");
                    bw.write(StringEscapeUtils.escapeHtml4(displayName));
                    bw.write("</h4>");                    

                    if (org != null){
                        bw.write("<h5 class=\"media-heading\">");
                        bw.write(StringEscapeUtils.escapeHtml4(org));
                        bw.write("</h5>");
                    }
                    
                    // Groups address parts by their raw label, so each labelled address is shown
                    // as one block after the other fields.
                    final HashMap<String, HashMap> displayAddresses = new HashMap<String, HashMap>();
                    
                    // Otherwise take what is in the dictionary
                    for (Object key : contactInfo.keySet()) {
                        if (key.equals(THUMB)) {
                            // Already used
                            continue;
                        }
                        
                        String line = (String) key;
                        String[] parts = line.split(":");
                        
                        // For a bare key such as "title", both label and unwrappedLabel are the
                        // key itself.
                        String type = parts[0]; //phone, email, url, Street, ZIP, City, State, Country
                        String label = type;
                        String unwrappedLabel = type; // remove _$!<, >!$_
                        if (parts.length > 1) {
                            label = parts[1];
                            // This strips the duplicate counter and then the label markers. For
                            // example, "<<0>>_$!<Home>!$_" becomes "_$!<Home>!$_" and then "Home".
                            unwrappedLabel = unwrapCheckPutLabel(parts[1]);
                            if (unwrappedLabel.startsWith("_$!<") && unwrappedLabel.endsWith(">!$_")){
                                unwrappedLabel = unwrappedLabel.substring(4, unwrappedLabel.length()-4);
                            }
                        }

                        // Various types
                        if (type.equals("Street") || type.equals("ZIP")
                                || type.equals("City") || type.equals("State")
                                || type.equals("Country")){
                            // When the key had no label part, label is the same object as type.
                            // setupDisplayAddress relies on that identity to file the part under
                            // "Other".
                            HashMap<String, String> part = setupDisplayAddress(label, type, displayAddresses);
                            part.put(type, (String)contactInfo.get(key));
                            continue;
                        }
                        
                        bw.write("<div class=\"row\">");
                        bw.write("<div class=\"col-sm-3 col-md-3 col-lg-3 col-xs-3\">");
                        bw.write(StringEscapeUtils.escapeHtml4(unwrappedLabel));
                        bw.write("</div>");
                        
                        bw.write("<div class=\"col-sm-9 col-md-9 col-lg-9 col-xs-9\">");
                        
                        // escapeHtml4 returns null for null input, hence the check.
                        String value = StringEscapeUtils.escapeHtml4((String) contactInfo.get(key));
                        if (value != null){
                            bw.write(value);
                        }
                        
                        bw.write("</div>");
                        bw.write("</div>");
                    }
                    
                    // Second pass: one row per address group, in HashMap iteration order.
                    for(String s : displayAddresses.keySet()){
                        HashMap<String, String> addr = displayAddresses.get(s);
                        String street1 = StringEscapeUtils.escapeHtml4(addr.get("Street"));
                        String street1Display = street1 == null ? "" : street1 + "<br/>";
                        
                        String zip = StringEscapeUtils.escapeHtml4(addr.get("ZIP"));
                        String city = StringEscapeUtils.escapeHtml4(addr.get("City"));
                        String state = StringEscapeUtils.escapeHtml4(addr.get("State"));
                        // Builds "city, state zip", dropping missing parts and their separators.
                        // For example, City "Town", State "ST", ZIP "12345" gives "Town, ST
                        // 12345", and City with ZIP only gives "Town 12345".
                        String location = "";
                        if (city != null) {
                            if (state != null) {
                                if (zip != null) {
                                    location = city + ", " + state + " " + zip;
                                } else {
                                    location = city + ", " + state;
                                }
                            } else if (zip != null) {
                                location = city + " " + zip;
                            } else {
                                location = city;
                            }
                        } else if (state != null) {
                            if (zip != null) {
                                location = state + " " + zip;
                            } else {
                                location = state;
                            }
                        } else if (zip != null) {
                            location = zip;
                        }

                        String country = StringEscapeUtils.escapeHtml4(addr.get("Country"));
                        String countryDisp = country == null ? "" : "<br/>" + country; 
                                                
                        bw.write("<div class=\"row\">");
                        bw.write("<div class=\"col-sm-3 col-md-3 col-lg-3 col-xs-3\">");
                        // Group keys are raw labels, so the same unwrapping as for field labels is
                        // applied before display.
                        String addrDisp = unwrapCheckPutLabel(s);
                        if (addrDisp.startsWith("_$!<") && addrDisp.endsWith(">!$_")) {
                            addrDisp = addrDisp.substring(4, addrDisp.length() - 4);
                        }
                        bw.write(StringEscapeUtils.escapeHtml4(addrDisp));
                        bw.write("</div>");
                        bw.write("<div class=\"col-sm-9 col-md-9 col-lg-9 col-xs-9\">");
                        bw.write(street1Display);
                        bw.write(location);
                        bw.write(countryDisp);
                        bw.write("</div>");
                        bw.write("</div>");
                    }
                                        
                    // The note is printed last, across the full width of the row.
                    if (note != null){
                        bw.write("<div class='row'><div class='col-xs-12'>");
                        bw.write(StringEscapeUtils.escapeHtml4(note));
                        bw.write("</div></div>");
                    }
                    
                    bw.write("</div>");
                    bw.write("</div>");
                    bw.write("<hr />");
                }
                
                // Close iterator
                itr.close();
                // The footer gets the total non-empty count so that it can report how many
                // contacts were left out.
                writeTrialFooter(bw, TRIAL_CONTACT, "contacts", cnt, trialInstructions, isTrial);
	        }
	        
	        closeBootstrapHeadersAndWriter(bw);
	        return temp;
	    } catch (Exception ex) {
	        throw new RuntimeException(ex);
	    }	    
	}

    @Override
    public String getCustomSaveMessage(String canonicalPath) {
        String msg = "Saved contacts to a vcard file " + canonicalPath 
                + ". You can email this VCF file to your iOS device to import the contacts.";
        
        if (Util.isMac()){
            msg += " We'll open it for you now too.";
        }
        return msg;
    }
	
    @Override
	public boolean doCustomSave(String canonicalPath,Keybag keybag,boolean isTrial,File backupDirectory,String trialInstructions) {
	    try {
	        final int TRIAL_CONTACT = 3;
	        int cnt = 0;
	        final File file = new File(canonicalPath);
	        
    	    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter( 
    	            new FileOutputStream(file), Charset.forName("UTF-8")));
    	    
    	    if (addressBookDB != null) {                                
                final MessagesDict.ResourceIterator<Map<String, Object>> itr = getContactIterator(addressBookDB, 
                        addressBookPhotosDB, addressBookDB_wal, addressBookPhotosDB_wal, backupDirectory, keybag);
                
                while (itr.hasNext()) {
                    cnt += 1;
                    final Map<String, Object> contactInfo = itr.next();
                    if (contactInfo.size() == 0) {
                        // skip empty contacts
                        cnt -= 1;
                        continue;
                    }
                    
                    // Here the loop stops at the fourth contact in trial mode, because no total is
                    // reported afterwards.
                    if (isTrial && cnt > TRIAL_CONTACT){
                        break;
                    }
                    
                    // getVCardString removes keys from contactInfo, which is harmless because each
                    // map belongs to a single contact.
                    bw.write(getVCardString(contactInfo));
                }
                
                // Close iterator
                itr.close();
    	    }
    	    
    	    // Closing flushes the buffered text to the file. It is reached only if nothing above
    	    // threw.
    	    bw.close();
    	    return true;
	    } catch(Exception e){
	        throw new RuntimeException(e);
	    }
	}
	  
	/**
	 * Iterates over the contacts stored in the AddressBook SQLite database, excluding Facebook-synced contacts.
	 * Each element is a map of the contact's fields as built by getContactInfoForNum.
	 */
	public static  MessagesDict.ResourceIterator<Map<String, Object>> getContactIterator(MBDB.Record addBookRec, MBDB.Record addImagesRec, MBDB.Record addBookRecWal, MBDB.Record addImagesRecWal, File backup, Keybag kb) throws Exception {
	  return getContactIterator(addBookRec, addImagesRec, addBookRecWal, addImagesRecWal, backup, kb, null);
	}
	
	/**
	 * Opens both databases and runs one ROWID query, then returns a lazy iterator that loads each
	 * contact on demand. Each addrBookQueryParams entry holds an SQL condition with one "?" at [0]
	 * and the value at [1]. The conditions are ANDed onto the query and the values are bound by
	 * position, so entry i fills placeholder i+1. A null value leaves its placeholder unbound.
	 */
	public static  MessagesDict.ResourceIterator<Map<String, Object>> getContactIterator(MBDB.Record addBookRec, MBDB.Record addImagesRec, 
	        MBDB.Record addBookRecWal, MBDB.Record addImagesRecWal, File backup, Keybag kb,
	        List<String[]> addrBookQueryParams) throws Exception {	       
	    // The code treats a null connection as no contacts, not as an error.
	    final Connection addrCon = SqliteJDBC.connectToDB(addBookRec, addBookRecWal, backup, kb);
	    final Connection imgCon = (addImagesRec != null) ? SqliteJDBC.connectToDB(addImagesRec, addImagesRecWal, backup, kb) : null; // the images database may be missing
	    
        PreparedStatement prep = null;
        
        if (addrBookQueryParams == null) {
            addrBookQueryParams = new ArrayList<String[]>();
        }
               
        final ResultSet allcontactIds;
        // The connections are closed by the iterator; if it is never made, they are closed here.
        try {
            if (addrCon != null) {
                final StringBuilder contactIDQuery = new StringBuilder(
                        "SELECT ROWID FROM ABPerson WHERE StoreID");

                // Facebook-synced contacts are excluded; their store is identified by the ExternalSyncTag.
                contactIDQuery.append(" NOT IN (SELECT ROWID FROM ABStore WHERE ExternalSyncTag LIKE 'http://webdav.facebook.com%') ");

                for (String param[] : addrBookQueryParams) {
                    contactIDQuery.append(" AND ");
                    contactIDQuery.append(param[0]); // will be in the format myQueryParam=?
                }

                // Rows come back in the database's LastSort order, which is the order both outputs
                // show.
                contactIDQuery.append(" ORDER BY LastSort");

                try {
                    prep = addrCon.prepareStatement(contactIDQuery.toString());
                } catch (SQLException olderSchema) {
                    // no ABStore table: prep stays null, so the fallback below runs
                }
                // prep is null here only when the filtered statement failed to prepare, and then
                // the unfiltered query is used.
                if (prep == null) {
                    // try without any filtering
                    prep = addrCon.prepareStatement("SELECT ROWID FROM ABPerson ORDER BY LastSort");
                }
            }
        
        
            // prep stays null only when addrCon was null, which makes allcontactIds null and the
            // iterator empty.
            if (prep != null) {
                for (int i = 0; i < addrBookQueryParams.size(); i++) {
                    final String val = addrBookQueryParams.get(i)[1]; // the value
                    if (val != null) {
                        System.out.println("Setting string: " + val + " for idx " + (i + 1));
                        prep.setString(i + 1, val);
                    }
                }
                allcontactIds = prep.executeQuery();            
            } else {
                allcontactIds = null;
            }
        } catch (Exception e) {
            Util.closeQuietly(imgCon, addrCon);
            throw e;
        }
        
		// The iterator owns addrCon, imgCon and the ROWID result set. Per-contact queries run on
		// addrCon while that result set stays open.
		return new MessagesDict.ResourceIterator<Map<String, Object>>() {		
	            // True while the cursor has not been advanced for the next element. hasNext
	            // advances it once and caches the answer in _stillMore, so repeated hasNext calls
	            // do not skip rows.
	            private boolean _needsNextCall = true;   
		        private boolean _stillMore = true;
		        
                @Override
                public String getDeviceAccounts() {
                    throw new RuntimeException("This function does not make sense here.");
                }

                // Each rs.next() happens here, at most once per element. For example, hasNext,
                // hasNext, next reads row 1 and not row 2.
                @Override
                public boolean hasNext() {
                    if (allcontactIds == null) {
                        return false;
                    }
                    
                    try {
                        if (_needsNextCall) {
                            _stillMore = allcontactIds.next();
                            _needsNextCall = false;
                        }
                        return _stillMore;
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }

                @Override
                public Map<String, Object> next() {
                    try {
                        // _stillMore starts true, so it is false here only after hasNext has
                        // reported the end.
                        if (!_stillMore) {
                            throw new RuntimeException("Tried to next, hasNext returned false.");
                        }
                        
                        if (_needsNextCall) {
                            if(!hasNext()){
                                throw new RuntimeException("Tried to hasNext when there was no next");
                            }
                        }
                        
                        // Set before reading, so the following hasNext moves the cursor to the
                        // next row.
                        _needsNextCall = true;

                        long contactId = allcontactIds.getLong(1);                        
                        return getContactInfoForNum(addrCon, imgCon, contactId);
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    } 
                }

                @Override
                public void close() {
                    try {
                        System.out.println("closing contact itr");
                        if (imgCon != null){
                            // might not exist
                            imgCon.close();
                        }

                        if (addrCon != null){
                            // might not exist for some reason
                            addrCon.close();
                        }
                        
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }   
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException("cannot remove contacts");
                }

                @Override
                public long count() {                    
                    throw new UnsupportedOperationException("cannot count contacts");
                }		    
		};
	}
	
	/**
	 * Creates and returns a vCard formatted string from a Map representing a contact
	 * 
	 * @param contactInfo
	 * @return - String representing the vCard entry of the Map
	 */
	private String getVCardString(Map contactInfo) {
		try {
			String vCard = null;
			VCard vc = new VCardImpl();
			vc.setVersion(new VersionType(VCardVersion.V3_0));

			NameFeature nt = new NameType();
			// First and last are set even when absent. They are skipped by key in the loop below
			// because they are not removed here.
			nt.setFamilyName((String) contactInfo.get(LAST)); // Always include the first and last
			nt.setGivenName((String) contactInfo.get(FIRST));
			
			if (contactInfo.get(PREFIX) != null){
				nt.addHonorificPrefix((String) contactInfo.remove(PREFIX));
			}
			
			if (contactInfo.get(SUFFIX) != null){
				nt.addHonorificSuffix((String) contactInfo.remove(SUFFIX));
			}
			
            if (contactInfo.get(MIDDLE) != null){
                nt.addAdditionalName((String) contactInfo.remove(MIDDLE));
            }
			
			vc.setName(nt);

			if (contactInfo.get(TITLE) != null) { 
				TitleType tt = new TitleType((String) contactInfo.remove(TITLE));
				vc.setTitle(tt);
			}
			
			if (contactInfo.get(ORG) != null) {
				OrganizationFeature ot = new OrganizationType();	
				ot.addOrganization((String) contactInfo.remove(ORG));
				vc.setOrganizations(ot);
			}
			
			if (contactInfo.get(NOTE) != null) {
			    NoteFeature nf = new NoteType();
			    nf.setNote((String) contactInfo.remove(NOTE));
			    vc.addNote(nf);
			}

			// One AddressFeature per raw label. Parts arrive as separate keys and are merged into
			// it by setupAddress.
			final HashMap<String, AddressFeature> addrForType = new HashMap<String, AddressFeature>();
			for (Object key : contactInfo.keySet()) {
				if (key.equals(FIRST) || key.equals(LAST)) {
					continue;
				}

				String line = (String) key;				
				String[] parts = line.split(":");
				
                String type = parts[0]; //phone, email, url, Street, ZIP, City, State, Country
                String label = type;
                String unwrappedLabel = type; // remove _$!<, >!$_
                if (parts.length > 1) {
                    label = parts[1];
                    unwrappedLabel = unwrapCheckPutLabel(parts[1]);
                    if (unwrappedLabel.startsWith("_$!<") && unwrappedLabel.endsWith(">!$_")){
                        unwrappedLabel = unwrappedLabel.substring(4, unwrappedLabel.length()-4);
                    }
                }
				
				// Labels map to vCard TEL types. For example, "_$!<Mobile>!$_" gives CELL and
				// VOICE. Any other label becomes OTHER plus an extended parameter holding the
				// label text. An unlabelled key "phone:" gets the label "phone" that way.
				if (type.equals("phone")) {
					TelephoneFeature tf = new TelephoneType();
					tf.setTelephone((String) contactInfo.get(key));

					if (unwrappedLabel == null) {
						tf.addTelephoneParameterType(TelephoneParameterType.OTHER);							
					} else if (unwrappedLabel.equalsIgnoreCase("mobile")){
						tf.addTelephoneParameterType(TelephoneParameterType.CELL); 
						tf.addTelephoneParameterType(TelephoneParameterType.VOICE); 
					} else if(unwrappedLabel.equalsIgnoreCase("home")){
						tf.addTelephoneParameterType(TelephoneParameterType.HOME);
						tf.addTelephoneParameterType(TelephoneParameterType.VOICE);
					} else if(unwrappedLabel.equalsIgnoreCase("work")){
						tf.addTelephoneParameterType(TelephoneParameterType.WORK);
						tf.addTelephoneParameterType(TelephoneParameterType.VOICE);
					} else if(unwrappedLabel.equalsIgnoreCase("main")){
						tf.addTelephoneParameterType(TelephoneParameterType.PREF);
						tf.addTelephoneParameterType(TelephoneParameterType.VOICE);
					} else if (unwrappedLabel.equalsIgnoreCase("WorkFAX")) {
						tf.addTelephoneParameterType(TelephoneParameterType.WORK);
						tf.addTelephoneParameterType(TelephoneParameterType.FAX);
					} else { // Other 
						tf.addTelephoneParameterType(TelephoneParameterType.OTHER);
						tf.addExtendedTelephoneParameterType(new XTelephoneParameterType(unwrappedLabel));
					}
					// Writes the parameter types as a single value list.
					tf.setParameterTypeStyle(ParameterTypeStyle.PARAMETER_VALUE_LIST);
					vc.addTelephoneNumber(tf);
				} else if (type.equals("email")) {
					EmailFeature et = new EmailType();
					et.setEmail((String) contactInfo.get(key));
					if (unwrappedLabel == null) {
						et.addEmailParameterType(EmailParameterType.OTHER);							
					} else if (unwrappedLabel.equalsIgnoreCase("home")){
						et.addEmailParameterType(EmailParameterType.HOME); 
						et.addEmailParameterType(EmailParameterType.INTERNET); 
					} else if (unwrappedLabel.equalsIgnoreCase("work")) {
						et.addEmailParameterType(EmailParameterType.WORK); 
						et.addEmailParameterType(EmailParameterType.INTERNET); 
					} else if (unwrappedLabel.equalsIgnoreCase("main")) {
						et.addEmailParameterType(EmailParameterType.PREF);
						et.addEmailParameterType(EmailParameterType.INTERNET); 
					} else {
						et.addEmailParameterType(EmailParameterType.OTHER);
						et.addExtendedEmailParameterType(new XEmailParameterType(unwrappedLabel)); 
					}
					vc.addEmail(et);
				} else if (type.equals("url")){
					URLType ut = new URLType((String) contactInfo.get(key));
					vc.addURL(ut);					
				} else if (type.equals("Street")){	
					AddressFeature tmp = setupAddress(label, type, addrForType);
					tmp.setStreetAddress((String) contactInfo.get(key));
				} else if (type.equals("ZIP")) {
					AddressFeature tmp = setupAddress(label, type, addrForType);
					tmp.setPostalCode((String) contactInfo.get(key));
				} else if (type.equals("City")){
					AddressFeature tmp = setupAddress(label, type, addrForType);
					tmp.setLocality((String) contactInfo.get(key));
				} else if (type.equals("State")) {
					AddressFeature tmp = setupAddress(label, type, addrForType);
					tmp.setRegion((String) contactInfo.get(key));
				} else if (type.equals("Country")) {
					AddressFeature tmp = setupAddress(label, type, addrForType);
					tmp.setCountryName((String) contactInfo.get(key));
				}
			}
			
			// Addresses are added in HashMap iteration order, not in key order.
			for (AddressFeature add : addrForType.values()){
				vc.addAddress(add);
			}
			((VCardErrorHandling) vc).setThrowExceptions(false);

			VCardWriter vw = new VCardWriter();

			// Output is pinned to vCard 3.0 with MIME-DIR line folding and RFC 2426 compatibility
			// mode.
			vw.setOutputVersion(VCardVersion.V3_0);
			vw.setFoldingScheme(FoldingScheme.MIME_DIR);
			vw.setCompatibilityMode(CompatibilityMode.RFC2426);

			vw.setVCard(vc);
			vCard = vw.buildVCardString();
			return vCard;

		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
        
        /**
         * Returns the AddressFeature for a label, creating it on first use.
         */
        private AddressFeature setupAddress(String loc, String type, HashMap<String, AddressFeature> addrForType){
                // This compares identity on purpose. Callers pass type itself as label when the key has
                // no label part, so only that case matches. An empty label matches too, because
                // split(":") drops the trailing empty string of "Street:" and leaves one part.
                // Such address parts are grouped under "unknown".
                if (loc == type){
                        // location was not set
                        loc = "unknown";
                }
                
                // A new address gets the UTF-8 charset and a HOME or WORK type when its unwrapped
                // label matches. Other labels, including "unknown", get no type parameter. For
                // example, "_$!<Work>!$_" gives WORK.
                AddressFeature tmp = addrForType.get(loc);
                if (tmp == null){
                        tmp = new AddressType();
                        tmp.setCharset("UTF-8");
                        addrForType.put(loc, tmp);
                        
                        String unwrappedLoc = unwrapCheckPutLabel(loc);
                        if (unwrappedLoc.startsWith("_$!<") && unwrappedLoc.endsWith(">!$_")){
                            unwrappedLoc = unwrappedLoc.substring(4, unwrappedLoc.length()-4);
                        }

                        if (unwrappedLoc.equalsIgnoreCase("home")){
                            tmp.addAddressParameterType(AddressParameterType.HOME);
                        } else if (unwrappedLoc.equalsIgnoreCase("work")){
                            tmp.addAddressParameterType(AddressParameterType.WORK);
                        }
                }
                return tmp;
        }

	/**
	 * Map keys for the single-valued fields. They contain no colon, while checkPutIntoContactInfo
	 * always builds "type:label" keys, so the two kinds of key cannot collide.
	 */
	public static String PREFIX= "prefix";
	public static String FIRST = "first";
	public static String LAST = "last";
	public static String ORG = "org";
	public static String TITLE = "title";
	public static String SUFFIX = "suffix";
	public static String MIDDLE = "middle";	
	/**
	 * Value is a byte array and not a String, and both outputs handle it apart from the text
	 * fields.
	 */
	public static String THUMB = "thumb";
	public static String NOTE = "note";	
	
	/**
	 * Reads the contact with the given ABPerson ROWID into a sorted map.
	 */
	public static Map<String, Object> getContactInfoForNum(Connection addrCon, Connection imgCon, long contactId) throws Exception {
		
		// Sorted keys give a fixed output order. Duplicate numbering follows query order.
		final TreeMap<String, Object> contactInfo = new TreeMap<String, Object>();// Be Sure to use TreeMap, otherwise iteration order is not guaranteed
		
		// If no row matches the ROWID, none of the scalar keys are added.
		PreparedStatement prep = addrCon.prepareStatement("SELECT First, Last, Organization, JobTitle, Prefix, Suffix, Middle, Note FROM ABPerson WHERE ROWID=?");		
		prep.setLong(1, contactId);
		
		ResultSet rs = prep.executeQuery();		
		if (rs.next()) {
			ifNotNullPut(contactInfo, FIRST, rs.getString(1));
			ifNotNullPut(contactInfo, LAST, rs.getString(2));
			ifNotNullPut(contactInfo, ORG, rs.getString(3));
			ifNotNullPut(contactInfo, TITLE, rs.getString(4));
			ifNotNullPut(contactInfo, PREFIX, rs.getString(5));
			ifNotNullPut(contactInfo, SUFFIX, rs.getString(6));
			ifNotNullPut(contactInfo, MIDDLE, rs.getString(7));
			ifNotNullPut(contactInfo, NOTE, rs.getString(8));
		}
		
		rs.close();
		prep.close();
		
		// The left join keeps values whose label is missing. Their label is then "", giving keys
		// such as "phone:".
		prep = addrCon.prepareStatement("SELECT ABMultiValue.property, ABMultiValue.value, ABMultiValueLabel.value " 
		                                + " FROM ABMultiValue "                                 
		                                + " LEFT OUTER JOIN ABMultiValueLabel on ABMultiValue.label = ABMultiValueLabel.rowid" 
		                                + " WHERE ?=ABMultiValue.record_id");
		
		prep.setLong(1, contactId);
		
		rs = prep.executeQuery();
		while (rs.next()) {
			final int phoneEmailUrl = rs.getInt(1);
			final String value = rs.getString(2);		
            String label = rs.getString(3);          
            if (label == null) {
                label = "";
            }
			
			if (value != null) {
				// Only property codes 3, 4 and 22 are kept, as phone, email and url. Rows with any
				// other property are ignored.
				switch (phoneEmailUrl){
				case 3: // Phone
					checkPutIntoContactInfo(contactInfo, "phone", label, value);
					break;
				case 4: //Email
					checkPutIntoContactInfo(contactInfo, "email", label, value);
					break;
				case 22: // URL
					checkPutIntoContactInfo(contactInfo, "url", label, value);
					break;
				}
			}
		}
		
		rs.close();
		prep.close();
		
		
		// Address parts: Street, ZIP, City, State, Country
		prep = addrCon.prepareStatement("SELECT ABMultiValueLabel.value, ABMultiValueEntry.value, ABMultiValueEntryKey.value "                                                                        
		                                + " FROM ABMultiValue, ABMultiValueEntry, ABMultiValueEntryKey "                
		                                // The left outer join treats labels as optional
		                                + " LEFT OUTER JOIN ABMultiValueLabel on ABMultiValue.label = ABMultiValueLabel.rowid " 
                                        + " WHERE ?=ABMultiValue.record_id"
                                        + " AND ABMultiValueEntry.parent_id=ABMultiValue.UID" 
                                        + " AND ABMultiValue.property=5 AND ABMultiValueEntryKey.rowid=ABMultiValueEntry.key");
		
		prep.setLong(1, contactId);
		rs = prep.executeQuery();
		while (rs.next()) {			
            String label = rs.getString(1); // might be null
			final String value = rs.getString(2);
			final String keyStr = rs.getString(3);
			
			// A part is stored only when both its value and its key name are present.
			if (value != null && keyStr != null) {
			    if (label == null) {
			        label = "";
			    }
				checkPutIntoContactInfo(contactInfo, keyStr, label, value);
			}
		}
		
		rs.close();
		prep.close();
		
		if (imgCon != null) {			
			// Only the format 0 thumbnail is read, and only the first matching row is kept.
			prep = imgCon.prepareStatement("SELECT data FROM ABThumbnailImage WHERE record_id=? and format=0");
			prep.setLong(1, contactId);
			
			rs = prep.executeQuery();		
			if (rs.next()) {
				byte[] thumb =  rs.getBytes(1);
                ifNotNullPut(contactInfo, THUMB, thumb);				
			}       

			rs.close();
			prep.close();
		}
		return contactInfo;
	}

	private static void ifNotNullPut(Map<String, Object> map, String key, Object val) {
		if (val != null) {
			map.put(key, val);
		}
	}
	
	/**
	 * Stores val under "type:loc". If that key is taken, a counter is inserted after the colon,
	 * trying "<<0>>", "<<1>>" and so on until a free key is found. For example, a second home
	 * phone becomes "phone:<<0>>_$!<Home>!$_" and a third "phone:<<1>>_$!<Home>!$_". A null val
	 * stores nothing.
	 */
	private static void checkPutIntoContactInfo(Map<String, Object> contactInfo, String type, String loc, String val) {
		if (val == null) {
			return;
		}
		
		String tryVal = type + ":" + loc;
		if (contactInfo.containsKey(tryVal)) {
			int cnt = 0;
			String tryN = null;
			do {
				tryN = type + ":<<" + cnt + ">>" + loc;
				cnt += 1;
			} while (contactInfo.containsKey(tryN));	
			
			System.out.println("putting tryN: " + tryN + "--" + val);
			contactInfo.put(tryN, val);
		} else {
			System.out.println("putting try1: " + tryVal + "--" + val);
			contactInfo.put(tryVal, val);			
		}
	}
	
	/**
	 * Undoes the counter added by checkPutIntoContactInfo by returning the text after the first
	 * ">>" when a "<<" comes before it. For example, "<<1>>Work" gives "Work". Labels without a
	 * counter are returned unchanged.
	 */
	private static String unwrapCheckPutLabel(String loc) {		
		if (loc == null){
			return null;
		}
		
		final int cnt0 = loc.indexOf("<<");
		final int cnt1 = loc.indexOf(">>");
		if (cnt0 >= 0 && cnt1 >= 0 && cnt0 < cnt1) {
			return loc.substring(cnt1 + 2);
		}
		
		return loc;
	}
	
	/**
	 * Joins the non-empty parts with spaces in the order first, other, last. A nickname is added
	 * in parentheses after a name, or bare when it is the only part. For example,
	 * ("Ann","Lee","Al",null,"B") gives "Ann B Lee (Al)". With no parts it returns
	 * serverErrorMessage, which may be null.
	 */
	public static String formatDisplayName(String fname, String lname, String nick, String serverErrorMessage, String other) {
		String ret = "";
		boolean added = false;
		if (isUsefulString(fname)) {
			ret = fname;
			added = true;
		}
		
		if (isUsefulString(other)) {
			ret += ((added) ? " " : "") + other;
			added = true;
		}
		
		if (isUsefulString(lname)) {
			ret += ((added) ? " " : "") + lname;
			added = true;
		}
		
		if (isUsefulString(nick)) {
			ret += ((added) ? " (" : "") + nick + ((added) ? ")" : "");
			added = true;
		}
		
		if (!added) {
			return serverErrorMessage;
		}
		
		return ret;		
	}

	private HashMap<String, String> setupDisplayAddress(String loc,	String type, HashMap<String, HashMap> displayAddresses) {
		// This is the same identity test as in setupAddress. It is true only when the caller
		// passed type as the label, meaning the key had no label. Unlabelled parts are shown
		// together under "Other".
		if (loc == type){
			// location was not set
			loc = "Other";
		}
		
		// Groups are created lazily and keyed by the raw label, including any "<<n>>" counter.
		HashMap<String, String> tmp = displayAddresses.get(loc);
		if (tmp == null){
			tmp = new HashMap<String, String>();
			displayAddresses.put(loc, tmp);
		}
		return tmp;
	}

	/**
	 * Whitespace-only strings count as useful. Only null and "" are rejected.
	 */
	private static boolean isUsefulString(String value) {
		return value != null && value.length() > 0;
	}

}
