package com.hp.mwlabs.common.util.corba;

import com.hp.mw.common.util.ClassUtils;

import org.omg.CORBA.ORB;

/**
 * This class holds a static instance of ORB. The ORB should be
 * set by calling setORB. This class ensures that only classes
 * in the com.hp.mw package hierarchy can set the ORB instance.
 * 
 */
public class ORBHolder
{
	/**
	 * Returns the static ORB instance. Attempting to access
	 * this instance before it has been initialized via setORB
	 * will throw IllegalStateException.
	 */
	public static ORB getORB()
	{
		// Fails at once rather than returning null before setORB has run.
		if(m_orb==null)
			throw new IllegalStateException("ORB not set");
		return m_orb;
	}
		
	/**
	 * Sets the ORB instance. Attempting to access this method
	 * outside the com.hp.mw package will throw IllegalStateException.
	 */
	public static void setORB(ORB orb)
	{
		// The caller is checked before assignment, so a rejected caller leaves the ORB unchanged.
		checkCaller(ClassUtils.getCallingClass());
		m_orb = orb;
	}
	
	/**
	 * Ensures this method is only called by com.hp.mw classes
	 */
	private static void checkCaller(String className)
	{
		// A plain prefix test, so it also accepts names such as com.hp.mwlabs.
		if(!className.trim().startsWith("com.hp.mw"))
			throw new IllegalStateException(
				"Illegal to call from "+className);
	}
	private static ORB m_orb;
}
