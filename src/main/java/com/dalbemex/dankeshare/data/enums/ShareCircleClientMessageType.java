/*
 * Message codes that a client puts in UserMessage.messageType, each paired with a name for logs.
 * parseFromInt maps a received code back to its constant.
 */
package com.dalbemex.dankeshare.data.enums;

/**
 * Types of messages that a share circle client sends.
 */
public enum ShareCircleClientMessageType {
	/**
	 * Client codes run from 0x01 to 0x09, and server codes from 0x11 to 0x19, so a code tells
	 * which side sent it.
	 */
	REGISTER_CLIENT("REGISTER_CLIENT", 0x01),
	QUERY_SHARE_CIRCLE_INFO("QUERY_SHARE_CIRCLE_INFO", 0x02),
	REQUEST_ENTER("REQUEST_ENTER", 0x03),
	REQUEST_SYNCHRONIZE("REQUEST_SYNCHRONIZE", 0x04),
	EXIT_SHARE_CIRCLE("EXIT_SHARE_CIRCLE", 0x05),
	GET_ALL_CLIENTS("GET_ALL_CLIENTS", 0x06),
	AUTO_DISTRIBUTE_DATA("AUTO_DISTRIBUTE_DATA", 0x07),
	DISTRIBUTE_DATA_TO_OTHERS("DISTRIBUTE_DATA_TO_OTHERS", 0x08),
	DATA_PACKET("DATA_PACKET", 0x09),

	/**
	 * Fallback for any code that is not listed.
	 */
	UNKNOWN("UNKNOWN", 0xFF);

	private int intValue;
	private String valueText;

	private ShareCircleClientMessageType(String valueText, int intValue){
		this.intValue = intValue;
		this.valueText = valueText;
	}

	public int intValue(){
		return intValue;
	}

	public String valueText(){
		return valueText;
	}

	/**
	 * Linear search over values(). An unmatched code such as 0x10 gives UNKNOWN, never null, so
	 * callers such as LogUtil can call valueText on the result directly.
	 */
	public static ShareCircleClientMessageType parseFromInt(int value){
		for (ShareCircleClientMessageType type : ShareCircleClientMessageType.values()) {
			if(type.intValue() == value){
				return type;
			}
		}
		return UNKNOWN;
	}
}
