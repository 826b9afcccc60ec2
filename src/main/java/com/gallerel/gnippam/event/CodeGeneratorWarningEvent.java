/*
 * Warning-specific event holding only the source component; its type alone distinguishes warnings
 * from errors and other events.
 */
package com.gallerel.gnippam.event;

public class CodeGeneratorWarningEvent
    extends CodeGeneratorEvent
{
    //------------------------------------------------------------------------
    // Public
    //------------------------------------------------------------------------
    
    public CodeGeneratorWarningEvent( Object component )
    {
        super( component );
    }
}
