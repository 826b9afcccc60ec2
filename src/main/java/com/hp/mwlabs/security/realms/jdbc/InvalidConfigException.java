package com.hp.mwlabs.security.realms.jdbc;

import com.hp.mw.common.lang.LocalizedException;

/**
 ** Exception thrown when getting an invalid configuration error.
 */
public class InvalidConfigException extends LocalizedException
{
//  ---------------------------------------------------------------------------
//  Static variables
//  ---------------------------------------------------------------------------

    /** Name of this class. */
    public static final String CLASS = classForName("com.hp.mwlabs.security.realms.jdbc.InvalidConfigException").getName();

//  ---------------------------------------------------------------------------
//  Constructors
//  ---------------------------------------------------------------------------

    /**
     ** Constructor.
     **
     ** @param bundle Name of the resource bundle from which to retrieve the
     **               localized message of the exception.
     ** @param messageCode Message code.
     */
    public InvalidConfigException(String bundle, int messageCode)
    {
        // Invoke the parent constructor
        super(bundle, messageCode);
    }

    /**
     ** Constructor.
     **
     ** @param bundle Name of the resource bundle from which to retrieve the
     **               localized message of the exception.
     ** @param messageCode Message code.
     ** @param param0 First parameter to the message.
     */
    public InvalidConfigException(String bundle, int messageCode, Object param0)
    {
        // Invoke the parent constructor
        super(bundle, messageCode, param0);
    }

    /**
     ** Constructor.
     **
     ** @param bundle Name of the resource bundle from which to retrieve the
     **               localized message of the exception.
     ** @param messageCode Message code.
     ** @param param0 First parameter to the message.
     ** @param param1 Second parameter to the message.
     */
    public InvalidConfigException(String bundle, int messageCode, Object param0, Object param1)
    {
        // Invoke the parent constructor
        super(bundle, messageCode, param0, param1);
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
            // The call comes from this class's own static initializer, with its own name, so the
            // class is already being initialized by this thread. Class.forName then returns
            // without initializing it again.
            clsz = Class.forName(className);
        }
        catch (ClassNotFoundException cnfException)
        {
            // Turned into an unchecked Error so static field initializers can call this method
            // without a throws clause. The message of the original exception is kept, but the
            // exception itself is not attached as a cause.
            throw new NoClassDefFoundError(cnfException.getMessage());
        }

        // Return the class
        return clsz;
    }
}
