/*
 * Stand-in for the Bukkit server (not Bukkit): holds the scheduler and the enabled plug-ins, sends
 * the "Minecraft" logger to the console and to server.log, and hands commands to the plug-ins.
 */
package org.bukkit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	private final Logger logger = Logger.getLogger("Minecraft");
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	/** One line a record, appended to server.log, as the old server wrote it. */
	private final Handler logHandler = new Handler() {
		@Override
		public synchronized void publish(LogRecord record) {
			String line = String.format("%1$tF %1$tT [%2$s] %3$s%4$s%n", record.getMillis(), record.getLevel(),
					record.getMessage(), record.getThrown() == null ? "" : ": " + record.getThrown());
			System.out.print(line);
			try {
				Files.writeString(Path.of("server.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException e) {
				reportError(null, e, 0);
			}
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	public Server() {
		logger.setUseParentHandlers(false);
		logger.addHandler(logHandler);
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	/** Reads plugin.yml through the loader, creates the plug-in's main class and enables it. */
	public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
		PluginDescriptionFile description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new PluginDescriptionFile(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.initialize(this, description);
		plugins.add(plugin);
		plugin.onEnable();
		return plugin;
	}

	/**
	 * Hands a command line to the plug-in whose plugin.yml declares it, and shows the command's
	 * usage when the plug-in returns false. Returns false when no plug-in declares the command.
	 */
	public boolean dispatchCommand(CommandSender sender, String line) {
		String[] words = line.trim().split("\\s+");
		String label = words[0].toLowerCase();
		for (JavaPlugin plugin : plugins) {
			Map<String, Object> command = plugin.getDescription().getCommands().get(label);
			if (command != null) {
				String[] args = Arrays.copyOfRange(words, 1, words.length);
				if (!plugin.onCommand(sender, new Command(label), label, args) && command.get("usage") != null) {
					sender.sendMessage(command.get("usage").toString().replace("<command>", label));
				}
				return true;
			}
		}
		return false;
	}

	/** Disables every plug-in and cancels its tasks. */
	public void disablePlugins() {
		for (JavaPlugin plugin : plugins) {
			plugin.onDisable();
			scheduler.cancelTasks(plugin);
		}
		plugins.clear();
		logger.removeHandler(logHandler);
	}
}
