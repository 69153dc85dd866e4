// Stand-in for Bukkit's AsyncPlayerChatEvent: the server formats the line with the format, the
// player's name and the message, and sends it to everyone unless the event is cancelled.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Has no setMessage or recipient set, unlike Bukkit's, so every online player gets the formatted
 * line.
 */
public class AsyncPlayerChatEvent extends PlayerEvent {
	private final String message;
	private String format = "<%1$s> %2$s";
	private boolean cancelled;

	public AsyncPlayerChatEvent(Player player, String message) {
		super(player);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
