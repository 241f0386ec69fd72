/*
 * Callbacks through which ForestFileReceiver asks where to store an incoming file and reports
 * progress, completion and failure; returning null from onBeginReceivingFile refuses the file.
 */
package com.dalbemex.forest.core.helper;

import com.dalbemex.forest.core.file.CoreFileInfo;

import java.io.File;

public interface ForestFileReceiverEvents {
	public void onReceiverStartFailed();
	public File onBeginReceivingFile(CoreFileInfo fileInfo);
	public void onReceivingFile(CoreFileInfo fileInfo, File localCopy, int process);
	public void onFileReceived(CoreFileInfo fileInfo, File localCopy);
	public void onFileReceiveFailed(CoreFileInfo fileInfo, File localCopy);
}
