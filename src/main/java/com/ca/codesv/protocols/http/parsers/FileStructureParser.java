package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.exception.MessageParsingException;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Parser of the specific format, which can produce instance of T class from given <code>InputStream</code>
 * of the specific format.
 * @param <T> Generic object representing the parsed data.
 */
public interface FileStructureParser<T> {

    /**
     * The HTTP parsers split the first line on SPACE. NEW_LINE is a bare LF.
     */
    String SPACE = " ";
    String NEW_LINE = "\n";

    /**
     * Method should produce instance of <code>T</code> from given <code>InputStream</code>.
     * @param payloadStream Stream used for producing <code>T</code> instance.
     * @param metadataStream Stream with metadata customizing the data in message.
     * @param globalMetadataStream Stream with metadata customizing the data for all messages.
     * @return Parsed object.
     */
    T parseMessage(InputStream payloadStream, InputStream metadataStream, InputStream globalMetadataStream) throws MessageParsingException;

    /**
     * Method should produce file content from given <code>message</code>.
     *
     * @param message Represent the object parsed from message file.
     * @return Generated file content.
     */
    ByteBuffer generateFileData(T message, String charset);
}
