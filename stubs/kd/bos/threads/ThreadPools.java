// Stand-in for the host platform (kd.bos): runs a task once, on a thread of its own.
package kd.bos.threads;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnce(String poolName, Runnable task) {
        Thread thread = new Thread(task, poolName);
        thread.setDaemon(true);
        thread.start();
    }
}
