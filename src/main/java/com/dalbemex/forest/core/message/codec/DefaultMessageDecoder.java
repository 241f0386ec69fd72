/*
 * Splits a byte stream into packets and turns each one into a CoreMessage for the callback. A
 * packet starts with two big-endian ints, the type and a length. A user message adds a user type
 * and, when the length exceeds 4, a payload tag, and the length counts both. State carries over
 * between doDecode calls: a cut header waits in headerData, and a cut payload gathers in
 * currentMsgData while remainingLength counts the bytes still owed.
 */
package com.dalbemex.forest.core.message.codec;

import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageConsts;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;
import com.dalbemex.forest.core.util.MessageCodecUtil;

import java.nio.ByteBuffer;

class DefaultMessageDecoder {
	/**
	 * Gathers a payload that spans several reads; its capacity limits how much can be gathered.
	 */
	private ByteBuffer currentMsgData = ByteBuffer.allocate(CoreMessageConsts.MAX_SESSION_RW_BUFFER_SIZE);
	/**
	 * Zero means the next bytes begin a new header; otherwise it counts the payload bytes still
	 * owed to currentPacket.
	 */
	private int remainingLength = 0;
	private CoreMessagePacket currentPacket = new CoreMessagePacket();
	// Header bytes of a packet whose header was cut off at the end of a read, at most 16.
	private ByteBuffer headerData = ByteBuffer.allocate(16);
	
	public DefaultMessageDecoder() {
	}
	
	public void doDecode(ByteBuffer inBuf, CoreMessageDecoderEvents callback) {
		if(this.headerData.position() > 0){
			// join the header bytes kept from the last read to this read
			ByteBuffer joined = ByteBuffer.allocate(this.headerData.position() + inBuf.remaining());
			this.headerData.flip();
			joined.put(this.headerData).put(inBuf).flip();
			this.headerData.clear();
			inBuf = joined;
		}
		while(inBuf.remaining() > 0){
			if(this.remainingLength == 0){
				// The header is 8 bytes, or for a user message 12 without a tag and 16 with one.
				// Absolute gets peek at it and leave the position unchanged until the whole header
				// has arrived.
				int headerLength = 8;
				if(inBuf.remaining() >= 8 && inBuf.getInt(inBuf.position()) == CoreMessageType.USER_MESSAGE.intValue()){
					// For example, a user message with length 18 has a tag and 10 payload bytes,
					// so its header is 16 bytes.
					headerLength = inBuf.getInt(inBuf.position() + 4) > 4 ? 16 : 12;
				}
				if(inBuf.remaining() < headerLength){
					// keep a cut header for the next read
					this.headerData.put(inBuf);
					break;
				}
				// read new data packet
				this.currentPacket.clear();
				this.currentPacket.coreMessageType = inBuf.getInt();
				this.currentPacket.messageDataLength = inBuf.getInt();
				
				int messageDataLen = this.currentPacket.messageDataLength;
				
				if(this.currentPacket.coreMessageType == CoreMessageType.USER_MESSAGE.intValue()){
					this.currentPacket.userMessageType = inBuf.getInt();
					messageDataLen-=4;
					
					if(this.currentPacket.messageDataLength > 4){
						this.currentPacket.userMessageDataType = inBuf.getInt();
						messageDataLen-=4;
					}
				}
				
				// A zero-length payload, such as a keep-alive, is delivered at once with no data.
				if(messageDataLen > 0){
					System.out.println(Thread.currentThread().getId() + " Message data length: " + messageDataLen + " buffer remaining: " + inBuf.remaining());
					// For example, 10 payload bytes with only 6 left in this read stores 6 and
					// sets remainingLength to 4.
					if(messageDataLen > inBuf.remaining()){
						byte[] data = new byte[inBuf.remaining()];
						inBuf.get(data);
						this.currentMsgData.clear();
						this.currentMsgData.put(data);
						
						this.remainingLength = messageDataLen - data.length;
					}else{
						this.currentPacket.data = new byte[messageDataLen];
						inBuf.get(this.currentPacket.data);
						callback.onCoreMessageDecoded(this.createCoreMessage(this.currentPacket));
					}
				}else{
					callback.onCoreMessageDecoded(this.createCoreMessage(this.currentPacket));
				}
			}else{
				// read remaining message data
				System.out.println(Thread.currentThread().getId() + " Remaining data length: " + this.remainingLength + " buffer remaining: " + inBuf.remaining());
				if(this.remainingLength > inBuf.remaining()){
					byte[] data = new byte[inBuf.remaining()];
					inBuf.get(data);
					this.currentMsgData.put(data);
					
					this.remainingLength -= data.length;
				}else{
					// Takes only the owed bytes, so a following packet in the same buffer is
					// decoded on the next pass of the loop.
					byte[] data = new byte[this.remainingLength];
					inBuf.get(data);
					this.currentMsgData.put(data);
					this.currentMsgData.flip();
					
					// The stored length still counts the 8 bytes of user type and tag, so they are
					// taken off to get the payload size.
					if(this.currentPacket.coreMessageType == CoreMessageType.USER_MESSAGE.intValue()){
						this.currentPacket.messageDataLength = this.currentPacket.messageDataLength - 8;
					}
					this.currentPacket.data = new byte[this.currentPacket.messageDataLength];
					this.currentMsgData.get(this.currentPacket.data);
					this.remainingLength = 0;
					
					callback.onCoreMessageDecoded(this.createCoreMessage(this.currentPacket));
				}
			}
		}
	}
	
	/**
	 * User messages become a UserMessage whose payload is raw bytes or a deserialized object,
	 * chosen by the tag. File info is deserialized, file content stays raw, and any other type
	 * carries no data.
	 */
	private CoreMessage createCoreMessage(CoreMessagePacket packet){
		if(packet.coreMessageType == CoreMessageType.USER_MESSAGE.intValue()){
			UserMessage userMessage = new UserMessage();
			userMessage.messageType = packet.userMessageType;
			if(packet.data != null){
				if(packet.userMessageDataType == CoreMessageConsts.DATA_TYPE_BYTE_ARRAY){
					userMessage.messageData = packet.data;
				}else if(packet.userMessageDataType == CoreMessageConsts.DATA_TYPE_OBJECT){
					userMessage.messageData = MessageCodecUtil.byteArrayToObject(packet.data, false);
				}else{
					userMessage.messageData = null;
				}
			}else{
				userMessage.messageData = null;
			}
			return new CoreMessage(CoreMessageType.USER_MESSAGE, userMessage);
		}else if(packet.coreMessageType == CoreMessageType.SEND_FILE_INFO.intValue()){
			return new CoreMessage(CoreMessageType.SEND_FILE_INFO, MessageCodecUtil.byteArrayToObject(packet.data, false));
		}else if(packet.coreMessageType == CoreMessageType.SEND_FILE_CONTENT.intValue()){
			return new CoreMessage(CoreMessageType.SEND_FILE_CONTENT, packet.data);
		}else{
			// Types not handled above, including unknown codes, become a message with no data
			// through parseFromInt.
			return new CoreMessage(CoreMessageType.parseFromInt(packet.coreMessageType), null);
		}
	}
}
