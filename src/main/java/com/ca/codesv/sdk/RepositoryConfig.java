/*
 * Repository setting whose getType string names the repository kind.
 */
package com.ca.codesv.sdk;

public interface RepositoryConfig
{
    String getType();
}
