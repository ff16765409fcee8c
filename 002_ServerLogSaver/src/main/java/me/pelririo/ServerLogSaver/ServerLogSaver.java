/*
 * Backs up the server log by copying or zipping it into a timestamped file and then truncating the
 * live log, as a Bukkit plugin. onEnable creates the backup folder and default config, then runs
 * choiceCheck according to RotationChoice: polled for size, repeated on a timer, or once at start.
 * When ClearLogsAtMax is set, it also schedules cleanUp to delete the oldest prefixed backups. The
 * op-only sls command calls zipSetup or copySetup directly. Every backup path re-reads the config
 * on each call and truncates the log only after its write succeeded.
 */
package me.pelririo.ServerLogSaver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class ServerLogSaver extends JavaPlugin {
	public static ServerLogSaver plugin;
	public final Logger logger = Logger.getLogger("Minecraft");
	/**
	 * Relative to the server's working directory; used as the file to read, as the zip entry name,
	 * and as the file clearLog truncates.
	 */
	public String LogPath = "server.log";

	public void pathSetup(File DirPath, File configPath) {
		FileConfiguration config = this.getConfig();
		if (!DirPath.exists()) {
			logger.info("[ServerLogSaver] Creating Backups Path");
			DirPath.mkdirs();
		}
		// Defaults are written only when config.yml is absent, so an existing file is never
		// overwritten here.
		if (!configPath.exists()) {
			logger.info("[ServerLogSaver] Creating Default Config");
			config.options().header("ServerLogSaver Configuration\n\nRotationChoice can be 'size', 'time' or 'restart'\nBackupTime is in Minutes\nMaxLogSize is in KB's\nRestart choice backs up the log on server start and only then\nMake sure TimeSetup is in a suitable format");
			config.set("RotationChoice", "size");
			config.set("ZipBackup", false);
			config.set("BackupTime", 1440);
			config.set("MaxLogSize", 100);
			config.set("UseCustomLocation", false);
			config.set("CustomLocation", "C:/Program Files/Example Folder");
			config.set("CustomPrefix", "LogBackup");
			config.set("TimeSetup", "yyyy_MM_dd_HH.mm.ss");
			config.set("ClearLogsAtMax", false);
			// With the default 0 and ClearLogsAtMax on, cleanUp deletes every file carrying the
			// prefix, since any count exceeds zero.
			config.set("MaxLogsSaved", 0);
			this.saveConfig();
		}
	}

	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		// Non-ops, other commands and unknown subcommands all reach the final false, which makes
		// Bukkit show the command usage.
		if (cmd.getName().equals("sls") && sender.isOp()) {
			if (args.length < 1) {
				sender.sendMessage("Use either 'zip' or 'copy' to maunally backup server log");
				return false;
			}
			if (args[0].equalsIgnoreCase("zip")) {
				if (!this.zipSetup()) {
					sender.sendMessage("Manual zip and backup of server.log file failed");
					return true;
				}
				String message = "Manual zip and backup of server.log file complete";
				sender.sendMessage(message);
				logger.info(message);
				return true;
			}
			if (args[0].equalsIgnoreCase("copy")) {
				if (!this.copySetup()) {
					sender.sendMessage("Manual copy and backup of server.log file failed");
					return true;
				}
				String message = "Manual copy and backup of server.log file complete";
				sender.sendMessage(message);
				logger.info(message);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDisable() {
	}

	@Override
	public void onEnable() {
		final FileConfiguration config = this.getConfig();
		File DirPath = new File("plugins/ServerLogSaver/backups/");
		File configPath = new File("plugins/ServerLogSaver/config.yml");
		// Runs before the reads below, so on a first start they see the defaults it sets on the
		// shared config object.
		this.pathSetup(DirPath, configPath);
		final PluginDescriptionFile pdfFile = this.getDescription();
		this.logger.info("[ServerLogSaver] Version " + pdfFile.getVersion() + " Is Enabled!");
		final String rotationChoice = config.getString("RotationChoice");
		final double backupTime = config.getInt("BackupTime");
		if (this.getConfig().getBoolean("ClearLogsAtMax")) {
			// First run after 500 ticks, then every 500 ticks, off the main thread.
			this.getServer().getScheduler().scheduleAsyncRepeatingTask(this, new Runnable() {

				@Override
				public void run() {
					ServerLogSaver.this.cleanUp();
				}
			}, 500, 500);
		}
		if (rotationChoice.equalsIgnoreCase("size") || rotationChoice.equalsIgnoreCase("time") || rotationChoice.equalsIgnoreCase("restart")) {
			if (rotationChoice.equalsIgnoreCase("size")) {
				// Checks the size every 100 ticks, about every five seconds at 20 ticks per
				// second.
				this.getServer().getScheduler().scheduleAsyncRepeatingTask(this, new Runnable() {

					@Override
					public void run() {
						ServerLogSaver.this.choiceCheck();
					}
				}, 0, 100);
			}
			if (rotationChoice.equalsIgnoreCase("restart")) {
				// Runs once, synchronously, during enable, and is never scheduled again.
				this.choiceCheck();
			}
			if (rotationChoice.equalsIgnoreCase("time")) {
				// 1200 ticks is one minute at 20 ticks per second, so the default 1440 minutes
				// gives 1,728,000 ticks, one day.
				final long delay = (long) (backupTime * 1200);
				this.getServer().getScheduler().scheduleAsyncRepeatingTask(this, new Runnable() {

					@Override
					public void run() {
						ServerLogSaver.this.choiceCheck();
					}
				}, delay, delay);
			}
		} else if (!rotationChoice.equalsIgnoreCase("size") || !rotationChoice.equalsIgnoreCase("time") || !rotationChoice.equalsIgnoreCase("restart")) {
			// Any other RotationChoice schedules no backups and only logs this error.
			this.logger.severe("Please use an approriate Rotation Choice");
		}
	}

	public void choiceCheck() {
		final FileConfiguration config = this.getConfig();
		final boolean zipBackup = config.getBoolean("ZipBackup");
		final String rotationChoice = config.getString("RotationChoice");
		final double maxLogSize = config.getInt("MaxLogSize");
		File LogFile = new File(this.LogPath);
		// Integer division floors to whole KB before widening, so 102,399 bytes count as 99 KB;
		// with MaxLogSize 100 a backup needs at least 101 KB, i.e. 103,424 bytes.
		final double LogSize = LogFile.length() / 1024;

		// Only the size mode is gated here; time and restart always back up when called.
		if (rotationChoice.equalsIgnoreCase("size") && (LogSize <= maxLogSize)) {
			return;
		}
		if (zipBackup) {
			this.zipSetup();
		} else if (!zipBackup) {
			this.copySetup();
		}
	}

	/**
	 * Builds a new SimpleDateFormat each call, so an invalid TimeSetup pattern throws
	 * IllegalArgumentException to the caller.
	 */
	public static String getLogName(String customTime) {
		Date d = new Date();
		Format formatter;
		formatter = new SimpleDateFormat(customTime);
		return formatter.format(d);
	}

	public boolean zipSetup() {
		byte[] buf = new byte[1024];
		FileConfiguration config = this.getConfig();
		String timeSetup = config.getString("TimeSetup");
		String customPrefix = config.getString("CustomPrefix");
		boolean useCustomLocation = config.getBoolean("UseCustomLocation");
		String customLocation = config.getString("CustomLocation");
		File DirPath = new File("plugins/ServerLogSaver/backups/");
		File BackupZip = null;
		if (!useCustomLocation) {
			// The prefix is joined directly to the timestamp; two backups within the same second
			// under the default pattern get the same name, and the later one overwrites the
			// earlier.
			BackupZip = new File(DirPath + "/" + customPrefix + getLogName(timeSetup) + ".zip");
		} else if (useCustomLocation) {
			BackupZip = new File(customLocation + "/" + customPrefix + getLogName(timeSetup) + ".zip");
			File customLocationFile = new File(customLocation);
			if (!customLocationFile.exists()) {
				customLocationFile.mkdirs();
			}
		}
		if (!this.zipLog(BackupZip, this.LogPath, buf)) {
			return false;
		}
		this.clearLog();
		return true;
	}

	public boolean zipLog(File BackupZip, String LogPath, byte[] buf) {
		try {
			OutputStream thisOut = new FileOutputStream(BackupZip);
			BufferedOutputStream bufOut = new BufferedOutputStream(thisOut);
			ZipOutputStream zipFile = new ZipOutputStream(bufOut);
			// The entry is named with the path string itself, so the archive holds a single entry
			// called server.log by default.
			ZipEntry zipInput = new ZipEntry(LogPath);
			zipFile.putNextEntry(zipInput);
			FileInputStream in = new FileInputStream(new File(LogPath));
			int len;
			// read returns -1 at end of file, and only the bytes actually read are written from
			// the reused buffer.
			while ((len = in.read(buf)) > 0) {
				zipFile.write(buf, 0, len);
			}
			zipFile.closeEntry();
			zipFile.close();
			in.close();
			return true;
		} catch (Error e) {
			System.err.println("[ServerLogSaver] Backup Failed!");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean copySetup() {
		FileConfiguration config = this.getConfig();
		String timeSetup = config.getString("TimeSetup");
		String customPrefix = config.getString("CustomPrefix");
		boolean useCustomLocation = config.getBoolean("UseCustomLocation");
		String customLocation = config.getString("CustomLocation");
		File LogFile = new File(this.LogPath);
		File DirPath = new File("plugins/ServerLogSaver/backups/");
		File BackupFile = null;
		if (!useCustomLocation) {
			BackupFile = new File(DirPath + "/" + customPrefix + getLogName(timeSetup) + ".log");
		} else if (useCustomLocation) {
			BackupFile = new File(customLocation + "/" + customPrefix + getLogName(timeSetup) + ".log");
			File customLocationFile = new File(customLocation);
			if (!customLocationFile.exists()) {
				customLocationFile.mkdirs();
			}
		}
		try {
			this.copyLog(BackupFile, LogFile);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// Runs only after a copy that succeeded.
		this.clearLog();
		return true;
	}

	/**
	 * FileOutputStream truncates an existing backup, and transferFrom copies source.size() bytes
	 * starting at position 0 of the destination.
	 */
	public void copyLog(File BackupFile, File LogFile) throws IOException {
		if (!BackupFile.exists()) {
			BackupFile.createNewFile();
		}
		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(LogFile).getChannel();
			destination = new FileOutputStream(BackupFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	/**
	 * FileWriter without append truncates the log, then a single line separator is written, so the
	 * file is left with that one line rather than empty.
	 */
	public void clearLog() {
		FileWriter outFile = null;
		try {
			outFile = new FileWriter(this.LogPath);
		} catch (IOException e) {
			e.printStackTrace();
			// If the log cannot be opened, it is left untouched.
			return;
		}
		PrintWriter out = new PrintWriter(outFile);
		out.println("");
		out.close();
	}

	public void cleanUp() {

		String path = "";
		final String Prefix = this.getConfig().getString("CustomPrefix");
		final int max = this.getConfig().getInt("MaxLogsSaved");
		// Looks in the same folder that zipSetup and copySetup write to.
		if (this.getConfig().getBoolean("UseCustomLocation")) {
			path = this.getConfig().getString("CustomLocation");
		} else {
			path = "plugins/ServerLogSaver/backups/";
		}
		final File dir = new File(path);
		final FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Matches any file whose name starts with the prefix, not only files this plugin
				// wrote.
				return name.startsWith(Prefix);
			}
		};
		final File[] files = dir.listFiles(filter);

		// listFiles returns null when the folder is missing or is not a directory; then nothing is
		// deleted.
		if (files != null) {

			// Oldest first, so the newest backups stay at the end
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
				}
			});

			if (files.length > max) {
				for (int i = 0; i < files.length; i++) {
					// Deletes the first length minus max entries; with 7 files and max 5, indices
					// 0 and 1, the two oldest, are removed.
					if (i < files.length - max) {
						files[i].delete();
					}
				}
			} else {
				return;
			}
		}
	}
}
