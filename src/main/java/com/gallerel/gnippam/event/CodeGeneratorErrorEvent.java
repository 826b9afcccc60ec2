/*
 * Error-specific event whose only state is the source component; listeners can tell errors from
 * warnings by its type.
 */
package com.gallerel.gnippam.event;

public class CodeGeneratorErrorEvent
    extends CodeGeneratorEvent
{
    //------------------------------------------------------------------------
    // Public
    //------------------------------------------------------------------------
    
    public CodeGeneratorErrorEvent( Object component )
    {
        super( component );
    }
}
