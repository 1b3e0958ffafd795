/*
 * Runs background work on a shared cached thread pool, and delayed or periodic work on a single
 * scheduler thread, so scheduled tasks never run in parallel with each other. PromiseExecutor
 * wraps a task with success and failure callbacks. The Handler overloads post those callbacks, or
 * the delayed task itself, to the handler's thread. All state is static, so every caller shares
 * the same executors.
 */
package ru.pellatec.system;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

    private static ExecutorService threadPool = Executors.newCachedThreadPool();
    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private ThreadPool() {
    }

    /**
     * A failure to submit is caught, its message is passed to GoogleAnalytics.log, and null is
     * returned, so callers must expect a null Future.
     */
    public static Future<?> execute(final Runnable runnable) {
        try {
            return threadPool.submit(runnable);
        } catch (Throwable e) {
            GoogleAnalytics.log(e.getMessage());
        }
        return null;
    }

    public static <T> Future<T> submit(final Callable<T> callable, final AsyncResult<T> success, final AsyncResult<Exception> failure) {
        // The cast selects submit(Callable), because PromiseExecutor is both Callable and Runnable
        // and the call would otherwise be ambiguous. When the task throws an Exception,
        // PromiseExecutor catches it, so the Future yields null rather than an ExecutionException.
        return threadPool.submit((Callable<T>) new PromiseExecutor<>(callable, success, failure));
    }

    /**
     * The task still runs on the pool; only the callbacks are posted, so they run on the handler's
     * thread after the task ends.
     */
    public static <T> Future<T> submit(final Callable<T> callable, final AsyncResult<T> success, final AsyncResult<Exception> failure, final Handler handler) {
        return submit(callable,
                new AsyncResult<T>() {
                    @Override
                    public void completeWith(final T result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                success.completeWith(result);
                            }
                        });
                    }
                },
                new AsyncResult<Exception>() {
                    @Override
                    public void completeWith(final Exception result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                failure.completeWith(result);
                            }
                        });
                    }
                });
    }

    public static Future<?> submit(final Runnable task, final Runnable success, final AsyncResult<Exception> failure) {
        // The cast selects submit(Runnable); the Future's get returns null once the task has
        // finished.
        return threadPool.submit((Runnable) new PromiseExecutor<>(task, success, failure));
    }

    public static ScheduledFuture<?> executeLater(final Runnable runnable, final long delay, final TimeUnit unit) {
        return scheduler.schedule(runnable, delay, unit);
    }

    /**
     * The scheduler thread only posts the task, so the task runs on the handler's thread. The
     * returned future completes once the posting is done, not when the task finishes.
     */
    public static ScheduledFuture<?> executeLater(final Runnable task, final long delay, final TimeUnit unit, Handler handler) {
        final Runnable runnableForHandler = new Runnable() {
            @Override
            public void run() {
                handler.post(task);
            }
        };
        return scheduler.schedule(runnableForHandler, delay, unit);
    }

    public static <T> void executePeriodically(final Callable<T> task, final long period, final TimeUnit unit, final AsyncResult<T> success, final AsyncResult<Exception> failure) {
        // First run has no delay, then one every period. The scheduler calls run(), which passes an
        // Exception to failure, so later runs go on.
        scheduler.scheduleAtFixedRate(new PromiseExecutor<>(task, success, failure), 0, period, unit);
    }

    /**
     * Connects a task to its callbacks: a result goes to onSuccess, and an Exception from the task
     * goes to onFailure with null returned. Either callback may be null. An exception thrown by
     * onSuccess itself is not caught and escapes call().
     */
    private static class PromiseExecutor<T> implements Callable<T>, Runnable {

        private Callable<T> task;
        private AsyncResult<T> onSuccess;
        private AsyncResult<Exception> onFailure;

        PromiseExecutor(Callable<T> task, AsyncResult<T> onSuccess, AsyncResult<Exception> onFailure) {
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
            this.task = task;
        }

        /**
         * Adapts a Runnable into a Callable that returns null, so onSuccess always receives null.
         */
        PromiseExecutor(final Runnable task, AsyncResult<T> onSuccess, AsyncResult<Exception> onFailure) {
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
            this.task = new Callable<T>() {
                @Override
                public T call() {
                    task.run();
                    return null;
                }
            };
        }

        /**
         * Adapts a Runnable success callback to AsyncResult and ignores the null result.
         */
        PromiseExecutor(Runnable task, final Runnable onSuccess, AsyncResult<Exception> onFailure) {
            this(task, new AsyncResult<T>() {
                @Override
                public void completeWith(T o) {
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
            }, onFailure);
        }

        @Override
        public T call() {
            T result;
            try {
                result = task.call();
            } catch (Exception e) {
                if (onFailure != null) {
                    onFailure.completeWith(e);
                }
                return null;
            }
            if (onSuccess != null) {
                onSuccess.completeWith(result);
            }
            return result;
        }

        /**
         * Runs the task with its callbacks, as call() does.
         */
        @Override
        public void run() {
            call();
        }
    }

    public interface AsyncResult<T> {

        void completeWith(T result);
    }
}
