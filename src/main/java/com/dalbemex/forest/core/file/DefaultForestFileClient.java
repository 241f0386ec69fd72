/*
 * Saves a download in a configured root directory, under the last path segment of the file name
 * the server reported.
 */
package com.dalbemex.forest.core.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class DefaultForestFileClient extends AbstractForestFileClient {

    private String rootPath;

    @Override
    protected RandomAccessFile resolveResourceWriter(String requestedResource, CoreFileInfo responsedResource) {
        String fileName = baseName(responsedResource.fileName);
        if (fileName == null) {
            System.err.println("Invalid file name: " + responsedResource.fileName);
            return null;
        }
        String fullPath = rootPath + File.separatorChar + fileName;
        RandomAccessFile fileWriter = null;
        try {
            // Mode rw creates the file if it is absent. An open failure returns null, and the
            // client then skips writing.
            fileWriter = new RandomAccessFile(fullPath, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace(System.err);
        }
        return fileWriter;
    }

    private static String baseName(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Keeps only the text after the last '/' or '\', so a/b\c.txt gives c.txt. An empty
        // result, ".", "..", or a name containing a NUL character gives null, and no writer is
        // created.
        int cut = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        String name = fileName.substring(cut + 1);
        if (name.isEmpty() || ".".equals(name) || "..".equals(name) || name.indexOf('\0') >= 0) {
            return null;
        }
        return name;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

}
