package com.hp.mwlabs.security.realms.jdbc;

import com.hp.mwlabs.common.util.SchemaTypeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One SQL statement with its ordered inputs and outputs. An output either reads a result column
 * or, when there is no SQL, copies an input value.
 */
public class SQLStatement
{
    // simple element names
    public static final String STATEMENT_TAG = "statement";
    public static final String INPUT_TAG = "input";
    public static final String OUTPUT_TAG = "output";
    public static final String SQL_TAG = "sql";

    // attribute names
    public static final String MAX_ROWS_ATTR = "max-rows";

    private SQLElement m_sqlElement = null; // single, for each method

    private Input m_inputs[] = null; // multiple, once for each input

    private Output m_outputs[] = null; // multiple, once for each output

    /**
     * A value of 0, or an absent or invalid max-rows attribute, means no row limit.
     */
    public int m_maxRowSize = 0; // maximum rows to be returned

    public SQLStatement(Element statementElement) throws InvalidConfigException
    {
        NodeList nodeList = null;

        // max-rows
        try
        {
            String maxRowsString = statementElement.getAttribute(MAX_ROWS_ATTR);
            // Anything SchemaTypeUtil rejects with IllegalArgumentException falls back to 0, which
            // means unlimited.
            m_maxRowSize = SchemaTypeUtil.intValue(maxRowsString);
        }
        catch (IllegalArgumentException iae)
        {
            m_maxRowSize = 0;
        }

        // sql
        nodeList = statementElement.getElementsByTagName(SQL_TAG);
        int sqlCount = nodeList.getLength();

        // if have a default sql, register it else set to null
        if (sqlCount > 0)
        {
            // Only the first sql element is used, and any others are ignored.
            Element sqlElement = (Element) nodeList.item(0);
            m_sqlElement = new SQLElement(sqlElement);
        }

        // input
        nodeList = statementElement.getElementsByTagName(INPUT_TAG);
        int inputNodeCount = nodeList.getLength();
        // Inputs are kept in document order. The input at position i binds JDBC parameter i + 1.
        m_inputs = new Input[inputNodeCount];
        for (int j = 0; j < inputNodeCount; j++)
        {
            Element inputElement = (Element) nodeList.item(j);
            m_inputs[j] = new Input(inputElement);
        }

        // output
        nodeList = statementElement.getElementsByTagName(OUTPUT_TAG);
        int outputNodeCount = nodeList.getLength();
        m_outputs = new Output[outputNodeCount];
        for (int j = 0; j < nodeList.getLength(); j++)
        {
            Node outputNode = nodeList.item(j);
            m_outputs[j] = new Output(outputNode);
        }
    }

    /**
     * The returned map holds this statement's own Output objects, keyed by name. A later execute
     * clears and refills those same objects.
     */
    public Map execute(Connection connection, Map params) throws SQLException
    {
        // This will return null if no outputs return with values
        HashMap result = null;

        // if we have no SQL, check for outputs which make use of the inputs
        // that must be in the parameters list (useful to do data massaging
        // in a operation which trims some parameter for example instead of
        // creating a read from the DB just to have the code run the correct
        // transformation
        // However, only ever have one operation running without SQL

        if (!hasSQL())
        {
            int outputsSize = m_outputs.length;

            if (outputsSize > 0)
            {
                result = new HashMap();

                for (int i = 0; i < outputsSize; i++)
                {
                    Output output = m_outputs[i];
                    output.clearValues();

                    // get the corresponding input by way of the index
                    int index = output.getIndex();
                    // The index is 1-based into the inputs. For example, an output with index 2
                    // copies the parameter named by the second input.
                    Input input = m_inputs[index - 1];

                    // get the value this input refers to from the parameters
                    if (input != null)
                    {
                        String inputName = input.getName();
                        Object value = params.get(inputName);
                        // An output whose parameter is absent is left out of the map, so the
                        // result can be an empty map.
                        if (value != null)
                        {
                            output.addValue(value);

                            // add output to the result map
                            String outputName = output.getName();
                            result.put(outputName, output);
                        }
                    }
                }
            }
        }
        else
        { // we have some sql

            // We are asked for more information even when we have
            // no inputs and no outputs ...

            PreparedStatement statement = null;
            try
            {
                // get sql string to execute
                if (m_sqlElement.getCallable())
                {
                    statement = connection.prepareCall(m_sqlElement.getSql());
                }
                else
                {
                    statement = connection.prepareStatement(m_sqlElement.getSql());
                }

                // pass the input parameters 
                int inputsSize = m_inputs.length;

                for (int i = 0; i < inputsSize; i++)
                {
                    String inputName = m_inputs[i].getName();

                    // With null params, no parameter is bound at all.
                    if (params != null)
                    {
                        Object value = params.get(inputName);
                        Integer type = m_inputs[i].getType();
                        if (type != null)
                        {
                            // The type is a java.sql.Types code taken from the input's type
                            // attribute.
                            statement.setObject(i + 1, value, type.intValue());
                        }
                        else
                        {
                            statement.setObject(i + 1, value);
                        }
                    }
                }

                if (m_maxRowSize > 0)
                {
                    // One extra row is fetched so that going over the limit can be detected. For
                    // example, max-rows 10 gives setMaxRows(11), and the 11th row throws.
                    statement.setMaxRows(m_maxRowSize + 1);
                }

                // execute the query
                boolean hasResultSet = statement.execute();

                if (hasResultSet)
                { // get the result set

                    // Only the first result set is read. An update count leaves the result null.
                    ResultSet resultSet = statement.getResultSet();

                    if (resultSet != null)
                    {
                        int outputCount = m_outputs.length;

                        if (outputCount > 0)
                        {
                            result = new HashMap();

                            // clear the value list of each output
                            for (int i = 0; i < outputCount; i++)
                            {
                                m_outputs[i].clearValues();
                                String outputName = m_outputs[i].getName();
                                // Every output is placed in the map before any row is read, so a
                                // query that returns no rows gives outputs with empty lists, not
                                // null.
                                result.put(outputName, m_outputs[i]);
                            }

                            // populate each output values with the contents of
                            // the result set

                            int rowCount = 0;
                            while (resultSet.next())
                            { // process each row ...

                                rowCount++;

                                if (m_maxRowSize > 0)
                                {
                                    if (rowCount > m_maxRowSize)
                                    {
                                        // The exception carries the partial result, holding the
                                        // values of the rows up to the limit.
                                        throw new TooManyRowsException(m_maxRowSize, result);
                                    }
                                }

                                // process each column based on it's associated
                                // output ...

                                for (int i = 0; i < outputCount; i++)
                                {
                                    // The output index is the 1-based column number in the result
                                    // set.
                                    int index = m_outputs[i].getIndex();
                                    // columns index base is one, as opposed to
                                    // zero
                                    Object value = resultSet.getObject(index);
                                    m_outputs[i].addValue(value);
                                }
                            }
                        }
                    }
                }
            }
            finally
            {
                if (statement != null)
                {
                    // In JDBC, closing the statement also closes its result set.
                    statement.close();
                }
            }
        }

        // return all of the outputs, with values ..
        return result;
    }

    public boolean hasSQL()
    {
        boolean hasSql = false;
        // False when there is no sql element, or when its text is blank.
        if (m_sqlElement != null && m_sqlElement.hasSQL())
        {
            hasSql = true;
        }
        return hasSql;
    }

}
