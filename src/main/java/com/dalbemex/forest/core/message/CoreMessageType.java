/*
 * Wire type codes for core messages. Each code carries its name as text and the int that is
 * written as the first header field of a packet.
 */
package com.dalbemex.forest.core.message;

public enum CoreMessageType {
	KEEP_ALIVE_MESSAGE("KEEP_ALIVE_MESSAGE", 0x01),
	USER_MESSAGE("USER_MESSAGE", 0x02), 

	SEND_FILE_INFO("SEND_FILE_INFO", 0x0B), 
	READY_TO_RECEIVE_FILE("READY_TO_RECEIVE_FILE", 0x0C), 
	SEND_FILE_CONTENT("SEND_FILE_CONTENT", 0x0D), 
	KEEP_SENDING_FILE_CONTENT("KEEP_SENDING_FILE_CONTENT", 0x0E),
	FILE_SENDING_END("FILE_SENDING_END", 0x0F), 
	FILE_RECEIVED("FILE_RECEIVED", 0x10),
	
	UNKNOWN("UNKNOWN", 0xFF);

	private int intValue;
	private String valueText;
	
	private CoreMessageType(String valueText, int intValue){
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
	 * Scans all constants in order; a code with no match, such as 0x03, gives UNKNOWN rather than
	 * throwing.
	 */
	public static CoreMessageType parseFromInt(int value){
		for (CoreMessageType type : CoreMessageType.values()) {
			if(type.intValue() == value){
				return type;
			}
		}
		return UNKNOWN;
	}
}
