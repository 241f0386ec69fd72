/*
 * Message codes that the provider puts in UserMessage.messageType, each paired with a name for
 * logs. parseFromInt turns a received code back into its constant.
 */
package com.dalbemex.dankeshare.data.enums;

/**
 * Types of messages that a share circle provider(server) sends.
 */
public enum ShareCircleServerMessageType {
	/**
	 * Server codes start at 0x11, clear of the client codes 0x01 to 0x09.
	 */
	ACCEPT_REGISTER("ACCEPT_REGISTER", 0x11),
	RETURN_SHARE_CIRCLE_INFO("RETURN_SHARE_CIRCLE_INFO", 0x12),
	ACCEPT_JOIN("ACCEPT_JOIN", 0x13),
	REJECT_JOIN("REJECT_JOIN", 0x14),
	CLIENT_JOINED("CLIENT_JOINED", 0x15),
	CLIENT_EXITED("CLIENT_EXITED", 0x16),
	SERVER_EXITED("SERVER_EXITED", 0x17),
	KICK_OFF("KICK_OFF", 0x18),
	DATA_PACKET("DATA_PACKET", 0x19),

	/**
	 * Fallback for any code that is not listed.
	 */
	UNKNOWN("UNKNOWN", 0xFF);

	private int intValue;
	private String valueText;

	private ShareCircleServerMessageType(String valueText, int intValue){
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
	 * An unmatched value gives UNKNOWN instead of null; a client code such as 0x03 is one example.
	 */
	public static ShareCircleServerMessageType parseFromInt(int value){
		for (ShareCircleServerMessageType type : ShareCircleServerMessageType.values()) {
			if(type.intValue() == value){
				return type;
			}
		}
		return UNKNOWN;
	}
}
