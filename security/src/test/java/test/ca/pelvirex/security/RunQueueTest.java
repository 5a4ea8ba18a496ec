/*
 * Tests RunQueue, which takes tasks through add and runs them on a thread of its own, while flush
 * waits for queued work. Each task made by task records its thread and its number in shared
 * synchronized lists. A task waits on a latch or sleeps 50 ms, then counts down an optional latch
 * when done. Task 2 throws after recording, to show that a failure does not stop the tasks after
 * it. Each test has a timeout, so a flush that never returns fails the test instead of hanging it.
 */
package test.ca.pelvirex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.security.store.RunQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * RunQueue runs its tasks in order on its own thread, past a failing one; flush waits for the queue;
 * tasks added while it runs them all run; every caller of flush returns.
 */
public class RunQueueTest {
    /**
     * Synchronized because the queue's thread writes these lists while the test thread reads them.
     */
    final List<Integer> ran = Collections.synchronizedList(new ArrayList<Integer>());
    final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());

    Runnable task(final int n, final CountDownLatch await, final CountDownLatch done) {
        return new Runnable() {
            @Override
            public void run() {
                threads.add(Thread.currentThread());
                try {
                    if (await != null)
                        await.await();
                    else
                        Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                // Recorded before the optional throw, so a failing task 2 still appears in ran.
                ran.add(n);
                if (done != null)
                    done.countDown();
                if (n == 2)
                    throw new IllegalStateException("task 2 fails");
            }
        };
    }

    @Test(timeout = 60000)
    public void tasksRunInOrderAndFlushWaits() throws Exception {
        RunQueue<Runnable> queue = new RunQueue<Runnable>();
        CountDownLatch gate = new CountDownLatch(1), last = new CountDownLatch(1);
        queue.add(task(1, gate, null));
        // adds the rest while task 1 holds the queue's thread
        while (threads.isEmpty())
            Thread.sleep(10);
        queue.add(task(2, null, null));
        queue.add(task(3, null, null));
        queue.add(task(4, null, last));
        gate.countDown();
        // Task 1 was already running and blocked on the gate when tasks 2 to 4 were added; flush
        // returns once the earlier tasks are done, and waiting on last afterwards shows that task
        // 2's exception did not stop task 4.
        queue.flush();
        // the last task may still run; the ones before it are done
        assertTrue(ran.toString(), ran.size() >= 3);
        assertEquals(Arrays.asList(1, 2, 3), ran.subList(0, 3));
        assertTrue(last.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(1, 2, 3, 4), ran);
        // Every task must have run on one single thread, and never on the test thread.
        for (Thread t : threads)
            assertTrue(t != Thread.currentThread() && t == threads.get(0));
    }

    @Test(timeout = 60000)
    public void tasksAddedWhileTheQueueRunsAllRun() throws Exception {
        RunQueue<Runnable> queue = new RunQueue<Runnable>();
        // Lifts the size cap so the loop can queue all 200000 tasks while the queue's thread is
        // already draining them at the same time.
        queue.setMaxSize(Integer.MAX_VALUE); // add never waits
        final AtomicInteger count = new AtomicInteger();
        Runnable counted = new Runnable() {
            @Override
            public void run() {
                count.incrementAndGet();
            }
        };
        for (int i = 0; i < 200000; i++)
            queue.add(counted);
        // This is the last recorded task, so once ran is non-empty everything queued before it has
        // run, and count must be exactly 200000.
        queue.add(task(0, null, null));
        queue.flush();
        while (ran.isEmpty())
            Thread.sleep(10);
        assertEquals(200000, count.get());
    }

    @Test(timeout = 60000)
    public void everyFlushReturns() throws Exception {
        final RunQueue<Runnable> queue = new RunQueue<Runnable>();
        CountDownLatch gate = new CountDownLatch(1);
        queue.add(task(1, gate, null));
        // Task 3 waits behind task 1, which blocks on the gate, so every flush started below has
        // to wait.
        queue.add(task(3, null, null));
        List<Thread> flushers = new ArrayList<Thread>();
        for (int i = 0; i < 3; i++)
            flushers.add(new Thread() {
                @Override
                public void run() {
                    queue.flush();
                }
            });
        for (Thread t : flushers)
            t.start();
        Thread.sleep(200); // the flushers wait
        gate.countDown();
        for (Thread t : flushers) {
            // The join has a time limit, so a flush that stays stuck fails this assertion instead
            // of running into the test timeout.
            t.join(10000);
            assertFalse("a flush still waits", t.isAlive());
        }
    }
}
