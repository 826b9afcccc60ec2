// Stand-in for the old ORB's helper of its proprietary POA policy value: puts the enum into
// an Any (IDL enums travel as an unsigned long).
package com.gallerel.corba.IT_PortableServer;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.OutputStream;

public class PersistenceModePolicyValueHelper
{
    public static void insert(Any any, PersistenceModePolicyValue value) {
        OutputStream out = any.create_output_stream();
        out.write_ulong(value.value());
        any.read_value(out.create_input_stream(), type());
    }

    public static TypeCode type() {
        return ORB.init().create_enum_tc("IDL:IT_PortableServer/PersistenceModePolicyValue:1.0",
            "PersistenceModePolicyValue", new String[] { "DIRECT_PERSISTENCE" });
    }
}
