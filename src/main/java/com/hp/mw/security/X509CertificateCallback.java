package com.hp.mw.security;

import java.security.cert.X509Certificate;

import javax.security.auth.callback.Callback;

/**
 * Asks the callback handler for the client's X.509 certificate.
 */
public class X509CertificateCallback implements Callback
{
    private X509Certificate m_certificate = null;

    /** No handler of this tree shows the prompt, so it is not kept. */
    public X509CertificateCallback(String prompt)
    {
    }

    public X509Certificate getX509Certificate()
    {
        return m_certificate;
    }

    public void setX509Certificate(X509Certificate certificate)
    {
        m_certificate = certificate;
    }
}
