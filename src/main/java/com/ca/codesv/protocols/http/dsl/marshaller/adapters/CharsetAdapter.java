/*
 * Converts a Charset to and from a JSON string holding its name, and passes JSON null through
 * unchanged in both directions. When a read name is not supported by the runtime, the result is
 * the platform default charset rather than an error.
 */
package com.ca.codesv.protocols.http.dsl.marshaller.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

public class CharsetAdapter extends TypeAdapter<Charset> {

    @Override
    public void write(JsonWriter jsonWriter, Charset charset) throws IOException {
        if (charset == null) {
            jsonWriter.nullValue();
            return;
        }

        // Charset.toString gives the canonical name, such as UTF-8, which Charset.forName accepts
        // on read.
        jsonWriter.value(charset.toString());
    }

    @Override
    public Charset read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }

        try {
            return Charset.forName(jsonReader.nextString());
        } catch (UnsupportedCharsetException ex) {
            // An unsupported name turns into the JVM default, so a value read back can differ from
            // the one that was written.
            return Charset.defaultCharset();
        }
    }
}
