/*
 * Runs a named, ordered group of statements parsed from a sql-operation element and merges their
 * named outputs into one map. How a run goes depends on whether any statement carries SQL. If none
 * does, every statement only copies parameters to outputs and gets no connection. Otherwise they
 * run on the caller's connection, and several statements run as one transaction. In each SQL path,
 * the caller's auto-commit setting is restored afterwards.
 */
package com.hp.mwlabs.security.realms.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SQLOperation
{
//  ---------------------------------------------------------------------------
//  Static variables
//  ---------------------------------------------------------------------------

    // Name of this class.
    public static final String CLASS = classForName("com.hp.mwlabs.security.realms.jdbc.SQLOperation").getName();
    
    public static final String OPERATION_TAG = "sql-operation";
    public static final String NAME_ATTR = "name";
    
    private String m_name = null;
    private SQLStatement m_statements[] = null;
    
    private boolean m_hasSQL = false;

    public SQLOperation(Element operationElement) throws InvalidConfigException 
	{
		// extract the various children        
		// required on the operation
        m_name = operationElement.getAttribute(NAME_ATTR);             

        // getAttribute yields an empty string for a missing attribute, so a missing or blank name
        // is rejected with code 100.
        if (m_name != null && m_name.trim().length() < 1)         
		{
			throw new InvalidConfigException(CLASS, 100);         
		}                         

		// might have several statements
        NodeList statementNodes = operationElement.getElementsByTagName(SQLStatement.STATEMENT_TAG);
        // getElementsByTagName finds every descendant statement element in document order, and
        // that order is the execution order.
        int statementsCount = statementNodes.getLength();                  
		if (statementsCount > 0)
		{                 
			m_statements = new SQLStatement[statementsCount];                                  
			for (int s = 0; s < statementsCount; s++)                 
			{                     
				Element statementElement = (Element) statementNodes.item(s);                     

				// An InvalidConfigException from a statement propagates, so OperationEngine skips
				// the whole operation rather than loading it with that statement missing.
				SQLStatement sqlStatement = new SQLStatement(statementElement);                     
				if (sqlStatement != null)                     
				{                         
					m_statements[s] = sqlStatement;
					// One statement with non-blank SQL is enough to send the whole operation down
					// the connection-using paths.
					if (!m_hasSQL && sqlStatement.hasSQL())
					{
						m_hasSQL = true;
					}
				}                
			}         
        }		 
	}

    public String getName()
    {
        return m_name;
    }

    public Map execute(Connection connection, Map params) throws SQLException 
	{
		Map results = null;

		// m_statements stays null when no statement elements exist, so such an operation returns
		// null.
		if (m_statements != null)
		{
			int statementCount = m_statements.length;
			if (statementCount > 1)
			{
				results = new HashMap();

				// No statement has SQL, so each one only maps parameters to outputs and is given a
				// null connection.
				if (!hasSQL())
				{
                    // lets just execute all statements and get their outputs which
                    // which we can pass as outputs of this operation

					for (int i = 0; i < statementCount; i++)
					{
						SQLStatement sqlStatement = m_statements[i];

						Map result = sqlStatement.execute(null, params);
						if (result != null) 
						{
							// Later outputs replace earlier ones of the same name; if two
							// statements both define output "id", the second statement's output
							// wins.
							results.putAll(result);
						}
					} 
                }
                else
                {
                    // we want to run all statements in a transaction if possible
                    
                    boolean autoCommit = connection.getAutoCommit();
                    // Auto-commit is turned off so all statements share one transaction.
                    // Statements without SQL in the group receive the connection but SQLStatement
                    // does not use it for them.
                    connection.setAutoCommit(false);
                    
                    try 
                    {
						for (int i = 0; i < statementCount; i++)
						{
							SQLStatement sqlStatement = m_statements[i];

							Map result = sqlStatement.execute(connection, params);
							if (result != null)					 
							{
								results.putAll(result);
							}
						} 
                        
                        // The commit happens only after every statement has run without throwing.
                        connection.commit();
                    }
                    catch(TooManyRowsException tmre)
                    {
                        // Work done so far is rolled back, and the same exception is rethrown to
                        // the caller. Merged results are not returned.
                        connection.rollback();
                        throw tmre;
                    }
                    catch(SQLException sqle)
                    {
                        connection.rollback();
                        throw sqle;
                    }
                    finally
                    {
                        // Runs on success and on failure, so the connection goes back to the
                        // caller in its original mode.
                        connection.setAutoCommit(autoCommit);
                    }
                }
            }             
			else if (statementCount > 0)             
			{
				// just one                 
				SQLStatement sqlStatement = m_statements[0];
				if (sqlStatement.hasSQL())
                {
                    // run the single statement with auto-commit enabled,
                    // restoring the previous auto-commit mode afterwards

					boolean autoCommit = connection.getAutoCommit();

                    try
                    {
                        connection.setAutoCommit(true);
                        results = sqlStatement.execute(connection, params);
                    }
                    finally
                    {
                        connection.setAutoCommit(autoCommit);
                    }
				}                 
				else                 
				{                     
					// A lone statement without SQL needs no connection, so the caller may pass
					// null here.
					results = sqlStatement.execute(null, params);                 
				}             
			}         
		}         
		
		// Null when there are no statements, or when the single statement produced no outputs or
		// no result set.
		return results;             
	}         
       
    public boolean hasSQL()
    {
        // True if at least one statement had non-blank SQL at construction time.
        return m_hasSQL;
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
            // CLASS is initialised through this method, so a missing class makes initialisation of
            // SQLOperation itself fail instead of leaving CLASS null.
            throw new NoClassDefFoundError(cnfException.getMessage());
        }

        // Return the class
        return clsz;
    }
}
