/*
 * Reads a statement's SQL text and its callable flag from an sql element. Text and CDATA children
 * directly under the element are joined in document order. Text inside nested child elements and
 * comments is not included. Text that is blank once trimmed becomes null, so hasSQL tells
 * SQLStatement not to touch the database. When the callable flag is set, SQLStatement prepares the
 * text with prepareCall instead of prepareStatement.
 */
package com.hp.mwlabs.security.realms.jdbc;

import com.hp.mwlabs.common.util.SchemaTypeUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class SQLElement
{
    // simple element names
    public static final String SQL_TAG = "sql";

    // attribute names
    public static final String CALLABLE_ATTR = "callable";

    // fields
    private String m_sql = null;

    private boolean m_callable = false; 

    public SQLElement(Element sqlElement)
    {
        StringBuffer stringBuffer = new StringBuffer();

        NodeList nodeList = sqlElement.getChildNodes();
        if ((nodeList != null) && (nodeList.getLength() > 0))
        {
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Node node = nodeList.item(i);

                // Direct text and CDATA children are joined; comments are skipped.
                if (node.getNodeType() == Node.TEXT_NODE
                        || node.getNodeType() == Node.CDATA_SECTION_NODE)
                {
                    Text text = (Text) node;
                    // Pieces are joined with no separator, so text "SELECT a " followed by CDATA
                    // "FROM t" yields "SELECT a FROM t", and whitespace is kept as written.
                    stringBuffer.append(text.getData());
                }
            }
        }

        // Set the SQL statement.
        m_sql = stringBuffer.toString();

        // If, once trimmed, there's no SQL, set the SQL statement to null
        if (m_sql != null && m_sql.trim().length() < 1)
            m_sql = null;

        // callable
        try
        {
            // DOM getAttribute returns an empty string when the attribute is absent, and that
            // string goes to SchemaTypeUtil like any other value.
            String callableString = sqlElement.getAttribute(CALLABLE_ATTR);
            m_callable = SchemaTypeUtil.booleanValue(callableString);
        }
        catch (IllegalArgumentException iae)
        {
            // Any value SchemaTypeUtil rejects with IllegalArgumentException leaves the statement
            // non-callable.
            m_callable = false;
        }
    }

    public String getSql()
    {
        return m_sql;
    }

    public boolean getCallable()
    {
        return m_callable;
    }

    /**
     * False when the element held no text or only whitespace.
     */
    public boolean hasSQL()
    {
        return (m_sql != null);
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("sql:");
        buffer.append(m_sql);
        buffer.append("\tcallable: ");
        buffer.append(m_callable);
        return buffer.toString();
    }
}
