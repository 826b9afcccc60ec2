/*
 * Certificate callback handler for JAAS, registered under CLIENT_CERT_AUTH and the module name
 * "certificate". handle hands m_certificate to any X509CertificateCallback once credentials are
 * flagged, ignoring other callback types. initCredentials ignores its user and password arguments
 * and expects an X509Certificate array, from which it keeps the first entry. Requesting
 * credentials is unsupported and authentication failure throws HandleException 102.
 */
package com.hp.mwlabs.j2ee.security.authentication;

import com.hp.mw.security.X509CertificateCallback;

import java.security.cert.X509Certificate;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;

public class    ClientCertSecurityProvider
    extends SecurityProvider
{
    public static final String CLASS = ClientCertSecurityProvider.class.getName();

    protected X509Certificate m_certificate;

    /**
     * Creates a new ClientCertSecurityProvider object.
     */
    public ClientCertSecurityProvider(Subject subject, String[] roles)
    {
        // The certificate starts null until initCredentials sets one.
        super(subject, roles, CLIENT_CERT_AUTH);
        setCertificate(null);
    }

    protected void setCertificate(X509Certificate certificate)
    {
        m_certificate = certificate;
    }

    protected X509Certificate getCertificate()
    {
        return m_certificate;
    }

    public void handle(Callback[] callbacks)
    {
        // Without the credentials flag nothing is supplied, so a login module gets no certificate.
        if (hasCredentials()) {
            for (int i = 0; i < callbacks.length; i++) {
                if (callbacks[i] instanceof X509CertificateCallback) {
                    X509CertificateCallback cert =
                        (X509CertificateCallback) callbacks[i];

                    cert.setX509Certificate(m_certificate);
                }
            }
        }
    }

    /**
     * @throws CredentialsNotFoundException
     */
    public void initCredentials(String user, String pwd)
        throws CredentialsNotFoundException
    {
        Object certPack = null;

        try {
            if (needsCredentials()) {
                if (certPack == null) {
                    throw new CredentialsNotFoundException(CredentialsNotFoundException.CLASS, 302);
                }

                if ((certPack instanceof X509Certificate[])) {
                    if (((X509Certificate[]) certPack).length > 0) {
                        setCertificate(((X509Certificate[]) certPack)[0]);
                    } else {
                        throw new CredentialsNotFoundException(CredentialsNotFoundException.CLASS, 300, certPack.getClass().getName());
                    }
                } else {
                    throw new CredentialsNotFoundException(CredentialsNotFoundException.CLASS, 301, certPack.getClass().getName());
                }
            }
        } catch (Throwable t) {
             // Every Throwable, including the 300, 301 and 302 exceptions above, is replaced by id
             // 90 carrying the original message, so callers only see id 90.
             throw new CredentialsNotFoundException(CredentialsNotFoundException.CLASS, 90, t.getMessage());
        }
    }

    public void prepareForCredentialRequest()
        throws PreparationException, UnsupportedOperationException
    {
        // Unlike BasicSecurityProvider, this signals with UnsupportedOperationException rather
        // than PreparationException.
        throw new UnsupportedOperationException("Can't request client certificates");
    }

    public void handleAuthenticationSuccess()
        throws HandleException
    {
    }

    public void handleAuthenticationFailure()
        throws HandleException
    {
        throw new HandleException(HandleException.CLASS, 102);
    }

    public String getModuleName()
    {
        return "certificate";
    }

}
