/*
 * Builds a component's java: naming context from its deployment descriptor. createContext starts
 * from the base context made by BasicContextFactory. It then binds remote and local EJB
 * references, resource references and resource environment references under java:comp/env/<name>,
 * and finally the UserTransaction and ORB under java:comp. Every binding goes through privateBind
 * on the same JavaContext. A reference that fails to bind is skipped and the rest are still
 * processed, while a failure binding the transaction or ORB propagates to the caller.
 */
package com.hp.mwlabs.j2ee.containers.naming.java;

import com.hp.mwlabs.j2ee.Application;
import com.hp.mwlabs.j2ee.containers.deployment.ComponentDescriptor;
import com.hp.mwlabs.j2ee.containers.deployment.EJBReferenceFactory;
import com.hp.mwlabs.j2ee.containers.deployment.EjbReference;
import com.hp.mwlabs.j2ee.containers.deployment.ProprietaryEJBReferenceGroup;
import com.hp.mwlabs.j2ee.containers.deployment.ResourceEnvRef;
import com.hp.mwlabs.j2ee.containers.deployment.ResourceRef;

import java.util.Enumeration;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.transaction.UserTransaction;

import org.omg.CORBA.ORB;


public class J2EEContextFactory extends EJBReferenceFactory  {
   private static final String CLASS =  J2EEContextFactory.class.getName();
   
   /**
    * All members are static, and the private constructor keeps the class from being instantiated
    * outside itself.
    */
   private J2EEContextFactory() {

   }

   public static JavaContext createContext(ComponentDescriptor compD,ProprietaryEJBReferenceGroup proprietaryRefs,Application mwappli,UserTransaction mwUserTran,ORB mwORB) throws NamingException {
    
      JavaContext context = BasicContextFactory.createContext(compD);
      
      processRemoteEjbRefs(compD.getEjbRefs(),proprietaryRefs,context,mwappli);
      processLocalEjbRefs(compD.getEjbLocalRefs(),proprietaryRefs,context,mwappli);
        
      processResRefs(compD.getResourceRefs(),context,mwappli);
      processResEnvRefs(compD.getResourceEnvRefs(),context,mwappli);
        
      // A null transaction or ORB is skipped inside these helpers, so a component without one gets
      // no entry for it.
      bindUserTransaction(mwUserTran,context);
      bindORB(mwORB,context);   
      
      return context;
   }

   /**
    * Proprietary data from the group is applied to each reference before the Reference is built,
    * so the bound Reference reflects it. With a null group, the descriptor's values are used as
    * they are. A NamingException for one entry is dropped, and the loop moves on to the next
    * entry.
    */
   private static void processRemoteEjbRefs(Enumeration ejbRefs,ProprietaryEJBReferenceGroup proprietaryRefs,JavaContext context,Application mwappli) {
      while(ejbRefs.hasMoreElements()) {
         EjbReference ejbRef =  (EjbReference)ejbRefs.nextElement();
         try {
            if (proprietaryRefs!=null) proprietaryRefs.update(ejbRef);
            Reference ref = EJBReferenceFactory.newRemoteReference(ejbRef,mwappli); 
            context.privateBind("java:comp/env/"+ejbRef.getName(),ref);       
         } catch(NamingException e) {
         }
      }   
   }

   /**
    * Follows the same flow as the remote case but builds a local reference. Both methods bind at
    * java:comp/env/<name>, so a name must differ between the two lists to get separate entries.
    */
   private static void processLocalEjbRefs(Enumeration ejbLocalRefs,ProprietaryEJBReferenceGroup proprietaryRefs,JavaContext context,Application mwappli) {
      while(ejbLocalRefs.hasMoreElements()) {
         EjbReference ejbRef =  (EjbReference)ejbLocalRefs.nextElement();
         try {
            if (proprietaryRefs!=null) proprietaryRefs.update(ejbRef);
            Reference ref = EJBReferenceFactory.newLocalReference(ejbRef,mwappli); 
            context.privateBind("java:comp/env/"+ejbRef.getName(),ref);       
         } catch(NamingException e) {
         }
      }   
   }
   /**
    * A null enumeration, a null entry or a null name produces no binding. The Reference records
    * the resource type as its class and names the resolver factory by class name, with no factory
    * location. Its addresses carry the authorization and name, plus the application's name and
    * version (as j2ee.application.id) when those are non-null. For a resource named jdbc/Orders,
    * the entry is java:comp/env/jdbc/Orders.
    */
   private static void processResRefs(Enumeration resRefs,JavaContext context,Application mwappli) {
      String resRefName=null;
      Name nm=null;
      ResourceRef resRef=null;
      if(resRefs == null) {
         return;
      }
      while(resRefs.hasMoreElements()){
         resRef = (ResourceRef) resRefs.nextElement();		
         if(resRef != null) {
            resRefName = resRef.getResourceRefName();		
            if(resRefName != null) {
               try {
                  // Parsing through the context's own parser yields a Name in that context's
                  // syntax, whereas the EJB reference methods bind by plain string.
                  NameParser nameParser = context.createNameParser();
                  nm = nameParser.parse("java:comp/env/" +resRefName);
                  Reference rf = new Reference(resRef.getResourceType(),"com.hp.mwlabs.j2ee.naming.ReferenceResolverService",null);
                  rf.add(new StringRefAddr("resource.authorization",resRef.getResourceAuthorization()));
                  rf.add(new StringRefAddr("resource.name",resRef.getResourceRefName()));
                  if(mwappli.getApplicationName() != null)
                     rf.add(new StringRefAddr("j2ee.application.name",mwappli.getApplicationName()));
                  if(mwappli.getVersion() != null)
                     rf.add(new StringRefAddr("j2ee.application.id",mwappli.getVersion()));
                     
                  context.privateBind(nm,rf); 
               } catch (NamingException exc) {
               } catch (java.lang.ClassCastException excc) {
               } catch (java.lang.NumberFormatException excn) {
               }
            }
         }
      }
   }
   
   /**
    * Mirrors processResRefs, except that it adds no authorization address; only the type, the name
    * and the optional application fields are recorded.
    */
   private static void processResEnvRefs(Enumeration resEnvRefs,JavaContext context,Application mwappli) {
      String resEnvRefName=null;
      Name nm=null;
      ResourceEnvRef resEnvRef=null;
    	
      if(resEnvRefs == null) {
         return;
      }   
      while(resEnvRefs.hasMoreElements()){
         resEnvRef = (ResourceEnvRef) resEnvRefs.nextElement();		
         if(resEnvRef != null) {
            resEnvRefName = resEnvRef.getResourceEnvRefName();		
            if(resEnvRefName != null) {
               try {
                  NameParser nameParser = context.createNameParser();
                  nm = nameParser.parse("java:comp/env/" +resEnvRefName);
                  Reference rf = new Reference(resEnvRef.getResourceEnvRefType(),"com.hp.mwlabs.j2ee.naming.ReferenceResolverService",null);
                  rf.add(new StringRefAddr("resource.name",resEnvRef.getResourceEnvRefName()));
                  if(mwappli.getApplicationName() != null)
                     rf.add(new StringRefAddr("j2ee.application.name",mwappli.getApplicationName()));
                  if(mwappli.getVersion() != null)
                     rf.add(new StringRefAddr("j2ee.application.id",mwappli.getVersion()));
                     
                  context.privateBind(nm,rf); 
               } catch (NamingException exc) {
               } catch (java.lang.ClassCastException excc) {
               } catch (java.lang.NumberFormatException excn) {
               }
            }
         }
      }
   }   
   
   private static void bindUserTransaction(UserTransaction mwUserT,JavaContext context) throws NamingException {
      if(mwUserT != null) {
         context.privateBind("java:comp/UserTransaction",mwUserT);
      }  
   }
   
   private static void bindORB(ORB mwORB,JavaContext context) throws NamingException {
      if(mwORB != null) {
         context.privateBind("java:comp/ORB",mwORB);
      }  
   }   
}
