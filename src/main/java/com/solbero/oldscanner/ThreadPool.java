package com.solbero.oldscanner;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates and starts nThreads PoolThreads in the constructor; all of them share one taskQueue
 * built with capacity nThreadQueueSize.
 */
public class ThreadPool {

	// A queue in which we can add Runnables
	private BlockingQueue	taskQueue = null;
	private List<PoolThread>	threads = new ArrayList<PoolThread>();
	private boolean			isStopped = false;

	// The only constructor to be called for ThreadPool class. The
	// parameter
	// nThreads tells how many PoolThreads we should have to execute the
	// threads
	// put into the queue taskQueue
	public ThreadPool(int nThreads, int nThreadQueueSize) {
		// Create instance of BlockingQueue with desired capacity
		taskQueue = new BlockingQueue(nThreadQueueSize);

		// Create given number of PoolThreads
		for (int i = 0; i < nThreads; i++) {
			threads.add(new PoolThread(taskQueue));
		}
		// Start threads
		for (PoolThread thread : threads) {
			// Threads start only after the whole list is built.
			thread.start();
		}
	}

	// Our thread pool client calls this method to hand over a Runnable
	// to this thread pool for execution by one of the PoolThreads
	public synchronized void execute(Runnable task) throws InterruptedException {
		// If this ThreadPool is stopped by calling the stop() method then
		// it cannot accept any more tasks - so raise an exception
		if (this.isStopped)
			throw new IllegalStateException("ThreadPool is stopped");

		// Else add this incoming Runnable to the queue (taskQueue)
		this.taskQueue.enqueue(task);
	}

	// Marks this pool as stopped so it rejects further tasks, and interrupts its threads so
	// they end
	public synchronized void stop() {
		// Holds the same lock as execute, so isStopped cannot change between its check and the
		// enqueue, and no task is accepted after this returns.
		isStopped = true;
		for (PoolThread thread : threads) {
			thread.interrupt();
		}
	}
}
