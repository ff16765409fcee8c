/*
 * Stand-in for the Bukkit scheduler (not Bukkit): runs tasks on its own threads, 20 ticks a second,
 * or one tick every bukkit.tickMillis milliseconds when that system property is set.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, task -> {
		Thread thread = new Thread(task, "Scheduler");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<JavaPlugin, List<Future<?>>> tasks = new HashMap<JavaPlugin, List<Future<?>>>();
	private int lastId;

	/** Runs the task after delay ticks, then every period ticks, off the main thread. */
	public synchronized int scheduleAsyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		long tick = Long.getLong("bukkit.tickMillis", 50);
		Runnable guarded = () -> {
			// An exception ends a repeating task of the executor, so it is logged here instead.
			try {
				task.run();
			} catch (Throwable e) {
				Logger.getLogger("Minecraft").log(Level.SEVERE, "Task of " + plugin.getDescription().getName() + " failed", e);
			}
		};
		tasks.computeIfAbsent(plugin, key -> new ArrayList<Future<?>>())
				.add(executor.scheduleAtFixedRate(guarded, delay * tick, period * tick, TimeUnit.MILLISECONDS));
		return ++lastId;
	}

	/** Cancels every task of the plug-in. */
	public synchronized void cancelTasks(JavaPlugin plugin) {
		List<Future<?>> pluginTasks = tasks.remove(plugin);
		if (pluginTasks != null) {
			for (Future<?> task : pluginTasks) {
				task.cancel(false);
			}
		}
	}
}
