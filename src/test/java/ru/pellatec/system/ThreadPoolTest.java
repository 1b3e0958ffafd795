/*
 * Checks ThreadPool.executePeriodically with a callable whose outcome depends on a run counter:
 * the first run throws an Exception, the second returns 2, and later runs throw an Error. Results
 * go to the first AsyncResult and exceptions to the second. Both callbacks record into a list that
 * is safe to write from other threads and count down a shared latch. The recorded order shows that
 * the failed first run was reported and that the schedule went on to the second run.
 */
package ru.pellatec.system;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThreadPoolTest {
    @Test
    public void aPeriodicTaskReportsEachRunAndGoesOnAfterAFailure() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        final List<Object> reported = new CopyOnWriteArrayList<>();
        final CountDownLatch twoReports = new CountDownLatch(2);
        // Runs every 10 ms; the counter tells the runs apart, since each call increments it first.
        ThreadPool.executePeriodically(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                switch (runs.incrementAndGet()) {
                    case 1:
                        throw new Exception("the first run fails");
                    case 2:
                        return 2;
                    default:
                        throw new Error("an Error ends the schedule");
                }
            }
        }, 10, TimeUnit.MILLISECONDS, new ThreadPool.AsyncResult<Integer>() {
            @Override
            public void completeWith(Integer result) {
                reported.add(result);
                twoReports.countDown();
            }
        }, new ThreadPool.AsyncResult<Exception>() {
            @Override
            public void completeWith(Exception result) {
                reported.add(result.getMessage());
                twoReports.countDown();
            }
        });

        // Waits at most 10 s for the two reports: the first run's exception message, then the
        // second run's result.
        assertTrue(twoReports.await(10, TimeUnit.SECONDS));
        assertEquals("the first run fails", reported.get(0));
        assertEquals(2, reported.get(1));
    }
}
