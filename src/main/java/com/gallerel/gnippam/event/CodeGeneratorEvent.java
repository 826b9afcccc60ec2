/*
 * Base of all generator events; it holds only the source component, which EventObject exposes
 * through getSource.
 */
package com.gallerel.gnippam.event;

import java.util.EventObject;

/**
 * @see com.gallerel.gnippam.event.CodeGeneratorListener
 */
public class CodeGeneratorEvent
    extends EventObject
{
    //------------------------------------------------------------------------
    // Public
    //------------------------------------------------------------------------
    
    public CodeGeneratorEvent( Object component )
    {
        // EventObject rejects a null component with IllegalArgumentException.
        super( component );
    }
}
