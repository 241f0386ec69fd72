/*
 * Builds one outgoing packet per CoreMessage. createDataPacket fills the reused packet record,
 * then encode writes it into a fresh buffer in the layout the decoder reads, with the type and
 * length ints first. The returned buffer is flipped and ready to be written.
 */
package com.dalbemex.forest.core.message.codec;

import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageConsts;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;
import com.dalbemex.forest.core.util.MessageCodecUtil;

import java.nio.ByteBuffer;

class DefaultMessageEncoder {
	private CoreMessagePacket packet = null;
	
	public DefaultMessageEncoder() {
		this.packet = new CoreMessagePacket();
	}
	
	public ByteBuffer encode(CoreMessage message) {
		// A user payload capped at MAX_DATA_PACKET_SIZE plus its 16 header bytes fits in this
		// capacity.
		ByteBuffer out = ByteBuffer.allocate(CoreMessageConsts.MAX_SESSION_RW_BUFFER_SIZE);
		this.createDataPacket(message);
		
		out.putInt(this.packet.coreMessageType);
		out.putInt(this.packet.messageDataLength);
		if(this.packet.messageDataLength > 0){
			if(this.packet.coreMessageType == CoreMessageType.USER_MESSAGE.intValue()){
				out.putInt(this.packet.userMessageType);
				// When the length is 4, only the user type follows; the tag and the payload are
				// written only above 4.
				if(this.packet.messageDataLength > 4){
					out.putInt(this.packet.userMessageDataType);
					out.put(this.packet.data);
				}
			}else{
				out.put(this.packet.data);
			}
		}
		out.flip();
		
		return out;
	}
	
	private void createDataPacket(CoreMessage message){
		this.packet.clear();
		this.packet.coreMessageType = message.getType().intValue();
		
		if(message.getType().equals(CoreMessageType.USER_MESSAGE)){
			// If the payload is not a UserMessage, the length stays 0 and only the 8-byte header
			// is written.
			if(message.getMessageData() instanceof UserMessage){
				UserMessage userMessage = (UserMessage)message.getMessageData();
				Object data = userMessage.messageData;
				// A null payload sends only the user type with length 4, which the decoder reads
				// as a 12-byte header with no data.
				if(data == null){
					this.packet.messageDataLength = 4;
					this.packet.userMessageType = userMessage.messageType;
				}else{
					int dataType = CoreMessageConsts.DATA_TYPE_BYTE_ARRAY;
					byte[] packetData = null;
					// A byte array is sent as is with the byte-array tag; anything else is
					// serialized and tagged as an object.
					if(MessageCodecUtil.isByteArray(data)){
						packetData = (byte[])data;
					}else{
						dataType = CoreMessageConsts.DATA_TYPE_OBJECT;
						packetData = MessageCodecUtil.objectToByteArray(data, false);
					}
					// An oversized payload is replaced by an empty message of
					// UNKNOWN_USER_MESSAGE_TYPE, so the receiver still gets a packet.
					if(packetData.length > CoreMessageConsts.MAX_DATA_PACKET_SIZE){
						System.err.println(Thread.currentThread().getId() + " Data of UserMessage is dropped thus it's too large. (" 
								+ packetData.length + " bytes)");
						this.packet.messageDataLength = 4;
						this.packet.userMessageType = CoreMessageConsts.UNKNOWN_USER_MESSAGE_TYPE;
					}else{
						// The length counts the user type, the tag and the payload, so a 10-byte
						// payload gives 18.
						this.packet.messageDataLength = 4 + 4 + packetData.length;
						this.packet.userMessageType = userMessage.messageType;
						this.packet.userMessageDataType = dataType;
						this.packet.data = packetData;
					}
				}
			}
		}else if(message.getType().equals(CoreMessageType.SEND_FILE_INFO)){
			// File info is serialized behind a plain 8-byte header, and its length is only the
			// serialized size.
			byte[] packetData = MessageCodecUtil.objectToByteArray(message.getMessageData(), false);
			this.packet.userMessageType = this.packet.coreMessageType;
			this.packet.messageDataLength = packetData.length;
			this.packet.data = packetData;
		}else if(message.getType().equals(CoreMessageType.SEND_FILE_CONTENT)){
			byte[] packetData = (byte[])message.getMessageData();
			this.packet.userMessageType = this.packet.coreMessageType;
			this.packet.messageDataLength = packetData.length;
			this.packet.data = packetData;
		}
	}
}
