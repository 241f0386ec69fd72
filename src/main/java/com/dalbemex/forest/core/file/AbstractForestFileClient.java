/*
 * Downloads one requested file from a server over a single NIO session and writes it through a
 * writer that subclasses supply. download starts the connector with a fresh
 * FileClientNioSessionEvents, and its callbacks drive the exchange. On open it sends a request,
 * and the server's acknowledgement goes to the listener to accept or decline. Each content chunk
 * is written and answered with a request for the next one, and the end marker closes the file,
 * reports completion and confirms receipt. The outer downloading and exceptional flags are shared
 * by every session this client starts.
 */
package com.dalbemex.forest.core.file;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.NioSessionEvents;
import com.dalbemex.forest.core.NioSocketConnector;
import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public abstract class AbstractForestFileClient implements ForestFileClient {

    private NioSocketConnector socketConnector;

    protected ClientListener clientListener;

    private boolean downloading;

    /**
     * Once an exception callback sets this, the session's close reports onFailed. Each download's
     * session sets it back to false when it opens.
     */
    private boolean exceptional;

    /**
     * Called only after the listener accepts the acknowledged file. A null result still lets the
     * accept go out, and received chunks are then counted and reported but not written.
     */
    protected abstract RandomAccessFile resolveResourceWriter(String requestedResource, CoreFileInfo responsedResource);

    protected AbstractForestFileClient() {
        this.socketConnector = new NioSocketConnector();
        this.downloading = false;
        exceptional = false;
    }

    @Override
    public void download(String remoteHost, int remotePort, String requestedResource) {
        // downloading becomes true only in onSessionOpened, so this guard rejects a call only
        // after an earlier session has opened and before it has closed.
        if (isDownloading()) {
            return;
        }
        FileClientNioSessionEvents nioSessionEvents = new FileClientNioSessionEvents(requestedResource);

        try {
            socketConnector.startAsFileClient(remoteHost, remotePort, nioSessionEvents);
        } catch (Exception e) {
            // A connect failure reports onFailed with null, because no file info has arrived yet.
            e.printStackTrace(System.err);
            if (clientListener != null) {
                clientListener.onFailed(null);
            }
        }
    }

    @Override
    public boolean isDownloading() {
        return downloading;
    }

    public void setClientListener(ClientListener clientListener) {
        this.clientListener = clientListener;
    }

    /**
     * One instance is created per download call and holds that transfer's acknowledged info,
     * writer, channel and byte count, so each download starts with empty state.
     */
    private class FileClientNioSessionEvents implements NioSessionEvents {

        private String requestedResource;
        private CoreFileInfo responsedResource;
        private RandomAccessFile fileWriter;
        private FileChannel fileChannel;
        private long receivedBytes;
        /**
         * Set once the listener has been told how the download ended: completed, terminated,
         * declined or failed while writing.
         */
        private boolean ended;

        public FileClientNioSessionEvents(String requestedResource) {
            this.requestedResource = requestedResource;
        }

        @Override
        public void onSessionOpened(NioSession session) {
            // Resetting exceptional here clears a flag left set by an exception in a previous
            // download.
            downloading = true;
            exceptional = false;
            session.sendMessage(CoreMessageType.USER_MESSAGE,
                    FileMessages.newRequestMessage(session, this.requestedResource));
        }

        @Override
        public void onSessionClosed(NioSession session) {
            // On the normal path finishReceivingFile has already called onCompleted before the
            // close, so only an exception or a close before the end is reported here.
            if (exceptional || !ended) {
                clientListener.onFailed(this.responsedResource);
            }
            // Closing the writer here covers every path, including failures where
            // finishReceivingFile never ran. On a normal finish its channel is already closed.
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace(System.err);
                }
            }
            downloading = false;
        }

        @Override
        public void onExceptionCaught(NioSession session, Throwable cause) {
            System.err.println(Thread.currentThread().getId()
                    + " Exception caught while sending file " + this.requestedResource + ": " + cause.toString());
            cause.printStackTrace(System.err);
            exceptional = true;
        }

        @Override
        public void onMessageReceived(NioSession session, CoreMessage message) {
            if (CoreMessageType.USER_MESSAGE.equals(message.getType())) {
                UserMessage userMessage = (UserMessage) message.getMessageData();
                if (FileMessages.ACK_OK == userMessage.messageType) {

                    // The server's description of the file; its length is the divisor for progress
                    // in receiveFileData.
                    responsedResource = (CoreFileInfo) userMessage.messageData;
                    boolean acceptResponsedResource = clientListener.onAcknowledged(responsedResource);
                    if (acceptResponsedResource) {
                        this.fileWriter = resolveResourceWriter(this.requestedResource, responsedResource);
                    }
                    // The answer is sent before any close, so the server learns of a decline
                    // through TRANS and ends its side as well.
                    session.sendMessage(CoreMessageType.USER_MESSAGE,
                            FileMessages.newTransMessage(session, acceptResponsedResource));
                    if (!acceptResponsedResource) {
                        ended = true;
                        session.startClosing(true);
                    }
                } else if (FileMessages.ACK_NONE == userMessage.messageType) {
                    // ACK_NONE carries a text reason, not file info.
                    responsedResource = null;
                    clientListener.onAcknowledged(responsedResource);
                    clientListener.onTerminated(responsedResource);
                    ended = true;
                    session.startClosing(true);
                } else {
                    System.out.println("Unsupported file response message" + userMessage);
                }
            }

            // Checked apart from the user-message branch, because content and the end marker
            // arrive as their own core message types.
            if (message.getType().equals(CoreMessageType.SEND_FILE_CONTENT)) {
                receiveFileData(session, this.responsedResource, message.getMessageData());
            } else if (message.getType().equals(CoreMessageType.FILE_SENDING_END)) {
                finishReceivingFile(session, this.responsedResource);
                session.startClosing(true);
            }
        }

        private void receiveFileData(NioSession session, CoreFileInfo responsedResource, Object messageData) {
            byte[] fileData = (byte[]) messageData;
            long dataLen = fileData.length;
            this.receivedBytes += dataLen;
            if (this.fileWriter == null) {
                System.out.println("Bypass writing received file data because there is no file writer");
            }
            // Percent of the announced length, e.g. 65536 of 131072 bytes gives 50. The long
            // count does not overflow past 2 GiB. A zero-length file never gets here, because the
            // server sends the end marker at once.
            int progress = (int) (this.receivedBytes * 100 / responsedResource.length);

            // transfering
            if (fileChannel == null && this.fileWriter != null) {
                // The channel is taken on the first chunk and reused, so chunks are written one
                // after another in arrival order.
                this.fileChannel = this.fileWriter.getChannel();
            }

            try {
                if (fileChannel != null) {
                    fileChannel.write(ByteBuffer.wrap(fileData));
                }
                clientListener.onTransfering(responsedResource, progress);
                // Each handled chunk is answered with KEEP_SENDING_FILE_CONTENT. The server sends
                // the next chunk only in response, so this paces the transfer.
                session.sendMessage(CoreMessageType.KEEP_SENDING_FILE_CONTENT, null);
            } catch (IOException e) {
                e.printStackTrace(System.err);
                clientListener.onFailed(responsedResource);
                // No next chunk is asked for, so the session ends here.
                ended = true;
                session.startClosing(false);
            }
        }

        private void finishReceivingFile(NioSession session, CoreFileInfo responsedResource) {
            if (fileChannel != null) {
                try {
                    // force(true) flushes content and metadata to storage before the listener is
                    // told the file is complete.
                    fileChannel.force(true);
                    fileChannel.close();
                } catch (IOException e) {
                    e.printStackTrace(System.err);
                }
            }
            clientListener.onCompleted(responsedResource);
            ended = true;
            // FILE_RECEIVED is what lets the server mark the transfer done. onMessageReceived
            // starts closing the session right after this returns.
            session.sendMessage(CoreMessageType.FILE_RECEIVED, null);
        }

    }

}
