/*
 * Picks a replacement server for CORBA object references after a communication failure, then
 * redirects later requests to it. Each IOR string is parsed. If its object ID carries an EJB
 * object ID, the application name inside it selects a per-application helper, which is created
 * once and cached; every other IOR gets a helper that never replaces anything. A helper asks a
 * corbaloc server for the application's IOR, keeps that host and port as its failover target, and
 * rewrites IORs to point there. Failures take the helper's write lock and requests its read lock.
 */
package com.hp.mwlabs.j2ee.corba.failover;

import EDU.oswego.cs.dl.util.concurrent.ReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.Sync;

import com.hp.mwlabs.common.util.corba.IOREditor;
import com.hp.mwlabs.common.util.corba.IORFormatException;
import com.hp.mwlabs.j2ee.corba.ApplicationServerMap;
import com.hp.mwlabs.j2ee.corba.EJBObjectID;
import com.hp.mwlabs.j2ee.corba.HPObjectID;
import com.hp.mwlabs.j2ee.corba.corbaloc.CorbalocClient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;

public class FailoverClientSupport
{
	/**
	 * Maps application name to helper; it is filled lazily under its own lock and entries are
	 * never removed.
	 */
	private HashMap m_applications = new HashMap();
	/**
	 * Counts target lookups across all applications; while it is zero, no failover has happened
	 * yet.
	 */
	private volatile int m_numRequests;

	private static final ApplicationFailoverSupport NULL_APPLICATION_SUPPORT = new NullApplicationFailoverSupport();
	private static final int DEFAULT_CORBALOC_PORT = 2809;
	private static org.omg.CORBA.ORB s_orb;


	public static org.omg.CORBA.ORB getOrb()
	{
		return s_orb;
	}

	public static void setOrb( org.omg.CORBA.ORB orb )
	{
		s_orb = orb;
	}

	public String getReplacementForFailedIOR( String ior ) throws IOException, IORFormatException, ClassNotFoundException
	{
		IOREditor failedIOR = new IOREditor( ior );
		return getApplicationFailoverSupport( failedIOR ).getReplacementForFailedIOR( failedIOR );
	}

	public String getReplacementIOR( String ior ) throws IOException, IORFormatException, ClassNotFoundException
	{
		// Before any failover no IOR can need rewriting, so parsing is skipped.
		if ( m_numRequests == 0 )
		{
			return null;
		}
		else
		{
			IOREditor editor = new IOREditor( ior );
			return getApplicationFailoverSupport( editor ).getReplacementForRequestIOR( editor );
		}
	}

	private ApplicationFailoverSupport getApplicationFailoverSupport( IOREditor editor ) throws IOException, IORFormatException, ClassNotFoundException
	{
		return !EJBObjectID.hasEJBObjectID( editor.getObjectID() ) ? NULL_APPLICATION_SUPPORT : getApplicationFailoverSupport( getApplicationName( editor.getObjectID() ) );
	}
	
	private ApplicationFailoverSupport getApplicationFailoverSupport( String applicationName )
	{
		synchronized( m_applications )
		{
			ApplicationFailoverSupport afs = (ApplicationFailoverSupport) m_applications.get( applicationName );
			if ( afs == null )
			{
				// Created inside the lock so that concurrent first requests for one application
				// share a single helper and corbaloc client.
				afs = new ApplicationFailoverSupportImpl( applicationName, getNameServerHost( applicationName ), getNameServerPort( applicationName ) );
				m_applications.put( applicationName, afs );
			}
			return afs;
		}
	}

	private String getNameServerHost( String applicationName )
	{
		return ApplicationServerMap.getInstance().getNameServerHost( applicationName );
	}

	private int getNameServerPort( String applicationName )
	{
		try
		{
			// A port string that does not parse, such as "abc" or null, falls back to 2809 with a
			// warning.
			return Integer.parseInt( ApplicationServerMap.getInstance().getNameServerPort( applicationName ) );
		}
		catch( NumberFormatException exc )
		{
			System.err.println( "Unable to parse corbaloc port for " + applicationName + ". Using default port (" + DEFAULT_CORBALOC_PORT + ")." );
			return DEFAULT_CORBALOC_PORT;
		}
	}

	private String getApplicationName( byte[] objectID ) throws IOException, ClassNotFoundException
	{
		return HPObjectID.extract( objectID ).getApplication().getApplicationName();
	}

	int getNumRequests()
	{
		return m_numRequests;
	}

	class ApplicationFailoverSupportImpl extends ApplicationFailoverSupport
	{
		private CorbalocClient m_client;
		private byte[] m_applicationKey;
		private String m_failoverHost;
		private int m_failoverPort;
		private ReadWriteLock m_lock = new ReentrantWriterPreferenceReadWriteLock();


		ApplicationFailoverSupportImpl( String applicationName, String corbalocServerHostName, int port )
		{
			// The name's bytes in the platform charset are the key looked up on the corbaloc
			// server.
			m_applicationKey = applicationName.getBytes();
			m_client = new CorbalocClient( corbalocServerHostName, port );
		}

		String getReplacementForFailedIOR( IOREditor failedIOR ) throws IORFormatException, IOException
		{
	 		Sync theLock = m_lock.writeLock();
	 		try
	 		{
		 		 theLock.acquire();
			}
			catch( InterruptedException exc )
			{
				throw new InterruptedIOException( "interrupted while waiting for the failover lock" );
			}
	 		try
			{
				// Another thread may already have moved the target off the failed server; the
				// failed IOR is then rewritten to that target with no new lookup.
				String replacement = getReplacementIOR( failedIOR );
				if ( replacement == null )
				{
					// Reached when there is no target yet, or the failed IOR already points at it;
					// for example, a failure at hostA:1000 while the target is hostA:1000 fetches
					// a fresh target.
					selectNewTarget();
					// The retry runs under a read lock so waiting requests can proceed; it still
					// returns null if the corbaloc server returns the same host and port.
					theLock = downgradeLock(theLock);
					replacement = getReplacementIOR( failedIOR );
				}
				return replacement;
			}
			finally
			{
				theLock.release();
			}
		}
		

		String getReplacementForRequestIOR( IOREditor requestIOR ) throws IORFormatException, IOException
		{
			// Read without the lock so that requests avoid locking until the first failover; the
			// target is read again under the lock.
			if ( m_failoverHost == null )
			{
				return null;
			}
	 		Sync theLock = m_lock.readLock();
	 		try
	 		{
		 		 theLock.acquire();
			}
			catch( InterruptedException exc )
			{
				throw new InterruptedIOException( "interrupted while waiting for the failover lock" );
			}
	 		try
			{
				return getReplacementIOR( requestIOR );
			}
			finally
			{
				theLock.release();
			}
		}

		// Takes the read lock before giving up the write lock.
		private Sync downgradeLock( Sync writeLock ) 
		{
			Sync readLock = m_lock.readLock();
			try
			{
				readLock.acquire();
			}
			catch (InterruptedException e) {
				// the write lock is still held, and the caller releases it
				return writeLock;
			}
			writeLock.release();
			
			return readLock;
		}

		private void selectNewTarget() throws IOException, IORFormatException
		{
			// Counted before the lookup, so the count rises even when the corbaloc call or the IOR
			// parsing throws.
			m_numRequests++;
			IOREditor newServer = new IOREditor( m_client.getIORForKey( m_applicationKey ) );
			m_failoverHost = newServer.getHost();
			m_failoverPort = newServer.getPort();
		}

		private String getReplacementIOR( IOREditor editor ) throws IORFormatException
		{
			if ( !haveReplacementTarget( editor ) )
			{
				return null;
			}
			// Rewrites the caller's editor in place, then serialises it.
			editor.setTargetAt( m_failoverHost, m_failoverPort );
			return editor.getIOR();
		}

		private boolean haveReplacementTarget( IOREditor ior ) throws IORFormatException
		{
			// False when there is no target or the IOR already names it, which is what drives a
			// failure into selectNewTarget.
			return m_failoverHost != null && !ior.hasTargetAt( m_failoverHost, m_failoverPort );
		}
	}
}
