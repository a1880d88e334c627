package com.ca.codesv.protocols.http.dsl.marshaller.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * Helper shared by the matcher adapters to stream a Gson tree that is already built into a writer
 * that is already in use.
 */
public class AdapterUtils {

    /**
     * Copies objects and arrays recursively, keeping key order. A JSON null is written as null; any
     * other element is written as its string form, so the number 5 becomes "5". Does nothing when
     * the writer or the element is null.
     */
    public static void writeJson(JsonWriter jsonWriter, JsonElement jsonElement) throws IOException {
        if (jsonWriter != null && jsonElement != null) {
            if (jsonElement.isJsonObject()) {
                Set<Map.Entry<String, JsonElement>> entrySet = jsonElement.getAsJsonObject().entrySet();

                jsonWriter.beginObject();
                for (Map.Entry<String, JsonElement> entry : entrySet) {
                    jsonWriter.name(entry.getKey());
                    writeJson(jsonWriter, entry.getValue());
                }
                jsonWriter.endObject();
            } else if (jsonElement.isJsonArray()) {
                jsonWriter.beginArray();
                JsonArray array = jsonElement.getAsJsonArray();
                for (JsonElement arrayElement : array) {
                    writeJson(jsonWriter, arrayElement);
                }
                jsonWriter.endArray();
            } else if (jsonElement.isJsonNull()) {
                jsonWriter.nullValue();
            } else {
                jsonWriter.value(jsonElement.getAsString());
            }

        }
    }
}
