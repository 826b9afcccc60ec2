// Stand-in for the old ORB's proprietary POA policy value (an IDL enum), named by the POA
// policy strategy chosen only on that ORB.
package com.gallerel.corba.IT_PortableServer;

import org.omg.CORBA.portable.IDLEntity;

public class PersistenceModePolicyValue implements IDLEntity
{
    public static final int _DIRECT_PERSISTENCE = 0;
    public static final PersistenceModePolicyValue DIRECT_PERSISTENCE = new PersistenceModePolicyValue(_DIRECT_PERSISTENCE);

    private int m_value;

    protected PersistenceModePolicyValue(int value) {
        m_value = value;
    }

    public int value() {
        return m_value;
    }
}
