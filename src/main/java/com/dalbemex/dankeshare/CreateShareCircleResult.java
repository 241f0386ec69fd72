package com.dalbemex.dankeshare;

import com.dalbemex.dankeshare.data.ShareCircleInfo;

/**
 * This interface is used for callback events of operation result.
 */
public interface CreateShareCircleResult {
    /**
     * This method is called when create share circle succeed.
     * @param newShareCircle
     * Information of the created share circle.
     */
	public void onSucceed(ShareCircleInfo newShareCircle);
	
	/**
	 * This method is called when create share circle failed.
	 */
	public void onFailed();
}
