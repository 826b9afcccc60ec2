package com.gallerel.corba.rmi;

import javax.rmi.CORBA.Stub;

/**
 * Implementation of the RMI-IIOP StubDelegate.
 *
 */
public class StubDelegateImpl implements javax.rmi.CORBA.StubDelegate
{
    /**
     * <p> Returns value for the hashCode method for this stub.
     * <p> We ask the associated proxy/delegate to generate this hashCode.
     *
     * @param stub stub.
     * @return int hashCode for this stub
     */
    public int hashCode(Stub stub) {
        int hash = 0;
        // Only CORBA_2_3 ObjectImpl stubs are supported; the hash comes from their delegate.
        // Anything else throws RuntimeException instead of returning a hash.
        if (stub instanceof org.omg.CORBA_2_3.portable.ObjectImpl) {
            org.omg.CORBA.portable.Delegate delegate =
                stub._get_delegate();

            hash = delegate.hashCode(stub);
        }
        else {
            throw new RuntimeException("Stub not instance of ObjectImpl as expected" +
                                       ", stub type=" + stub.getClass().getName());
        }
        return hash;
    }

    /**
     * <p> Compares specified object to the stub for equality.
     * <p> Asks the stub's delegate whether the specified object
     * refers to the same object.
     *
     * @param stub stub.
     * @param other object to compare.
     * @return boolean true if equal.
     */
    public boolean equals (Stub stub, Object other)
    {
        boolean flag = false;
        // A null or non-stub other gives false.
        if (other instanceof Stub) {
            Stub otherStub = (Stub)other;

            flag = stub._is_equivalent(otherStub);
        }

        return flag;
    }

    /**
     * <p> Returns value for the toString method for this stub.
     * <p> We ask the associated orb for this string.
     *
     * @param stub stub.
     * @return String string representing stub, or null if it cannot be stringified.
     */
    public String toString(Stub stub) {
        String stringified = null;

        try {
            // _orb() throws BAD_OPERATION when no delegate is set, which yields null here, and
            // writeObject then refuses to serialize.
            stringified = stub._orb().object_to_string(stub);
        }
        catch (org.omg.CORBA.BAD_OPERATION bop) {
            // leave the result null
        }
        return stringified;
    }

    /**
     * <p> Connect a remote object which may have been deserialized to
     *     an orb. Does nothing.
     *
     * @param stub stub.
     * @param orb orb to which remote object is to be connected.
     * @throws java.rmi.RemoteException exceptions encountered with
     *                        remote side.
     */
    public void connect(Stub stub, org.omg.CORBA.ORB orb)
        throws java.rmi.RemoteException
    {
    }

    /**
     * <p> Reads a stringified object reference and uses its delegate
     *     for the stub.
     *
     * @param stub stub.
     * @param in stream to process serialized stub.
     * @throws java.io.IOException.
     * @throws java.lang.ClassNotFoundException.
     */
    public void readObject (Stub stub, java.io.ObjectInputStream in)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        String   stringified;
        try {
            // Reads exactly the single String written by writeObject and resolves it through the
            // ORB from ORBHolder, so the two methods must stay in step.
            stringified = (String)in.readObject();
            org.omg.CORBA.Object obj =
                com.hp.mwlabs.common.util.corba.ORBHolder.getORB().string_to_object(stringified);

            if (obj instanceof org.omg.CORBA_2_3.portable.ObjectImpl &&
                stub instanceof org.omg.CORBA_2_3.portable.ObjectImpl) {
                // obtain delegate from stringified and use as the delegate for this stub
                stub._set_delegate(((org.omg.CORBA_2_3.portable.ObjectImpl)obj)._get_delegate());
            }
            else {
                throw new RuntimeException("Stub or Object not instance of ObjectImpl as expected" +
                         ", stub type=" + stub.getClass().getName());
            }
        }
        catch (Exception e) {
            throw new java.io.IOException(
                         "StubDelegateImpl.readObject failed with: " + e.toString());
        }
    }

    /**
     * <p> Serializes a specified stub as its stringified object reference.
     *
     * @param stub stub.
     * @param out stream to process serialized stub.
     * @throws java.io.IOException.
     */
    public void writeObject (Stub stub, java.io.ObjectOutputStream out)
        throws java.io.IOException
    {
        String stringified = this.toString(stub);

        // A null string means the stub could not be stringified, and nothing is written then.
        if (stringified != null) {
            out.writeObject(stringified);
        }
        else {
            throw new java.io.IOException(
                    "orb.object_to_string failed for stub: "
                    + (stub == null ? "null" : stub.getClass().getName()));
        }
    }
}
