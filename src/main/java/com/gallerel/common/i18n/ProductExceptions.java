/*
 * Groups individual ProductException occurrences under one main MessageDef, which the constructors
 * pass to ProductException. Callers add entries, then test isEmpty, iterate or take an array, and
 * toString prints the main message followed by each entry.
 */
package com.gallerel.common.i18n;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * ProductExceptions is a collection of ProductException objects
 * whereby each ProductException represents an individual
 * occurrence of an error.
 *
 * ProductExceptions also extends ProductException in order
 * to carry a main MessageDef
 */
public class ProductExceptions extends ProductException
{
    /**
     * Entries stay in the order added, and duplicates are kept.
     */
    protected List list = new LinkedList();

    public ProductExceptions(MessageDef msgdef)
    {
        super(msgdef);
    }

    public ProductExceptions(MessageDef msgdef, Object arg)
    {
        super(msgdef, arg);
    }

    public ProductExceptions(MessageDef msgdef, Object arg1, Object arg2)
    {
        super(msgdef, arg1, arg2);
    }
    public ProductExceptions(MessageDef msgdef, Object[] args)
    {
        super(msgdef, args);
    }

    public Iterator iterator()
    {
        return list.iterator();
    }

    public ProductException[] getExceptions()
    {
        // The array is sized to the list, so toArray fills and returns it in list order; an empty
        // list gives a zero-length array.
        ProductException exceptions[] = new ProductException[list.size()];
        return (ProductException[]) list.toArray(exceptions);
    }

    public void add(ProductException ex)
    {
        list.add(ex);
    }

    public boolean isEmpty()
    {
        return list.isEmpty();
    }

    public String toString()
    {
        // The main exception's text comes first; each entry's text is appended directly after it,
        // with no separator added here.
        StringBuffer sb = new StringBuffer(super.toString());
        Iterator it = iterator();
        while (it.hasNext())
            sb.append(((ProductException) it.next()).toString());
        return sb.toString();
    }
}
