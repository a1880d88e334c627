/*
 * Serializes any Iterable as a JSON array by handing each element to the element adapter given at
 * construction, and reads such an array back into an ArrayList through the same adapter. A null
 * iterable is written as JSON null and read back as null, so both directions treat absence the
 * same way.
 */
package com.ca.codesv.protocols.http.dsl.marshaller.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class IterableAdapter<E> extends TypeAdapter<Iterable<E>> {

    /**
     * Serializes and parses every element in both directions; this adapter never looks at element
     * types itself.
     */
    private final TypeAdapter<E> elementTypeAdapter;

    public IterableAdapter(TypeAdapter<E> elementTypeAdapter) {
        this.elementTypeAdapter = elementTypeAdapter;
    }

    @Override
    public void write(JsonWriter jsonWriter, Iterable<E> iterable) throws IOException {
        if (iterable == null) {
            jsonWriter.nullValue();
            return;
        }

        // Elements are buffered before beginArray, so an iterator that throws fails before
        // anything is written to the stream.
        Iterator<E> sourceElements = iterable.iterator();
        List<E> targetElements = new ArrayList<E>();
        while (sourceElements.hasNext()) {
            targetElements.add(sourceElements.next());
        }

        jsonWriter.beginArray();

        // Elements come from the list filled above, so the source is traversed only once.
        for (E e : targetElements) {
            elementTypeAdapter.write(jsonWriter, e);
        }

        jsonWriter.endArray();
    }

    @Override
    public Iterable<E> read(JsonReader jsonReader) throws IOException {
        // Input must be an array or, as the write side writes for a null iterable, a JSON null.
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }
        jsonReader.beginArray();
        Collection<E> elements = new ArrayList<E>();

        while (jsonReader.hasNext()) {
            E e = elementTypeAdapter.read(jsonReader);
            elements.add(e);
        }

        jsonReader.endArray();
        // The result is always a mutable ArrayList, whatever concrete Iterable was written; an
        // empty array gives an empty list.
        return elements;
    }
}
