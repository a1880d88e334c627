package com.ca.codesv.protocols.http.parsers;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JsonOrgJsonProvider;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.jayway.jsonpath.spi.mapper.JsonOrgMappingProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;

import java.util.EnumSet;
import java.util.Set;

/**
 * JsonPath defaults backed by org.json, so parsed JSON bodies are {@link org.json.JSONObject}s
 * (what {@link JsonParser} and the JSON payload hold) and JSON paths are evaluated on them.
 */
public class JsonDefaults implements Configuration.Defaults {

    private final JsonProvider jsonProvider = new JsonOrgJsonProvider();
    private final MappingProvider mappingProvider = new JsonOrgMappingProvider();

    @Override
    public JsonProvider jsonProvider() {
        return jsonProvider;
    }

    @Override
    public Set<Option> options() {
        return EnumSet.noneOf(Option.class);
    }

    @Override
    public MappingProvider mappingProvider() {
        return mappingProvider;
    }
}
