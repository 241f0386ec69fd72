/*
 * Serves files over NIO sessions. The acceptor's lifecycle events update the running flag and the
 * lifecycle listener, and one shared session handler runs the per-session protocol. A session's
 * state object is created on open, filled when a request resolves to file info and a reader from
 * the subclass, and removed on close. After the client accepts, the file is sent in chunks of up
 * to 32 KiB, one per client request, and then an end marker. The client's receipt confirmation
 * marks the transfer successful, and a close without it reports a failure.
 */
package com.dalbemex.forest.core.file;

import com.dalbemex.forest.core.NioSession;
import com.dalbemex.forest.core.NioSessionEvents;
import com.dalbemex.forest.core.NioSocketAcceptor;
import com.dalbemex.forest.core.SocketAcceptorEvents;
import com.dalbemex.forest.core.message.CoreMessage;
import com.dalbemex.forest.core.message.CoreMessageType;
import com.dalbemex.forest.core.message.UserMessage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractForestFileServer implements ForestFileServer {

    public static final int DEFAULT_PORT = 9101;

    /**
     * Chunk size in bytes (32768). A 100000-byte file goes out as three full chunks and one of
     * 1696 bytes, then the end marker.
     */
    public static final long FRAME_FILE_DATA_TRANS = 32 * 1024;

    protected int port = DEFAULT_PORT;

    protected NioSocketAcceptor socketAcceptor;

    protected LifecycleListener lifecycleListener;

    protected ServerListener serverListener;

    /**
     * Written only from the acceptor callbacks below, so it reflects what the acceptor reported,
     * not whether start was merely called.
     */
    protected boolean running;

    private SocketAcceptorEvents socketAcceptorHandler = new SocketAcceptorEvents() {

        @Override
        public void onStarted() {
            if (lifecycleListener != null) {
                lifecycleListener.onStarted();
            }
            running = true;
        }

        @Override
        public void onStartFailed() {
            if (lifecycleListener != null) {
                lifecycleListener.onStartFailed();
            }
            running = false;
        }

        @Override
        public void onStopped() {
            if (lifecycleListener != null) {
                lifecycleListener.onStopped();
            }
            running = false;
        }

    };

    /**
     * Transform file resource requested to {@link CoreFileInfo}. All mapping information
     * can be gotten from it.
     *
     * @param requestedResource
     * @return
     */
    protected abstract CoreFileInfo resolveResourceInfo(String requestedResource);

    /**
     * This should be thread safe when open the same file for multiple
     * request sessions.
     *
     * @param resourceInfo
     * @return
     */
    protected abstract RandomAccessFile resolveResourceReader(CoreFileInfo resourceInfo);

    protected AbstractForestFileServer() {
        socketAcceptor = new NioSocketAcceptor(socketAcceptorHandler);
    }

    @Override
    public void start() {
        try {
            // The acceptor reports success or failure through socketAcceptorHandler. The catch
            // handles only exceptions thrown while starting.
            socketAcceptor.startAsFileServer(port, serverNioSessionEventsHandler);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            if (lifecycleListener != null) {
                lifecycleListener.onStartFailed();
            }
        }
    }

    @Override
    public void stop() {
        // running is cleared only when the acceptor's onStopped fires, not by this call.
        socketAcceptor.startClosing();
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }

    public void setLifecycleListener(LifecycleListener lifecycleListener) {
        this.lifecycleListener = lifecycleListener;
    }

    public LifecycleListener getLifecycleListener() {
        return this.lifecycleListener;
    }

    public ServerListener getServerListener() {
        return serverListener;
    }

    public void setServerListener(ServerListener serverListener) {
        this.serverListener = serverListener;
    }

    /**
     * A single handler serves all sessions, so per-session data lives in stateMap keyed by session
     * rather than in fields.
     */
    private NioSessionEvents serverNioSessionEventsHandler = new NioSessionEvents() {

        private Map<NioSession, FileTransferSessionState> stateMap =
                new HashMap<NioSession, FileTransferSessionState>();

        @Override
        public void onSessionOpened(NioSession session) {
            System.out.println("File Server accepted a file request");
            createSessionState(session);
        }

        @Override
        public void onSessionClosed(NioSession session) {
            FileTransferSessionState state = getSessionState(session);
            CoreFileInfo fileInfo = (state == null) ? null : state.fileInfo;
            RandomAccessFile fileReader = (state == null) ? null : state.fileReader;
            boolean transfered = (state == null) ? null : state.transfered;
            System.out.println("File Server finished a file transfer session");
            // A close without a prior FILE_RECEIVED counts as failed here. That includes a missing
            // file, a client decline (which already got onTerminated) and a dropped connection.
            if (!transfered) {
                serverListener.onFailed(fileInfo, fileReader);
            }
            // channelOpen is set once transferFileData has taken the channel and cleared after the
            // end-of-file close, so this closes the channel and reader only for a transfer cut
            // short.
            if (state.channelOpen) {
                try {
                    state.fileChannel.force(true);
                    state.fileChannel.close();
                    fileReader.close();
                    state.channelOpen = false;
                } catch (IOException e) {
                    e.printStackTrace(System.err);
                }
            }
            // Removed last so the checks above can still read the state.
            removeSessionState(session);
        }

        @Override
        public void onExceptionCaught(NioSession session, Throwable cause) {
            FileTransferSessionState state = getSessionState(session);
            CoreFileInfo fileInfo = (state == null) ? null : state.fileInfo;
            RandomAccessFile fileReader = (state == null) ? null : state.fileReader;
            System.out.println("File Server got an exception in a file transfer session");
            if (fileInfo == null) {
                System.out.println("File Server fail to process a file request");
            } else {
                System.out.println("File Server fail to process a file request: " + fileInfo.toString());
            }
            // This callback only reports; it does not close the session or release the reader.
            serverListener.onFailed(fileInfo, fileReader);
        }

        @Override
        public void onMessageReceived(NioSession session, CoreMessage message) {
            FileTransferSessionState state = getSessionState(session);

            if (message.getType().equals(CoreMessageType.USER_MESSAGE)) {
                UserMessage userMessage = (UserMessage) message.getMessageData();
                if (FileMessages.REQ == userMessage.messageType) {
                    String requestedResource = (String) userMessage.messageData;
                    System.out.println("A file " + requestedResource + " is being requested");
                    UserMessage respMessage = null;
                    // resolveResourceReader receives the info even when it is null, so subclasses
                    // must accept a null argument.
                    CoreFileInfo fileInfo = resolveResourceInfo(requestedResource);
                    RandomAccessFile fileReader = resolveResourceReader(fileInfo);
                    state.fileInfo = fileInfo;
                    state.fileReader = fileReader;

                    // A missing file gets ACK_NONE with a text reason, and the session closes.
                    // onSessionClosed then reports onFailed, because transfered stays false.
                    if (fileInfo == null || fileReader == null) {
                        respMessage = FileMessages.newAckNoneMessage(session,
                                "None of the requested file");
                        session.sendMessage(CoreMessageType.USER_MESSAGE, respMessage);
                        session.startClosing(true);
                    } else {
                        respMessage = FileMessages.newAckOkMessage(session, fileInfo);
                        session.sendMessage(CoreMessageType.USER_MESSAGE, respMessage);
                    }
                } else if (FileMessages.TRANS == userMessage.messageType) {
                    // The client's accept flag. False notifies the listener and ends the session,
                    // and no data is sent.
                    boolean confirmation = (boolean) userMessage.messageData;
                    if (confirmation) {
                        // Sends the first chunk. Later chunks wait for KEEP_SENDING_FILE_CONTENT
                        // from the client.
                        transferFileData(session);
                    } else {
                        serverListener.onTerminated(state.fileInfo);
                        session.startClosing(true);
                    }
                } else {
                    System.out.println("File Server doesn't support this message type");
                }
            } else if (message.getType().equals(CoreMessageType.KEEP_SENDING_FILE_CONTENT)) {
                transferFileData(session);
            } else if (message.getType().equals(CoreMessageType.FILE_RECEIVED)) {
                // Set before closing so onSessionClosed does not report this session as failed.
                state.transfered = true;
                session.startClosing(true);
                serverListener.onCompleted(state.fileInfo, state.fileReader);
            }
        }

        // Sends at most one chunk per call. The reader's channel is taken on the first call and
        // kept in the state, and each read continues from where the last one stopped. For a
        // 100000-byte file, progress goes 32, 65, 98, 100 over four chunks, and then a read of -1
        // sends the end marker.
        private void transferFileData(NioSession session) {
            FileTransferSessionState state = getSessionState(session);
            CoreFileInfo fileInfo = (state == null) ? null : state.fileInfo;
            RandomAccessFile fileReader = (state == null) ? null : state.fileReader;
            FileChannel channel = (state == null) ? null : state.fileChannel;

            try {
                if (channel == null) {
                    state.fileChannel = fileReader.getChannel();
                    state.channelOpen = true;
                    channel = state.fileChannel;
                }
                // A fresh buffer on each call. Only readOut bytes are copied out, so a short last
                // read sends no padding.
                ByteBuffer buffer = ByteBuffer.allocate((int) FRAME_FILE_DATA_TRANS);
                int readOut = channel.read(buffer);
                if (readOut == -1) { // should comfirm again if we are at the end of the file
                    if (channel != null) {
                        try {
                            channel.force(true);
                            channel.close();
                            fileReader.close();
                            // Clearing the flag keeps onSessionClosed from closing the channel and
                            // reader a second time.
                            state.channelOpen = false;
                        } catch (IOException e) {
                            e.printStackTrace(System.err);
                            serverListener.onFailed(fileInfo, fileReader);
                        }
                    }
                    // Sent even if closing failed, so the client still finishes; that failure was
                    // already reported above.
                    session.sendMessage(CoreMessageType.FILE_SENDING_END, null);
                } else if (readOut > 0) {
                    session.sendMessage(CoreMessageType.SEND_FILE_CONTENT, Arrays.copyOf(buffer.array(), readOut));
                    state.transferedBytes += readOut;
                    // A zero-length file never reaches this division, because its first read
                    // returns -1.
                    int progress = (int) (state.transferedBytes * 100 / fileInfo.length);
                    System.out.println("send...   : " + progress);
                    serverListener.onTransfering(fileInfo, fileReader, progress);
                }
            } catch (IOException e) {
                e.printStackTrace(System.err);
                serverListener.onFailed(fileInfo, fileReader);
            }
        }

        private FileTransferSessionState createSessionState(NioSession sessionId) {
            FileTransferSessionState state = new FileTransferSessionState();
            return stateMap.put(sessionId, state);
        }

        private FileTransferSessionState getSessionState(NioSession sessionId) {
            return stateMap.get(sessionId);
        }

        private void removeSessionState(NioSession sessionId) {
            stateMap.remove(sessionId);
        }

    };

    /**
     * Per-session transfer record whose public fields the session handler reads and changes
     * directly.
     */
    private static class FileTransferSessionState {

        public FileTransferSessionState() {
            fileInfo = null;
            fileReader = null;
            fileChannel = null;
            channelOpen = false;
            transferedBytes = 0;
            transfered = false;
        }

        public CoreFileInfo fileInfo;

        public RandomAccessFile fileReader;

        public FileChannel fileChannel;

        public boolean channelOpen;

        public long transferedBytes;

        public boolean transfered;

    }

}
