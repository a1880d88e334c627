/*
 * Turns an XmlLoadingMatcher into a JSON object holding the XPath string, the value matcher's
 * class name and the serialized value matcher, and rebuilds the matcher with HasXPath. Writing
 * reads the "valueMatcher" and "xpathString" fields of the chained matcher by reflection and
 * serializes the value matcher through a private Gson with CodeSvTypeFactory. Reading parses that
 * matcher with an adapter from the injected factory.
 */
package com.ca.codesv.protocols.http.dsl.marshaller.adapters;

import com.ca.codesv.protocols.http.dsl.marshaller.CodeSVRuntimeTypeAdapterFactory;
import com.ca.codesv.protocols.http.dsl.marshaller.CodeSvTypeFactory;
import com.ca.codesv.protocols.http.matchers.XmlLoadingMatcher;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.hamcrest.Matcher;
import org.hamcrest.core.IsAnything;
import org.hamcrest.xml.HasXPath;

public class XmlLoadingMatcherAdapter extends TypeAdapter<XmlLoadingMatcher> {

    /**
     * Used only on read, to build the runtime-typed Matcher adapter.
     */
    private CodeSVRuntimeTypeAdapterFactory<Matcher> factory;

    private static Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new CodeSvTypeFactory()).create();

    public XmlLoadingMatcherAdapter(CodeSVRuntimeTypeAdapterFactory<Matcher> factory) {
        this.factory = factory;
    }

    @Override
    public void write(JsonWriter jsonWriter, XmlLoadingMatcher xmlLoadingMatcher) throws IOException {
        if (xmlLoadingMatcher == null) {
            jsonWriter.nullValue();
            return;
        }

        try {
            // Uses forced field access; the chained matcher must declare both named fields.
            Matcher xmlMatcher = (Matcher) FieldUtils.readField(xmlLoadingMatcher.getChainedMatcher(), "valueMatcher", true);
            String matcherName = xmlMatcher.getClass().getSimpleName();

            String xpath = (String)FieldUtils.readField(xmlLoadingMatcher.getChainedMatcher(), "xpathString", true);
            jsonWriter.beginObject();
            jsonWriter.name("xpathString");
            jsonWriter.value(xpath);
            jsonWriter.name("matcherName");
            // Written as a record only; read stores it but does not use it to choose the rebuilt
            // matcher.
            jsonWriter.value(matcherName);
            jsonWriter.name("resultMatcher");
            // The tree is then streamed through AdapterUtils.writeJson, which writes primitive
            // leaves as strings.
            JsonObject resultMatcherJson = gson.toJsonTree(xmlMatcher, Matcher.class).getAsJsonObject();

            AdapterUtils.writeJson(jsonWriter, resultMatcherJson);

            jsonWriter.endObject();


        } catch (IllegalAccessException e) {
            jsonWriter.nullValue();
        }
    }

    @Override
    public XmlLoadingMatcher read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }

        jsonReader.beginObject();
        String xpathString = null;
        String matcherName = null;
        Matcher resultMatcher = null;

        // Keys may come in any order; their values are kept until the object closes.
        while (jsonReader.hasNext()) {
            String nodeName = jsonReader.nextName();
            if (nodeName.equals("xpathString")) {
                xpathString = jsonReader.nextString();
            } else if (nodeName.equals("matcherName")) {
                matcherName = jsonReader.nextString();
            }

            if (nodeName.equals("resultMatcher")) {
                resultMatcher = factory.create(gson, TypeToken.get(Matcher.class)).read(jsonReader);
            }
        }

        // An IsAnything value matcher becomes the one-argument hasXPath, which only checks that
        // the XPath finds a node; any other matcher is attached again as the value check.
        if (resultMatcher instanceof IsAnything) {
            return new XmlLoadingMatcher(HasXPath.hasXPath(xpathString));
        } else {
            return new XmlLoadingMatcher(HasXPath.hasXPath(xpathString, resultMatcher));
        }

    }
}
