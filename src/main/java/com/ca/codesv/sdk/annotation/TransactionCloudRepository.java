/*
 * Declares a runtime-visible type annotation, tagged as a REMOTE transaction repository, whose
 * elements give the project names, uri and credentials to use.
 */
package com.ca.codesv.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A remote TransactionRepository, given by its project names, uri and credentials.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@TransactionRepository(repositoryType = TransactionRepository.RepositoryType.REMOTE)
public @interface TransactionCloudRepository {
    /**
     * No element here has a default, so every use of the annotation must set all four.
     */
    String[] projectNames();
    String uri();
    String username();
    String password();

}
