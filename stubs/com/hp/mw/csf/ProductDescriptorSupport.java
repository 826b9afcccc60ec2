// Stand-in for the outside service framework: a plain product description (a name and a kind).
package com.hp.mw.csf;

public class ProductDescriptorSupport implements ProductDescriptor
{
    private String m_name;
    private String m_kind;

    public ProductDescriptorSupport(String name, String kind) {
        m_name = name;
        m_kind = kind;
    }

    public String toString() {
        return m_kind + " " + m_name;
    }
}
