package com.ca.codesv.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A TransactionRepository whose repositories are given by the referenced classes inside the array.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@TransactionRepository(repositoryType = TransactionRepository.RepositoryType.CLASS)
public @interface TransactionClassRepository {
    /**
     * The meta-annotation marks this as a CLASS repository. The raw Class array accepts any class.
     */
    Class [] repoClasses();

}
