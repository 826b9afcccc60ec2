/*
 * Binds a name to a 1-based position and collects one value per result row. With SQL, the index
 * picks a result-set column; without SQL, it picks the input at that position. The value list is
 * kept between runs, so SQLStatement clears it before each execution and puts this same object
 * into its result map.
 */
package com.hp.mwlabs.security.realms.jdbc;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Output
{
    // simple element names
    public static final String NAME_ATTR = "name";

    public static final String INDEX_ATTR = "index";

    // required fields
    private final String m_name;

    private final int m_index;

    // runtime non persistent data
    private List m_values;

    public Output(Node outputNode)
    {
        // everything is required for an output

        NamedNodeMap attributes = outputNode.getAttributes();

        // name
        m_name = attributes.getNamedItem(NAME_ATTR).getNodeValue();
        String outputIndex = attributes.getNamedItem(INDEX_ATTR).getNodeValue();
        // Both attributes are required, and the index must parse as an integer; index="2" reads
        // the second column.
        m_index = (new Integer(outputIndex)).intValue();

        m_values = new ArrayList();
    }

    public String getName()
    {
        return m_name;
    }

    public int getIndex()
    {
        return m_index;
    }

    public void addValue(Object value)
    {
        if (value != null)
        {
            // Values are stored as strings, and nulls are kept so list positions stay in step with
            // rows: rows 7 and null give ["7", null].
            m_values.add(value.toString());
        }
        else
        {
            m_values.add(null);
        }
    }

    public List getValues()
    {
        return m_values;
    }

    public Object getFirstValue()
    {
        Object value = null;
        
        // Returns null both when no rows were added and when the first row's value was null.
        if (m_values.size() > 0)
        {
            value = m_values.get(0);
        }
        
        return value;
    }

    public void clearValues()
    {
        m_values.clear();
    }
}
