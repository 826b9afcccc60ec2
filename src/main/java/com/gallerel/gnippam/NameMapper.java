package com.gallerel.gnippam;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Maps Java classes, public methods and bean-style properties to IDL names. Results are cached in
 * static tables that are never cleared.
 */
public class NameMapper {
    protected static final String ARRAY_PACKAGE_PREFIX = "org::omg::boxedRMI::seq";
    protected static final String MANGLED_ARRAY_PACKAGE_PREFIX = "org_omg_boxedRMI_seq";
    protected static final char UNDERSCORE = '_';
    protected static final String METHOD_PARAMETER_SEPARATOR = "__";
    protected static final String MODULE_SEPARATOR = "::";
    protected static final String PREFIX_FOR_LEADING_UNDERSCORE = "J_";

    /**
     * Keys are Class objects and values are IDL type names, seeded below and extended by
     * getMappedTypeName.
     */
    private static Hashtable mappedTypeNames = new Hashtable();
    /**
     * Keys are Method objects; only mapMethod writes to it.
     */
    private static Hashtable mappedMethodNames = new Hashtable();
    /**
     * Matched case-sensitively against the whole mangled name, so "Module" or "in__long" never
     * matches.
     */
    private static Set idlKeywords = new HashSet();

    static {
        mappedTypeNames.put(boolean.class, "boolean");
        mappedTypeNames.put(char.class, "wchar");
        mappedTypeNames.put(byte.class, "octet");
        mappedTypeNames.put(short.class, "short");
        mappedTypeNames.put(int.class, "long");
        // Written without a space so that a mangled name embedding it, such as "foo__long_long",
        // stays one identifier.
        mappedTypeNames.put(long.class, "long_long");
        mappedTypeNames.put(float.class, "float");
        mappedTypeNames.put(double.class, "double");
        mappedTypeNames.put(String.class,
                            "CORBA::WStringValue");
        mappedTypeNames.put(Object.class,
                            "java::lang::Object");
        mappedTypeNames.put(Class.class,
                            "javax::rmi::CORBA::ClassDesc");
        mappedTypeNames.put(java.io.Serializable.class,
                            "java::io::Serializable");
        mappedTypeNames.put(java.io.Externalizable.class,
                            "java::io::Externalizable");
        mappedTypeNames.put(java.rmi.Remote.class,
                            "java::rmi::Remote");
        mappedTypeNames.put(org.omg.CORBA.Object.class,
                            "Object");

        // fill set with IDL keywords
        idlKeywords.add("module");
        idlKeywords.add("typedef");
        idlKeywords.add("unsigned");
        idlKeywords.add("wchar");
        idlKeywords.add("octet");
        idlKeywords.add("any");
        idlKeywords.add("object");
        idlKeywords.add("fixed");
        idlKeywords.add("struct");
        idlKeywords.add("union");
        idlKeywords.add("enum");
        idlKeywords.add("sequence");
        idlKeywords.add("string");
        idlKeywords.add("wstring");
        idlKeywords.add("exception");
        idlKeywords.add("readonly");
        idlKeywords.add("attribute");
        idlKeywords.add("oneway");
        idlKeywords.add("idempotent");
        idlKeywords.add("in");
        idlKeywords.add("out");
        idlKeywords.add("inout");
        idlKeywords.add("raises");
        idlKeywords.add("context");
        idlKeywords.add("valuebase");
        idlKeywords.add("value");
        idlKeywords.add("truncatable");
        idlKeywords.add("custom");
        idlKeywords.add("local");
        idlKeywords.add("supports");
    }

    public NameMapper() {
        super();
    }

    /** Returns the mangled IDL name of Method <B>m</B>, which is a method
     *  of class <B>clazz</B>.
     *
     *  @param clazz Class containing the method to be mangled.
     *  @param m     Method to be mangled.
     */
    public static String getMethodName(Class clazz, Method m) {
        // A cache miss mangles all public methods of clazz together, since names depend on their
        // lower-cased group. Returns null if m is not among clazz.getMethods(). A null m throws,
        // because Hashtable rejects null keys.
        String methodName = null;

        if ((methodName = (String)mappedMethodNames.get(m)) == null) {
            NameMapper.mangleAllMethods(clazz);
            methodName = (String)mappedMethodNames.get(m);
        }        
        return methodName;
    }

    /** Returns the module name which corresponds to the name of the 
     *  package to which the class of the specified object belongs.
     *
     *  @param pkgName package name for which the IDL name is returned.
     */
    public static String getModuleName(String pkgName) {
        StringTokenizer st;
        String token;
        StringWriter sw = new StringWriter();

        // Empty tokens are skipped: "java.util" gives "java::util" and "" gives "".
        st = new StringTokenizer(pkgName,".");
        while(st.hasMoreTokens()) {
            token = st.nextToken();
            sw.write(token);
            if (st.hasMoreTokens()) sw.write(MODULE_SEPARATOR);
        }

        return sw.toString();
    }

    /** Returns the mangles IDL name of type <B>clz</B>.
     *
     *  @param clz type to be mangled
     */
    public static String getMappedTypeName(Class clz) {
        String  mappedName;

        if((mappedName = (String)mappedTypeNames.get(clz)) != null) {
            return mappedName;
        }
        if (clz.isArray()) {
            // the following loop iterates n times, n is the number of
            // dimensions of the array. at each iteration type gets the
            // value of the component type of the array which it currently
            // represents.
            Class type = clz;
            int dimensions = 0;
            // clz is an array, so at least one step is taken. int[] gives
            // "org::omg::boxedRMI::seq1_long".
            do {
                dimensions += 1;
                type = type.getComponentType();
            } while (type.isArray());
    
            mappedName = ARRAY_PACKAGE_PREFIX + Integer.toString(dimensions) + "_" + getMappedTypeName(type);
        } else {
            // For example, java.util.Date gives "java_util_Date".
            mappedName = clz.getName().replace('.', UNDERSCORE);
        }
    
        // Concurrent callers may both store the same name; the value depends only on clz.
        mappedTypeNames.put(clz, mappedName);
    
        return mappedName;
    }

    /** 
     * Mangles all methods of the specified class.
     * All public methods are grouped according to their name. Then, 
     * a suffix is added to each of the methods in the group.
     *
     * @param clz class which defines the mehtods to be mangled
     */
    protected static void mangleAllMethods(Class clz) {
        Method[] methods = clz.getMethods();
        Hashtable allMethods = new Hashtable();

        for(int i = 0; i < methods.length; i++) {
            // Overloads and names that differ only by case share one lower-cased key.
            String name = methods[i].getName().toLowerCase();

            if(allMethods.containsKey(name)) {
                // group all overloaded method together in the 
                // hashtable entry which is addressed by
                // the method name.
                ArrayList list = (ArrayList)allMethods.get(name);
                list.add(methods[i]);
            } else {
                ArrayList list = new ArrayList(1);
                list.add(methods[i]);
                allMethods.put(name,list);
            }
        }

        // Lists are mangled independently, so enumeration order does not matter.
        Enumeration keys = allMethods.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            ArrayList list = (ArrayList)allMethods.get(key);
            mangleMethodList(list);
        }
    }

    /**
     * Mangles the methods in the methods in the specified list.
     *
     * @param list methods to be mangled.
     */
    private static void mangleMethodList(ArrayList list) {
        // Lists are never empty. Every method in a list of several is treated as overloaded, even
        // when the names differ only by case.
        // is there more than one method in this list?
        if (list.size() != 1) {
            // yes, there are several methods in the list. Do the names of
            // the methods in this list differ only by case?
            boolean differByCase = checkCaseDifferenceInMethodNames(list);

            // mangle all methods in the list
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                mapMethod((Method)iter.next(),differByCase,true);
            }
        } else {
            // no, the method name is unique, no overload mangling required
            mapMethod((Method)list.get(0),false,false);
        }
    }

    private static void mapMethod(Method method, boolean differsByCase, boolean isOverloaded) {
        String methodName = NameMapper.mangleMethodName(method, differsByCase, isOverloaded);
        // Remapping the same Method overwrites its entry.
        mappedMethodNames.put(method, methodName);
    }

    /**
     * Mange IDL keywords to make them unique.
     *
     * @param name keyword to be mangled
     */
    private static String mangleIDLKeyword(String name) {
        // A null name is returned unchanged.
        if (name != null) {
            // if the method is an IDL reserved keyword we
            // will add the prefix "_" (underscore).
            if (isIDLKeyword(name)) {
                name = new StringBuffer().append('_').append(name).toString();
            } else if (name.startsWith("_")) {
                name = new StringBuffer().append(PREFIX_FOR_LEADING_UNDERSCORE)
                                         .append(name).toString();
            }
        }
        return name;
    }

    private static boolean isIDLKeyword(String name) {
        return idlKeywords.contains(name);
    }

    /**
     * True when any declared exception is RemoteException or a subclass of it; a method with no
     * throws clause gives false.
     */
    private static boolean isRemoteMethod(Method method) {
        Class[] exceptions = method.getExceptionTypes();
        for(int i = 0; i < exceptions.length; i++) {
            if (java.rmi.RemoteException.class.isAssignableFrom(exceptions[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when some pair of names is equal ignoring case but not exactly; the break ends only the
     * inner loop.
     */
    private static boolean checkCaseDifferenceInMethodNames(ArrayList list) {
        boolean differByCase = false;
        Object[] methods = list.toArray();
        for(int i = 0; i < methods.length; i++) {
            String name = ((Method)methods[i]).getName();

            for(int j = 0; j < methods.length; j++) {
                if (name.compareToIgnoreCase(((Method)methods[j]).getName()) == 0){
                    if (name.compareTo(((Method)methods[j]).getName()) != 0) {
                        differByCase = true;
                        break;
                    }
                }
            }
        }
        return differByCase;
    }

    /**
     * Mangles a method name.
     *
     * @param m method to be mangled
     */
    protected static String mangleMethodName(Method m, boolean differsByCase, boolean isOverloaded) {
        // Examples: a lone "in" becomes "_in"; overloaded foo(int, long) becomes
        // "foo__long__long_long" and foo() becomes "foo__". Case variants fooBar() and foobar()
        // become "fooBar_3" and "foobar_", and fooBar(int) becomes "fooBar_3__long".
        StringWriter sw = new StringWriter();
        sw.write(m.getName());
        Class[] parameters = m.getParameterTypes();

        if (differsByCase) {
            // the case difference suffix distinguishes names
            // that differ only by case
            sw.write(getCaseDifferenceSuffix(m.getName()));
        }

        if (isOverloaded) {
            // to make the name of overloaded names unique we simply add
            // the names of the parameter types to the method name.
            if (parameters.length > 0 || 
                (isOverloaded && !differsByCase)) {
                // Omitted only when a case suffix was written and there are no parameters.
                sw.write(METHOD_PARAMETER_SEPARATOR);
            }

            // construct mangled name by add the names of all parameters types
            // that are seperated by METHOD_PARAMETER_SEPARATOR
            for(int i = 0; i < parameters.length; i++) {
                if (parameters[i].isPrimitive()) {
                    sw.write(getMappedTypeName(parameters[i]));
                } else {
                    if (parameters[i].isArray()) {
                        sw.write(getMappedTypeName(parameters[i]));
                    } else {
                        sw.write(getMappedTypeName(parameters[i]));
                    }
                }
                if (i<(parameters.length - 1)) sw.write(METHOD_PARAMETER_SEPARATOR);
            }
        }
        String methodName = sw.toString();
        // Only a name with no suffix or parameters can equal a keyword, and such a name has no
        // ':', so skipping the conversion changes nothing.
        if (isIDLKeyword(methodName)) {
            return mangleIDLKeyword(methodName);
        } else {
            methodName = convertTypeToMethod(methodName);
            return mangleForLeadingUnderScore(methodName);
        }
    }

    /**
     * Checks if the specified method implements a property attribute.
     *
     * @param method java.lang.reflect.Method 
     * @return true is the specified implements a property attribute
     */
    protected static boolean isPropertyAttribute(Method method) {
        // get: no parameters, a non-void return and only RemoteException-type exceptions. is: a
        // primitive boolean return, no parameters and the same exception rule. set: one parameter
        // plus a public get or is method with the same base name. Only the prefix is tested, so a
        // name like "getaway" also counts.
        boolean isProperty = false;
        String methodName = method.getName();
        if (methodName.startsWith("get")) {
            if (method.getParameterTypes().length == 0) {
                Class returnType = method.getReturnType();
                isProperty = returnType != Void.TYPE && isValidPropertyExceptionList(method);
            } else {
                isProperty = false;
            }
        } else if (methodName.startsWith("set")) {
            Class[] paramTypes = method.getParameterTypes();
            if (paramTypes.length == 1) {
                try {
                    // "g" plus "etFoo" rebuilds "getFoo" from "setFoo". getMethod also finds
                    // inherited public methods, and the getter's return type is not compared with
                    // the parameter.
                    method.getDeclaringClass().getMethod("g" + methodName.substring(1));
                    isProperty = true;
                } catch(NoSuchMethodException ex){
                    try {
                        method.getDeclaringClass().getMethod("is" + methodName.substring(3));
                        isProperty = true;
                    } catch(NoSuchMethodException nsme) {
                        isProperty = false;
                    }
                }
            } else {
                isProperty = false;
            }
        } else if (methodName.startsWith("is")) {
            // Boolean.TYPE.isAssignableFrom holds only for primitive boolean, not for Boolean.
            isProperty = isValidPropertyExceptionList(method) && Boolean.TYPE.isAssignableFrom(method.getReturnType()) && method.getParameterTypes().length == 0;
        }

        return isProperty;
    }

    /**
     * "getFooBar" gives "_get_fooBar", "setURL" gives "_set_URL" and "isReady" gives "_get_ready";
     * any other name gives null.
     */
    protected static String manglePropertyAttributeName(String method) {
        String start;
        String attributeOperationName = null;

        if (method.startsWith("get") || method.startsWith("set")) {
            start = method.substring(0,3);
            attributeOperationName = new StringBuffer().append('_')
                                                       .append(start)
                                                       .append('_')
                                                       .append(mangleMethodToAttribute(method.substring(3))).toString();
        } else if (method.startsWith("is")) {
            attributeOperationName = new StringBuffer("_get_").append(mangleMethodToAttribute(method.substring(2))).toString();
        }

        return attributeOperationName;
    }

    protected static String mangleMethodToAttribute(String method) {
        // The first character is lowered only when the second is not uppercase, so "FooBar"
        // becomes "fooBar" while "URL" stays as it is. A one-character or empty string is lowered
        // whole.
        if (method.length() > 1) {
            if(Character.isUpperCase(method.charAt(0)) && !Character.isUpperCase(method.charAt(1))) {
                method = new StringBuffer().append(Character.toLowerCase(method.charAt(0))).append(method.substring(1)).toString();
            }
        } else {
            method = method.toLowerCase();
        }

        return method;
    }

    /**
     * True when every declared exception is RemoteException or a subclass of it; an empty throws
     * list also passes, since 0 equals 0.
     */
    protected static boolean isValidPropertyExceptionList(Method m) {
        int remoteExceptionCount = 0;
        Class[] exceptions = m.getExceptionTypes();

        for(int i = 0; i < exceptions.length; i++) {
            if (java.rmi.RemoteException.class.isAssignableFrom(exceptions[i])) {
                remoteExceptionCount++;
            }
        }
        return remoteExceptionCount == exceptions.length;
    }

    protected static String mangleForLeadingUnderScore(String name) {
        // For example, "_foo" becomes "J__foo".
        if (name.startsWith("_")) {
            name = new StringBuffer().append(PREFIX_FOR_LEADING_UNDERSCORE)
                                     .append(name).toString();
        }
        return name;
    }

    /**
     * Appends "_" and the index of each uppercase character: "getURL" gives "_3_4_5" and "getUrl"
     * gives "_3". An all-lowercase name gives "_".
     */
    protected static String getCaseDifferenceSuffix(String methodName) {
        boolean differenceFound = false;
        StringBuffer suffix = new StringBuffer(10);
        for(int i = 0; i < methodName.length(); i++) {
            if (Character.isUpperCase(methodName.charAt(i))) {
                suffix.append('_');
                suffix.append(Integer.toString(i));
                differenceFound = true;
            }
        }
        if (!differenceFound) suffix.append('_');
        return suffix.toString();
    }

    /**
     *  Converts a IDL type name into IDL method name
     */
    protected static String convertTypeToMethod(String typeName) { 
        // Every ':' separates tokens and empty tokens are dropped, so "CORBA::WStringValue" gives
        // "CORBA_WStringValue".
        StringTokenizer st = new StringTokenizer(typeName,":");
        StringBuffer sb = new StringBuffer(typeName.length());
        String token;

        while(st.hasMoreTokens()) {
            token = st.nextToken();
            sb.append(token);
            if (st.hasMoreTokens()) sb.append('_');
        }
        return sb.toString();
    }
}
