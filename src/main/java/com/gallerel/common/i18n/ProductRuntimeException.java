package com.gallerel.common.i18n;

import java.io.Serializable;
import java.util.MissingResourceException;

/**
 * Unchecked counterpart of ProductException, carrying a MessageDef,
 * message arguments and an optional detail throwable.
 */

public class ProductRuntimeException extends RuntimeException implements Serializable
{
    /**
     * The fields mirror ProductException's, and detail is never handed to RuntimeException, so
     * getCause() returns null. Use getDetail() instead.
     */
    protected MessageDef messageDef;
    protected String englishMessage;
    protected Throwable detail;
    protected Object[] args;
    
    /**
     * Takes the fields from pe directly instead of calling setMessages, so no bundle lookup
     * happens and the argument array is shared with pe.
     */
    public ProductRuntimeException(ProductException pe)
    {
        messageDef = pe.getMessageDef();
        englishMessage = pe.getMessage();
        detail = pe.getDetail();
        args = pe.getArguments();
    }
    
    /**
     * Constructor for creating an exception with no arguments
     * @param messageDef the Message definition
     */
    public ProductRuntimeException(MessageDef messageDef)
    {
        setMessages(messageDef, new Object[0]);
    }
    
    /**
     * Constructor for creating an exception with no arguments
     * and specifying the throwable which caused this exception
     * @param messageDef the Message definition
     * @param t the throwable that caused this exception
     */
    public ProductRuntimeException(MessageDef messageDef, Throwable t)
    {
        detail = t;
        setMessages(messageDef, new Object[0]);
    }
    
    /**
     * Constructor for creating an exception with one argument
     * @param messageDef the Message definition
     * @param arg the first argument 
     */
    public ProductRuntimeException(MessageDef messageDef, Object arg)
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
    public ProductRuntimeException(MessageDef messageDef, Object arg, 
				   Throwable t)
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
    public ProductRuntimeException(MessageDef messageDef, Object arg1, 
				   Object arg2)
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
    public ProductRuntimeException(MessageDef messageDef,
				   Object arg1, Object arg2,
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
    public ProductRuntimeException(MessageDef messageDef, Object[] args)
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
    public ProductRuntimeException(MessageDef messageDef, Object[] args, Throwable t)
    {
        detail = t;
        setMessages(messageDef,args);
    }
    
    protected void setMessages(MessageDef messageDef, Object[] args)
    {
        this.args = args;
        this.messageDef = messageDef;
        // The English text is fixed here at construction, while getLocalizedMessage recomputes the
        // local text on each call.
        if (messageDef != null)
        {
            try
            {
                englishMessage = messageDef.getEnglishMessage(args);
                // This note is added besides the ARG_MISMATCH_TEXT that MessageDef.expandArgs
                // already appends on a count mismatch.
                if (messageDef.getNumParams() != args.length)
                    englishMessage = new StringBuffer()
                            .append(englishMessage)
                            .append("\n(Wrong number of arguments passed)")
                            .toString();
            }
            catch (MissingResourceException ex)
            {
                // A missing bundle or key never makes construction fail; the placeholder text is
                // stored instead.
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
        // Resolved against the default locale at call time. A missing local bundle or key falls
        // back to the stored English text.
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
        // Returns the stored array itself, so changes by a caller show up in later local messages.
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
        // Identity test for the own MessageDef, then down the chain (a chained one may be null).
        // Only ProductException details are followed, so a ProductRuntimeException in the chain
        // ends the walk.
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
        // Null without a MessageDef; otherwise text such as IT_Core:12.
        return (messageDef == null) ? null : messageDef.toString();
    }    

    public String toString()
    {
        // Form: local text, " [", error code, "]", newline, then two spaces and the detail's
        // toString.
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
