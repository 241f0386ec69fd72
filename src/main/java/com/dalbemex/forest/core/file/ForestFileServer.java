package com.dalbemex.forest.core.file;

import java.io.RandomAccessFile;

/**
 * Serves files over sessions. Lifecycle changes go to LifecycleListener, and per-transfer events
 * go to ServerListener.
 */
public interface ForestFileServer {

    /**
     * Begins listening to specified port and start the server. Implementations
     * need to define specific behaviours after server is started successfully, or
     * it failed to start. Both actions should be reported through an implementation
     * of {@code LifecycleListener}.
     *
     */
    public abstract void start();

    /**
     * Stops the server. Implementations need to define specific behaviours after
     * server is stopped successfully. The action should be reported through an
     * implementation of {@code LifecycleListener}.
     */
    public abstract void stop();

    /**
     * Checks if this server is running.
     *
     * @return true, if the server is running, false in the contrary.
     */
    public abstract boolean isRunning();

    interface LifecycleListener {

        /**
         * Called when the acceptor reports a failed start, or when start() itself throws.
         */
        void onStartFailed();

        /**
         * Action to do when the server is started successfully. The implementation is
         * required to do actions for displaying notification information that the
         * server is running.
         */
        void onStarted();

        /**
         * Called once the acceptor has stopped. After this, isRunning returns false.
         */
        void onStopped();

    }

    /**
     * All interested server side should monitor actions that are undergoing
     * when there is a file being transferred on this server.
     *
     */
    interface ServerListener {

        /**
         * Displays transfering information such as percentage of transferred part, actual
         * size of file and transferred bytes, etc. It can be used for creating listeners
         * to implement some special functions.
         *
         * @param fileInfo
         * @param fileReader
         */
        public void onTransfering(CoreFileInfo fileInfo, RandomAccessFile fileReader, int percentage);

        /**
         * Ends transferring file. Listeners need to implement actions to do something to
         * finish other effeciencies of the transfer or use an instance of target file for
         * the next actions.
         *
         */
        public void onCompleted(CoreFileInfo fileInfo, RandomAccessFile fileReader);

        /**
         * Called when the client declines the file in its TRANS reply. No file data is sent for
         * that request.
         */
        public void onTerminated(CoreFileInfo fileInfo);

        /**
         * Deletes transferred bytes and all temporary information if necessary when
         * there are failures raised.
         */
        public void onFailed(CoreFileInfo fileInfo, RandomAccessFile fileReader);

    }

}
