package com.ca.codesv.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Meta-annotation that marks an annotation as a repository annotation and gives its repository type.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TransactionRepository {

    /**
     * Repository types.
     */
    public enum RepositoryType {
        CLASS,
        REMOTE
    }

    /**
     * TransactionClassRepository declares CLASS and TransactionCloudRepository declares REMOTE. A
     * TYPE target lets this annotate those annotation types.
     */
    RepositoryType repositoryType();

}
