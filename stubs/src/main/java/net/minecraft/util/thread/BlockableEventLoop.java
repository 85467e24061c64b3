// Stand-in for Minecraft's BlockableEventLoop (net.minecraft.util.thread): answers whether the caller runs on its thread.
package net.minecraft.util.thread;

public abstract class BlockableEventLoop<R extends Runnable> {
    private final Thread thread = Thread.currentThread();

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    // Tasks wait for runAllTasks, as on the game's loop between ticks.
    private final java.util.Queue<Runnable> pendingTasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    public void execute(Runnable task) {
        pendingTasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
    }

    public int getPendingTasksCount() {
        return pendingTasks.size();
    }
}
