// Stand-in for Bukkit's Player: a player of the console server in org.bukkit.Server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final String name;
	private final Server server;
	private Location location;

	public Player(String name, Server server) {
		this.name = name;
		this.server = server;
		location = new Location(server.world, 0, 64, 0, 0, 0);
	}

	public String getName() {
		return name;
	}

	public boolean isOp() {
		return server.ops.contains(name.toLowerCase());
	}

	/** A permission declared in a plugin.yml has the default given there; an undeclared one, or one for ops, belongs to ops. */
	public boolean hasPermission(String permission) {
		// A "not op" default goes to ops only here, while Bukkit gives it to non-ops.
		Object value = server.permissions.get(permission);
		return value instanceof Boolean ? (Boolean) value : isOp();
	}

	public void sendMessage(String message) {
		System.out.println("[" + name + "] " + message);
	}

	public Location getLocation() {
		return location;
	}

	public void teleport(Location to) {
		location = to;
		System.out.println("* " + name + " is at " + to.getWorld().getName() + " " + to.getX() + " " + to.getY() + " " + to.getZ());
	}
}
