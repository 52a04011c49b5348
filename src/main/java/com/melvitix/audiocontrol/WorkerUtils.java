/*
 * Gives callers four ways to run work: on the main thread, in order on one shared background
 * thread (optionally delayed), on a bounded pool, or on an unbounded pool. The handler thread and
 * both pools are created once in static initialization and are never shut down here. Both pools
 * share one thread factory, so thread names keep counting across them.
 */
package com.melvitix.audiocontrol;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class WorkerUtils {
    private static final String TAG = WorkerUtils.class.getSimpleName();
    private static final int CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = CORE_POOL_SIZE + 2;
    private static final int KEEP_ALIVE_TIME = 60 * 1000;
    private static final int DEFAULT_QUEUE_SIZE = 20;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "WorkerUtils #" + mCount.getAndIncrement());
        }
    };

    private static final HandlerThread HANDLER_THREAD = new HandlerThread("WorkerUtils");
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * 核心线程池，最多6个线程，等待队列最多缓存20个任务
     */
    private static final ThreadPoolExecutor CORE_EXECUTOR;
    /**
     * 一个线程池，可以缓存多个线程，如果线程超过了处理需求，可灵活回收空闲线程，若无可以回收，则新建线程
     */
    private static final ThreadPoolExecutor CACHED_EXECUTOR;

    static {
        // Must start before SUB_HANDLER's initializer below asks for its looper; static
        // initializers run in textual order, and an unstarted HandlerThread has no looper.
        HANDLER_THREAD.start();

        // With four busy core threads, tasks 5 to 24 wait in the queue, tasks 25 and 26 start
        // extra threads, and a 27th is rejected with an exception. Extra threads that sit idle for
        // 60 s are removed.
        CORE_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>(DEFAULT_QUEUE_SIZE),
                THREAD_FACTORY);
        // With no queue, each task goes to an idle thread or a new one.
        CACHED_EXECUTOR = new ThreadPoolExecutor(0, Integer.MAX_VALUE, KEEP_ALIVE_TIME,
                TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(), THREAD_FACTORY);
    }

    private static final Handler SUB_HANDLER = new Handler(HANDLER_THREAD.getLooper());

    /**
     * 在主线程执行
     * @param runnable
     */
    public static void submitMainWork(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }

    /**
     * 通过handler来延迟单线程任务时间
     * @param runnable
     *
     * @param delayTimeMillis 延迟时间  毫秒
     */
    public static void submitSingleSubThread(Runnable runnable, long delayTimeMillis){
        // Tasks on this handler run one at a time on the shared thread, in post order for equal
        // due times.
        SUB_HANDLER.postDelayed(runnable, delayTimeMillis);
    }

    /**
     * 单线程池
     * @param runnable
     */
    public static void submitSingleSubThread(Runnable runnable) {
        SUB_HANDLER.post(runnable);
    }

    /**
     * 可控核心线程数的线程池
     * @param runnable
     */
    public static void submitCorePoolWork(Runnable runnable) {
        Future<?> future = CORE_EXECUTOR.submit(runnable);
        future.isCancelled();
    }

    /**
     * 可变数目的线程池
     * @param runnable
     */
    public static void submitCachedPoolWork(Runnable runnable) {
        Future<?> future = CACHED_EXECUTOR.submit(runnable);
        future.isCancelled();
    }
}
