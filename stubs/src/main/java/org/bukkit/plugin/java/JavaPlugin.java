/*
 * Stand-in for Bukkit's JavaPlugin (not Bukkit): a plug-in's description, its server and its
 * config.yml in plugins/<name>/.
 */
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.util.config.Configuration;

public abstract class JavaPlugin {
	private Server server;
	private PluginDescriptionFile description;
	private FileConfiguration config;
	private Configuration configuration;

	/** Called by the server before it enables the plug-in. */
	public final void initialize(Server server, PluginDescriptionFile description) {
		this.server = server;
		this.description = description;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public Server getServer() {
		return server;
	}

	private File getConfigFile() {
		return new File(new File("plugins", description.getName()), "config.yml");
	}

	/** Loads config.yml at the first call and hands out that same object after. */
	public FileConfiguration getConfig() {
		if (config == null) {
			config = new FileConfiguration();
			config.load(getConfigFile());
		}
		return config;
	}

	public void saveConfig() {
		getConfig().save(getConfigFile());
	}

	/** The older configuration API, on the same config.yml. */
	public Configuration getConfiguration() {
		if (configuration == null) {
			configuration = new Configuration(getConfigFile());
		}
		return configuration;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
