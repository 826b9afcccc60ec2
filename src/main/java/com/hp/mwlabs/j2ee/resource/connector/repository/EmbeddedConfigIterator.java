/*
 * Opens a rar file as a jar, finds its META-INF/hp-ra.xml entry, parses it into a DOM and iterates
 * every configuration element in that document. All I/O happens in the constructor: a missing
 * entry, unreadable jar or parse failure is logged and rethrown as ConnectorConfigException. The
 * finally block closes the jar and the entry stream whether or not parsing succeeded. Afterwards
 * hasNext and next walk the node list by index; next returns null when exhausted and remove does
 * nothing.
 */
package com.hp.mwlabs.j2ee.resource.connector.repository;

import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.Logger;
import com.hp.mw.common.xml.DomUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Iterates over the configuration elements embedded
 * in a connector archive.
 */

public class EmbeddedConfigIterator implements Iterator {
    private Logger m_logger = LogChannelFactory.getChannel().getLogger();

    /**
     * Compared with equals against each entry name, so the case and the forward-slash path must
     * match exactly.
     */
    private static final String CONFIG_FILENAME = "META-INF/hp-ra.xml";
    private static final String CONFIGURATION_TAG = "configuration";

    private NodeList m_configuration = null;
    private int m_configIndex = 0;

    /**
     * Initialise model (constructor).
     * @param   rarFile   - the rar file to extract configuration parameters from
     */
    public EmbeddedConfigIterator(String rarFile) throws ConnectorConfigException {
        JarFile jar = null;
        InputStream inputStream = null;
        boolean found = false;

        try {
           // rarFile is used as a filesystem path here, not as a URL.
           jar = new JarFile(rarFile);
           Enumeration entries = jar.entries();
           // Scanning stops at the first matching entry; its stream stays open so the parse below
           // can read it.
           while(entries.hasMoreElements() && !found) {
              String entry = ((ZipEntry)entries.nextElement()).getName();
              if (entry.equals(CONFIG_FILENAME)) {
                 m_logger.debug("FOUND_HP_RA_XML", rarFile);
                 JarEntry je = jar.getJarEntry(entry);
                 inputStream = jar.getInputStream(je);
                 found = true;
              }
           }

           // This exception is caught by the ConnectorConfigException clause below, which rethrows
           // the same instance after the finally block has closed the jar.
           if (!found) {
              throw new ConnectorConfigException("could not find hp-ra.xml in rar: " + rarFile);
           }

           // Parsing must happen inside the try, before the finally block closes the jar and
           // stream.
           Document doc = DomUtils.parseDocument(inputStream);
           if (doc == null) {
              throw new ConnectorConfigException("hp-ra.xml config DOM is null");
           }

           // Collects configuration elements from anywhere in the document, in document order.
           m_configuration = doc.getElementsByTagName(CONFIGURATION_TAG);
           m_configIndex = 0;
        } catch (MalformedURLException mue) {
           mue.printStackTrace();
           throw new ConnectorConfigException("bad rar filename: " + rarFile + " : " + mue);
        } catch (IOException ioe) {
           ioe.printStackTrace();
           m_logger.error("CONFIG_IO_EXCEPTION", ioe);
           throw new ConnectorConfigException(ioe.toString());
        } catch (ParserConfigurationException pce) {
           pce.printStackTrace();
           m_logger.error("CONFIG_PARSER_CONFIG_ERROR", pce);
           throw new ConnectorConfigException(pce.toString());
        } catch (SAXException se) {
           se.printStackTrace();
           m_logger.error("CONFIG_SAX_EXCEPTION", se);
           se.printStackTrace();
           throw new ConnectorConfigException(se.toString());
        } catch (ConnectorConfigException cce) {
           cce.printStackTrace();
           throw cce;
        } finally {
            // Close failures are only logged, so a configuration that was already parsed is still
            // kept.
            try {
               if (jar != null)
                  jar.close();
               if (inputStream != null)
                  inputStream.close();
            } catch (IOException ioe) {
               ioe.printStackTrace();
               m_logger.error("CONFIG_CLOSE_STREAM_EXCEPTION", ioe);
            }
        }
    }


    /**
     * Does an iterator have any elements.
     */
    public boolean hasNext() {
        if (m_configuration == null) {
            return false;
        }

        if (m_configIndex < m_configuration.getLength()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Gets the next element from the iterator.
     * This is a ConnectionPool configuration stored as a DOM Element.
     */
    public Object next() {
        Element config = null;

        // Past the last element the method returns null rather than throwing.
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
    public void remove() {}
}
