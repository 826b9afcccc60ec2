/*
 * Shared base for resource provider descriptors that looks up one attribute of a named resource
 * element in m_document, which this class never assigns itself.
 */
package com.hp.mwlabs.j2ee.naming;

import com.hp.mw.common.xml.XPathUtils;

import javax.naming.Reference;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class AbstractResourceProviderDescriptor implements ResourceProviderDescriptor 
{
    protected Document m_document;

    public String getAttributeValueForResource(String nodeName, String resourceName, String attrName) {
        // Finds an element named nodeName whose RESOURCE_NAME attribute equals resourceName; the
        // result is null if there is no element, no attribute map or no attrName attribute.
        Node resourceNode = XPathUtils.getNodeWithAttributeValue(m_document, nodeName, RESOURCE_NAME, resourceName);

	if ((resourceNode != null) && (resourceNode.getAttributes() != null)) {
    	    NamedNodeMap attrs = resourceNode.getAttributes();
	    Node attrNode = attrs.getNamedItem(attrName);
            if (attrNode != null) {
                return attrNode.getNodeValue();
            }
        }
        
        return null;
    }

    public abstract boolean isResourceSupported(Reference ref);

}
