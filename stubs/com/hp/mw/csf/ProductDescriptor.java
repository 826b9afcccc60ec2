// Stand-in for the outside service framework: the description of a product.
package com.hp.mw.csf;

public interface ProductDescriptor
{
}
