package me.pelririo.ServerLogSaver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class ServerLogSaverTest {
	/**
	 * Matches names made with the pattern yyyy_MM_dd_HH.mm.ss: a four-digit year, then two digits
	 * each for month, day, hour, minute and second.
	 */
	private static final String TIME = "\\d{4}_\\d{2}_\\d{2}_\\d{2}\\.\\d{2}\\.\\d{2}";
	private final Path log = Path.of("server.log");
	private final Path config = Path.of("plugins/ServerLogSaver/config.yml");
	private final File backups = new File("plugins/ServerLogSaver/backups");
	/**
	 * Set by enable and kept here so that the after-each hook can disable it, even when a test
	 * fails.
	 */
	private Server server;

	@BeforeEach
	void cleanFolder() throws Exception {
		// Removing these folders means each test sees only its own config and backups; server.log
		// sits outside them and is rewritten instead.
		delete(new File("plugins"));
		delete(new File("custom"));
		Files.writeString(log, "old content\n");
	}

	@AfterEach
	void stopServer() {
		// Tests that never call enable leave this null, since each test method gets a fresh
		// instance.
		if (server != null) {
			server.disablePlugins();
		}
	}

	@Test
	void firstStartWritesDefaultsAndAnExistingConfigStaysAsItIs() throws Exception {
		// With no config.yml present, enabling writes the defaults compared below.
		enable(null);
		String written = Files.readString(config);
		assertTrue(written.startsWith("# ServerLogSaver Configuration\n"));
		Map<String, Object> defaults = new LinkedHashMap<String, Object>();
		defaults.put("RotationChoice", "size");
		defaults.put("ZipBackup", false);
		defaults.put("BackupTime", 1440);
		defaults.put("MaxLogSize", 100);
		defaults.put("UseCustomLocation", false);
		defaults.put("CustomLocation", "C:/Program Files/Example Folder");
		defaults.put("CustomPrefix", "LogBackup");
		defaults.put("TimeSetup", "yyyy_MM_dd_HH.mm.ss");
		defaults.put("ClearLogsAtMax", false);
		defaults.put("MaxLogsSaved", 0);
		// Comparing the parsed maps checks keys and values but not their order; the header is
		// covered by the startsWith check above.
		assertEquals(defaults, new Yaml().load(written));

		server.disablePlugins();
		String own = "RotationChoice: size\nMaxLogSize: 5\n";
		// A file that exists before enabling must come back unchanged, so no defaults are merged
		// into it.
		enable(own);
		assertEquals(own, Files.readString(config));
	}

	@Test
	void sizeRotationBacksUpOnlyALogOverMaxLogSize() throws Exception {
		enable("RotationChoice: size\nMaxLogSize: 1\nCustomPrefix: LogBackup\nTimeSetup: yyyy_MM_dd_HH.mm.ss\n");
		// 2047 bytes must not trigger a backup but 2048 must; the sleep gives the scheduled check
		// time to run.
		Files.writeString(log, "a".repeat(2047));
		Thread.sleep(400);
		assertEquals(0, backups.list().length);
		assertEquals(2047, Files.size(log));

		Files.writeString(log, "b".repeat(2048));
		// The log is emptied only after the backup is written, so once this returns the backup
		// holds all 2048 bytes.
		awaitEmptyLog();
		assertEquals("b".repeat(2048), Files.readString(backups.listFiles()[0].toPath()));
	}

	@Test
	void timeRotationBacksUpASmallLog() throws Exception {
		// The large MaxLogSize shows that time rotation ignores size: the 12-byte log is backed up
		// anyway.
		enable("RotationChoice: time\nBackupTime: 1\nMaxLogSize: 100\nCustomPrefix: LogBackup\nTimeSetup: yyyy_MM_dd_HH.mm.ss\n");
		awaitEmptyLog();
		assertTrue(Files.readString(backups.listFiles()[0].toPath()).startsWith("old content\n"));
	}

	@Test
	void restartRotationBacksUpOnceWhileEnabling() throws Exception {
		enable("RotationChoice: restart\nZipBackup: true\nCustomPrefix: LogBackup\nTimeSetup: yyyy_MM_dd_HH.mm.ss\n");
		// No wait is needed because restart rotation backs up inside onEnable, before loadPlugin
		// returns; the later sleep shows that no second backup follows.
		assertEquals(1, backups.list().length);
		assertTrue(unzip(backups.listFiles()[0]).startsWith("old content\n"));
		Thread.sleep(300);
		assertEquals(1, backups.list().length);
	}

	@Test
	void wrongRotationChoiceBacksUpNothing() throws Exception {
		// An unknown choice schedules no backup, and its SEVERE message reaches server.log through
		// the Server's log handler.
		enable("RotationChoice: weekly\n");
		Thread.sleep(300);
		assertEquals(0, backups.list().length);
		assertTrue(Files.readString(log).contains("[SEVERE] Please use an approriate Rotation Choice"));
	}

	@Test
	void slsZipAndCopyBackUpAndEmptyTheLog() throws Exception {
		enable(null);
		List<String> messages = new ArrayList<String>();
		// dispatchCommand returns true because plugin.yml declares sls, whatever the command then
		// does.
		assertTrue(server.dispatchCommand(sender(true, messages), "sls zip"));
		File[] files = backups.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("LogBackup" + TIME + "\\.zip"));
		assertTrue(unzip(files[0]).startsWith("old content\n"));
		// The old text is gone, but the completion message is logged afterwards, so the log is not
		// empty.
		assertFalse(Files.readString(log).contains("old content"));
		assertTrue(Files.readString(log).contains("Manual zip and backup of server.log file complete"));

		Files.writeString(log, "copy content\n");
		server.dispatchCommand(sender(true, messages), "sls copy");
		// Filtered to .log so that the zip from the first command is left out.
		File[] copies = backups.listFiles((dir, name) -> name.endsWith(".log"));
		assertTrue(copies[0].getName().matches("LogBackup" + TIME + "\\.log"));
		assertEquals("copy content\n", Files.readString(copies[0].toPath()));
		assertFalse(Files.readString(log).contains("copy content"));
		assertEquals(Arrays.asList("Manual zip and backup of server.log file complete",
				"Manual copy and backup of server.log file complete"), messages);

		// Without the backups folder both commands fail, report this to the sender, and leave the
		// log untouched.
		delete(backups);
		Files.writeString(log, "kept\n");
		messages.clear();
		server.dispatchCommand(sender(true, messages), "sls zip");
		server.dispatchCommand(sender(true, messages), "sls copy");
		assertEquals(Arrays.asList("Manual zip and backup of server.log file failed",
				"Manual copy and backup of server.log file failed"), messages);
		assertEquals("kept\n", Files.readString(log));
	}

	@Test
	void slsWithoutAValidWordOrByANonOperatorIsRefused() throws Exception {
		enable(null);
		List<String> messages = new ArrayList<String>();
		// A bare sls gets the plug-in's own hint; a wrong word or a non-operator gets the usage
		// line, which the Server sends when onCommand returns false.
		server.dispatchCommand(sender(true, messages), "sls");
		server.dispatchCommand(sender(true, messages), "sls foo");
		server.dispatchCommand(sender(false, messages), "sls zip");
		assertEquals(Arrays.asList("Use either 'zip' or 'copy' to maunally backup server log", "/sls zip|copy",
				"/sls zip|copy", "/sls zip|copy"), messages);
		assertEquals(0, backups.list().length);
	}

	@Test
	void customLocationIsCreatedAndGetsTheBackup() throws Exception {
		// custom/ was removed by cleanFolder, so the plug-in must create custom/logs; the default
		// backups folder stays empty.
		enable("RotationChoice: restart\nUseCustomLocation: true\nCustomLocation: custom/logs\nCustomPrefix: LogBackup\nTimeSetup: yyyy_MM_dd_HH.mm.ss\n");
		File[] files = new File("custom/logs").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("LogBackup" + TIME + "\\.log"));
		assertEquals(0, backups.list().length);
	}

	@Test
	void cleanUpKeepsTheNewestBackupsWithThePrefix() throws Exception {
		backups.mkdirs();
		// Modification times rise by one second each, so LogBackup4.log is newest; other.log lacks
		// the prefix, and the zip counts as a prefixed backup.
		String[] names = { "other.log", "LogBackup1.log", "LogBackup2.zip", "LogBackup3.log", "LogBackup4.log" };
		for (int i = 0; i < names.length; i++) {
			File file = new File(backups, names[i]);
			file.createNewFile();
			file.setLastModified(1000000000000L + i * 1000L);
		}
		// The 12-byte log is under MaxLogSize, so only cleanup acts: of the four prefixed files
		// the two newest are kept and other.log is untouched, which leaves three.
		enable("RotationChoice: size\nMaxLogSize: 100\nClearLogsAtMax: true\nMaxLogsSaved: 2\nCustomPrefix: LogBackup\n");
		// Cleanup runs on a scheduler thread, so the count is polled.
		await(() -> backups.list().length == 3);
		String[] left = backups.list();
		Arrays.sort(left);
		assertEquals(Arrays.asList("LogBackup3.log", "LogBackup4.log", "other.log"), Arrays.asList(left));
	}

	@Test
	void logSizeBacksUpAtItsSizeAndNotUnder() throws Exception {
		backups.mkdirs();
		Files.writeString(log, "a".repeat(1023));
		// 1023 bytes gives no backup and exactly 1024 gives one, so the size check includes
		// equality.
		new LogSize(true, 1, true, false, "", "size-", "yyyy_MM_dd_HH.mm.ss").run();
		assertEquals(0, backups.list().length);

		Files.writeString(log, "a".repeat(1024));
		new LogSize(true, 1, true, false, "", "size-", "yyyy_MM_dd_HH.mm.ss").run();
		File[] files = backups.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("size-" + TIME + "\\.zip"));
		assertEquals("a".repeat(1024), unzip(files[0]));
		// LogSize leaves one line separator in the log rather than nothing, which is the length
		// awaitEmptyLog waits for.
		assertEquals(System.lineSeparator(), Files.readString(log));

		Files.writeString(log, "kept\n");
		// With this folder the backup throws IOException before the log is touched.
		assertThrows(IOException.class, () -> new LogSize(true, 0, false, true, "missing", "size-", "yyyy").run());
		assertEquals("kept\n", Files.readString(log));
	}

	@Test
	void logTimeBacksUpANonEmptyLog() throws Exception {
		new File("custom").mkdirs();
		// custom must exist beforehand; this makes a plain .log copy named with time- plus the
		// date, and the log ends fully empty.
		new LogTime(false, false, true, "custom", "time-", "yyyy_MM_dd").run();
		File[] files = new File("custom").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("time-\\d{4}_\\d{2}_\\d{2}\\.log"));
		assertEquals("old content\n", Files.readString(files[0].toPath()));
		assertEquals("", Files.readString(log));

		Files.writeString(log, "kept\n");
		// Pointed at a folder that does not exist, run returns without throwing and the log keeps
		// its text.
		new LogTime(true, false, true, "missing", "time-", "yyyy").run();
		assertEquals("kept\n", Files.readString(log));
	}

	@Test
	void monitorLogZipsWithTrueAndCopiesWithAnotherWord() throws Exception {
		backups.mkdirs();
		// "true" gives a zip whose name is only the timestamp; "copy" below gives a .log copy.
		new MonitorLog("true").run();
		File[] files = backups.listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches(TIME + "\\.zip"));
		assertEquals("old content\n", unzip(files[0]));

		Files.writeString(log, "copy content\n");
		new MonitorLog("copy").run();
		File[] copies = backups.listFiles((dir, name) -> name.endsWith(".log"));
		assertEquals(1, copies.length);
		assertEquals("copy content\n", Files.readString(copies[0].toPath()));
		assertEquals("", Files.readString(log));

		delete(backups);
		Files.writeString(log, "kept\n");
		// With the folder gone, run does not throw and the log keeps its text.
		new MonitorLog("true").run();
		assertEquals("kept\n", Files.readString(log));
	}

	/**
	 * With null, no config.yml exists after cleanFolder, so the plug-in writes its defaults;
	 * otherwise the text is written first so that the plug-in reads it while enabling.
	 */
	private void enable(String configText) throws Exception {
		if (configText != null) {
			config.toFile().getParentFile().mkdirs();
			Files.writeString(config, configText);
		}
		server = new Server();
		server.loadPlugin(getClass().getClassLoader());
	}

	/**
	 * Records each reply in order, so tests compare exact message lists; op sets the isOp answer
	 * that the plug-in checks.
	 */
	private static CommandSender sender(final boolean op, final List<String> messages) {
		return new CommandSender() {
			@Override
			public boolean isOp() {
				return op;
			}

			@Override
			public void sendMessage(String message) {
				messages.add(message);
			}
		};
	}

	/** The text of the zip's one entry, which must be named server.log. */
	private static String unzip(File file) throws Exception {
		try (ZipFile zip = new ZipFile(file)) {
			List<? extends ZipEntry> entries = Collections.list(zip.entries());
			assertEquals(1, entries.size());
			assertEquals("server.log", entries.get(0).getName());
			return new String(zip.getInputStream(entries.get(0)).readAllBytes());
		}
	}

	/**
	 * Polls every 20 ms for up to 5 s, then asserts once more so that a timeout fails the test.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits until a backup has emptied the log, which comes after the backup is written. */
	private void awaitEmptyLog() throws InterruptedException {
		// An emptied log still holds one line separator here, so that length marks the end of a
		// backup.
		await(() -> log.toFile().length() == System.lineSeparator().length());
	}

	/**
	 * Deletes depth first because File.delete fails on a folder that is not empty; a missing file
	 * lists null and is skipped.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}
}
