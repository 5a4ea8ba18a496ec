package test.ca.pelvirex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.security.store.RunQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** RunQueue runs its tasks in order on its own thread, past a failing one; flush waits for the queue. */
public class RunQueueTest {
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
        queue.flush();
        // the last task may still run; the ones before it are done
        assertTrue(ran.toString(), ran.size() >= 3);
        assertEquals(Arrays.asList(1, 2, 3), ran.subList(0, 3));
        assertTrue(last.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(1, 2, 3, 4), ran);
        for (Thread t : threads)
            assertTrue(t != Thread.currentThread() && t == threads.get(0));
    }
}
