// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Tasks by tick (20 a second). Time moves only through {@link #tick}; tasks due now run through
 * {@link #runDue}. "Asynchronous" tasks run there too, in order, so runs are repeatable.
 */
public final class BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable run;
        final long period;
        long due;
        boolean cancelled;

        Task(int id, Plugin plugin, Runnable run, long due, long period) {
            this.id = id;
            this.plugin = plugin;
            this.run = run;
            this.due = due;
            this.period = period;
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    public BukkitScheduler(Server server) {}

    private BukkitTask add(Plugin plugin, Runnable run, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(nextId++, plugin, run, currentTick + Math.max(0, delay), period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable run) { return add(plugin, run, 0, -1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable run, long delay) { return add(plugin, run, delay, -1); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable run, long delay, long period) {
        return add(plugin, run, delay, Math.max(1, period));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable run) { return add(plugin, run, 0, -1); }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable run, long delay, long period) {
        return add(plugin, run, delay, Math.max(1, period));
    }

    public void cancelTasks(Plugin plugin) { tasks.forEach(t -> { if (t.plugin == plugin) t.cancel(); }); }

    /** Advances time tick by tick, running what falls due on each. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            runDue();
        }
    }

    /** Runs every task due by the current tick, including ones those tasks schedule for now. */
    public void runDue() {
        while (true) {
            tasks.removeIf(t -> t.cancelled);
            Task next = tasks.stream().filter(t -> t.due <= currentTick)
                    .min(Comparator.<Task>comparingLong(t -> t.due).thenComparingInt(t -> t.id)).orElse(null);
            if (next == null) return;
            if (next.period > 0) next.due += next.period;
            else next.cancelled = true;
            try {
                next.run.run();
            } catch (RuntimeException e) {
                next.plugin.getLogger().log(Level.WARNING, "Task #" + next.id + " generated an exception", e);
            }
        }
    }
}
