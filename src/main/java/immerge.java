/*
 * Merges chat logs from several input folders into one output file per contact, with sessions in
 * time order and repeated sessions dropped. main asks on standard input for folder counts, ICQ
 * details, a timezone offset and a clock style. For each network type it groups readers by contact
 * name: Trillian-style .log files and Query .xml files from logs1..logsN, plus, for ICQ only,
 * IcqHR .html exports from icqh1..icqhN. Each Log subclass sets sessDate and the session text in
 * readSess and returns that text from getBuffer. The merge loop writes the earliest session,
 * advances readers with an equal date and sorts again.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class immerge {
	
	/**
	 * Platform line separator, appended after every line that is read or written.
	 */
	final static String NL = System.getProperty("line.separator");
	
	/**
	 * Byte order mark character, written first in each .log output and skipped after a UTF-8
	 * reopen.
	 */
	final static char UNICODEBOM = (char)0xfeff;
	/**
	 * The same mark encoded as UTF-8 bytes, compared one by one against the first three characters
	 * of each input file.
	 */
	final static byte [] UTF8BOM = {(byte)0xef, (byte)0xbb, (byte)0xbf };
	
	/**
	 * Hours added to every IcqHR message time; main overwrites it from user input when ICQ folders
	 * are requested.
	 */
	static int tz_adjust = -16;
	
	/**
	 * compareTo orders readers by sessDate, so Collections.sort puts the reader with the earliest
	 * pending session first. Every reader must have a non-null sessDate before it is sorted.
	 */
	abstract static class Log implements Comparable {
		final static String sessStart = "Session Start (";
		/**
		 * sessStart without its first three characters, accepted only on a file's first line;
		 * readSess puts the "Ses" prefix back before storing the line.
		 */
		final static String sessStart2 = "sion Start (";
		final static String sessClose = "Session Close (";
		
		/**
		 * Format of the date after "): " in session header lines; HtmlLog.getBuffer also uses it
		 * to write headers in the same style.
		 */
		static SimpleDateFormat sdfTrillian = new SimpleDateFormat( "EEE MMM dd HH:mm:ss yyyy", Locale.US);
		static SimpleDateFormat sdfICQ = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss", Locale.US);
		/**
		 * Static and shared by every HtmlLog, so when main swaps in the 24-hour form every later
		 * message line uses it.
		 */
		static SimpleDateFormat sdfTTime = new SimpleDateFormat( "[hh:mm a]", Locale.US);
		static SimpleDateFormat sdfTTime24 = new SimpleDateFormat( "[HH:mm]", Locale.US);
		
		String filename, pathname;
		Date sessDate;
		BufferedReader reader;
		String buffer;
		/**
		 * Set once a reader has no more sessions or its header could not be parsed.
		 */
		boolean empty = false;
		
		abstract boolean readSess() throws Exception;
		abstract String getBuffer();
		
		/**
		 * Opens the file in the default charset and reads three characters. If they match the
		 * UTF-8 mark bytes, it reopens the file as UTF-8 and consumes the decoded mark character.
		 * Otherwise reset returns to the start so no content is lost; mark(16) covers the three
		 * reads.
		 */
		Log(String filename, String pathname, File file) throws IOException {
			this.filename = filename;
			this.pathname = pathname;
			reader = new BufferedReader(new FileReader(file));
			reader.mark(16);
			if(reader.read()==(UTF8BOM[0] & 0xff) &&
			   reader.read()==(UTF8BOM[1] & 0xff) &&
			   reader.read()==(UTF8BOM[2] & 0xff)) {
				reader.close();
				InputStreamReader isr = new InputStreamReader(
  					new FileInputStream(file), "utf-8");
				reader = new BufferedReader(isr);
				reader.mark(16);
				// Empty branch: reading the mark character is enough to skip it.
				if(reader.read() == UNICODEBOM)
					;
				else {
					System.out.println("Warning: UTF-8 BOM was detected, but was not treated as such. Send a bug report to bugs@logmerge.example");
					// No mark character was decoded, so rewind and keep the first character as
					// content.
					reader.reset();
				}
			}
			else
				reader.reset();
		}
		
		@Override
		public int compareTo(Object arg0) {
			Log o = (Log)arg0;
			// Two sessions with the same start time compare as 0; the merge loop treats such
			// neighbours as duplicates.
			return sessDate.compareTo(o.sessDate);
		}
	}

	
	/**
	 * Reads plain-text logs in which each session runs from a "Session Start (...): <date>" line
	 * to a "Session Close (...): ..." line.
	 */
	static class TrLog extends Log {
		boolean startOfFile = true;
		boolean sessOpen = false;
		
		TrLog(String filename, String pathname, File file) throws IOException {
			super(filename, pathname, file);
		}
		
		/**
		 * Returns true with buffer holding one session, or one run of text found outside any
		 * session. A run outside a session leaves sessDate unchanged, so it keeps the placeholder
		 * main set or the previous session's date. Returns false and closes the reader once
		 * nothing is left.
		 */
		boolean readSess() throws Exception {
			sessOpen = false;
			String s;
			s = reader.readLine();
			while(s != null && !sessOpen) {
				int pos;
				// A header starts with the prefix and has "):" within its last 28 characters; a
				// negative start index makes indexOf search the whole line. The date begins at
				// pos+3, after "): ".
				if((!s.startsWith(sessStart)
						&& !(this.startOfFile && s.startsWith(sessStart2)))
						|| (pos = s.indexOf("):", s.length()-28)) <= -1) {
					// Blank lines are skipped. Other stray text is collected up to the next header
					// line and returned as its own chunk.
					if(s.trim().length()>0) {
						buffer=s+NL;
						// A mark before each read lets reset step back to the start of a header
						// line, so the next call reads that header again.
						reader.mark(512);
						s=reader.readLine();
						while(s != null) {
							if(s.startsWith(sessStart)
									&& s.indexOf("):", s.length()-28) > -1) {
								reader.reset();
								break;
							}
							buffer = buffer + s + NL;
							reader.mark(512);
							s = reader.readLine();
						}
						startOfFile = false;
						return true;
					}
				}
				else {
					// The date is the text after "): " in Trillian format; a ParseException
					// propagates to main.
					sessDate = sdfTrillian.parse(s.substring(pos+3));
					if(s.startsWith("sion"))
						s = new StringBuffer().append("Ses").append(s).toString();
					sessOpen = true;
					
					buffer=s+NL;
				}
				startOfFile = false;
				s=reader.readLine();
			}
			
			// Collects lines up to and including the Close line; two extra line breaks then
			// separate this session from the next one.
			while(s != null && sessOpen) {
				buffer = buffer + s + NL;
				if(s.startsWith(sessClose)
						&& s.indexOf("):", s.length()-28) > -1) {
					sessOpen = false;
					buffer = buffer + NL + NL;
					break;
				}
					
				s=reader.readLine();
			}
			// A session that is cut off by end of file still returns true; the next call sees only
			// end of file and returns false.
			if(s==null && !sessOpen) {
				empty = true;
				reader.close();
				return false;
			}
			return true;
		}
		
		String getBuffer() {
			return buffer;
		}
	}
	
	/**
	 * Reads IcqHR HTML exports. init takes the nickname and the sent and received font colours
	 * from the header. readMsg parses one message, and readSess groups messages into sessions that
	 * span less than a day.
	 */
	static class HtmlLog extends Log {
		
		String yourNick, nickName;
		int yourUIN;
		String theirUIN;
		
		String sendColour, recvColour;
		static final String genStart = "<font size=3 color=";
		static final String genStart2 = ">";
		static final String genEnd = "</font>";
		/** Length of genStart, a 7-character colour and genStart2 */
		static final int START_LEN = genStart.length() + 7 + genStart2.length();
		String sendStart, recvStart;
		
		String msgBuffer;
		Date msgDate;
		boolean msgIsSend;
		
		/**
		 * First message of the next session, already formatted by getMsg and held back by
		 * readSess, together with its time.
		 */
		String buffer2 = null;
		Date buffer2Date = null;
		/**
		 * Time of the last message added to the current session, used for the close line.
		 */
		Date sessEndDate;

		HtmlLog(String filename, String pathname, File file) throws IOException {
			super(filename, pathname, file);
		}
		
		/**
		 * Must run before readSess. It searches in order for the nickname row, the sent colour row
		 * and the received colour row, each search continuing where the last one stopped, so the
		 * rows must appear in that order. On failure it sets empty and returns early.
		 */
		void init(int yourUIN, String theirUIN, String yourNick) throws IOException {
			this.yourUIN = yourUIN;
			this.theirUIN = theirUIN;
			this.yourNick = yourNick;
			
			String s;
			s = reader.readLine();
			while(s != null) {
				if(s.matches("<td [^>]*>Nickname:</td>")) {
					s = reader.readLine();
					// The nickname is on the line after the label, between its first '>' and last
					// "</td>".
					nickName = s.substring(s.indexOf('>')+1, s.lastIndexOf("</td>"));
					break;
				}
				else if(s.trim().toLowerCase().equals("no info for this user")) {
					System.out.println(new StringBuffer().append("Info: No nickname in ")
							.append(filename).toString());
					nickName = theirUIN;
					s = reader.readLine();
					break;
				}
				s = reader.readLine();
			}
			if(s==null) {
				System.out.println(new StringBuffer().append("Error: Reached end-of-file while looking for info in ")
						.append(this.filename).toString());
				empty = true;
				return;
			}
			
			while(s != null) {
				if(s.matches("<tr><td [^>]*>Sent</td><td.*bgcolor=.*")) {
					// Takes the 7 characters after "bgcolor="; sendStart is the font tag that
					// readMsg compares against to mark a message as sent.
					int scPos = s.indexOf("bgcolor=") + 8;
					sendColour = s.substring(scPos,scPos+7);
					sendStart = new StringBuffer().append(genStart).append(sendColour).append(genStart2).toString();
					break;
				}
				s = reader.readLine();
			}
			if(s==null) {
				System.out.println(new StringBuffer().append("Error: Could not read sent colour from ")
						.append(this.filename).toString());
				empty = true;
				return;
			}
			

			while(s != null) {
				if(s.matches("<tr><td [^>]*>Recieved</td><td.*bgcolor=.*")) {
					int scPos = s.indexOf("bgcolor=") + 8;
					recvColour = s.substring(scPos,scPos+7);
					recvStart = new StringBuffer().append(genStart).append(recvColour).append(genStart2).toString();
					break;
				}
				s = reader.readLine();
			}
			if(s==null) {
				System.out.println(new StringBuffer().append("Error: Could not read receive colour from ")
						.append(this.filename).toString());
				empty = true;
				return;
			}
		}

		/**
		 * Reads the next message from the .html: the date line first,
		 *  then the message lines up to the closing font tag, which are
		 *  joined into msgBuffer.
		 **/
		boolean readMsg() throws Exception {
			msgBuffer="";
			String s;
			
			s = reader.readLine();
			msgDate = null;
			// The date header is a font line whose date lies between the first '(' after START_LEN
			// and the last ')', in day.month.year form. setHours rolls over past midnight: 10:00
			// with tz_adjust -16 becomes 18:00 on the previous day.
			while(s != null && msgDate==null) {
				if(s.startsWith(genStart)) {
					int posS, posE;
					posS=s.indexOf('(',START_LEN) + 1;
					posE=s.lastIndexOf(')');
					
					msgDate=sdfICQ.parse(s.substring(posS,posE));
					msgDate.setHours(msgDate.getHours()+tz_adjust);
				}
				s = reader.readLine();
			}
			
			boolean startedMessage = false;
			// The first font line after the date starts the body. Its colour prefix decides the
			// direction, and a line that ends in </font> holds the whole message.
			while(s != null && !startedMessage) {
				if(s.startsWith(genStart)) {
					startedMessage = true;
					msgIsSend = s.startsWith(sendStart);
					if(s.trim().endsWith(genEnd)) {
						msgBuffer+=s.substring(START_LEN, s.lastIndexOf(genEnd))+NL;
						return true;
					} else if(s.trim().endsWith("<BR>")) {
						msgBuffer+=s.substring(START_LEN, s.lastIndexOf("<BR>"))+NL;
					} else {
						msgBuffer+=s.substring(START_LEN)+NL;
					}
				}
// 				lines before the start of the message are discarded
					
				s = reader.readLine();
			}
			
			while(s != null && startedMessage) {
//  				comments or blank lines are joined to previous message
				if(s.trim().endsWith(genEnd)) {
					msgBuffer+=s.substring(0,s.lastIndexOf(genEnd))+NL;
					return true;
				} else if(s.trim().endsWith("<BR>")) {
					msgBuffer+=s.substring(0,s.lastIndexOf("<BR>"))+NL;
				} else {
					msgBuffer+=s+NL;
				}
				
				s = reader.readLine();
			}
			// If the file ends inside a message, the partial text is kept; false only when no body
			// was started.
			if(startedMessage)
				return true;
			return false;
		}
		
		String getMsg() {
			// Builds "[time] nick: text", with yourNick for sent messages and the contact's
			// nickname for received ones.
			String msg = new StringBuffer().append(sdfTTime.format(msgDate)).append(" ").toString();
			if(msgIsSend)
				msg = new StringBuffer().append(msg).append(yourNick).append(": ").toString();
			else
				msg = new StringBuffer().append(msg).append(nickName).append(": ").toString();
			msg = new StringBuffer().append(msg).append(msgBuffer).toString();
			return msg;
		}
		
		/**
		 * Starts a session with the message held back by the previous call, or else with the next
		 * message read. Messages are added until one is 24 hours or more after the session start;
		 * that one is held in buffer2 for the next call. A session starting at 09:00 takes 08:59
		 * the next day but not 09:00. Returns false only when no message is left.
		 */
		boolean readSess() throws Exception {
			sessDate = this.buffer2Date;
			String lastMsg = null;
			if(sessDate == null) {
				if(readMsg()) {
					lastMsg = getMsg();
					sessDate = msgDate;
				}
				else {
					empty = true;
					reader.close();
					return false;
				}
			} else {
				lastMsg = buffer2;
				buffer2 = null;
				buffer2Date = null;
			}
			sessEndDate = sessDate;
			buffer = unHTMLEntity(lastMsg);
			while(readMsg()) {
//                 a message a day or more after the session start opens the next session
				if(this.msgDate.getTime() >= sessDate.getTime()+24L*60*60*1000) {
					buffer2 = getMsg();
					buffer2Date = msgDate;
					break;
				}
				lastMsg = getMsg();
				buffer = buffer + unHTMLEntity(lastMsg);
				sessEndDate = msgDate;
			}
			return true;
		}
		
		/**
		 * Wraps the messages in Trillian-style start and close lines so the output matches
		 * TrLog's. A UIN of 0 or less is written as "ICQ".
		 */
		String getBuffer() {
			StringBuffer sb = new StringBuffer();
			sb.append("Session Start (")
				.append(yourUIN>0?new StringBuffer().append("").append(yourUIN).toString():"ICQ")
				.append(":").append(nickName)
				.append("): ").append(sdfTrillian.format(sessDate))
				.append(NL)
				.append(buffer)
				.append("Session Close (").append(nickName)
				.append("): ").append(sdfTrillian.format(sessEndDate))
				.append(NL).append(NL).append(NL)
			;
			return sb.toString();
		}
	}
	
	/**
	 * Parses IcqHR files the same way as HtmlLog but writes XML. Each message becomes one message
	 * element and each session is framed by start and stop elements, with times in whole seconds
	 * since the epoch, as QueryXML reads them.
	 */
	static class ICQtoXML extends HtmlLog {
		
		ICQtoXML(String filename, String pathname, File file) throws IOException {
			super(filename, pathname, file);
		}
		
		@Override
		String getMsg() {
			String msg = "<message type=\"";
			if(msgIsSend) {
				msg = new StringBuffer().append(msg)
					.append("outgoing_privateMessage\" time=\"").toString();
			}
			else {
				msg = new StringBuffer().append(msg)
					.append("incoming_privateMessage\" time=\"").toString();
			}
			msg = new StringBuffer().append(msg)
				.append(msgDate.getTime()/1000L)
				.toString();
			// Recipient and sender swap with the message direction; the display name is always the
			// sender's.
			msg = new StringBuffer().append(msg).append("\" medium=\"ICQ\" to=\"")
				.append(msgIsSend ? theirUIN : new StringBuffer().append("").append(yourUIN).toString())
				.append("\" from=\"")
				.append(msgIsSend ? new StringBuffer().append("").append(yourUIN).toString() : theirUIN)
				.append("\" from_display=\"")
				.append(msgIsSend ? yourNick : nickName)
				.append("\" text=\"")
				.toString();
			String msgEnd = "\"/>"+NL;
			// Drops one trailing line break, so the attribute does not end in an encoded newline;
			// breaks inside the text are still encoded.
			String localMsgBuffer = msgBuffer;
			if(localMsgBuffer.endsWith("\r\n"))
				localMsgBuffer = localMsgBuffer.substring(0, localMsgBuffer.length()-2);
			else if(localMsgBuffer.endsWith("\n") || localMsgBuffer.endsWith("\r"))
				localMsgBuffer = localMsgBuffer.substring(0, localMsgBuffer.length()-1);
			// Entities are decoded first and then percent-encoded, so "&lt;" ends up as "%3C". The
			// later unHTMLEntity in readSess finds no '&' left to decode.
			msg = new StringBuffer().append(msg).append(numericEntity(unHTMLEntity(localMsgBuffer))).append(msgEnd).toString();
			return msg;
		}
		
		String getBuffer() {
			StringBuffer sb = new StringBuffer();
			sb.append("<session type=\"start\" time=\"")
				.append(sessDate.getTime()/1000L)
				.append("\" medium=\"ICQ\" to=\"")
				.append(theirUIN)
				.append("\" from=\"")
				.append(yourUIN)
				.append("\"/>")
				.append(NL);
			sb.append(buffer);
			sb.append("<session type=\"stop\" time=\"")
				.append(sessEndDate.getTime()/1000L)
				.append("\" medium=\"ICQ\" to=\"")
				.append(theirUIN)
				.append("\" from=\"")
				.append(yourUIN)
				.append("\"/>")
				.append(NL);
			return sb.toString();
		}
	}
	
	/**
	 * Reads XML logs in which sessions are delimited by lines starting with a session start
	 * element and a session stop element, matched case-insensitively. Text outside a session is
	 * returned as its own chunk, as in TrLog.
	 */
	static class QueryXML extends Log {
		
		boolean sessOpen = false;
		
		QueryXML(String filename, String pathname, File file) throws IOException {
			super(filename, pathname, file);
		}
		
		boolean readSess() throws Exception {
			sessOpen = false;
			String s;
			s = reader.readLine();
			while(s != null && !sessOpen) {
				if(s.toLowerCase().startsWith("<session type=\"start\"")) {
					int keyStart, keyEnd;
					// The value between time=" and the next quote is parsed as a long count of
					// seconds, as ICQtoXML writes it; a non-numeric value throws.
					keyStart=s.indexOf("time=\"")+6;
					keyEnd=s.indexOf("\"",keyStart);
					sessDate=new Date(Long.parseLong(s.substring(keyStart, keyEnd))*1000L);
					sessOpen = true;
					buffer=s+NL;
				}
				else if(s.trim().length()>0) {
					buffer = new StringBuffer().append(s).append(NL).toString();
					// The mark lets reset step back to a start line, so the next call reads it as
					// a session header.
					reader.mark(1024);
					s=reader.readLine();
					while(s != null) {
						if(s.toLowerCase().startsWith("<session type=\"start\"")) {
							reader.reset();
							break;
						}
						buffer = new StringBuffer().append(buffer)
							.append(s).append(NL).toString();
						reader.mark(1024);
						s = reader.readLine();
					}
					return true;
				}
				s=reader.readLine();
			}
			
			// The stop line itself is kept in the session text.
			while(s != null && sessOpen) {
				buffer = new StringBuffer().append(buffer)
					.append(s).append(NL).toString();
				if(s.toLowerCase().startsWith("<session type=\"stop\"")) {
					sessOpen = false;
					break;
				}
				s=reader.readLine();
			}
			if(s==null && !sessOpen) {
				empty = true;
				reader.close();
				return false;
			}
			return true;
		}
		
		String getBuffer() {
			return buffer;
		}
	}
	
	/**
	 * "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
	 */
	static String unHTMLEntity(String html) {
		html=html.replaceAll("&nbsp;", " ");
		html=html.replaceAll("&lt;", "<");
		html=html.replaceAll("&gt;", ">");
		html=html.replaceAll("&amp;", "&");

		return html;
	}

	/**
	 * Each other character becomes '%' plus its uppercase hex code, padded to two digits: a space
	 * gives "%20" and a tab gives "%09". Codes above 0xFF give more than two digits.
	 */
	static String numericEntity(String s) {
		String encodedTxt="";
		char ch;
		String chHex;
		for(int i=0; i<s.length(); i++)
		{
			ch=s.charAt(i);
			// letters, digits and '_' are kept, everything else becomes %XX
			if('0' <= ch && ch <= '9' || 'a' <= ch && ch <= 'z' || 'A' <= ch && ch <= 'Z' || ch=='_')
				encodedTxt = new StringBuffer().append(encodedTxt).append(ch).toString();
			else {
				chHex = Integer.toHexString(ch).toUpperCase();
				if(chHex.length()<2)
					chHex=new StringBuffer().append("0").append(chHex).toString();
				encodedTxt=new StringBuffer().append(encodedTxt).append("%").append(chHex).toString();
			}
		}
		return encodedTxt;
	}
	
	/**
	 * On a non-numeric line it prints a prompt and calls itself to read the next line.
	 */
	static int readIntFrom(BufferedReader reader) throws IOException {
		String s = reader.readLine();
		int i = 0;
		try {
			i = Integer.parseInt(s.trim());
		} catch(NumberFormatException e) {
			System.out.print("You must enter a number: ");
			i=readIntFrom(reader);
		}
		
		return i;
	}
	
	static boolean readYesNoFrom(BufferedReader reader) throws Exception {
		boolean yesNoBool = false;
		char yesNo=0;
		do {
			// The added space makes charAt(0) work on a blank line, which then counts as neither
			// answer and prompts again.
			String yesNoTxt = new StringBuffer().append(reader.readLine().trim()).append(" ").toString();
			yesNo=yesNoTxt.charAt(0);
			if(yesNo=='Y' || yesNo=='y')
				yesNoBool=true;
			else if(yesNo=='N' || yesNo=='n')
				yesNoBool=false;
			else
				System.out.print("Yes or No? ");
		} while(yesNo!='Y' && yesNo!='y' && yesNo!='N' && yesNo!='n');
		return yesNoBool;
	}
	
	public static void main(String[] args) throws Exception {
		int numDirs=0, yourUIN=0;
		String yourNick=null;
		String [] generateTypes = new String[] {
				"AIM",
				"ICQ",
				"IRC",
				"MSN",
				"YAHOO"
		};
		
		String outRootDir = "output";
		String [] outDirs = new String[generateTypes.length];
		
		File file;
		
		file = new File(outRootDir);
		// The output root must exist or be creatable before any input is read.
		if(!(file.isDirectory() || file.mkdir())) {
			System.out.println(new StringBuffer().append("Couldn't create '").append(outRootDir).append("' directory").toString());
			System.out.println("Failed.");
			return;
		}
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		
		System.out.print("How many folders (logs1 .. logsN) of Trillian-style <username>.log: ");
		numDirs = readIntFrom(reader);
		
		int numICQ = 0;
		System.out.print("How many folders (icqh1 .. icqhN) of IcqHR output <UIN>.html (UIN per file): ");
		numICQ = readIntFrom(reader);
		// The ICQ questions are asked only when ICQ folders are requested; otherwise yourUIN stays
		// 0.
		if(numICQ>0) {
			System.out.print("Your ICQ UIN/number (required): ");
			yourUIN = readIntFrom(reader);
			System.out.print("Your ICQ Nickname (as you want it to appear): ");
			yourNick = reader.readLine();
			System.out.print("Correct ICQHR timezone by how many hours? (-16 = default, 0 = no change): ");
			tz_adjust = readIntFrom(reader);
			System.out.print("Display time in 24-hr format? (yes = 24-hr, no = AM/PM): ");
			boolean use24hr = readYesNoFrom(reader);
			if(use24hr)
				Log.sdfTTime = Log.sdfTTime24;
		}
		
		
		System.out.print("Should the logs be output to a \"Query\" folder? (Yes/No): ");
		boolean queryDirs = readYesNoFrom(reader);
		System.out.println();
				
	// Each type gets fresh maps. The key is the file name without its extension, so files for the
	// same contact in different folders are merged together.
	for(int gen=0; gen<generateTypes.length; gen++) {
		System.out.println(new StringBuffer().append("== ").append(generateTypes[gen]).append(" ==").toString());
		
		Hashtable<String,Vector<Log>> chatLogs = new Hashtable<String,Vector<Log>>();
		Hashtable<String,Vector<Log>> queryLogs = new Hashtable<String,Vector<Log>>();
		
		for(int i=0; i<numDirs; i++) {
			
			String dir =  new StringBuffer().append("logs").append(i+1).append(File.separator).append(generateTypes[gen]).toString();
			String queryDir = new StringBuffer().append(dir).append(File.separator).append("Query").toString();
			File dirFile = new File(dir);
			File queryDirFile = new File(queryDir);
			
			if(dirFile.isDirectory()) {
				File [][] files = new File[2][];
				
				files[0] = dirFile.listFiles();
				if(queryDirFile.isDirectory())
					files[1] = queryDirFile.listFiles();
				else
					files[1] = new File[0];
				
		// Pass 0 lists the type folder and pass 1 its Query subfolder. .log files from both go to
		// chatLogs; .xml files, except "-assets.xml", come only from Query.
		for(int i2=0; i2<=1; i2++) {
			for(int i1=0; i1<files[i2].length; i1++) {
				file = files[i2][i1];
				String filename = file.getName();
				if(file.isFile() && filename.endsWith(".log")) {
					TrLog trLog = new TrLog(filename, file.getPath(), file);
					String contactName = filename.substring(0, filename.length()-4);
					if(chatLogs.containsKey(contactName)) {
						Vector<Log> chatLogV = chatLogs.get(contactName);
						chatLogV.add(trLog);
					}
					else {
						Vector<Log> chatLogV = new Vector<Log>();
						chatLogV.add(trLog);
						chatLogs.put(contactName, chatLogV);
					}
				}
				if(i2==1 && file.isFile() && filename.endsWith(".xml")
						&& !filename.endsWith("-assets.xml")) {
					QueryXML queryXML = new QueryXML(filename, file.getPath(), file);
					String contactName = filename.substring(0, filename.length()-4);
					if(queryLogs.containsKey(contactName)) {
						Vector<Log> queryXMLV = queryLogs.get(contactName);
						queryXMLV.add(queryXML);
					}
					else {
						Vector<Log> queryXMLV = new Vector<Log>();
						queryXMLV.add(queryXML);
						queryLogs.put(contactName, queryXMLV);
					}
				}
				
			}
		}
			}
		}
		
		// Index 1 in generateTypes is "ICQ". Each .html file is opened twice, as text and as XML,
		// and each reader consumes its own copy of the file.
		if(gen==1) {
		for(int i=0; i<numICQ; i++) {
			
			String dir =  new StringBuffer().append("icqh").append(i+1).toString();
			
			File f = new File(dir);
			if(f.isDirectory()) {
				File [] files = f.listFiles();
				
				
				for(int i1=0; i1<files.length; i1++) {
					file = files[i1];
					String filename = file.getName();
					if(file.isFile() && filename.endsWith(".html")) {
						String contactName = filename.substring(0, filename.length()-5);
						HtmlLog log = new HtmlLog(filename, file.getPath(), file);
						log.init(yourUIN, contactName, yourNick);
						if(chatLogs.containsKey(contactName)) {
							Vector<Log> chatLogV = chatLogs.get(contactName);
							chatLogV.add(log);
						}
						else {
							Vector<Log> chatLogV = new Vector<Log>();
							chatLogV.add(log);
							chatLogs.put(contactName, chatLogV);
						}
						ICQtoXML queryXML = new ICQtoXML(filename, file.getPath(), file);
						queryXML.init(yourUIN, contactName, yourNick);
						if(queryLogs.containsKey(contactName)) {
							Vector<Log> queryXMLV = queryLogs.get(contactName);
							queryXMLV.add(queryXML);
						}
						else {
							Vector<Log> queryXMLV = new Vector<Log>();
							queryXMLV.add(queryXML);
							queryLogs.put(contactName, queryXMLV);
						}
					}
				}
			}
		}
		}
		
				
		int fileCount = 0;
		int sessCount = 0;
		int dupCount = 0;
		
		if(chatLogs.size()>0) {
			
			// Text logs go to output/<TYPE>, or to its Query subfolder when the user answered yes;
			// a failure here skips both outputs for this type.
			outDirs[gen] = new StringBuffer().append(outRootDir).append(File.separator).append(generateTypes[gen]).append(queryDirs?new StringBuffer().append(File.separator).append("Query").toString():"").toString();
			
			file = new File(outDirs[gen]);
			if(!(file.isDirectory() || file.mkdirs())) {
				System.out.println(new StringBuffer().append("Couldn't create directory '").append(outDirs[gen]).append("'").toString());
				System.out.println(new StringBuffer().append("Skipping ").append(generateTypes[gen]).toString());
				continue;
			}
		}
		
		fileCount=0;
		Enumeration<String> keys = chatLogs.keys();
		Vector<String> names = new Vector<String>();
        while( keys.hasMoreElements() ) {	        	
        	fileCount++;
            String key = keys.nextElement();
            names.add(key);
        }
        // Contacts are processed in sorted name order.
        Collections.sort(names);
		for(int i=0; i<fileCount; i++)
		{
			dupCount=0;
			sessCount=0;
			
			String key = names.elementAt(i);
			Vector<Log> chatLogV = chatLogs.get(key);
			for(int i1=0; i1<chatLogV.size(); i1++) {
				Log log = chatLogV.get(i1);
				// A placeholder date of i1 milliseconds keeps leading stray text from different
				// files distinct and sorted before real sessions. readSess then loads each
				// reader's first session; a reader that has nothing is removed, and i1-- revisits
				// the element that shifted into its place.
				log.sessDate=new Date(i1);
				if(!log.readSess()) {
					chatLogV.remove(i1);
					i1--;
				}
			}
			Collections.sort(chatLogV);
			int numFiles=chatLogV.size();
			file = new File(new StringBuffer().append(outDirs[gen]).append(File.separator).append(key).append(".log").toString());
			if(!file.exists()) {
				file.createNewFile();
			}
			try {
				OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(file), "utf8");
				fw.write(UNICODEBOM);
				
				// Files A and B share a session at T1, and A also has T2. Sorted [A:T1, B:T1]:
				// write A's T1, count B as a duplicate and advance it (removed at end), advance A
				// to T2, sort, write T2. Only the neighbours directly after the first are
				// compared, which relies on the sort.
				while(chatLogV.size()>0) {
					sessCount++;
					Log log=chatLogV.get(0);
					fw.write(log.getBuffer());
					for(int i1=1; i1<chatLogV.size(); i1++)
					{
						Log log2=chatLogV.get(i1);
						if(log.sessDate.equals(log2.sessDate))
						{
							dupCount++;
							if(!log2.readSess()) {
								chatLogV.remove(i1);
								i1--;
							}
						}
						else break;
					}
					// The written reader advances only after its duplicates do, so its next date
					// cannot match them.
					if(!log.readSess())
					{
						chatLogV.remove(0);
					}
					Collections.sort(chatLogV);
				}
				fw.close();
				System.out.println(
						new StringBuffer().append(key).append(": ")
						.append("merged ").append(numFiles).append(" files, ")
						.append(sessCount).append(" sessions, ")
						.append(dupCount).append(" duplicates")
						.toString()
						);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println(
				new StringBuffer()
				.append(fileCount).append(" Log files written.")
				.append("\n")
				.toString()
				);
		
		if(queryLogs.size()>0) {
			outDirs[gen] = new StringBuffer().append(outRootDir).append(File.separator).append(generateTypes[gen]).append(File.separator).append("Query").toString();
			
			file = new File(outDirs[gen]);
			if(!(file.isDirectory() || file.mkdirs())) {
				System.out.println(new StringBuffer().append("Couldn't create directory '").append(outDirs[gen]).append("'").toString());
				System.out.println(new StringBuffer().append("Skipping ").append(generateTypes[gen]).toString());
				continue;
			}
		}
		
		// A -1 second date, as from a start element with time="-1". The placeholders used below
		// stay at -2 seconds or lower, so they never match it.
		Date noDate=new Date(-1000L);
		fileCount=0;
		keys = queryLogs.keys();
		names = new Vector<String>();
        while( keys.hasMoreElements() ) {			        	
        	fileCount++;
            String key = keys.nextElement();
            names.add(key);
        }
        Collections.sort(names);
		for(int i=0; i<fileCount; i++)
		{
			dupCount=0;
			sessCount=0;
			int dateErrKept=0;
			int dateErrDup=0;
			String key = names.elementAt(i);
			Vector<Log> queryLogV = queryLogs.get(key);
			for(int i1=0; i1<queryLogV.size(); i1++) {
				Log log = queryLogV.get(i1);
				// Placeholder dates for files that begin with text outside any session. With n
				// files they run from -(n+1) to -2 seconds, e.g. n = 3 gives -4, -3 and -2. So they
				// stay distinct, sort before real sessions and never equal noDate.
				log.sessDate=new Date((i1-queryLogV.size()-1)*1000L);
				if(!log.readSess()) {
					queryLogV.remove(i1);
					i1--;
				}
			}
			Collections.sort(queryLogV);
			int numFiles=queryLogV.size();
			file = new File(new StringBuffer().append(outDirs[gen]).append(File.separator).append(key).append(".xml").toString());
			if(!file.exists()) {
				file.createNewFile();
			}
			try {
				// Unlike the .log output, the XML is written in the default charset with no mark.
				FileWriter fw = new FileWriter(file);
				
				while(queryLogV.size()>0) {
					sessCount++;
					Log log=queryLogV.get(0);
					fw.write(log.getBuffer());
					if(log.sessDate.equals(noDate))
						dateErrKept++;
					for(int i1=1; i1<queryLogV.size(); i1++)
					{
						Log log2=queryLogV.get(i1);
						if(log.sessDate.equals(log2.sessDate))
						{
							if(log.sessDate.equals(noDate))
								dateErrDup++;
							dupCount++;
							if(!log2.readSess()) {
								queryLogV.remove(i1);
								i1--;
							}
						}
						else break;
					}
					if(!log.readSess())
					{
						queryLogV.remove(0);
					}
					Collections.sort(queryLogV);
				}
				fw.close();
				System.out.println(
					new StringBuffer().append(key).append(": ")
					.append("merged ").append(numFiles).append(" XML files, ")
					.append(sessCount).append(" sessions, ")
					.append(dupCount).append(" duplicates")
					.toString()
				);
				// Sessions dated -1 all compare equal, so separate sessions with that date may
				// have been counted as duplicates.
				if(dateErrKept > 0) {
					System.out.println(
						new StringBuffer().append(" * Warning: kept ").append(dateErrKept)
						.append(" sessions with a -1 date, an additional ").append(dateErrDup)
						.append(" may have been incorrectly dropped as duplicates")
						.toString()
					);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println(
			new StringBuffer().append(fileCount).append(" XML files written.")
			.append("\n")
			.toString()
		);
    }
// Closed after every network type has been processed.
reader.close();
    System.out.println("Finished.");
	}
	
}
