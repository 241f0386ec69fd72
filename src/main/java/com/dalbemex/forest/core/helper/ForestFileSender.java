/*
 * Sends one file to a receiver over a NioSocketConnector session, driven by the receiver's
 * replies. sendFile opens the file and connects; when the session opens the file info goes out,
 * and each READY_TO_RECEIVE_FILE or KEEP_SENDING_FILE_CONTENT reply makes sendFileData read and
 * send the next chunk of at most MAX_DATA_PACKET_SIZE bytes. At end of file FILE_SENDING_END is
 * sent, FILE_RECEIVED marks success and the sender closes the session. onSessionClosed closes the
 * file and reports success or failure from isSendSuccess.
 */
package com.dalbemex.forest.core.helper;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.NioSessionEvents;
import com.dalbemex.forest.core.NioSocketConnector;
import com.dalbemex.forest.core.file.CoreFileInfo;
import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageConsts;
import com.dalbemex.forest.core.message.CoreMessageType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

public class ForestFileSender {

	/**
	 * One CoreFileInfo reused for every call to sendFile, whose fields are overwritten each time.
	 */
	private CoreFileInfo sendingFile;
	private ForestFileSenderEvents fileSenderEventsHandler;
	private NioSocketConnector socketConnector;

    /**
     * Kept as long, so files past 2 GiB count right.
     */
    private long sendedBytes;
    private RandomAccessFile fileReader;
    /**
     * Set only by FILE_RECEIVED; onSessionClosed reads it to choose between the success and
     * failure callbacks.
     */
    private boolean isSendSuccess;
    /**
     * Becomes true only when the session opens, not when sendFile is called, and false again on
     * close.
     */
    private boolean isSending;
    
    public ForestFileSender() {
    	sendingFile = new CoreFileInfo();
    	socketConnector = new NioSocketConnector();
    	isSendSuccess = false;
    	isSending = false;
    }
    
    public boolean isSending() {
    	return this.isSending;
    }
    
    /**
     * A missing file makes the RandomAccessFile constructor throw to the caller before any
     * callback; a failed connect closes the file and reports onFileSendFailed instead.
     */
    public void sendFile(File fileToSend, String receiverHost, int receiverPort, ForestFileSenderEvents fileSenderEventsHandler) throws Exception {
    	if (!isSending) {
	    	this.sendingFile.fileName = fileToSend.getName();
	    	this.sendingFile.pathName = fileToSend.getPath();
	    	this.fileReader = new RandomAccessFile(fileToSend, "r");
	    	this.sendingFile.length = fileToSend.length();
	    	this.fileSenderEventsHandler = fileSenderEventsHandler;
	    	
	    	try {
				socketConnector.startAsFileSender(receiverHost, receiverPort, nioFileSenderEventsHandler);
			} catch (Exception e) {
				e.printStackTrace(System.err);
				this.fileReader.close();
				this.fileSenderEventsHandler.onFileSendFailed();
			}
    	}
    }
	
	private NioSessionEvents nioFileSenderEventsHandler = new NioSessionEvents() {
		
		@Override
		public void onSessionOpened(NioSession session) {
			isSending = true;
			isSendSuccess = false;	
			sendedBytes = 0;
			// The receiver answers with READY_TO_RECEIVE_FILE or closes the session if it refuses
			// the file.
			session.sendMessage(CoreMessageType.SEND_FILE_INFO, sendingFile);
		}
		
		@Override
		public void onSessionClosed(NioSession session) {
			try {
				fileReader.close();
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
			if (isSendSuccess) {
				fileSenderEventsHandler.onFileSended();
			} else {
				fileSenderEventsHandler.onFileSendFailed();
			}
			isSending = false;
		}
		
		@Override
		public void onExceptionCaught(NioSession session, Throwable cause) {
			System.err.println(Thread.currentThread().getId() + " Exception caught while sending file " + sendingFile.fileName + ". " + cause.toString());
			cause.printStackTrace(System.err);
			isSendSuccess = false;
		}
		
		@Override
		public void onMessageReceived(NioSession session, CoreMessage message) {
            if (message.getType().equals(CoreMessageType.READY_TO_RECEIVE_FILE)) {
                sendedBytes = 0;

                this.sendFileData(session);
            } else if (message.getType().equals(CoreMessageType.KEEP_SENDING_FILE_CONTENT)) {
                this.sendFileData(session);
            } else if (message.getType().equals(CoreMessageType.FILE_RECEIVED)) {
                isSendSuccess = true;
                
                // 关闭会话
                session.startClosing(true);
            }			
		}
		
        private void sendFileData(NioSession session) {
            try{
            	FileChannel channel = fileReader.getChannel();
                ByteBuffer buffer = ByteBuffer.allocate(CoreMessageConsts.MAX_DATA_PACKET_SIZE);
                // Reads from the channel's current position, so successive replies yield
                // successive chunks; -1 marks end of file, so the reply after the last chunk
                // produces FILE_SENDING_END.
                int size = channel.read(buffer);
                if (size == -1) {
                    session.sendMessage(CoreMessageType.FILE_SENDING_END, null);
                } else if( size > 0 ) {
                    // copyOf trims the array to size, so a short final chunk carries no trailing
                    // buffer bytes.
                    session.sendMessage(CoreMessageType.SEND_FILE_CONTENT, Arrays.copyOf(buffer.array(), size));
                    sendedBytes += size;

                    // E.g. 65536 of 262144 bytes gives 25; an empty file reads -1 at once, so this
                    // division is never reached with length 0 unless the file changed after
                    // sendFile.
                    int process = (int)(sendedBytes * 100L / sendingFile.length);
                    System.out.println("send...   : " + process);
                    fileSenderEventsHandler.onFileSending(process);
                }
            } catch (IOException ex) {
                ex.printStackTrace(System.err);
                // Nothing more can be sent, so the session ends and onSessionClosed reports failure.
                session.startClosing(false);
            }
        }
	};
}
