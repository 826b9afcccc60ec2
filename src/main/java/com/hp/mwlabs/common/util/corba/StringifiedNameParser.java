package com.hp.mwlabs.common.util.corba;

import java.util.ArrayList;

import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextPackage.InvalidName;

public class StringifiedNameParser
{
	public static boolean equals(NameComponent[] array1, NameComponent[] array2)
	{
		// The length check comes first, so the loop never indexes past array2.
		if(array1.length != array2.length) {
			return false;
		}
		for(int i=0; i<array1.length; i++) {
			if(!equals(array1[i],array2[i])) {
				return false;
			}
		}
		return true;
	}
	
	private static boolean equals(NameComponent name1, NameComponent name2)
	{
		// We don't override equals since the CORBA system generates
		// NameComponent, the spec mandates that id and kind be
		// public, and we're not considering adding reference to
		// IIOP etc. to our container's generated stub classes
		return name1.id.equals(name2.id) && name1.kind.equals(name2.kind);
	}
	
	public static String toString(NameComponent[] name)
	{
		StringBuffer sb = new StringBuffer("[ [");
		for(int i=0; i<name.length; i++) {
			if(i!=0) {
				sb.append("], [");
			}
			sb.append(name[i].id);
			// The comma appears only for a non-empty kind, e.g. [ [a,b], [c] ].
			if(name[i].kind.length()>0)
				sb.append(',');
			sb.append(name[i].kind);
		}
		sb.append("] ]");
		return sb.toString();
	}

	/**
	 * Parses a stringified name into NameComponents. '/' separates
	 * components, '.' separates id from kind, and backslash escapes
	 * the following character.
	 */
	public StringifiedNameParser(String stringifiedName)
	 throws InvalidName
 	{
		ArrayList list = new ArrayList();
		int start = 0;
		int end = 0;
	 	// An empty string still yields one component with an empty id and kind. A trailing '/'
	 	// adds an empty last component.
	 	char[] chars = stringifiedName.toCharArray();
		for(;end<chars.length;end++) {
			switch(chars[end]) {
			case '/':
				list.add(newNameComponent(chars, start, end-start));
				start = end + 1;
				break;
			case '\\':
				// Skipping the escaped char keeps an escaped '/' from splitting the component. A
				// trailing backslash escapes nothing.
				if(end+1 == chars.length)
					throw new InvalidName();
				end++; // skip past the next char.
				break;
			default:; // do nothing
			}
		}
		// deposit the last name component (there's always at least one).
		list.add(newNameComponent(chars, start, end-start));
		_name = (NameComponent[]) list.toArray(new NameComponent[list.size()]);	 	
	}

	/**
	 * Returns the string as a name of NameComponents. A kind, when present,
	 * is held in the kind field of its NameComponent.
	 * E.g., xyz.123 is represented as id "xyz", kind of "123".
	 */
	public NameComponent[] getName()
	{
		return _name;
	}

	/*
	 * Splits id and kind at the first unescaped period; more than one
	 * unescaped period is invalid.
	 */
	private NameComponent newNameComponent(char[] chars, int start, int count)
		throws InvalidName
	{
		// -1 means no unescaped period has been seen yet.
		int idCount = -1;
		for(int i=0; i<count; i++) {
			if(chars[start+i]=='\\') {
				// Skips the escaped char so an escaped '.' is not taken as the separator.
				i++;
			} else if(chars[start+i]=='.') {
				if(idCount>=0) {
					// There were two or more scope indicators.
					throw new InvalidName();
				} 
				idCount = i;
			}
		}
		if(idCount<0) {
			return new NameComponent(newString(chars,start,count),"");
		} else {
			// E.g. "xyz.123": idCount=3, so the id is chars 0..2 and the kind is chars 4..6.
			return new NameComponent(newString(chars,start,idCount),
			                         newString(chars,start+idCount+1,count-idCount-1));
		}
	}

	private String newString(char[] chars, int start, int count) {
		StringBuffer sb = new StringBuffer();
		for(int i=start; i<start+count; i++) {
			if(chars[i]!='\\') {
				sb.append(chars[i]);
			} else {
				// Escapes are removed only here, after splitting, e.g. a\.b gives the id "a.b".
				i++; // skip over escape char, don't append to string
				sb.append(chars[i]); // append non-escape char
			}
		}
		return sb.toString();
	}

	private NameComponent[] _name;
}
