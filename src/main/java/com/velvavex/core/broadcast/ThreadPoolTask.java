/*
 * Runs AsyncTask subclasses on one shared pool with five core threads and a maximum of ten,
 * reclaims idle extra threads after 30 seconds, and queues up to ten tasks. Past that limit, tasks
 * are logged and dropped.
 */
package com.velvavex.core.broadcast;

import android.os.AsyncTask;

import com.velvavex.core.sdk.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ThreadPoolTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Threads beyond the five core ones start only after this queue already holds ten tasks.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(10);

    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(5, 10,
            30, TimeUnit.SECONDS, workQueue,
            new RejectedExecutionHandler() {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
            LogUtil.e("ThreadPoolAsyncTask", "rejectedExecution(). " + e.toString());
        }
    });

    /**
     * Exceptions from executeOnExecutor, such as starting a task twice, are printed and swallowed,
     * so the caller gets no error.
     */
    public void executeOnPool(Params... params) {
        try {
            executeOnExecutor(EXECUTOR, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
