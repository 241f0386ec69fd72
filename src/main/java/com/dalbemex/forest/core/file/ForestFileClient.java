package com.dalbemex.forest.core.file;

/**
 * Each call downloads one resource, and all outcomes are reported through ClientListener. The
 * host, port and resource name are passed straight to the connection and the request message.
 */
public interface ForestFileClient {

    /**
     * Download files to its target directory from the designated servers by the
     * URI. Whether this method can work depends completely on implementations of
     * {@code ForestFileClient} interface. For example, you can change local directory
     * for storing received files, change remote server, add file URI mapping, etc.
     *
     * @param remoteHost
     * @param remotePort
     * @param fileUri
     */
    public abstract void download(String remoteHost, int remotePort, String fileUri);

    /**
     * Checks if this {@code ForestFileClient} is triggered, no matter whether
     * the file exists in the target directory or not.
     *
     * @return
     */
    public abstract boolean isDownloading();

    /**
     * All interested clients should implement this interface to monitor
     * all the actions happening in downloading files.
     *
     */
    interface ClientListener {

        /**
         * Is interested in the file transferred from server.
         *
         * @return true, is fine and get ready for transfer.
         */
        boolean onAcknowledged(CoreFileInfo fileInfo);

        /**
         * Displays downloading progress. Listeners should update display information
         * in this method.
         *
         */
        void onTransfering(CoreFileInfo fileInfo, int progress);

        /**
         * Ends of transferring file. Do something else to finish other effeciencies
         * of the transfer or use an instance of target file for the next actions.
         *
         */
        void onCompleted(CoreFileInfo fileInfo);

        /**
         * Called after onAcknowledged when the server answers ACK_NONE because it has no such
         * file. No data follows.
         */
        void onTerminated(CoreFileInfo fileInfo);

        /**
         * Deletes transferred bytes and all temporary information if necessary when
         * there are failures raised.
         *
         */
        void onFailed(CoreFileInfo fileInfo);

    }

}
