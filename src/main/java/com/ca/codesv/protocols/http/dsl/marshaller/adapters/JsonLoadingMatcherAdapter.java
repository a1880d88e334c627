/*
 * Turns a JsonLoadingMatcher into a JSON object holding the path, the outer matcher's class name
 * and the serialized result matcher, and rebuilds the matcher from that object. Writing pulls the
 * JsonPath and the result matcher out of fields of the chained matcher by reflection, unwrapping
 * DescribedAs layers. The result matcher is serialized by a private Gson with CodeSvTypeFactory
 * and read back by an adapter from the injected factory. Only an outer matcher named IsJson is
 * rebuilt, through hasJsonPath.
 */
package com.ca.codesv.protocols.http.dsl.marshaller.adapters;

import com.ca.codesv.protocols.http.dsl.marshaller.CodeSVRuntimeTypeAdapterFactory;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.http.matchers.JsonLoadingMatcher;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.matchers.JsonPathMatchers;

import java.io.IOException;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.hamcrest.Matcher;

public class JsonLoadingMatcherAdapter extends TypeAdapter<JsonLoadingMatcher> {
    /**
     * Supplies the runtime-typed Matcher adapter, used only on read, so the result matcher comes
     * back as its concrete class.
     */
    CodeSVRuntimeTypeAdapterFactory<Matcher> factory;

    /**
     * Shared by all instances; on write it turns the result matcher into a JSON tree, and on read
     * it is passed into the factory.
     */
    private static Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new CodeSvTypeFactory()).create();

    public JsonLoadingMatcherAdapter(CodeSVRuntimeTypeAdapterFactory<Matcher> factory) {
        this.factory = factory;
    }

    @Override
    public void write(JsonWriter jsonWriter, JsonLoadingMatcher jsonLoadingMatcher) throws IOException {
        if (jsonLoadingMatcher == null) {
            jsonWriter.nullValue();
            return;
        }

        try {


            Matcher jsonMatcher = null;
            // The check is by simple class name, so any class called DescribedAs is unwrapped
            // through its "matcher" field.
            if (jsonLoadingMatcher.getChainedMatcher().getClass().getSimpleName().equals("DescribedAs")) {
                jsonMatcher = (Matcher) FieldUtils.readField(jsonLoadingMatcher.getChainedMatcher(), "matcher", true);
            } else {
                jsonMatcher = jsonLoadingMatcher.getChainedMatcher();
            }

            String matcherName = jsonMatcher.getClass().getSimpleName();

            // Forced field access reads these fields even when private; the matched classes must
            // declare fields with exactly these names.
            Matcher innerJsonMatcher = (Matcher) FieldUtils.readField(jsonMatcher, "jsonMatcher", true);
            // hasJsonPath without a value matcher wraps the inner matcher in DescribedAs as well.
            if (innerJsonMatcher.getClass().getSimpleName().equals("DescribedAs")) {
                innerJsonMatcher = (Matcher) FieldUtils.readField(innerJsonMatcher, "matcher", true);
            }
            JsonPath jsonPath = (JsonPath) FieldUtils.readField(innerJsonMatcher, "jsonPath", true);
            Matcher resultMatcher = (Matcher) FieldUtils.readField(innerJsonMatcher, "resultMatcher", true);

            String jpath = jsonPath.getPath();

            jsonWriter.beginObject();
            jsonWriter.name("jpathString");
            jsonWriter.value(jpath);
            jsonWriter.name("matcherName");
            jsonWriter.value(matcherName);
            jsonWriter.name("resultMatcher");
            // The matcher becomes a tree first and is then streamed by AdapterUtils.writeJson,
            // which writes number and boolean leaves as strings, so 5 in the tree appears as "5".
            JsonObject resultMatcherJson = gson.toJsonTree(resultMatcher, Matcher.class).getAsJsonObject();
            AdapterUtils.writeJson(jsonWriter, resultMatcherJson);
            jsonWriter.endObject();
        } catch (IllegalAccessException e) {
            jsonWriter.nullValue();
        }

    }

    @Override
    public JsonLoadingMatcher read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }

        jsonReader.beginObject();

        String jpathString = null;
        String matcherName = null;
        Matcher resultMatcher = null;

        // Fields may arrive in any order; each known name is read and kept until the object ends.
        while (jsonReader.hasNext()) {
            String nodeName = jsonReader.nextName();

            if (nodeName.equals("jpathString")) {
                jpathString = jsonReader.nextString();
            } else if (nodeName.equals("matcherName")) {
                matcherName = jsonReader.nextString();
            }

            if (nodeName.equals("resultMatcher")) {
                resultMatcher = factory.create(gson, TypeToken.get(Matcher.class)).read(jsonReader);
            }
        }

        // The choice rests on the name that write stored, so a matcher whose outer class had any
        // other name comes back as null.
        if (matcherName.equals("IsJson")) {
            return new JsonLoadingMatcher(JsonPathMatchers.hasJsonPath(jpathString, resultMatcher));
        } else {
            return null; //TODO add other
        }

    }

}
