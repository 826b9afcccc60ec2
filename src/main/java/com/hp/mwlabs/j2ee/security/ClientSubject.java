/*
 * Turns JAAS subjects into propagation tokens through a shared AccessProvider and places them as
 * local data on a request-context Current, so the identity goes out with later calls. When no
 * token can be made it places the NO_IDENTITY marker instead. All state is static and shared by
 * every thread, so setAccessProvider, and setCurrent where a Current is used, must run before the
 * send methods. setAppClientSubject caches the application client's token, which
 * sendAppClientSubjectToken pushes again later. With no Current installed, sendCurrentSubject
 * stores the subject in ServerSubject's per-thread slot instead.
 */
package com.hp.mwlabs.j2ee.security;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.security.AccessProvider;
import com.hp.mwlabs.j2ee.corba.interceptors.requestcontext.Current;

import javax.security.auth.Subject;

public class ClientSubject
{
    /**
     * Marker written as local data whenever no identity is asserted; setNoIdentity is the only
     * writer.
     */
    public static final String NO_IDENTITY = "_";
    // used to get and set thread specific interceptor "current" object
    protected static Current m_current = null;

    private static final String CLASS =
        ClientSubject.class.getName();

    private static Logger m_logger = LogChannelFactory.getChannel().
        getLogger();

    /**
     * Null until setAccessProvider runs; every conversion path dereferences it.
     */
    private static AccessProvider m_accessProvider = null;

    /**
     * Shared by all threads; a later setAppClientSubject replaces it, and a null token from the
     * provider sets it back to null.
     */
    private static String m_subjectToken = null;


    /**
     * Static, so the last Current set applies to every thread; whether it is null decides between
     * interceptor propagation and the ServerSubject fallback in sendCurrentSubject.
     */
    public static void setCurrent(Current current) {
        m_current = current;
    }


    public static void setAccessProvider(AccessProvider accessProvider) {
        m_accessProvider = accessProvider;
    }


    /**
     * Message key for the subject to token conversion error
    */
    public static final String CONVERT_SUBJECT_ERROR =
        "convertSubjectError";

    /**
     * Message key for logging new subject
     */
    public static final String SENDING_SUBJECT =
        "sendingSubject";

    public static final String RESENDING_SUBJECT =
        "resendingSubject";


    /**
     * A null subject is only logged, leaving the cache and the Current unchanged. Exceptions are
     * logged and swallowed without asserting NO_IDENTITY: one from the provider keeps the previous
     * cached token, while one from setLocalData leaves the new token cached but not sent.
     */
    public static void setAppClientSubject(Subject subject) {
        if ( subject != null ) {
            try {
                m_subjectToken =
                    (String)m_accessProvider.getPropagationTokenForSubject
                        (subject);
                if ( m_subjectToken != null ) {
                    m_logger.info(SENDING_SUBJECT, m_subjectToken);
                    m_current.setLocalData(m_subjectToken);
                } else {
                    // no token for the subject, assert NO IDENTITY
                    setNoIdentity();
                }
            }
            catch (Exception e)
              {
                m_logger.error(CONVERT_SUBJECT_ERROR, e.toString());
              }
        } else {
            m_logger.info(SENDING_SUBJECT, "NULL");
        }
    }

    public static String getAppClientSubjectToken() {
        return m_subjectToken;
    }

    /**
     * Passes whatever is cached, which is null if setAppClientSubject never produced a token.
     */
    public static void sendAppClientSubjectToken() {
            m_logger.info(RESENDING_SUBJECT, m_subjectToken);
            m_current.setLocalData(m_subjectToken);
    }


    /**
     * Three outcomes: with a Current the token, or NO_IDENTITY if conversion fails, goes into it;
     * without one the subject goes to ServerSubject unconverted.
     */
    public static void sendCurrentSubject(Subject subject) {

        if ( subject != null ) {
            try {
                if (m_current != null) {
                    // interceptor current available, propagate the token
                    String subjectToken =
                        (String)m_accessProvider.getPropagationTokenForSubject(subject);
                    if ( subjectToken != null ) {
                        m_logger.info(SENDING_SUBJECT, subjectToken);
                        m_current.setLocalData(subjectToken);
                    } else {
                        m_logger.error(CONVERT_SUBJECT_ERROR,
                                       "NULL returned from AccessProvider");
                        m_logger.error(CONVERT_SUBJECT_ERROR,
                                       subject.toString());
                        // could not convert subject, assert NO IDENTITY
                        setNoIdentity();
                    }
                } else {
                    // no interceptor current, keep the subject on this thread
                    ServerSubject.setSubject(subject);
                }
            } catch (Exception e) {
                // Unlike setAppClientSubject, a failure here ends in NO_IDENTITY so the call does
                // not carry an earlier identity.
                m_logger.error(CONVERT_SUBJECT_ERROR, e);
                e.printStackTrace();
                // could not convert subject, assert NO IDENTITY
                setNoIdentity();
            }
        } else {
            m_logger.info(SENDING_SUBJECT, "NULL");
            // A null subject clears the ServerSubject slot by storing null when there is no
            // Current, and otherwise asserts NO_IDENTITY.
            if (m_current == null) {
                ServerSubject.setSubject(subject);
            } else {
                // assert NO IDENTITY
                setNoIdentity();
            }
        }
    }

    /**
     * Same conversion as sendCurrentSubject, but does nothing when the Current or the subject is
     * null: no ServerSubject fallback and no NO_IDENTITY for a null subject.
     */
    public static void assertSubject(Subject subject) {
        if (m_current != null && subject != null) {
            try {
                String subjectToken =
                    (String)m_accessProvider.getPropagationTokenForSubject
                        (subject);
                if ( subjectToken != null ) {
                    m_logger.info(SENDING_SUBJECT, subjectToken);
                    m_current.setLocalData(subjectToken);
                } else {
                    m_logger.error(CONVERT_SUBJECT_ERROR,
                                   "NULL returned from AccessProvider");
                    m_logger.error(CONVERT_SUBJECT_ERROR,
                                   subject.toString());
                    // could not convert subject, assert NO IDENTITY
                    setNoIdentity();
                }
            } catch (Exception e) {
                m_logger.error(CONVERT_SUBJECT_ERROR, e);
                e.printStackTrace();
                // could not convert subject, assert NO IDENTITY
                setNoIdentity();
            }
        }
    }


    /**
     * No-op without a Current; errors are logged, not rethrown, so callers can use it from their
     * own catch blocks.
     */
    public static void setNoIdentity() {
        if ( m_current != null ) {
            try {
                m_current.setLocalData(NO_IDENTITY);
            } catch (Exception e) {
                m_logger.error(CONVERT_SUBJECT_ERROR, e);
                e.printStackTrace();
            }
        }
    }

}
