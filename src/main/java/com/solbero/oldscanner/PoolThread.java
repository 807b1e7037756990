/*
 * Loops taking tasks from the shared queue. An interrupt while waiting ends the thread, and a
 * task's runtime exception is printed without stopping the loop.
 */
package com.solbero.oldscanner;

/**
 * A worker of ThreadPool: runs the tasks it takes from the shared queue, one after another.
 */
public class PoolThread extends Thread {

	private final BlockingQueue taskQueue;

	public PoolThread(BlockingQueue queue) {
		taskQueue = queue;
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				taskQueue.dequeue().run();
			} catch (InterruptedException e) {
				return;
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
