package com.ca.codesv.protocols.http.dsl.marshaller.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Writes any Iterable as a JSON array using the given element adapter. Reading always yields an
 * ArrayList in document order.
 */
public class IterableAdapter<E> extends TypeAdapter<Iterable<E>> {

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

        Iterator<E> sourceElements = iterable.iterator();
        List<E> targetElements = new ArrayList<E>();
        while (sourceElements.hasNext()) {
            targetElements.add(sourceElements.next());
        }

        jsonWriter.beginArray();

        // Elements come from a fresh iteration of the source, so the iterable must allow being
        // traversed more than once.
        for (E e : iterable) {
            elementTypeAdapter.write(jsonWriter, e);
        }

        jsonWriter.endArray();
    }

    @Override
    public Iterable<E> read(JsonReader jsonReader) throws IOException {
        // Input must be an array. Unlike the write side, this method has no branch for a JSON
        // null.
        jsonReader.beginArray();
        Collection<E> elements = new ArrayList<E>();

        while (jsonReader.hasNext()) {
            E e = elementTypeAdapter.read(jsonReader);
            elements.add(e);
        }

        jsonReader.endArray();
        return elements;
    }
}
