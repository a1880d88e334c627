/*
 * Maps a ListMultimap of strings to a JSON object in which each key holds an array of its values
 * in stored order, for example {"Accept":["a","b"]}. That shape is read back into an
 * ArrayListMultimap, and JSON null maps to null in both directions.
 */
package com.ca.codesv.protocols.http.dsl.marshaller.adapters;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public class ListMultimapAdapter extends TypeAdapter<ListMultimap<String, String>> {

    @Override
    public void write(JsonWriter jsonWriter, ListMultimap<String, String> multiMap) throws IOException {
        if (multiMap == null) jsonWriter.nullValue();
        else {
            jsonWriter.beginObject();

            // keySet holds only keys that have at least one value, so an empty array is never
            // written.
            Set<String> keys = multiMap.keySet();
            for (String key : keys) {
                jsonWriter.name(key);
                jsonWriter.beginArray();

                Collection<String> values = multiMap.get(key);
                for (String value : values) {
                    jsonWriter.value(value);
                }

                jsonWriter.endArray();
            }
            jsonWriter.endObject();
        }
    }

    @Override
    public ListMultimap<String, String> read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }
        ListMultimap<String, String> result = ArrayListMultimap.create();

        jsonReader.beginObject();
        // An empty array in the input adds nothing, so that key is absent from the result. Every
        // value must be a JSON string, and duplicate values are kept.
        while (jsonReader.peek() != JsonToken.END_OBJECT) {
            String key = jsonReader.nextName();
            jsonReader.beginArray();
            while (jsonReader.peek() != JsonToken.END_ARRAY) {
                result.put(key, jsonReader.nextString());
            }
            jsonReader.endArray();
        }
        jsonReader.endObject();
        return result;
    }
}
