// Stand-in for Bukkit's API, which no reachable registry serves: only what the guild plug-in calls.
package org.bukkit;

import org.bukkit.entity.Player;

public final class Bukkit {
	static Server server;

	/** Online players only, the name compared without case. */
	public static Player getPlayer(String name) {
		// Exact names only; Bukkit's getPlayer also matches a name prefix.
		return server.players.get(name.toLowerCase());
	}

	public static World getWorld(String name) {
		return server.world.getName().equals(name) ? server.world : null;
	}

	public static Server getServer() {
		return server;
	}
}
