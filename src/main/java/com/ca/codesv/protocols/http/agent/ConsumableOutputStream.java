package com.ca.codesv.protocols.http.agent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.util.BufferUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards written bytes to the consumer. Every write goes through write(byte[], int, int), which
 * also tracks Content-Length so that an empty EOF buffer follows each complete request body.
 */
public class ConsumableOutputStream extends OutputStream {

    private static final int JETTY_INPUT_BUFFER_LENGTH = 8192;
    private static final Logger logger = LoggerFactory.getLogger(ConsumableOutputStream.class);

    private final OutputStreamConsumer consumer;
    private int expectedBodyLength = -1;
    private int actualBodyLength = 0;

    /**
     * One shared zero-length buffer marks the end of a request without closing the stream.
     */
    private static final ByteBuffer EOF = BufferUtil.allocate(0);

    public ConsumableOutputStream(OutputStreamConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void write(int b) throws IOException {
        if (logger.isTraceEnabled()) {
            logger.trace("write byte: {}", b);
        }
        write(new byte[] { (byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) {

        if (logger.isTraceEnabled()) {
            logger.trace("write offset: {}", new String(b, off, len, Charset.forName("ASCII")));
        }

        byte[] buffer = new byte[len];
        System.arraycopy(b, off, buffer, 0, len);

        // The first write after a reset is treated as carrying the headers. Later writes only add
        // to the body count.
        if (expectedBodyLength == -1) {
            // Get the expected body length based on provided header.
            expectedBodyLength = parseContentLength(buffer);
        } else {
            actualBodyLength += buffer.length;
        }

        // The buffer is delivered to Jetty in chunks of at most 8KB (8192b).
        byte[][] splittedBuffer = splitBytes(buffer, JETTY_INPUT_BUFFER_LENGTH);
        for (byte[] array : splittedBuffer) {
            consumer.addInput(ByteBuffer.wrap(array));
        }

        // For example, Content-Length 10 with 4 body bytes in the header write and 6 in the next
        // write reaches 10, so EOF is sent and the counters reset. With no Content-Length, both
        // counts are 0 and EOF follows the first write. Bytes beyond the body, such as a pipelined
        // next request, end it as well.
        if (actualBodyLength >= expectedBodyLength) {
            consumer.addInput(EOF);
            // reset
            expectedBodyLength = -1;
            actualBodyLength = 0;
        }

    }

    @Override
    public void write(byte[] b) throws IOException {
        // This overload goes through the same length tracking and chunking.
        if(logger.isTraceEnabled()) {
            logger.trace("write: {}", new String(b, Charset.forName("ASCII")));
        }

      write(b, 0, b.length);
    }

    @Override
    public void close() throws IOException {
        logger.trace("close");

        consumer.addInputEof();
    }

    private byte[][] splitBytes(byte[] data, int chunkSize) {
        if (data == null) {
            return new byte[0][0];
        }

        final int length = data.length;
        // Rounds up: 20000 bytes in chunks of 8192 gives 3 chunks of 8192, 8192 and 3616. Empty
        // input gives no chunks.
        final byte[][] dest = new byte[(length + chunkSize - 1) / chunkSize][];

        int destIndex = 0;
        int stopIndex = 0;

        for (int startIndex = 0; startIndex + chunkSize <= length; startIndex += chunkSize) {
            stopIndex += chunkSize;
            dest[destIndex++] = Arrays.copyOfRange(data, startIndex, stopIndex);
        }

        if (stopIndex < length) {
            dest[destIndex] = Arrays.copyOfRange(data, stopIndex, length);
        }

        return dest;
    }

    private int parseContentLength(byte[] buffer) {
        // Decoded with the platform default charset.
        String request = new String(buffer);

        // Content-Length tells where the current request ends, so that the next one on the
        // same connection (KEEP-ALIVE) is tracked separately.
        String pattern = ".*Content-Length:\\s*([^\\n\\r]*)";
        // The header name matches in any case, as HTTP header names do. The value runs to the end
        // of its line and must parse as an integer after trim.
        Pattern headerPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher headerMatcher = headerPattern.matcher(request);

        if (headerMatcher.find()) {

            Pattern headerEndPattern = Pattern.compile("\r?\n\r?\n");
            Matcher headerEndMatcher = headerEndPattern.matcher(request);

            if (headerEndMatcher.find()) {
                // First char after body start
                int bodyStart = headerEndMatcher.end();
                // Body bytes already present after the blank line count toward the body in this
                // same write.
                actualBodyLength += (buffer.length - bodyStart);
            }

            return Integer.valueOf(headerMatcher.group(1).trim());
        } else {
            // With no Content-Length header the body is expected to be empty.
            return 0;
        }
    }

}
