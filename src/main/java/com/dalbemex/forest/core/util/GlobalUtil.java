package com.dalbemex.forest.core.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GlobalUtil {

	/**
	 * Many of its tasks loop until they are cancelled, so the pool grows as needed and never
	 * makes a task wait for a free thread.
	 */
	private static final ExecutorService THREAD_EXECUTOR = Executors.newCachedThreadPool();

	public static ExecutorService threadExecutor() {
		return THREAD_EXECUTOR;
	}

}
