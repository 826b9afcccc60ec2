package com.gallerel.common.i18n;

import java.io.Serializable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A MessageDef identifies a message by the resource bundle of its defining
 * class and an errno, and retrieves the English and localized messages at
 * run time.
 *
 * <p>
 *
 * If the message contains argument placeholders of the format %[0-9]+,
 * call getEnglishMessage or getLocalMessage passing in an Object[] padded
 * with the appropriate number of args.
 */
public class MessageDef implements Serializable
{
    /**
     * Message to append to expanded message when the number of args passed
     * in doesn't match with the number expected by the message definition
     */
    public static final String ARG_MISMATCH_TEXT =
            "(Number of args passed doesn't match with number expected by message)";

    protected String subsystem;
    protected int errno;
    protected String bundle;
    protected int params;
    
    /**
     * Constructor.  Derives the subsystem name from the name of the caller class.
     * @param caller the class of the static message definition, usually with the name
     *               <bundle>Messages
     * @param errno the error number
     * @param params the number of parameters in the message text.  This is used
     *               for runtime checking, and to give users a warning if they
     *               forget to call the getMessage method correctly.
     */
    public MessageDef(Class caller, int errno, int params)
    {
        // The caller's fully qualified class name doubles as the resource bundle base name. For
        // a.b.CoreMessages the subsystem becomes "IT_Core", which is the simple name minus its
        // last eight characters. A simple name shorter than "Messages" makes substring throw
        // StringIndexOutOfBoundsException.
        this.bundle = caller.getName();

        // assuming caller is <bundle>Messages
        subsystem = new StringBuffer()
                .append("IT_")
                .append(bundle.substring(bundle.lastIndexOf(".")+1,
                                         bundle.length()
                                            - "Messages".length()))
                .toString();

        this.errno = errno;
        this.params = params;
    }

    /**
     * Returns the message resource bundle
     *
     * @return returns the message resource bundle named after the caller class. 
     */
    public ResourceBundle getMessageBundle()
    {
        return ResourceBundle.getBundle(bundle);
    }

    /**
     * Returns the local message resource bundle
     *
     * @return returns the message resource bundle named after the caller class
     *     for the default locale. 
     */
    public ResourceBundle getLocalMessageBundle()
    {
        return ResourceBundle.getBundle(bundle, Locale.getDefault());
    }
    
    /**
     * Returns the subsystem name
     * @return returns the subsystem name
     */    
    public String getSubsystem()
    {
        return this.subsystem;
    }

    /**
     * Returns the error number
     * @return returns the error number
     */    
    public int getErrno()
    {
        return this.errno;
    }
    
    public String toString()
    {
        return new StringBuffer()
            .append(subsystem)
            .append(":")
            .append(errno)
            .toString();
    }

    /**
     * Throw an IllegalArgumentException if this message takes one or more arguments
     */
    private void checkZeroParams()
    {
        if (getNumParams () > 0)
        {
            throw new IllegalArgumentException
                ("No args version of getEnglishMesssage can only be called if "
                 + "there are no substitutions in the message string");
        }
    }

    /**
     * Returns English message if the message takes no arguments.
     * Throws an IllegalArgumentException if the message takes args
     * and getEnglishMessage(Object[]) should be called instead
     */
    public String getEnglishMessage() throws MissingResourceException
    {
        // Messages declared with params > 0 reject this form with IllegalArgumentException before
        // any bundle lookup.
        checkZeroParams();
        return getEnglishMessage(new Object[0]);
    }

    /**
     * Returns English message
     * @return returns the English message
     */    
    public String getEnglishMessage(Object[] args)
        throws MissingResourceException
    {
        // The bundle key is errno in decimal, so errno 12 looks up "12". A missing bundle or key
        // throws MissingResourceException to the caller.
        return expandArgs(getMessageBundle().getString(String.valueOf(errno)),
                          args);
    }
    
    /**
     * Returns local message if the message takes no arguments.
     * Throws an IllegalArgumentException if the message takes args
     * and getLocalMessage(Object[]) should be called instead
     */
    public String getLocalMessage() throws MissingResourceException
    {
        checkZeroParams();
        return getLocalMessage(new Object[0]);
    }

    /**
     * Returns local message
     * @return returns the local message
     */    
    public String getLocalMessage(Object[] args)
        throws MissingResourceException
    {
        return expandArgs(getLocalMessageBundle().getString(String.valueOf(errno)),
                          args);
    }

    /**
     * Returns number of parameters expected by this message
     * @return returns number of parameters
     */    
    public int getNumParams()
    {
        return params;
    }

    protected String expandArgs(String msg, Object[] args)
    {
        // Null args returns the raw text and skips the count check entirely.
        if (args == null)
            return msg;
        
        // Counting down replaces "%10" before "%1", so "%1" cannot match the front of "%10". Only
        // the first occurrence of each placeholder is replaced.
        for (int i = args.length - 1; i >= 0; --i)
        {
            String s = new StringBuffer().append("%").append(i).toString();
            // The loop stops at the first absent placeholder, working down from the highest index,
            // and lower ones then stay unexpanded.
            int ix = msg.indexOf(s);
            if (ix == -1)
                break;
            
            msg = new StringBuffer()
                .append(msg.substring(0,ix))
                .append(args[i])
                .append(msg.substring(ix+s.length()))
                .toString();
        }
        
        // A count mismatch appends ARG_MISMATCH_TEXT after one space, e.g. when two args are given
        // for a one-parameter message.
        if (args.length != getNumParams())
            msg = new StringBuffer()
                .append(msg)
                .append(" ")
                .append(ARG_MISMATCH_TEXT)
                .toString();
        return msg;
    }
    
}
