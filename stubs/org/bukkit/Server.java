// Stand-in for the Bukkit server, which no reachable registry serves: a console server that loads
// every plug-in jar in plugins/ by its plugin.yml and takes the lines listed in README.md from
// standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
	public final World world = new World("world");
	/** Names in lower case, also of players not online. */
	public final Set<String> ops = new HashSet<>();
	/** Each permission declared in a plugin.yml, with its default. */
	public final Map<String, Object> permissions = new HashMap<>();
	final Map<String, Player> players = new LinkedHashMap<>();
	private final Map<String, Command> commands = new HashMap<>();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final CommandSender console = System.out::println;

	/** Loads and enables every jar in plugins/ of the folder. */
	public Server(File folder) throws Exception {
		Bukkit.server = this;
		File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) load(jar, folder);
	}

	@SuppressWarnings("unchecked")
	private void load(File jar, File folder) throws Exception {
		// The plug-in's own classes and resources come from its jar first, as on a real server.
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (findLoadedClass(name) == null && findResource(name.replace('.', '/') + ".class") != null) return findClass(name);
				return super.loadClass(name, resolve);
			}

			public URL getResource(String name) {
				URL url = findResource(name);
				return url != null ? url : super.getResource(name);
			}
		};
		Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
		JavaPlugin.nextDataFolder = new File(folder, "plugins/" + yml.get("name"));
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
		((Map<String, Map<String, String>>) yml.getOrDefault("commands", Map.of())).forEach((name, command) -> commands.put(name, new Command(name, command.get("usage"), plugin)));
		((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((name, permission) -> permissions.put(name, permission.get("default")));
		plugins.add(plugin);
		// Only onEnable runs here; Bukkit calls onLoad on each plug-in before enabling it.
		plugin.onEnable();
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	/** One console line: join, quit, op, move, wait, a player's command or chat, or a console command. */
	public void handle(String line) {
		String[] words = line.trim().split(" ", 2);
		String rest = words.length > 1 ? words[1] : "";
		Player player = players.get(words[0].toLowerCase());
		switch (words[0]) {
		case "join" -> {
			player = new Player(rest, this);
			players.put(rest.toLowerCase(), player);
			pluginManager.callEvent(new PlayerJoinEvent(player));
		}
		case "quit" -> {
			pluginManager.callEvent(new PlayerQuitEvent(players.get(rest.toLowerCase())));
			players.remove(rest.toLowerCase());
		}
		case "op" -> ops.add(rest.toLowerCase());
		case "move" -> {
			String[] to = rest.split(" ");
			player = players.get(to[0].toLowerCase());
			Location from = player.getLocation();
			Location target = new Location(from.getWorld(), Double.parseDouble(to[1]), Double.parseDouble(to[2]), Double.parseDouble(to[3]), from.getYaw(), from.getPitch());
			pluginManager.callEvent(new PlayerMoveEvent(player, from, target));
			player.teleport(target);
		}
		case "wait" -> scheduler.advance(Long.parseLong(rest));
		default -> {
			if (line.startsWith("/")) dispatch(console, line.substring(1));
			else if (player == null) console.sendMessage("No such line, or " + words[0] + " is not online.");
			else if (rest.startsWith("/")) dispatch(player, rest.substring(1));
			else chat(player, rest);
		}
		}
	}

	/** A false result of the plug-in sends the command's usage, as on a real server. */
	private void dispatch(CommandSender sender, String text) {
		String[] words = text.split(" ");
		// Looks up plugin.yml names in lower case only; Bukkit's command map also resolves aliases
		// and checks a command's permission before onCommand.
		Command command = commands.get(words[0].toLowerCase());
		if (command == null) sender.sendMessage("Unknown command.");
		else if (!command.plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
			// A command without usage in plugin.yml has a null usage here, so this throws; Bukkit
			// falls back to / plus the name and sends a usage line by line.
			sender.sendMessage(command.usage.replace("<command>", words[0]));
		}
	}

	private void chat(Player player, String message) {
		AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
		pluginManager.callEvent(event);
		if (event.isCancelled()) return;
		// Formats with getName and sends to every online player; Bukkit uses the display name and
		// only the event's recipients.
		String formatted = String.format(event.getFormat(), player.getName(), event.getMessage());
		for (Player to : players.values()) to.sendMessage(formatted);
	}

	public void stop() {
		plugins.forEach(JavaPlugin::onDisable);
	}

	/** Runs in the current folder until "stop" or the end of the input. */
	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
		Server server = new Server(new File("."));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			try {
				server.handle(line);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		server.stop();
	}
}
