/*
 * Every callback has an empty body, so a listener subclass can override just the events it handles
 * and let the rest be ignored.
 */
package com.gallerel.gnippam.event;

/**
 * Empty implementation of <tt>CodeGeneratorListener</tt>.
 *
 * @see com.gallerel.gnippam.event.CodeGeneratorListener
 */
public class CodeGeneratorAdapter
    implements CodeGeneratorListener
{
    //------------------------------------------------------------------------
    // CodeGeneratorListener implementation
    //------------------------------------------------------------------------
    
    public void warning( final CodeGeneratorEvent cge ) {}

    public void error( final CodeGeneratorEvent cge ) {}

    public void compilationUnitCreated( final CodeGeneratorEvent cge ) {}
    
    /**
     * Registration events use their own event type and are dropped too.
     */
    public void codeGeneratorRegistered( final CodeGeneratorRegisteredEvent re ) {}
}
