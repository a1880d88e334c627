/*
 * Writes a request body and its response bodies to numbered text files under the folder named by
 * the codesv.export system property. The constructor checks the folder, creating it if needed, and
 * writes the request file at once. Each later saveResponse call writes the next response file
 * under the same prefix. A static counter keyed by operation name numbers requests across
 * instances, while responses are numbered per instance. When the property is unset or the folder
 * cannot be created, nothing is written.
 */
package com.ca.codesv.protocols.transaction.bundler;

import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With this class can be done export of request/response pairs to file. It can be activated by setting property
 * on which folder it will export rr pairs. Property is "codesv.export" and it represents the path to some folder,
 * if it does not exists, then exporter will try to create it.
 */
public class RrPairsExporter {

    private static Logger logger = LoggerFactory.getLogger(RrPairsExporter.class);

    private static final String SEPARATOR = "-";

    private static final String REQUEST = "req";

    private static final String RESPONSE = "rsp";

    private static final String FILE_EXTENSION = ".txt";

    /**
     * Read per instance at construction; null turns off all export.
     */
    private String rootFolder = System.getProperty("codesv.export");

    /**
     * Shared by all exporters in the JVM and never cleared, so numbering continues for the life of
     * the process.
     */
    private static final Map<String, Integer> requestMap = new ConcurrentHashMap<String, Integer>();

    private String filePrefix;

    private RawRequest request;

    private int responseCounter = 0;

    public RrPairsExporter(RawRequest rawRequest) {
        this.request = rawRequest;
        if (isActive()) {
            // The separator is appended only after the check, so file names can be concatenated
            // straight onto rootFolder.
            this.rootFolder = rootFolder.concat(File.separator);
            filePrefix = generateRequestFilePrefix(rawRequest);
            saveRequest();
        }
    }

    private void saveRequest() {
        StringBuffer requestFilePath = new StringBuffer();
        requestFilePath.append(rootFolder).append(filePrefix).append(REQUEST).append(FILE_EXTENSION);
        logger.debug("Trying to generate request file: {}", requestFilePath.toString());
        createFile(requestFilePath.toString(), this.request.getRawBody().getBody());
    }


    public void saveResponse(RawResponse rawResponse) {
        // Example: the first response for a getUser request numbered 0 is written as
        // getUser-0-rsp0.txt, and the next as getUser-0-rsp1.txt.
        if (isActive()) {
            StringBuffer responseFilePath = new StringBuffer();
            responseFilePath.append(rootFolder).append(filePrefix).append(RESPONSE).append(responseCounter).append(
                    FILE_EXTENSION);
            logger.debug("Trying to generate response file: {}", responseFilePath.toString());
            createFile(responseFilePath.toString(), rawResponse.getRawBody().getBody());
            responseCounter++;
        }
    }

    private boolean isActive() {
        if (rootFolder == null) {
            return false;
        } else {
            return isValidPath(rootFolder);
        }
    }

    private boolean isValidPath(String exportPath) {
        File file = new File(exportPath);
        if (!file.exists()) {
            logger.debug("Given folder on path: {} does not exists. Trying to create it.", exportPath);
            // mkdirs also creates missing parent folders; if it fails, this check reports export
            // as inactive.
            if (!file.mkdirs()) {
                logger.error("Cannot create a folder for export on given path: {}.", exportPath);
                return false;
            }
        }
        return true;
    }

    private String generateRequestFilePrefix(RawRequest rawRequest) {
        StringBuffer buffer = new StringBuffer();
        // Example: operation getUser gives the key getUser-. The first such request gets 0 and the
        // prefix getUser-0-, so its file is getUser-0-req.txt, and the next getUser request gets
        // 1.
        String operationPrefix = new StringBuffer().append(rawRequest.getOperationName()).append(SEPARATOR).toString();
        Integer operationNumber = getRequestNumber(operationPrefix);
        buffer.append(operationPrefix).append(operationNumber).append(SEPARATOR);
        return buffer.toString();
    }

    /**
     * Synchronized so the get-then-put runs as one step; the concurrent map alone would not stop
     * two threads from reading the same number.
     */
    private static synchronized Integer getRequestNumber(String fileNamePrefix) {
        Integer number = requestMap.get(fileNamePrefix);
        if (number == null) {
            requestMap.put(fileNamePrefix, 0);
            return 0;
        } else {
            requestMap.put(fileNamePrefix, ++number);
            return number;
        }
    }

    private void createFile(String filePath, byte[] body){

        File file = new File(filePath);
        FileOutputStream output = null;
        try {
            // FileOutputStream truncates an existing file, so a rerun that produces the same
            // numbers overwrites earlier files; write errors are logged, not thrown.
            output = new FileOutputStream(file);
            output.write(body);
        } catch (Exception e) {
           logger.error("Error during saving file.", e);
        }finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
               logger.error("Error during closing output stream.", e);
            }
        }
    }

}
