package org.omg.CosNaming;

import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.POA;

/**
 * NamingContextExt is an extension of the <code>NamingContext</code>
 * interface. It contains extra functionality
 * to allow conversions to and from other
 * data types/structures.
 */
public class NamingContextExtPOATie 
    extends NamingContextExtPOA
{

  /**
   * Target of every forwarded call. It is never checked for null, so a call made while it is null
   * throws NullPointerException.
   */
  private NamingContextExtOperations _delegate;

  /**
   * Optional; null means the superclass default POA is used.
   */
  private POA _poa;
  public NamingContextExtPOATie(NamingContextExtOperations delegate)
  {
    this._delegate = delegate;
  }

  public NamingContextExtPOATie(NamingContextExtOperations delegate, POA poa)
  {
    this._delegate = delegate;
    this._poa = poa;
  }

  public NamingContextExtOperations _delegate()
  {
    return this._delegate;
  }

  /**
   * Takes effect from the next forwarded call; activation state is left as it is.
   */
  public void _delegate(NamingContextExtOperations delegate)
  {
    this._delegate = delegate;
  }

  /**
   * A POA passed to the constructor wins over the inherited default.
   */
  public POA _default_POA()
  {
    if (_poa != null)
    {
      return _poa;
    }
    else
    {
      return super._default_POA();
    }
  }


  /**
   * @see org.omg.CosNaming.NamingContextOperations#bind
   */
  public void bind (NameComponent[] n, org.omg.CORBA.Object obj) throws NotFound, CannotProceed, InvalidName, AlreadyBound
  {
    // Exceptions from the delegate propagate unchanged; the skeleton in NamingContextExtPOA
    // marshals the user exceptions into replies.
    this._delegate.bind(n
			, obj
    );
  }

  /**
   * @see org.omg.CosNaming.NamingContextOperations#rebind
   */
  public void rebind (NameComponent[] n, org.omg.CORBA.Object obj) throws NotFound, CannotProceed, InvalidName
  {
    this._delegate.rebind( n, obj );
  }

  /**
   * @see org.omg.CosNaming.NamingContextOperations#bind_context
   */
  public void bind_context (NameComponent[] n, NamingContext nc) throws NotFound, CannotProceed, InvalidName, AlreadyBound
  {
    this._delegate.bind_context( n, nc );
  }

  /**
   * @see org.omg.CosNaming.NamingContextOperations#rebind_context
   */
  public void rebind_context (NameComponent[] n, NamingContext nc) throws NotFound, CannotProceed, InvalidName
  {
    this._delegate.rebind_context( n, nc );
  }

  /**
   * @see org.omg.CosNaming.NamingContextOperations#resolve
   */
  public org.omg.CORBA.Object resolve (NameComponent[] n) throws NotFound, CannotProceed, InvalidName
  {
    return this._delegate.resolve( n );
  }

  /**
   * Removes the name from the current context.
   * @param n The name to remove.
   *
   * @exception NotFound The name <code>n</code> was not found in this
   * naming context (i.e. not bound).
   * @exception CannotProceed The <code>NamingContext</code> implementation has aborted the
   * operation after some internal constraint has tripped. The
   *   client should assume that the operation failed.
   * @exception InvalidName The <code>Name</code> does not refer to any of the current
   * objects in this context nor is it properly formed.
   */
  public void unbind (NameComponent[] n) throws NotFound, CannotProceed, InvalidName
  {
    this._delegate.unbind( n );
  }

  /**
   * Creates a new context.
   */
  public NamingContext new_context ()
  {
    return this._delegate.new_context();
  }

  /**
   * @see org.omg.CosNaming.NamingContextOperations#bind_new_context
   */
  public NamingContext bind_new_context (NameComponent[] n) throws NotFound, AlreadyBound, CannotProceed, InvalidName
  {
    return this._delegate.bind_new_context( n );
  }

  /**
   * @see org.omg.CosNaming.NamingContextOperations#destroy
   */
  public void destroy () throws NotEmpty
  {
    this._delegate.destroy();
  }

  /**
   * @see org.omg.CosNaming.NamingContextOperations#list
   */
  public void list (int how_many, BindingListHolder bl, BindingIteratorHolder bi)
  {
    this._delegate.list( how_many, bl, bi );
  }

  /**
   * Returns a Stringified Name which is equivalent to the
   * compound Name structure passed-in.
   * @param n A compound composed of 1 or more tuples in a <code>Name</code> sequence.
   *
   * @exception InvalidName The <code>NameComponent</code> structure (sequence of
   *  tuples) was not properly formed.
   */
  public String to_string (NameComponent[] n) throws InvalidName
  {
    return this._delegate.to_string( n );
  }

  /**
   * Converts a <code>stringified name</code> into
   * an equivalent <code>Name</code> structure.
   * @param sn A stringified name.
   *
   * @exception InvalidName A syntactically invalid string was passed.
   * The exact meaning of <b>invalid</b> is implementation
   * (and/or CosNaming syntax) dependent.
   */
  public NameComponent[] to_name (String sn) throws InvalidName
  {
    return this._delegate.to_name( sn );
  }

  /**
   * Convert a <code>stringified name</code> into
   * a "URL format" name syntax.
   *
   * @param addr The contact address for the <code>NamingContext</code>.
   * @param sn A stringified name.
   *
   * @exception InvalidAddress The <code>addr</code> was not of the currently
   *   accepted form.
   * @exception InvalidName The <code>sn</code> was not a valid or well-formed name.
   */
  public String to_url (String addr, String sn) throws InvalidAddress, InvalidName
  {
    return this._delegate.to_url( addr, sn );
  }

  /**
   * Resolves a stringified name to an Object.
   * @param sn A stringified name.
   *
   * @exception NotFound The name does not refer to an object.
   * @exception CannotProceed The implementation cannot proceed with the resolution.
   * @exception InvalidName The <code>sn</code> is not a valid name.
   */
  public org.omg.CORBA.Object resolve_str (String sn) throws NotFound, CannotProceed, InvalidName
  {
    return this._delegate.resolve_str( sn );
  }

}
