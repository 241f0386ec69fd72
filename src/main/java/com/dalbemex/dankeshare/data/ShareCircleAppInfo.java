package com.dalbemex.dankeshare.data;

import java.io.Serializable;

/**
 * The application that share circles belong to. Circles of other applications are not found.
 */
public class ShareCircleAppInfo implements Serializable {

	private static final long serialVersionUID = 6215980419317342217L;

	public String name;

}
