package com.dalbemex.forest.core.file;

import java.io.Serializable;

/**
 * File metadata sent to the client in ACK_OK. It is Serializable so it can travel as message data.
 */
public class CoreFileInfo implements Serializable {

    private static final long serialVersionUID = 8848062868632412978L;

    /**
     * The name of the file without path information.
     */
    public String fileName;

    /**
     * The path to the file.
     */
    public String pathName;

    /**
     * The length of the file in bytes.
     */
    public long length;

    /**
     * Equal when name, path and length all match. fileName and pathName must be non-null, or this
     * throws.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (null == obj || !(obj instanceof CoreFileInfo)) {
            return false;
        }
        CoreFileInfo anotherInfo = (CoreFileInfo) obj;
        if (fileName.equals(anotherInfo.fileName) && pathName.equals(anotherInfo.pathName)
                && length == anotherInfo.length) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // E.g. pathName "/data" and fileName "a.txt" give "/data/a.txt".
        return pathName + "/" + fileName;
    }

}
