package com.hp.mwlabs.j2ee.corba.naming;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.Logger;

import java.util.List;

import org.omg.CORBA.UserException;
import org.omg.CosNaming.BindingHolder;
import org.omg.CosNaming.BindingIterator;
import org.omg.CosNaming.BindingIteratorHelper;
import org.omg.CosNaming.BindingIteratorOperations;
import org.omg.CosNaming.BindingIteratorPOA;
import org.omg.CosNaming.BindingIteratorPOATie;
import org.omg.CosNaming.BindingListHolder;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;

/**
 * A simple BindingIterator for use in list operations.
 */
class BindingIteratorImpl implements BindingIteratorOperations {

    private static Logger m_logger = LogChannelFactory.getChannel().getLogger();
    private NamingContextImpl m_context;
    private List m_contents;
    private int m_index;
    private BindingIteratorPOA m_servant;
            
    /**
     * Return the next binding in the iterated set (if any). After the
     * end of the set is reached, any further calls return a dummy binding
     * and fail (return false).
     */
    public boolean next_one(BindingHolder b) {
        if (m_index >= m_contents.size()) {
            b.value = m_context.newBinding("dummy");
            return false;
        }
        else {
            b.value = m_context.newBinding((String) m_contents.get(m_index++));
            return true;
        }
    }

    /**
     * Return the next bindings in the iterated set (if any). If the entire
     * set is returned, the list returned may be smaller than the size requested.
     */

    public boolean next_n(int how_many, BindingListHolder list) {
        list.value = m_context.newBindingList(m_contents, m_index, how_many);
        m_index += list.value.length;
        return (list.value.length > 0);
    }


    public void destroy() {
        try {
            m_context.getRootPOA().deactivate_object(m_context.getRootPOA().servant_to_id(m_servant));
        } catch (UserException e) {
            // no longer active: nothing to release
        }
    }

    static BindingIterator newIterator(NamingContextImpl context, List contents, int startIndex) {
        try {
            return BindingIteratorHelper.narrow(context.getRootPOA().servant_to_reference(
                new BindingIteratorImpl(context, contents, startIndex).getServant()));
        } catch (Throwable t) {
            if (m_logger.getChannel().getLevel() == LogConstants.LOG_LEVEL_DEBUG) {
                t.printStackTrace();
            }
            return null;
        }
    }

    private BindingIteratorImpl(NamingContextImpl context, List contents, int startIndex) {
        m_context = context;
        m_contents = contents;
        m_index = startIndex;
        m_servant = new BindingIteratorPOATie(this);
        try {
            m_context.getRootPOA().activate_object(m_servant);
        } catch (ServantAlreadyActive e) {
            throw new RuntimeException("Unable to activate: " + e);
        } catch (WrongPolicy e) {
            throw new RuntimeException("Unable to activate: " + e);
        }

    }

    private BindingIteratorPOA getServant() {
        return m_servant;
    }

}
