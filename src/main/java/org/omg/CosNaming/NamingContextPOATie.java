/*
 * Supplies a servant that forwards every naming operation to a separately held
 * NamingContextOperations object, so the implementation does not have to extend the skeleton.
 * Requests reach the inherited _invoke, whose dispatchers call these methods, and each method
 * passes the call unchanged to the delegate. An optional POA given at construction overrides the
 * default POA.
 */
package org.omg.CosNaming;

import org.omg.PortableServer.POA;

public class NamingContextPOATie extends NamingContextPOA {

  /**
   * This is the target of every forwarded call and can be replaced at any time through the setter.
   * If it is null, each operation throws NullPointerException.
   */
  private NamingContextOperations _delegate;

  /**
   * Stays null when the one-argument constructor is used.
   */
  private POA _poa;

  public NamingContextPOATie(NamingContextOperations delegate) {
    _delegate = delegate;
  }

  public NamingContextPOATie(NamingContextOperations delegate, POA poa) {
    _delegate = delegate;
    _poa = poa;
  }

  public NamingContextOperations _delegate() {
    return _delegate;
  }

  /**
   * Later requests go to the new delegate, while calls already running keep the object they
   * started with.
   */
  public void _delegate(NamingContextOperations delegate) {
    _delegate = delegate;
  }

  /**
   * Returns the POA given at construction, or the one the base servant class chooses when none was
   * given.
   */
  public POA _default_POA() {
    if ( _poa != null )
      return _poa;
    else
      return super._default_POA();
  }

  /**
   * Declared exceptions from the delegate pass through unchanged, so the inherited dispatcher
   * turns them into exception replies.
   */
  public void bind(org.omg.CosNaming.NameComponent[] n, org.omg.CORBA.Object obj) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName, org.omg.CosNaming.NamingContextPackage.AlreadyBound
   {
    _delegate.bind(n, obj) ;
  }

  public void rebind(org.omg.CosNaming.NameComponent[] n, org.omg.CORBA.Object obj) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
   {
    _delegate.rebind(n, obj) ;
  }

  public void bind_context(org.omg.CosNaming.NameComponent[] n, org.omg.CosNaming.NamingContext obj) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName, org.omg.CosNaming.NamingContextPackage.AlreadyBound
   {
    _delegate.bind_context(n, obj) ;
  }

  public void rebind_context(org.omg.CosNaming.NameComponent[] n, org.omg.CosNaming.NamingContext obj) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
   {
    _delegate.rebind_context(n, obj) ;
  }

  public org.omg.CORBA.Object resolve(org.omg.CosNaming.NameComponent[] n) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
   {
    return _delegate.resolve(n) ;
  }

  public void unbind(org.omg.CosNaming.NameComponent[] n) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
   {
    _delegate.unbind(n) ;
  }

  public org.omg.CosNaming.NamingContext new_context()
   {
    return _delegate.new_context() ;
  }

  public org.omg.CosNaming.NamingContext bind_new_context(org.omg.CosNaming.NameComponent[] n) throws org.omg.CosNaming.NamingContextPackage.NotFound, org.omg.CosNaming.NamingContextPackage.AlreadyBound, org.omg.CosNaming.NamingContextPackage.CannotProceed, org.omg.CosNaming.NamingContextPackage.InvalidName
   {
    return _delegate.bind_new_context(n) ;
  }

  public void destroy() throws org.omg.CosNaming.NamingContextPackage.NotEmpty
   {
    _delegate.destroy() ;
  }

  /**
   * The delegate fills the caller's holders directly, and nothing is copied here.
   */
  public void list(int howMany, BindingListHolder bindingList, BindingIteratorHolder bindingIterator)
   {
    _delegate.list(howMany, bindingList, bindingIterator) ;
  }
}
