package com.hp.mwlabs.j2ee.corba.failover;

import com.sun.corba.ee.impl.transport.ContactInfoListImpl;
import com.sun.corba.ee.spi.protocol.ClientDelegate;
import com.sun.corba.ee.spi.transport.ContactInfo;
import com.sun.corba.ee.spi.transport.IIOPPrimaryToContactInfo;

import java.util.List;

/**
 * The served ORB connects before any client interceptor runs, so a server that cannot be reached
 * never gets to FailoverInterceptor. The ORB asks this plug-in (ORB property
 * com.sun.corba.ee.transport.ORBIIOPPrimaryToContactInfoClass) where to send a call: to the
 * reference's failover target once one was chosen, else to its own address; after a failed
 * connection, to the target FailoverClientSupport finds for it.
 */
public class FailoverPrimaryToContactInfo implements IIOPPrimaryToContactInfo
{
	// The ORB makes a new plug-in for each call, so the chosen targets are kept in one place.
	private static final FailoverClientSupport s_support = new FailoverClientSupport();

	public void reset( ContactInfo primary )
	{
	}

	public boolean hasNext( ContactInfo primary, ContactInfo previous, List contactInfos )
	{
		return previous == null || getReplacement( previous, true ) != null;
	}

	public ContactInfo next( ContactInfo primary, ContactInfo previous, List contactInfos )
	{
		ContactInfo next = getReplacement( previous == null ? primary : previous, previous != null );
		return next == null ? primary : next;
	}

	private ContactInfo getReplacement( ContactInfo contactInfo, boolean failed )
	{
		if ( FailoverClientSupport.getOrb() == null )
		{
			return null;
		}
		try
		{
			String ior = contactInfo.getEffectiveTargetIOR().stringify();
			String replacement = failed ? s_support.getReplacementForFailedIOR( ior ) : s_support.getReplacementIOR( ior );
			if ( replacement == null )
			{
				return null;
			}
			org.omg.CORBA.portable.ObjectImpl object = (org.omg.CORBA.portable.ObjectImpl) FailoverClientSupport.getOrb().string_to_object( replacement );
			ContactInfoListImpl contactInfos = (ContactInfoListImpl) ( (ClientDelegate) object._get_delegate() ).getContactInfoList();
			// The list makes its primary contact when it is first iterated.
			contactInfos.iterator();
			return contactInfos.getPrimaryContactInfo();
		}
		catch( Exception exc )
		{
			// Errors are only printed; the call then fails as it would without failover.
			System.out.println( "Error during failover: " + exc );
			return null;
		}
	}
}
