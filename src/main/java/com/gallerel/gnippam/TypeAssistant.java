package com.gallerel.gnippam;

import com.gallerel.j2ee.generator.GeneratorUtilities;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** 
 * Used to deliver information about types.  Currently, the
 * primitives are loaded from "primitives.map" file; if that fails,
 * a built-in default mapping is used.
 *
 */
public class TypeAssistant {
  private static String primitives = "primitives.map";
  
  // singleton for this class.  There should only be a single
  // instance of this class so we can read in our mapping only
  // once.
  private static volatile TypeAssistant ta;
  
  public Map mapping = new HashMap();

  private TypeAssistant() {
    SAXParser p = null;
    // Load our primitives map.
    try {
      try {
        p = SAXParserFactory.newInstance().newSAXParser();
      }catch (Exception ex) {
        throw new RuntimeException(ex.toString());
      }
    
      HandlerBase handler = new HandlerBase() {
        public void startElement(String name, AttributeList attributes) 
            throws SAXException {
            if (name.equals("map")) {
              mapping.put(attributes.getValue("java"), attributes.getValue("corba"));
            }
        }
      };
      p.parse(new InputSource(this.getClass().getResourceAsStream(primitives)), handler);
    }catch (Exception ex) {
      mapping.put("short", "short");
      mapping.put("int", "long");
      mapping.put("char", "wchar");
      mapping.put("byte", "octet");
      mapping.put("boolean", "boolean");
      mapping.put("float", "float");
      mapping.put("double", "double");
      mapping.put("long", "longlong");
    }
  }
  
  public static TypeAssistant getTypeAssistant() {
    if (ta == null) {
      synchronized (TypeAssistant.class) {
	if (ta == null) {
	  ta = new TypeAssistant();
	}
      }
    }
    
    return ta;
  }
  
  /**
   * You send in a class and find out if it is a primitive or not.  
   *
   * @param clazz
   * @return true if a primitive, otherwise no - so you will have know what to do for others.
   */
  public static boolean isPrimitive(Class clazz) {
    String nm = GeneratorUtilities.toArrayString(clazz);
    return getTypeAssistant().mapping.containsKey(nm);
  }
  
  /**
   * You send in a class and find out the primitive idl type. If you do not send in a primitive
   * you will get back null meaning there is no entry for this.
   */
  public static String get(Class clazz) {
    String nm = GeneratorUtilities.toArrayString(clazz);
    return (String)getTypeAssistant().mapping.get(nm);
  }

}
