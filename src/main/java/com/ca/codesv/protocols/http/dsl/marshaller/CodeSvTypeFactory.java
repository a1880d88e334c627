/*
 * Tells Gson which adapter to use for each requested type when the DSL is turned to or from JSON.
 * Class, Charset, Predicate, ListMultimap, RawBody and the exact type Iterable get dedicated
 * adapters. Every other request goes to one runtime factory for Matcher, and the constructor
 * registers its known subtypes from Hamcrest, JsonPath and this program's own matchers. The checks
 * in create run in order and the first one that fits wins. The Iterable adapter reuses the Matcher
 * adapter for its elements.
 */
package com.ca.codesv.protocols.http.dsl.marshaller;

import com.ca.codesv.api.matchers.ArgumentsLoadingMatcher;
import com.ca.codesv.api.matchers.AttributesLoadingMatcher;
import com.ca.codesv.api.matchers.ElementAbsenceMatcher;
import com.ca.codesv.api.matchers.ListLoadingMatcher;
import com.ca.codesv.api.matchers.ListMultimapLoadingMatcher;
import com.ca.codesv.api.matchers.MetaLoadingMatcher;
import com.ca.codesv.api.matchers.PredicateMatcher;
import com.ca.codesv.api.matchers.RegexMatcher;
import com.ca.codesv.api.matchers.TemplateMatcher;
import com.ca.codesv.protocols.http.HttpRawBody;
import com.ca.codesv.protocols.http.dsl.marshaller.adapters.CharsetAdapter;
import com.ca.codesv.protocols.http.dsl.marshaller.adapters.ClassAdapter;
import com.ca.codesv.protocols.http.dsl.marshaller.adapters.IterableAdapter;
import com.ca.codesv.protocols.http.dsl.marshaller.adapters.JsonLoadingMatcherAdapter;
import com.ca.codesv.protocols.http.dsl.marshaller.adapters.ListMultimapAdapter;
import com.ca.codesv.protocols.http.dsl.marshaller.adapters.PredicateAdapter;
import com.ca.codesv.protocols.http.dsl.marshaller.adapters.XmlLoadingMatcherAdapter;
import com.ca.codesv.protocols.http.matchers.BasicAuthMatcher;
import com.ca.codesv.protocols.http.matchers.BodyAbsenceMatcher;
import com.ca.codesv.protocols.http.matchers.CookieMatcher;
import com.ca.codesv.protocols.http.matchers.FileLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.HttpOperationLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.HttpPathLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.JsonEqualsMatcher;
import com.ca.codesv.protocols.http.matchers.JsonLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.PlainTextLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.UrlParameterLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.XmlEqualsMatcher;
import com.ca.codesv.protocols.http.matchers.XmlLoadingMatcher;
import com.ca.codesv.sdk.RawBody;
import com.ca.codesv.sdk.function.Predicate;
import com.google.common.collect.ListMultimap;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.jayway.jsonpath.matchers.IsJson;
import com.jayway.jsonpath.matchers.WithJsonPath;
import com.jayway.jsonpath.matchers.WithoutJsonPath;

import java.nio.charset.Charset;

import org.hamcrest.BaseMatcher;
import org.hamcrest.CustomMatcher;
import org.hamcrest.CustomTypeSafeMatcher;
import org.hamcrest.DiagnosingMatcher;
import org.hamcrest.FeatureMatcher;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.hamcrest.TypeSafeMatcher;
import org.hamcrest.collection.IsEmptyCollection;
import org.hamcrest.collection.IsIterableContainingInOrder;
import org.hamcrest.core.AllOf;
import org.hamcrest.core.AnyOf;
import org.hamcrest.core.CombinableMatcher;
import org.hamcrest.core.DescribedAs;
import org.hamcrest.core.Every;
import org.hamcrest.core.Is;
import org.hamcrest.core.IsAnything;
import org.hamcrest.core.IsCollectionContaining;
import org.hamcrest.core.IsEqual;
import org.hamcrest.core.IsInstanceOf;
import org.hamcrest.core.IsNot;
import org.hamcrest.core.IsNull;
import org.hamcrest.core.IsSame;
import org.hamcrest.core.StringContains;
import org.hamcrest.core.StringEndsWith;
import org.hamcrest.core.StringStartsWith;
import org.hamcrest.core.SubstringMatcher;
import org.hamcrest.text.IsEqualIgnoringCase;

public class CodeSvTypeFactory implements TypeAdapterFactory {
    /**
     * One registry per factory instance, filled by the constructor and then shared by every create
     * call, by the Iterable branch and by the two loading-matcher adapters that get a reference to
     * it. The field initializer runs before the constructor body, so the registry exists when
     * registration starts.
     */
    CodeSVRuntimeTypeAdapterFactory<Matcher> matcherRuntimeTypeAdapterFactory = CodeSVRuntimeTypeAdapterFactory.of(Matcher.class);

    /**
     * Registration must finish here, before Gson can call create; a matcher class left off this
     * list is not one of the runtime factory's registered subtypes.
     */
    public CodeSvTypeFactory() {
        matcherRuntimeTypeAdapterFactory.registerSubtype(AllOf.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(AnyOf.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(CombinableMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(DescribedAs.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(Every.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(Is.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(IsAnything.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(IsCollectionContaining.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(IsEqual.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(IsInstanceOf.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(IsNot.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(IsNull.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(IsSame.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(StringContains.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(StringEndsWith.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(StringStartsWith.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(SubstringMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(BaseMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(CustomMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(CustomTypeSafeMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(DiagnosingMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(FeatureMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(TypeSafeMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(TypeSafeDiagnosingMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(PredicateMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(IsEmptyCollection.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(IsEqualIgnoringCase.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(IsIterableContainingInOrder.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(IsJson.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(WithJsonPath.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(WithoutJsonPath.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(BasicAuthMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(ElementAbsenceMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(BodyAbsenceMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(CookieMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(FileLoadingMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(HttpOperationLoadingMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(HttpPathLoadingMatcher.class);
        // JsonLoadingMatcher and XmlLoadingMatcher below are the only subtypes registered with
        // their own adapter. Each is handed this same runtime factory rather than a new one, so it
        // works with the same set of registered subtypes.
        matcherRuntimeTypeAdapterFactory.registerSubtype(JsonLoadingMatcher.class, new JsonLoadingMatcherAdapter(matcherRuntimeTypeAdapterFactory));
        matcherRuntimeTypeAdapterFactory.registerSubtype(PlainTextLoadingMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(UrlParameterLoadingMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(XmlLoadingMatcher.class, new XmlLoadingMatcherAdapter(matcherRuntimeTypeAdapterFactory));
        matcherRuntimeTypeAdapterFactory.registerSubtype(XmlEqualsMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(JsonEqualsMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(ArgumentsLoadingMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(AttributesLoadingMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(ListLoadingMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(ListMultimapLoadingMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(MetaLoadingMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(RegexMatcher.class);
        matcherRuntimeTypeAdapterFactory.registerSubtype(TemplateMatcher.class);
    }

    /**
     * Gson calls this when it needs an adapter for a type. Returning an adapter claims that type,
     * and a null return lets Gson try its next factory, as the TypeAdapterFactory contract sets
     * out.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

        // Class is matched by exact raw type. Charset also takes its subclasses: Gson asks for the
        // runtime class of a Charset field (e.g. sun.nio.cs.UTF_8), whose private fields Java 17
        // does not let it reflect on.
        if (Class.class == type.getRawType()) {
            // Class is final, so the exact comparison here matches every possible Class value.
            return (TypeAdapter<T>) new ClassAdapter();
        }

        if (Charset.class.isAssignableFrom(type.getRawType())) {
            return (TypeAdapter<T>) new CharsetAdapter();
        }

        // Any implementation of the SDK Predicate interface, including a lambda's generated class,
        // passes this check and is given PredicateAdapter.
        if (Predicate.class.isAssignableFrom(type.getRawType())) {
            return (TypeAdapter<T>) new PredicateAdapter();
        }

        // ListMultimap does not extend java.util.Map, so Gson's built-in map handling does not
        // apply to it; every implementation, such as an ArrayListMultimap, goes to
        // ListMultimapAdapter.
        if (ListMultimap.class.isAssignableFrom(type.getRawType())) {
            return (TypeAdapter<T>) new ListMultimapAdapter();
        }

        // For example, a field declared as RawBody gets the same adapter as one declared as
        // HttpRawBody. The adapter is typed for HttpRawBody, so a value read into either field is
        // built as an HttpRawBody.
        if (RawBody.class.isAssignableFrom(type.getRawType())) {
            // Every RawBody type, whatever its declared class, is read and written with the
            // delegate adapter for HttpRawBody. The factory skipped must be one Gson holds (this
            // one), or Gson asks this factory again and recurses without end.
            return (TypeAdapter<T>) gson.getDelegateAdapter(this, TypeToken.get(HttpRawBody.class));
        }

        // Only the exact raw type Iterable is caught, such as the matcher list held inside AllOf.
        // A field declared as List or Collection does not match and falls through to the last
        // line.
        if (Iterable.class == type.getRawType()) {
            // Elements go through the Matcher adapter from the runtime factory, whatever the
            // declared element type, so even an Iterable<String> field is given Matcher handling.
            // A new adapter pair is built on each call, and Gson keeps it for the requested type.
            TypeAdapter<Iterable<Object>> iterableTypeAdapter = new IterableAdapter(matcherRuntimeTypeAdapterFactory.create(gson, TypeToken.get(Matcher.class)));
            // nullSafe writes a null Iterable as JSON null and reads JSON null back as null
            // without calling IterableAdapter, so that adapter never sees null.
            iterableTypeAdapter = iterableTypeAdapter.nullSafe();
            return (TypeAdapter<T>) iterableTypeAdapter;
        }

        // Everything else, matcher or not, is offered to the runtime factory, and its result is
        // returned unchanged, null included; a null result makes Gson move on to its next factory.
        return matcherRuntimeTypeAdapterFactory.create(gson, type);
    }
}
