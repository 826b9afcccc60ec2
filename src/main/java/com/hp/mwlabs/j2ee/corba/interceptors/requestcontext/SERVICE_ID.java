package com.hp.mwlabs.j2ee.corba.interceptors.requestcontext;

/**
 * Service context id written by both client interceptors. A receiver finds the context only by
 * this id, so both sides must use the same value.
 */
public interface SERVICE_ID
{
    // service context id used for the request context (0xDEADBEEF)
    public static final int value = -559038737;
}
