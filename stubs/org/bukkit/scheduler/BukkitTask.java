// Stand-in for Bukkit's BukkitTask: a task that BukkitScheduler runs at a given tick.
package org.bukkit.scheduler;

/**
 * Bukkit declares BukkitTask as an interface instead.
 */
public class BukkitTask {
	private final int taskId;
	final Runnable task;
	final long dueTick;

	BukkitTask(int taskId, Runnable task, long dueTick) {
		this.taskId = taskId;
		this.task = task;
		this.dueTick = dueTick;
	}

	public int getTaskId() {
		return taskId;
	}
}
