/*
 * Receives files over sessions accepted by a NioSocketAcceptor, one file per session, in a
 * reply-driven handshake. SEND_FILE_INFO asks the event handler for a local File, opens it and
 * answers READY_TO_RECEIVE_FILE. Each SEND_FILE_CONTENT byte array is appended and answered with
 * KEEP_SENDING_FILE_CONTENT, so the sender sends one chunk per reply. FILE_SENDING_END forces and
 * closes the file, reports it, sends FILE_RECEIVED when that succeeded, and closes the session.
 * Four maps hold per-transfer state: sessionFiles leads from a session to its CoreFileInfo, which
 * keys the other three, and onSessionClosed removes all four entries.
 */
package com.dalbemex.forest.core.helper;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.NioSessionEvents;
import com.dalbemex.forest.core.NioSocketAcceptor;
import com.dalbemex.forest.core.SocketAcceptorEvents;
import com.dalbemex.forest.core.file.CoreFileInfo;
import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class ForestFileReceiver {

	/**
	 * Its callbacks only update isRunning; transfers are driven through
	 * nioFileReceiverEventsHandler.
	 */
	private NioSocketAcceptor socketAcceptor;
	private ForestFileReceiverEvents fileReceiverEventsHandler;
	
    /**
     * Bytes written so far per transfer, used only to compute the progress percentage; starts at 0
     * when a file is accepted.
     */
    private Map<CoreFileInfo, Long> fileReceivedBytes;
    private Map<CoreFileInfo, File> fileLocalCopies;
    private Map<CoreFileInfo, RandomAccessFile> fileWritingFiles;
    /**
     * Filled only when the handler accepts a file, so content or end messages on a session without
     * an entry are ignored.
     */
    private Map<NioSession, CoreFileInfo> sessionFiles;
    /**
     * Set by the acceptor's onStarted callback, not by startReceiver, so it stays false until the
     * acceptor reports it has started.
     */
    private boolean isRunning;
    
    public ForestFileReceiver() {
    	// Field initializers run before the constructor body, so socketAcceptorHandler is already
    	// assigned when passed here.
    	socketAcceptor = new NioSocketAcceptor(socketAcceptorHandler);
    	fileReceivedBytes = new HashMap<CoreFileInfo, Long>();
    	fileLocalCopies = new HashMap<CoreFileInfo, File>();
    	fileWritingFiles = new HashMap<CoreFileInfo, RandomAccessFile>();
    	sessionFiles = new HashMap<NioSession, CoreFileInfo>();
    }
    
    public void startReceiver(int port, ForestFileReceiverEvents fileReceiverEventsHandler) {
    	// The handler must be set before the acceptor starts, because every session callback calls
    	// into it.
    	this.fileReceiverEventsHandler = fileReceiverEventsHandler;
    	
    	try {
			socketAcceptor.startAsFileReceiver(port, nioFileReceiverEventsHandler);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			this.fileReceiverEventsHandler.onReceiverStartFailed();
		}
    }
    
    public void startClosing() {
    	socketAcceptor.startClosing();
    }
    
    public boolean isRunning() {
    	return this.isRunning;
    }
	
	private SocketAcceptorEvents socketAcceptorHandler = new SocketAcceptorEvents() {
		
		@Override
		public void onStarted() {
			isRunning = true;
		}
		
		@Override
		public void onStartFailed() {
			isRunning = false;
		}
		
		@Override
		public void onStopped() {
			isRunning = false;
		}
	};
	
	private NioSessionEvents nioFileReceiverEventsHandler = new NioSessionEvents() {
		
		@Override
		public void onSessionOpened(NioSession session) {

		}
		
		@Override
		public void onSessionClosed(NioSession session) {
			// For a session that never had a file accepted this is null, and the HashMap removals
			// below do nothing.
			CoreFileInfo fileInfo = sessionFiles.get(session);
			fileLocalCopies.remove(fileInfo);
			fileReceivedBytes.remove(fileInfo);
			// A transfer that ended early leaves its file open.
			RandomAccessFile accessFile = fileWritingFiles.remove(fileInfo);
			if (accessFile != null) {
				try {
					accessFile.close();
				} catch (IOException e) {
					e.printStackTrace(System.err);
				}
			}
			sessionFiles.remove(session);
		}
		
		@Override
		public void onExceptionCaught(NioSession session, Throwable cause) {
			// fileInfo and localCopy are null if the failure came before a file was accepted, so
			// the handler must accept nulls; this does not close the session.
			CoreFileInfo fileInfo = sessionFiles.get(session);
			File localCopy = fileLocalCopies.get(fileInfo);
			fileReceiverEventsHandler.onFileReceiveFailed(fileInfo, localCopy);
		}
		
		@Override
		public void onMessageReceived(NioSession session, CoreMessage message) {
            if (message.getType().equals(CoreMessageType.SEND_FILE_INFO)) {
                beginReceivingFile(session, (CoreFileInfo) message.getMessageData());
            } else if (message.getType().equals(CoreMessageType.SEND_FILE_CONTENT)) {
                // Passes null when the session has no accepted file; receiveFileData then drops
                // the data.
                receiveFileData(session, sessionFiles.get(session), message.getMessageData());
            } else if (message.getType().equals(CoreMessageType.FILE_SENDING_END)) {
                // The session is closed next even when finishing returned early or failed.
                finishReceivingFile(session, sessionFiles.get(session));
                // 文件接收完成，关闭session
                session.startClosing(true);
            }			
		}
		
        private void beginReceivingFile(NioSession session, CoreFileInfo fileInfo) {
            // A null return refuses the file: nothing is recorded, READY_TO_RECEIVE_FILE is never
            // sent and the session ends, so the sender learns it failed.
            File localCopy = fileReceiverEventsHandler.onBeginReceivingFile(fileInfo);
            if(localCopy == null) {
                session.startClosing(true);
            } else {
                sessionFiles.put(session, fileInfo);
                fileLocalCopies.put(fileInfo, localCopy);
                // Progress for this transfer counts from zero.
                fileReceivedBytes.put(fileInfo, Long.valueOf(0));
                try {
                    // "rwd" writes every content update synchronously to the storage device. If
                    // opening fails, the failure is reported and the session ends.
                    RandomAccessFile accessFile = new RandomAccessFile(localCopy, "rwd");
                    fileWritingFiles.put(fileInfo, accessFile);
                    // READY is sent only after the file is open and mapped, so content cannot
                    // arrive before fileWritingFiles has the entry.
                    session.sendMessage(CoreMessageType.READY_TO_RECEIVE_FILE, null);
                }catch(FileNotFoundException ex) {
                    ex.printStackTrace(System.err);
                    fileReceiverEventsHandler.onFileReceiveFailed(fileInfo, localCopy);
                    session.startClosing(false);
                }
            }
        }
        
        private void receiveFileData(NioSession session, CoreFileInfo fileInfo, Object data) {
            // Data is dropped without a reply when there is no accepted file, the payload is not a
            // byte array, or the transfer state is gone.
            if (fileInfo == null || !(data instanceof byte[])) {
                return;
            }
            RandomAccessFile accessFile = fileWritingFiles.get(fileInfo);
            Long receivedBefore = fileReceivedBytes.get(fileInfo);
            if (accessFile == null || receivedBefore == null) {
                return;
            }
            byte[] fileBytes = (byte[]) data;
            long len = fileBytes.length;
            long received = receivedBefore.longValue() + len;
            fileReceivedBytes.put(fileInfo, received);
            // Percentage of the announced length, e.g. 30000 of 120000 bytes gives 25; a zero
            // announced length reports 100 instead of dividing by zero.
            int process = fileInfo.length > 0 ? (int)(received * 100 / fileInfo.length) : 100;
            
            File localCopy = fileLocalCopies.get(fileInfo);
            FileChannel channel = accessFile.getChannel();            
            try {
                // The channel writes at its current position, which starts at 0 and advances, so
                // chunks land in arrival order.
                channel.write(ByteBuffer.wrap(fileBytes));
                
                fileReceiverEventsHandler.onReceivingFile(fileInfo, localCopy, process);
                // This reply is what makes the sender read and send its next chunk; it is sent
                // only after a successful write.
                session.sendMessage(CoreMessageType.KEEP_SENDING_FILE_CONTENT, null);
            }catch (IOException ex) {
                ex.printStackTrace(System.err);
                fileReceiverEventsHandler.onFileReceiveFailed(fileInfo, localCopy);
                session.startClosing(false);
            }
        }
        
        // Returns without any callback or reply when the session has no open transfer.
        private void finishReceivingFile(NioSession session, CoreFileInfo fileInfo) {
        	if (fileInfo == null) {
        		return;
        	}
        	RandomAccessFile accessFile = fileWritingFiles.get(fileInfo);
        	if (accessFile == null) {
        		return;
        	}
        	FileChannel channel = accessFile.getChannel();
        	try {
        		// Flushes content and metadata before closing. If this throws, the failure is
        		// reported and FILE_RECEIVED is not sent.
        		channel.force(true);
        		// 关闭文件流
        		channel.close();
        	} catch (IOException e) {
        		e.printStackTrace(System.err);
        		fileReceiverEventsHandler.onFileReceiveFailed(fileInfo, fileLocalCopies.get(fileInfo));
        		return;
        	}
        	
        	File localCopy = fileLocalCopies.get(fileInfo);
        	
        	// The sender counts the transfer as successful only on FILE_RECEIVED, which follows
        	// this callback.
        	fileReceiverEventsHandler.onFileReceived(fileInfo, localCopy);
        	session.sendMessage(CoreMessageType.FILE_RECEIVED, null);
        }
	};
}
