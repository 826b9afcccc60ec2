// Stand-in for the outside service framework: the configuration document of a service.
package com.hp.mw.csf;

import org.w3c.dom.Document;

public interface Configuration
{
    Document getDocument() throws ConfigurationException;
}
