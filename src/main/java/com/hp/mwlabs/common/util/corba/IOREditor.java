package com.hp.mwlabs.common.util.corba;

/**
 * Utility class for editing an IOR.
 * 
 */
public class IOREditor
{

	/**
	 * Constructs an empty IOREditor. IOR must be assigned
	 * via an expicit call to setIOR().
	 */
	public IOREditor()
	{
	}

	/**
	 * Parses a stringified IOR into an editable object.
	 */
	public IOREditor(String stringifiedIOR) throws IORFormatException
	{
		setIOR(stringifiedIOR);
	}
	
	/**
	 * Assigns an IOR from an encapsulation.
	 */
	public IOREditor(byte[] encapsulatedIOR) throws IORFormatException
	{
		setIOR(encapsulatedIOR);
	}
	
	/**
	 * Assigns the IOR
	 */
	public void setIOR(String ior) throws IORFormatException
	{
		// Drops the 4-character "IOR:" prefix and decodes the hex pairs. The first byte is the
		// byte-order flag, and only 0 (big endian) is accepted.
		m_IOR = toUnsignedBytes(ior.substring(4));
		if(m_IOR[0]!=0) {
			throw new IORFormatException("Little endian format is not supported");
		}
	}

	/**
	 * Assigns the IOR from an encapsulation.
	 */
	public void setIOR(byte[] ior) throws IORFormatException
	{
		// Byte order is checked before copying. An empty array throws
		// ArrayIndexOutOfBoundsException.
		if(ior[0]!=0) {
			throw new IORFormatException("Little endian format is not supported");
		}
		// Copied so later edits do not touch the caller's array.
		m_IOR = new byte[ior.length];
		System.arraycopy(ior,0,m_IOR,0,ior.length);
	}
	
	/**
	 * Generates a stringified IOR based on the current byte array.
	 */
	public String getIOR()
	{
		return "IOR:"+fromUnsignedBytes(m_IOR);
	}
	/**
	 * Retrieves the underlying CDR encapsulation
	 */
	public byte[] getEncapsulation()
	{
		// A copy, so callers cannot alter the held bytes.
		byte[] result = new byte[m_IOR.length];
		System.arraycopy(m_IOR,0,result,0,result.length);
		return result;
	}
	/**
	 * Retrieves the port number generated from the current IOR encapsulation.
	 */
	public int getPort() throws IORFormatException
	{
		// Read as an unsigned big-endian 16-bit value, 0..65535.
		return getShortAt(getPortNumOffset());
	}
	/**
	 * Retrieves the host name generated from the current IOR encapsulation.
	 */
	public String getHost() throws IORFormatException
	{
		return getStringAt(getHostNameOffset());
	}
	/**
	 * Retrieves the host name and port for the current IOR encapsulation.
	 */
	public boolean hasTargetAt(String host, int port) throws IORFormatException
	{
		return getHost().equals(host) && getPort()==port;
	}
	/**
	 * Generates a new encoding for the IOR with the specified
	 * server name and port.
	 */
	public void setTargetAt(String host, int port)
	{
		// Current IOR Format:
		//   Header {
		//      3 strings for IOR and simple object (e.g., _tao_root_poa)
		//      4 bytes for byte ordering
		//      4 bytes for total IOR profile size
		//   }
		//   Host Name {
		//      4 bytes for host name length
		//      host name bytes
		//      null bytes to pad to a multiple of 2
		//   }
		//   Port Number {
		//      2 bytes for 16 bit port number
		//      null bytes to pad to a multiple of 4
		//   }
		//   Object ID {
		//      4 bytes for object ID lenth
		//      object ID bytes
		//      another IOR-encoded string starting here...
		//      null bytes to pad to a multiple of 4
		//   }
		//   ... rest of IOR bytes follow ...

		int currentTargetSize = getObjectIDOffset() - getHostNameOffset();
		// Length field, host characters and null terminator, rounded up to 2, e.g. "abc" gives
		// 4+3+1=8.
		int newHostAllocation = align(
		                          host.length() + LONG_SIZE + 1,SHORT_SIZE);
		// Adds the 2-byte port and rounds up to 4, e.g. 8+2=10 becomes 12.
		int newTargetSize =
			align(newHostAllocation+SHORT_SIZE,LONG_SIZE);
		// Everything from the old object ID onward shifts by this amount, which may be negative.
		int iorDelta = newTargetSize - currentTargetSize;

		byte[] newIOR = new byte[m_IOR.length+iorDelta];
		System.arraycopy(m_IOR,0,newIOR,0,getHostNameOffset());
		// These offsets still read the old bytes, so both copies must happen before m_IOR is
		// replaced.
		System.arraycopy(m_IOR,getObjectIDOffset(),
			newIOR,getObjectIDOffset()+iorDelta, m_IOR.length - getObjectIDOffset());
		m_IOR = newIOR;

		setStringAt(getHostNameOffset(), host);
		// Must follow setStringAt, because the port offset is derived from the host length just
		// written.
		setShortAt(getPortNumOffset(), port);
		// The profile length changes by the same delta as the whole IOR.
		setLongAt(getProfileSizeOffset(),iorDelta + getLongAt(getProfileSizeOffset()));
	}
	/**
	 * Retrieves the binary object ID of the current IOR encapsulation.
	 */
	public byte[] getObjectID() throws IORFormatException
	{
		return getOctetsAt(getObjectIDOffset());
	}
	
	/**
	 * Retrieves the repository type id of the current IOR encapsulation.
	 */
	public String getTypeId()
	{
		return getStringAt(TYPE_OFFSET);
	}

	/**
	 * Returns the offset just past the string stored at the given offset.
	 */
	private int getOffsetToEndOfStringAt(int offset)
	{
		// add byte size occupies string (length+4) to offset
		return offset+getNumBytesForStringAt(offset);
	}
	
	private int getObjectIDOffset()
	{
		// The object ID follows the port, aligned to 4.
		return align(getPortNumOffset() + SHORT_SIZE,LONG_SIZE);
	}
	private int getPortNumOffset()
	{
		// The port follows the host string, aligned to 2.
		return align(getOffsetToEndOfStringAt(getHostNameOffset()),SHORT_SIZE);
	}
	/**
	 * E.g. a 10-byte string at 4 ends at 18, which aligns to 20, putting the host length at 36.
	 */
	private int getHostNameOffset()
	{
		// String at 4 is within profile;
		//   16 bytes subsequently take up byte order, profile size
		//   plus an integer for host name length (see earlier for
		//    IOR format)
		return align(
			    getOffsetToEndOfStringAt(TYPE_OFFSET),LONG_SIZE) + PROFILE_HOST_OFFSET;
	}
	private int getProfileSizeOffset()
	{
		// String at 4 is within profile; 
		//   8 bytes subsequently take up byte order and profile size
		//   (see earlier for IOR format)
		return align(getOffsetToEndOfStringAt(TYPE_OFFSET),LONG_SIZE) + PROFILE_SIZE_OFFSET;
	}
	
	/**
	 * Rounds up to a multiple, e.g. align(13,4)=16 and align(16,4)=16.
	 */
	private int align(int rawOffset, int alignment)
	{
		return alignment * ((rawOffset + alignment - 1)/alignment);
	}
	
	private int getNumBytesForStringAt(int offset)
	{
		// For strings the stored length already counts the null, so this covers the length field,
		// the characters and the null.
		return getLongAt(offset)+LONG_SIZE;
	}
	
	private void setLongAt(int offset, int value)
	{
		m_IOR[offset]   = toUnsignedByte(value >> 24);
		m_IOR[offset+1] = toUnsignedByte(value >> 16);
		m_IOR[offset+2] = toUnsignedByte(value >> 8);
		m_IOR[offset+3] = toUnsignedByte(value);
	}


	private byte toUnsignedByte(int intValue)
	{
		return (byte) (intValue & 0xFF);
	}
	
	private void setShortAt(int offset, int value)
	{
		m_IOR[offset]   = toUnsignedByte(value >>  8);
		m_IOR[offset+1] = toUnsignedByte(value);
	}
	
	private int getLongAt(int offset)
	{
		// Interpreting these as unsigned bytes and making
		//  an integer out of them
		return fromUnsignedByte(m_IOR[offset],24)   +
		       fromUnsignedByte(m_IOR[offset+1],16) +
		       fromUnsignedByte(m_IOR[offset+2],8)  +
		       fromUnsignedByte(m_IOR[offset+3],0);
	}
	
	private int getShortAt(int offset)
	{
		// Interpreting these as unsigned bytes and making
		//  a short out of them (as an integer).
		return fromUnsignedByte(m_IOR[offset],8) +
		       fromUnsignedByte(m_IOR[offset+1],0);
	}
	
	/**
	 * The mask stops sign extension, so byte 0xff gives 255, not -1.
	 */
	private int fromUnsignedByte(byte byteValue, int shift)
	{
		return ((0xff&byteValue) << shift);
	}
	
	private void setStringAt(int offset, String value)
	{
		byte rawBytes[] = value.getBytes();
		// The stored length counts the trailing null byte.
		setLongAt(offset,value.length()+1);
		for(int i=0; i<rawBytes.length; i++) {
			m_IOR[offset+LONG_SIZE+i] = rawBytes[i];
		}
		m_IOR[offset+LONG_SIZE+value.length()] = 0;
	}

	private String getStringAt(int offset)
	{
		// Minus 1 drops the null terminator.
		byte rawBytes[] = new byte[getLongAt(offset)-1];
		for(int i=0; i<rawBytes.length; i++) {
			rawBytes[i] = m_IOR[offset+i+LONG_SIZE];
		}
		return new String(rawBytes);
	}

	private byte[] getOctetsAt(int offset)
	{
		// Octet sequences have no terminator, so the full stored length is read.
		byte[] octets = new byte[getLongAt(offset)];
		System.arraycopy(m_IOR,offset+LONG_SIZE,octets,0,octets.length);
		return octets;
	}

	private byte[] toUnsignedBytes(String hexString)
	{
		// Each byte needs two hex digits.
		if(hexString.length()%2!=0) {
			throw new RuntimeException("has odd number of bytes");
		}
		byte result[] = new byte[hexString.length()/2];
		for(int i=0,j=0;i<hexString.length();i+=2)
		{
			// Values above 127 wrap when cast, e.g. "ff" becomes -1. Non-hex text throws
			// NumberFormatException.
			result[j++] = (byte) Integer.parseInt(
				hexString.substring(i,i+2),16);
		}
		return result;
	}
	private String fromUnsignedBytes(byte[] bytes)
	{
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<bytes.length; i++) {
			// High nybble first. The mask keeps negative bytes within 0..15.
			sb.append(NYBBLES[0xf&(bytes[i]>>4)]);
			sb.append(NYBBLES[0xf&bytes[i]]);
		}
		return sb.toString();
	}
	private static final char[] NYBBLES = {
		'0','1','2','3','4','5','6','7',
		'8','9','a','b','c','d','e','f'
	};
	
	/**
	 * Null until setIOR runs, so the getters fail before that.
	 */
	private byte[] m_IOR;
	private static final int LONG_SIZE = 4;
	private static final int SHORT_SIZE = 2;
	private static final int TYPE_OFFSET = 4;
	private static final int PROFILE_HOST_OFFSET = 16;
	private static final int PROFILE_SIZE_OFFSET = 8;
}
