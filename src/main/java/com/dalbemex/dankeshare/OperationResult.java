package com.dalbemex.dankeshare;

/**
 * This interface is used for callback events of operation result.
 */
public interface OperationResult {
	/**
	 * This method is called when an operation succeeds.
	 */
	public void onSucceed();
	
	/**
	 * This method is called when an operation fails.
	 */
	public void onFailed();
}
