// Stand-in for the outside service framework: the JMX agent a service gets from its context.
// It is an MBeanServer that remembers the MBeans registered through it, so that
// unregisterMBeans() can remove them all. create(server) gives one over a real MBeanServer.
package com.hp.mw.csf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public interface Agent extends MBeanServer
{
    /** Unregisters every MBean registered through this agent. */
    void unregisterMBeans();

    static Agent create(MBeanServer server) {
        List names = new ArrayList();
        return (Agent) Proxy.newProxyInstance(Agent.class.getClassLoader(), new Class[] { Agent.class },
            (proxy, method, args) -> {
                if (method.getName().equals("unregisterMBeans")) {
                    synchronized (names) {
                        for (int i = 0; i < names.size(); i++) {
                            if (server.isRegistered((ObjectName) names.get(i))) {
                                server.unregisterMBean((ObjectName) names.get(i));
                            }
                        }
                        names.clear();
                    }
                    return null;
                }
                Object result;
                try {
                    result = method.invoke(server, args);
                }
                catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                synchronized (names) {
                    if (method.getName().equals("registerMBean") || method.getName().equals("createMBean")) {
                        names.add(((ObjectInstance) result).getObjectName());
                    }
                    else if (method.getName().equals("unregisterMBean")) {
                        names.remove(args[0]);
                    }
                }
                return result;
            });
    }
}
