package me.pelririo.ServerLogSaver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;

class ServerLogSaverTest {
	private final Path log = Path.of("server.log");
	private final File backups = new File("plugins/ServerLogSaver/backups");

	@Test
	void enableArchivesTheLogAtOnceAndDisableIsLogged() throws Exception {
		// Old backups are removed so that the single zip checked below comes from this run.
		File[] old = backups.listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		new File("plugins/ServerLogSaver/config.yml").delete();
		Files.writeString(log, "old content\n");
		Server server = new Server();
		server.loadPlugin(getClass().getClassLoader());
		long end = System.currentTimeMillis() + 5000;
		// The archive runs on a scheduler thread, so the test polls every 20 ms, for up to 5 s,
		// until the log is empty.
		while (!Files.readString(log).isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals("", Files.readString(log));
		assertTrue(Files.readString(Path.of("plugins/ServerLogSaver/config.yml")).contains("TimeDelay_minutes: 1440.0"));
		File[] zips = backups.listFiles();
		assertEquals(1, zips.length);
		assertTrue(zips[0].getName().matches("\\d{4}_\\d{2}_\\d{2}_\\d{2}\\.\\d{2}\\.\\d{2}\\.zip"));
		try (ZipFile zip = new ZipFile(zips[0])) {
			ZipEntry entry = Collections.list(zip.entries()).get(0);
			assertEquals(1, zip.size());
			assertEquals("server.log", entry.getName());
			// Only the start is compared, so lines logged after the test's own text do not matter.
			assertTrue(new String(zip.getInputStream(entry).readAllBytes()).startsWith("old content\n"));
		}

		Files.write(log, new byte[0]);
		new MonitorLog().run();
		// An empty log adds no second backup.
		assertEquals(1, backups.list().length);

		Files.writeString(log, "kept\n");
		zips[0].delete();
		backups.delete();
		// With the backups folder gone the archive fails, and the log must not be emptied before a
		// backup exists.
		assertThrows(IOException.class, () -> new MonitorLog().mainCollection());
		assertEquals("kept\n", Files.readString(log));

		server.disablePlugins();
		assertTrue(Files.readString(log).contains("[ServerLogSaver] Disabled"));

		// 0.001 minutes is 60 ms, short enough for backups to appear within the 200 ms sleep.
		Files.writeString(Path.of("plugins/ServerLogSaver/config.yml"), "TimeDelay_minutes: 0.001\n");
		server = new Server();
		server.loadPlugin(getClass().getClassLoader());
		Thread.sleep(200);
		assertTrue(backups.list().length > 0);
		server.disablePlugins();
		Files.writeString(log, "after disable\n");
		// Disabling cancels the task, so text written after it stays in the log.
		Thread.sleep(200);
		assertEquals("after disable\n", Files.readString(log));
	}
}
