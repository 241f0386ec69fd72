package com.dalbemex.forest.core.file;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Serves only files registered with addMapping under a request key.
 */
public class DefaultForestFileServer extends AbstractForestFileServer {

    private ConcurrentMap<String, CoreFileInfo> resourceMapping;

    /* FIXME
     * Map readers of CoreFileInfo instances for sending files. Each file should have
     * a *single* RandomAccessFile instance. Get/put actions on this instance are not
     * atomic. Future enhancement is required to make them atomic instead of using
     * method synchronized.
     */
    private ConcurrentMap<CoreFileInfo, RandomAccessFile> readerMapping;

    public DefaultForestFileServer() {
        resourceMapping = new ConcurrentHashMap<String, CoreFileInfo>();
        readerMapping = new ConcurrentHashMap<CoreFileInfo, RandomAccessFile>();
    }

    @Override
    protected CoreFileInfo resolveResourceInfo(String requestedResource) {
        // Null for an unregistered key, which the server answers with ACK_NONE.
        return resourceMapping.get(requestedResource);
    }

    /**
     * Synchronized so two sessions asking for the same file do not both open it. A single open
     * reader per CoreFileInfo is cached and shared between sessions.
     */
    @Override
    protected synchronized RandomAccessFile resolveResourceReader(CoreFileInfo resourceInfo) {
        RandomAccessFile reader = (resourceInfo == null) ? null : readerMapping.get(resourceInfo);
        // A reader is closed at the end of each transfer, so a closed one is opened again.
        if (reader == null || !reader.getChannel().isOpen()) {
            if (resourceInfo != null) {
                try {
                    // FIXME concurrent reading?
                    reader = new RandomAccessFile(resourceInfo.pathName, "r");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    System.out.println("Fail to open file: " + resourceInfo.toString() + ": " + e.getMessage());
                }
                // A file that failed to open leaves no entry; the map takes no null.
                if (reader != null) {
                    readerMapping.put(resourceInfo, reader);
                }
            } else {
                System.out.println("Fail to open file because none of file info is input");
            }
        }
        return reader;
    }

    public void addMapping(String requestedResource, CoreFileInfo resourceInfo) {
        resourceMapping.put(requestedResource, resourceInfo);
    }

    /**
     * Removes the cached reader along with the mapping. The reader is not closed here.
     */
    public void removeMapping(String requestedResource) {
        CoreFileInfo resourceInfo = resourceMapping.get(requestedResource);
        if (resourceInfo != null) {
            readerMapping.remove(resourceInfo);
        }
        resourceMapping.remove(requestedResource);
    }

}
