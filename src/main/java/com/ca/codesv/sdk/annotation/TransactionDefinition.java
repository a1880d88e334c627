package com.ca.codesv.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to add to the services code to mark a method that is to be made into a transaction.
 *
 * Each annotation applies to one method. To add additional methods, annotate them as well.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface TransactionDefinition {

    /** The default tag. */
    public static final String DEFAULT_TAG = "";

    /** Name of the transaction to create. */
    public String name();

    /** Tags associated with the transaction to create. */
    public String[] tags() default {DEFAULT_TAG};

}
