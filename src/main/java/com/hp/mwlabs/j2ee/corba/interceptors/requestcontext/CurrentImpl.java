/*
 * Implements Current on top of PICurrent, using two slot ids chosen by the initializer: one for
 * data the caller sends, one for data received. setLocalData wraps a string in an Any and stores
 * it in the thread's slot, where the client interceptor picks it up once the next request copies
 * the thread scope; the getters read a slot back and accept only a non-null string.
 */
package com.hp.mwlabs.j2ee.corba.interceptors.requestcontext;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mwlabs.j2ee.corba.interceptors.requestcontext.CurrentPackage.NoContext;

import org.omg.CORBA.Any;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.PortableInterceptor.InvalidSlot;

class CurrentImpl
        extends LocalObject
        implements Current
{

    private org.omg.PortableInterceptor.Current m_PICurrent;

    private int m_localSlot;

    private int m_receivedSlot;

    protected static Logger m_logger =
            LogChannelFactory.getChannel().getLogger();

    private static final String CLASS =
            CurrentImpl.class.getName();

    public CurrentImpl(org.omg.PortableInterceptor.Current pi_current,
            int local_slot, int received_slot)
    {
        m_PICurrent = pi_current;
        m_localSlot = local_slot;
        m_receivedSlot = received_slot;
    }

    public String getReceivedData() throws NoContext
    {
        try
        {
            // m_receivedSlot is the same id the initializer hands to the server request
            // interceptor.
            Any receivedAny = m_PICurrent.get_slot(m_receivedSlot);
            String receivedData = null;

            // NoContext is raised when the slot holds no string.
            if (receivedAny.type().kind() == TCKind.tk_string
                && (receivedData = receivedAny.extract_string()) != null)
            {
            	
                m_logger.debug("receivedData", receivedData);
            }
            else
            {
                throw new NoContext();
            }

            return receivedData;
        }
        catch (InvalidSlot is)
        {
            // should never happen
            throw new INTERNAL();
        }
    }

    public void setLocalData(String data)
    {
        try
        {
            m_logger.debug("setData", data);

            // Example: setLocalData("abc") stores a string Any holding "abc", and a later
            // request's send_request encodes exactly that Any.
            Any localAny = ORB.init().create_any();
            localAny.insert_string(data);

            m_PICurrent.set_slot(m_localSlot, localAny);
        }
        catch (InvalidSlot is)
        {
            // should never happen
            throw new org.omg.CORBA.INTERNAL();
        }
    }

    public String getLocalData() throws NoContext
    {
        try
        {
            Any localAny = m_PICurrent.get_slot(m_localSlot);
            String localData = null;

            // An unset slot has kind tk_null, so calling getLocalData before any setLocalData
            // raises NoContext.
            if (localAny.type().kind() == TCKind.tk_string
                && (localData = localAny.extract_string()) != null)
            {
                m_logger.debug("getData", localData);
            }
            else
            {
                throw new NoContext();
            }

            return localData;
        }
        catch (InvalidSlot is)
        {
            // should never happen
            throw new org.omg.CORBA.INTERNAL();
        }
    }
}
