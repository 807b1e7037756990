/*
 * Tests ThreadPool's execute and stop with latches. Each task records the thread it ran on in a
 * synchronized set and counts down. Each test waits on its latch for at most 5 s, so a pool that
 * drops or stalls tasks fails the test instead of hanging it.
 */
package com.solbero.oldscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest {

	private static Runnable countDown(final CountDownLatch latch, final Set<Thread> runners) {
		return new Runnable() {
			@Override
			public void run() {
				runners.add(Thread.currentThread());
				latch.countDown();
			}
		};
	}

	@Test
	public void runsSubmittedTasksOnItsThreads() throws InterruptedException {
		ThreadPool pool = new ThreadPool(2, 2);
		CountDownLatch done = new CountDownLatch(6);
		// Pool threads add to this set at the same time, hence the synchronized wrapper.
		Set<Thread> runners = Collections.synchronizedSet(new HashSet<Thread>());
		for (int i = 0; i < 6; i++) {
			pool.execute(countDown(done, runners));
		}
		assertTrue(done.await(5, TimeUnit.SECONDS));
		for (Thread runner : runners) {
			// Every runner is a PoolThread, which shows no task ran on the calling thread.
			assertTrue(runner instanceof PoolThread);
		}
		pool.stop();
	}

	@Test
	public void aFailingTaskDoesNotStopItsThread() throws InterruptedException {
		ThreadPool pool = new ThreadPool(1, 2);
		CountDownLatch done = new CountDownLatch(1);
		Set<Thread> runners = Collections.synchronizedSet(new HashSet<Thread>());
		pool.execute(new Runnable() {
			@Override
			public void run() {
				throw new RuntimeException("expected by the test");
			}
		});
		// This task still runs after the previous one threw; runners ends with exactly one thread.
		pool.execute(countDown(done, runners));
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(1, runners.size());
		pool.stop();
	}

	@Test
	public void stopEndsItsThreads() throws Exception {
		ThreadPool pool = new ThreadPool(2, 2);
		final CountDownLatch both = new CountDownLatch(2);
		final Set<Thread> runners = Collections.synchronizedSet(new HashSet<Thread>());
		for (int i = 0; i < 2; i++) {
			// Each task waits for the other, so each of the two threads runs one.
			pool.execute(new Runnable() {
				@Override
				public void run() {
					countDown(both, runners).run();
					try {
						// This returns only once both tasks have counted down, which needs two
						// threads running at once.
						both.await();
					} catch (InterruptedException e) {
						// Catching the exception cleared the interrupt flag; setting it again
						// keeps it visible to the pool thread.
						Thread.currentThread().interrupt();
					}
				}
			});
		}
		assertTrue(both.await(5, TimeUnit.SECONDS));
		pool.stop();
		assertEquals(2, runners.size());
		for (Thread runner : runners) {
			// The bounded join makes a thread that stop() left running fail the test instead of
			// blocking it.
			runner.join(5000);
			assertFalse(runner.isAlive());
		}
	}

	@Test(expected = IllegalStateException.class)
	public void stoppedPoolRejectsTasks() throws InterruptedException {
		ThreadPool pool = new ThreadPool(1, 1);
		pool.stop();
		// execute after stop() must throw IllegalStateException.
		pool.execute(countDown(new CountDownLatch(1), new HashSet<Thread>()));
	}
}
