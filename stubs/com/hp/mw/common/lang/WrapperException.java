// Stand-in for the outside wrapper exception: an exception that carries the one it wraps.
package com.hp.mw.common.lang;

public class WrapperException extends Exception
{
    public WrapperException(String message, Throwable wrapped) {
        super(message, wrapped);
    }
}
