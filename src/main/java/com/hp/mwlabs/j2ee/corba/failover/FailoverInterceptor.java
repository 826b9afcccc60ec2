package com.hp.mwlabs.j2ee.corba.failover;

import java.util.WeakHashMap;

public class FailoverInterceptor extends org.omg.CORBA.LocalObject implements org.omg.PortableInterceptor.ClientRequestInterceptor
{
	private FailoverClientSupport m_support = new FailoverClientSupport();
	/**
	 * Weak keys let entries vanish once a target object is collected, and save an object_to_string
	 * call on every request.
	 */
	private WeakHashMap m_IORs = new WeakHashMap();
	
	public void receive_exception( org.omg.PortableInterceptor.ClientRequestInfo info ) throws org.omg.PortableInterceptor.ForwardRequest
	{
		// Does nothing until setOrb has been called. Only a server that cannot be reached moves the
		// client: an exception that a live server raised is returned as it is.
		if ( !hasOrb() || !isCommunicationFailure( info.received_exception_id() ) )
		{
			return;
		}
		try
		{
			String newIOR = m_support.getReplacementForFailedIOR( getTargetIOR( info ) );
			if ( newIOR != null )
			{
				// Throwing ForwardRequest makes the ORB retry the call on the replacement object.
				throw new org.omg.PortableInterceptor.ForwardRequest( getOrb().string_to_object( newIOR ) );
			}
		}
		catch( java.io.IOException exc )
		{
			// Errors are only printed; the original exception then reaches the caller unchanged.
			System.out.println( "Error during receive_exception: " + exc );
		}
		catch( com.hp.mwlabs.common.util.corba.IORFormatException exc )
		{
			System.out.println( "Error during receive_exception: " + exc );
		}
		catch( ClassNotFoundException exc )
		{
			System.out.println( "Error during receive_exception: " + exc );
		}
	}
	
	private boolean isCommunicationFailure( String exceptionId )
	{
		return exceptionId.equals( "IDL:omg.org/CORBA/COMM_FAILURE:1.0" ) || exceptionId.equals( "IDL:omg.org/CORBA/TRANSIENT:1.0" );
	}

	private boolean hasOrb()
	{
		return getOrb() != null;
	}
	
	private synchronized String getTargetIOR( org.omg.PortableInterceptor.ClientRequestInfo info )
	{
		// The IOR string of each target object is cached. The ORB shares this interceptor between
		// its threads, so the map is read and written under its lock.
		String ior = (String)m_IORs.get( info.effective_target() );
		if ( ior == null )
		{
			ior = getOrb().object_to_string( info.effective_target() );
			m_IORs.put( info.effective_target(), ior );
		}
		return ior;			
	}
	
	private org.omg.CORBA.ORB getOrb()
	{
		return FailoverClientSupport.getOrb();
	}
	
	public void receive_other( org.omg.PortableInterceptor.ClientRequestInfo info ) throws org.omg.PortableInterceptor.ForwardRequest
	{
		// Nothing to do here, just allow the method to return.
	}
	
	public void receive_reply( org.omg.PortableInterceptor.ClientRequestInfo info )
	{
		// Nothing to do here, just allow the method to return.
	}

	public void send_poll( org.omg.PortableInterceptor.ClientRequestInfo info )
	{
		// Nothing to do here, just allow the method to return.
	}	
	
	public void send_request( org.omg.PortableInterceptor.ClientRequestInfo info ) throws org.omg.PortableInterceptor.ForwardRequest
	{
		if ( !hasOrb() )
		{
			return;
		}
		try
		{
			// Redirects requests to an earlier failover target before they fail.
			String newIOR = m_support.getReplacementIOR( getTargetIOR( info ) );
			if ( newIOR != null )
			{
				throw new org.omg.PortableInterceptor.ForwardRequest( getOrb().string_to_object( newIOR ) );
			}
		}
		catch( java.io.IOException exc )
		{
			System.out.println( "Error during send_request: " + exc );
		}
		catch( com.hp.mwlabs.common.util.corba.IORFormatException exc )
		{
			System.out.println( "Error during send_request: " + exc );
		}
		catch( ClassNotFoundException exc )
		{
			System.out.println( "Error during send_request: " + exc );
		}
	}

	public String name()
	{
		return "Failover";
	}

	public void destroy()
	{
	}

}
