/*
 * Reads message files into objects through a FileStructureParser, caching each result by path, and
 * writes messages back to files. parseFile opens the payload, a sibling ".properties" file and,
 * for line-handling parsers, a global properties file from the same directory. A metadata file
 * that fails to open gives a null stream. Each path is opened from the file system when a regular
 * file exists there, and through FileLoader otherwise. Both public methods are synchronized on the
 * instance, so cache access happens under one lock.
 */
package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.exception.MessageParsingException;
import com.ca.codesv.protocols.util.FileLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses message files with a {@link FileStructureParser} and caches the parsed messages,
 * or generates files from messages.
 */
public class FileParser<T> {
    private final static Logger logger = LoggerFactory.getLogger(FileParser.class);
    private Map<String, T> messageCache = new HashMap<>();

    public synchronized T parseFile(String filePath, FileStructureParser<T> fileStructureParser) {

        // The key is the path string as given, and the parser is not part of it. A cached message
        // is returned even when a different parser is passed. The same file reached by another
        // path string is parsed again.
        if (messageCache.containsKey(filePath)) {
            return messageCache.get(filePath);
        }

        try {
            InputStream payloadStream = openSourceStream(filePath);
            InputStream metadataStream = openMetadataStream(filePath);

            // Parsers of other kinds get a null global stream.
            String globalPropertiesPath = null;
            if (fileStructureParser instanceof AbstractLineHandlingParser) {
                globalPropertiesPath = getGlobalPropertyFileFor(filePath,
                        ((AbstractLineHandlingParser) fileStructureParser).getGlobalMetadataFileName());
            }
            // The global path also goes through getPropertyPathFor. Since its name already ends in
            // "properties", "dir/meta-req.properties" stays unchanged.
            InputStream globalMetadataStream = openMetadataStream(globalPropertiesPath);
            T message = fileStructureParser.parseMessage(payloadStream, metadataStream, globalMetadataStream);

            // Only successful parses are cached, so a failing file is read again on every call.
            messageCache.put(filePath, message);
            return message;
        } catch (IOException e) {
            logger.error("Failed to read file " + filePath, e);
            throw new MessageParsingException("Failed to read file " + filePath, e);
        } catch (MessageParsingException e) {
            logger.error("Unable to parse message from file " + filePath, e);
            throw e;
        }
    }

    private InputStream openMetadataStream(String filePath) {
        InputStream metadataStream = null;
        if (filePath != null) {
            String propertiesPath = getPropertyPathFor(filePath);
            try {
                // Any failure is logged at debug level only and leaves the stream null. Metadata
                // files are therefore optional.
                metadataStream = openSourceStream(propertiesPath);
            } catch (Exception e) {
                logger.debug("Failed to load properties from file " + propertiesPath + ".", e);
            }
        }
        return metadataStream;
    }

    private InputStream openSourceStream(String filePath) throws IOException {
        logger.debug("Opening stream from file " + filePath);
        File parsedFile = new File(filePath);
        if (parsedFile.exists() && parsedFile.isFile()) {
            return new FileInputStream(filePath);
        } else {
            return FileLoader.loadFileClsLoader(filePath);
        }
    }

    public synchronized void generateFile(String filePath, T message, FileStructureParser<T> fileStructureParser, String charset) {
        File file = new File(filePath);
        ByteBuffer fileContent = fileStructureParser.generateFileData(message, charset);
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            // array() returns the whole backing array whatever the buffer's position or limit.
            output.write(fileContent.array());
        } catch (Exception e) {
            logger.error("Error during saving file.", e);
            // Any failure while opening or writing is wrapped in MessageParsingException. A
            // failure while closing is only logged.
            throw new MessageParsingException("Error during saving file " + filePath, e);
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                logger.error("Error during closing output stream.", e);
            }
        }
    }

    protected String getPropertyPathFor(String path) {
        // Example: "msg/a.txt" gives "msg/a.properties". Only the extension at the end is
        // replaced, so "json/a.json" gives "json/a.properties". A file name without a dot, as in
        // "msg/a", gets ".properties" appended.
        if (!new File(path).getName().contains(".")) {
            return path + ".properties";
        }
        // The suffix is the text after the last dot; dropping its length from the path keeps the
        // dot before "properties".
        String suffix = path.substring(path.lastIndexOf(".") + 1, path.length());
        return path.substring(0, path.length() - suffix.length()) + "properties";
    }

    protected String getGlobalPropertyFileFor(String path, String globalMetadataFileName) {
        // Example: "dir/a.txt" with "meta-rsp.properties" gives "dir/meta-rsp.properties". With no
        // File.separator in the path, lastIndexOf is -1, so only the name is returned.
        return new StringBuilder(path.substring(0, path.lastIndexOf(File.separator) + 1)).append(globalMetadataFileName).toString();
    }
}
