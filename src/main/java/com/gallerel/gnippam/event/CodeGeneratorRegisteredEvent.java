package com.gallerel.gnippam.event;

/**
 * Fired when the manager has created a code generator. The source is the
 * generator's class name.
 */
public class CodeGeneratorRegisteredEvent
    extends CodeGeneratorEvent
{
    private String m_revision;

    public CodeGeneratorRegisteredEvent( Object generatorClassName, String revision )
    {
        super( generatorClassName );
        m_revision = revision;
    }

    public String getRevision()
    {
        return m_revision;
    }
}
