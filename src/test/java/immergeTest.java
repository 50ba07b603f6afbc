/*
 * Runs immerge as a separate JVM against input folders built in a JUnit temporary folder, then
 * checks its console text and the merged files it leaves under output. Each test first writes its
 * inputs with write, then calls run with every prompt answer up front, then inspects results with
 * read, so all three helpers share one folder root. The expected files cover plain-text session
 * logs, XML session logs and an IcqHR HTML export, including how sessions are deduplicated, sorted
 * and converted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs immerge as the README starts it: a child JVM with -Dfile.encoding=Cp1252 and a fixed time
 * zone, in a temp folder of inputs, its answers on standard input.
 */
public class immergeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String BOM = "\uFEFF";

	/** An IcqHR export: Jan 01 11:00 and Jan 02 04:00 in one session, Jan 02 11:00, a day after its start, in the next (with -16 hours). */
	static final String HTML = String.join("\n",
			"<html><body><table>",
			"<td class=l>Nickname:</td>",
			"<td class=v>Buddy</td>",
			"<tr><td class=l>Sent</td><td bgcolor=#0000ff>&nbsp;</td></tr>",
			"<tr><td class=l>Recieved</td><td bgcolor=#ff0000>&nbsp;</td></tr>",
			"</table>",
			"<font size=3 color=#0000ff>Me (02.01.2005 03:00:00)</font><br>",
			"<font size=3 color=#0000ff>hi &amp; welcome &lt;3</font>",
			"<font size=3 color=#ff0000>Buddy (02.01.2005 20:00:00)</font><br>",
			"<font size=3 color=#ff0000>see you<BR>",
			"tomorrow</font>",
			"<font size=3 color=#ff0000>Buddy (03.01.2005 03:00:00)</font><br>",
			"<font size=3 color=#ff0000>hello</font>",
			"</body></html>", "");

	/**
	 * Closing the input stream ends the scripted answers. Output is read fully before waitFor, so
	 * a child that fills the pipe cannot block both sides. Errors are merged into the same stream,
	 * and the text is decoded as Cp1252 to match the child's encoding. That text becomes the
	 * failure message when the exit code is not zero.
	 */
	String run(String answers) throws Exception {
		Process p = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dfile.encoding=Cp1252", "-Duser.timezone=UTC",
				"-cp", System.getProperty("java.class.path"), "immerge")
				.directory(tmp.getRoot()).redirectErrorStream(true).start();
		try (OutputStream in = p.getOutputStream()) {
			in.write(answers.getBytes(StandardCharsets.US_ASCII));
		}
		String out = new String(p.getInputStream().readAllBytes(), "Cp1252");
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	/**
	 * Encodes the text in the given charset, so one test can put UTF-8 and Cp1252 copies of the
	 * same text side by side. Missing parent folders are created first.
	 */
	void write(String name, String text, String charset) throws Exception {
		Path path = tmp.getRoot().toPath().resolve(name);
		Files.createDirectories(path.getParent());
		Files.write(path, text.getBytes(charset));
	}

	/**
	 * Output files are always decoded as UTF-8. That is why a leading U+FEFF shows up as BOM in
	 * the expected strings.
	 */
	String read(String name) throws Exception {
		return new String(Files.readAllBytes(tmp.getRoot().toPath().resolve(name)), StandardCharsets.UTF_8);
	}

	/**
	 * Builds a one-message text session whose open and close lines carry the same date string.
	 */
	static String trSess(String date, String text) {
		return "Session Start (me:pal): " + date + "\n[12:00] pal: " + text + "\nSession Close (pal): " + date + "\n";
	}

	/**
	 * Builds an XML session whose start, message and stop share one epoch-second time. The text is
	 * inserted as given, so callers pass text that is already encoded.
	 */
	static String xmlSess(long time, String text) {
		return "<session type=\"start\" time=\"" + time + "\" medium=\"ICQ\" to=\"12345\" from=\"999\"/>\n"
				+ "<message type=\"incoming_privateMessage\" time=\"" + time
				+ "\" medium=\"ICQ\" to=\"999\" from=\"12345\" from_display=\"Buddy\" text=\"" + text + "\"/>\n"
				+ "<session type=\"stop\" time=\"" + time + "\" medium=\"ICQ\" to=\"12345\" from=\"999\"/>\n";
	}

	@Test
	public void mergesLogFilesInDateOrder() throws Exception {
		// x is in both logs1 and logs2, which gives the one duplicate. y sits in logs3 but is
		// still written between x and z, so output follows session dates rather than folder order.
		// Each session is followed by two blank-line newlines.
		String x = trSess("Sat Jan 01 12:00:00 2005", "x");
		String y = trSess("Sun Jan 02 12:00:00 2005", "y");
		String z = trSess("Mon Jan 03 08:00:00 2005", "z");
		write("logs1/AIM/pal.log", x, "Cp1252");
		write("logs2/AIM/pal.log", x + z, "Cp1252");
		write("logs3/AIM/pal.log", y, "Cp1252");
		String out = run("3\n0\nno\n");
		assertTrue(out, out.contains("pal: merged 3 files, 3 sessions, 1 duplicates"));
		assertEquals(BOM + x + "\n\n" + y + "\n\n" + z + "\n\n", read("output/AIM/pal.log"));
	}

	@Test
	public void mergesXmlLogsWithIcqhrExport() throws Exception {
		// The times in seconds work out as follows: 1104577200 is Jan 01 2005 11:00 UTC,
		// 1104656400 is Jan 02 09:00, 1104663600 is Jan 02 11:00 and 1105056000 is Jan 07 00:00.
		write("logs1/ICQ/Query/12345.xml", xmlSess(-1, "old") + xmlSess(1104577200, "hi") + xmlSess(1104656400, "hey"), "Cp1252");
		write("logs2/ICQ/Query/12345.xml", xmlSess(1104656400, "hey") + xmlSess(1105056000, "bye"), "Cp1252");
		write("logs2/ICQ/Query/12345-assets.xml", xmlSess(1, "asset"), "Cp1252");
		write("icqh1/12345.html", HTML, "Cp1252");
		String out = run("2\n1\n999\nMe\n-16\nno\nno\n");
		assertTrue(out, out.contains("12345: merged 3 XML files, 5 sessions, 2 duplicates"));
		assertTrue(out, out.contains(" * Warning: kept 1 sessions with a -1 date, an additional 0 may have been incorrectly dropped as duplicates"));
		// The expected file has "hey" only once. The export's first session, which starts at
		// 1104577200 like "hi", is absent, so only its "hello" session is added.
		assertEquals(xmlSess(-1, "old") + xmlSess(1104577200, "hi") + xmlSess(1104656400, "hey")
				+ xmlSess(1104663600, "hello") + xmlSess(1105056000, "bye"), read("output/ICQ/Query/12345.xml"));
		assertFalse(new File(tmp.getRoot(), "output/ICQ/Query/12345-assets.xml").exists());
	}

	@Test
	public void turnsIcqhrExportIntoLogSessions() throws Exception {
		write("icqh1/12345.html", HTML, "Cp1252");
		String out = run("0\n1\n999\nMe\n-16\nno\nno\n");
		assertTrue(out, out.contains("12345: merged 1 files, 2 sessions, 0 duplicates"));
		// Applying -16 hours, 02.01.2005 03:00 becomes Jan 01 11:00 and 03.01 03:00 becomes Jan 02
		// 11:00, which opens a second session. Entities are decoded and <BR> becomes a line break.
		assertEquals(BOM + "Session Start (999:Buddy): Sat Jan 01 11:00:00 2005\n"
				+ "[11:00 AM] Me: hi & welcome <3\n"
				+ "[04:00 AM] Buddy: see you\ntomorrow\n"
				+ "Session Close (Buddy): Sun Jan 02 04:00:00 2005\n\n\n"
				+ "Session Start (999:Buddy): Sun Jan 02 11:00:00 2005\n"
				+ "[11:00 AM] Buddy: hello\n"
				+ "Session Close (Buddy): Sun Jan 02 11:00:00 2005\n\n\n", read("output/ICQ/12345.log"));
	}

	@Test
	public void turnsIcqhrExportIntoXmlSessions() throws Exception {
		write("icqh1/12345.html", HTML, "Cp1252");
		run("0\n1\n999\nMe\n-16\nno\nno\n");
		// Message text is percent-encoded: a space becomes %20, & becomes %26, < becomes %3C and a
		// line break becomes %0A. The stop time 1104638400 is Jan 02 04:00.
		assertEquals("<session type=\"start\" time=\"1104577200\" medium=\"ICQ\" to=\"12345\" from=\"999\"/>\n"
				+ "<message type=\"outgoing_privateMessage\" time=\"1104577200\" medium=\"ICQ\" to=\"12345\" from=\"999\""
				+ " from_display=\"Me\" text=\"hi%20%26%20welcome%20%3C3\"/>\n"
				+ "<message type=\"incoming_privateMessage\" time=\"1104638400\" medium=\"ICQ\" to=\"999\" from=\"12345\""
				+ " from_display=\"Buddy\" text=\"see%20you%0Atomorrow\"/>\n"
				+ "<session type=\"stop\" time=\"1104638400\" medium=\"ICQ\" to=\"12345\" from=\"999\"/>\n"
				+ xmlSess(1104663600, "hello"), read("output/ICQ/Query/12345.xml"));
	}

	@Test
	public void asksAgainAndFollowsTheAnswers() throws Exception {
		write("icqh1/12345.html", HTML, "Cp1252");
		// "two" and "maybe" are rejected and asked again. With an offset of 0, the 03:00 time
		// stays unchanged and is written in 24-hour form.
		String out = run("two\n0\n1\n999\nMe\n0\nmaybe\nyes\ny\n");
		assertTrue(out, out.contains("You must enter a number: "));
		assertTrue(out, out.contains("Yes or No? "));
		assertTrue(read("output/ICQ/Query/12345.log").contains("\n[03:00] Me: hi & welcome <3\n"));
		assertFalse(new File(tmp.getRoot(), "output/ICQ/12345.log").exists());
	}

	@Test
	public void logRules() throws Exception {
		String s1 = trSess("Sat Jan 01 12:00:00 2005", "caf\u00e9");
		// A BOM-marked copy and a Cp1252 copy of one session are one session.
		write("logs1/AIM/pal.log", BOM + s1, "UTF-8");
		// This copy differs from the first only in encoding and its missing BOM, and it is counted
		// as the duplicate.
		write("logs2/AIM/pal.log", s1, "Cp1252");
		// A first line cut to "sion Start (", text outside a session, a session with no close line.
		write("logs3/AIM/pal.log", trSess("Sun Jan 02 12:00:00 2005", "y").substring(3)
				+ "\nstray note\nSession Start (me:pal): Mon Jan 03 08:00:00 2005\n[08:00] pal: open\n", "Cp1252");
		String out = run("3\n0\nno\n");
		assertTrue(out, out.contains("pal: merged 3 files, 4 sessions, 1 duplicates"));
		// The line cut to "sion Start (" comes back as a full session. The stray note and the
		// unclosed session are kept verbatim at the end.
		assertEquals(BOM + s1 + "\n\n" + trSess("Sun Jan 02 12:00:00 2005", "y") + "\n\n"
				+ "stray note\nSession Start (me:pal): Mon Jan 03 08:00:00 2005\n[08:00] pal: open\n",
				read("output/AIM/pal.log"));
	}

	@Test
	public void htmlRules() throws Exception {
		// With its nickname removed, 111 uses the file's base name as the buddy's name.
		write("icqh1/111.html", HTML.replace("<td class=l>Nickname:</td>\n<td class=v>Buddy</td>", "No info for this user"), "Cp1252");
		// Removing both colour rows makes 222 unreadable, so it contributes nothing.
		write("icqh1/222.html", HTML.replaceAll("<tr><td class=l>.*\n", ""), "Cp1252");
		String out = run("0\n1\n999\nMe\n-16\nno\nno\n");
		assertTrue(out, out.contains("Info: No nickname in 111.html"));
		assertTrue(out, out.contains("Error: Could not read sent colour from 222.html"));
		assertTrue(out, out.contains("222: merged 0 files, 0 sessions, 0 duplicates"));
		String log = read("output/ICQ/111.log");
		assertTrue(log, log.startsWith(BOM + "Session Start (999:111): Sat Jan 01 11:00:00 2005\n"));
		assertTrue(log, log.contains("\n[11:00 AM] 111: hello\n"));
	}
}
