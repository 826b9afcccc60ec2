/*
 * Finds, in a parsed connector service configuration, the resource-archive element whose rar-file
 * attribute names the same file as the given rar, then iterates that element's configuration
 * elements. Both the requested rar and each configured rar-file are turned into URLs first, so a
 * plain path and an equivalent file URL still match. The constructor does the whole lookup and
 * fails with ConnectorConfigException if nothing matches. hasNext and next then only advance an
 * index over the resulting node list; next returns null once it is exhausted, and remove does
 * nothing.
 */
package com.hp.mwlabs.j2ee.resource.connector.repository;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Iterates over the configuration elements within a Connector Service configuration
 * that match a particular rar file.
 */

public class ConnectorServiceConfigIterator implements Iterator
{
    private static final String CONFIGURATION_TAG = "configuration";

    private Logger m_logger = LogChannelFactory.getChannel().getLogger(); 
    /**
     * Configuration elements of the matched archive; it is always assigned before the constructor
     * returns normally.
     */
    private NodeList m_configuration = null;
    /**
     * Index of the element next() hands out; it only ever increases.
     */
    private int m_configIndex = 0;


    /**
     * Initialise model (constructor).
     * @param   rarFile   - the rar file to extract configuration parameters for
     */
    public ConnectorServiceConfigIterator(Document configurations, String rarFile)
            throws ConnectorConfigException
    {
        URL rarFileUrl = null;

        if (configurations == null)
            throw new ConnectorConfigException("Connector service configuration is null");

        if (rarFile == null)
            throw new ConnectorConfigException("rarFile is null");

        try {
            // A string without "file:" anywhere is treated as a filesystem path; File.toURL makes
            // it absolute, so a relative name resolves against the working directory.
            if (rarFile.indexOf("file:") == -1) {
                rarFile = new File(rarFile).toURL().toExternalForm();
            }
            rarFileUrl = new URL(rarFile);
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
            throw new ConnectorConfigException("cannot make " + rarFile + " into URL : " + mue);
        }

        boolean found = false;
        int index = 0;
        NodeList archiveList = configurations.getElementsByTagName("resource-archive");
        // The !found condition stops the scan at the first matching archive, so later entries for
        // the same rar are ignored.
        for (int i = 0; i < archiveList.getLength() && !found; i++) {
            Element archiveElement = (Element)archiveList.item(i);
            String rarFileInConfig = archiveElement.getAttribute("rar-file").trim();
            try {
                if (rarFileInConfig.indexOf("file:") == -1) {
                    rarFileInConfig = new File(rarFileInConfig).toURL().toExternalForm();
                }
                URL rarFileInConfigUrl = new URL(rarFileInConfig);
                // sameFile compares the URLs without their fragment, so two spellings of one file
                // path match once both are normalised above.
                if (rarFileInConfigUrl.sameFile(rarFileUrl)) {
                    index = i;
                    found = true;
                }
            } catch (MalformedURLException mue) {
                mue.printStackTrace();
                throw new ConnectorConfigException("cannot make " + rarFile + " into URL : " + mue);
            }
        }

        if (found) {
            Element archiveElement = (Element)archiveList.item(index);
            // getElementsByTagName returns every descendant named configuration in document order,
            // not only direct children.
            m_configuration = archiveElement.getElementsByTagName(CONFIGURATION_TAG);
        } else {    // configuration not found
            throw new ConnectorConfigException(rarFile + " configuration not found in Connector Service configuration" );
        }
    }


    /**
     * Does an iterator have any elements.
     */
    public boolean hasNext()
    {
        if (m_configuration == null) {
            return false;
        }

        if (m_configIndex < m_configuration.getLength()) {
            return true;
        }
        else {
            return false;
        }
    }
    
    
    /**
     * Gets the next element from the iterator.
     * This is a ConnectionPool configuration stored as a DOM Element.
     */
    public Object next()
    {
        Element config = null;

        // An exhausted iterator yields null instead of throwing NoSuchElementException, so callers
        // must test hasNext or check for null.
        if (!hasNext()) {
            return null;
        }
                                                                                         
        config = (Element)m_configuration.item(m_configIndex);
        m_configIndex++;

        return config;
    }
    
    
    /**
     * Not implemented.
     */
    public void remove()
    {
    }
}
