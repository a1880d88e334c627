/*
 * Repository configuration of type "CLASS" that lists the classes passed to the constructor.
 */
package com.ca.codesv.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClassRepositoryConfig
    implements RepositoryConfig
{
    public static final String TYPE = "CLASS";

    private List<Class> classes = new ArrayList<>();

    public ClassRepositoryConfig(Class... classes)
    {
        // A null varargs array leaves the list empty; getClasses returns this same mutable list.
        if (classes != null) {
            this.classes.addAll(Arrays.asList(classes));
        }
    }

    @Override
    public String getType()
    {
        return TYPE;
    }

    public List<Class> getClasses()
    {
        return classes;
    }
}
