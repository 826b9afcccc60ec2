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
 * Maps Java classes and their public methods to IDL names. Mapped names are cached in static
 * tables that are never cleared, so later lookups return the cached name.
 */
public class MethodMangle {
    protected static final String ARRAY_PACKAGE_PREFIX = "org::omg::boxedRMI::seq";
    protected static final String MANGLED_ARRAY_PACKAGE_PREFIX = "org_omg_boxedRMI_seq";
    protected static final char UNDERSCORE = '_';
    protected static final String METHOD_PARAMETER_SEPARATOR = "__";
    protected static final String MODULE_SEPARATOR = "::";
    protected static final String PREFIX_FOR_LEADING_UNDERSCORE = "J_";
    
    /**
     * Keys are Class objects and values are IDL type names. The table is seeded below and extended
     * on demand by getMappedTypeName.
     */
    private static Hashtable mappedTypeNames = new Hashtable();
    /**
     * Keys are Method objects and values are mangled IDL names. Only mangleMethodList writes to
     * it.
     */
    private static Hashtable mappedMethodNames = new Hashtable();
    /**
     * Matched case-sensitively against the exact name, so only all-lowercase names can hit.
     */
    private static Set idlKeywords = new HashSet();

    static {
        // int maps to IDL long because IDL long is 32 bits, and Java long maps to "long long".
        mappedTypeNames.put(boolean.class, "boolean");
        mappedTypeNames.put(char.class, "wchar");
        mappedTypeNames.put(byte.class, "octet");
        mappedTypeNames.put(short.class, "short");
        mappedTypeNames.put(int.class, "long");
        mappedTypeNames.put(long.class, "long long");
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

    public MethodMangle() {
    }
    
    /** Returns the mangles IDL name of Method <B>m</B>, which is a method
     *  of class <B>clazz</B>.
     *
     *  @param clazz Class containing the method to be mangled.
     *  @param m     Method to be mangled.
     */
    public static String getMethodName(Class clazz, Method m) {
        // On a cache miss, every public method of clazz is mangled at once, because a method's
        // name depends on the other methods that share its lower-cased name. Returns null if m is
        // not among clazz.getMethods(). m must not be null, since Hashtable rejects null keys.
        String methodName = null;

        if ((methodName = (String)mappedMethodNames.get(m)) == null) {
            MethodMangle.mangleAllMethods(clazz);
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

        // Empty tokens are skipped, so "java.util" gives "java::util", "a..b" gives "a::b" and ""
        // gives "".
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
            // The do-while needs no first check because clz is an array. For int[][] it runs twice
            // and ends at int, giving "org::omg::boxedRMI::seq2_long".
            do {
                dimensions += 1;
                type = type.getComponentType();
            } while (type.isArray());
    
            // The element type is never an array, so this recursion goes only one level deep.
            mappedName = ARRAY_PACKAGE_PREFIX + Integer.toString(dimensions) + "_" + getMappedTypeName(type);
        } else {
            // For example, java.util.Date becomes "java_util_Date"; a nested class keeps the '$'
            // from getName().
            mappedName = clz.getName().replace('.', UNDERSCORE);
        }
    
        // Two threads may both compute and store a name; the value depends only on clz.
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
        // getMethods includes inherited public methods; non-public methods are never mapped.
        Method[] methods = clz.getMethods();
        Hashtable allMethods = new Hashtable();

        for(int i = 0; i < methods.length; i++) {
            // Keying on the lower-cased name puts overloads and case variants such as getURL and
            // getUrl into one list.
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

        // Each list is mangled on its own, so the Hashtable's enumeration order does not change
        // any result.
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
        // A list always holds at least one method, because mangleAllMethods creates a list only
        // when adding to it. A lone method keeps its plain name apart from the keyword and
        // underscore handling.
        // is there more than one method in this list?
        if (list.size() != 1) {
            // yes, there are several methods in the list. Do the names of
            // the methods in this list differ only by case?
            boolean differByCase = checkCaseDifferenceInMethodNames(list);

            // mangle all methods in the list
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                Method m = (Method)iter.next();
                // When any two names in the group differ only by case, the suffix encodes
                // uppercase positions instead of the plain separator.
                mappedMethodNames.put(m, mangleIDLKeyword(MethodMangle.mangleMethodName(m, differByCase)));
            }
        } else {
            // no, the method name is unique, no mangling required
            Method m = (Method)list.get(0);
            mappedMethodNames.put(m, mangleIDLKeyword(m.getName()));
        }
    }

    /**
     * Mange IDL keywords to make them unique.
     *
     * @param name keyword to be mangled
     */
    private static String mangleIDLKeyword(String name) {
        // if the method is an IDL reserved keyword we
        // will add the prefix "_" (underscore).
        if (idlKeywords.contains(name)) {
            // For example, "module" becomes "_module" and "_x" becomes "J__x".
            name = new StringBuffer().append('_').append(name).toString();
        } else if (name.startsWith("_")) {
            name = new StringBuffer().append(PREFIX_FOR_LEADING_UNDERSCORE)
                                     .append(name).toString();
        }
        return name;
    }

    /**
     * True when some pair of names is equal ignoring case but not exactly equal. The break leaves
     * only the inner loop, so the scan always covers every name.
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
    protected static String mangleMethodName(Method m, boolean differsByCase) {
        // Without a case difference, foo(int, String) becomes "foo__long__CORBA_WStringValue" and
        // a no-argument foo() becomes "foo__". With a case difference the suffix replaces the
        // first separator, so fooBar(int) becomes "fooBar_3long".
        StringWriter sw = new StringWriter();
        sw.write(m.getName());
        Class[] parameters = m.getParameterTypes();

        if (differsByCase) {
            // the case difference suffix distinguishes names
            // that differ only by case
            sw.write(getCaseDifferenceSuffix(m.getName()));
        } else {
            // to make the name of overloaded names unique we simply add
            // the names of the parameter types to the method name.
            sw.write(METHOD_PARAMETER_SEPARATOR);
        }
        // construct mangled name by add the names of all parameters types
        // that are seperated by METHOD_PARAMETER_SEPARATOR
        for(int i = 0; i < parameters.length; i++) {
            // All three branches write getMappedTypeName of the parameter; array types get their
            // boxedRMI sequence name from it.
            if (parameters[i].isPrimitive()) {
                sw.write(getMappedTypeName(parameters[i]));
            } else {
                if (parameters[i].isArray()) {
                    sw.write(getMappedTypeName(parameters[i]));
                } else {
                    sw.write(getMappedTypeName(parameters[i]));
                }
            }
            // Separators go only between parameters, never after the last one.
            if (i<(parameters.length - 1)) sw.write(METHOD_PARAMETER_SEPARATOR);
        }
        // A leading "_" already gets "J_" here, so mangleIDLKeyword later leaves the result
        // unchanged.
        return mangleForLeadingUnderScore(convertTypeToMethod(sw.toString()));
    }

    protected static String mangleForLeadingUnderScore(String name) {
        if (name.startsWith("_")) {
            name = new StringBuffer().append(PREFIX_FOR_LEADING_UNDERSCORE)
                                     .append(name).toString();
        }
        return name;
    }

    /**
     * Appends "_" plus the index of each uppercase character. For example, "getURL" gives "_3_4_5"
     * and "getUrl" gives "_3", which keeps the two apart. An all-lowercase name gives a lone "_".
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
        // Every ':' and ' ' is a delimiter and empty tokens are dropped, so "CORBA::WStringValue"
        // becomes "CORBA_WStringValue", "long long" becomes "long_long" and leading or trailing
        // colons vanish.
        StringTokenizer st = new StringTokenizer(typeName,": ");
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
