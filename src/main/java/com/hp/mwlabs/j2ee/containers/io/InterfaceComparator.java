package com.hp.mwlabs.j2ee.containers.io;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Orders interfaces most derived first: by the number of interfaces each extends, directly or not,
 * then by name. An interface thus always comes before the interfaces it extends.
 */
class InterfaceComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        Class c1 = (Class) o1;
        Class c2 = (Class) o2;
        int depth1 = getSuperInterfaces( c1, new HashSet() ).size();
        int depth2 = getSuperInterfaces( c2, new HashSet() ).size();
        if (depth1 != depth2)
            return depth2 - depth1;
        return c1.getName().compareTo( c2.getName() );
    }

    private static Set getSuperInterfaces(Class type, Set result)
    {
        Class interfaces[] = type.getInterfaces();
        for (int i = 0; i < interfaces.length; i++)
        {
            if (result.add( interfaces[i] ))
                getSuperInterfaces( interfaces[i], result );
        }
        return result;
    }
}
