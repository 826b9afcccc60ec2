package com.hp.mwlabs.security.realms.jdbc;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 ** This class contains a collection of SQLOperations.<br>
 */
public class OperationEngine
{
//  ---------------------------------------------------------------------------
//  Static variables
//  ---------------------------------------------------------------------------

    // Name of this class.
    public static final String CLASS = classForName("com.hp.mwlabs.security.realms.jdbc.OperationEngine").getName();
    
    // element names
    public static final String REALM_TAG = "jdbc-realm-data";
    public static final String OPERATIONS_TAG = "sql-operations";

    /**
     * Maps each operation name to its SQLOperation. It is filled only in the constructor and read
     * by getOperation.
     */
    private HashMap m_operations = new HashMap();
    
	public OperationEngine(Element configDocumentElement) throws InvalidConfigException
	{
        // check the root element tag name
        String rootTagName = configDocumentElement.getNodeName();
        // The root tag must match "jdbc-realm-data" exactly. Message 100 receives the expected and
        // the actual tag names.
        if (!rootTagName.equals(REALM_TAG))	{
			throw new InvalidConfigException(CLASS, 100, REALM_TAG, rootTagName);
		}

        // extract the sql-operations element
        NodeList nodes = configDocumentElement.getElementsByTagName(OPERATIONS_TAG);
        // getElementsByTagName searches all descendants, so sql-operations may be nested at any
        // depth. Only the first match in document order is used.
        if (nodes.getLength() < 1)	{
			throw new InvalidConfigException(CLASS, 101, OPERATIONS_TAG);
		}
        Element operationsElement = (Element) nodes.item(0);

		// get the list of sql-operation nodes
        NodeList operationNodes = operationsElement.getElementsByTagName(SQLOperation.OPERATION_TAG);		

		for (int i = 0; i < operationNodes.getLength(); i++)
		{
			Element operationElement = (Element) operationNodes.item(i);		
			// An invalid operation is reported and skipped, so one bad entry does not stop the
			// engine from loading the rest.
			try             
			{
                SQLOperation operation = new SQLOperation(operationElement);         
                // A later operation with the same name replaces an earlier one. Blank names never
                // reach this point, because SQLOperation rejects them.
                m_operations.put(operation.getName(), operation);         
			}             
			catch(InvalidConfigException ice)	
			{                 
				// skip the invalid operation and keep loading the others
				ice.printStackTrace();
			}
		}
	}                         

	public SQLOperation getOperation(String operationName) 
	{         
		// Returns null for unknown names, including operations that were skipped as invalid.
		return (SQLOperation) m_operations.get(operationName);
	}
	
//  ---------------------------------------------------------------------------
//  Support methods
//  ---------------------------------------------------------------------------

    /**
     ** Returns the <code>Class</code> instance representing the class with the
     ** specified name.  Useful because <code>Class.forName()</code> throws a
     ** checked exception.
     **
     ** @param className Class name.
     **
     ** @return Class.
     */
    static Class classForName(String className)
    {
        // Get the class
        Class clsz = null;

        try
        {
            clsz = Class.forName(className);
        }
        catch (ClassNotFoundException cnfException)
        {
            throw new NoClassDefFoundError(cnfException.getMessage());
        }

        // Return the class
        return clsz;
    }
}
