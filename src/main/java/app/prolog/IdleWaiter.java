/*
 * Blocks the caller until a Prolog engine is idle, or does so on a new thread. A temporary
 * listener notifies the monitor on this engine's step event 0. Idleness is checked again while
 * holding the monitor, so an engine that went idle before the lock was taken is not waited on.
 */
package app.prolog;

import prolog.PrologEngine;
import prolog.PrologEngine.EngineListener;

public class IdleWaiter {
	public static void waitUntilIdle(final PrologEngine engine) {
		final Object monitor = new Object();
		if(!engine.isIdle()) {
			EngineListener listener = new EngineListener() {
				@Override
				public int handleStep(PrologEngine sender, int event) {
					if(event == 0 && sender == engine) {
						synchronized(monitor) {
							monitor.notify();
						}
					}
					return 0;
				}
				@Override
				public int handleRetry(PrologEngine sender, int event) {
					return 1;
				}
			};
			engine.addListener(listener);
			engine.suspend(1);
			synchronized(monitor) {
				if(!engine.isIdle()) {
					try {
						monitor.wait();
					} catch(InterruptedException ignored) {}
				}
			}
			engine.removeListener(listener);
		}
	}
	
	public static void waitUntilIdleAsync(final PrologEngine engine) {
		if(!engine.isIdle()) {
			new Thread(() -> waitUntilIdle(engine)).start();
		}
	}

}
