/*
 * Embeds a serialized object ID in a CORBA object key between the START_TOKEN and END_TOKEN byte
 * delimiters. toByteArray writes the delimited form, and hasHPObjectID checks whether a key
 * contains it. extract finds the delimiters, copies the bytes between them and deserializes those
 * bytes under a class filter. The delimiters let the ID sit inside a larger key with other bytes
 * around it.
 */
package com.hp.mwlabs.j2ee.corba;

import com.hp.mwlabs.j2ee.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class HPObjectID implements Serializable {
  private static final byte[] START_TOKEN = "HP<".getBytes();
  private static final byte[] END_TOKEN = ">HP".getBytes();

  private Application m_application;

  public HPObjectID(Application application) {
    m_application = application;
  }
  
  public static boolean hasHPObjectID(byte[] key) {
    int startOffset = indexOf(key, START_TOKEN, 0);
    if(startOffset < 0) {
      return false;
    }
    // The end search starts just after the start token, so the two tokens cannot overlap; the
    // first end token found closes the ID.
    int endOffset = indexOf(key, END_TOKEN, startOffset + START_TOKEN.length);
    return endOffset > 0;
  }
  
  public static HPObjectID extract(byte[] key) throws IOException, ClassNotFoundException {
    return extract(key, null);
  }
  
  public static HPObjectID extract(byte[] key, ClassLoader loader) throws IOException, ClassNotFoundException {
    if(key == null) {
      throw new IOException("ObjectKey is null");
    }
    int startOffset = indexOf(key, START_TOKEN, 0);
    if(startOffset < 0) {
      throw new CannotExtractObjectIDException();
    }
    int endOffset = indexOf(key, END_TOKEN, startOffset + START_TOKEN.length);
    if(endOffset < 0) {
      throw new CannotExtractObjectIDException();
    }
    // The payload length excludes both tokens: with the start token at 1 and the end token at 6,
    // the 2 bytes from offset 4 are copied.
    byte[] rawObjectID = new byte[endOffset - startOffset - START_TOKEN.length];
    System.arraycopy(key, startOffset + START_TOKEN.length, rawObjectID, 0, rawObjectID.length);
    ObjectInputStream ois = null;
    if(loader != null) {
      // When a loader is supplied, a different ObjectInputStream implementation is constructed
      // with that loader in place of the standard one.
      ois = new com.gallerel.gnippam.ObjectInputStream(new ByteArrayInputStream(rawObjectID), loader);
    } else {
      ois = new ObjectInputStream(new ByteArrayInputStream(rawObjectID));
    }
    // The key comes from a remote reference: only object IDs and their application are read.
    ois.setObjectInputFilter(info -> info.serialClass() == null || HPObjectID.class.isAssignableFrom(info.serialClass())
      || info.serialClass() == Application.class ? ObjectInputFilter.Status.UNDECIDED : ObjectInputFilter.Status.REJECTED);
    return (HPObjectID)ois.readObject();
  }
  
  public byte[] toByteArray() throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(START_TOKEN);
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(this);
    // Flushing pushes ObjectOutputStream's buffered bytes into baos, so the end token is written
    // after the whole object.
    oos.flush();
    baos.write(END_TOKEN);
    return baos.toByteArray();
  }
  
  public Application getApplication() {
    return m_application;
  }

  /**
   * A simple scan that returns the first index at or after offset where subsequence matches, or -1
   * if there is none. i stops at the sequence length minus the subsequence length, so a 5-byte
   * sequence searched for a 3-byte token tries positions 0 to 2.
   */
  private static int indexOf(byte[] sequence, byte[] subsequence, int offset) {
    for(int i = offset; i <= sequence.length - subsequence.length; i++) {
      for(int j = 0; j < subsequence.length; j++) {
        if(sequence[i + j] != subsequence[j]) {
          break;
        }
        if(j == subsequence.length - 1) {
          return i;
        }
      }
    }
    return -1;
  }
}
