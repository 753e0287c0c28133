/*
 * Holds the process-wide subsystem table and shutdown queue, and routes both JVM exit and explicit
 * shutdown requests through that queue, setting the shared volatile flag first so isShuttingDown
 * reports true before queued hooks run.
 */
package com.dalvelio.appframework;

import com.dalvelio.shutdown.ShutdownHook;
import com.dalvelio.shutdown.ShutdownQueue;
import com.dalvelio.util.CentralThreadPool;

public class Application {
	// Application class manages both lifecycle (i.e. startup and shutdown)
	// and dependencies of subsystems.
	static {
		try {
			// Registered once at class initialization; on JVM exit the queue is drained on this
			// hook thread, not on the pool.
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				@Override
				public void run() {
					shuttingDown = true;
					shutdownQueue.processShutdownQueue(false);
				}
			}));
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
	
	static volatile boolean shuttingDown = false;
	public static final SubSystemTable subSystemTable = new SubSystemTable();
	public static final ShutdownQueue shutdownQueue = new ShutdownQueue();
	
	public static boolean addShutdownHook(ShutdownHook hook) {
		return shutdownQueue.addShutdownHook(hook);
	}
	
	public static boolean isShuttingDown() {
		return shuttingDown;
	}
	
	public static synchronized void shutdown(boolean useSystemExit) {
		shuttingDown = true;
		ShutdownQueue.ShutdownStarter sds = shutdownQueue.getShutdownStarter();
		// The starter is handed to the pool, so this returns without waiting for shutdown to
		// finish.
		sds.useSystemExit = useSystemExit;
		CentralThreadPool.execute(sds);
	}
}
