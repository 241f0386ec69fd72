package com.dalbemex.dankeshare;

import com.dalbemex.dankeshare.data.ShareCircleInfo;

import java.util.Collection;

/**
 * This interface is used for callback events of search share circle.
 */
public interface SearchShareCircleCallback {
    /**
     * This method is called when share circle is found.
     * @param allFoudShareCircle
     * All share circles found.
     */
	public void onFoundShareCircle(Collection<ShareCircleInfo> allFoudShareCircle);
	
	/**
	 * This method is called to notify the caller that attempts to search 
	 * available share circle anymore is failed.
	 */
	public void onStartSearchingFailed();
}
