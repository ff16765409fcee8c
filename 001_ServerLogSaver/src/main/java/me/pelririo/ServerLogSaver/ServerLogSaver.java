package me.pelririo.ServerLogSaver;

import java.io.File;
import java.util.Timer;
import java.util.logging.Logger;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class ServerLogSaver extends JavaPlugin {
	public final Logger logger = Logger.getLogger("Minecraft");
	public static ServerLogSaver plugin;
	private Timer myTimer;

	@Override
	public void onDisable() {
		myTimer.cancel();
		this.logger.info("[ServerLogSaver] Disabled");
	}

	@Override
	public void onEnable() {
		double backupTime;

		// Display startup message to server log
		PluginDescriptionFile pdfFile = this.getDescription();
		this.logger.info("[" + pdfFile.getName() + "]" + " Version "
				+ pdfFile.getVersion() + " Is Enabled!");

		// Creates Directories for Backups if they do not exist
		File DirPath = new File("plugins/ServerLogSaver/backups/");
		if (!DirPath.exists()) {
			this.logger.info("[" + pdfFile.getName() + "]"
					+ " Creating Necessary Directories");
			DirPath.mkdirs();
		}

		// Timer Config
		this.getConfiguration().load();
		// Defaults to 1440 minutes when the key is absent. Fractional minutes are accepted.
		backupTime = this.getConfiguration().getDouble("TimeDelay_minutes",
				1440);
		// Write the value back so the setting is present in the config file
		this.getConfiguration().setProperty("TimeDelay_minutes", backupTime);
		this.getConfiguration().save();
		myTimer = new Timer();
		/*
		 * 1 minute = 60 * 1000 milliseconds
		 */
		long delay = (long) (backupTime * 60 * 1000);
		// The first run happens at once, then every delay ms; 1440 minutes gives 86,400,000 ms.
		// Timer rejects a period of zero or less, so the truncated product must be at least 1 ms.
		myTimer.schedule(new MonitorLog(), 0, delay);
	}
}
