package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.exception.MessageParsingException;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns an HTTP-style message file into a message object, and a message back into file bytes.
 * parseMessage reads header lines through HttpRawMessageWrapper. It gives the first line to the
 * subclass's parseFirstLine and the later lines to handleLine, which fill the shared metadata
 * multimap. Remaining bytes go into bodyBuffer, the per-message and global properties are added,
 * and then assembleMessage builds the result. generateFileData goes the other way through the
 * first-line, metadata and payload hooks. parseMessage never clears these fields, so a second call
 * on one instance adds to the first call's data.
 */
public abstract class AbstractLineHandlingParser<T> implements FileStructureParser<T> {
    private final static Logger logger = LoggerFactory.getLogger(HttpResponseParser.class);
    protected ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
    protected ListMultimap<String, String> metadata = ArrayListMultimap.create();

    /**
     * Set by handleLine on an empty line or on a line that looks like body. It ends the header
     * loop in parseMessage.
     */
    private boolean headerAlreadyParsed = false;
    /**
     * Once true, empty lines are written to the body instead of skipped.
     */
    private boolean bodyBeingParsed = false;
    /**
     * isContinuationOfEntry reads this to check whether the previous line ended with a comma.
     */
    private String previousLine = null;
    /**
     * The key that continuation lines are added to.
     */
    private String lastAddedMetadata = null;

    protected abstract void parseFirstLine(String lineContent);

    protected abstract String generateFirstLine(T message);

    protected abstract T assembleMessage();

    public abstract String getGlobalMetadataFileName();


    @Override
    public T parseMessage(InputStream payloadStream, InputStream metadataStream, InputStream globalMetadataStream) throws MessageParsingException {
        BufferedInputStream bufferedStream = null;
        try {
            bufferedStream = new BufferedInputStream(payloadStream);
            HttpRawMessageWrapper messageWrapper = new HttpRawMessageWrapper(bufferedStream);
            int lineNumber = 0;
            // The loop also stops when nextHeaderLine returns null, which happens at the first
            // empty line or at the end of the stream.
            while (!headerAlreadyParsed) {
                String lineContent = messageWrapper.nextHeaderLine();
                if (lineContent == null) {
                    break;
                }

                if (lineNumber == 0) {
                    parseFirstLine(lineContent);
                } else {
                    handleLine(lineContent);
                }
                lineNumber++;
            }
            // Every byte left after the header is added. A line taken as body inside the loop has
            // already been written to bodyBuffer with line.separator, so it comes before these
            // bytes.
            bodyBuffer.write(messageWrapper.readContent());
            // The per-message file loads before the global one, and both use put. A key present in
            // both therefore keeps both values, the message's value first and after any header
            // values.
            loadProperties(metadataStream);
            loadProperties(globalMetadataStream);
            return assembleMessage();
        } catch (IOException e) {
            throw new MessageParsingException("Attempted to parse Request / Response stream, but there was an error reading it.", e);
        } catch (NullPointerException e) {
            throw new MessageParsingException("Attempted to parse Request / Response stream, but there was an error reading it.", e);
        } finally {
            IOUtils.closeQuietly(bufferedStream);
            IOUtils.closeQuietly(metadataStream);
            IOUtils.closeQuietly(globalMetadataStream);
        }
    }

    /**
     * Writes the first line, one "name: value" line per metadata value (the entries shown in the
     * first line left out), an empty line and the body bytes unchanged. Values holding two or more
     * commas, or ending with one, are split again when the file is parsed.
     *
     * @param charset charset of the first line and header text, ASCII when null
     */
    @Override
    public ByteBuffer generateFileData(T message, String charset) {
        StringBuffer headerText = new StringBuffer();
        headerText.append(generateFirstLine(message));
        headerText.append(NEW_LINE);
        for (Map.Entry<String, String> entry : getMetadata(message).entries()) {
            if (!isFirstLineEntry(entry.getKey())) {
                headerText.append(entry.getKey()).append(": ");
                // A null value is written as "name: ". Parsed back, this gives an empty string
                // rather than null.
                headerText.append(entry.getValue() == null ? "" : entry.getValue()).append(NEW_LINE);
            }
        }
        headerText.append(NEW_LINE);

        // An unknown charset name makes Charset.forName throw before anything is written.
        Charset headerCharset = charset == null ? HttpRawMessageWrapper.HEADER_CHARSET : Charset.forName(charset);
        byte[] head = headerText.toString().getBytes(headerCharset);
        byte[] payload = getPayload(message);
        int payloadLength = payload == null ? 0 : payload.length;
        // FileParser writes the whole backing array, so the buffer is sized exactly.
        ByteBuffer data = ByteBuffer.allocate(head.length + payloadLength);
        data.put(head);
        if (payload != null) {
            data.put(payload);
        }
        // Flipping sets the limit to the bytes written and the position to zero, so readers see
        // only the message.
        data.flip();
        return data;
    }

    /**
     * @return the metadata of the message, first-line entries included
     */
    protected abstract ListMultimap<String, String> getMetadata(T message);

    /**
     * @return the body bytes of the message, may be null
     */
    protected abstract byte[] getPayload(T message);

    /**
     * @return true for a metadata name that {@link #generateFirstLine} writes
     */
    protected abstract boolean isFirstLineEntry(String metaName);

    private void loadProperties(InputStream metadataStream) throws IOException {
        if (metadataStream != null) {
            propertiesToMeta(metadataStream);
            logger.info("Metadata loaded and parsed from properties.");
        }
    }

    private void propertiesToMeta(InputStream metadataStream) throws IOException {
        Properties properties = new Properties();
        try {
            properties.load(metadataStream);

            // Every property is added to what the header lines produced. No existing value is
            // replaced.
            for (String property : properties.stringPropertyNames()) {
                metadata.put(property, properties.getProperty(property));
            }
        } finally {
            IOUtils.closeQuietly(metadataStream);
        }
    }

    private void handleLine(String lineContent) throws IOException {
        if (!headerAlreadyParsed) {
            if (isNotEmpty(lineContent)) {
                // A line with a colon still counts as body when it starts with "<" or "{".
                // Example: {"a":1} ends the header.
                if (isNewEntryLine(lineContent) && !isBodyLine(lineContent)) {
                    parseHeaderEntry(lineContent);
                } else if (isContinuationOfEntry(lineContent)) {
                    addToLastHeader(lineContent);
                } else if (isBodyLine(lineContent)) {
                    // The line is stored with the platform line separator, not the bytes that
                    // ended it in the file.
                    bodyBuffer.write((lineContent + System.getProperty("line.separator")).getBytes(HttpRawMessageWrapper.HEADER_CHARSET));
                    headerAlreadyParsed = true;
                } else {
                    logger.warn("Processed line was not evaluated as new header, continuation line nor body line - " + lineContent);
                }
            } else {
                headerAlreadyParsed = true;
            }
        } else {
            if (!isNotEmpty(lineContent) && !bodyBeingParsed) {
                return;
            } else {
                bodyBeingParsed = true;
            }
            bodyBuffer.write((lineContent + System.getProperty("line.separator")).getBytes(HttpRawMessageWrapper.HEADER_CHARSET));
        }

        previousLine = lineContent;
    }

    private void addToLastHeader(String lineContent) {
        String[] split = lineContent.split(",");
        for (String value : split) {
            metadata.get(lastAddedMetadata).add(value.trim());
        }
    }

    /**
     * Example: after "Accept: text/html," the line "application/xml;q=0.9" is added to Accept. A
     * colon-free line such as "gzip" has no "/", ";" or "=", so isBodyLine then treats it as body.
     */
    private boolean isContinuationOfEntry(String lineContent) {
        return !lineContent.contains(":") && previousLine != null && previousLine.endsWith(",") &&
                (lineContent.contains("/") || lineContent.contains(";") || lineContent.contains("="));
    }

    private void parseHeaderEntry(String lineContent) {
        int keyEndIndex = lineContent.indexOf(":");
        if (keyEndIndex != -1) {
            String metaName = lineContent.substring(0, keyEndIndex).trim();
            String valueString = lineContent.substring(keyEndIndex + 1, lineContent.length());

            // The value is split only when the line ends with a comma or holds two or more commas.
            // "Cache-Control: no-cache, max-age=0" stays one value, while "Accept: a, b, c" gives
            // three.
            if (lineContent.endsWith(",") || lineContent.indexOf(",") != lineContent.lastIndexOf(",")) {
                String[] values = valueString.split(",");

                for (String value : values) {
                    metadata.put(metaName, value.trim());
                }
            } else {
                metadata.put(metaName, valueString.trim());
            }
            lastAddedMetadata = lineContent.substring(0, keyEndIndex).trim();
        } else {
            metadata.put(lineContent, null);
            if (logger.isDebugEnabled()) {
                logger.debug("Response file contains header property without value : " + lineContent);
            }
            lastAddedMetadata = lineContent;
        }
    }

    private boolean isNewEntryLine(String lineContent) {
        return lineContent.contains(":");
    }

    private boolean isNotEmpty(String lineContent) {
        return lineContent != null && lineContent.length() > 0;
    }

    /**
     * Any line without a colon counts as body. So a colon-free line that is not a continuation
     * ends the header.
     */
    private boolean isBodyLine(String line) {
        return line.startsWith("<") || line.startsWith("{") || !line.contains(":");
    }

}
