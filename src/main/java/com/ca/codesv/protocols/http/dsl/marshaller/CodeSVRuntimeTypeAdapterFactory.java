package com.ca.codesv.protocols.http.dsl.marshaller;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gson factory that writes values of a polymorphic base type (e.g. {@code Matcher}) with a type
 * label naming their runtime class, and reads them back to that class.
 * <p>
 * A value is written as a JSON object holding the label and either the fields of its runtime
 * class or, when its class (or the nearest registered superclass) was registered with an adapter,
 * that adapter's output. A registered type stands for all its subclasses, so private or nested
 * subclasses of a registered base matcher are handled as well. Types that are neither the base
 * type nor one of its subtypes get null from {@link #create}, so Gson handles them itself.
 *
 * @param <T> the base type
 */
public final class CodeSVRuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {

    /**
     * Name of the label member. It is not a Java identifier, so it never clashes with a field.
     */
    public static final String TYPE_FIELD_NAME = "@type";

    private final Class<T> baseType;
    /**
     * Registered subtypes with their own adapter, or null when their fields are written.
     */
    private final Map<Class<?>, TypeAdapter<?>> subtypes = new LinkedHashMap<>();

    private CodeSVRuntimeTypeAdapterFactory(Class<T> baseType) {
        if (baseType == null) {
            throw new NullPointerException("Base type must not be null");
        }
        this.baseType = baseType;
    }

    /**
     * Creates a factory for the given base type.
     *
     * @param baseType base type whose values are labelled
     * @param <T>      base type
     * @return the factory
     */
    public static <T> CodeSVRuntimeTypeAdapterFactory<T> of(Class<T> baseType) {
        return new CodeSVRuntimeTypeAdapterFactory<>(baseType);
    }

    /**
     * Registers a subtype (it also stands for its own subclasses) written as its runtime class's
     * fields.
     *
     * @param type subtype of the base type
     * @return this factory
     */
    public CodeSVRuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type) {
        return register(type, null);
    }

    /**
     * Registers a subtype (it also stands for its own subclasses) written and read by the given
     * adapter, which must write a JSON object.
     *
     * @param type    subtype of the base type
     * @param adapter adapter of that subtype
     * @return this factory
     */
    public CodeSVRuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, TypeAdapter<? extends T> adapter) {
        if (adapter == null) {
            throw new NullPointerException("Adapter of " + type + " must not be null");
        }
        return register(type, adapter);
    }

    private CodeSVRuntimeTypeAdapterFactory<T> register(Class<?> type, TypeAdapter<?> adapter) {
        if (type == null) {
            throw new NullPointerException("Subtype must not be null");
        }
        if (!baseType.isAssignableFrom(type)) {
            throw new IllegalArgumentException(type + " is not a subtype of " + baseType);
        }
        subtypes.put(type, adapter);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        if (type == null || !baseType.isAssignableFrom(type.getRawType())) {
            return null;
        }
        return new RuntimeTypeAdapter<R>(gson).nullSafe();
    }

    /**
     * Finds the registered class that stands for the given class: the class itself or its nearest
     * registered superclass. Returns null when none is registered.
     */
    private Class<?> findRegisteredType(Class<?> clazz) {
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            if (subtypes.containsKey(current)) {
                return current;
            }
        }
        return null;
    }

    /**
     * Adapter that adds the runtime class label on write and reads the value back to the labelled
     * class.
     */
    private final class RuntimeTypeAdapter<R> extends TypeAdapter<R> {

        private final Gson gson;

        RuntimeTypeAdapter(Gson gson) {
            this.gson = gson;
        }

        @Override
        public void write(JsonWriter out, R value) throws IOException {
            Class<?> runtimeType = value.getClass();
            JsonElement tree = delegateFor(runtimeType).toJsonTree(value);
            if (tree.isJsonNull()) {
                // The registered adapter chose to write nothing for this value.
                out.nullValue();
                return;
            }
            if (!tree.isJsonObject()) {
                throw new JsonIOException("Value of " + runtimeType.getName() + " was not written as a JSON object");
            }

            JsonObject labelled = new JsonObject();
            labelled.add(TYPE_FIELD_NAME, new JsonPrimitive(runtimeType.getName()));
            for (Map.Entry<String, JsonElement> entry : tree.getAsJsonObject().entrySet()) {
                labelled.add(entry.getKey(), entry.getValue());
            }
            gson.toJson(labelled, out);
        }

        @Override
        public R read(JsonReader in) throws IOException {
            JsonElement tree = JsonParser.parseReader(in);
            if (tree.isJsonNull()) {
                return null;
            }
            if (!tree.isJsonObject()) {
                throw new JsonParseException("Expected a JSON object for " + baseType.getName() + " but was " + tree);
            }
            JsonObject object = tree.getAsJsonObject().deepCopy();
            JsonElement label = object.remove(TYPE_FIELD_NAME);
            if (label == null || !label.isJsonPrimitive()) {
                throw new JsonParseException("Cannot read " + baseType.getName() + " without the member " + TYPE_FIELD_NAME);
            }

            Class<?> runtimeType;
            try {
                // Not initialized before it is known to be a subtype of the base type.
                runtimeType = Class.forName(label.getAsString(), false, CodeSVRuntimeTypeAdapterFactory.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new JsonParseException("Class " + label.getAsString() + " of the DSL cannot be loaded", e);
            }
            @SuppressWarnings("unchecked")
            R result = (R) delegateFor(runtimeType).fromJsonTree(object);
            return result;
        }

        /**
         * The adapter registered for the class that stands for the runtime type, or else the
         * reflective adapter of the runtime type itself.
         */
        private TypeAdapter<Object> delegateFor(Class<?> runtimeType) {
            if (!baseType.isAssignableFrom(runtimeType)) {
                throw new JsonParseException(runtimeType.getName() + " is not a subtype of " + baseType.getName());
            }
            Class<?> registeredType = findRegisteredType(runtimeType);
            if (registeredType == null) {
                throw new JsonParseException("Cannot handle " + runtimeType.getName() + "; its type was not registered as a subtype of "
                        + baseType.getName());
            }
            @SuppressWarnings("unchecked")
            TypeAdapter<Object> registeredAdapter = (TypeAdapter<Object>) subtypes.get(registeredType);
            if (registeredAdapter != null) {
                return registeredAdapter;
            }
            if (runtimeType.isAnonymousClass() || runtimeType.isLocalClass()) {
                // Gson would silently write such a value as null (their captured values are
                // synthetic fields), so the value could never be read back.
                throw new JsonIOException("Exporting of anonymous or local class " + runtimeType.getName()
                        + " is not supported, use a named matcher class instead");
            }
            // Skipping past the factory that Gson places just before its reflective factory gives
            // the reflective adapter of the runtime type, whose fields are still written through
            // this Gson (and so through the factory that called this one). This factory is not
            // itself registered with Gson, so it cannot be the skipped factory.
            @SuppressWarnings("unchecked")
            TypeAdapter<Object> reflective = (TypeAdapter<Object>) gson.getDelegateAdapter(TypeAdapters.ENUM_FACTORY,
                    TypeToken.get(runtimeType));
            return reflective;
        }
    }
}
