package com.gallerel.common.i18n;

import java.io.Serializable;
import java.util.MissingResourceException;

/*
 * A product exception is a subclass of exception with a MessageDef,
 * message arguments, an English and a local message. It also has a detail
 * field that may point to another ProductException.
 */
public class ProductException extends Exception implements Serializable
{
    /**
     * The detail exception is kept in its own field and never passed to Throwable, so getCause()
     * returns null. Chains are walked through getDetail().
     */
    protected MessageDef messageDef;
    protected String englishMessage;
    protected Throwable detail;
    protected Object[] args;
    
    /**
     * Copies the fields as they are, without setMessages, so the English text is not rebuilt and
     * the argument array is shared with pe.
     */
    public ProductException(ProductRuntimeException pe)
    {
        messageDef = pe.getMessageDef();
        englishMessage = pe.getMessage();
        args = pe.getArguments();
        detail = pe.getDetail();
    }
    
    /**
     * Constructor for creating an exception with no arguments
     * @param messageDef the Message definition
     */
    public ProductException(MessageDef messageDef)
    {
        setMessages(messageDef, new Object[0]);
    }
    
    /**
     * Constructor for creating an exception with no arguments
     * and specifying the throwable which caused this exception
     * @param messageDef the Message definition
     * @param t the throwable that caused this exception
     */
    public ProductException(MessageDef messageDef, Throwable t)
    {
        detail = t;
        setMessages(messageDef, new Object[0]);
    }
    
    /**
     * Constructor for creating an exception with one argument
     * @param messageDef the Message definition
     * @param arg the first argument 
     */
    public ProductException(MessageDef messageDef, Object arg)
    {
        Object[] args = new Object[1];
        args[0] = arg;
        setMessages(messageDef,args);
    }
    
    /**
     * Constructor for creating an exception with one argument
     * and specifying the throwable which caused this exception
     * @param messageDef the Message definition
     * @param arg the first argument 
     * @param t the throwable that caused this exception
     */
    public ProductException(MessageDef messageDef, Object arg, Throwable t)
    {
        detail = t;
        Object[] args = new Object[1];
        args[0] = arg;
        setMessages(messageDef,args);
    }
    
    /**
     * Constructor for creating an exception with two arguments 
     * @param messageDef the Message definition
     * @param arg1 first argument
     * @param arg2 second argument
     */
    public ProductException(MessageDef messageDef, Object arg1, Object arg2)
    {
        Object[] args = new Object[2];
        args[0] = arg1;
        args[1] = arg2;
        setMessages(messageDef,args);
    }
    
    /**
     * Constructor for creating an exception with two arguments 
     * and specifying the throwable which caused this exception
     * @param messageDef the Message definition
     * @param arg1 first argument
     * @param arg2 second argument
     * @param t the throwable that caused this exception
     */
    public ProductException(MessageDef messageDef, Object arg1, Object arg2,
			    Throwable t)
    {
        detail = t;
        Object[] args = new Object[2];
        args[0] = arg1;
        args[1] = arg2;
        setMessages(messageDef,args);
    }
    
    /**
     * Constructor for creating an exception with many arguments
     * @param messageDef the Message definition
     * @param args the arguments used by the message definition
     */
    public ProductException(MessageDef messageDef, Object[] args)
    {
        setMessages(messageDef,args);
    }
    
    /**
     * Constructor for creating an exception with many arguments
     * and specifying the throwable which caused this exception
     * @param messageDef the Message definition
     * @param args the arguments used by the message definition
     * @param t the throwable that caused this exception
     */
    public ProductException(MessageDef messageDef, Object[] args, Throwable t)
    {
        detail = t;
        setMessages(messageDef,args);
    }
    
    protected void setMessages(MessageDef messageDef, Object[] args)
    {
        this.args = args;
        this.messageDef = messageDef;
        // With a MessageDef, the English text is built once here. The local text is rebuilt on
        // each getLocalMessage call, using the locale current at that time.
        if (messageDef != null)
        {
            try
            {
                englishMessage = messageDef.getEnglishMessage(args);
                // A count mismatch adds this line on top of the ARG_MISMATCH_TEXT already appended
                // by MessageDef.expandArgs.
                if (messageDef.getNumParams() != args.length)
                    englishMessage = new StringBuffer()
                            .append(englishMessage)
                            .append("\n(Wrong number of arguments passed)")
                            .toString();

            }
            catch (MissingResourceException ex)
            {
                // A missing bundle or key is absorbed here, so construction never fails for that
                // reason.
                englishMessage = "(Text of error message not found)";
            }
        }
        else
        {
            englishMessage = "(No MessageDef associated with error)";
        }
    }

    public String getLocalizedMessage()
    {
       // Routing through getLocalMessage makes Throwable's localized-message hook return the local
       // text.
       return getLocalMessage();
    }
     
   public String getLocalMessage()
    {
        if (messageDef != null)
        {
            try
            {
                String localMessage = messageDef.getLocalMessage(args);
                if (messageDef.getNumParams() != args.length)
                    localMessage = new StringBuffer()
                            .append(localMessage)
                            .append("\n(Wrong number of arguments passed)")
                            .toString();
                return localMessage;
            }
            catch (MissingResourceException ex)
            {
                // Falls back to the English text fixed at construction when the local bundle or
                // key is missing.
                return englishMessage;
            }
        }
        else
        {
            return "(No MessageDef associated with error)";
        }
    }
    
    public String getMessage()
    {
        return englishMessage;
    }
    
    public MessageDef getMessageDef()
    {
        return messageDef;
    }

    public Object[] getArguments()
    {
        // Returns the stored array itself, not a copy.
        return args;
    }
    
    /**
     * Tests if there is a MessageDef on the chain matching the specified
     * error.
     * @param messageDef a MessageDef
     * @return boolean if there is a MessageDef on the chain with the
     * specified error code
     */
    public boolean containsMessage(MessageDef messageDef)
    {
        // The own MessageDef and chained ones are compared by identity (a chained one may be
        // null). The walk stops at the first detail that is not a ProductException.
        if (this.messageDef == messageDef)
            return true;

        for ( Throwable detail = this.detail;
              detail instanceof ProductException;
              detail = ((ProductException) detail).getDetail() )
            if ( ((ProductException) detail).messageDef == messageDef )
                return true;

        return false;
    }
    
    /**
     * Gets the key in the format SUBSYSTEM:ERRNO for this error
     * @return String errcode representing subsystem and errno
     */
    public String getErrCode()
    {
        // Null without a MessageDef; otherwise the text has the form IT_Core:12.
        return (messageDef == null) ? null : messageDef.toString();
    }    

    public String toString()
    {
        // Produces "<local text> [IT_Core:12]", a newline, then two spaces and the detail's own
        // toString, which nests for chained ProductExceptions.
        StringBuffer sb = new StringBuffer();
        sb.append(getLocalizedMessage());
        sb.append(" [");
        sb.append(getErrCode());
        sb.append("]\n");
        if (detail != null)
        {
            sb.append("  ");
            sb.append(detail);
        }
        return sb.toString();
    }

    /**
     * Returns a throwable if there is a detail exception
     * @return Throwable null if there is no detail exception
     */
    public Throwable getDetail()
    {
        return detail;
    }
    
}
