// Stand-in for the outside XPath utilities over javax.xml.xpath. An expression that starts
// with neither '/' nor '.' is searched among all descendants of the node.
package com.hp.mw.common.xml;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public class XPathUtils
{
    public static NodeIterator getNodes(Node node, String expression) {
        if (!expression.startsWith("/") && !expression.startsWith(".")) {
            expression = ".//" + expression;
        }
        try {
            NodeList list = (NodeList) XPathFactory.newInstance().newXPath().evaluate(expression, node, XPathConstants.NODESET);
            return new ListIterator(node, list);
        }
        catch (XPathExpressionException e) {
            throw new IllegalArgumentException(expression + ": " + e.getMessage());
        }
    }

    /** The first element named nodeName below node whose attribute attrName equals value, or null. */
    public static Node getNodeWithAttributeValue(Node node, String nodeName, String attrName, String value) {
        NodeIterator it = getNodes(node, nodeName);
        for (Node n = it.nextNode(); n != null; n = it.nextNode()) {
            if (n instanceof Element && ((Element) n).hasAttribute(attrName)
                && ((Element) n).getAttribute(attrName).equals(value)) {
                return n;
            }
        }
        return null;
    }

    private static class ListIterator implements NodeIterator
    {
        private Node m_root;
        private NodeList m_list;
        private int m_index = 0;

        ListIterator(Node root, NodeList list) {
            m_root = root;
            m_list = list;
        }

        public Node nextNode() throws DOMException {
            return m_index < m_list.getLength() ? m_list.item(m_index++) : null;
        }

        public Node previousNode() throws DOMException {
            return m_index > 0 ? m_list.item(--m_index) : null;
        }

        public Node getRoot() {
            return m_root;
        }

        public int getWhatToShow() {
            return NodeFilter.SHOW_ALL;
        }

        public NodeFilter getFilter() {
            return null;
        }

        public boolean getExpandEntityReferences() {
            return false;
        }

        /**
         * Detaching has no effect in this stub: nextNode and previousNode keep returning nodes
         * afterwards, whereas the DOM Level 2 Traversal NodeIterator contract has them throw a
         * DOMException with INVALID_STATE_ERR once detach has been called.
         */
        public void detach() {
        }
    }
}
