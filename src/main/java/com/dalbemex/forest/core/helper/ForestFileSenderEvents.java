/*
 * Callbacks from ForestFileSender: progress percentages, then failure or success.
 */
package com.dalbemex.forest.core.helper;

public interface ForestFileSenderEvents {
	public void onFileSending(int process);
	public void onFileSendFailed();
	public void onFileSended();
}
