package com.ca.codesv.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation gives a virtual service name for matching purposes.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VirtualServiceRepository {
    public static final String DEFAULT_VS_NAME = "";
    /**
     * There is no default, so each use must supply a name. DEFAULT_VS_NAME is not applied
     * automatically.
     */
    String virtualServiceName();


}
