// Stand-in for Bukkit's JavaPlugin: the base of a plug-in that org.bukkit.Server loads from its jar.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public class JavaPlugin {
	/** Set by the server just before it constructs a plug-in, so that its field initializers can read the config. */
	public static File nextDataFolder;
	private final File dataFolder = nextDataFolder;
	private FileConfiguration config;

	/** plugins/<name>/config.yml, over the config.yml that the plug-in jar ships as defaults. */
	public FileConfiguration getConfig() {
		if (config == null) config = new FileConfiguration(new File(dataFolder, "config.yml"), getClass().getClassLoader().getResourceAsStream("config.yml"));
		return config;
	}

	/**
	 * Bukkit logs a failed save; here the UncheckedIOException from save propagates.
	 */
	public void saveConfig() {
		getConfig().save();
	}

	public Server getServer() {
		return Bukkit.getServer();
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
}
