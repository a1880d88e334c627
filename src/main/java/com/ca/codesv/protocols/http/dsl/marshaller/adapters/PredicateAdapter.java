/*
 * Rejects lambda-based Predicate matchers in both directions: any attempt to write or read a
 * Predicate through this adapter fails with UnsupportedOperationException and produces no output.
 */
package com.ca.codesv.protocols.http.dsl.marshaller.adapters;

import com.ca.codesv.sdk.function.Predicate;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

public class PredicateAdapter extends TypeAdapter<Predicate> {

    @Override
    public void write(JsonWriter jsonWriter, Predicate predicate) {
        throw new UnsupportedOperationException("Exporting of lambda matchers is not supported, use hamcrest or internal matcher instead");
    }

    @Override
    public Predicate read(JsonReader jsonReader) {
        throw new UnsupportedOperationException("Exporting of lambda matchers is not supported, use hamcrest or internal matcher instead");
    }
}
