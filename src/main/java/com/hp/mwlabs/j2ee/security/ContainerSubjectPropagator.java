/*
 * Keeps one arbitrary subject object per thread in an InheritableThreadLocal, so threads created
 * afterwards start with their parent's value; unlike ServerSubject it does not log on set.
 */
package com.hp.mwlabs.j2ee.security;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

public class ContainerSubjectPropagator
{
    protected static InheritableThreadLocal m_threadLocal = new InheritableThreadLocal();

    private static final String CLASS =
        ContainerSubjectPropagator.class.getName();

    private static Logger m_logger = LogChannelFactory.getChannel().getLogger();


    public static void setSubject(Object subject) {
        m_threadLocal.set(subject);
    }

    public static Object getSubject() {
        return m_threadLocal.get();
    }

}
