package com.ca.codesv.protocols.transaction;

import com.ca.codesv.sdk.transaction.TxnDefinition;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Definition of a transaction found in a class repository: the name and tags of its
 * {@link com.ca.codesv.sdk.annotation.TransactionDefinition} annotation and the annotated method
 * that virtualizes it.
 */
public class ClassTxnDefinition implements TxnDefinition {

    private final String name;
    private final List<String> tags;
    private final Method method;

    /**
     * Creates a definition.
     *
     * @param name   transaction name
     * @param tags   transaction tags
     * @param method repository method that virtualizes the transaction
     */
    public ClassTxnDefinition(String name, List<String> tags, Method method) {
        this.name = name;
        this.tags = tags;
        this.method = method;
    }

    @Override
    public String getTxnName() {
        return name;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    /**
     * Gets the repository method that virtualizes the transaction.
     *
     * @return the annotated method
     */
    public Method getMethod() {
        return method;
    }
}
