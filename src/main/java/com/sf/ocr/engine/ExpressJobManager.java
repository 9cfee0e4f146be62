/*
 * Runs ExpScanner.RecognizeImage on queued camera images one at a time, on a single worker thread
 * owned by a process-wide instance. addJob registers a Job in jobsById and puts it on a bounded
 * queue. The worker is only created in the constructor and starts when restart() is called; it
 * then takes jobs in order and gives each a JobCallback that routes step results into
 * onStepResult. Results go straight to the callback set by attachCallback, or wait in the pending
 * maps until it arrives, so results and callback may come in either order. stop() queues a marker
 * job that ends the loop.
 */
package com.sf.ocr.engine;

import android.os.Build;
import android.os.Environment;
import android.util.ArrayMap;

import com.pelrofen.nativelib.ExpScanner;
import com.sf.utils.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 描述:快件OCR识别任务管理器（<font color='blue'>单线程模式</font>）.<br>
 * <br>1).它提供对{@see ExpScanner}的封装处理.<br>
 * 2).它让{@see ExpScanner}以单线程模式工作.
 */
public class ExpressJobManager implements Runnable {
    private static final String logTag = ExpressJobManager.class.getSimpleName();
    private static ExpressJobManager instance = new ExpressJobManager();

    /**
     * Holds at most 100 jobs; add() throws IllegalStateException once it is full rather than
     * blocking, so addJob and stop fail while 100 jobs are waiting.
     */
    private BlockingQueue<Job> jobQueue = new ArrayBlockingQueue<>(100);
    private File cacheDir;
    private Thread workerThread;
    // 尚未绑定回调时暂存的识别结果、第一步结果
    private Map<Long, JobResult> pendingResults;
    /**
     * Entries here keep only the strings, so a callback attached after a step 1 result receives
     * null bytes for it.
     */
    private Map<Long, JobResult> pendingStepResults;
    /**
     * Jobs added but not yet finished, so attachCallback can look one up by id; run() removes each
     * entry once recognition returns. Guarded by its own lock, not the lock on this.
     */
    private Map<Long, Job> jobsById;

    public static ExpressJobManager getInstance() {
        return instance;
    }

    private ExpressJobManager() {
        File sdcardDir = Environment.getExternalStorageDirectory().getAbsoluteFile();
        cacheDir = new File(sdcardDir, "express");
        workerThread = new Thread(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pendingResults = new ArrayMap<>(2);
            pendingStepResults = new ArrayMap<>(2);
            jobsById = new ArrayMap<>(2);
        } else {
            pendingResults = new HashMap<>(2);
            pendingStepResults = new HashMap<>(2);
            jobsById = new HashMap<>(2);
        }
    }

    private String getCachePath() {
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        return cacheDir.getAbsolutePath();
    }

    /**
     * Returns -1 for a null callback and 0 otherwise. The callback is stored on the job only while
     * it is still in jobsById, but any buffered step 0 and then step 1 result for the id is
     * delivered and removed even after the job finished. Draining happens under the lock on this
     * that onStepResult also holds, so a result buffered before the callback was set is delivered
     * here.
     */
    @SuppressWarnings("all")
    public int attachCallback(long jobId, ExpScanner.CallBack expCallback) {
        Logger.d(logTag, "readResult");
        int code = 0;
        if (expCallback == null) {
            code = -1;
        } else {
            synchronized (jobsById) {
                if (!jobsById.isEmpty()) {
                    Job job = jobsById.get(jobId);
                    if (job != null) {
                        job.callback = expCallback;
                    }
                }
            }
            synchronized (this) {
                if (pendingResults.containsKey(jobId)) {
                    JobResult jobResult = pendingResults.remove(jobId);
                    if (jobResult != null) {
                        expCallback.onProgress(0, jobResult.strings, jobResult.bytes);
                    }
                }

                if (pendingStepResults.containsKey(jobId)) {
                    JobResult jobResult = pendingStepResults.remove(jobId);
                    if (jobResult != null) {
                        expCallback.onProgress(1, jobResult.strings, jobResult.bytes);
                    }
                }
            }
        }
        return code;
    }

    /**
     * The id is based on the creation time in milliseconds. A job added in the same millisecond as
     * the previous one gets the next higher value, so ids never repeat.
     */
    public long addJob(byte[] imageData, int width, int height, int rotation) {
        // The job goes into jobsById before it is queued, so the worker's removal after
        // recognition cannot run before this put and leave a stale entry.
        Job job = new Job(imageData, width, height, rotation);
        synchronized (jobsById) {
            jobsById.put(job.jobId, job);
        }
        Logger.d(logTag, " addJob jobId=" + job.jobId + ", thread state=" + workerThread.getState());
        jobQueue.add(job);
        return job.jobId;
    }

    /**
     * Runs on the worker thread through JobCallback. Any step is logged, but only steps 0 and 1
     * are delivered or buffered. A newer buffered result for the same id replaces the older one.
     */
    public void onStepResult(int step, String[] strings, byte[] bytes, Job job) {
        if (job == null) {
            return;
        }
        Logger.d(logTag, "step=" + step + ", jobId=" + job.jobId + ", result[0]=" + strings[0]);
        if (step == 0) {
            synchronized (this) {
                if (job.callback != null) {
                    job.callback.onProgress(0, strings, bytes);
                } else {
                    pendingResults.put(job.jobId, new JobResult(strings, bytes));
                }
            }
        } else if (step == 1) {
            synchronized (this) {
                if (job.callback != null) {
                    job.callback.onProgress(1, strings, bytes);
                } else {
                    pendingStepResults.put(job.jobId, new JobResult(strings));
                }
            }
        }
    }

    /**
     * Clears queued jobs first. A never-started worker is started; an ended one is replaced by a
     * new Thread, since a Thread cannot be started twice. A worker that is still running or
     * blocked in take() is left as it is.
     */
    public void restart() {
        Thread.State state = workerThread.getState();
        jobQueue.clear();
        if(state.equals(Thread.State.NEW)) {
            workerThread.start();
        }
        if (state.equals(Thread.State.TERMINATED)) {
            workerThread = new Thread(this);
            workerThread.start();
        }
    }

    public void stop() {
        Logger.d(logTag, "stop thread state=" + workerThread.getState());
        // The marker is queued behind pending jobs, so every job already queued is recognized
        // before the worker exits.
        jobQueue.add(Job.stopSignal());
    }

    /**
     * A job whose recognition or callback throws is skipped and the next one runs. Any other
     * exception ends the loop and the thread terminates; restart() then creates a new one.
     */
    @Override
    public void run() {
        try {
            while (true) {
                Job job = jobQueue.take();
                Logger.d(logTag, "take jobId=" + job.jobId);
                Logger.d(logTag, "queue size=" + jobQueue.size());
                if (job.isStopSignal()) {
                    return;
                }
                try {
                    // Catching RuntimeException here keeps one failing image from ending the loop
                    // and still lets the job be removed from jobsById below. An
                    // InterruptedException from take() reaches the outer catch and ends the
                    // thread.
                    ExpScanner.RecognizeImage(job.imageData, job.width, job.height, getCachePath(),
                        0, job.rotation, new JobCallback(job));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                Logger.d(logTag, "recognize finish, jobId=" + job.jobId);
                synchronized (jobsById) {
                    jobsById.remove(job.jobId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class JobResult {
        public String[] strings;
        public byte[] bytes;

        public JobResult(String[] strings) {
            this(strings, null);
        }

        public JobResult(String[] strings, byte[] bytes) {
            this.strings = strings;
            this.bytes = bytes;
        }
    }

    private static class Job {
        byte[] imageData;
        int width;
        int height;
        int rotation;

        ExpScanner.CallBack callback;
        long jobId;

        private Job(long jobId) {
            this.jobId = jobId;
        }

        Job(byte[] imageData, int width, int height, int rotation) {
            this.imageData = imageData;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            jobId = nextJobId();
        }

        private static long lastJobId;

        private static synchronized long nextJobId() {
            // For example, with lastJobId 1000 and a clock reading of 1000, the id becomes 1001; a
            // later reading of 1005 is used as is. The method is synchronized, so concurrent
            // addJob calls never get the same id.
            long id = System.currentTimeMillis();
            if (id <= lastJobId) {
                id = lastJobId + 1;
            }
            lastJobId = id;
            return id;
        }

        static Job stopSignal() {
            // nextJobId returns at least 1, because lastJobId starts at 0, so -1 never matches a
            // real job.
            return new Job(-1);
        }

        boolean isStopSignal() {
            return jobId == -1;
        }

    }

    private class JobCallback implements ExpScanner.CallBack {
        private Job job;

        public JobCallback(Job job) {
            this.job = job;
        }

        @Override
        public void onProgress(int ret, String[] data, byte[] img) {
            onStepResult(ret, data, img, job);
        }
    }

}
