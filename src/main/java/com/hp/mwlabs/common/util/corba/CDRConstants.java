/*
 * Byte sizes of CDR integers and shorts, plus byte-order flag values.
 */
package com.hp.mwlabs.common.util.corba;

public interface CDRConstants
{
	int INTEGER_SIZE = 4;
	int SHORT_SIZE = 2;
	byte ENDIAN_MASK = 1;
	byte BIG_ENDIAN = 0;
	byte LITTLE_ENDIAN = 1;
}
