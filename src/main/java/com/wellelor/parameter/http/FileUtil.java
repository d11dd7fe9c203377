/*
 * Tells whether a name inside a folder is an existing regular file rather than a folder.
 */
package com.wellelor.parameter.http;

import java.io.File;

public class FileUtil {

    /**
     * An empty name is no file, even though the folder itself exists.
     */
    public static boolean fileExists(String dir, String name) {
        return new File(dir, name).isFile();
    }
}
