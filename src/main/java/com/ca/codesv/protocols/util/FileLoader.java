/*
 * Opens a classpath resource through the system class loader and throws RuntimeException, not
 * IOException, when it is missing; the caller must close the stream.
 */
package com.ca.codesv.protocols.util;

import java.io.IOException;
import java.io.InputStream;

public class FileLoader {

    public static InputStream loadFileClsLoader(String file) throws IOException {
        InputStream inputStream = ClassLoader.getSystemClassLoader().getResourceAsStream(file);
        if(inputStream == null) {
            throw new RuntimeException("Specified file doesn't exist: " + file);
        }
        return inputStream;
    }
}
