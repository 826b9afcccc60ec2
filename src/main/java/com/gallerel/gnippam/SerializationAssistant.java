package com.gallerel.gnippam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Take care of the serialization and deserialization of objects.
 *
 */
public class SerializationAssistant {
  public static byte[] toByteArray(Object obj) {
    try { 
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream (baos);
      oos.writeObject(obj);
      oos.close();
      return baos.toByteArray();
    }catch(IOException ex) {
      // should never occur for ByteArrayOutputStream
      ex.printStackTrace();
      throw new RuntimeException(ex.toString());
    }
  }
  
  public static Object toObject(byte[] buf, ClassLoader loader) {
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(buf);
      // package-local ObjectInputStream resolves classes through the given loader
      java.io.ObjectInputStream ois = new ObjectInputStream(bais, loader);
      return ois.readObject();
    }catch(Exception ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex.toString());
    } 
  }
}
