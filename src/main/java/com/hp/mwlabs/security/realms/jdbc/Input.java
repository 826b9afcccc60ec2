/*
 * Holds one statement parameter read from an input element: a required name, which SQLStatement
 * uses as the key into the caller's parameter map, and an optional numeric type. SQLStatement
 * binds inputs in array order as JDBC parameters 1, 2 and so on, and passes the type, when
 * present, to setObject as the target SQL type.
 */
package com.hp.mwlabs.security.realms.jdbc;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Input
{
    // simple element names
    public static final String NAME_ATTR = "name";

    public static final String TYPE_ATTR = "type";

    // required fields
    private final String m_name;

    // optional fields
    private final Integer m_type;

    public Input(Element inputElement) throws InvalidConfigException
    {
        String name = null;

        NamedNodeMap attributes = inputElement.getAttributes();

        // name
        Node nameNode = attributes.getNamedItem(NAME_ATTR);
        // The name is the only required attribute; without it construction fails with message code
        // 100, and SQLStatement's constructor passes that exception on.
        if (nameNode == null)
            throw new InvalidConfigException(Input.class.getName(), 100, NAME_ATTR);
        name = nameNode.getNodeValue();

        // everything checks out
        m_name = name;

        Integer inputType = null;
        
        try 
        {
            // type
            Node inputTypeNode = attributes.getNamedItem(TYPE_ATTR);
    		
            if(inputTypeNode != null)
            {
                String inputTypeString = inputTypeNode.getNodeValue();
                // The type must be a decimal integer: type="4" gives 4, while type="abc" throws
                // here and leaves the type null.
                inputType = new Integer(inputTypeString);
            }
        } 
        catch (NumberFormatException nfe)
		{
			// if can't parse the type string, we'll use the default 
			// (deduced by the jdbc driver)
		}

        m_type = inputType;
    }

    public String getName()
    {
        return m_name;
    }

    public Integer getType()
    {
        return m_type;
    }

}
