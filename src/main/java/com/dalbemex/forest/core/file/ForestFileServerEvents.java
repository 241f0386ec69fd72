package com.dalbemex.forest.core.file;

import java.io.File;

/**
 * Sender-side callbacks that identify a file by both its CoreFileInfo and its File. They are
 * separate from ServerListener, which is the listener AbstractForestFileServer reports through.
 * Progress is given as a percentage of the whole file.
 */
public interface ForestFileServerEvents {

    /**
     * Directly tells server not to transfer a file that is stored at <tt>file</tt>
     * with {@link CoreFileInfo} information of <tt>fileInfo</tt>. This method is
     * usually used together with {@link File#exists()} to prevent from transfering
     * non-existent files. It is server's <i>sender</i>'s responsibility to find
     * reasons for terminating file transfer.
     *
     * <h1>Parameters</h1>
     * @param fileInfo
     * @param file
     */
    void beforeSending(CoreFileInfo fileInfo, File file);

    /**
     * Displays amount of transfered bytes of a file that is being sent. This method
     * doesn't not have a return value because it is informational. It can carry more
     * monitoring functionalities including displaying amount of transferred bytes,
     * recording last position of transfered file via user implementation and etc.
     *
     * <h1>Parameters</h1>
     * <p>
     * To avoid confusing the actual file length and corresponding {@link CoreFileInfo}
     * of a file to be transferred, <tt>handler</tt> doesn't use {@link CoreFileInfo}
     * but {@link File} to identify the file that should be terminated from being
     * transferred. <tt>handler</tt> shouldn't implement any other functionalities rather
     * than back-up, termination of a file transfer and etc.
     * </p>
     * <h1>Parameters</h1>
     * @param fileInfo
     * @param progress 1-100 indicates a percentage of the current transfered part of the
     *            whole file
     * @param file
     */
    void onSending(CoreFileInfo fileInfo, File file, int progress);

    /**
     * Confirms file transfer is done or a simple cleanning work of <tt>file</tt>.
     * <h1>Paramters</h1>
     * @param fileInfo
     * @param file <tt>fileInfo</tt> is the information about a file which is corresponding
     *            with <tt>file<</tt>
     */
    void afterSending(CoreFileInfo fileInfo, File file);

    /**
     * Handle exceptions in file transferring.
     * <h1>Parameters</h1>
     * @param fileInfo is the information about a file which is corresponding to <tt>file</tt>
     * @param file is the handler for handling correct FILE TRANSFER session
     */
    void onFailed(CoreFileInfo fileInfo, File file);

}
