/*
 * Contract for background commands the share-circle service runs, reports status on, and cancels.
 */
package com.dalbemex.dankeshare.service;

/**
 * 分享圈后台命令
 */
interface ShareCircleServiceCommand {

	/**
	 * Notified once a cancelled command has stopped.
	 */
	public interface CancelCommandCallback {
		void onCancelled();
	}
	
	/**
	 * 命令类型
	 */
	public ShareCircleServiceCommandType commandType();
	
	/**
	 * 命令状态
	 */
	public ShareCircleServiceCommandStatus status();
	
	/**
	 * 执行后台命令
	 */
	public void perform();
	
	/**
	 * 将后台任务取消
	 */
	public void cancel(CancelCommandCallback cancelCallback);
	
}
