/*
 * Client stub for the DummyObject interface and its operations doubleThis, getMessage and
 * shutDownServer. Each method loops until it completes: for a remote target it marshals the
 * operation name and arguments, invokes, and reads the reply; for a colocated one it obtains the
 * servant through _servant_preinvoke and calls DummyObjectOperations directly. _ids reports the
 * single repository id the stub supports.
 */
package com.hp.mwlabs.j2ee.corba.naming;

import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;

public class _DummyObjectStub extends ObjectImpl implements DummyObject {

    public int doubleThis(int arg0) {
        try {
            while (true) {
                // Remote path: a RemarshalException leaves the try without returning, so the loop
                // sends the request again, while an ApplicationException becomes UNKNOWN because
                // the operation declares no user exceptions. The finally releases the reply stream
                // on every exit, including when _input is still null.
                if (this._is_local() == false) {
                    InputStream _input = null;

                    try {
                        try {
                            OutputStream _output = this._request("doubleThis", true);
                            // The int argument is marshalled as an IDL long, the 32-bit CORBA
                            // integer, and the result is read back the same way.
                            _output.write_long(arg0);
                            _input = this._invoke(_output);
                            return _input.read_long();
                        } catch (RemarshalException remarshal) {
                            // retry the request
                        } catch (ApplicationException appException) {
                            throw new UNKNOWN("Unexpected User Exception;" + appException.getId());
                        }
                    } finally {
                        this._releaseReply(_input);
                    }
                } else {
                    // Colocated path: a null ServantObject means the local call cannot go ahead,
                    // so the loop starts over and checks _is_local again.
                    ServantObject servantObject = this._servant_preinvoke("doubleThis", _opsClass);
                    if (servantObject == null) {
                        continue;
                    }

                    DummyObjectOperations servant = (DummyObjectOperations)servantObject.servant;

                    int result;
                    try {
                        result = servant.doubleThis(arg0);
                    } finally {
                        // Postinvoke runs even when the servant throws, so it pairs with every
                        // successful preinvoke.
                        this._servant_postinvoke(servantObject);
                    }

                    return result;
                }
            }
        } catch (Throwable t) {
            throw t;
        }
    }

    public String getMessage() {
        try {
            while (true) {
                if (this._is_local() == false) {
                    InputStream _input = null;

                    try {
                        try {
                            // getMessage takes no arguments, so the request is invoked without
                            // writing anything to the output stream.
                            _input = this._invoke(this._request("getMessage", true));
                            return _input.read_string();
                        } catch (RemarshalException remarshal) {
                            // retry the request
                        } catch (ApplicationException appException) {
                            throw new UNKNOWN("Unexpected User Exception;" + appException.getId());
                        }
                    } finally {
                        this._releaseReply(_input);
                    }
                } else {
                    ServantObject servantObject = this._servant_preinvoke("getMessage", _opsClass);
                    if (servantObject == null) {
                        continue;
                    }

                    DummyObjectOperations servant = (DummyObjectOperations)servantObject.servant;

                    String message;
                    try {
                        message = servant.getMessage();
                    } finally {
                        this._servant_postinvoke(servantObject);
                    }

                    return message;
                }
            }
        } catch (Throwable t) {
            throw t;
        }
    }

    public void shutDownServer() {
        try {
            while (true) {
                if (this._is_local() == false) {
                    InputStream _input = null;

                    try {
                        try {
                            // A successful remote call returns at once and remarshalling continues
                            // the loop, so control reaches the colocated code below only when
                            // _is_local is true.
                            _input = this._invoke(this._request("shutDownServer", true));
                            return;
                        } catch (RemarshalException remarshal) {
                            continue;
                        } catch (ApplicationException appException) {
                            throw new UNKNOWN("Unexpected User Exception;" + appException.getId());
                        }
                    } finally {
                        this._releaseReply(_input);
                    }
                }

                ServantObject servantObject = this._servant_preinvoke("shutDownServer", _opsClass);
                if (servantObject == null) {
                    continue;
                }

                DummyObjectOperations servant = (DummyObjectOperations)servantObject.servant;

                try {
                    servant.shutDownServer();
                } finally {
                    this._servant_postinvoke(servantObject);
                }

                return;
            }
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * Operations class passed to _servant_preinvoke so that the colocated servant can be cast to
     * DummyObjectOperations.
     */
    public static final Class _opsClass = DummyObjectOperations.class;
    public static final String[] _interfaces = new String[]{"IDL:com.hp.mwlabs.j2ee.corba/naming/DummyObject:1.0"};

    /**
     * Repository ids for this stub; its one entry names the DummyObject interface.
     */
    public String[] _ids() {
        return _interfaces;
    }
}
