package com.hp.mwlabs.common.util.corba;

import java.io.ByteArrayOutputStream;

/**
 * CDROutputStream is a serialization stream for encoding high level
 * data types into CDR (Common Data Representation) format, which is
 * the platform neutral binary format used for GIOP messages and
 * encapsulations (used in Interoperable Object References)
 * 
 */
public class CDROutputStream extends ByteArrayOutputStream implements CDRConstants
{

	public static char PAD_BYTE = '\u0000';
	
	public void write(byte[] octets)
	{
		writeInt(octets.length);
		write(octets,0,octets.length);
	}

	protected byte toUnsignedByte(int intValue)
	{
		return (byte) (intValue & 0xff);
	}
	
	public void writeInt(int intValue)
	{
		// NOTE: all writeXXX methods call align().
		//    currently writeString does not call
		//    align because writeInt() does it for
		//    it (string starts with padded int
		//    for length).
		
		align(INTEGER_SIZE);
		write(toUnsignedByte(intValue >> 24));
		write(toUnsignedByte(intValue >> 16));
		write(toUnsignedByte(intValue >>  8));
		write(toUnsignedByte(intValue));
	}
	
	public void writeShort(short shortValue)
	{
		align(SHORT_SIZE);
		write(toUnsignedByte(shortValue >> 8));
		write(toUnsignedByte(shortValue));
	}
	
	public void write(String string)
	{
		byte[] octets = string.getBytes();
		writeInt(octets.length+1);
		write(octets,0,octets.length);
		write(0);
	}

	/*
	 * Writes pad bytes, possibly zero, so as to reach the specified size.
	 */
	private void align(int size)
	{
		int desiredCount = size * ((count + size - 1) / size);
		while(count < desiredCount)
			write(PAD_BYTE);
	}

	private String toString(byte[] message)
	{
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<message.length; i++) {
			if(i!=0) {
				if(i%4==0) {
					sb.append(' ');
				}
			}
			if(message[i]>=0 && message[i]<16)
				sb.append('0');
			sb.append(Integer.toHexString(0xff&message[i]));
		}
		return sb.toString();
	}
}
