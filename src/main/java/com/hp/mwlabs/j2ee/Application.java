package com.hp.mwlabs.j2ee;

import java.io.Serializable;

/**
 * A deployed application: its name and version. It travels inside object keys.
 */
public class Application implements Serializable {

    private String m_applicationName;
    private String m_version;

    public Application(String applicationName, String version) {
        m_applicationName = applicationName;
        m_version = version;
    }

    public String getApplicationName() {
        return m_applicationName;
    }

    public String getVersion() {
        return m_version;
    }

}
