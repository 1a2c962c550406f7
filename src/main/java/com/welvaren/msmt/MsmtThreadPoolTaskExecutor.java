/*
 * Wraps a Spring ThreadPoolTaskExecutor so that every runnable or callable handed to it is first
 * paired with the tenant id current on the submitting thread, and the wrapper types carry that id
 * to the worker thread. Each execute and submit variant wraps the task and then delegates. The
 * remaining methods delegate directly to the pooled executor.
 */
package com.welvaren.msmt;

import com.welvaren.security.SecurityUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.springframework.core.task.AsyncListenableTaskExecutor;
import org.springframework.scheduling.SchedulingTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.util.concurrent.ListenableFuture;

/**
 * A multi-schema, multi-tenant task executor that passes the current tenant id of the submitting thread
 * on to the thread running the task.
 */
public class MsmtThreadPoolTaskExecutor implements AsyncListenableTaskExecutor, SchedulingTaskExecutor {

    protected ThreadPoolTaskExecutor taskExecutor;

    public MsmtThreadPoolTaskExecutor(ThreadPoolTaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    /**
     * The tenant id is read at submission time on the caller's thread, not when a worker runs the
     * task. A task therefore keeps the tenant that was active when it was queued, even if the
     * caller later changes or clears it.
     */
    protected Runnable createRunnable(Runnable runnable) {
        return new MsmtRunnable(SecurityUtils.getCurrentTenantId(), runnable);
    }
    
    protected <T> Callable<T> createCallable(Callable<T> callable) {
        return new MsmtCallable<T>(SecurityUtils.getCurrentTenantId(), callable);
    }

    @Override
    public void execute(Runnable task) {
        taskExecutor.execute(createRunnable(task));
    }

    @Override
    public void execute(Runnable task, long startTimeout) {
        taskExecutor.execute(createRunnable(task), startTimeout);
    }

    @Override
    public Future<?> submit(Runnable task) {
        return taskExecutor.submit(createRunnable(task));
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return taskExecutor.submit(createCallable(task));
    }

    @Override
    public boolean prefersShortLivedTasks() {
        return taskExecutor.prefersShortLivedTasks();
    }

    @Override
    public ListenableFuture<?> submitListenable(Runnable task) {
        return taskExecutor.submitListenable(createRunnable(task));
    }

    @Override
    public <T> ListenableFuture<T> submitListenable(Callable<T> task) {
        return taskExecutor.submitListenable(createCallable(task));
    }
    
    /**
     * Shutdown and the raw pool are exposed directly, and tasks submitted straight to that
     * ExecutorService skip the tenant wrapping.
     */
    public void shutdown() {
        taskExecutor.shutdown();
    }
    
    public ExecutorService getThreadPoolExecutor() {
        return taskExecutor.getThreadPoolExecutor();
    }

}
