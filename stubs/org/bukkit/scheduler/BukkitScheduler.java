// Stand-in for Bukkit's BukkitScheduler: the console server advances its clock tick by tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike Bukkit's interface, this class ignores the plugin argument and adds advance to drive
 * ticks.
 */
public class BukkitScheduler {
	private final Map<Integer, BukkitTask> tasks = new TreeMap<>();
	private long tick;
	private int lastId;

	public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
		BukkitTask scheduled = new BukkitTask(++lastId, task, tick + delay);
		tasks.put(scheduled.getTaskId(), scheduled);
		return scheduled;
	}

	public void cancelTask(int taskId) {
		tasks.remove(taskId);
	}

	/** Runs the tasks that fall due in the next ticks, in the order they were scheduled. */
	public void advance(long ticks) {
		for (long end = tick + ticks; tick < end;) {
			tick++;
			for (BukkitTask task : new ArrayList<>(tasks.values())) {
				if (task.dueTick <= tick && tasks.remove(task.getTaskId()) != null) task.task.run();
			}
		}
	}
}
