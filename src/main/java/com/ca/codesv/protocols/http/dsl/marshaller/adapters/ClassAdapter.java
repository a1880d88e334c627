/*
 * Turns a Class into a JSON string with getName and back with Class.forName, so a written value
 * reads back only when that name loads through this class's loader.
 */
package com.ca.codesv.protocols.http.dsl.marshaller.adapters;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Stores a class as its name and loads it back with Class.forName. JSON null reads back as null.
 */
public class ClassAdapter extends TypeAdapter<Class> {

    @Override
    public void write(JsonWriter jsonWriter, Class clazz) throws IOException {
        if (clazz == null) {
            jsonWriter.nullValue();
            return;
        }

        jsonWriter.value(clazz.getName());
    }

    @Override
    public Class read(JsonReader jsonReader) throws IOException {
        // Peeking first lets a JSON null be consumed, since nextString would throw on it.
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }

        String className = jsonReader.nextString();
        try {
            // The one-argument forName also initializes the loaded class, unlike the label lookup
            // in CodeSVRuntimeTypeAdapterFactory.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new JsonParseException("Class " + className + " of the DSL cannot be loaded", e);
        }
    }
}
