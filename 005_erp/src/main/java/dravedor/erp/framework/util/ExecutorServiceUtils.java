/*
 * Gives framework code two places to run work: a shared cached pool for independent Callables, and
 * the JVM-wide common ForkJoin pool for splittable RecursiveTasks.
 */
package dravedor.erp.framework.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.RecursiveTask;

/**
 * 框架共用的后台线程池
 */
public final class ExecutorServiceUtils {
	/**
	 * Daemon threads keep this pool from holding the JVM open at shutdown. The cached pool reuses
	 * idle threads and creates new ones as needed, all with the same name.
	 */
	private static final ExecutorService executorService = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "DravedorERP-Executor");
		thread.setDaemon(true);
		return thread;
	});

	public static <T> Future<T> submit(Callable<T> task) {
		// The caller gets a Future right away; an exception thrown by the task surfaces from
		// Future.get.
		return executorService.submit(task);
	}

	/**
	 * 在公共ForkJoin线程池中执行可拆分的任务并等待其结果
	 */
	public static <T> T invoke(RecursiveTask<T> task) {
		// invoke blocks the calling thread until the task and its forked subtasks finish.
		return ForkJoinPool.commonPool().invoke(task);
	}
}
