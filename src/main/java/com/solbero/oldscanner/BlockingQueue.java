/*
 * Hands Runnable tasks between threads through one monitor. Producers block in enqueue at the
 * limit and consumers block in dequeue when the queue is empty. Every change wakes all waiters, so
 * both sides re-check their condition.
 */
package com.solbero.oldscanner;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A bounded queue of tasks: enqueue waits while it is full and dequeue waits while it is empty.
 */
public class BlockingQueue {

	private final Queue<Runnable> queue = new LinkedList<Runnable>();
	private final int limit;

	public BlockingQueue(int limit) {
		this.limit = limit;
	}

	public synchronized void enqueue(Runnable task) throws InterruptedException {
		while (queue.size() >= limit) {
			wait();
		}
		queue.add(task);
		notifyAll();
	}

	public synchronized Runnable dequeue() throws InterruptedException {
		while (queue.isEmpty()) {
			wait();
		}
		Runnable task = queue.poll();
		notifyAll();
		return task;
	}
}
