package com.dalbemex.dankeshare.service;

/**
 * 分享圈后台命令状态类型
 */
enum ShareCircleServiceCommandStatus {

	/** 等待 */
	WAIT,
	/** 执行中 */
	RUNNING,
	/** 已停止 */
	STOPPED, 
	
}
