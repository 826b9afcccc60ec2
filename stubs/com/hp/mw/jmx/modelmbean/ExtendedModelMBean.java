// Stand-in for the outside model MBean: a DynamicMBean over any object, exposing its getters
// (and setters) as attributes and its other public methods as operations.
package com.hp.mw.jmx.modelmbean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class ExtendedModelMBean implements DynamicMBean
{
    private Object m_resource;

    public ExtendedModelMBean(Object resource) {
        m_resource = resource;
    }

    /** The name domain:name=..,type=.. plus the keys of table. */
    public static ObjectName createName(String domain, String name, String type, Hashtable table) throws MalformedObjectNameException {
        Hashtable keys = new Hashtable(table);
        keys.put("name", name);
        keys.put("type", type);
        return new ObjectName(domain, keys);
    }

    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        Method getter = findGetter(attribute);
        if (getter == null) {
            throw new AttributeNotFoundException(attribute);
        }
        return call(getter, null);
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        Method setter = findMethod("set" + attribute.getName(), 1);
        if (setter == null) {
            throw new AttributeNotFoundException(attribute.getName());
        }
        call(setter, new Object[] { attribute.getValue() });
    }

    public AttributeList getAttributes(String[] attributes) {
        AttributeList list = new AttributeList();
        for (int i = 0; i < attributes.length; i++) {
            try {
                list.add(new Attribute(attributes[i], getAttribute(attributes[i])));
            }
            catch (Exception e) {
                // an attribute that cannot be read is left out
            }
        }
        return list;
    }

    public AttributeList setAttributes(AttributeList attributes) {
        AttributeList set = new AttributeList();
        for (int i = 0; i < attributes.size(); i++) {
            Attribute attribute = (Attribute) attributes.get(i);
            try {
                setAttribute(attribute);
                set.add(attribute);
            }
            catch (Exception e) {
                // an attribute that cannot be set is left out
            }
        }
        return set;
    }

    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        Method[] methods = m_resource.getClass().getMethods();
        int count = params == null ? 0 : params.length;
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(actionName) && methods[i].getParameterCount() == count
                && matches(methods[i].getParameterTypes(), signature)) {
                return call(methods[i], params);
            }
        }
        throw new ReflectionException(new NoSuchMethodException(actionName));
    }

    public MBeanInfo getMBeanInfo() {
        List attributes = new ArrayList();
        List operations = new ArrayList();
        Method[] methods = m_resource.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.getDeclaringClass() == Object.class || Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            String attribute = attributeName(m);
            try {
                if (attribute != null) {
                    attributes.add(new MBeanAttributeInfo(attribute, m.getName(), m, findMethod("set" + attribute, 1)));
                }
                else {
                    operations.add(new MBeanOperationInfo(m.getName(), m));
                }
            }
            catch (IntrospectionException e) {
                operations.add(new MBeanOperationInfo(m.getName(), m));
            }
        }
        return new MBeanInfo(m_resource.getClass().getName(), "model MBean of " + m_resource.getClass().getName(),
            (MBeanAttributeInfo[]) attributes.toArray(new MBeanAttributeInfo[0]), new MBeanConstructorInfo[0],
            (MBeanOperationInfo[]) operations.toArray(new MBeanOperationInfo[0]), new MBeanNotificationInfo[0]);
    }

    /** "Foo" for a getter getFoo() or isFoo(), else null. */
    private static String attributeName(Method m) {
        if (m.getParameterCount() != 0 || m.getReturnType() == void.class) {
            return null;
        }
        String name = m.getName();
        if (name.startsWith("get") && name.length() > 3) {
            return name.substring(3);
        }
        if (name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class) {
            return name.substring(2);
        }
        return null;
    }

    private Method findGetter(String attribute) {
        Method getter = findMethod("get" + attribute, 0);
        return getter != null ? getter : findMethod("is" + attribute, 0);
    }

    private Method findMethod(String name, int count) {
        Method[] methods = m_resource.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterCount() == count) {
                return methods[i];
            }
        }
        return null;
    }

    private static boolean matches(Class[] types, String[] signature) {
        if (signature == null) {
            return true;
        }
        for (int i = 0; i < types.length; i++) {
            if (!types[i].getName().equals(signature[i])) {
                return false;
            }
        }
        return true;
    }

    private Object call(Method m, Object[] args) throws MBeanException, ReflectionException {
        try {
            return m.invoke(m_resource, args);
        }
        catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            throw new MBeanException(t instanceof Exception ? (Exception) t : new Exception(t), m.getName());
        }
        catch (IllegalAccessException e) {
            throw new ReflectionException(e, m.getName());
        }
    }
}
