package com.ca.codesv.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotation is used to mark the classes that contain SV service artifacts.
 * The value names the virtual service the marked class is associated with.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CloudVirtualService {
    /**
     * No default, so every use must name the virtual service.
     */
    String value();
}
