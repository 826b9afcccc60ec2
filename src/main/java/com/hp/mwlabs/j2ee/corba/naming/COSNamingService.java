/*
 * Publishes a CORBA naming context for each namespace held by a container service, and registers
 * each one in a corbaloc registry under the namespace's name. On start it acquires the container
 * and builds a naming-context servant for each namespace on a child POA under the root POA. It
 * turns that servant into a stringified reference and registers it. It then subscribes the context
 * proxy so that namespaces created later go through the same path. The ORB, root POA and child POA
 * are created on first use and cached in fields. The service context must be set before
 * startService runs, because every lookup goes through it.
 */
package com.hp.mwlabs.j2ee.corba.naming;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.csf.Animatable;
import com.hp.mw.csf.Service;
import com.hp.mw.csf.ServiceContext;
import com.hp.mw.csf.ServiceException;
import com.hp.mw.csf.ServiceHandle;
import com.hp.mw.csf.StateProvider;
import com.hp.mw.csf.States;
import com.hp.mw.services.orb.ORBService;
import com.hp.mwlabs.j2ee.corba.PoaPolicyCreationStrategy;
import com.hp.mwlabs.j2ee.corba.corbaloc.CorbalocRegistry;

import java.io.IOException;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.Policy;
import org.omg.CosNaming.NamingContextExtPOA;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAPackage.InvalidPolicy;

public class COSNamingService
    implements Animatable, Service, NameSpaceListener {
  /**
   * Logger shared by all instances and used only to trace and report startService.
   */
  private static Logger m_logger = LogChannelFactory.getChannel().getLogger();
  public static final String NAMING_SERVICE_KEY = "NameService";
  private static final String CLASS =
      COSNamingService.class.getName();
  private ServiceContext m_context;
  private POA m_poa;
  private ORB m_orb;
  private POA m_rootPOA;
  private NameSpaceContainer m_container;
  private ServiceHandle m_containerHandle;

  public void initializeService() throws ServiceException {}

  /**
   * Fetches the ORB from the ORB service on the first call and caches it. It also hands the ORB
   * class name to PoaPolicyCreationStrategy, which happens before getPolicies uses that strategy
   * because getRootPOA runs first.
   */
  private ORB getOrb() throws ServiceException {
    if (m_orb == null) {
      //Try to load component ORB service
      ORBService orbService = (ORBService) m_context.acquireService(ORBService.class, -1, null);
      m_orb = orbService.getORBReference();
      PoaPolicyCreationStrategy.setORBClassName(orbService.getORBClassName());
    }
    return m_orb;
  }

  /**
   * Creates the child POA only once; later calls return the cached POA whatever name is passed, so
   * every namespace's servant lives on the POA named after the first namespace.
   */
  private POA getPOA(String nameSpaceName) throws
      org.omg.PortableServer.POAPackage.AdapterAlreadyExists, ServiceException,
      InvalidName,
      InvalidPolicy, org.omg.PortableServer.POAManagerPackage.AdapterInactive {
    if (m_poa == null) {
      POA parent = getRootPOA();
      m_poa = parent.create_POA(getPOAName(nameSpaceName), parent.the_POAManager(),
              getPolicies(parent));
      // The new POA shares the root POA's manager, so activating it lets the ORB dispatch requests
      // to both POAs instead of holding them.
      m_poa.the_POAManager().activate();
    }
    return m_poa;
  }

  /**
   * For example, the namespace "NameService" gives the POA name "hpmw.nameservice.NameService".
   */
  protected String getPOAName(String nameSpaceName) {
    return new StringBuffer().append("hpmw.nameservice.").append(nameSpaceName).
        toString();
  }

  /**
   * Resolves and narrows the ORB's "RootPOA" once, and gives it to NamingContextImpl before any
   * naming context is built.
   */
  private POA getRootPOA() throws InvalidName, ServiceException {
    if (m_rootPOA == null) {
      m_rootPOA = POAHelper.narrow(getOrb().resolve_initial_references("RootPOA"));
      NamingContextImpl.setRootPOA(m_rootPOA);
    }
    return m_rootPOA;
  }

  /**
   * The base policies are a persistent lifespan and user-assigned object ids; the strategy
   * receives them with the parent POA and ORB and returns the final policy array.
   */
  private Policy[] getPolicies(POA parent) throws ServiceException {
    
    Policy[] commonPolicies = new Policy[] {
        parent.create_lifespan_policy(LifespanPolicyValue.
        PERSISTENT),
        parent.create_id_assignment_policy(IdAssignmentPolicyValue.
        USER_ID)};
      return PoaPolicyCreationStrategy.getStrategy().createPoaPolicies(commonPolicies,parent,getOrb());
    
  }

  public void startService() throws ServiceException {
    try {
      m_logger.enter(CLASS, "startService");
      // The container is acquired as a ServiceHandle, so stopService can later ask it for its
      // lifecycle state.
      m_containerHandle = (ServiceHandle)
          m_context.acquireService(NameSpaceContainer.class, -1, null);
      m_container = (NameSpaceContainer) m_containerHandle;
      NameSpace[] nameSpaces = m_container.getNameSpaces();
      for (int i = 0; i < nameSpaces.length; i++) {
        createNamingContext(nameSpaces[i]);
      }
      // Subscribes the framework's context proxy, cast to NameSpaceListener, rather than this
      // object, so later nameSpaceCreated calls arrive through the proxy.
      m_container.addNameSpaceListener( (NameSpaceListener)
                                       m_context.getContextProxy());
    }
    catch (Throwable t) {
      m_logger.warn("startServiceError");
      throw new ServiceException(CLASS, 1,
                                 t);
    }
  }

  /**
   * Builds the servant on the namespace's POA, gets its reference from the same POA, and publishes
   * that reference under the namespace name.
   */
  private void createNamingContext(NameSpace nameSpace) throws
      org.omg.PortableServer.POAPackage.ServantNotActive,
      org.omg.PortableServer.POAPackage.WrongPolicy,
      org.omg.PortableServer.POAPackage.AdapterAlreadyExists, ServiceException,
      InvalidName,
      InvalidPolicy, org.omg.PortableServer.POAManagerPackage.AdapterInactive,
      org.omg.CosNaming.NamingContextPackage.InvalidName, IOException {
    NamingContextExtPOA impl = NamingContextImpl.newNamingContext(getPOA(nameSpace.
        getName()), nameSpace);
    org.omg.CORBA.Object ref = getPOA(nameSpace.getName()).servant_to_reference(impl);
    // registerObjectKey reads m_orb directly; it is already set here because getPOA has called
    // getOrb.
    registerObjectKey(ref, nameSpace.getName());
  }

  /**
   * Does nothing unless the container reports the running state; otherwise it calls
   * unregisterObjectKey for each current namespace name.
   */
  public void stopService() {
    if (!((StateProvider) m_containerHandle).getState().equals(States.
        STATE_RUNNING)) {
      return;
    }
    NameSpace[] nameSpaces = m_container.getNameSpaces();
    for (int i = 0; i < nameSpaces.length; i++) {
      unregisterObjectKey(nameSpaces[i].getName());
    }
  }

  public void destroyService() {}

  public void setServiceContext(ServiceContext serviceContext) {
    this.m_context = serviceContext;
  }

  /**
   * Listener callback for namespaces added after start; any exception from building the context
   * passes to the caller.
   */
  public void nameSpaceCreated(NameSpace namespace) throws Exception{
    createNamingContext(namespace);
  }

  /**
   * Acquires the corbaloc registry on every call and stores the stringified object reference under
   * the given key.
   */
  private void registerObjectKey(org.omg.CORBA.Object object, String objectKey) throws
      IOException, com.hp.mw.csf.ServiceException {
    CorbalocRegistry cr = (CorbalocRegistry) m_context.acquireService(CorbalocRegistry.class, -1,
        null);
    cr.register(objectKey, m_orb.object_to_string(object));
  }

  private void unregisterObjectKey(String objectKey) {
  }
}
