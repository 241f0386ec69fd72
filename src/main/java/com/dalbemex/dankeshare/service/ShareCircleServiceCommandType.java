package com.dalbemex.dankeshare.service;

/**
 * 分享圈后台命令类型
 */
enum ShareCircleServiceCommandType {

	/** 创建分享圈 */
	CREATE_SHARE_CIRCLE,
	/** 创建分享圈客户端连接线程 */
	CREATE_SHARE_CIRCLE_CLIENT,
	/** 搜索分享圈 */
	SEARCH_SHARE_CIRCLE
}
