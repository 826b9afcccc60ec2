/*
 * Callbacks for code generation: warnings, errors and each created compilation unit share one
 * event type, while registration gets its own.
 */
package com.gallerel.gnippam.event;

import java.util.EventListener;

public interface CodeGeneratorListener
    extends EventListener
{
    public void warning( final CodeGeneratorEvent cge );
    public void error( final CodeGeneratorEvent cge );
    public void compilationUnitCreated( final CodeGeneratorEvent cge );

    public void codeGeneratorRegistered( final CodeGeneratorRegisteredEvent re );
}
