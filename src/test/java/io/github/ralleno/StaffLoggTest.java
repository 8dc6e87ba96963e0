/*
 * Runs the StaffLogg plug-in end to end: each test prepares files in a JUnit temporary folder,
 * loads the plug-in with start, feeds typed lines with type, then checks the printed text and the
 * files under StaffLogg/. Console text, player messages and log records all go into the one out
 * buffer, so type returns everything printed so far in the test. Files the plug-in reads at enable
 * must be written before start. Each server takes one type call, since run disables the plug-in at
 * the end of its input.
 */
package io.github.ralleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServer;

/**
 * Each test loads the plug-in from the compiled classes through its plugin.yml in the stand-in
 * server, as the start does with the jar, types lines and reads what was sent and written.
 */
public class StaffLoggTest {
	/**
	 * Regex for the timestamp prefix of a log line: a bracketed date of two, two and four digits
	 * and a time of three two-digit fields, then " | ".
	 */
	private static final String TIME = "\\[\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d\\] \\| ";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Never reset, so it holds all output since the test began, including anything printed during
	 * load.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private StandInServer start(String... players) throws Exception {
		File plugin = new File(folder.getRoot(), "plugin");
		// Linking makes target/classes appear as a folder named plugin, and it must exist before
		// load. File.toURI ends the URL in a slash only for an existing directory, and
		// URLClassLoader needs that slash to read the URL as a folder. The data folder becomes the
		// root plus the plug-in name, which file() expects to be StaffLogg.
		Files.createSymbolicLink(plugin.toPath(), new File("target/classes").getAbsoluteFile().toPath());
		StandInServer server = new StandInServer(new PrintStream(out, true), players);
		server.load(plugin);
		return server;
	}

	private String type(StandInServer server, String... lines) throws Exception {
		// run reads to the end of the joined lines and then calls onDisable.
		server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
		return out.toString();
	}

	private File file(String path) {
		return new File(folder.getRoot(), "StaffLogg/" + path);
	}

	private void write(String path, String... lines) throws IOException {
		file(path).getParentFile().mkdirs();
		Files.write(file(path).toPath(), Arrays.asList(lines));
	}

	private List<String> read(String path) throws IOException {
		return Files.readAllLines(file(path).toPath());
	}

	private static int count(String text, String part) {
		// The limit -1 keeps trailing empty strings, so a match at the very end still counts:
		// "a--b--" split on "--" gives "a", "b" and "", so 2. part is a regex, hence the escaped
		// brackets where this is used.
		return text.split(part, -1).length - 1;
	}

	// 1. Enable

	@Test
	public void enableMakesAnEmptyNotifyDat() throws Exception {
		start();
		assertTrue(file("notify.dat").isFile());
		assertEquals(0, file("notify.dat").length());
	}

	@Test
	public void enableKeepsAnExistingNotifyDat() throws Exception {
		write("notify.dat", "ban");
		start();
		assertEquals(Arrays.asList("ban"), read("notify.dat"));
	}

	@Test
	public void theServerCanCreateTheOlderMainClasses() throws Exception {
		for (String main : new String[] { "io.github.ralleno.SLogg", "io.github.ralleno.SL.SLogg" }) {
			File plugin = folder.newFolder();
			// plugin.yml names the class as both main and plug-in name, so the data folder is the
			// root plus that name. The folder holds nothing else, so the class comes from the
			// loader's parent, the test's own class path.
			Files.write(new File(plugin, "plugin.yml").toPath(), Arrays.asList("name: " + main, "main: " + main));
			new StandInServer(new PrintStream(out, true)).load(plugin);
			assertTrue(new File(folder.getRoot(), main + "/notify.dat").isFile());
		}
	}

	// 2. Disable

	@Test
	public void disableLogsDisabled() throws Exception {
		// Even with no lines, run reaches the end of input and calls onDisable.
		assertTrue(type(start()).contains("[INFO] [StaffLogg] Disabled StaffLogg!"));
	}

	// 3. Log commands

	@Test
	public void logsEveryCommandOfAStaffPlayerLowerCased() throws Exception {
		// /sl is logged too, since the server fires the command event for each player line
		// starting with "/" before dispatching it; the whole line, arguments included, is
		// lower-cased.
		type(start("steve=stafflogg.log"), "steve /BAN Bob", "steve /sl");
		List<String> log = read("Players/steve.txt");
		assertEquals(2, log.size());
		assertTrue(log.get(0), log.get(0).matches(TIME + "/ban bob"));
		assertTrue(log.get(1), log.get(1).matches(TIME + "/sl"));
	}

	@Test
	public void bypassBeatsLogAndAPlayerWithoutLogIsNotLogged() throws Exception {
		type(start("bob=stafflogg.log,stafflogg.bypass", "carl=stafflogg.sl"), "bob /ban x", "carl /ban x");
		assertFalse(file("Players/bob.txt").exists());
		assertFalse(file("Players/carl.txt").exists());
	}

	@Test
	public void aRepeatedLineIsKeptOnce() throws Exception {
		// Of three lines, two are equal; after one new command the file holds the two distinct old
		// lines in order plus the new one, 3 in all.
		write("Players/steve.txt", "[01-01-2026 10:00:00] | /ban bob", "[01-01-2026 10:00:00] | /ban bob", "[01-01-2026 10:00:01] | /kick bob");
		type(start("steve=stafflogg.log"), "steve /tp bob");
		List<String> log = read("Players/steve.txt");
		assertEquals(Arrays.asList("[01-01-2026 10:00:00] | /ban bob", "[01-01-2026 10:00:01] | /kick bob"), log.subList(0, 2));
		assertEquals(3, log.size());
		assertTrue(log.get(2).matches(TIME + "/tp bob"));
	}

	// 4. Notify staff

	@Test
	public void notifiesStaffWhenANotifyCommandIsUsed() throws Exception {
		write("notify.dat", "ban");
		String output = type(start("steve=stafflogg.log", "alex=stafflogg.notified"), "steve /ban bob");
		assertTrue(output.contains("[to alex] [StaffLogg] steve just executed: /ban bob"));
	}

	@Test
	public void notifyMatchesTheFirstWordWithoutItsSlashIgnoringCase() throws Exception {
		write("notify.dat", "kick", "BAN");
		// Only /BAN bob counts: its first word without the slash equals BAN ignoring case, while
		// /unban has ban only as an argument, /bank is a longer word and /kicks is not kick.
		String output = type(start("steve=stafflogg.log", "alex=stafflogg.notified"), "steve /BAN bob", "steve /unban ban", "steve /bank", "steve /kicks");
		assertEquals(1, count(output, "just executed"));
		assertTrue(output.contains("[to alex] [StaffLogg] steve just executed: /ban bob"));
	}

	@Test
	public void aMissingNotifyDatIsLogged() throws Exception {
		StandInServer server = start("steve=stafflogg.log", "alex=stafflogg.notified");
		// Deleted after start, since enabling creates it; the loss shows up when steve's command
		// is checked, and it is logged at SEVERE.
		file("notify.dat").delete();
		assertTrue(type(server, "steve /ban bob").contains("[SEVERE] [StaffLogg] Missing notify.dat!"));
	}

	// 5. /sl and /sl help

	@Test
	public void slShowsHelpAtTheConsole() throws Exception {
		// The console line has no slash and reaches onCommand with no arguments; console text gets
		// no "[to ...]" prefix, and the test expects nothing printed before the header.
		String output = type(start(), "console sl");
		assertTrue(output.startsWith("-----------------[StaffLogg]-----------------\n"));
		assertTrue(output.contains("\n/sl purge <player> - purges a players entire log file\nPage 1 of 1\n"));
	}

	@Test
	public void aPlayerWithoutSlGetsTheUsage() throws Exception {
		String output = type(start("steve=stafflogg.sl", "alex=stafflogg.purge"), "steve /sl help", "alex /sl help");
		assertTrue(output.contains("[to steve] /sl - StaffLogg help command"));
		assertTrue(output.contains("[to alex] /sl [help | search <player|all> <term> [page] | purge <player|all>]"));
		assertFalse(output.contains("[to alex] /sl - StaffLogg help command"));
	}

	// 6. /sl purge

	@Test
	public void purgeDeletesAPlayersLogThenAll() throws Exception {
		write("Players/steve.txt", "a");
		write("Players/bob.txt", "b");
		write("Players/carl.txt", "c");
		String output = type(start("alex=stafflogg.sl,stafflogg.purge"), "alex /sl purge steve", "console sl purge all");
		assertTrue(output.contains("[to alex] [StaffLogg] Deletion successful."));
		assertTrue(output.contains("\n[StaffLogg] Successfully purged all files."));
		assertEquals(0, file("Players").list().length);
	}

	@Test
	public void purgeOfAnUnknownNameOrOneOutsidePlayersDeletesNothing() throws Exception {
		write("Players/steve.txt", "a");
		write("notify.txt", "outside Players");
		// Joined to Players as a path, ../notify would point at notify.txt above it; that file and
		// steve's log must both survive.
		String output = type(start(), "console sl purge ../notify", "console sl purge bob");
		assertTrue(file("notify.txt").exists());
		assertTrue(file("Players/steve.txt").exists());
		assertTrue(output.contains("[StaffLogg] Could not find ../notify's file."));
		assertTrue(output.contains("[StaffLogg] Could not find bob's file."));
	}

	@Test
	public void purgeAllOnAnEmptyFolder() throws Exception {
		file("Players").mkdirs();
		assertTrue(type(start(), "console sl purge all").contains("[StaffLogg] Folder is already empty."));
	}

	@Test
	public void aPlayerWithoutPurgeOrSearchIsRefusedAndNothingIsDeleted() throws Exception {
		write("Players/steve.txt", "[01-01-2026 10:00:00] | /ban bob");
		// alex holds sl only, so each of the three commands is refused, no log line is shown and
		// the file stays.
		String output = type(start("alex=stafflogg.sl"), "alex /sl purge steve", "alex /sl purge all", "alex /sl search steve ban");
		assertEquals(3, count(output, "\\[to alex\\] You do not have sufficient permissions."));
		assertFalse(output.contains("/ban bob"));
		assertTrue(file("Players/steve.txt").exists());
	}

	// 7. /sl search

	@Test
	public void searchFindsLinesWithTheWholeWordIgnoringCase() throws Exception {
		// Only the first two lines hold ban as a whole word; results keep file order, and the
		// header quotes the term as typed.
		write("Players/steve.txt", "[01-01-2026 10:00:00] | /ban bob", "[01-01-2026 10:00:01] | /kick ban", "[01-01-2026 10:00:02] | /banned x", "[01-01-2026 10:00:03] | /ba n");
		String output = type(start(), "console sl search steve BAN");
		assertTrue(output, output.startsWith("[StaffLogg] Search results for \"BAN\":\n[01-01-2026 10:00:00] | /ban bob\n[01-01-2026 10:00:01] | /kick ban\nPage 1 of 1\n"));
	}

	@Test
	public void searchAllEndsEachResultInThePlayer() throws Exception {
		write("Players/steve.txt", "[01-01-2026 10:00:00] | /ban bob");
		write("Players/carl.txt", "[01-01-2026 10:00:01] | /ban alex");
		String output = type(start(), "console sl search all ban");
		assertTrue(output.contains("\n[01-01-2026 10:00:00] | /ban bob - steve\n"));
		assertTrue(output.contains("\n[01-01-2026 10:00:01] | /ban alex - carl\n"));
		assertTrue(output.contains("Page 1 of 1"));
	}

	@Test
	public void searchShowsFourResultsAPage() throws Exception {
		String[] nine = new String[9];
		for (int i = 0; i < 9; i++) nine[i] = "[01-01-2026 10:00:00] | /ban p" + (i + 1);
		write("Players/steve.txt", nine);
		write("Players/bob.txt", Arrays.copyOf(nine, 8));
		// At 4 results a page, steve's 9 give 3 pages: page 3 holds only p9, and page 4 prints a
		// notice yet still "Page 4 of 3". x and 0 both give page 1, hence the p1-to-p4 block
		// twice; bob's 8 give 2 pages.
		String output = type(start(), "console sl search steve ban 3", "console sl search steve ban 4", "console sl search steve ban x", "console sl search steve ban 0", "console sl search bob ban 2");
		assertTrue(output.contains(":\n[01-01-2026 10:00:00] | /ban p9\nPage 3 of 3\n"));
		assertTrue(output.contains(":\nThere are only 3 pages.\nPage 4 of 3\n"));
		assertEquals(2, count(output, "\\| /ban p1\n\\[01-01-2026 10:00:00\\] \\| /ban p2\n\\[01-01-2026 10:00:00\\] \\| /ban p3\n\\[01-01-2026 10:00:00\\] \\| /ban p4\nPage 1 of 3\n"));
		assertTrue(output.contains("| /ban p8\nPage 2 of 2\n"));
	}

	@Test
	public void searchReportsAMissingTermAndAMissingFile() throws Exception {
		write("Players/steve.txt", "[01-01-2026 10:00:00] | /ban bob");
		String output = type(start(), "console sl search steve kick", "console sl search bob ban");
		assertTrue(output.contains("[StaffLogg] Search term not found."));
		assertTrue(output.contains("[StaffLogg] Cannot find bob's file!"));
	}

	// 8. Anything else

	@Test
	public void anythingElseIsIncorrectUsage() throws Exception {
		// A purge with no name and an unknown subcommand both get the hint; the console's is the
		// first text printed.
		String output = type(start("steve=stafflogg.sl"), "console sl purge", "steve /sl foo");
		assertTrue(output.startsWith("Incorrect usage. Use /sl help.\n"));
		assertTrue(output.contains("[to steve] Incorrect usage. Use /sl help."));
	}
}
