/* Stand-in for Bukkit's older Configuration (not Bukkit): the same YAML file, loaded and saved by hand. */
package org.bukkit.util.config;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;

public class Configuration extends FileConfiguration {
	private final File file;

	public Configuration(File file) {
		this.file = file;
	}

	public void load() {
		load(file);
	}

	/** The key's number, or def when the key is absent. */
	public double getDouble(String path, double def) {
		Object value = values.get(path);
		return value instanceof Number ? ((Number) value).doubleValue() : def;
	}

	public void setProperty(String path, Object value) {
		set(path, value);
	}

	public void save() {
		save(file);
	}
}
