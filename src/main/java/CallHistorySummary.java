/*
 * Builds a searchable HTML page of the calls in a device backup. The constructor locates the call
 * history and address book databases, plus their write-ahead logs, in the backup's MBDB index.
 * getHTMLForSummary opens those databases and picks a query that fits the call table's schema. For
 * each call it looks up a matching contact for its name, organisation and photo, then writes one
 * filterable block per call into a temporary file. The output ends with a script that hides blocks
 * not matching the search box.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.sqlite.Function;

public class CallHistorySummary extends ScavengerHTMLSummary {
	/**
	 * Each main database record is paired with its write-ahead-log record, and the two are passed
	 * together to SqliteJDBC.connectToDB.
	 */
	private MBDB.Record callHistoryDB;
	private MBDB.Record callHistoryDB_wal;
	private MBDB.Record addressBookDB;
	private MBDB.Record addressBookPhotosDB;
	private MBDB.Record addressBookDB_wal;
	private MBDB.Record addressBookPhotosDB_wal;
	/**
	 * Spliced verbatim between the table name and ORDER BY in both ZCALLRECORD queries; the empty
	 * default selects every row, and because the field is protected a subclass can narrow it.
	 */
	protected String whereClause = "";

	public CallHistorySummary(MBDB mbdb, File backupDir) {
		if (mbdb != null) {
			callHistoryDB = mbdb.findRecord("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata");
			callHistoryDB_wal = mbdb.findRecord("HomeDomain", "Library/CallHistoryDB/CallHistory.storedata-wal");
			// The HomeDomain store is preferred; only when it is absent is the WirelessDomain path
			// tried, and that lookup also replaces the WAL record found for the first path.
			if (callHistoryDB == null) {
				callHistoryDB = mbdb.findRecord("WirelessDomain", "Library/CallHistory/call_history.db");
				callHistoryDB_wal = mbdb.findRecord("WirelessDomain", "Library/CallHistory/call_history.db-wal");
			}

			// The address book databases are optional, and a null record here only disables
			// contact lookup.
			addressBookDB = mbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb");
			addressBookPhotosDB = mbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb");
			addressBookDB_wal = mbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBook.sqlitedb-wal");
			addressBookPhotosDB_wal = mbdb.findRecord("HomeDomain", "Library/AddressBook/AddressBookImages.sqlitedb-wal");

		}

		// The summary is enabled only when the call history record was found and its file exists
		// under backupDir; a null mbdb therefore always leaves it disabled.
		isEnabled = (callHistoryDB != null) && (new File(backupDir, callHistoryDB.backupLocation())).exists();
	}

	/**
	 * The five overrides below return fixed strings, and the default save name carries the same
	 * .html extension as the generated temp file.
	 */
	@Override
	public String getTitle() {
		return "Call History";
	}

	@Override
	public String getImageName() {
		return "phone.png";
	}

	@Override
	public String getLoadingTitle() {
		return "Accessing Call History";
	}

	@Override
	public String getLoadingMessage() {
		return "Reading Call History and Contacts...";
	}

	@Override
	public String getDefaultSaveName() {
		return "call_history.html";
	}

	@Override
	public File getHTMLForSummary(Keybag keybag, boolean trial, File backupDir, String trialInstructions) throws IOException {
		BufferedWriter writer = null;
		Connection addressBookDBConnect = null;
		Connection addressBookPhotosDBConnect = null;
		Connection callHistoryDBConnect = null;
		try {
			final int trialCount = 3;
			int totalCallsCount = 0;
			// The page is written to a temporary file that is removed when the JVM exits, so the
			// caller must copy it to keep it.
			File outFile = File.createTempFile("call_history", ".html");
			outFile.deleteOnExit();

			writer = makeWriterAndBootstrapHeader(outFile,
					"Decipher Backup Browser Call History");

			if (addressBookDB != null) {
				addressBookDBConnect = SqliteJDBC.connectToDB(addressBookDB,
						addressBookDB_wal, backupDir, keybag);
			}

			if (addressBookPhotosDB != null) {
				addressBookPhotosDBConnect = SqliteJDBC.connectToDB(
						addressBookPhotosDB, addressBookPhotosDB_wal, backupDir,
						keybag);
			}

			writer.write("<style> #filtertext { width: 100%; font-size: 16px; padding: 12px 12px 12px 12px; border: 1px solid #ddd; margin-bottom: 12px; }</style>");

			PreparedStatement addressBookQueryStatement = null;

			if (addressBookDBConnect != null) {
				// Strips a stored phone number down to its digits; e-mail addresses are returned unchanged
				Function.create(addressBookDBConnect, "unformat", new Function() {
					@Override
					protected void xFunc() {
						try {
							// A NULL column value yields a NULL result rather than an empty
							// string. For example, "+1 (555) 123-4567" becomes "15551234567", and
							// any '@' returns the original text at once, even when digits came
							// before it.
							String value = value_text(0);

							if (value == null) {
								result((String) null);
								return;
							}

							StringBuilder cleaned = new StringBuilder(value.length());

							for (char c : value.toCharArray()) {
								if (c == '@') {
									result(value);
									return;
								}
								if (Character.isDigit(c)) {
									cleaned.append(c);
								}
							}
							result(cleaned.toString());
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				});
				try {
					addressBookQueryStatement = addressBookDBConnect
							.prepareStatement("SELECT record_id FROM ABMultiValue WHERE unformat(value) LIKE ?");
				} catch (SQLException e) {
					// If the function or statement cannot be prepared, contact lookup is simply
					// skipped and every call shows its raw address.
					addressBookQueryStatement = null;
				}
			}

			callHistoryDBConnect = SqliteJDBC.connectToDB(callHistoryDB, callHistoryDB_wal, backupDir, keybag);
			PreparedStatement callHistoryQueryStatement = null;
			boolean modernSchema = true;
			// Three queries are tried in turn, the first that prepares wins. The first is the full
			// ZCALLRECORD form. The second is the same form without a provider column, which
			// selects NULL in its place so the provider check below skips it. The third is the
			// legacy call table, whose column 4 holds bit flags instead of answered/originated
			// booleans. modernSchema records which column layout the loop must read.
			try {
				callHistoryQueryStatement = callHistoryDBConnect.prepareStatement(
						"SELECT ZADDRESS, ZDATE, ZDURATION, ZANSWERED, ZORIGINATED, ZSERVICE_PROVIDER FROM ZCALLRECORD " + whereClause + " ORDER BY ZDATE DESC");
				modernSchema = true;
			} catch (Exception e) {
				try {
					callHistoryQueryStatement = callHistoryDBConnect.prepareStatement(
							"SELECT ZADDRESS, ZDATE, ZDURATION, ZANSWERED, ZORIGINATED, NULL FROM ZCALLRECORD " + whereClause + " ORDER BY ZDATE DESC");
					modernSchema = true;
				}
				catch (Exception e2) {
					try {
						callHistoryQueryStatement = callHistoryDBConnect.prepareStatement(
								"SELECT address, date, duration, flags FROM call ORDER BY date DESC");
						modernSchema = false;
					} catch (Exception e3) {
						// When all three fail, only this message is written; the statement stays
						// null, so the call loop is skipped, but the page is still closed and
						// returned.
						writer.write("<p>Error reading Call History data file. This may be from a very old call history database, or a corrupt call history file. Please contact us if you think you're seeing this message in error. Let us know what version of iOS made the backup (approximate) if you know.</p>");
						writer.write("<a href=\"http://vendor.example/support.html\" class=\"btn btn-primary\">Click here to contact support!</a>");
					}
				}
			}

			if (callHistoryQueryStatement != null) {
				// The input's onkeyup calls myFunction, the script written after the page body.
				writer.write("<br/><input type='text' id='filtertext' onkeyup='myFunction()' placeholder='Search/Filter...'>");
				ResultSet callHistoryQueryResult = callHistoryQueryStatement
						.executeQuery();

				DateFormat df = getShortDateFormatter();

				while (callHistoryQueryResult.next()) {
					totalCallsCount++;

					// Rows beyond the trial limit are still counted but not rendered, so
					// totalCallsCount ends as the full row count; with 10 calls in trial mode, 3
					// are shown and 10 goes to the footer.
					if (trial && (totalCallsCount > trialCount)) {
						continue;
					}

					String address = callHistoryQueryResult.getString(1);
					// A null address is shown as "Unknown", and that text is also what the contact
					// lookup below receives.
					if (address == null) {
						address = "Unknown";
					}
					long datestamp = callHistoryQueryResult.getLong(2);
					long duration = callHistoryQueryResult.getLong(3);
					long flags = 0;

					String contactDescription = address;

					byte[] thumb = null;
					String org = null;

					String suffix = ScavengerUI.getPhoneSuffix(address);
					// Only the first matching record_id is used, and the result set is closed each
					// time because the same prepared statement is re-run for every call.
					if (suffix != null && addressBookQueryStatement != null) {
						addressBookQueryStatement.setString(1, suffix);
						ResultSet addressBookQueryResult = addressBookQueryStatement.executeQuery();
						
						if (addressBookQueryResult.next()) {
						
						Map bookInfo = AddressBookData.getContactInfoForNum(
								addressBookDBConnect, addressBookPhotosDBConnect,
								addressBookQueryResult.getLong(1));

						String first = (String) bookInfo.get(AddressBookData.FIRST);
						String last = (String) bookInfo.get(AddressBookData.LAST);
						String middle = (String) bookInfo.get(AddressBookData.MIDDLE);
						org = (String) bookInfo.get(AddressBookData.ORG);
						thumb = (byte[]) bookInfo.get(AddressBookData.THUMB);

						// The organisation and photo are kept separately from the display name,
						// and the organisation is rendered on its own line.
						contactDescription = AddressBookData.formatDisplayName(
								first, last, null, address, null);
						}
						addressBookQueryResult.close();
					}
					String answer_status = "No Answer";

					if (modernSchema){
						boolean answered = callHistoryQueryResult.getBoolean(4);
						boolean outgoing = callHistoryQueryResult.getBoolean(5);
						// Outgoing calls use the duration to decide if they were answered, while
						// incoming ones use the answered column; an outgoing call of 0 seconds
						// reads "Outgoing - No Answer".
						if (outgoing)
							answer_status = duration > 0 ? "Outgoing" : "Outgoing - No Answer";
						else
							answer_status = answered ? "Incoming" : "Incoming - Not Answered";
						String service_provider = callHistoryQueryResult.getString(6);
						// Any provider other than the default telephony identifier is appended
						// after a comma with the prefix removed, so "com.apple.X" adds ", X".
						if (service_provider != null && !service_provider.equals("com.apple.Telephony")){
							answer_status += ", " + service_provider.replace("com.apple.", "");	
						}
					} else {
						flags = callHistoryQueryResult.getLong(4);
						// Bit 0x1 marks an outgoing call and bit 0x10 adds a suffix; flags 0x11
						// with duration 0 give "No Answer" plus that suffix.
						if ((flags & 1) > 0) {
							answer_status = duration > 0 ? "Outgoing" : "No Answer";
						} else {
							answer_status = duration > 0 ? "Incoming" : "Missed";
						}
						if ((flags & 0x10) > 0) {
							answer_status += " Facetime";
						}
					}

					try {
						// The data-dbbcontact attribute holds the lowercased name, raw address and
						// organisation separated by spaces, which is the text the filter script
						// matches against.
						writer.write("<div class=\"growing\" data-dbbcontact=\"");
						writer.write(escapeHtml(contactDescription.toLowerCase()));
						// The raw address gets its own row only when a contact matched and the
						// display name differs from it.
						if ((address != null) && !(contactDescription.equals(address))){
							writer.write(" ");
							writer.write(escapeHtml(address.toLowerCase()));
						}
						if (org != null) {
							writer.write(" ");
							writer.write(escapeHtml(org.toLowerCase()));
						}
						writer.write("\">");
						writer.write("<table>");
						writer.write("<tr>");
						writer.write("<td style=\"padding-right:15px; margin-right:15px\">");
						writer.write("<img width=\"50\" class=\"img img-responsive img-circle\" src=\"data:image;base64,");
						// A contact photo is embedded as base64 in a data URI; otherwise a fixed
						// built-in image is used.
						if (thumb != null) {
							writer.write(Base64.encodeBase64String(thumb));
						} else {
							writer.write("iVBORw0KGgoAAAANSUhEUgAAADIAAAAyCAMAAAAp4XiDAAADBmlDQ1BJQ0MgUHJvZmlsZQAAKJGNlE1IFGEYx/+7jQixBpGZCMXQwSRUJg1SAnPXrzZlW8ZVU4TYnX13d3J2dpqZXVMkQoiOWcfoYkl0kOgUHjp0ykOEkGkXCTpaBJHgJWR7ZmY/ZkmxF2b2N8/H//mYZYCq11FNU7w8kFZNXRwI8DfGJ/jqT6hCDXygE5UMzR8OD9lMsag8HmB307oD6y37+A87NToVJBnqALVJhy9aHHP4qsXTpmYST1ospaJxYo24WY+IPcRPiY8lXRxzcZwZElDVTZyRNJ10vLXEHTkpaWkuEwtqXFaJtyx73JDSFEPzen9bu3DaNAeBrtPAkQ9l24QBLL8ATjWWbU31wMkxYKW9bNsR7f146taMRHubszVfgHr6ms/vNALVj4G9R/n8n2f5/N5zqkF9vFOkrJ4r7tjzEXD6Le58RSzSQezMZJ8OYJH2OHYUGLwPPPkGnHsFnHgDhGuASCe891C8THbHrtOT0WZ0OZky+TZBuMT76dUyPqhKrc18VFF422XwOjOYnmPxVqSVrFSod5wuH1NHhumX5vPeZUZfgT3z8Wgv7RKtxN/jrLfPeo/ELxNyf9BaIF1bCb1/xGHPedkMRhz2jqpKaKjA9WosdL2gyWlmQCzqG7nhvqL9VvRamLiBWJzKDFoxdZTbPZuKjDnsUWZTPaECf9azolX3LMUsaYr9n6fevO8xDgUMMlS6q+AhYgABtECDjgwS5JEpQiYrs2N0YgNT+0YqCLuYJ/825WzbObeRpWwraxSBEOabSwq88EX4KWwIi8KS8GOhIdtU9szrN2Vp7eEv0rUqF3UL3kJPjr5Edf3kVZAka7o0k+Hq1NVdQl1oKCtZNdiD0K5rSuaq1IKYrTRlV8rZPoPufle1g7ZHsatzb+vLtTa4lcl13+pcxa4y/0zFSlNVPpfj3PmMO8Nd4IJcB9cJnrvCdXNdXC89XeaGShkjpCJj2lYyEKUsFTPk1SremRML59tin9oBpjJdlnjrGxrWMwlZYa7P3CHu/zx/AbhwDd9yRqGKAAAACXBIWXMAAAsTAAALEwEAmpwYAAACf1BMVEX///8AAAAAAACAgIBAQEBmZmZtbW05OTlVVVVdXV1AQEBiYmJmZmZgYGBaWlpVVVU2NjYzMzM9PT1hYWFdXV1VVVU7OztYWFhVVVVVVVVSUlJYWFhiYmJXV1dVVVVXV1c5OTk2NjY5OTk6OjpSUlI5OTlSUlJgYGA6OjpSUlJSUlJaWlpUVFQ4ODhTU1NgYGA3NzdiYmJaWlo5OTk6OjpeXl44ODhUVFQ3NzdTU1M4ODhPT09XV1c4ODhcXFw3Nzc6OjpTU1M4ODg5OTlaWlo4ODhbW1tUVFQ5OTleXl45OTk5OTk4ODhaWlpeXl5TU1M6Ojo5OTk4ODg5OTlfX185OTlSUlJSUlJWVlY6OjpSUlJRUVFcXFxISEhKSkpeXl5aWlpdXV09PT1PT09PT09eXl5SUlJbW1tdXV09PT1CQkI6OjpdXV1bW1s6OjpSUlJcXFxCQkJBQUFRUVFPT086OjpRUVFWVlY7OztWVlZOTk5QUFA7OztPT09XV1ddXV07Ozs7OztbW1s7OztcXFxXV1dOTk5YWFhcXFxNTU1SUlJWVlZYWFhPT09VVVU/Pz9WVlZQUFBNTU1OTk5QUFA9PT1NTU1bW1s9PT09PT0/Pz9bW1tVVVU9PT1NTU1PT09OTk5dXV1cXFxbW1s+Pj5fX18+Pj5KSkpRUVFSUlJXV1c9PT0+Pj4/Pz9AQEBBQUFCQkJDQ0NERERFRUVGRkZHR0dISEhJSUlKSkpLS0tMTExNTU1OTk5PT09QUFBRUVFSUlJTU1NUVFRVVVVWVlZXV1dYWFhaWlpbW1tcXFxdXV1eXl5fX19gYGBhYWFjY2NmZmZnZ2dqamptbW1ubm6szOukAAAAq3RSTlMAAQICBAUHCQkLDA0PEBESExQVFRYYGhobHh8gIiMkKS0vMTU1Njg4Pj5BQUNEREVGRkdIS0xbW1xcZGdnaWlqamxtb29yc3R1dXh5enp6e3x9f4GBgoKDg4WGh4iKioqLkZOVl5ucnZ2goqOlpqirq6+wtLi5ubq/wMPDxsjKzM/Q0NPT1Nna2tzd4uLj4+Xn6erq6uvr7O3u7u7x8vLz9PX2+fr6+/39/f7kMHEMAAADN0lEQVRIx8WWz28bVRDHvzO7a7ulLoU4dSrygyZQVUqVhB6gVAhaCQnEiQMSR/4Bbtz6p3Dl2gMSR1RVoNJWQg0QcCPaRIiqTUsTlDiYOuv33nw5eG3HdsL6BHPY1c6bj+bHzpv3gP9C5CBl+WxlLImL8fbVvw9YjQ/QVS4tjD8XnaWtbi8/HMnLax+/pSVVpblW7fPvh9ajIc3iZwuqreCfNfaafqJ0Iwwa6KAi+XA6tJriGo3ms1ZwlxaRi8zOO2e6u5sGMzPvLuSnP1NN0XKAiChoNnOskYfMGpxFsSiEZqQLuV5IQxwJSJAgzOUiqwIVy3CAKXORPwF2HYowzS/yKQOsLQSByliul0n03ECAF0q5yIaA2Bf/7l+5gW1pXwPKZj6y/qN2W5WC+BfmtmW6MV8mQKFAJP7qyzTXC1ZWVYB2QhJ9vZvflsDNqFszufMbRkF+rQlAEoQuN0dCNmvSaRf5acS9H4wkADBEGMnL1JmQpWLh/SMYYe/PfHLePAHQoK+MbdTzJsypy+9WAy0QgEYi8ZNr1zf+DTnz9tJSPRhAUNoNUyreXf723iHI9NzFhamSfwx4ydSMrDQR9h6u3Fp/MIRULyzMvVyIYHs7UHi0GyBGSMY0gkt/X1+5/Ucf8uZH55KC0ECrGxJxAUCcBM9imSoq5tzPV2/tq9h7V04WNbhgweADGCeB0CPmiKJYMB9M48o7m+td5I0rlpg3mplRPEjPWC3QoIVgNKMFRuHi/UcZMvFpWS2YGUljNo4EJIEEBpJmNBM39UOjjXxw2YvRmIkYBSABIoo6ajMyVOo1QIHSUmDLe+sIFaIkoaIaOtoQXGq2WAJiYPI0Sb//HwmzhqHv7GgCENjpyTUoUC0bs1HXE8j+72zL0cpVQIFZ9k2hw883gpwDFCjzoCOWHDBvP46102dvmQMWYP+LRSAGmsKedZeRfmNQAEDqgAI3nsQgORT4UKREtPYNEAFPHx+fUGH+rSKSO1/cz+py8tzrr54QEuBhVxARbq19t7rdK+XRl6bnx8ePF4Yq2/berG89rT14lA5UX088/2JSLESqsYhojBZIOlrYS1s7O/X8yP9v+Qeck/CDH0bsaAAAAABJRU5ErkJggg==");
						}
						writer.write("\" />");
						writer.write("</td><td>");
						writer.write("<h4>" + escapeHtml(contactDescription) + "</h4>");
						if (org != null){
							writer.write("<div style=\"color:#BBB\">" + escapeHtml(org) + "</div>");
						}
						writer.write("</td></tr>");
						if ((address != null) && !(contactDescription.equals(address))){
							writer.write("<tr><td></td><td>");
							writer.write(escapeHtml(address));
							writer.write("</td></tr>");
						}
						String date;

						if (modernSchema) {
							// Modern timestamps are first normalised by PDB.normalizedTimestamp,
							// while legacy ones are taken as Unix seconds. In both cases the
							// seconds are multiplied by 1000 because Date expects milliseconds.
							date = df.format(new Date(PDB.normalizedTimestamp(datestamp) * 1000L));
						} else {
							date = df.format(new Date(datestamp * 1000L));
						}
						writer.write("<tr><td></td><td>" + date + "</td></tr>");
						writer.write("<tr><td></td><td>" + escapeHtml(answer_status) + "</td></tr>");
						// Zero-length calls get no duration row.
						if (duration > 0) {
							writer.write("<tr><td></td><td> " +  convertSecondsToWords(duration) + "</td></tr>");
						}
						writer.write("</table><hr/></div>");
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}

				// The footer receives the total row count, including rows hidden by the trial
				// limit.
				writeTrialFooter(writer, trialCount, "contacts", totalCallsCount, trialInstructions, trial);
			}

			closeBootstrapHeadersLeaveOpen(writer);
			// The filter lowercases the typed text and shows only the blocks whose data-dbbcontact
			// contains it; an empty box shows every block again.
			writer.write("<script> function myFunction() { var x = $('#filtertext').val(); if(x == null || x.length == 0) { $('div.growing').show(); } else { x = x.toLowerCase(); $('div.growing').hide(); $('div.growing[data-dbbcontact*=\"' + x +'\"]').show(); } }</script>");
			writer.write("</body></html>");
			// The writer is closed before the connections, so the page is complete even if a later
			// close throws and sends control to the catch below.
			writer.close();

			if (callHistoryDBConnect != null) {
				callHistoryDBConnect.close();
			}

			if (addressBookQueryStatement != null) {
				addressBookQueryStatement.close();
			}

			if (addressBookPhotosDBConnect != null) {
				addressBookPhotosDBConnect.close();
			}

			if (addressBookDBConnect != null) {
				try {
					// The custom function is removed before its connection is closed; a failure
					// here is printed and ignored so the close still runs.
					Function.destroy(addressBookDBConnect, "unformat");
				}
				catch (Throwable t) {
					System.out.println(t);
					t.printStackTrace();
				}

				addressBookDBConnect.close();
			}

			return outFile;
		} catch (Exception e) {
			// closing a connection also closes its statements
			Util.closeQuietly(writer, callHistoryDBConnect, addressBookPhotosDBConnect, addressBookDBConnect);
			throw new RuntimeException(e);
		}
	}

	// Escapes text for use in HTML content and quoted attribute values
	private static String escapeHtml(String text) {
		// A null input passes through as null.
		if (text == null) {
			return null;
		}
		// The ampersand must be replaced first; otherwise the entities produced by the later
		// replacements would be escaped again, so "<a>" correctly becomes "&lt;a&gt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

		/**
		 * Units are always plural and zero parts are still shown. For example, 59 gives "59
		 * seconds", 125 gives "2 minutes, 5 seconds", and 3725 gives "1 hours, 2 minutes, 5
		 * seconds".
		 */
		public static String convertSecondsToWords(long seconds) {
			if (seconds < 60) {
				return seconds + " seconds";
			} else if (seconds < 3600) {
				long minutes = seconds / 60;
				long remainingSeconds = seconds % 60;
				return minutes + " minutes, " + remainingSeconds + " seconds";
			} else {
				long hours = seconds / 3600;
				// Subtracting whole hours leaves 125 of 3725 seconds, and 125 / 60 gives 2
				// minutes; seconds % 60 is correct in every branch because 3600 is a multiple of
				// 60.
				long remainingMinutes = (seconds - (hours * 3600)) / 60;
				long remainingSeconds = seconds % 60;
				return hours + " hours, " + remainingMinutes
						+ " minutes, " + remainingSeconds + " seconds";
			}
		}
}
