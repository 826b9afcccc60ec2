/*
 * ORB initializer that registers one new FailoverInterceptor as a client request interceptor while
 * the ORB is being set up, logging the attempt. A duplicate-name rejection is logged as an error
 * rather than thrown, so ORB start-up continues without failover. post_init does nothing.
 */
package com.hp.mwlabs.j2ee.corba.failover;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mwlabs.common.ContextDependantLogger;

public class FailoverInterceptorInit extends org.omg.CORBA.LocalObject
   implements org.omg.PortableInterceptor.ORBInitializer
{

   /*  ========================================================================
    *  Public Methods
    *  ======================================================================== */


   /* Currently this is a no-op */
   public void post_init(org.omg.PortableInterceptor.ORBInitInfo info)
   {
   }
   
   
   public void pre_init(org.omg.PortableInterceptor.ORBInitInfo info)
   {
      try
      {
         // The message key is logged before registering, so it appears even when registration
         // fails.
         ContextDependantLogger.log(CLASS, LogConstants.LOG_LEVEL_INFO, "addingFailover", null);
         info.add_client_request_interceptor(new FailoverInterceptor());
      }
      catch (org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName ex)
      {
         // Swallowed after logging, so the ORB initialises without this interceptor.
         ContextDependantLogger.log(CLASS, LogConstants.LOG_LEVEL_ERROR, "unableToAdd", ex);
      }
   }

   
   /*  ========================================================================
    *  Class Data
    *  ======================================================================== */
   static final String CLASS = FailoverInterceptorInit.class.getName();
}
