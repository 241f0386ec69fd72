/*
 * Tracks a command's lifecycle: perform sets RUNNING, runs doCommand as a counted task on the
 * shared executor, and starts a monitor that polls runningTasksCount every 100 ms. Subclasses wrap
 * each background job in startTask and call endTask when it finishes; when the count reaches zero
 * the monitor sets STOPPED. cancel only raises needToCancel, which tasks must poll themselves; the
 * stored callback is posted through the handler once the count reaches zero.
 */
package com.dalbemex.dankeshare.service;

import android.os.Handler;
import android.util.Log;

import com.dalbemex.dankeshare.util.LogUtil;
import com.dalbemex.forest.core.util.GlobalUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 分享圈后台命令。后台命令先处于等待状态，开始后成为运行状态，停止后成为停止状态。
 * 后台命令由若干任务组成，任务在线程池中运行，回调通过Handler投递。
 */
abstract class ShareCircleServiceCommandBase implements ShareCircleServiceCommand {

	/** 命令类型 */
	protected ShareCircleServiceCommandType commandType;
	
	/** 命令状态 */
	protected ShareCircleServiceCommandStatus status;
	
	/** 是否需要终止后台任务 */
	protected volatile boolean needToCancel;

	/** UI线程Handler */
	protected Handler handler;
	
	/** 当前后台任务个数; atomic, since tasks start and end on several threads */
	protected final AtomicInteger runningTasksCount = new AtomicInteger(0);
	
	/** 取消完成回调 */
	protected CancelCommandCallback cancelCallback;
	
	public ShareCircleServiceCommandBase(ShareCircleServiceCommandType commandType, Handler handler) {
		this.commandType = commandType;
		this.status = ShareCircleServiceCommandStatus.WAIT;
		this.needToCancel = false;
		this.handler = handler;
	}
	
	@Override
	public ShareCircleServiceCommandType commandType() {
		return commandType;
	}

	@Override
	public ShareCircleServiceCommandStatus status() {
		return status;
	}
	
	/**
	 * Increments before handing the task to the executor, so the monitor cannot observe zero
	 * between submission and the task starting.
	 */
	protected void startTask(Runnable task) {
		runningTasksCount.incrementAndGet();
		GlobalUtil.threadExecutor().execute(task);
	}
	
	protected void endTask() {
		runningTasksCount.decrementAndGet();
	}
	
	/**
	 * Zero means every increment, whether through startTask or made directly, has been matched by
	 * a decrement.
	 */
	protected boolean isAllTasksEnded() {
		return runningTasksCount.get() == 0;
	}
	
	@Override
	public void cancel(CancelCommandCallback cancelCallback) {
		Log.d(LogUtil.LOG_TAG, "Start cancelling ShareCircleServiceCommand " + commandType.toString() + " - " + this.runningTasksCount + " tasks running.");
		// The callback is stored for the monitor thread, which reads it after the count reaches
		// zero; a later cancel replaces an earlier callback.
		needToCancel = true;
		this.cancelCallback = cancelCallback;
	}
	
	protected abstract void doCommand();

	/**
	 * The doCommand task is counted before the monitor is submitted, so the monitor's first check
	 * already sees at least one task.
	 */
	@Override
	public void perform() {
		
		Log.d(LogUtil.LOG_TAG, "ShareCircleServiceCommand " + commandType.toString() + " started.");
		// 更改命令状态为运行
		status = ShareCircleServiceCommandStatus.RUNNING;
		// 执行实际业务操作
		startTask(new Runnable() {
			
			@Override
			public void run() {
				try {
					doCommand();
				} finally {
					// Balances the startTask above, even when doCommand throws. Tasks started
					// inside doCommand keep their own counts.
					endTask();
				}
			}
		});
		// 执行监控
		GlobalUtil.threadExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				while (!isAllTasksEnded()) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						Log.e(LogUtil.LOG_TAG, Log.getStackTraceString(e));
					}
				}
				status = ShareCircleServiceCommandStatus.STOPPED;
				// Only the flag decides, so a command whose tasks ended on their own after cancel
				// was called is still reported as cancelled.
				if (needToCancel) {
					// 如果是取消，则需要回调函数
					if (cancelCallback != null) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								cancelCallback.onCancelled();
							}
						});
					}
					Log.d(LogUtil.LOG_TAG, "ShareCircleServiceCommand " + commandType.toString() + " has been cancelled.");
				} else {
					Log.d(LogUtil.LOG_TAG, "ShareCircleServiceCommand " + commandType.toString() + " stopped.");
				}
			}
		});
				
	}
	
}
